/*
 * Plays the head-poke clip and then talk frames, pointing the first frame's resource at horn.
 */
package com.ixtenix.talkingpierre.touch;

import com.ixtenix.talkingpierre.animation.PierreBaseAnimation;

public final class PokeHead extends PierreBaseAnimation {

	@Override
	public final void prepare() {
		int size;
		
		super.prepare();
		
		addAnimation("pierrePokeHead");
		addAllFrames();
		frameAt(0).setResourcePath("horn");
		
		size = images.size();
		addAnimation("pierreTalk");
		addTalk(size + 1);
	}

}
