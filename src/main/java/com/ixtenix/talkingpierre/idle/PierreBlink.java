/*
 * Plays the blink clip once at 10 frames per second, with every image as a frame, and marks itself
 * not interruptible.
 */
package com.ixtenix.talkingpierre.idle;

import com.ixtenix.talkingpierre.animation.PierreBaseAnimation;

/**
 * Pierre blinks.
 */
public final class PierreBlink extends PierreBaseAnimation {


    public PierreBlink() {
        setFrameRate(10);
        interruptible = false;
    }

    @Override
    public void prepare() {
        super.prepare();
        addAnimation("pierreBlink");
        addAllFrames();
    }

}
