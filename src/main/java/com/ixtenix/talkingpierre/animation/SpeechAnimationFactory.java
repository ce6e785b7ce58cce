/*
 * Hands out a fresh Pierre SpeechAnimation on each create call, all sharing the one speech
 * configuration passed in; Spring's Assert rejects a null configuration with an
 * IllegalArgumentException.
 */
package com.ixtenix.talkingpierre.animation;

import com.ixtenix.talkingfriends.speech.ActionProvider;
import com.ixtenix.talkingfriends.speech.AnimationHost;
import com.ixtenix.talkingfriends.speech.SpeechAnimation;

import org.springframework.util.Assert;

public final class SpeechAnimationFactory implements ActionProvider {

	private final SpeechAnimation speechAnimation;
	
	public SpeechAnimationFactory(SpeechAnimation speechAnimation) {
		Assert.notNull(speechAnimation, "speechAnimation must not be null");
		this.speechAnimation = speechAnimation;
	}
	
	@Override
	public final AnimationHost create() {
		return new com.ixtenix.talkingpierre.animation.SpeechAnimation(speechAnimation);
	}
}
