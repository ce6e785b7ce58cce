/*
 * Decides which animation thread is current. enqueueThread posts a thread as a message, and
 * handleMessage swaps it in: it stops the previous thread unless that one has a higher frame rate,
 * then starts the new one or finishes it at once if it repeats. queueThread either chains a thread
 * after the current animating thread or parks it in pendingThreads, which are chained onto the
 * next animation that becomes current. finishAnimation either fetches the next clip from
 * AnimationManager through the engine's main handler or clears the current state. The fields are
 * read and written under this handler's own monitor.
 */
package com.ixtenix.engine;

import android.os.Handler;
import android.os.Message;

import com.ixtenix.animation.AnimationManager;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.animation.AnimationThread;
import com.ixtenix.statemachine.AnimationClip;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.util.ArrayList;
import java.util.List;

public class AnimationHandler extends Handler {
	/**
	 * handleMessage ignores any message whose obj implements this interface, so such objects can
	 * be posted without being treated as animations.
	 */
	public static interface Marker {
	}

	private static final String TAG = AnimationHandler.class.getName();
	private AnimationThread nextAnimation;
	private AnimationThread currentAnimation;
	
	private List<AnimatingThread> pendingThreads = new ArrayList<AnimatingThread>();
	
	/**
	 * Returns true only when the thread was chained onto a running AnimatingThread. With no
	 * current animation it is parked in pendingThreads and false is returned. With a current
	 * animation that is not an AnimatingThread, it is not kept and false is returned.
	 */
	protected final boolean queueThread(AnimatingThread newThread) {
		synchronized (this) {
			if (currentAnimation == null) {
				pendingThreads.add(newThread);
			} else if (currentAnimation instanceof AnimatingThread) {
				((AnimatingThread) currentAnimation).addNext(newThread);
				return true;
			}
		}
		return false;
	}
	
	protected final void enqueueThread(AnimatingThread t) {
			sendMessage(obtainMessage(0, t));
	}
	
	@Override
	public synchronized void handleMessage(Message msg) {
		if (msg.obj == null || !(msg.obj instanceof Marker)) {
			
			AnimationThread t = (AnimationThread) msg.obj;
			if (t != null) {
				if (currentAnimation != t) {
					
					// host is set before any of the checks below, so even a rejected thread can
					// reach this handler through isCurrent and finishAnimation.
					t.host = this;
					
					if (nextAnimation != null) {
						if (t.getFrameRate() <= 10) {
							return;
						} else {
							if (this.nextAnimation != this.currentAnimation) {
								this.nextAnimation = null;
								return;
							}
						}
					}
					
					if (currentAnimation != null) {
						// a running animation with a higher frame rate is not interrupted
						if (currentAnimation.getFrameRate() > t.getFrameRate()) {
							// The thread that lost is still prepared, and any thread blocked in
							// wait() on its monitor is woken, so callers waiting for it are not
							// left hanging.
							t.onPrepare();
							synchronized (t) {
								t.notify();
							}
							return;
						}
						currentAnimation.requestStop();
						t.cancelChildren(currentAnimation);
					}
					
					currentAnimation = t;
					// Threads parked by queueThread while nothing was current are chained onto the
					// new animation in the order they were queued, then forgotten.
					if (currentAnimation instanceof AnimatingThread && !pendingThreads.isEmpty()) {
						for (AnimatingThread pendingThread : pendingThreads) {
							((AnimatingThread)currentAnimation).addNext(pendingThread);
						}
						pendingThreads.clear();
					}
					
					t.acquireResources();
					t.onFinish();
					
					if (TalkingFriendsApplication.isPortraitMode()) {
						currentAnimation.setName(currentAnimation.getClass().getSimpleName());
					}
					
					// A repeating thread is not started here; finishAnimation runs at once and
					// schedules the next clip.
					if (t.isRepeating()) {
						finishAnimation(t);
					} else {
						t.start();
					}
				}
			}
		}
	}

	public final synchronized void finishAnimation(AnimationThread thread) {
		if (currentAnimation == thread) {
			if (thread instanceof AnimatingThread) {
				// No frame rate is below Integer.MIN_VALUE, so the "higher frame rate is not
				// interrupted" test in handleMessage can no longer block the next thread posted.
				currentAnimation.setFrameRate(Integer.MIN_VALUE);
				final AnimationThread animation = currentAnimation;
				Engine.getInstance().handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (AnimationHandler.this) {
							// The runnable runs later on the main thread, so this check skips the
							// work if another animation became current in the meantime.
							if (animation == currentAnimation) {
								AnimationClip clip = AnimationManager.getInstance().getNextClip();
								if (clip != null) {
									enqueueThread(clip.createAnimation());
								} else {
									pendingThreads.clear();
									currentAnimation = null;
								}
							}
						}
					}
				});
			} else {
				currentAnimation = null;
				pendingThreads.clear();
			}
		}
	}
	
	public final synchronized boolean isCurrent(AnimationThread t) {
		return t == currentAnimation;
	}
}
