/*
 * Names Pierre's talk and listen animations and the frames where talking starts and ends and
 * listening starts, for the shared speech animation.
 */
package com.ixtenix.talkingpierre.animation;

import com.ixtenix.talkingfriends.speech.DefaultSpeechAnimation;

public final class PierreSpeechConfig extends DefaultSpeechAnimation {

	public PierreSpeechConfig() {
		talkAnimation = "pierreTalk";
		listenAnimation = "pierreListen";
	}
	
	@Override
	public final int getTalkStartFrame() {
		return 4;
	}
	
	@Override
	public final int getTalkEndFrame() {
		return 5;
	}
	
	@Override
	public final int getListenStartFrame() {
		return 5;
	}
}
