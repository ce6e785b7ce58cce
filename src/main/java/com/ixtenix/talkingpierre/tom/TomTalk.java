package com.ixtenix.talkingpierre.tom;

import com.ixtenix.talkingfriends.speech.DefaultSpeechAnimation;

/**
 * Tom with talk mouth language.
 */
public final class TomTalk extends DefaultSpeechAnimation {

    public TomTalk() {
        // Mouth frames for speech come from the "tomTalks" images.
        talkAnimation = "tomTalks";
    }

}
