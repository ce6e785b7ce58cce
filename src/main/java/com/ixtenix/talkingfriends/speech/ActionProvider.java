/*
 * Both default methods delegate to create, so an implementer supplies one factory and may override
 * either use.
 */
package com.ixtenix.talkingfriends.speech;

/**
 * Makes the animation that answers the player's speech.
 */
public interface ActionProvider {

	AnimationHost create();

	/** The answer to play now. */
	default AnimationHost getAction() {
		return create();
	}

	/** An answer for the recorder to replay. */
	default AnimationHost createHost() {
		return create();
	}
}
