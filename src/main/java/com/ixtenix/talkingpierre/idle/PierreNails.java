/*
 * Plays the nail-cleaning clip at 10 frames per second, marked not interruptible. It then ends on
 * a single idle frame, the second image of the pierreTalk clip.
 */
package com.ixtenix.talkingpierre.idle;

import com.ixtenix.talkingpierre.animation.PierreBaseAnimation;

/**
 * Pierre cleaning his nails.
 */
public final class PierreNails extends PierreBaseAnimation {


    public PierreNails() {
        setFrameRate(10);
        interruptible = false;
    }

    @Override
    public void prepare() {
        super.prepare();
        addAnimation("pierreNails");
        addAllFrames();
        int idleStartIndex = images.size();
        addAnimation("pierreTalk");
        addTalk(idleStartIndex + 1); // idle
    }

}
