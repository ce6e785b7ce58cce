package com.ixtenix.talkingpierre.guitar;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingpierre.Main;
import com.ixtenix.talkingpierre.animation.PierreBaseAnimation;
import com.ixtenix.talkingpierre.state.MainState;
import com.ixtenix.talkingpierre.state.MainState$4;
import com.ixtenix.talkingpierre.state.MainState$5;

/**
 * Pierre guitar frames.
 */
public final class PierreGuitar extends PierreBaseAnimation {

    public static boolean[] repeatFlags = new boolean[] {false, false, false, true, true, true, false, false, false,	false, true,  true,  false};
    public static int segmentCount = 11;

    private static int maxRepeats = 8;
    public int repeatCount = 0;

    public int smokeEndIndex;

    public int highLoopEnd;

    /**
     * Guitar smoke index.
     */
    public int smokeIndex = 0;

    public boolean chordDone;

    public int finalIndex;

    public boolean finalPlayed;

    private int highTailEnd;

    @Override
    public void prepare() {
        super.prepare();

        // The main state is taken from the running activity on every prepare, so the UI calls
        // below and in onExit use the current one.
        mainState = ((Main) TalkingFriendsApplication.getMainActivity()).mainState;
        MainState state = mainState;
        // MainState$5 runs on the UI thread when the guitar starts; onExit posts MainState$4 the
        // same way.
        state.mainActivity.runOnUiThread(new MainState$5(state));

        chordDone = false;

        // Intro
        addAnimation("pierrePlaysGuitarStart");
        // Image counts after each addAnimation mark where the next clip's images begin, e.g. low
        // loop images start at introEndIndex.
        int introEndIndex = images.size();

        addAnimation("pierrePlaysGuitarLowLoop");
        int loopEndIndex = images.size();

        addAnimation("pierrePlaysGuitarLowEnd");
        int outroEndIndex = images.size();

        smokeIndex = 0;
        // Frame 0 starts the intro, so the chord sound set below plays on the first frame.
        addTalk(0, introEndIndex - 1);

        addTalk(introEndIndex);
        addTalk(introEndIndex + 1);

        // smokeEndIndex is the frame count after the intro plus two low loop frames; onFrame holds
        // on its last frame.
        smokeEndIndex = frames.size();
        // smokeIndex was just reset to 0, so this is always "SmokeChord1".
        frames.get(0).setSound("SmokeChord" + (smokeIndex + 1));

        addTalk(introEndIndex + 2, loopEndIndex - 1);

        addTalk(introEndIndex);
        addTalk(introEndIndex + 1);

        // Recorded before the high loop images are added, so this is a frame count, not an image
        // index.
        highLoopEnd = frames.size();
        addAnimation("pierrePlaysGuitarHighLoop");

        // Images after outroEndIndex are the high loop, played in the order 3, 4, 5, 0, 1, 2.
        addTalk(outroEndIndex + 3);
        addTalk(outroEndIndex + 4);
        addTalk(outroEndIndex + 5);
        addTalk(outroEndIndex + 0);
        addTalk(outroEndIndex + 1);
        addTalk(outroEndIndex + 2);

        highTailEnd = frames.size();

        // Equals highTailEnd, since no frames are added between them.
        loopStartIndex = frames.size();
        addTalk(loopEndIndex, outroEndIndex);
        int highEndStartIndex = images.size();
        addAnimation("pierrePlaysGuitarHighEnd");
        int loopEndIndex3 = images.size();

        highEndIndex = frames.size();
        addTalk(highEndStartIndex, loopEndIndex3);

        // Outro
        finalPlayed = false;
        finalIndex = frames.size();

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
        talkFinalIndex = frames.size();

        // End
        int idleStartIndex = images.size();
        addAnimation("pierreTalk");
        addTalk(idleStartIndex + 1); // idle
    }

    private int loopStartIndex;
    private int highEndIndex;
    private int talkFinalIndex;

    @Override
    public void onExit() {
        super.onExit();
        MainState state = mainState;
        state.mainActivity.runOnUiThread(new MainState$4(state));
    }

    @Override
    public void onFrame(int index) {
        super.onFrame(index);

        if (index == smokeEndIndex - 1) {
            setFrame(loopStartIndex, false);
        }

        // Every hold point shares repeatCount, and prepare does not reset it, so after 8 repeats
        // in total no frame is held any more.
        if (index == smokeEndIndex - 1) {
            repeatCount++;
            if (repeatCount < maxRepeats) {
                setFrame(smokeEndIndex - 1, false);
            } else {
                setFrame(loopStartIndex, false);
            }
        }

        if (index == loopStartIndex - 1) {
            repeatCount++;
            if (repeatCount < maxRepeats) {
                setFrame(loopStartIndex - 1, false);
            }
        }

        if (index == highTailEnd - 1) {
            repeatCount++;
            if (repeatCount < maxRepeats) {
                setFrame(highTailEnd - 1, false);
            } else {
                setFrame(highEndIndex, false);
            }
        }

        if (index == highLoopEnd - 1 && !chordDone) {
            repeatCount++;
            if (repeatCount < maxRepeats) {
                setFrame(highLoopEnd - 1, false);
            } else {
                setFrame(loopStartIndex, false);
            }
        }

        if (index == talkFinalIndex - 1) {
            repeatCount++;
            if (repeatCount < maxRepeats) {
                setFrame(talkFinalIndex - 1, false);
            } else {
                setFrame(loopStartIndex, false);
            }
        }

        // Without a finished chord, reaching the frame before the high ending starts the final
        // part.
        if (index == highEndIndex - 1 && !chordDone) {
            startFinal();
        }

        // finalPlayed is only set to false here, so this check is left to whatever else sets it.
        if (index == finalIndex && !finalPlayed) {
            startFinal();
        }
    }

}
