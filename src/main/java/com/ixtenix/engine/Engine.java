/*
 * Process-wide singleton that drives drawing and audio. begin starts two looper threads, creates
 * the Recorder, attaches the surface and sets running. Once running is set, playAnimation and
 * queueAnimation hand threads to the message looper's AnimationHandler. drawAnimations renders a
 * list of frame sources onto the surface, and only for the handler's current thread, using a
 * cover-scaling matrix built from the first frame decoded. startRecording and stopRecording open
 * and release the microphone under a shared lock, and startPlaybackThread replaces the audio
 * pipeline and waits for it to come up.
 */
package com.ixtenix.engine;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.animation.AnimationThread;
import com.ixtenix.engine.animation.FrameSource;
import com.ixtenix.engine.audio.AudioPipeline;
import com.ixtenix.engine.audio.AudioRecorder;
import com.ixtenix.engine.audio.SoundManager;
import com.ixtenix.funnetworks.util.ThreadUtil;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.gui.ActiveListener;
import com.ixtenix.talkingfriends.gui.SplashView;
import com.ixtenix.talkingpierre.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Engine {

	public static final String TAG = Engine.class.getName();
	private static Engine instance;
	/**
	 * Counts the calls to loadResources that got past its guard; once it is nonzero, every later
	 * call returns at once.
	 */
	private static int initCount;

	/**
	 * When true, the whole canvas is cleared before each frame source in the loop, so each source
	 * erases the ones drawn before it in the same pass.
	 */
	private boolean clearEachFrame;

	/**
	 * Created once at imageWidth x imageHeight in RGB_565 and reused by decodeInto. The recycle
	 * check in drawAnimations skips it, so it survives between frames.
	 */
	private Bitmap scratchBitmap;
	/**
	 * A non-null value selects the decodeInto path, but only until a first bitmap is obtained in a
	 * pass. After that, globalMatrix is set and the remaining sources are loaded with loadBitmap.
	 */
	public static ByteBuffer pixelBuffer;
	public static int imageWidth;

	protected static int indexResId = -1;
	protected static int animationResId = -1;
	public static int imageHeight;

	/** Game switches the dialogs read; the knockdown promo (dialog -5) is offered unless disabled. */
	public static final class Settings {
		public boolean knockdownDisabled;
	}

	public final Settings settings = new Settings();

	/**
	 * A fair lock that guards started and audioRecord. lockCondition is signalled when a recording
	 * has successfully started.
	 */
	public Lock lock = new ReentrantLock( true );
	public Condition lockCondition = lock.newCondition();

	public Map<String, List<String>> indexMap = new HashMap<String, List<String>>();

	private List items = new ArrayList<>();

	public int		translateX;
	public int		translateY;
	public boolean	showSplash;
	public EngineThread messageLooper;
	public EngineThread playbackLooper;
	
	/**
	 * When true, drawAnimations returns at once and the queued background-hiding runnable does
	 * nothing. setSurfaceView clears it.
	 */
	public boolean disabled;
	public List<FrameSource> lastAnimations;
	
	@Deprecated
	public Handler handler;

	/**
	 * Guarded by this object's monitor. pause sets it and setSurfaceView clears it.
	 */
	private boolean drawingPaused;
	
	private boolean started;
	public boolean running;
	
	private SurfaceCallback surfaceCallback;
	private SurfaceHolder surfaceHolder;

	public int canvasWidth;
	public int canvasHeight;
	public int offsetX;
	public int offsetY;
	public SoundManager soundManager;
	public AudioPipeline audioPipeline;
	public Recorder	recorder;
	public AudioRecord audioRecord;
	
	/**
	 * Handed to the main-thread handler after the next frame is posted, then cleared, so it runs
	 * once.
	 */
	public Runnable	pendingRunnable;

	final Object monitor = new Object();
	
	private Random random = new Random();
	
	private Engine() {
	}
	
	/**
	 * Creates the single instance lazily under the class lock; after that, calls return it without
	 * locking.
	 */
	public static Engine getInstance() {
		if (instance != null) {
			return instance;
		} else {
			synchronized (Engine.class) {
				if (instance == null) {
					instance = new Engine();
				}
			}
			return instance;
		}
	}
	
	public static void reset() {
	}
	
	private final class SurfaceCallback implements SurfaceHolder.Callback {
		@Override
		public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public final void surfaceCreated(SurfaceHolder holder) {
		}
		
		@Override
		public final void surfaceDestroyed(SurfaceHolder holder) {
		}
	}
		
	/**
	 * The callback is registered only on the first call, so repeated calls from begin never add a
	 * second callback.
	 */
	public final void setSurfaceView(SurfaceView surfaceView) {
	    this.disabled = false;
		synchronized (this) {
			drawingPaused = false;
		}
		this.surfaceHolder = surfaceView.getHolder();
		synchronized (this) {
			if (surfaceCallback == null) {
				surfaceCallback = new SurfaceCallback();
				surfaceHolder.addCallback(surfaceCallback);
			}
		}
	}
	
	/**
	 * Stops drawing frames until drawing is re-enabled by setSurfaceView (Engine.begin).
	 */
	public final synchronized void pause() {
		drawingPaused = true;
	}

	public final void drawFrame(List<FrameSource> animations,
			AnimationThread thread) {
		    drawAnimations(animations, thread);
	}

	public final void drawAnimations(List<FrameSource> animations,
			AnimationThread t) {
		if (disabled) {
			return;
		}

		synchronized (this) {
			if (drawingPaused) {
				return;
			}
		}

		// Draws only when a holder exists, the list is not empty, and t is still its handler's
		// current thread; frames from a thread that has been replaced are dropped. An empty list
		// leaves lastAnimations unchanged.
		if ((surfaceHolder != null) && (animations.size() != 0) && t.host.isCurrent(t)) {
			Canvas canvas = surfaceHolder.lockCanvas();
			// lockCanvas gives null when the surface is not available, and the whole frame is then
			// skipped without side effects.
			if (canvas != null) {

				Matrix globalMatrix = null;
				Matrix globalMatrix2 = null;

				canvasWidth = canvas.getWidth();
				canvasHeight = canvas.getHeight();

				try {

					MainProxy proxy = TalkingFriendsApplication.getMainProxy();
					
					int count = 0;
					for (FrameSource frame : animations) {
						count++;
						Bitmap bitmap = null;

						if ((globalMatrix == null) && (pixelBuffer != null)) {

							if (scratchBitmap == null) {
								scratchBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.RGB_565);
							}

							try {
								bitmap = frame.decodeInto(proxy, scratchBitmap);	
								if (bitmap == null) {
									// A source that fails to decode is skipped, but count has
									// already gone up, so the next source is no longer treated as
									// the first.
									continue;
								}
							} catch (IOException ex) {
								continue;
							}

						} else {
							// draw with bitmap
							try {
								bitmap = frame.loadBitmap(TalkingFriendsApplication.getInstance(), false);
								if (bitmap == null) {
									continue;
								}
							} catch (IOException ex) {
								continue;
							}
						}
						
						// Built from the first source that yields a bitmap and reused for the rest
						// of the pass, so later sources share its scale and centring.
						if (globalMatrix == null) {
							globalMatrix = new Matrix();
							globalMatrix2 = new Matrix();
							// A frame size of 0 means the bitmap's own size is used.
							float frameWidth = frame.frameWidth == 0 ? bitmap.getWidth() : frame.frameWidth;
							float frameHeight = 0;
							// A nonzero fixedHeight replaces the frame's height. It also makes the
							// vertical shift proxy.offsetX * scale for the first-drawn source and
							// proxy.offsetY * scale for the others, instead of the centring dy.
							if (proxy.fixedHeight == 0) {
								frameHeight = frame.frameHeight == 0 ? bitmap.getHeight() : frame.frameHeight;
							} else {
								frameHeight = proxy.fixedHeight;
							}

							float screenWidth = proxy.displayMetrics.widthPixels;
							float screenHeight = proxy.displayMetrics.heightPixels;
							float scale = 1.0F;
							float dx = 0.0F;
							float dy = 0.0F;

							// Scales to cover the screen and centres the overflow. For example, a
							// 1080x1920 screen (0.5625) with a 320x480 frame (0.667): scale =
							// 1920/480 = 4 and dx = (1080 - 1280)/2 = -100, so 100 px are
							// cropped on each side.
							if (screenWidth / screenHeight < frameWidth / frameHeight) {
								scale = screenHeight / frameHeight;
								dx = (screenWidth - frameWidth * scale) / 2.0F;
							} else {
								scale = screenWidth / frameWidth;
								dy = (screenHeight - frameHeight * scale) / 2.0F;
							}
							dy = MainProxy.scaleValue(dy);
							globalMatrix.preScale(scale, scale);
							globalMatrix2.preScale(scale, scale);

							globalMatrix.postTranslate(dx, proxy.fixedHeight == 0 ? dy
									: proxy.offsetX * scale);
							globalMatrix2.postTranslate(dx, proxy.fixedHeight == 0 ? dy
									: proxy.offsetY * scale);
						}

						// A copy is taken so the changes below never alter the shared matrices or
						// frame.matrix. globalMatrix is used only when count is 1, that is, when
						// the very first source in the list decoded.
						Matrix localMatrix = new Matrix(
								frame.matrix == null ? (count == 1 ? globalMatrix
										: globalMatrix2) : frame.matrix);
								
						// The pre calls act in bitmap space before the base matrix; the post calls
						// act in screen space after it. A point is scaled by the baseHeight
						// factor, then by frame.scale, shifted by translateX/Y and by the frame
						// offset, mapped by the base matrix, and shifted by the screen offsets.
						// Last of all, screenScale scales everything about the canvas origin,
						// those shifts included.
						localMatrix.preTranslate(frame.offsetX, frame.offsetY);
						localMatrix.preTranslate(translateX, translateY);
						localMatrix.postTranslate(frame.screenOffsetX, frame.screenOffsetY);
						localMatrix.postTranslate(offsetX, offsetY);
						localMatrix.preScale(frame.scale, frame.scale);
						localMatrix.postScale(frame.screenScale, frame.screenScale);
						if (frame.baseHeight != 0) {
							// Rescales art laid out for baseHeight to proxy.imageHeight; for
							// example, a baseHeight of 480 and an imageHeight of 960 give a factor
							// of 2.
							float scale = proxy.imageHeight / frame.baseHeight;
							localMatrix.preScale(scale, scale);
						}
					
						if (clearEachFrame) {
							canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						}
						
						canvas.drawBitmap(
								bitmap,
								localMatrix,
								(frame.owner != null) ? frame.owner.paint
										: null);
						
						// Bitmaps loaded just for this frame are recycled once drawn. The reused
						// scratch bitmap, disabled sources and cacheable sources are kept.
						if ((bitmap != scratchBitmap) && frame.enabled  && !frame.cacheable) {
							bitmap.recycle();
						}
					}
					
				} finally {
					// Runs even if drawing threw, so the canvas lock is always released; a failure
					// to post is only printed.
					try {
						surfaceHolder.unlockCanvasAndPost(canvas);	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				lastAnimations = animations;

				// The activity, whether the thread's own or the main proxy, must implement
				// ActiveListener; otherwise the cast below throws.
				Activity ca = (t.activity == null ? TalkingFriendsApplication.getMainProxy() : t.activity);

				if (((ActiveListener)ca).isActive()) {
					final Activity capture = ca;
					ca.runOnUiThread(new Runnable() {
						@Override
						public final void run() {
							if (!disabled) {
								capture.findViewById(AppResources.Id.background).setVisibility(View.GONE);
							}
						}
					});
				}
				
				// A one-shot flag: begin sets it, and the first frame posted after that clears it
				// and hides the splash view.
				if (showSplash) {
					showSplash = false;
					final Activity capture = ca;
					ca.runOnUiThread(new Runnable() {
						@Override
						public final void run() {
							SplashView sv = ((SplashView)capture.findViewById(AppResources.Id.splashView));
							if (sv != null && sv.isShown()) {
								if (sv.isShown()) {
									sv.setVisibility(View.GONE);
									sv.setImageDrawable(null);
									if (sv.shownCallback != null) {
										sv.removeCallbacks(sv.shownCallback);
										sv.shownCallback = null;
									}
									sv.shownTimeMs = -1;
									sv.firstDrawDone = false;
									TalkingFriendsApplication.getMainProxy().getWindow().setBackgroundDrawable(null);
								}
							}
						}
					});
				}

				if (pendingRunnable != null) {
					Runnable r = pendingRunnable;
					pendingRunnable = null;
					handler.post(r);
				}
			}
		}
	}
	
	private void setGainSteps(int presetFrames) {
		if (audioPipeline == null) {
			// The static preset is written in both branches; a live pipeline's player also gets
			// the new value at once.
			AudioPipeline.presetFrames = presetFrames;
		} else {
			AudioPipeline.presetFrames = presetFrames;
			audioPipeline.player.triggerFrames = presetFrames;
		}
	}

	private void setGainScale(double dgain) {
		if (audioPipeline == null) {
			AudioPipeline.presetGain = dgain;
		} else {
			AudioPipeline.presetGain = dgain;
			audioPipeline.player.trimRatio = dgain;
		}			
	}

	/**
	 * High quality gives 30 preset frames and a gain of 0.6; low quality gives 5 and 0.1.
	 */
	public static void setHighQuality(boolean high) {
		if (high) {
			getInstance().setGainSteps(30);
			getInstance().setGainScale(0.6);
		} else {
			getInstance().setGainSteps(5);
			getInstance().setGainScale(0.1);
		}
	}

	public final boolean startRecording() {
		int state = AudioRecord.STATE_UNINITIALIZED;

		ThreadUtil.checkThread();

		lock.lock();
		try {
			// A second call while recording returns true without opening another AudioRecord.
			if (started) {
				return true;
			}
			
			final MainProxy proxy = TalkingFriendsApplication.getMainProxy();
			// Called before the retries, so the proxy hears about the start even when all attempts
			// fail.
			proxy.onRecordingStarting();

			// the recorder may not be available right away, so retry for up to 3 seconds
			for (int i = 0;i < 30;i++) {
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, TalkingFriendsApplication.sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, TalkingFriendsApplication.minBufferSize);
				if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
					state = AudioRecord.STATE_INITIALIZED;
					break;
				}
				// Each instance that failed to initialize is released before the next attempt.
				// After 30 failures 100 ms apart, the reboot dialog is shown and false is
				// returned, with started still false.
				audioRecord.release();

				try {
	                    Thread.sleep(100L);
	                } catch (InterruptedException ie) {}			
			}
			
			if (state != AudioRecord.STATE_INITIALIZED) {
				AudioRecorder.showRebootDialog();
				return false;
			}

			started = true;
			// Wakes one thread waiting on lockCondition. This is legal only because lock is held
			// here.
			lockCondition.signal();
		} finally {
			lock.unlock();
		}
		return true;
	}
	
	public final void stopRecording() {
		ThreadUtil.checkThread();

		lock.lock();
		try {
			if (!started) {
				return;
			}

			// The pipeline recorder's lock is taken inside the engine lock, so the AudioRecord is
			// not released while that lock is held elsewhere. Keep this order: engine lock first,
			// then recorder lock.
			if (audioPipeline != null && audioPipeline.recorder != null) {
				audioPipeline.recorder.lock.lock();
			}
			try {
				if (audioRecord != null) {
					audioRecord.release();
					audioRecord = null;
					TalkingFriendsApplication.getMainProxy().onRecordingStopped();
				}
			} finally {
				if (audioPipeline != null && audioPipeline.recorder != null) {
					audioPipeline.recorder.lock.unlock();
				}
			}
			started = false;
		} finally {
			lock.unlock();
		}
	}
	
	public final void startPlaybackThread() {

		if (audioPipeline != null) {
			// Any existing pipeline is shut down before a new one replaces it; the new pipeline
			// gets the main proxy's current sink.
			audioPipeline.shutdown();
		}

		AudioPipeline.AudioSink sink = TalkingFriendsApplication.getMainProxy().getAudioSink();
		
		audioPipeline = new AudioPipeline(sink);
		frameLock.lock();
		try {
			frameCondition.signal();
		} finally {
			frameLock.unlock();
		}

		// The monitor is held across start(), so a notify from the new thread cannot come before
		// wait() begins. The call then blocks until that notify arrives or the wait is
		// interrupted.
		synchronized (audioPipeline) {
			audioPipeline.start();
			try {
				audioPipeline.wait();
			} catch (InterruptedException ie) {}
		}
	}

	public Lock frameLock = new ReentrantLock();
	public Condition frameCondition = frameLock.newCondition();

	public final void begin() {
		ThreadUtil.checkThread();
		
		// All of the setup is skipped once running is true, so repeated calls are harmless.
		if (!running) {

			if (handler == null) {
				handler = new Handler(Looper.getMainLooper());
			}

			if (soundManager == null) {
				soundManager = new SoundManager();
			}

			// Only the first call creates the loopers and the Recorder. A later call with loopers
			// already present just wakes the existing pipeline, and resetSprites below relies on
			// the Recorder made on that first call.
			if (messageLooper == null) {

				messageLooper = new EngineThread("MessageLooper");

				// Same start-then-wait pattern: each looper thread must notify its own monitor
				// before begin continues.
				synchronized (messageLooper) {
					messageLooper.start();
					try {
						messageLooper.wait();
					} catch (InterruptedException ie) {}
				}

				playbackLooper = new EngineThread("PlaybackMessageLooper");

				synchronized (playbackLooper) {
					playbackLooper.start();
					try {
						playbackLooper.wait();
					} catch (InterruptedException ie) {}
				}
				
				MainProxy proxy = TalkingFriendsApplication.getMainProxy();
				recorder = new Recorder(proxy.getDefaultTimeout());

			} else {
				if (audioPipeline != null) {
					audioPipeline.wakeUp();
				}
			}
			
			recorder.resetSprites();

			setSurfaceView(TalkingFriendsApplication.getSurfaceView());

			// The first frame drawn after a start hides the splash.
			showSplash = true;
			running = true;
		}
	}

	/**
	 * Both bounds are included: min 1 and max 6 give nextInt(6) + 1, which is in 1..6. A max below
	 * min gives nextInt a nonpositive bound, and it throws IllegalArgumentException.
	 */
	public final int randomBetween(int min, int max) {
		return random.nextInt(max - min + 1) + min;
	}
		
	public final void playAnimation(AnimatingThread thread) {
		// A thread played before begin is marked not running and never reaches the handler.
		if (!running) {
			thread.setRunning(false);
		} else {
			messageLooper.handler.enqueueThread(thread);
		}
	}
	
	public final void queueAnimation(AnimatingThread thread) {
		// Before begin the thread is ignored, and the result of queueThread is discarded in every
		// case.
		if (running) {
			messageLooper.handler.queueThread(thread);
		}
	}
	
	/**
	 * Runs once. The native frame decoder is not part of this build: frames are read from
	 * assets/animations/<name>/ (FrameSource's asset path), so pixelBuffer stays null and no
	 * packed animation data or index is loaded; the surface is reported ready.
	 */
	public static void loadResources(int apkVersion, int indexFileVersion) {
		if (initCount > 0) {
			return;
		}
		initCount++;

		TalkingFriendsApplication.getMainProxy().surfaceReady();
	}
}
