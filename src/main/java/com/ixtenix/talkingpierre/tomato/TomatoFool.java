package com.ixtenix.talkingpierre.tomato;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingpierre.Main;

public final class TomatoFool extends TomatoAction {

	public TomatoFool() {
		priority = 11;
	}
	
	@Override
	public final void raisePriority() {
		// Raising jumps straight to 50, whereas TomatoHit only steps by one.
		priority = 50;
	}

	@Override
	public final void prepare() {
		super.prepare();
		gameState = ((Main) TalkingFriendsApplication.getMainProxy()).gameState;
		
		setResourcePath("pierreTomatoFool");
		addAllFrames();
		// Ties the final sound to frame 10 of the clip.
		soundFrame = 10;
		addSound("nja_nja_nja_nja_njaaa_final");
		
		int size = talkFrames.size();
		
		setResourcePath("pierreTalk");
		addTalkFrames(size + 1);
	}

	@Override
	public final TomatoAction nextAction() {
		return null;
	}

}
