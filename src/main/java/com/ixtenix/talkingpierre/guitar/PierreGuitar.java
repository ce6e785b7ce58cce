/*
 * Builds one frame timeline for the guitar performance: intro, low loop, low end, high loop, high
 * end, outro and an idle frame. It hides the scene on the UI thread when prepared and shows it
 * again on exit. prepare records frame positions in fields, and onFrame uses them as hold points:
 * it repeats a frame or jumps ahead, counting every repeat in the shared idleTicks against
 * maxRepeats. The lastChord and finalPlayed flags are not changed in this class; they gate the
 * jumps into startFinal.
 */
package com.ixtenix.talkingpierre.guitar;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingpierre.Main;
import com.ixtenix.talkingpierre.animation.PierreBaseAnimation;
import com.ixtenix.talkingpierre.state.ShowScene;
import com.ixtenix.talkingpierre.state.HideScene;

/**
 * Pierre guitar frames.
 */
public final class PierreGuitar extends PierreBaseAnimation {

    /**
     * Thirteen flags; only positions 3, 4, 5, 10 and 11 are true.
     */
    public static boolean[] HIGH_CHORDS = new boolean[] {false, false, false, true, true, true, false, false, false,	false, true,  true,  false};
    public static int LAST_CHORD = 11;

    /**
     * Static, so the repeat limit of 8 is the same for every instance.
     */
    private static int maxRepeats = 8;
    public int idleTicks = 0;

    public int lowFrames;

    public int highFrames;

    /**
     * Guitar smoke index.
     */
    public int chordIndex = 0;

    public boolean lastChord;

    /** Set by the main state when the chord played is one of HIGH_CHORDS. */
    public boolean highChord;

    public int lastFrames;

    public boolean finalPlayed;

    /**
     * Frame index just past the six high-loop talk frames; onFrame holds on the frame before it.
     */
    private int highTailEnd;

    @Override
    public void prepare() {
        super.prepare();

        mainState = ((Main) TalkingFriendsApplication.getMainActivity()).mainState;
        // HideScene runs on the UI thread when the guitar starts; onExit posts ShowScene the
        // same way.
        mainState.mainActivity.runOnUiThread(new HideScene(mainState));

        lastChord = false;

        // Intro
        addAnimation("pierrePlaysGuitarStart");
        // Each image count is read right after its clip is loaded, so it marks where that clip's
        // images end and the next one begins. These are image indices, while the fields below hold
        // frame indices from frames.size().
        int introEndIndex = images.size();

        addAnimation("pierrePlaysGuitarLowLoop");
        int loopEndIndex = images.size();

        addAnimation("pierrePlaysGuitarLowEnd");
        int outroEndIndex = images.size();

        chordIndex = 0;
        addFrames(0, introEndIndex - 1);

        // The low loop's images start at introEndIndex, so these are its first two images.
        addTalk(introEndIndex);
        addTalk(introEndIndex + 1);

        // lowFrames is the frame count after the intro plus two low loop frames; onFrame holds
        // on its last frame.
        lowFrames = frames.size();
        // chordIndex was just reset to 0, so this is always "SmokeChord1".
        frames.get(0).setResourcePath("SmokeChord" + (chordIndex + 1));

        // The remaining low-loop images, from the third one on.
        addFrames(introEndIndex + 2, loopEndIndex - 1);

        addTalk(introEndIndex);
        addTalk(introEndIndex + 1);

        // Frame count before the high section; the high-loop images are loaded next and start at
        // image outroEndIndex.
        highFrames = frames.size();
        addAnimation("pierrePlaysGuitarHighLoop");

        // The high loop's images start at outroEndIndex, so these six frames show its images 3, 4,
        // 5, 0, 1, 2 in that order.
        addTalk(outroEndIndex + 3);
        addTalk(outroEndIndex + 4);
        addTalk(outroEndIndex + 5);
        addTalk(outroEndIndex + 0);
        addTalk(outroEndIndex + 1);
        addTalk(outroEndIndex + 2);

        highTailEnd = frames.size();

        // Frame where the low-end images start; several holds in onFrame jump here once idleTicks
        // reaches the limit.
        loopStartIndex = frames.size();
        addFrames(loopEndIndex, outroEndIndex);
        int highEndStartIndex = images.size();
        addAnimation("pierrePlaysGuitarHighEnd");
        int highEndEndIndex = images.size();

        // Frame where the high-end clip begins; the hold at highTailEnd - 1 jumps here after the
        // limit.
        highEndIndex = frames.size();
        addFrames(highEndStartIndex, highEndEndIndex);

        // Outro
        finalPlayed = false;
        // First outro frame; onFrame calls startFinal on reaching it while finalPlayed is false.
        lastFrames = frames.size();

        // Low-loop images 2 and 3 alternate nine times, then the last low-loop image, then
        // low-loop images 0 and 1.
        addTalk(introEndIndex + 2);
        addTalk(introEndIndex + 3);
        addTalk(introEndIndex + 2);
        addTalk(introEndIndex + 3);
        addTalk(introEndIndex + 2);
        addTalk(introEndIndex + 3);
        addTalk(introEndIndex + 2);
        addTalk(introEndIndex + 3);
        addTalk(introEndIndex + 2);
        addTalk(loopEndIndex - 1);
        addTalk(introEndIndex);
        addTalk(introEndIndex + 1);
        // Frame just past the outro; onFrame holds on the frame before it.
        talkFinalIndex = frames.size();

        // End
        int idleStartIndex = images.size();
        addAnimation("pierreTalk");
        addTalk(idleStartIndex + 1); // idle
    }

