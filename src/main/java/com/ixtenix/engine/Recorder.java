/*
 * Records a session as 100 ms slots and encodes it through the native ffmpeg entry point. While
 * recording, onFrameTick and the sound hooks fill per-slot arrays: main frames, overlay lists, and
 * sounds added, restarted, stopped or removed, plus volume changes. RecordingSession.encodeUpTo
 * turns each slot, five slots late, into a FrameSnapshot on a queue. EncoderThread mixes slot
 * audio into a raw PCM file, launches ffmpeg on the handler thread once frameReady and
 * renderHandler exist, and renders each snapshot to RGB565 bytes for JFFMPEGJNI.addImage.
 * doFinishRecording pads the end, queues the end marker and fills gaps; startPlayback and
 * startSoundPlayback replay the same arrays.
 */
package com.ixtenix.engine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;

import com.ixtenix.engine.animation.ActivityHolder;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.animation.AnimationInstance;
import com.ixtenix.engine.animation.AnimationThread;
import com.ixtenix.engine.animation.FrameSource;
import com.ixtenix.engine.animation.FrameThrottle;
import com.ixtenix.engine.audio.Sound;
import com.ixtenix.engine.audio.AudioPipeline.AudioSink;
import com.ixtenix.ffmpeg.JFFMPEGJNI;
import com.ixtenix.funnetworks.util.ThreadUtil;
import com.ixtenix.animation.AnimationManager;
import com.ixtenix.share.avi.AviData;
import com.ixtenix.funnetworks.FlurryHelper;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.activity.AnimationPlayer;
import com.ixtenix.talkingfriends.events.EventDispatcher;
import com.ixtenix.talkingfriends.variants.AppSettings;
import com.ixtenix.talkingfriends.speech.ActionProvider;
import com.ixtenix.talkingfriends.speech.AnimationHost;
import com.ixtenix.util.BlockingRunnable;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The slot-indexed arrays are reallocated by each startRecording and shared between the recording
 * hooks, the session's encoder and the playback tasks; most access goes through this object's
 * synchronized methods.
 */
public class Recorder {

	/**
	 * Owns the encoding side of one recording: both snapshot queues, the single-thread executor
	 * that runs the ffmpeg launch and the frame renders, the PCM writer, and spriteSet, the sounds
	 * currently being mixed.
	 */
	public final class RecordingSession {

		/**
		 * Highest slot whose audio mixing encodeUpTo deferred; EncoderThread.run mixes slots 0
		 * through lastQueued before anything else and then resets it to -1.
		 */
		int lastQueued = -1;

		/**
		 * startMs stays 0 until the ffmpeg task begins on the handler thread; a graceful abort
		 * waits on this object for that moment before signalling the native side.
		 */
		final class Timing {
			long startMs;
		}

		final class EncoderThread extends Thread {
			/**
			 * Set by abort; the snapshot loop checks it once per pass, so an abort takes effect
			 * only after the current take or sleep returns.
			 */
			boolean aborted;
			/**
			 * Counts end markers taken while finishing: the first asks the main proxy to stop
			 * recording and keeps looping, any later one aborts.
			 */
			int restartCount;
			/**
			 * abort reads shutdownCount and abortCount across its two kinds of call: a kill before
			 * any graceful shutdown deletes the output, and a graceful shutdown after any kill
			 * deletes it too.
			 */
			int shutdownCount;
			int abortCount;

