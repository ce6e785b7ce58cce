/*
 * Plays a blender clip frame by frame without using the frame list: a voice line first, then a
 * looping blender sound from the ninth frame, running until endFrames is set. A pending counter in
 * mainState stops a second blender from running alongside this one.
 */
package com.ixtenix.talkingpierre.animation;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.animation.AnimationInstance;
import com.ixtenix.engine.audio.Sound;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

public final class BlenderAnimation extends CoordinateAnimation {

	public int frameIndex = -1;

	public int endFrames;

	public Sound blenderSound;

	@Override
	public final synchronized AnimationInstance getNextFrame(boolean timeout) {
		if (stopped) {
			return null;
		}

		frameIndex++;
		if (endFrames > 0) {
			endFrames++;
			// Set to 1, endFrames passes 10 on the tenth frame after that, which finishes the
			// clip.
			if (endFrames > 10) {
				finish();
			}
		} else {
			if (frameIndex == 0) {
				playSound("pierre_blender").stopDelayMs = 500L;
			} else if (frameIndex == 8) {
				Engine engine = Engine.getInstance();
				Sound s = engine.soundManager.getSound("blender");
				blenderSound = s;
				s.loopStart = 5061 / TalkingFriendsApplication.frameSize;
				s.loopEnd = 59443 / TalkingFriendsApplication.frameSize;
				playSound(s);
			}
		}
		return new AnimationInstance(this);
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		currentFrame = -1;
		// Another blender is already pending, so this one ends at once.
		if (mainState.incrementPending() > 1) {
			finish();
		}
	}

	@Override
	public final void onEnd() {
		if (!stopped) {
			finish();
		}
		super.onEnd();
	}

	@Override
	public final synchronized void finish() {
		// Only a clip not yet stopped gives back its pending count.
		if (!stopped) {
			mainState.decrementPending();
		}
		super.finish();
	}
}
