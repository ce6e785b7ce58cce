/*
 * Plays Tom's entrance clip at 50 frames per second, with the TomNoNo sound tied to frame 2. When
 * it finishes, it calls release on the LipSync given to the constructor.
 */
package com.ixtenix.talkingpierre.tom;

import com.ixtenix.talkingpierre.animation.PierreBaseAnimation;

/**
 * Tom enters the scene and starts talking like <code>TomTalk</code>.
 */
public final class TomEnter extends PierreBaseAnimation {

    private LipSync lipSync;

    public TomEnter(LipSync pLipSync) {
        setFrameRate(50);
        lipSync = pLipSync;
    }

    @Override
    public void prepare() {
        super.prepare();
        addAnimation("tomEnters");
        addAllFrames();
        soundFrame = 2;
        addSound("TomNoNo");
    }

    @Override
    public void onFinish() {
        super.onFinish();
        lipSync.release();
    }

}