			@Override
			public final void run() {
				// Mixes, in slot order, the audio that was deferred while recording was allowed,
				// so the PCM file holds those slots before ffmpeg starts reading it.
				for (int i = 0; i <= lastQueued; i++) {
					mixSound(i);
				}
				lastQueued = -1;

				try {
					// The first task on the single-thread executor starts ffmpeg; because the pool
					// has one thread, the render tasks submitted below run only after this task's
					// run returns.
					executor.execute(new Thread() {
						@Override
						public final void run() {
							setPriority(MIN_PRIORITY);

							// Waits for signalFrameReady: it runs at session creation on NEON
							// CPUs, or in doFinishRecording when the result is shown on other
							// CPUs. An interrupt, such as the one shutdownNow delivers in
							// abort(true), ends the task without starting ffmpeg.
							frameLock.lock();

							try {
								while (!frameReady) {
									try {
										frameCondition.await();
									} catch (InterruptedException e) {
										return;
									}
								}
							} finally {
								frameLock.unlock();
							}

							final String[] args;
							// Audio only: the raw signed 16-bit little-endian mono PCM is encoded
							// to MP3 at 44100 Hz. The input rate given is getBufferSize(), the
							// same value mixSound uses as samples per second.
							if (soundOnly) {
								File out = getRecorder().outputFile;
								args = new String[] {
										"ffmpeg",
										"-y",
										"-analyzeduration", "0",
										"-f",
										"s16le",
										"-ar",
										new Integer(TalkingFriendsApplication.getBufferSize()).toString(),
										"-ac",
										"1",
										"-i",
										writer.soundFile.getAbsolutePath(),
										"-ar", "44100",
										"-acodec", "libmp3lame",
										"" + out
								};
							} else if (imageMode) {
								// Video input at 10 frames per second, named by an img-%04d
								// pattern in the cache directory, as raw RGB565 at the reference
								// size, plus the PCM track. Output is H.263 video with AMR-NB mono
								// audio at 8000 Hz, scaled to the ScreenConfig size and padded
								// with black to the phone size at the given offsets.
								File out = getRecorder().outputFile;
								
								final MainProxy proxy = TalkingFriendsApplication.getMainProxy();
								args = new String[] {
										"ffmpeg",
										"-y",
										"-analyzeduration", "0",
										"-f",
										"image2",
										"-r",
										"10",
										"-vcodec",
										"rawvideo",
										"-pix_fmt", "rgb565",
										"-s", (int) proxy.referenceWidth + "x"
												+ (int) proxy.referenceHeight,
										"-i",
										new File(writer.cacheDir, "img-%04d")
												.getAbsolutePath(),
										"-analyzeduration", "0",
										"-f",
										"s16le",
										"-ar",
										new Integer(TalkingFriendsApplication.getBufferSize()).toString(),
										"-ac",
										"1",
										"-i",
										writer.soundFile.getAbsolutePath(),
										"-acodec",
										"libopencore_amrnb",
										"-ab", "4.75k",
										"-b", "22k",
										"-vcodec",
										"h263",
										"-ac",
										"1",
										"-ar",
										"8000",
										"-r",
										"10",
										"-s",
										String.format(Locale.US,
												"%d:%d", MainProxy.ScreenConfig.scaledWidth, MainProxy.ScreenConfig.scaledHeight),
										"-vf",
										String.format(Locale.US,
												"pad=%d:%d:%d:%d:black", MainProxy.ScreenConfig.phoneWidth, MainProxy.ScreenConfig.phoneHeight, MainProxy.ScreenConfig.offsetX, MainProxy.ScreenConfig.offsetY),
										"" + out
								};
							} else {
								// Default output: MPEG-4 video with a keyframe interval of 1000
								// and video bitrate from getAudioQuality(). It is sized to
								// screenSize with the screen's aspect ratio, audio is resampled to
								// getBufferSize(), and -strict experimental precedes the output
								// path.
								File out = getRecorder().outputFile;
								final MainProxy proxy = TalkingFriendsApplication.getMainProxy();
								args = new String[] {
										"ffmpeg",
										"-y",
										"-analyzeduration", "0",
										"-f",
										"image2",
										"-r",
										"10",
										"-vcodec",
										"rawvideo",
										"-pix_fmt", "rgb565",
										"-s", (int) proxy.referenceWidth + "x"
												+ (int) proxy.referenceHeight,
										"-i",
										new File(writer.cacheDir, "img-%04d")
												.getAbsolutePath(),
										"-analyzeduration", "0",
										"-f",
										"s16le",
										"-ar",
										new Integer(TalkingFriendsApplication.getBufferSize()).toString(),
										"-ac",
										"1",
										"-i",
										writer.soundFile.getAbsolutePath(),
										"-vcodec", "mpeg4",
										"-g", "1000",
										"-b:a", "64k",
										"-b:v",
										TalkingFriendsApplication.getMainProxy().getAudioQuality(),
										"-r",
										"10",
										"-s", TalkingFriendsApplication.screenSize,
										"-aspect",
										String.format(Locale.US, "%d:%d", TalkingFriendsApplication.screenWidth, TalkingFriendsApplication.screenHeight),
										"-ar",
										new Integer(TalkingFriendsApplication.getBufferSize()).toString(),
										"-strict", "experimental", "" + out
								};
							}

							// Waits for onLooperPrepared on the handler thread to create
							// renderHandler; interrupts are swallowed, so the wait ends only once
							// the handler exists.
							getRecorder().pipelineLock.lock();
							try {
								while (getRecorder().renderHandler == null) {
									try {
										getRecorder().pipelineReady.await();
									} catch (InterruptedException e) {
									}
								}
							} finally {
								getRecorder().pipelineLock.unlock();
							}

							// execute on ffmpeg's thread
							Handler handler = getRecorder().renderHandler;
							// Runs on the handler thread. It first signals the runner's condition,
							// then sets encoding, records startMs and wakes a waiting abort, and
							// finally blocks inside main_ffmpeg until the native encoder returns.
							BlockingRunnable.SyncTask task = new BlockingRunnable.SyncTask() {
								@Override
								public final void run() {
									lock.lock();
									try {
										condition.signal();
									} finally {
										lock.unlock();
									}
									getRecorder().encoding = true;
									synchronized (timing) {
										timing.startMs = System.currentTimeMillis();
										timing.notify();
									}
									// main_ffmpeg takes an argument count and array like a C main,
									// so args[0] is the program name "ffmpeg".
									JFFMPEGJNI.main_ffmpeg(args.length, args);
									getRecorder().encoding = false;
								}
							};
							BlockingRunnable runner = new BlockingRunnable(handler, task);
							// The task signals through the runner's own lock and condition, so it
							// must be handed them before runner.run is called.
							task.lock = runner.lock;
							task.condition = runner.condition;
							runner.run();
						}
					});
				} catch (RejectedExecutionException e) {
					return;
				}

				while (!aborted) {
					try {
						// Blocks until encodeUpTo or enqueueEnd supplies a snapshot; an interrupt
						// starts a graceful abort and the loop then re-checks aborted.
						final FrameSnapshot snapshot = queue.take();
						if (!snapshot.end) {
							// Image ids count up from the 0 set in start, in the order snapshots
							// are taken, so ffmpeg receives frames numbered by arrival rather than
							// by slot.
							final int imageId = nextImageId++;

							try {
								// Each frame renders on the executor's single thread after the
								// ffmpeg launch task. When frameReady is false, the task returns
								// without drawing.
								executor.execute(new Thread() {
									@Override
									public final void run() {
										if (!frameReady) {
											return;
										}
										setPriority(MIN_PRIORITY);

										RecordingSession.this.renderFrame(snapshot, imageId);
									}
								});
								// continue skips the 100 ms sleep at the loop's end, so queued
								// frames are handed on back to back. A rejected submit, once the
								// executor has been shut down, falls through to break.
								continue;
							} catch (RejectedExecutionException e) {
							}
							break;
						} else {
							// While finishing, the first end marker calls stopRecording on the
							// main proxy and keeps reading; any later one aborts gracefully.
							// Before finishing, the marker goes back on both queues so it is seen
							// again later.
							if (finishing) {
								if (restartCount++ == 0) {
									TalkingFriendsApplication.getMainProxy().stopRecording(Recorder.this);
									// do not break as this is a restart
									continue;
								} else {
									abort(false);
									break;
								}
							} else {
								queue.put(endMarker);
								queueCopy.put(endMarker);
							}
						}
					} catch (InterruptedException e) {
						abort(false);
						continue;
					}
					try {
						// Reached only after an end marker has been re-queued; the pause keeps the
						// loop from spinning on that marker until finishing is set.
						sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}

			/**
			 * kill true: shutdownNow interrupts the executor and drops queued renders, and the
			 * output is deleted if no graceful shutdown ran yet or if tasks were dropped. kill
			 * false: queued tasks may finish; it waits for ffmpeg to start, then after one second
			 * calls setIsRunning(2) and waits for the executor to drain. Both paths end with
			 * setIsRunning(0) and close the PCM stream, all on a new thread so the caller does not
			 * block.
			 */
			final void abort(final boolean kill) {
				aborted = true;
				new Thread() {
					@Override
					public final void run() {
						try {
							if (kill) {
								abortCount++;
								List<Runnable> remaining = executor.shutdownNow();
								if (shutdownCount == 0 || (remaining != null && remaining.size() != 0)) {
									outputFile.delete();
								}
							} else {
								shutdownCount++;
								executor.shutdown();
								synchronized (timing) {
									// startMs is still 0 until the ffmpeg task has started;
									// waiting on the same object pairs with that task's notify.
									if (timing.startMs == 0) {
										timing.wait();
									}
									try {
										sleep(1000);
									} catch (InterruptedException e) {
									}
									JFFMPEGJNI.setIsRunning(2);
								}
								// Returns once the ffmpeg launch task and every render task
								// already submitted have finished.
								executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
								if (abortCount > 0) {
									outputFile.delete();
								}
							}
							JFFMPEGJNI.setIsRunning(0);

							try {
								// An IOException from closing is rethrown unchecked on this
								// background thread.
								writer.soundStream.close();
							} catch (IOException e) {
								throw new RuntimeException(e);
							}
						} catch (InterruptedException e) {
						}
					}
				}.start();
			}
		}

		/**
		 * One slot's view as encodeUpTo takes it: the main frame, a copy of the overlay list and
		 * the slot's callback. The no-argument constructor builds the end marker.
		 */
		final class FrameSnapshot {

			boolean end;
			FrameSource frameSource;
			List<FrameSource> items;
			ActivityHolder callback;

			FrameSnapshot() {
			}

			/**
			 * Snapshots are built in increasing slot order, and state carries across calls.
			 * lastFrame carries the last non-null frameItems entry over empty slots, and
			 * currentItems carries the last non-null frameLists entry forward, minus items whose
			 * owner thread was marked for this slot by addThreadId.
			 */
			FrameSnapshot(int index) {
				if (frameItems[index] != null) {
					// The replaced frame's bitmap is let go only when it is enabled and not
					// cacheable. It is not recycled: snapshots queued earlier may still draw it.
					if (lastFrame != null) {
						if (lastFrame.enabled && !lastFrame.cacheable && lastFrame.bitmap != null) {
							lastFrame.bitmap = null;
						}
					}
					lastFrame = frameItems[index];
				}
				if (index < frameLists.length && frameLists[index] != null) {
					currentItems = frameLists[index];
				}
				if (currentItems == null) {
					currentItems = new ArrayList<FrameSource>();
				}
				Iterator<FrameSource> it = currentItems.iterator();
				while (it.hasNext()) {
					FrameSource item = it.next();
					// it.remove() changes currentItems, which may be the recorder's own frameLists
					// entry, so the removal is also seen by later slots that inherit it and by
					// playback.
					if (index < frameThreadIds.length && frameThreadIds[index] != null && frameThreadIds[index].contains(item.owner.threadId)) {
						if (item.enabled && !item.cacheable && item.bitmap != null) {
							item.bitmap = null;
						}
						it.remove();
					}
				}
				frameSource = lastFrame;
				// A copy: later snapshots and the recording go on changing currentItems.
				items = new ArrayList<FrameSource>(currentItems);
				callback = frameCallbacks[index];
			}
		}

		final class VideoCache {
			File cacheDir;
			Map<String, byte[]> cacheMap;
			File soundFile;
			OutputStream soundStream;

			VideoCache() throws CantRecordException {
				// The cache sits under the assets directory when external storage is mounted,
				// otherwise under a private app directory.
				File f = AppSettings.isExternalStorageMounted()
					? TalkingFriendsApplication.getAssetsDirectory(TalkingFriendsApplication.getMainProxy())
					: TalkingFriendsApplication.getMainProxy().getDir("", Context.MODE_PRIVATE);
				cacheDir = new File(f, ".videoCache");
				if (!cacheDir.exists()) {
					cacheDir.mkdirs();
				}
				// Clears files left by an earlier recording so that sound.pcm and the image
				// pattern start fresh.
				File[] files = cacheDir.listFiles();
				if (files != null) {
					for (File ff : files) {
						ff.delete();
					}
				}
				cacheMap = new HashMap<String, byte[]>();
				soundFile = new File(cacheDir, "sound.pcm");
				try {
					soundStream = new FileOutputStream(soundFile);
				} catch (IOException e) {
					// Failing to open the PCM file becomes CantRecordException, which
					// startRecording reports through showRecordingError.
					throw new CantRecordException();
				}
			}

			/**
			 * Appends raw PCM bytes. IO errors become unchecked, so a failing write surfaces in
			 * whichever thread is mixing: the recording caller or EncoderThread.
			 */
			final void write(byte[] chunk) {
				try {
					soundStream.write(chunk);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}

		/**
		 * Format flags: start reads them to pick the output file, and the ffmpeg task reads them
		 * to pick the argument set, so they must be set before start.
		 */
		public boolean imageMode;
		public boolean soundOnly;
		public boolean useFileCache;
		Timing timing;
		EncoderThread encoder;
		FrameSource lastFrame;
		List<FrameSource> currentItems;
		ExecutorService executor;
		int frameIndex;
		int nextImageId;
		/**
		 * Slots at or after this index are mixed as silence. It is Integer.MAX_VALUE until
		 * doFinishRecording calls setLimit with the last recorded slot, so the padding slots get
		 * no audio.
		 */
		int firstUnflushed;
		List<Sound> spriteSet;
		ActivityHolder pendingFx;
		private boolean closed;
		/**
		 * getBufferSize() serves as samples per second: one 100 ms slot holds frameSize / 10 mono
		 * samples, or frameSize / 10 * 2 bytes. With 22050 that is 2205 samples and 4410 bytes.
		 */
		private int frameSize = TalkingFriendsApplication.getBufferSize();
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG
				| Paint.DITHER_FLAG);
		VideoCache writer;
		/**
		 * The end marker is recognized by its end flag, not by identity.
		 */
		FrameSnapshot endMarker;
		/**
		 * Every snapshot put on queue also goes on queueCopy. start rebuilds queue from queueCopy,
		 * so a later start re-encodes every snapshot made so far.
		 */
		LinkedBlockingQueue<FrameSnapshot> queue;
		LinkedBlockingQueue<FrameSnapshot> queueCopy;

		/**
		 * Kills the encoder, which drops pending frames and deletes output as abort(true) decides,
		 * then calls JFFMPEGJNI.quit. Before start, encoder is null and only quit runs.
		 */
		public final void stop() {
			if (encoder != null) {
				encoder.abort(true);
			}
			JFFMPEGJNI.quit();
		}

		RecordingSession() throws CantRecordException {
			TalkingFriendsApplication.getMainProxy().preloadStatic();
			// Clears frameReady so the ffmpeg launch task waits for it. On NEON CPUs it is set
			// again at the end of this constructor; otherwise doFinishRecording sets it when
			// showing the result.
			getRecorder().frameReady = false;

			ThreadUtil.prepare();

			writer = new VideoCache();
			// spriteSet is null in a new session, so resetSprites runs and firstUnflushed starts
			// at Integer.MAX_VALUE.
			synchronized (this) {
				if (spriteSet == null) {
					resetSprites();
				}
			}

			FrameSnapshot marker = new FrameSnapshot();
			marker.end = true;
			endMarker = marker;

			queue = new LinkedBlockingQueue<FrameSnapshot>();
			queueCopy = new LinkedBlockingQueue<FrameSnapshot>();

			if (hasNeon()) {
				Recorder.this.signalFrameReady();
			}
		}

		/**
		 * Picks the output file and returns false, starting nothing, when that file already
		 * exists. Otherwise it resets image ids, creates a fresh single-thread executor, rebuilds
		 * queue from queueCopy and starts a new EncoderThread. timing is recreated so that abort
		 * waits for this run's ffmpeg start.
		 */
		public final boolean start() {
			timing = new Timing();
			if (soundOnly) {
				outputFile = TalkingFriendsApplication.getMp3File();
			} else if (useFileCache) {
				outputFile = TalkingFriendsApplication.getVideoFile(imageMode);
			} else {
				outputFile = TalkingFriendsApplication.getMovieFile(imageMode);
			}
			if (!outputFile.exists()) {
				nextImageId = 0;
				executor = Executors.newFixedThreadPool(1);
				encoding = true;
				queue = new LinkedBlockingQueue<FrameSnapshot>(queueCopy);
				encoder = new EncoderThread();
				encoder.start();
				return true;
			}
			return false;
		}

		/**
		 * Puts the end marker on both queues; an interrupt drops it silently.
		 */
		public final void enqueueEnd() {
			try {
				queue.put(endMarker);
				queueCopy.put(endMarker);
			} catch (InterruptedException e) {
			}
		}

		/**
		 * Moves sounds added or removed since the last call into this index's frameSprites and
		 * removedAt, then handles each slot from frameIndex up to index - 1. Each handled slot
		 * gets its audio mixed or deferred, and the slot five behind it is snapshotted. Example:
		 * frameIndex 3 and index 8 handle slots 3 to 7 and queue snapshots for slots 0, 1 and 2.
		 */
		public final void encodeUpTo(int index) {
			if (frameSprites[index] == null) {
				frameSprites[index] = new ArrayList<Sound>();
			}
			frameSprites[index].addAll(newSprites);
			newSprites.clear();

			if (removedAt[index] == null) {
				removedAt[index] = new ArrayList<Sound>();
			}
			removedAt[index].addAll(removedSprites);
			removedSprites.clear();

			if (!closed) {
				while (frameIndex < index) {
					try {
						// When recording is not allowed the slot is mixed immediately; otherwise
						// only lastQueued advances, and EncoderThread mixes slots 0 through
						// lastQueued when it starts.
						if (!isRecordingAllowed()) {
							mixSound(frameIndex);
						} else {
							lastQueued = frameIndex;
						}
						// Snapshots lag five slots behind, so slot s is snapshotted when slot s +
						// 5 is handled. doFinishRecording's padding slots push the last recorded
						// slots through this lag.
						if (frameIndex >= 5) {
							FrameSnapshot s = new FrameSnapshot(frameIndex - 5);
							queue.put(s);
							queueCopy.put(s);
						}
					} catch (InterruptedException e) {
					}
					frameIndex++;
				}
			}
		}

		/**
		 * Stops every sound still being mixed, starts an empty set and lifts the silence limit.
		 */
		private synchronized void resetSprites() {
			if (spriteSet != null) {
				for (Sound sprite : spriteSet) {
					sprite.onStop();
				}
			}
			spriteSet = new LinkedList<Sound>();
			firstUnflushed = Integer.MAX_VALUE;
		}

		final synchronized void setLimit(int index) {
			firstUnflushed = index;
		}

		/**
		 * Writes exactly frameSize / 10 * 2 bytes for one slot on every path, which keeps the
		 * audio aligned with the 10 fps video. The slot is silent at or past firstUnflushed or
		 * past the arrays. Otherwise the slot's sound events are applied to spriteSet, and one
		 * buffer from each active sound is mixed in.
		 */
		final synchronized void mixSound(int index) {
			if (spriteSet == null) {
				resetSprites();
			}

			if (index >= firstUnflushed) {
				byte[] buf = new byte[frameSize / 10 * 2];
				writer.write(buf);
			} else {
				if (index < frameSprites.length) {
					List<Sound> items = frameSprites[index];
					if (items != null) {
						for (Sound sprite : items) {
							if (sprite != null) {
								// A sound starting in this slot plays from the start at its base
								// volume, with its fade reset; a nonzero loopEnd turns looping on.
								spriteSet.add(sprite);
								sprite.onPlay();
								sprite.playFromStart();
								sprite.fadeStep = 0;
								if (sprite.loopEnd != 0) {
									sprite.looping = true;
								}
								sprite.volume = sprite.baseVolume;
							}
						}
					}
					items = removedAt[index];
					if (items != null) {
						for (Sound w : items) {
							if (w != null) {
								Iterator<Sound> iter = spriteSet.iterator();
								while (iter.hasNext()) {
									if (iter.next() == w) {
										iter.remove();
										w.onStop();
									}
								}
							}
						}
					}
					// A stop recorded in this slot only clears looping on the sound; the sound
					// stays in the mix.
					items = stoppedItems[index];
					if (items != null) {
						for (Sound w : items) {
							if (spriteSet.contains(w)) {
								w.looping = false;
							}
						}
					}
					// A restart recorded for a sound already in the mix rewinds its read position.
					items = startedItems[index];
					if (items != null) {
						for (Sound w : items) {
							if (spriteSet.contains(w)) {
								w.resetReadPosition();
							}
						}
					}
					for (Sound sprite : spriteSet) {
						sprite.stepFade();
					}

					// Volume changes recorded for this slot are applied before any buffer is read,
					// so they affect this slot's audio.
					List<DrawCall> draws = frameDraws[index];
					if (draws != null) {
						for (DrawCall call : draws) {
							call.apply();
						}
					}

					short[] mix = new short[frameSize / 10];
					Arrays.fill(mix, (short) 0);
					for (Sound sprite : spriteSet) {
						if (sprite != null) {
							short[] buf = sprite.nextBuffer();
							int sampleRate = sprite.getSampleRate();
							short[] scaled;
							if (sampleRate != frameSize) {
								// nearest-neighbour resampling to the output rate
								if (buf != null) {
									// Example: frameSize 22050 and a sound at 44100 give ratio
									// 0.5. A 4410-sample buffer becomes 2205 samples, and sample i
									// is taken from source index i / 0.5 = 2i.
									float ratio = (float) frameSize / sampleRate;
									int length = buf.length;
									int scaledLength = (int) (length * ratio);
									scaled = new short[scaledLength];
									for (int i = 0; i < scaledLength; i++) {
										int source = (int) (i / ratio);
										if (source >= length) {
											break;
										}
										scaled[i] = buf[source];
									}
								} else {
									scaled = null;
								}
							} else {
								scaled = buf;
							}
							for (int i = 0; scaled != null && i < scaled.length; ++i) {
								// Each sample is scaled by (0.8 + n * 0.2) / n for n sounds in the
								// set: 1.0 for one sound, 0.6 each for two, about 0.47 each for
								// three.
								float alpha = 0.8f + spriteSet.size() * 2f / 10;
								mix[i] += (int) (scaled[i] * alpha / spriteSet.size());
							}
						}
					}

					// Packs each sample little-endian, low byte first, to match the s16le input
					// format given to ffmpeg.
					byte[] buf = new byte[frameSize / 10 * 2];
					for (int i = 0; i < mix.length; ++i) {
						buf[i * 2 + 1] |= (mix[i] & 0xFF00) >> 8;
						buf[i * 2] |= mix[i] & 0xFF;
					}
					writer.write(buf);
				} else {
					byte[] buf = new byte[frameSize / 10 * 2];
					Arrays.fill(buf, (byte) 0);
					writer.write(buf);
				}
			}
		}

		/**
		 * Same as transformFor with slop 0: a uniform scale of referenceWidth / width, plus a
		 * vertical shift of offsetY - offsetX applied in source coordinates.
		 */
		final synchronized Matrix scaleMatrix(int width) {
			return transformFor(width, 0);
		}

		/**
		 * sx maps a source width onto referenceWidth; example: referenceWidth 480 and width 320
		 * give 1.5. With slop 0 the scale is uniform and the shift is added. Otherwise sy maps
		 * fixedHeight onto referenceHeight (or slop, when fixedHeight is 0) and there is no shift.
		 */
		final synchronized Matrix transformFor(int width, int slop) {
			final MainProxy proxy = TalkingFriendsApplication.getMainProxy();
			float sx = proxy.referenceWidth / width;
			float sy = slop == 0 ? sx : (proxy.referenceHeight / (proxy.fixedHeight == 0
					? slop : proxy.fixedHeight));
			Matrix matrix = new Matrix();
			matrix.preScale(sx, sy);
			if (slop == 0) {
				matrix.preTranslate(0, proxy.offsetY - proxy.offsetX);
			}
			return matrix;
		}

        /**
         * Runs on the executor thread. It draws the main frame, scaled to the reference size, into
         * the static RGB565 frameBitmap and overlays the snapshot's items when the main frame is
         * smooth. It then copies the pixels into the static frameBytes and passes them to addImage
         * under imageId. Both buffers are reused for every frame, and only one executor thread
         * renders at a time. An IOException while loading a bitmap skips the frame.
         */
        final void renderFrame(FrameSnapshot snapshot, int imageId) {
            try {
				final MainProxy proxy = TalkingFriendsApplication.getMainProxy();
				Bitmap bitmap = snapshot.frameSource.bitmap;
				// A bitmap released by FrameSnapshot is reloaded from its source here.
				if (bitmap == null) {
					bitmap = snapshot.frameSource.loadBitmap(TalkingFriendsApplication.getInstance(), false);
				}
				// A frameWidth or frameHeight of 0 means the bitmap's own size is used.
				int width = snapshot.frameSource.frameWidth == 0
						? bitmap.getWidth() : snapshot.frameSource.frameWidth;
				int height = snapshot.frameSource.frameHeight == 0
						? bitmap.getHeight() : snapshot.frameSource.frameHeight;

				if (frameBitmap == null) {
					frameBitmap = Bitmap.createBitmap((int) proxy.referenceWidth,
							(int) proxy.referenceHeight,
							Bitmap.Config.RGB_565);
				}
				// The canvas is not cleared; the main frame is drawn over whatever the previous
				// frame left.
				Canvas canvas = new Canvas(frameBitmap);

				canvas.drawBitmap(bitmap, transformFor(width, height), paint);

				if (snapshot.items.size() != 0 && snapshot.frameSource.smooth) {
					for (FrameSource item : snapshot.items) {
						Bitmap itemBitmap = item.bitmap;
						if (itemBitmap == null) {
							itemBitmap = item.loadBitmap(TalkingFriendsApplication.getInstance(), false);
						}
						// Applied to a source point, the finished matrix does the baseHeight
						// correction first, then item.scale, then the item offset, then the shared
						// shift and scale to the reference width, then the screen offset, and last
						// screenScale, which also scales that offset.
						Matrix itemMatrix = scaleMatrix(item.frameWidth == 0
								? width : item.frameWidth);
						itemMatrix.preTranslate(item.offsetX, item.offsetY);
						itemMatrix.postTranslate(item.screenOffsetX, item.screenOffsetY);
						itemMatrix.preScale(item.scale, item.scale);
						itemMatrix.postScale(item.screenScale, item.screenScale);
						if (item.baseHeight != 0) {
							float s = TalkingFriendsApplication.getMainProxy().imageHeight / item.baseHeight;
							itemMatrix.preScale(s, s);
						}
						canvas.drawBitmap(itemBitmap, itemMatrix, paint);
					}
				}

				if (snapshot.callback != null) {
					pendingFx = snapshot.callback;
				}

				if (pendingFx != null) {
					pendingFx = null;
				}

				Bitmap outBitmap = frameBitmap;
				// Sized once at 2 bytes per RGB565 pixel of the reference size; copyPixelsToBuffer
				// fills it in native byte order.
				if (frameBytes == null) {
					frameBytes = new byte[outBitmap.getWidth() * outBitmap.getHeight()
							* 2];
				}
				ByteBuffer bb = ByteBuffer.wrap(frameBytes);
				bb.order(ByteOrder.nativeOrder());
				outBitmap.copyPixelsToBuffer(bb);
				JFFMPEGJNI.addImage(imageId, frameBytes);
			} catch (IOException e) {
			}
        }

		final Recorder getRecorder() {
			return Recorder.this;
		}
	}

	public interface FrameListener {
	}

	/**
	 * A volume captured for a sound when it changed; apply sets that volume again when the slot is
	 * mixed or played back.
	 */
	public static final class DrawCall {

		public float volume;
		public Sound sprite;

		private DrawCall(float volumeLevel, Sound drawSprite) {
			volume = volumeLevel;
			sprite = drawSprite;
		}

		public final void apply() {
			sprite.setVolume(volume);
		}
	}

	private static class CantRecordException extends IOException {
		private CantRecordException() {
		}
	}

	/**
	 * Shared by all sessions and allocated at the reference size on first render; renderFrame
	 * reuses it for every frame.
	 */
	private static Bitmap frameBitmap;
	private static byte[] frameBytes;
	/**
	 * True: the padding frames come from the native frame decoder's "padding" video; false: from the
	 * asset getPaddingImagePath(). Frames are read from assets here (Engine.pixelBuffer stays null).
	 */
	public static boolean usePaddingVideo = false;

	/**
	 * Ticks every 100 ms while recording. Each tick posts the remaining whole seconds as event
	 * -100 and tracks the highest frame seen. When the duration is used up, it sets endTime, so
	 * the next onFrameTick finishes the recording. Before the loop it wakes startRecording and
	 * sends message 21 to the engine handler.
	 */
	private final class FrameClock extends Thread {

		boolean stopped;

		@Override
		public final void run() {
			// startRecording holds this monitor while starting the thread and then waits on it.
			// The notify can run only after that wait has released the monitor, so it is not lost.
			synchronized (this) {
				notify();
			}
			Engine.getInstance().handler.sendMessage(Engine.getInstance().handler.obtainMessage(21));

			try {
				while (true) {
					FrameThrottle throttle = new FrameThrottle();
					// doFinishRecording sets stopped to true to stop this clock. The finally block
					// still dispatches the closing null event.
					if (stopped) {
						return;
					}

					if (!cancelled) {
						long now = System.currentTimeMillis();
						long unpaused = now - startTime - totalPaused;
						// Remaining 100 ms slots; example: maxFrames 300 and 12,340 ms unpaused
						// give 300 - 123 = 177, posted as 17 seconds.
						int roundsLeft = maxFrames - (int) unpaused / 100;
						EventDispatcher.getInstance().postEvent(-100, Integer.toString(roundsLeft / 10));
						if (currentFrame > lastRecordedFrame) {
							lastRecordedFrame = currentFrame;
						}
						// Setting endTime is what ends the recording: onFrameTick sees it below
						// Long.MAX_VALUE and calls finishRecording.
						if (roundsLeft <= 0) {
							endTime = now;
							return;
						}
					}
					// Sleeps out the rest of a 100 ms period counted from this pass's
					// throttle.startTime.
					long elapsed = System.currentTimeMillis() - throttle.startTime;
					if (elapsed < 100) {
						try {
							sleep(100 - elapsed);
						} catch (Exception e) {
						}
					}
				}
			} finally {
				// The null payload for event -100 is posted however the loop ends, whether by stop
				// or by timeout.
				EventDispatcher.getInstance().postEvent(-100, (Object) null);
			}
		}
	}

	public static final String logTag = Recorder.class.getName();

	/**
	 * Returns the proxy's isDemo() flag. encodeUpTo uses it to choose between mixing audio during
	 * recording and deferring it to EncoderThread.
	 */
	public static boolean isRecordingAllowed() {
		return TalkingFriendsApplication.getMainProxy().isDemo();
	}

	public static final Object monitor = new Object();

	public RecordingSession session;
	/**
	 * Set by start and by the ffmpeg task, and cleared when main_ffmpeg returns.
	 */
	public boolean encoding;
	/** Snapshots queued for the encoder by the last recording (progress is counted against it). */
	public int totalFrames;
	/** Set by the audio pipeline when its input has ended. */
	public boolean audioFinished;
	private boolean cancelled;
	/**
	 * Created on the ffmpeg handler thread once its looper is ready; the launch task waits on
	 * pipelineReady until it is non-null.
	 */
	private Handler renderHandler;
	/**
	 * Written under frameLock by signalFrameReady; it gates the ffmpeg launch and every frame
	 * render.
	 */
	private boolean frameReady;
	/**
	 * Captured once at construction. onFrameTick uses it for single-item ticks and asks
	 * isEngineReady() afresh before recording overlays.
	 */
	private boolean engineReady = TalkingFriendsApplication.getMainProxy().isEngineReady();
	private Lock pipelineLock = new ReentrantLock();
	private Condition pipelineReady = pipelineLock.newCondition();
	private Lock frameLock;
	private Condition frameCondition;
	/**
	 * A low-priority thread whose looper runs ffmpeg. onLooperPrepared publishes renderHandler
	 * under pipelineLock and wakes the waiting launch task.
	 */
	private HandlerThread handlerThread = new HandlerThread("ffmpeg handler") {
		@Override
		protected final void onLooperPrepared() {
			pipelineLock.lock();
			try {
				renderHandler = new Handler(handlerThread.getLooper());
				pipelineReady.signal();
			} finally {
				pipelineLock.unlock();
			}
		}
	};

	/**
	 * duration is in milliseconds, giving duration / 100 slots; for example, 30000 gives 300. The
	 * pause and resume listeners count outstanding pauses in pendingUiTasks, and a resume that
	 * brings the count to zero sends any held playback.
	 */
	public Recorder(int duration) {
		handlerThread.setPriority(Thread.MIN_PRIORITY);
		handlerThread.start();

		frameLock = new ReentrantLock();
		frameCondition = frameLock.newCondition();

		durationMs = duration;
		maxFrames = durationMs / 100;
		currentSlot = maxFrames;

		incrementJob = new Runnable() {
			@Override
			public final void run() {
				synchronized (Recorder.this) {
					++pendingUiTasks;
				}
			}
		};
		decrementJob = new Runnable() {
			@Override
			public final void run() {
				synchronized (Recorder.this) {
					--pendingUiTasks;
					dispatchPlayback();
				}
			}
		};

		TalkingFriendsApplication.getMainProxy().addPauseListener(incrementJob);
		TalkingFriendsApplication.getMainProxy().addResumeListener(decrementJob);
	}

	public boolean started;

	/**
	 * Per-slot arrays, allocated by startRecording with maxFrames + lookahead entries; the index
	 * is the number of 100 ms slots since start, minus paused time.
	 */
	private List<Sound>[] startedItems;

	private List<Sound>[] stoppedItems;

	/**
	 * Sounds removed in each slot, filled by encodeUpTo from removedSprites.
	 */
	private List<Sound>[] removedAt;

	private List<DrawCall>[] frameDraws;

	public boolean recording;

	public int currentSlot;

	public int maxFrames;

	public int currentFrame;

	public long startTime;

	private List<Sound> newSprites;

	private List<Sound> removedSprites;

	private Runnable incrementJob;

	private Runnable decrementJob;

	private int pendingUiTasks;

	/**
	 * Main frame per slot; empty slots inherit the previous one in FrameSnapshot and fillGaps.
	 */
	public FrameSource[] frameItems;

	/**
	 * Overlay items per slot; onFrameTick keeps visible items at the front of each list and hidden
	 * ones at the end.
	 */
	public List<FrameSource>[] frameLists;

	private FrameSource lastElement;

	private List<FrameSource> startedList;

	/**
	 * Sounds starting in each slot; encodeUpTo appends newly added sounds to the slot it is given.
	 */
	public List<Sound>[] frameSprites;

	/**
	 * A true entry stops updateFromPlayback's per-frame loop at that slot.
	 */
	private boolean[] frameLocked;

	private int firstFrame;

	private int[] frameSeq;

	private ActivityHolder[] frameCallbacks;

	private int[] frameStates;

	/**
	 * Extra slots beyond maxFrames that onFrameTick and setFrameCallback accept: 0 at start, and
	 * lookahead once a frame callback is registered.
	 */
	private int reservedFrames;

	/**
	 * Owner thread ids marked per slot by addThreadId; FrameSnapshot and fillGaps drop those
	 * threads' overlays from their marked slots on.
	 */
	private Set<Long>[] frameThreadIds;

	private FrameClock frameClock;

	/**
	 * Milliseconds spent paused, subtracted from elapsed time in every slot computation.
	 */
	private long totalPaused;

	private int lastFlushed;

	private long pauseEnd;

	private boolean paused;

	private int durationMs;

	public boolean finishing;

	public long endTime;

	private Set<Sound> activeSprites;

	private Set<DrawCall> activeDraws;

	File outputFile;

	private AnimatingThread animatingThread;

	private boolean skipAudio;

	private int reentrancy;

	private LinkedList<List<FrameSource>> pendingGroups = new LinkedList<List<FrameSource>>();

	private int pauseFrame;

	private long pauseStart;

	private int lastRecordedFrame;

	private int lastMainFrame;

	private int lastSoundFrame;

	/**
	 * Spare slots past maxFrames: 300, or 30 seconds at 100 ms per slot, which also holds the up
	 * to 30 padding slots.
	 */
	private int lookahead = 5 * 60;

	private FrameListener frameListener;

	AnimationThread playbackTask;

	public final synchronized void setFrameCallback(ActivityHolder callback) {
		// The callback is stored only for a slot inside the arrays; storing one also opens the
		// lookahead slots to onFrameTick.
		if (recording && currentFrame >= 0
				&& currentFrame < maxFrames + reservedFrames) {
			frameCallbacks[currentFrame] = callback;
			reservedFrames = lookahead;
		}
	}

	/**
	 * Called with the items currently drawn, of which the first, when active, is the main frame.
	 * While paused before recording, it groups hidden items into pendingGroups. While recording,
	 * it computes the slot from unpaused elapsed time, stores the main frame, places overlays into
	 * slots along each owner's own timeline, and advances encoding to that slot. Once FrameClock
	 * has set endTime, the tick finishes the recording instead.
	 */
	public final synchronized void onFrameTick(List<FrameSource> items,
			long now, AnimatingThread sourceThread) {
		animatingThread = sourceThread;
		int i = 0;
		// items must not be empty, since get(0) throws on an empty list.
		if (items.get(0).active) {
			lastElement = items.get(0);
			i = 1;
		}

		startedList = new LinkedList<FrameSource>();

		for (FrameSource item : items) {
			if (item.active) {
				startedList.add(item);
			}
		}

		// Each tick that has any hidden items adds one group; updateFromPlayback later seeds
		// frameLists slots from these groups.
		if (paused && !recording && items.size() > 1) {
			int pendingCount = pendingGroups.size();
			for (FrameSource item : items.subList(1, items.size())) {
				if (!item.visible) {
					if (pendingGroups.size() == pendingCount) {
						pendingGroups.add(new LinkedList<FrameSource>());
					}
					pendingGroups.getLast().add(item);
				}
			}
		}

		if (recording) {
			if (endTime < Long.MAX_VALUE) {
				finishRecording(false, true);
			} else {
				// Example: 2,350 ms since start with 300 ms paused gives slot 20.
				currentFrame = (int) ((now - startTime - totalPaused) / 100);
				if (currentFrame >= 0 && currentFrame < maxFrames + reservedFrames) {
					if (!paused && lastElement.active) {
						if (firstFrame == -1) {
							firstFrame = currentFrame;
						}
						frameItems[currentFrame] = lastElement;
					}
					// When the engine was not ready at construction, a tick carrying only the main
					// frame just advances encoding.
					if (items.size() == 1 && !engineReady) {
						if (!paused) {
							session.encodeUpTo(currentFrame);
						}
					} else {
						if (!TalkingFriendsApplication.getMainProxy().isEngineReady() && !skipAudio) {
							List<FrameSource> realItems;
							// realItems are the active items other than the main frame; with no
							// active main frame, all active items count.
							if (i != 0) {
								if (startedList.size() > 1) {
									realItems = startedList.subList(1, startedList.size());
								} else {
									realItems = null;
								}
							} else {
								realItems = startedList;
							}

							if (realItems != null) {

								if (i != 0) {
									// Visible items left in this slot by earlier placements are
									// cleared before the carry-over below.
									List<FrameSource> list = frameLists[currentFrame];
									if (list != null) {
										Iterator<FrameSource> iterator = list
												.iterator();
										while (iterator.hasNext()) {
											FrameSource item = iterator.next();
											if (item.visible) {
												iterator.remove();
											}
										}
									}

									// carry the visible items of the last sound frame over the skipped frames
									if (lastSoundFrame + 1 < currentFrame) {
										// Example: lastSoundFrame 10 and currentFrame 14 prepend
										// slot 10's visible items to slots 11, 12 and 13, and
										// lastSoundFrame is then set to 14.
										list = frameLists[lastSoundFrame];
										if (list != null && !list.isEmpty()) {
											List<FrameSource> fill = new ArrayList<FrameSource>();
											for (FrameSource item : list) {
												if (item.visible) {
													fill.add(item);
												}
											}

											if (!fill.isEmpty()) {
												while (lastSoundFrame + 1 < currentFrame) {
													list = frameLists[lastSoundFrame + 1];
													if (list == null) {
														list = new ArrayList<FrameSource>();
														frameLists[lastSoundFrame + 1] = list;
													}
													list.addAll(0, fill);
													lastSoundFrame++;
												}
											}
										}
									}

									lastSoundFrame = currentFrame;
								}

								// i is reused as the insert position: visible items go in order at
								// the front of each slot's list, hidden ones at the end.
								i = 0;
								for (FrameSource item : realItems) {
									// Each owner keeps its own slot cursor, frameSlot, where -1
									// means unplaced; such an owner starts at the current slot. A
									// main owner that would not land after the last main slot is
									// deactivated instead. A visible item resets its cursor to the
									// current slot, while a hidden item keeps advancing one slot
									// per placement, so its frames land in consecutive slots.
									if (item.owner.frameSlot == -1) {
										if (item.owner.isMain
												&& currentFrame <= lastMainFrame) {
											item.owner.active = false;
										} else {
											item.owner.frameSlot = currentFrame;
										}
									} else {
										if (item.visible) {
											item.owner.frameSlot = currentFrame;
										}
									}

									if (item.owner.active) {
										int slot = item.owner.frameSlot++;

										if (item.owner.isMain) {
											lastMainFrame = slot;
										}

										if (frameLists[slot] == null) {
											List<FrameSource> list = new ArrayList<FrameSource>();
											frameLists[slot] = list;
										}

										if (item.visible) {
											frameLists[slot].add(i, item);
											++i;
										} else {
											frameLists[slot].add(item);
										}
									}
								}
							}
						}

						if (!paused) {
							session.encodeUpTo(currentFrame);
						}
					}
				}
			}
		}
	}

	/**
	 * Each sound is taken once: disabled or already persistent sounds are ignored, and persistent
	 * is set even when not recording. While recording, the sound is queued for the next encodeUpTo
	 * and stamped with the start time that startPlayback turns into paddingMs.
	 */
	public final synchronized void addNewSprite(Sound sound) {
		if (!sound.enabled || sound.persistent) {
			return;
		}
		sound.persistent = true;
		if (recording && !paused) {
			newSprites.add(sound);
			sound.startTime = System.currentTimeMillis();
			registerSprite(null);
		}
	}

	/**
	 * Notes a restart in the current slot, which mixSound and playback apply by rewinding the
	 * sound if it is already playing; ignored while paused or outside the arrays.
	 */
	public final synchronized void recordStart(Sound sound) {
		if (recording && !paused) {
			if (currentFrame >= 0 && currentFrame < frameSprites.length) {
				if (startedItems[currentFrame] == null) {
					startedItems[currentFrame] = new ArrayList<Sound>();
				}
				startedItems[currentFrame].add(sound);
			}
		}
	}

	/**
	 * Notes a stop in the current slot; mixSound applies it by ending looping, and startPlayback
	 * by calling register on the sound.
	 */
	public final synchronized void recordStop(Sound sound) {
		if (recording && !paused) {
			if (currentFrame >= 0 && currentFrame < frameSprites.length) {
				if (stoppedItems[currentFrame] == null) {
					stoppedItems[currentFrame] = new ArrayList<Sound>();
				}
				stoppedItems[currentFrame].add(sound);
			}
		}
	}

	/**
	 * Always remembers the sound's current volume in activeDraws, which startRecording copies into
	 * slot 0; while recording, it also logs the volume for the current slot.
	 */
	public final synchronized void recordDraw(Sound sprite) {
		addDraw(sprite);
		if (recording && !paused) {
			if (currentFrame >= 0 && currentFrame < frameDraws.length) {
				if (frameDraws[currentFrame] == null) {
					frameDraws[currentFrame] = new ArrayList<DrawCall>();
				}
				frameDraws[currentFrame]
						.add(new DrawCall(sprite.volume, sprite));
			}
		}
	}

	/**
	 * The removal is always taken out of activeSprites; only while recording is it queued for the
	 * next encodeUpTo.
	 */
	public final synchronized void recordRemove(Sound sprite) {
		activeSprites.remove(sprite);
		if (recording && !paused) {
			removedSprites.add(sprite);
		}
	}

	public final synchronized void registerSprite(Sound sprite) {
		if (sprite != null && sprite.enabled) {
			activeSprites.add(sprite);
		}
	}

	/**
	 * DrawCall does not override equals, so every call adds a new entry to activeDraws.
	 */
	private synchronized void addDraw(Sound sprite) {
		if (sprite != null) {
			activeDraws.add(new DrawCall(sprite.volume, sprite));
		}
	}

	/**
	 * Must run before recordDraw, recordRemove, registerSprite or startRecording, which use these
	 * sets without null checks.
	 */
	public final synchronized void resetSprites() {
		activeSprites = new HashSet<Sound>();
		activeDraws = new HashSet<DrawCall>();
	}

	@Override
	protected void finalize() {
		// Stops the ffmpeg handler thread's looper and unregisters the pause and resume listeners
		// added in the constructor.
		handlerThread.quit();
		TalkingFriendsApplication.getMainProxy().removePauseListener(incrementJob);
		TalkingFriendsApplication.getMainProxy().removeResumeListener(decrementJob);
	}

	// deletes all files sharing the given file's base name and extension
	private void deleteOldFiles(final File file) {
		final String path = file.getAbsolutePath();
		// Only a '(' inside the last path segment counts.
		int paren = path.indexOf('(', path.lastIndexOf(File.separatorChar));
		int tail = path.lastIndexOf('.');
		// A path with no dot, or ending in a dot, deletes nothing.
		if (tail < 0 || tail == path.length() - 1) {
			return;
		}
		// Prefix runs up to the first '(' of the file name, or else up to the extension dot.
		// For /x/video(3).mp4 the prefix is /x/video and the suffix mp4, so video.mp4,
		// video(1).mp4 and also videoclip.mp4 are deleted.
		final String prefix = path.substring(0, paren < 0 ? tail : paren);
		final String suffix = path.substring(tail + 1, path.length());
		File dir = file.getParentFile();
		if (!dir.isDirectory()) {
			return;
		}

		for (File ff : dir.listFiles(new FileFilter() {
			@Override
			public final boolean accept(File pathname) {
				if (!pathname.isDirectory()) {
					String candidate = pathname.getAbsolutePath();
					if (candidate.startsWith(prefix) && candidate.endsWith(suffix)) {
						return true;
					}
				}
				return false;
			}
		})) {
			ff.delete();
		}
	}

	/**
	 * Records when the pause began and clears pendingGroups; currentSlot records the slot where it
	 * paused, or 0 before recording.
	 */
	public final synchronized void pauseRecording() {
		if (!paused) {
			paused = true;
			pauseFrame = recording ? currentFrame : 0;
			currentSlot = pauseFrame;
			pauseStart = System.currentTimeMillis();
			pendingGroups = new LinkedList<List<FrameSource>>();
		}
	}

	/**
	 * Adds the paused span to totalPaused. A pause begun before this recording started counts only
	 * from startTime, so slots are not shifted by time paused beforehand.
	 */
	public final synchronized void resumeRecording() {
		if (paused) {
			paused = false;
			pauseEnd = System.currentTimeMillis();
			if (pauseStart < startTime) {
				pauseStart = startTime;
			}
			totalPaused += pauseEnd - pauseStart;
		}
	}

	public final synchronized void flushPending() {
	}

	/**
	 * A dialog over the share menu holds the recording's playback back like a pause of the activity;
	 * onDialogClosed lets it go on.
	 */
	public final void onDialogShown(Activity dialogActivity) {
		incrementJob.run();
	}

	public final void onDialogClosed() {
		decrementJob.run();
	}

	public final AviData getOutputInfo() {
		return new AviData(outputFile.getAbsolutePath(), -1, -1L);
	}

	/**
	 * Copies the frames of the animation now playing into the slot arrays, from the current slot
	 * until its last frame, maxFrames or a locked slot. The host is animatingThread when that is
	 * an AnimationHost; otherwise a fresh host comes from the current state's ActionProvider and
	 * is reset. On the first call of a recording, it seeds one frameLists slot per animation frame
	 * from pendingGroups, repeating the last group once they run out.
	 */
	private synchronized void updateFromPlayback(boolean finished) {
		if (Engine.getInstance().audioPipeline == null) {
			return;
		}
		if (!Engine.getInstance().audioPipeline.enabled) {
			return;
		}
		AnimationHost playbackHost = null;
		if (animatingThread != null && animatingThread instanceof AnimationHost) {
			playbackHost = (AnimationHost) animatingThread;
		} else {
			ActionProvider actionProvider = AnimationManager.getInstance().getCurrentState().getActionProvider();
			if (actionProvider != null) {
				playbackHost = actionProvider.createHost();
			}
			if (playbackHost == null) {
				return;
			}
			playbackHost.reset();
		}
		if (playbackHost.getClip() == null) {
			return;
		}
		List<AnimationInstance> animItems = ((AnimatingThread) playbackHost).getInstances();
		if (animItems.size() != 0) {
			currentFrame = (int) ((System.currentTimeMillis() - startTime - totalPaused) / 100);
			if (firstFrame == -1) {
				firstFrame = currentFrame;
				Iterator<List<FrameSource>> pending = pendingGroups
						.iterator();
				List<FrameSource> lastFrame = null;

				for (int i = 0; i < animItems.size(); ++i) {
					if (pending.hasNext()) {
						lastFrame = pending.next();
						frameLists[currentFrame + i] = new ArrayList<FrameSource>(
								lastFrame);
					} else {
						if (lastFrame != null) {
							frameLists[currentFrame + i] = new ArrayList<FrameSource>(
									lastFrame);
						} else {
							frameLists[currentFrame + i] = new ArrayList<FrameSource>();
						}
					}
				}
			}

			if (animatingThread == null
					|| !(animatingThread instanceof AnimationHost)) {
				Sound sprite = playbackHost.getClip();
				// Only a host created here has its clip recorded as a sound starting in this slot,
				// replacing the slot's sprite list rather than appending to it.
				frameSprites[currentFrame] = new ArrayList<Sound>();
				frameSprites[currentFrame].add(sprite);
			}
			// Starts after the host's current frame and gives each animation frame one slot; only
			// the first of these keeps the clip in frameSprites.
			for (int i = playbackHost.getFrame() + 1; i < animItems.size()
					&& currentFrame != maxFrames
					&& !frameLocked[currentFrame]; ++i) {
				if (!TalkingFriendsApplication.getMainProxy().isEngineReady()) {
					FrameSource item;
					if (Engine.pixelBuffer == null) {
						item = new FrameSource(animItems.get(i).name);
					} else {
						// With a pixel buffer, names are split at ':' into a name and an integer
						// index.
						String[] pieces = animItems.get(i).name.split(":");
						item = new FrameSource(pieces[0],
								Integer.parseInt(pieces[1]));
					}
					frameItems[currentFrame] = item;
					List<FrameSource> group = ((AnimatingThread) playbackHost).getFrameList(i);
					if (frameLists[currentFrame] == null) {
						frameLists[currentFrame] = new ArrayList<FrameSource>(group);
					} else {
						// The animation's own group goes before items already in the slot.
						List<FrameSource> contiguous = new ArrayList<FrameSource>(group);
						contiguous.addAll(frameLists[currentFrame]);
						frameLists[currentFrame] = contiguous;
					}
				}
				if (i != playbackHost.getFrame() + 1) {
					frameSprites[currentFrame] = null;
				}
				session.encodeUpTo(currentFrame);
				currentFrame++;
			}
		}
	}

	/**
	 * The reentrancy counter turns a nested call, made while doFinishRecording runs, into a no-op
	 * returning false. onRecordingFinished on the proxy follows every call that passes the guard.
	 */
	public final synchronized boolean finishRecording(boolean flush, boolean showResult) {
		if (reentrancy != 0) {
			return false;
		}
		reentrancy++;

		boolean result = doFinishRecording(showResult);

		reentrancy--;

		TalkingFriendsApplication.getMainProxy().onRecordingFinished();

		return result;
	}

	private void signalFrameReady() {
		frameLock.lock();
		try {
			frameReady = true;
			frameCondition.signal();
		} finally {
			frameLock.unlock();
		}
	}

	// ARM CPU with NEON support
	private static boolean hasNeon() {
		if (JFFMPEGJNI.getCPUFamily() == 1
			&& (JFFMPEGJNI.getCPUFeatures() & 1) == 1)
		{
			return true;
		} else {
			return false;
		}
	}

	/**
	 * When not recording, it just returns showResult. Otherwise it fixes endTime and either kills
	 * the encoder or unblocks the ffmpeg launch and posts the result dialog. It then stops
	 * FrameClock, closes any pause, ends recording and pulls the playing animation into the
	 * arrays. Last, it caps audio at the current slot, appends up to 30 padding slots, queues the
	 * end marker and fills gaps.
	 */
	private boolean doFinishRecording(boolean showResult) {
		if (recording) {
			if (endTime == Long.MAX_VALUE) {
				endTime = System.currentTimeMillis();
			}

			if (!showResult) {
				session.stop();
			}

			Runnable display = null;
			if (showResult) {
				if (!hasNeon()) {
					signalFrameReady();
				}
				display = new Runnable() {
					@Override
					public final void run() {
						TalkingFriendsApplication.getMainProxy().getMainDialog().onRecordingStop();
					}
				};
				Engine.getInstance().handler.post(display);
			}
			synchronized (frameClock) {
				frameClock.stopped = true;
			}
			finishing = true;
			// Closing any open pause before recording is cleared folds it into totalPaused, which
			// the slot computation in updateFromPlayback uses.
			resumeRecording();
			recording = false;
			updateFromPlayback(true);

			Engine engine = Engine.getInstance();
			AudioSink sink = engine.audioPipeline.sink;
			String padding = TalkingFriendsApplication.getMainProxy().getPaddingName();
			// Slots from currentFrame on are mixed as silence, so the padding slots below carry no
			// audio.
			session.setLimit(currentFrame);
			// Up to 30 padding slots, each a padding image with no overlays, are encoded to push
			// the five-slot lag through. Example: with currentFrame 120, slots 121 to 150 are
			// filled, and encodeUpTo(150) queues snapshots up to slot 144.
			int i = 1;
			while (i < 31) {
				if (currentFrame + i >= frameItems.length || currentFrame + i < 0) {
					break;
				}
				if (usePaddingVideo) {
					frameItems[currentFrame + i] = new FrameSource(padding, 0);
				} else {
					frameItems[currentFrame + i] = new FrameSource(TalkingFriendsApplication.getMainProxy().getPaddingImagePath());
				}
				frameLists[currentFrame + i] = new ArrayList<FrameSource>();
				session.encodeUpTo(currentFrame + i);
				++i;
			}

			session.enqueueEnd();
			// Counts the snapshots queued: frameIndex minus the five-slot lag, at least 1; with
			// frameIndex 150 that is 145.
			totalFrames = Math.max(1, session.frameIndex - 5);

			fillGaps();

			// Logs the length in 5-second buckets; for example, currentFrame 137 (13.7 s) logs
			// 10-15.
			FlurryHelper.logEvent("VideoRecording", "duration",
					String.format(Locale.US, "%d-%d", currentFrame / 50 * 5,
							(currentFrame / 50 + 1) * 5));

			return true;
		}
		return showResult;
	}

	/**
	 * If already recording, it finishes instead and returns true. Otherwise it returns false, both
	 * after a successful start and after reporting that the cache could not be opened.
	 */
	public final boolean startRecording() {
		if (recording) {
			finishRecording(true, true);
			return true;
		}
		try {
			session = new RecordingSession();
		} catch (CantRecordException e) {
			TalkingFriendsApplication.getMainProxy().showRecordingError();
			return false;
		}

		newSprites = new LinkedList<Sound>();
		removedSprites = new LinkedList<Sound>();
		startTime = System.currentTimeMillis();
		totalPaused = 0;
		endTime = Long.MAX_VALUE;
		// All per-slot arrays share maxFrames + lookahead entries, so a single bounds check
		// against any one of them covers all.
		frameItems = new FrameSource[maxFrames + lookahead];
		frameLists = new ArrayList[maxFrames + lookahead];
		frameSprites = new List[maxFrames + lookahead];
		startedItems = new List[maxFrames + lookahead];
		stoppedItems = new List[maxFrames + lookahead];
		removedAt = new List[maxFrames + lookahead];
		frameLocked = new boolean[maxFrames + lookahead];
		frameSeq = new int[maxFrames + lookahead];
		frameCallbacks = new ActivityHolder[maxFrames + lookahead];
		frameStates = new int[maxFrames + lookahead];
		reservedFrames = 0;
		frameThreadIds = new Set[maxFrames + lookahead];
		frameDraws = new List[maxFrames + lookahead];

		frameClock = new FrameClock();
		// Blocks until FrameClock's first notify, so the clock is running before slot 0 is filled.
		synchronized (frameClock) {
			frameClock.start();
			try {
				frameClock.wait();
			} catch (InterruptedException e) {
			}
		}

		// Slot 0 starts from the state before recording: the last main frame, the active overlays
		// after the first, every active sound reset, and the remembered volume changes.
		// startedList and activeSprites must already be set by an earlier onFrameTick and
		// resetSprites.
		synchronized (Recorder.this) {
			firstFrame = -1;
			frameItems[0] = lastElement;
			if (startedList.size() > 1) {
				frameLists[0] = new ArrayList<FrameSource>(startedList.subList(1, startedList.size()));
			}

			for (Sound sprite : activeSprites) {
				sprite.reset();
			}

			frameSprites[0] = new ArrayList<Sound>();
			frameSprites[0].addAll(activeSprites);

			frameDraws[0] = new ArrayList<DrawCall>();
			frameDraws[0].addAll(activeDraws);

			lastFlushed = 0;
		}
		// A persistent counter numbers the output. Older files sharing its base name, including
		// the matching .mp3, and the fixed video and movie files are deleted first.
		SharedPreferences prefs = TalkingFriendsApplication.getMainProxy().getSharedPreferences("prefs", 0);
		int seq = prefs.getInt("mp4seq", 0);
		seq++;
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("mp4seq", seq);
		edit.commit();
		File of = TalkingFriendsApplication.getNumberedVideoFile(seq);
		deleteOldFiles(of);
		try {
			deleteOldFiles(new File(of.getAbsolutePath().replace(".mp4", ".mp3")));
		} catch (Exception e) {
		}
		deleteOldFiles(TalkingFriendsApplication.getVideoFile(true));
		deleteOldFiles(TalkingFriendsApplication.getDefaultMovieFile());
		deleteOldFiles(TalkingFriendsApplication.getMovieFile(true));
		TalkingFriendsApplication.getMainProxy().onRecordingStarted();

		recording = true;
		started = false;
		finishing = false;
		lastMainFrame = 0;
		lastSoundFrame = 0;
		animatingThread = null;
		return false;
	}

	/**
	 * Acts only after a recording has finished. It builds a task that replays the arrays at 100 ms
	 * per slot and hands it to dispatchPlayback, which holds it while any pause or dialog is
	 * outstanding.
	 */
	public final synchronized void startPlayback(final AnimationPlayer playerActivity) {
		if (finishing) {
			playbackTask = new AnimationThread() {
				@Override
				public final void execute() {
					activity = playerActivity;
					if (Engine.getInstance().audioPipeline != null) {
						Engine.getInstance().audioPipeline.cancel();
					}

					Set<Sound> sprites = new HashSet<Sound>();
					try {
						FrameThrottle throttle = new FrameThrottle();
						for (int frame = 0; frame < Recorder.this.currentFrame && !stopRequested; ++frame) {
							// When throttle.isDue() is true and the slot has no sound events, the
							// slot is skipped without drawing; slots with sound events are never
							// skipped.
							if (throttle.isDue() && frameSprites[frame] == null && removedAt[frame] == null && startedItems[frame] == null && stoppedItems[frame] == null)
								continue;
							List<FrameSource> list = new ArrayList<FrameSource>();
							if (frameItems[frame] != null) {
								list.add(frameItems[frame]);
							}
							List<FrameSource> group = frameLists[frame];
							// Overlays are drawn only when there is no main frame or the main
							// frame is smooth.
							if (group != null && !group.isEmpty() && (frameItems[frame] == null || frameItems[frame].smooth)) {
								list.addAll(group);
							}
							Engine.getInstance().drawFrame(list, this);
							List<Sound> items = frameSprites[frame];
							if (items != null) {
								for (Sound sprite : items) {
									if (sprite != null) {
										// paddingMs is how late a sound started within its slot,
										// clamped to 0 to 99 and set once per sound; example: a
										// slot at 2,000 ms and a sound stamped at 2,040 ms give
										// 40.
										long target = frame * 100 + Recorder.this.startTime + Recorder.this.totalPaused;
										if (sprite.startTime != 0 && sprite.paddingMs == 0) {
											sprite.paddingMs = sprite.startTime - target;
											if (sprite.paddingMs < 0) {
												sprite.paddingMs = 0;
											}
											if (sprite.paddingMs > 99) {
												sprite.paddingMs = 99;
											}
										}

										sprite.play();
										sprite.fadeStep = 0;
										sprites.add(sprite);
									}
								}
							}
							items = removedAt[frame];
							if (items != null) {
								for (Sound sprite : items) {
									if (sprite != null) {
										sprite.stop();
										sprites.remove(sprite);
									}
								}
							}
							items = startedItems[frame];
							if (items != null) {
								for (Sound sprite : items) {
									if (sprites.contains(sprite)) {
										sprite.resetReadPosition();
									}
								}
							}
							items = stoppedItems[frame];
							if (items != null) {
								for (Sound sprite : items) {
									if (sprites.contains(sprite)) {
										sprite.register();
									}
								}
							}
							List<DrawCall> draws = frameDraws[frame];
							if (draws != null) {
								for (DrawCall call : draws) {
									call.apply();
								}
							}
							for (Sound sprite : sprites) {
								sprite.stepFade();
							}
							final ActivityHolder holder = frameCallbacks[frame];
							if (holder != null) {
								// setActivity runs on its own thread so the playback loop does not
								// wait for it.
								new Thread() {
									@Override
									public final void run() {
										holder.setActivity(playerActivity);
									}
								}.start();
							}
							throttle.waitForNextFrame();
						}
					} finally {
						// Sounds still playing are stopped however the loop ends, and the player
						// is then closed.
						for (Sound sprite : sprites) {
							sprite.stop();
						}

						stopPlayback(playerActivity);
					}
				}
			};

			playbackTask.setFrameRate(90);
			playbackTask.debugName = "playback";

			dispatchPlayback();
		}
	}

	/**
	 * Sends the held task to the playback looper only when no pause or dialog is outstanding, then
	 * drops it so it is sent once.
	 */
	private synchronized void dispatchPlayback() {
		if (pendingUiTasks <= 0 && playbackTask != null) {
			Engine.getInstance().playbackLooper.handler
					.sendMessage(Engine.getInstance().playbackLooper.handler.obtainMessage(
							0, playbackTask));
			playbackTask = null;
		}
	}

	/**
	 * Replaces the playing task on the playback looper with an empty one, then finishes the player
	 * activity with result 2 on its UI thread.
	 */
	public final void stopPlayback(final AnimationPlayer player) {
		synchronized (Recorder.this) {
			playbackTask = null;
		}
		AnimationThread thread = new AnimationThread() {
			@Override
			public final void execute() {
			}
		};
		thread.setFrameRate(90);
		thread.debugName = "playback";
		Engine.getInstance().playbackLooper.handler
				.sendMessage(Engine.getInstance().playbackLooper.handler
						.obtainMessage(0, thread));

		player.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				player.setResult(2);
				player.finish();
			}
		});
	}