    /**
     * Set in prepare and only read in onFrame, so onFrame needs prepare to have run first.
     */
    private int loopStartIndex;
    private int highEndIndex;
    private int talkFinalIndex;

    @Override
    public void onExit() {
        super.onExit();
        mainState.mainActivity.runOnUiThread(new ShowScene(mainState));
    }

    @Override
    public void onFrame(int index) {
        super.onFrame(index);

        if (index == lowFrames - 1) {
            setFrame(loopStartIndex, false);
        }

        // Every hold point shares idleTicks, and prepare does not reset it, so after 8 repeats
        // in total no frame is held any more.
        if (index == lowFrames - 1) {
            // With idleTicks at 0, visits one to seven repeat this frame, and the eighth visit
            // jumps to loopStartIndex.
            idleTicks++;
            if (idleTicks < maxRepeats) {
                setFrame(lowFrames - 1, false);
            } else {
                setFrame(loopStartIndex, false);
            }
        }

        // There is no else branch here, so once the limit is reached, playback simply runs on into
        // the low-end frames.
        if (index == loopStartIndex - 1) {
            idleTicks++;
            if (idleTicks < maxRepeats) {
                setFrame(loopStartIndex - 1, false);
            }
        }

        if (index == highTailEnd - 1) {
            idleTicks++;
            if (idleTicks < maxRepeats) {
                setFrame(highTailEnd - 1, false);
            } else {
                setFrame(highEndIndex, false);
            }
        }

        // While lastChord is set, this hold is skipped and the high section plays straight
        // through.
        if (index == highFrames - 1 && !lastChord) {
            idleTicks++;
            if (idleTicks < maxRepeats) {
                setFrame(highFrames - 1, false);
            } else {
                setFrame(loopStartIndex, false);
            }
        }

        if (index == talkFinalIndex - 1) {
            idleTicks++;
            if (idleTicks < maxRepeats) {
                setFrame(talkFinalIndex - 1, false);
            } else {
                setFrame(loopStartIndex, false);
            }
        }

        // Reaching the frame before the high end without lastChord ends the performance.
        if (index == highEndIndex - 1 && !lastChord) {
            startFinal();
        }

        if (index == lastFrames && !finalPlayed) {
            startFinal();
        }
    }

}
