/*
 * Animates a tomato splat at one of seven targets chosen by index, loading frames and coordinates
 * stored under that target's name. A forced splat keeps only frames up to index 2. Index 6 gets
 * four extra frames appended. TomatoHit sets the package-private forced and bonus flags after
 * construction and before playAnimation; prepare reads forced and getNextFrame reads bonus.
 */
package com.ixtenix.talkingpierre.tomato;

import com.ixtenix.engine.animation.AnimationInstance;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingpierre.Main;
import com.ixtenix.talkingpierre.animation.CoordinateAnimation;
import com.ixtenix.talkingpierre.state.MainState;

import java.util.Random;

public final class TomatoSplat extends CoordinateAnimation {
	
	private static final String[] targetNames = new String[] {
		"blender",
		"sink",
		"table_left",
		"wall_right",
		"tomato_left",
		"tomato_right",
		"tomato_middle"
	};
	
	private static final String[] splatSounds = new String[] {
		"tomato_splat01",
		"tomato_splat02",
		"tomato_splat03",
		"tomato_splat04"
	};
	
	private static final Random random = new Random();
	
	protected MainState game;
	
	private int index;
	
	boolean bonus;
	
	boolean forced;

	/**
	 * index must be 0 to 6, since it indexes targetNames directly.
	 */
	public TomatoSplat(int index) {
		this.index = index;
	}
	
	@Override
	public final void prepare() {
		super.prepare();
		
		// Kept so getNextFrame can install the bonus TomatoHit as the current tomato state.
		game = ((Main) TalkingFriendsApplication.getMainProxy()).mainState;
		
		String name = targetNames[index];
		addAnimation(name);
		loadCoords(name);
		
		addFrames(0, forced ? 2 : Integer.MAX_VALUE);
		
		// Only tomato_middle is lengthened, by four frames built from this animation alone.
		if (index == 6) {
			for (int i = 0; i < 4; i++) {
				frames.add(new AnimationInstance(this));
			}
		}
	}

	@Override
	public final synchronized AnimationInstance getNextFrame(boolean timeout) {
		// A bonus splat starts TomatoHit(5) as the tomato state when it reaches frame 2.
		if (currentFrame == 2 && bonus) {
			game.tomatoState = new TomatoHit(5);
			game.tomatoState.playAnimation();
		}
		// A random splat sound plays at frame 4. Timed-out frames and bonus splats skip it.
		if (currentFrame == 4 && !timeout && bonus == false) {
			playSound(splatSounds[random.nextInt(splatSounds.length)]);
		}
		
		return super.getNextFrame(timeout);
	}

}
