/*
 * Tracks visibility in a public flag that show and hide set and any caller may read.
 */
package com.ixtenix.talkingfriends.scene;

/**
 * A part of the scene that is shown and hidden; active while shown.
 */
public abstract class SceneState {

	public boolean active;

	public void show() {
		active = true;
	}

	public void hide() {
		active = false;
	}
}
