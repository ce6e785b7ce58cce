/*
 * Plays the pierreTomatoFool frames with a sound cued at frame 10, then talk frames. nextAction
 * returns null, so no tomato action follows it.
 */
package com.ixtenix.talkingpierre.tomato;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingpierre.Main;

public final class TomatoFool extends TomatoAction {

	public TomatoFool() {
		frameRate = 11;
	}
	
	@Override
	public final void raisePriority() {
		// Sets a fixed rate of 50 instead of stepping it up by one as TomatoHit does.
		frameRate = 50;
	}

	@Override
	public final void prepare() {
		super.prepare();
		mainState = ((Main) TalkingFriendsApplication.getMainProxy()).mainState;
		
		addAnimation("pierreTomatoFool");
		addAllFrames();
		soundFrame = 10;
		addSound("nja_nja_nja_nja_njaaa_final");
		
		int size = images.size();
		
		addAnimation("pierreTalk");
		addTalk(size + 1);
	}

	@Override
	public final TomatoAction nextAction() {
		return null;
	}

}
