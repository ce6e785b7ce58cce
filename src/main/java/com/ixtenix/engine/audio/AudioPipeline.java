/*
 * Capture-to-sink worker thread. run creates an AudioRecorder, then takes each chunk it queues and
 * writes it to the sink unless shouldSkip or a positive queuedCount drops it. When the recorder
 * finishes or the pipeline is cancelled, run drains the remaining queue into the sink, marks the
 * engine recorder finished, notifies finishedMonitor and stops recording. pause and resumePlayback
 * move activeCount, and pause also raises the recorder's refCount that gates queueing, so chunks
 * reach the sink only while activeCount is at or below zero. lockPlayback and unlockPlayback wrap
 * these calls, so a Sound playing with releaseOnStop keeps chunks from the sink. PlaybackSink runs
 * chunks through the VoiceProcessor and opens and closes speech animation sessions.
 */
package com.ixtenix.engine.audio;

import com.ixtenix.animation.AnimationManager;
import com.ixtenix.engine.Engine;
import com.ixtenix.engine.b.VoiceProcessor;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.speech.ActionProvider;
import com.ixtenix.talkingfriends.speech.SpeechAnimationController;
import com.ixtenix.talkingfriends.speech.SpeechController;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Owns the AudioRecorder instance, takes chunks from it
// and passes them to the sink.
public class AudioPipeline extends Thread {

	public boolean enabled = true;
	/**
	 * Destination of captured audio: run calls write for each chunk, resumePlayback calls flush,
	 * and getLevel forwards to computeLevel.
	 */
	public static interface AudioSink {
		int computeLevel(int level);
		void flush();
		void write(short[] chunk);
	}

	/**
	 * Default sink: feeds chunks to the pipeline's VoiceProcessor and, while it reports speech,
	 * keeps one speech animation session open, stopping it when speech finishes.
	 */
	public final class PlaybackSink implements AudioSink {
		private SpeechAnimationController session;
		@Override
		public final int computeLevel(int level) {
			// Maps a level to 0..15. Below 4000 gives 0; 4000..10023 gives level/1024 (5000 -> 4);
			// higher levels give (level-10024)/4400+10 (20000 -> 12), and 15 is kept when that
			// would exceed 15. Any result under 3 is replaced by Engine.randomBetween(1, 4).
			int result = 15;
			if (level < 4000) {
				result = 0;
			} else if (level < 10024) {
				result = Math.abs(level) / 1024;
			} else {
				int scaled = ((Math.abs(level) - 10024) / 4400) + 10;
				if (scaled <= 15) {
					result = scaled;
				}
			}

			if (result < 3) {
				result = Engine.getInstance().randomBetween(1, 4);
			}
			return result;
		}

		@Override
		public final void write(short[] chunk) {
			player.process(chunk, chunk.length, false);
			if (player.speechStarted) {
				synchronized (this) {
					boolean acquired = false;
					// The session is created only once per speech; acquired marks the chunk that
					// created it, so release runs just that once.
					if (null == this.session) {
						SpeechController controller = AnimationManager.getInstance().getCurrentState().getSpeechController();
						if (controller != null) {							
							this.session = controller.createSession();
							acquired = true;
						}
					}

					if (acquired) {
						this.session.release();
					}
				}
				if (player.finished) {
					player.flush();
					synchronized (this) {
						// Cleared first: the listening animation ends at once and its resume flushes the
						// sink, which must not find the session and reset the finished speech.
						if (null != this.session) {
							SpeechAnimationController ended = this.session;
							this.session = null;
							ended.requestStop();
						}
					}
					// After the session ends, the current state is told that speech finished, and
					// any action from its ActionProvider is released.
					AnimationManager.getInstance().getCurrentState().onSpeechFinished();
					ActionProvider actionProvider = AnimationManager.getInstance().getCurrentState().getActionProvider();
					if (actionProvider != null) {
						actionProvider.getAction().release();
					}
				}
			} else if (this.session != null) {
				this.session.pause();
				this.session = null;
			}
		}

