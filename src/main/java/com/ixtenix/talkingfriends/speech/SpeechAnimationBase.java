/*
 * Sizes a run of silent frames to a sound and starts playback with it.
 */
package com.ixtenix.talkingfriends.speech;

import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.audio.Sound;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

/**
 * Plays a speech sound beside the current animation: one frame without an image per 0.1 s of the
 * sound, the sound starting on the first.
 */
public class SpeechAnimationBase extends AnimatingThread {

	public SpeechAnimationBase() {
		isMain = false;
	}

	public void play(Sound sound) {
		int step = TalkingFriendsApplication.sampleRate / 10;
		// Ceiling division: at 44100 Hz the step is 4410 samples, so 10000 samples give 3 frames;
		// a step of 0 falls back to one frame.
		int count = step > 0 ? (sound.sampleCount + step - 1) / step : 1;
		for (int i = 0; i < count; i++) {
			addTalk(-1);
		}
		if (frames.size() > 0) {
			frameAt(0).soundPlayer = sound;
		}
		playAnimation();
	}
}
