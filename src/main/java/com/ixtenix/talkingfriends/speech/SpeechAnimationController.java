package com.ixtenix.talkingfriends.speech;

/**
 * One listening session.
 */
public interface SpeechAnimationController {

	/** Shows the listening animation in place of the current one. */
	void release();

	/** Speech ended: listening ends. */
	void requestStop();

	/** Speech broke off before it counted: listening ends. */
	void pause();
}
