/*
 * Plays the tomato-hit clip from frame variant onward, cues start and end sounds on two of its
 * frames, and then talk frames. On each nextAction call it either launches TomatoSplat animations
 * or hands over to a TomatoMiss. Variant 0 also fires a forced splat at target 4 or 5 as soon as
 * it is prepared. frameRate goes up by one per raisePriority call and down by one at frame mirror.
 * nextAction compares it with startCount to decide the one-time bonus splat.
 */
package com.ixtenix.talkingpierre.tomato;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingpierre.Main;

import java.util.Random;

public final class TomatoHit extends TomatoAction {
	
	private static final Random random = new Random();
	
	private int variant;
	
	private int mirror;
	
	private boolean spawned;
	
	private int startCount;

	public TomatoHit() {
		this(0);
	}
	
	public TomatoHit(int variant) {
		this.variant = variant;
		// For example, variant 0 gives frame 24 and variant 5 gives frame 19.
		mirror = 24 - variant;
		// Records the rate this action started with, as the baseline for the bonus check in
		// nextAction.
		startCount = frameRate;
	}
	
	@Override
	public void prepare() {
		super.prepare();
		mainState = ((Main) TalkingFriendsApplication.getMainProxy()).mainState;
		
		addAnimation("pierreTomatoHit");
		addFrames(variant, Integer.MAX_VALUE);
		
		int r = random.nextInt(2);
		
		if (variant == 0) {
			TomatoSplat ts = new TomatoSplat(4+r);
			ts.forced = true;
			ts.playAnimation();
		}
		
		int size;
		
		if (variant == 0) {
			frames.get(3).setResourcePath("tomato_hit_start");
			frames.get(9).setResourcePath("tomato_hit_end");
		} else {
			frames.get(0).setResourcePath("tomato_hit_start");
			frames.get(5).setResourcePath("tomato_hit_end");
		}
		
		size = images.size();
		addAnimation("pierreTalk");
		addTalk(size + 1);
	}
	
	@Override
	public void raisePriority() {
		frameRate++;
	}
	
	@Override
	public void onFrame(int i) {
		super.onFrame(i);
		if (i == mirror) {
			frameRate--;
		}
	}

	@Override
	public TomatoAction nextAction() {
		TomatoAction tomatoAction = this;
		mainState = ((Main) TalkingFriendsApplication.getMainProxy()).mainState;
		
		// Acts only after two frames have played, when no frames were loaded, or when finished;
		// otherwise the same action is returned unchanged.
		if (playedFrames >= 2 || frames.size() == 0 || finished) {
			if (!finished) {
				// Only the first qualifying call with the rate back at or below its start spawns a
				// forced bonus splat at target 4 or 5; every other running call spawns a plain
				// splat at a target from 0 to 3.
				if (frameRate <= startCount && !spawned) {
					spawned = true;
					
					int r = random.nextInt(2);
					TomatoSplat ts = new TomatoSplat(4+r);
					ts.bonus = true;
					ts.forced = true;
					ts.playAnimation();
				} else {
					int r = random.nextInt(4);
					TomatoSplat ts = new TomatoSplat(r);
					ts.playAnimation();
				}
			} else {
				// Once finished, control passes to a TomatoMiss with a variant from 0 to 6.
				int r = random.nextInt(7);
				tomatoAction = new TomatoMiss(r);
			}
		}
		
		return tomatoAction;
	}

}
