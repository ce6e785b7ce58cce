/*
 * Routes integer action codes to one current AnimationClip and switches states when a state's
 * onAction returns a different one. All handling happens on the main looper: fireEvent handles
 * codes there directly and posts them from other threads, tagging each post with a per-code token
 * so cancelEvent can find it. The volatile paused and stopped flags gate dispatch. start must come
 * first, because until then currentState is null and every code is dropped.
 */
package com.ixtenix.animation;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ixtenix.statemachine.AnimationClip;

/**
 * Sends action codes from touch zones, buttons and animations to the current state, on the main
 * thread. While paused or stopped, codes are dropped.
 */
public final class AnimationManager {

	/**
	 * Created on the first getInstance call and shared by every caller after that.
	 */
	private static AnimationManager instance;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private volatile AnimationClip currentState;
	private volatile boolean paused;
	private volatile boolean stopped;

	private AnimationManager() {
	}

	public static synchronized AnimationManager getInstance() {
		if (instance == null) {
			instance = new AnimationManager();
		}
		return instance;
	}

	/**
	 * Enters the root state and posts the first-start action -1 to it (the state does not send -1
	 * itself); the action is handled after the caller returns, so the engine can be started first.
	 * Main thread only.
	 */
	public final void start(AnimationClip rootState) {
		paused = false;
		stopped = false;
		currentState = rootState;
		rootState.onEnter(-1, null);
		// Posting instead of dispatching delays -1 until the main looper runs next, and the token
		// lets cancelEvent(-1) drop it before then.
		handler.postAtTime(new Event(-1), token(-1), SystemClock.uptimeMillis());
	}

	/** True once started, except between stop and resume. */
	public final boolean isRunning() {
		return currentState != null && !stopped;
	}

	public final AnimationClip getCurrentState() {
		return currentState;
	}

	/** The state whose idle animation plays when an animation ends; null while paused. */
	public final AnimationClip getNextClip() {
		return paused || stopped ? null : currentState;
	}

	/**
	 * Sends code to the current state. On the main thread it is handled at once; from other
	 * threads it is posted there.
	 */
	public final void fireEvent(final int code) {
		// Comparing loopers tells whether the caller is on the main thread, where the code is
		// handled before fireEvent returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			dispatch(code);
		} else {
			handler.postAtTime(new Event(code), token(code), SystemClock.uptimeMillis());
		}
	}

	/** Drops a code that was posted and not yet handled. */
	public final void cancelEvent(int code) {
		handler.removeCallbacksAndMessages(token(code));
	}

	/** The same object for the same code, so posted codes can be found again. */
	private static Object token(int code) {
		// For code 5 this is the interned "action 5", so every call returns the same object, which
		// the handler matches by identity when removing.
		return ("action " + code).intern();
	}

	public final void pause() {
		paused = true;
	}

	/** Drops every code not yet handled; not running until resume. */
	public final void stop() {
		stopped = true;
		// A null token removes every pending message on this handler, including the -1 posted by
		// start.
		handler.removeCallbacksAndMessages(null);
	}

	/** Stops and forgets the states of a destroyed activity; the next start enters its own. */
	public final void reset() {
		stop();
		currentState = null;
	}

	public final void resume() {
		paused = false;
		stopped = false;
	}

	/** Leaves and enters the current state again with extra. */
	public final void setState(int extra) {
		AnimationClip state = currentState;
		if (state != null) {
			// No transition happens, so both calls get the state itself as the other state, with
			// exit always before enter.
			state.onExit(extra, state);
			state.onEnter(extra, state);
		}
	}

	private void dispatch(int code) {
		AnimationClip state = currentState;
		if (paused || stopped || state == null) {
			return;
		}
		AnimationClip nextState = state.onAction(code);
		// A null or unchanged result keeps the state without exit or enter calls; otherwise
		// currentState is switched before onEnter, so getCurrentState already returns the new
		// state there.
		if (nextState != null && nextState != state) {
			state.onExit(code, nextState);
			currentState = nextState;
			nextState.onEnter(code, state);
		}
	}

	private final class Event implements Runnable {
		private final int code;

		Event(int code) {
			this.code = code;
		}

		@Override
		public final void run() {
			dispatch(code);
		}
	}
}
