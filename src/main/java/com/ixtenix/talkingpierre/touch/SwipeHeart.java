/*
 * Plays the heart-swipe clip from startOffset, with one of three random swipe sounds at clip frame
 * 2 and talk frames after it. nextAction keeps this instance while swiping goes on: each call past
 * frame 10 counts a swipe, and a call past frame 20 restarts at offset 2. Once finished, the next
 * instance starts fresh from offset 0. At clip frame 21, talk starts only if a swipe was counted.
 */
package com.ixtenix.talkingpierre.touch;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingpierre.Main;
import com.ixtenix.talkingpierre.animation.PierreBaseAnimation;
import com.ixtenix.util.WeightedRandomPicker;

public final class SwipeHeart extends PierreBaseAnimation {

	private int swipeCount;
	private int startOffset;
	
	public SwipeHeart() {
		this(0);
	}
	
	private SwipeHeart(int startOffset) {
		this.startOffset = startOffset;
	}
	
	@Override
	public final void prepare() {
		int size;
		super.prepare();
		mainState = ((Main) TalkingFriendsApplication.getMainProxy()).mainState;
		
		addAnimation("pierreSwipeHeart");
		addFrames(startOffset, Integer.MAX_VALUE);
		
		size = images.size();
		addAnimation("pierreTalk");
		addTalk(size + 1);
	}
	
	@Override
	public final void onFrame(int i) {
		super.onFrame(i);
		
		// Frame checks subtract startOffset so they hit the same clip frame: with offset 2 the
		// sound plays at i 0 and the talk check runs at i 19.
		if (i == 2 - startOffset) {
			switch (WeightedRandomPicker.randomInt(3)) {
			case 0: playSound("swipe01"); break;
			case 1: playSound("swipe02"); break;
			case 2: playSound("swipe03"); break;
			}
		}
		if (i == 21 - startOffset) {
			if (swipeCount > 0) {
				mainState.startTalk();
			}
		}
		
	}
	
	public final SwipeHeart nextAction() {
		SwipeHeart swipeHeart = this;
		
		// A restart at offset 2 lowers the thresholds to 18 and 8. Because each instance starts
		// with swipeCount at zero, its counted swipes do not carry over.
		if (finished) {
			swipeHeart = new SwipeHeart();
		} else if (playedFrames > 20 - startOffset) {
			swipeHeart = new SwipeHeart(2);
		} else if (playedFrames > 10 - startOffset) {
			swipeCount++;
		}
		
		return swipeHeart;
	}

}
