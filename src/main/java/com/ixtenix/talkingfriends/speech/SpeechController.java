package com.ixtenix.talkingfriends.speech;

/**
 * Starts the character's listening while the player speaks.
 */
public interface SpeechController {

	/** A new listening session; it shows once released. */
	SpeechAnimationController createSession();
}