	/**
	 * Audio-only replay of the slot arrays. Unlike startPlayback, it draws nothing, ignores
	 * stoppedItems, paddingMs and volume changes, and goes straight to the looper without waiting
	 * for pauses.
	 */
	public final synchronized void startSoundPlayback(final Activity soundActivity) {
		AnimationThread thread = new AnimationThread() {
			@Override
			public final void execute() {
				activity = soundActivity;
				Engine.getInstance().audioPipeline.cancel();

				Set<Sound> sprites = new HashSet<Sound>();
				try {
					FrameThrottle throttle = new FrameThrottle();
					for (int frame = 0; frame < Recorder.this.currentFrame && !stopRequested; ++frame) {
						if (throttle.isDue() && frameSprites[frame] == null && removedAt[frame] == null && startedItems[frame] == null) {
							continue;
						}
						{
							List<Sound> items = frameSprites[frame];
							if (items != null) {
								for (Sound sprite : items) {
									if (sprite != null) {
										sprite.play();
										sprite.fadeStep = 0;
										sprites.add(sprite);
									}
								}
							}

							items = removedAt[frame];
							if (items != null) {
								for (Sound sprite : items) {
									if (sprite != null) {
										sprite.stop();
										sprites.remove(sprite);
									}
								}
							}

							items = startedItems[frame];
							if (items != null) {
								for (Sound sprite : items) {
									if (sprites.contains(sprite)) {
										sprite.resetReadPosition();
									}
								}
							}
						}
						for (Sound sprite : sprites) {
							sprite.stepFade();
						}
						throttle.waitForNextFrame();
					}
				} finally {
					for (Sound sprite : sprites) {
						sprite.stop();
					}
					stopSoundPlayback();
				}
			}
		};
		thread.setFrameRate(90);
		thread.debugName = "soundPlayback";
		Engine.getInstance().playbackLooper.handler.sendMessage(Engine.getInstance().playbackLooper.handler.obtainMessage(
				0, thread));
	}

