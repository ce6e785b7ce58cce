/*
 * Captures microphone audio for AudioPipeline. The constructor starts a ReadThread that waits for
 * Engine.audioRecord, then reads blocks of frameSize samples under the engine lock. It queues
 * those blocks in chunks only while refCount is positive; AudioPipeline.pause raises refCount and
 * resumePlayback lowers it. reset makes the next read discard samples and clears the queue, and
 * takeSamples is the blocking consumer side. Failed reads trigger retries and recording restarts,
 * and a recording that cannot start shows a dialog that then ends the process.
 */
package com.ixtenix.engine.audio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioRecord;

import com.ixtenix.engine.Engine;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Wraps Android's AudioRecord, handling pause / resume
// and recording restarts.
public class AudioRecorder {

	/**
	 * One queued block of samples, with its capture time in milliseconds from
	 * System.currentTimeMillis.
	 */
	public static final class AudioChunk {
		public AudioChunk(short[] samples, long timestamp) {
			this.samples = samples;
			this.timestamp = timestamp;
		}

		public short[] samples;
		public long    timestamp;
	};

	public boolean finished;
	public Lock lock = new ReentrantLock(true);
	Condition dataReady = lock.newCondition();
	final class ReadThread extends Thread {

		/**
		 * Set by AudioPipeline.shutdown and checked once per pass of the read loop.
		 */
		boolean stopped;

		public ReadThread() {
			super("ARConsumer");
			// The first read after the thread starts discards minBufferSize samples.
			this.pendingSkip = TalkingFriendsApplication.minBufferSize;
		}

		private int pendingSkip;
		private int silentCycles;

		final synchronized void reset() {
			// A skip that is already pending is kept; otherwise one eighth of minBufferSize is
			// discarded (512 when it is 4096). Queued chunks are dropped either way.
			if (this.pendingSkip == 0) this.pendingSkip = TalkingFriendsApplication.minBufferSize / 8;
			chunks.clear();
		}

		public final void run() {
			Lock engineLock = Engine.getInstance().lock;
			AudioRecord audioRecord;
			AudioRecorder.this.lock.lock();
			try {
				// Waits for the engine's AudioRecord; AudioPipeline.pause signals dataReady when
				// it raises refCount.
				while ((audioRecord = Engine.getInstance().audioRecord) == null) {
					try {
						dataReady.await();
					} catch (InterruptedException e) {
					}
				}
			} finally {
				AudioRecorder.this.lock.unlock();
			}
			while (!this.stopped) {
				short[] samples = new short[frameSize];
				engineLock.lock();
				int r = 0;
				try {
					int skip = 0;
					// Taken under the thread's own lock, which reset also holds, so a concurrent
					// reset cannot be lost between the read and the clear.
					synchronized (this) {
						skip = pendingSkip;
						pendingSkip = 0;
					}
					if (skip != 0) {
						short[] swallowed = new short[skip];
						audioRecord.read(swallowed, 0, skip);
						// continue still runs the finally block, so the engine lock is released
						// before the next pass.
						continue;
					}

					r = audioRecord.read(samples, 0, samples.length);
				} finally {
					engineLock.unlock();
				}

				// silentCycles is never reset, so this retry path covers the first ten failed
				// reads of the thread's life. The fifth and tenth failures stop and restart
				// recording, and each failure waits 100 ms.
				if (r <= 0 && this.silentCycles < 10) {
					this.silentCycles++;
					if ((this.silentCycles % 5) == 0) {
						try {
							audioRecord.stop();
						} catch (IllegalStateException e) {
							return;
						}
						AudioRecorder.startRecording();
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
					continue;
				}

				// After those ten failures, a negative read ends the thread, while a zero read
				// goes on and may queue an all-zero block.
				if (r < 0) {
					break;
				}

				// Blocks are queued only while refCount is positive, that is, between a pause that
				// raised it and the resume that lowers it.
				if (refCount > 0) {
					try {
						chunks.put(new AudioChunk(samples, System.currentTimeMillis()));
					} catch (InterruptedException e) {}
				}
			}
		}

	}

	private static final String TAG = AudioRecorder.class.getName();

	AudioPipeline owner;
	LinkedBlockingQueue<AudioChunk> chunks;
	Condition resumed = lock.newCondition();

	/**
	 * Stays MIN_VALUE until the first pause; see AudioPipeline.pause.
	 */
	int refCount = Integer.MIN_VALUE;

	/**
	 * A tenth of sampleRate: 4410 samples per block at 44100 Hz.
	 */
	private final int frameSize = TalkingFriendsApplication.sampleRate / 10;

	ReadThread consumer;

	public AudioRecorder(AudioPipeline owner) {
		this.owner = owner;
		this.chunks = new LinkedBlockingQueue<AudioChunk>();

		this.consumer = new ReadThread();
		this.consumer.start();
		startRecording();
	}

	/**
	 * Waits on the engine's lockCondition until an AudioRecord exists, then starts it; an
	 * IllegalStateException from the start leads to the reboot dialog.
	 */
	private static void startRecording() {
		Engine.getInstance().lock.lock();
		try {
			while (Engine.getInstance().audioRecord == null) {
				try {
					Engine.getInstance().lockCondition.await();
				} catch (InterruptedException e) {}
			}
		} finally {
			Engine.getInstance().lock.unlock();
		}

		try {
			Engine.getInstance().audioRecord.startRecording();
		} catch (IllegalStateException e) {
			showRebootDialog();
		}
	}

	// Asks the user to reboot and exits the app after 5 seconds or on confirmation.
	public static void showRebootDialog() {
		final Lock lock = new ReentrantLock();
		final Condition cond = lock.newCondition();

		final AlertDialog.Builder builder = new AlertDialog.Builder(TalkingFriendsApplication.getMainProxy());
		builder.setTitle(TalkingFriendsApplication.getMainProxy().getResources().getString(AppResources.String.audio_reboot_title));
		builder.setMessage(TalkingFriendsApplication.getMainProxy().getResources().getString(AppResources.String.audio_reboot));
		builder.setCancelable(false);
		builder.setPositiveButton(TalkingFriendsApplication.getMainProxy().getResources().getString(AppResources.String.audio_reboot_button), new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						lock.lock();
						try {
							cond.signal();
						} finally {
							lock.unlock();
						}
					}
				});

		// The lock is held while the dialog is posted and the waiter thread starts, so the waiter
		// cannot begin waiting until setup is done. The waiter then exits with status 1 after the
		// button signals or 5 seconds pass, whichever comes first.
		lock.lock();
		try {
			TalkingFriendsApplication.getMainProxy().runOnUiThread(new Runnable() {
				public final void run() {
					builder.create().show();
				}
			});
			new Thread() {
				public final void run() {
					lock.lock();
					try {
						cond.await(5, TimeUnit.SECONDS);
						System.exit(1);
					} catch (InterruptedException e) {} finally {
						lock.unlock();
					}
				}
			}.start();
		} finally {
			lock.unlock();
		}
	}

	public static void stopRecording() {
		// Stops only a record that exists and is recording, so a second call does nothing.
		if ((Engine.getInstance().audioRecord != null) && (Engine.getInstance().audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)) {
			Engine.getInstance().audioRecord.stop();
		}
	}

	/**
	 * Blocks until a chunk is queued; returns null if interrupted.
	 */
	final short[] takeSamples() {
		try {
			AudioChunk chunk = chunks.take();
			return chunk.samples;
		} catch (InterruptedException e) {}
		return null;
	}
	
	
}
