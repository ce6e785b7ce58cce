/*
 * The names are returned as stored, so they stay null until a subclass assigns them; overriding a
 * frame getter is the only way to move a frame index off 0.
 */
package com.ixtenix.talkingfriends.speech;

/**
 * Speech animation names set by subclasses; every frame index defaults to 0.
 */
public class DefaultSpeechAnimation implements SpeechAnimation {

	public String talkAnimation;
	public String listenAnimation;

	@Override
	public String getTalkAnimation() {
		return talkAnimation;
	}

	@Override
	public String getListenAnimation() {
		return listenAnimation;
	}

	@Override
	public int getTalkStartFrame() {
		return 0;
	}

	@Override
	public int getTalkEndFrame() {
		return 0;
	}

	@Override
	public int getListenStartFrame() {
		return 0;
	}
}