	public final void stopSoundPlayback() {
		// An empty task with the same debug name takes the place of the sound playback on the
		// playback looper.
		AnimationThread thread = new AnimationThread() {
			@Override
			public final void execute() {
			}
		};
		thread.setFrameRate(90);
		thread.debugName = "soundPlayback";
		Engine.getInstance().playbackLooper.handler.sendMessage(Engine.getInstance().playbackLooper.handler.obtainMessage(
				0, thread));

	}

	/**
	 * Marks the thread's owner id at its slot cursor, or at the current slot when it has none.
	 * FrameSnapshot drops that thread's overlays from that slot on, and fillGaps stops carrying
	 * them forward. Only slots below maxFrames are marked.
	 */
	public final synchronized void addThreadId(AnimatingThread thread) {
		if (recording) {
			int frame = thread.frameSlot == -1 ? currentFrame : thread.frameSlot;

			if (frame >= 0 && frame < maxFrames) {
				Set<Long> ids = frameThreadIds[frame];
				if (ids == null) {
					ids = new HashSet<Long>();
					frameThreadIds[frame] = ids;
				}

				ids.add(thread.threadId);
			}
		}
	}

	/**
	 * Runs after padding. It clamps currentFrame to the arrays and copies the first recorded frame
	 * back over the slots before it; with firstFrame still -1, that back-fill does nothing. It
	 * then walks forward, filling empty main frames from the previous slot. For overlays, it
	 * prepends the previous slot's visible items to a list with none, or builds a missing list
	 * from the previous one minus items of removed threads.
	 */
	private void fillGaps() {
		AudioSink sink = Engine.getInstance().audioPipeline.sink;
		Set<Long> threads = new HashSet<Long>();

		if (currentFrame > frameItems.length) {
			currentFrame = frameItems.length;
		}
		for (int i = firstFrame - 1; i >= 0; i--) {
			frameItems[i] = frameItems[firstFrame];
			frameLists[i] = frameLists[firstFrame];
		}
		for (int i = 1; i < currentFrame; ++i) {
			if (frameItems[i] == null) {
				frameItems[i] = frameItems[i - 1];
			}
			List<FrameSource> viewList = frameLists[i];
			List<FrameSource> lastNonNull = frameLists[i - 1];
			if (viewList != null && lastNonNull != null) {
				List<FrameSource> singles = new LinkedList<FrameSource>();
				for (FrameSource item : lastNonNull) {
					if (item.visible) {
						singles.add(item);
					}
				}

				if (singles.size() != 0) {
					int count = 0;
					for (FrameSource item : viewList) {
						if (item.visible) {
							++count;
						}
					}
					if (count <= 0) {
						List<FrameSource> merged = new ArrayList<FrameSource>(singles);
						merged.addAll(viewList);
						frameLists[i] = merged;
					}
				}
			} else {
				viewList = new ArrayList<FrameSource>();
				frameLists[i] = viewList;
				// With neither slot 0 nor slot 1 holding a list, both get empty ones.
				if (lastNonNull == null && i == 1) {
					frameLists[i - 1] = new ArrayList<FrameSource>();
				} else {
					for (FrameSource item : lastNonNull) {
						if (!threads.contains(item.owner.threadId)) {
							viewList.add(item);
						}
					}

					// Ids are added after the slot's list is built, so a thread marked at slot i
					// loses its items from slot i + 1 onward.
					if (frameThreadIds[i] != null) {
						threads.addAll(frameThreadIds[i]);
					}
				}
			}
		}
	}

}
