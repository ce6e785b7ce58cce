package com.ixtenix.talkingfriends.speech;

/**
 * Names a character's talk and listen animations and the frames that speech uses in them.
 */
public interface SpeechAnimation {

	String getTalkAnimation();

	String getListenAnimation();

	int getTalkStartFrame();

	int getTalkEndFrame();

	/** Listening plays the listen animation up to this frame and holds it. */
	int getListenStartFrame();
}
