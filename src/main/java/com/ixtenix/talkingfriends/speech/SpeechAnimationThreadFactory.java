/*
 * Turns a SpeechAnimation into listening sessions, and createSession makes a new ListenSession on
 * every call, each holding the same config. A session is an animation thread that plays the listen
 * frames and holds the last. It ends once another animation is queued after it or it is stopped.
 * release plays it, and pause and requestStop both stop it.
 */
package com.ixtenix.talkingfriends.speech;

import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.animation.AnimationInstance;

/**
 * Makes the listening animation of a speech animation config: its listen animation up to the
 * listen start frame, then that frame held until the session stops.
 */
public final class SpeechAnimationThreadFactory implements SpeechController {

	private final SpeechAnimation speechAnimation;

	public SpeechAnimationThreadFactory(SpeechAnimation speechAnimation) {
		this.speechAnimation = speechAnimation;
	}

	@Override
	public final SpeechAnimationController createSession() {
		return new ListenSession(speechAnimation);
	}

	static final class ListenSession extends AnimatingThread implements SpeechAnimationController {

		private final SpeechAnimation speechAnimation;

		ListenSession(SpeechAnimation speechAnimation) {
			this.speechAnimation = speechAnimation;
			detached = false;
		}

		@Override
		public final void prepare() {
			super.prepare();
			addAnimation(speechAnimation.getListenAnimation());
			addFrames(0, speechAnimation.getListenStartFrame());
		}

		@Override
		public final synchronized AnimationInstance getNextFrame(boolean timeout) {
			// Unlike RepeatingAnimation, a queued successor ends this session during the run-in
			// too, not only during the hold.
			if (stopped || frames.isEmpty() || hasNext()) {
				return null;
			}
			if (currentFrame < frames.size()) {
				return frames.get(currentFrame++);
			}
			return frames.get(frames.size() - 1);
		}

		/**
		 * Replaces the current animation through the handler, which makes it current (and the
		 * pipeline listening) before the replaced one lets go.
		 */
		@Override
		public final void release() {
			playAnimation();
		}

		@Override
		public final void pause() {
			requestStop();
		}
	}
}
