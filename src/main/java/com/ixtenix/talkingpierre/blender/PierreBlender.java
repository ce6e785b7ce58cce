/*
 * Plays the blender clip as frames and ends on one idle frame, the second pierreTalk image. Frame
 * 0 asks the shared main state to start the separate blender animation. When this animation is
 * told to finish, it also ends that blender animation, using either its own startFinal or a
 * cleared endFrames.
 */
package com.ixtenix.talkingpierre.blender;

import com.ixtenix.talkingpierre.animation.BlenderAnimation;
import com.ixtenix.talkingpierre.animation.PierreBaseAnimation;

/**
 * Pierre with blender event.
 */
public final class PierreBlender extends PierreBaseAnimation {

    @Override
    public void prepare() {
        super.prepare();
        addAnimation("pierreBlender");
        addAllFrames();

        int idleStartIndex = images.size();
        addAnimation("pierreTalk");
        addTalk(idleStartIndex + 1); // idle
    }

    @Override
    public void onFrame(int index) {
        super.onFrame(index);

        if (index == 0) {
            mainState.startBlender(this);
        }

    }

    @Override
    public void startFinal() {
        super.startFinal();
        // blenderState is read from the main state and may be null, for example if startFinal
        // comes before frame 0 has started the blender; then only the base final runs.
        BlenderAnimation animation = mainState.blenderState;
        if (animation != null) {
            if (animation.frameIndex < 8) {
                animation.startFinal();
            } else {
                animation.endFrames = 0;
            }
        }
    }

}
