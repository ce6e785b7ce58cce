/*
 * Plays Tom's exit clip at 50 frames per second, with the tom_leaves sound tied to frame 5. It
 * then settles on one idle frame, the second pierreTalk image. LipSync releases one of these when
 * it finishes.
 */
package com.ixtenix.talkingpierre.tom;

import com.ixtenix.talkingpierre.animation.PierreBaseAnimation;

/**
 * Tom closes the door 
 */
public final class TomLeave extends PierreBaseAnimation {

    public TomLeave() {
        setFrameRate(50);
    }

    @Override
    public void prepare() {
        super.prepare();
        addAnimation("tomLeaves");
        addAllFrames();
        soundFrame = 5;
        addSound("tom_leaves");

        // idle
        int idleStartIndex = images.size();
        addAnimation("pierreTalk");
        addTalk(idleStartIndex + 1);
    }


}
