/*
 * Plays the body-poke clip with its sound cued at frame 2, then talk frames. Until another class
 * sets handled to true, each arrival at frame 7 jumps back to frame 6, so the clip loops there.
 */
package com.ixtenix.talkingpierre.touch;

import com.ixtenix.talkingpierre.animation.PierreBaseAnimation;

public final class PokeBody extends PierreBaseAnimation {
	
	public boolean handled;

	public PokeBody() {
		handled = false;
	}
	
	@Override
	public final void prepare() {
		int size;
		
		super.prepare();
		
		addAnimation("pierrePokeBody");
		addAllFrames();
		
		size = images.size();
		addAnimation("pierreTalk");
		addTalk(size + 1);
		
		soundFrame = 2;
		addSound("pierre_poke_body");
	}
	
	@Override
	public final void onFrame(int i) {
		super.onFrame(i);
		
		if (i == 7 && !handled) {
			setFrame(6, false);
		}
	}

}
