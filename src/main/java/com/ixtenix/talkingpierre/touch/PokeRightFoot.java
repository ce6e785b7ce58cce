/*
 * Plays the right-foot poke clip, then the pierrePokeEnd clip, then talk frames. When it exits, it
 * asks the application to show view 2. The sound table splits into four foot sounds and two end
 * sounds at its tail.
 */
package com.ixtenix.talkingpierre.touch;

import com.ixtenix.talkingpierre.TalkingPierreApplication;
import com.ixtenix.talkingpierre.animation.PierreBaseAnimation;

import java.util.Random;

public final class PokeRightFoot extends PierreBaseAnimation {

	private static final String[] footSounds = new String[] {
		"pierreFoot",
		"pierreFoot3",
		"pierreFoot4",
		"pierreFoot5",
		"pierre_poke_end",
		"pierre_poke_end2"
	};

	private static final Random random = new Random();

	private boolean silent;

	public PokeRightFoot(boolean silent) {
		this.silent = silent;
	}

	@Override
	public final void prepare() {
		int size;

		super.prepare();

		addAnimation("pierrePokeRightFoot");
		addAllFrames();

		if (!silent) {
			// length - 2 = 4, so nextInt picks indexes 0 to 3 and never one of the two end sounds.
			frames.get(0).setResourcePath(footSounds[random.nextInt(footSounds.length - 2)]);
			frames.get(0).setDuration(1000L);
		}

		size = frames.size();

		addAnimation("pierrePokeEnd");
		addFrames(size, Integer.MAX_VALUE);
		// size + 10 is the eleventh frame after the foot frames. Its index into the table is 4 +
		// nextInt(2), so it always gets pierre_poke_end or pierre_poke_end2.
		frames.get(size + 10).setResourcePath(footSounds[footSounds.length - 2 + random.nextInt(2)]);

		size = images.size();
		addAnimation("pierreTalk");
		addTalk(size + 1);
	}

	@Override
	public final void onExit() {
		super.onExit();

		// showView is posted with runOnUiThread so it runs on the UI thread, whatever thread calls
		// onExit.
		TalkingPierreApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TalkingPierreApplication.getInstance().showView(2, null);
			}
		});
	}

}