		@Override
		public final void flush() {
			// Called from resumePlayback; stops any open session and resets the VoiceProcessor,
			// doing nothing when no session is open.
			if (null != this.session) {
				this.session.requestStop();
				player.reset();
				this.session = null;
			}
		}
	}

	/**
	 * Holds how many drained chunks remain; run sets it to the queue size, counts down for each
	 * chunk written and zeroes it at the end.
	 */
	public static final class Counter {
		protected int count;
		public final void decrement() {
			count--;
		}
		public final void set(int v) {
			count = v;
		}
	}

	// parameter overrides
	public static int    presetFrames = -1;
	/**
	 * -1 means unset; otherwise the constructor copies presetFrames into player.triggerFrames and
	 * presetGain into player.trimRatio.
	 */
	public static double presetGain   = -1d;
	
	public AudioRecorder recorder;
	public AudioSink sink;
	public Lock lock = new ReentrantLock();
	public Condition ready = lock.newCondition();
	/**
	 * When positive, run waits on ready and drops the chunk it holds; pause also skips resetting
	 * the processor and the read thread while it is positive.
	 */
	public int queuedCount;

	private boolean paused;
	private int pauseDepth;
	/**
	 * Starts at 1, so no chunk reaches the sink until pause has brought it to zero or below.
	 */
	private int activeCount = 1;
	private boolean cancelled = false;
	/**
	 * Notified once run has drained the queue and marked audio finished.
	 */
	private Object finishedMonitor = new Object();
	private Counter sampleCounter = new Counter();
	private SoundEventListener listener;

	public VoiceProcessor player;

	private static final String TAG = AudioPipeline.class.getName();

	// a null sink falls back to PlaybackSink
	public AudioPipeline(AudioSink sink) {
		super(AudioPipeline.class.getSimpleName());
		this.sink = sink;
		if (this.sink == null) this.sink = new PlaybackSink();
		// The VoiceProcessor's size arguments scale with sampleRate: at 44100 Hz they are 661500,
		// 8820 and 44100.
		this.player = new VoiceProcessor(TalkingFriendsApplication.getVoiceConfig(), TalkingFriendsApplication.sampleRate * 15, TalkingFriendsApplication.sampleRate * 2 / 10, TalkingFriendsApplication.sampleRate);
		if (presetFrames != -1) this.player.triggerFrames = presetFrames;
		if (presetGain != -1d) this.player.trimRatio = presetGain;
	}

	public void run() {
		// shutdown() may have been called before this thread started
		synchronized (this) {
            if (this.cancelled) {
                return;
            }
			// Creating the recorder under this lock means shutdown either sees the recorder and
			// stops it, or sets cancelled before it exists.
			this.recorder = new AudioRecorder(this);
		}
		this.activeCount = 1;
		synchronized(this) {
			// Wakes a thread waiting on this pipeline for the recorder to exist.
			notify();
		}
		while (true) {
			if (this.cancelled) break;
			// Blocks until the recorder queues a chunk; shutdown sets finished and then puts an
			// empty chunk, so this call returns and the check below ends the loop.
			short[] chunk = this.recorder.takeSamples();
			if (this.recorder.finished || this.cancelled) break;

			if (this.shouldSkip()) continue;
			this.lock.lock();
			try {
				// a chunk that had to wait for the queue is dropped
				if (this.queuedCount > 0) {
					this.ready.await();
					continue;
				}
			} catch (InterruptedException e) {
			} finally {
				this.lock.unlock();
			}
			// Both checks repeat because cancel or pause can change state while this thread held
			// no lock.
			if (this.cancelled) break;
			if (this.shouldSkip()) continue;
			this.sink.write(chunk);
		}
		
		// The loop has ended: chunks still queued are written to the sink until poll finds the
		// queue empty.
		sampleCounter.set(recorder.chunks.size());
		
		while (true) {
			AudioRecorder.AudioChunk chunk = recorder.chunks.poll();
			
			short[] samples = null;
			if (chunk != null) samples = chunk.samples;
			
			if (samples == null) {
				break;
			}
			sink.write(samples);
			synchronized (this) {
				sampleCounter.decrement();
			}
		}

		synchronized (this) {
			Engine.getInstance().recorder.audioFinished = true;
		}
		sampleCounter.set(0);
		synchronized (finishedMonitor) {
			finishedMonitor.notify();
		}

		AudioRecorder.stopRecording();
	}

