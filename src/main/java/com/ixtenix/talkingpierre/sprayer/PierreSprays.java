/*
 * Plays the spraying clip, then a spray section built from pierreTalk images, then an idle frame.
 * The spray sound starts at frame 0, with loop bounds set from the sample rate. While sprayDone is
 * false, reaching frame 15 jumps back to frame 11. Once it is true, frame 15 stops the looping
 * sound and play continues.
 */
package com.ixtenix.talkingpierre.sprayer;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingpierre.animation.PierreBaseAnimation;

/**
 * Pierre cleaning fridge with cleaning sprays.
 */
public final class PierreSprays extends PierreBaseAnimation {

    /**
     * Not set in this class; while it stays false, frames 11 to 15 repeat.
     */
    public boolean sprayDone = false;

    @Override
    public void prepare() {
        super.prepare();
        addAnimation("pierreSprays");
        addAllFrames();
        // spray
        int sprayIndex = frames.size();
        addAnimation("pierreTalk");
        addFrames(sprayIndex, 10);
        // The bounds are sample positions 1.1 s and 1.5 s in; at 44100 Hz that is 4410 × 11 =
        // 48510 and 4410 × 15 = 66150.
        soundLoopStart = TalkingFriendsApplication.getSampleRate() / 10 * 11;
        soundLoopEnd = TalkingFriendsApplication.getSampleRate() / 10 * 15;

        // idle
        int idleStartIndex = images.size();
        addAnimation("pierreTalk");
        addTalk(idleStartIndex + 1);
    }

    @Override
    public void onFrame(int index) {
        super.onFrame(index);

        if (index == 0) {
            playSound("pierre_sprays");
        }
        if (index == 15 && !sprayDone) {
            setFrame(11, false);
        } else {
            if (index == 15) {
                if (loopSound != null) {
                    loopSound.stop();
                }
            }
        }
    }

}
