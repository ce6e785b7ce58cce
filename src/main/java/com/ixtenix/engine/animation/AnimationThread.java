/*
 * Base thread for animations. Subclasses implement execute, and run wraps it so that, however
 * execute ends, the engine's handler is told the animation finished, the sound player is stopped,
 * threads waiting on this object are woken and the audio pipeline may be resumed. acquireResources
 * pauses the engine's audio pipeline unless the thread is detached, and releaseResources resumes
 * it. The lock and its two conditions are created here for subclasses.
 */
package com.ixtenix.engine.animation;

import android.app.Activity;

import com.ixtenix.engine.AnimationHandler;
import com.ixtenix.engine.Engine;
import com.ixtenix.engine.audio.AudioPipeline;
import com.ixtenix.engine.audio.Sound;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AnimationThread extends Thread {

	public final static String CLASS_NAME = AnimationThread.class.getName();

	public AnimationHandler host;
	
	protected Lock lock;
	protected Condition waitCondition;
	public boolean stopRequested;

	private int activeCount;
	protected AudioPipeline pipeline;

	public Activity activity;

	public Sound player;
	public boolean detached = true;
	public int frame;
	public int frameRate = 50;

	public String debugName;

	public AnimationThread() {
		lock = new ReentrantLock();
		waitCondition = lock.newCondition();
		doneCondition = lock.newCondition();
		setName(getClass().getSimpleName());
	}

	public void onPrepare() {
	}

	public abstract void execute();

	protected final void releaseResources() {
		// Resumes only on the first call, while activeCount is still 0, and only when a pipeline
		// was acquired and the thread is not detached.
		if (activeCount++ <= 0 && pipeline != null && !detached) {
			pipeline.resumePlayback();
		}
	}

	public final void acquireResources() {
		pipeline = Engine.getInstance().audioPipeline;
		if (pipeline != null && !detached) {
			pipeline.pause();
		}
	}

	public void requestStop() {
		stopRequested = true;
	}

	public boolean isRepeating() {
		return false;
	}

	public static boolean isEnabled() {
		return true;
	}

	protected Condition doneCondition;

	@Override
	/**
	 * Wrapper for the {@link #execute()} method.
	 */
	public final void run() {
		try {
			execute();
		} finally {
			Engine.getInstance().messageLooper.handler
					.finishAnimation(this);
			releasePlayer();
			// Wakes any thread blocked in wait() on this object, after the player has been
			// released.
			synchronized (this) {
				notify();
			}
			releaseResources();
		}
	}

	public final AnimationThread setFrameRate(int frameRate) {
		this.frameRate = frameRate;
		return this;
	}

	public final int getFrameRate() {
		return frameRate;
	}

	public void onFinish() {
	}
	
	/**
	 * Holding this object's lock means two concurrent calls stop the player at most once.
	 */
	public final void releasePlayer() {
		synchronized (this) {
			if (player != null) {
				player.stop();
				player = null;
			}
		}
	}

	/**
	 * Marks each child of thread as cancelled and asks it to stop, holding the children list's
	 * lock; does nothing for other thread types or when the list is null.
	 */
	public void cancelChildren(AnimationThread thread) {
		if (thread instanceof AnimatingThread && ((AnimatingThread) thread).children != null) {
			synchronized (((AnimatingThread) thread).children) {
				for (AnimatingThread child : ((AnimatingThread) thread).children) {
					child.cancelled = true;
					child.requestStop();
				}
			}
		}	}
}
