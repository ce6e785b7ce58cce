package com.ixtenix.talkingpierre.touch;

import com.ixtenix.talkingpierre.animation.PierreBaseAnimation;

public final class PokeHead extends PierreBaseAnimation {

	@Override
	public final void prepare() {
		int size;
		
		super.prepare();
		
		setResourcePath("pierrePokeHead");
		addAllFrames();
		// The first frame uses "horn" in place of the clip's own resource.
		getFrame(0).setResourcePath("horn");
		
		size = talkFrames.size();
		setResourcePath("pierreTalk");
		addTalkFrames(size + 1);
	}

}
