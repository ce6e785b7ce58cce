/*
 * Plays a randomly chosen prop animation: the prop clip, an optional giggle tail, then an idle
 * frame. Until any pick has been prepared, createRandom draws from the three intro items; after
 * that it draws from the eleven main items, all with weight 1. onFrame plays the item's sound at
 * its trigger frame and a giggle eight frames into the tail. It keeps signalling onPickEnd near
 * the end. nextPick lets a new pick replace one that is close to its end, carrying one of the old
 * item's sounds over as a follow-up.
 */
package com.ixtenix.talkingpierre.pick;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingpierre.Main;
import com.ixtenix.talkingpierre.animation.PierreBaseAnimation;
import com.ixtenix.util.WeightedRandomPicker;

import java.util.Random;

/**
 * Random effects: pick
 */
public final class PierrePick extends PierreBaseAnimation {

    /**
     * One table entry: the clip name, the frame where the sound plays, the length used for the end
     * checks, and whether the giggle tail is added. One of its sounds is chosen at random each
     * time. The short constructor uses a length of 20 and turns the giggle on.
     */
    private static final class PickItem {
        String[] sounds;
        String animation;
        int triggerFrame;
        int durationFrames;
        boolean giggles;
        
        PickItem(String pAnimation, int pTriggerFrame, String... pSounds) {
            this(pAnimation, pTriggerFrame, 20, true, pSounds);
        }
        
        PickItem(String pAnimation, int pTriggerFrame, int pDurationFrames, boolean pGiggles, String... pSounds) {
            animation = pAnimation;
            triggerFrame = pTriggerFrame;
            durationFrames = pDurationFrames;
            giggles = pGiggles;
            sounds = pSounds;
        }

    }
    
	/**
	 * The picker's index goes straight into mainPicks, so the weight count must match the table's
	 * 11 entries; the intro picker likewise has 3 entries.
	 */
	private static WeightedRandomPicker mainPickWeights = new WeightedRandomPicker(new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
	private static WeightedRandomPicker introPickWeights = new WeightedRandomPicker(new int[] { 1, 1, 1 });
	/**
	 * Static and shared by all picks; the first prepare sets it, and from then on createRandom
	 * uses the main table.
	 */
	private static boolean picksUnlocked = false;
	private static final Random random = new Random();
	
	private static final String[] giggleSounds = {
		"pierre_giggling3"
	};
	
	private static final PickItem[] mainPicks = {
		new PickItem("pierrePicksApple", 20, "apple"),
		new PickItem("pierrePicksBanana", 20, "bananaPeel"),
		new PickItem("pierrePicksCleaver", 20, "cleaver"),
		new PickItem("pierrePicksCloth", 14, 30, false, "pierre_cloth"),
		new PickItem("pierrePicksPan", 20, "pan"),
		new PickItem("pierrePicksPlate", 20, "break_plate"),
		new PickItem("pierrePicksPot", 20, "china_plate"),
		new PickItem("pierrePicksRadish", 20, "raddish"),
		new PickItem("pierrePicksSpoon", 20, "spoon"),
		new PickItem("pierrePicksTeapot", 20, "teapot"),
		new PickItem("pierrePicksTomato", 20, "tomato_splat01", "tomato_splat02", "tomato_splat03", "tomato_splat04"),
	};
	
	private static final PickItem[] introPicks = {
		new PickItem("pierrePicksApple", 20, "apple"),
		new PickItem("pierrePicksSpoon", 20, "spoon"),
		new PickItem("pierrePicksPot", 20, "china_plate"),
	};
	
	
	private PickItem pick;
    private int giggleFrame = 0;

    private String followUpSound;
    private int followUpFrame;

    private PierrePick(PickItem pItem) {
        pick = pItem;
    }


    @Override
    public void prepare() {
        super.prepare();

        addAnimation(pick.animation);
        addAllFrames();
        // The last prop frame; the giggle sound is keyed to eight frames after it.
        giggleFrame = frames.size() - 1;

        if (pick.giggles) {
            addAnimation("pierreGiggles");
            addFrames(giggleFrame, Integer.MAX_VALUE);
        }

        mainState = ((Main) TalkingFriendsApplication.getMainActivity()).mainState;
        picksUnlocked = true;

        mainState.onPickStart();

        int idleStartIndex = images.size();
        addAnimation("pierreTalk");
        addTalk(idleStartIndex + 1); // idle
    }

    @Override
    public synchronized void onFrame(int index) {
        super.onFrame(index);

        // followUpSound is only set by nextPick, on the pick that replaces an ending one.
        if (followUpSound != null && index == followUpFrame) {
            playSound(followUpSound).stopDelayMs = 3000L;
        }

        if (index == pick.triggerFrame) {
            playSound(pick.sounds[random.nextInt(pick.sounds.length)]).stopDelayMs = 3000L;
        }

        if (index == giggleFrame + 8) {
            playSound(giggleSounds[random.nextInt(giggleSounds.length)]);
        }

        // With the default length of 20, this fires on every frame from 16 on; for the cloth item
        // (30) it fires from 26 on. Each time, more than one frame must already have played.
        if (index > pick.durationFrames - 5 && playedFrames > 1) {
            mainState.onPickEnd();
        }

    }

    public static PierrePick createRandom() {
        PierrePick result = null;
        if (!picksUnlocked) {
            result = new PierrePick(introPicks[introPickWeights.next()]);
        } else {
            result = new PierrePick(mainPicks[mainPickWeights.next()]);
        }
        return result;
    }

    /**
     * Same lock as onFrame, so currentFrame is read while no frame is being handled.
     */
    public synchronized PierrePick nextPick() {
        PierrePick result = this;
        // If the pick has finished, a fresh pick is returned. If it is within five frames of its
        // length, a new pick takes over and replays one of this item's sounds. Otherwise the
        // current pick is kept.
        if (finished) {
            result = createRandom();
        } else if (currentFrame > pick.durationFrames - 5) {
            result = createRandom();
            result.followUpSound = pick.sounds[random.nextInt(pick.sounds.length)];
            // Example: triggerFrame 20 and currentFrame 17 give 3, so the new pick plays the old
            // sound at its own frame 3.
            result.followUpFrame = pick.triggerFrame - currentFrame; 
        }
        return result;
    }

}
