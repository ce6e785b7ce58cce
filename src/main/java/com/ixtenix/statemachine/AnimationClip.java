package com.ixtenix.statemachine;

import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.talkingfriends.speech.ActionProvider;
import com.ixtenix.talkingfriends.speech.SpeechAnimation;
import com.ixtenix.talkingfriends.speech.SpeechController;

/**
 * A state of the scene. The AnimationManager sends it the action codes of touches and buttons;
 * its idle animation plays whenever no other animation does.
 */
public abstract class AnimationClip {

	/** True between onEnter and onExit. */
	public boolean entered;

	public void onEnter(Integer extra, AnimationClip fromState) {
		entered = true;
	}

	public void onExit(Integer extra, AnimationClip toState) {
		entered = false;
	}

	/** Handles an action code and returns the state to be in next. */
	public abstract AnimationClip onAction(int action);

	/** A new idle animation of this state, or null for none. */
	public AnimatingThread createAnimation() {
		return null;
	}

	/** Starts listening while the player speaks; null when the state does not listen. */
	public SpeechController getSpeechController() {
		return null;
	}

	/** Makes the answer to the player's speech; null when the state does not answer. */
	public ActionProvider getActionProvider() {
		return null;
	}

	public SpeechAnimation createSpeechAnimation() {
		return null;
	}

	public void onSpeechFinished() {
	}
}
