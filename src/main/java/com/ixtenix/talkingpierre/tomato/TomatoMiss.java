/*
 * Plays one of seven tomato-miss clips picked by variant, then talk frames, and launches a
 * TomatoSplat whose target index is the same variant. nextAction chains to a TomatoHit with a 1 in
 * 6 chance, otherwise to another random miss. The static finishCount is shared by all instances.
 * Through it, onFinish starts TomatoFool only when no other miss finishes within the next second.
 */
package com.ixtenix.talkingpierre.tomato;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingpierre.Main;

import java.util.Random;

public class TomatoMiss extends TomatoAction {

	private static int finishCount;
	
	private static final Random random = new Random();
	
	/**
	 * -1, from the no-argument constructor, matches none of the clip branches in prepare, so no
	 * miss frames are added.
	 */
	private int variant = -1;
	
	public TomatoMiss() {
	}
	
	public TomatoMiss(int variant) {
		this.variant = variant;
	}
	
	@Override
	public void prepare() {
		super.prepare();
		mainState = ((Main) TalkingFriendsApplication.getMainProxy()).mainState;
		
		// Variants 4, 5 and 6 take ranges of pierreTomatoMiss and 0 to 3 take ranges of
		// pierreTomatoMissExtra. The same number picks the splat target, for example 6 is
		// tomato_middle.
		if (variant == 5) {
			addAnimation("pierreTomatoMiss");
			addFrames(0, 5);
		} else if (variant == 4) {
			addAnimation("pierreTomatoMiss");
			addFrames(6, 11);
		} else if (variant == 6) {
			addAnimation("pierreTomatoMiss");
			addFrames(12, 16);
		} else if (variant == 0) {
			addAnimation("pierreTomatoMissExtra");
			addFrames(0, 5);
		} else if (variant == 3) {
			addAnimation("pierreTomatoMissExtra");
			addFrames(6, 11);
		} else if (variant == 2) {
			addAnimation("pierreTomatoMissExtra");
			addFrames(12, 17);
		} else if (variant == 1) {
			addAnimation("pierreTomatoMissExtra");
			addFrames(18, 24);
		}
		
		int size = images.size();
		addAnimation("pierreTalk");
		addTalk(size + 1);
		
		new TomatoSplat(variant).playAnimation();
	}

	@Override
	public TomatoAction nextAction() {
		TomatoAction tomatoAction = this;
		mainState = ((Main) TalkingFriendsApplication.getMainProxy()).mainState;
		
		// Uses the same gate as TomatoHit: until two frames have played, with frames loaded and
		// not finished, this miss keeps running.
		if (playedFrames >= 2 || frames.size() == 0 || finished) {
			if (random.nextInt(6) == 0) {
				tomatoAction = new TomatoHit();
			} else {
				int r = random.nextInt(7);
				tomatoAction = new TomatoMiss(r);
			}
		}
		
		return tomatoAction;
	}
	
	@Override
	public void onFinish() {
		super.onFinish();
		// Each finish bumps the shared counter under the class lock and starts a thread holding a
		// copy of the new value. After 1000 ms, or earlier if interrupted, the thread plays
		// TomatoFool only when no later finish has changed the counter, so a burst of misses
		// yields at most one fool, after the last.
		synchronized (TomatoMiss.class) {
			finishCount++;
			// plays the fool animation when no further miss started within a second
			new Thread() {
				private int expected = finishCount;
				public final void run() {
					try {
						sleep(1000);
					} catch (InterruptedException ie) {
					}
					if (expected == finishCount) {
						new TomatoFool().playAnimation();
					}
				}
			}.start();
		}
	}
}