	public final int getLevel(int level) {
		return this.sink.computeLevel(level);
	}

	public final synchronized void pause() {
		// Each pause undoes one resume. Its work runs only when activeCount is at or below zero,
		// pauseDepth is zero and the pipeline is not already paused.
		activeCount--;
		if (pauseDepth > 0) return;
		if ((activeCount > 0) || paused) return;

		paused = true;

		AudioRecorder target = this.recorder;
		target.lock.lock();
		try {
			// MIN_VALUE marks a recorder that was never paused; it is lifted to 0 so that this
			// first pause makes refCount 1, which lets the read thread queue chunks.
			if (target.refCount == Integer.MIN_VALUE) target.refCount = 0;
			if (++target.refCount <= 1) {
				// When this increment leaves refCount at 1 or less, the processor and read thread
				// are reset (only if nothing is queued) and dataReady is signalled, waking a read
				// thread still waiting for an AudioRecord.
				if (target.owner.queuedCount == 0) {
					target.owner.player.reset();
					target.consumer.reset();
				}
				target.dataReady.signal();
			}
		} finally {
			target.lock.unlock();
		}

		notify();
	}

	public final synchronized void resumePlayback() {
		// The mirror of pause: its work runs only when activeCount is above zero, pauseDepth is
		// zero and the pipeline is paused.
		activeCount++;
		if (pauseDepth > 0) return;
		if ((activeCount <= 0) || !paused) return;

		paused = false;
		AudioRecorder target = this.recorder;
		target.lock.lock();
		try {
			// refCount-- compares the old value, so 1 drops to 0 and signals; MIN_VALUE is left
			// alone.
			if ((target.refCount != Integer.MIN_VALUE) && (target.refCount-- >= 0)) target.resumed.signal();
		} finally {
			target.lock.unlock();
		}
		sink.flush();
	}
	
	public final synchronized void lockPlayback() {
		// resumePlayback runs before pauseDepth rises so that it can still take effect; while
		// pauseDepth is positive, pause and resumePlayback only adjust activeCount.
		this.resumePlayback();
		pauseDepth++;
	}

	public final synchronized void unlockPlayback() {
		// The depth drops first so that the matching pause can act once the last lock is gone.
		pauseDepth--;
		this.pause();
	}

	public final synchronized void cancel() {
		this.shutdown();
		notify();
	}

	public final synchronized void wakeUp() {
		notify();
	}

	public final synchronized boolean shutdown() {
        if (this.recorder != null) {
            AudioRecorder rec = this.recorder;
            // Ends the read thread's loop, marks the recorder finished and queues an empty chunk
            // so that a run blocked in takeSamples wakes; returns whether the pipeline was already
            // cancelled.
            rec.consumer.stopped = true;
            rec.finished = true;
            try {
                rec.chunks.put(new AudioRecorder.AudioChunk(new short[0], 0));
            } catch (InterruptedException ignored) {
            }
        }
        boolean old = this.cancelled;
		this.cancelled = true;
		return old;
	}

	/**
	 * Skips unless there is a current animation state and activeCount is at or below zero.
	 */
	private synchronized boolean shouldSkip() {
		boolean skip = true;
		if (AnimationManager.getInstance().getCurrentState() != null) {
			if (activeCount <= 0) {
				skip = false;
			}
		}
		return skip;
	}
}
