/*
 * Narrows the shared application singleton to this game's type, and passes UI-thread work and view
 * events on to the main proxy.
 */
package com.ixtenix.talkingpierre;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;

/**
 * The manifest's application for this game.
 */
public class TalkingPierreApplication extends TalkingFriendsApplication {

	public static TalkingPierreApplication getInstance() {
		// The cast throws ClassCastException if the shared instance is some other subclass of
		// TalkingFriendsApplication.
		return (TalkingPierreApplication) TalkingFriendsApplication.getInstance();
	}

	public void runOnUiThread(Runnable runnable) {
		getMainProxy().runOnUiThread(runnable);
	}

	/** Hands a view event to the game, as the session's events go. */
	public void showView(int id, Object data) {
		getMainProxy().sessionBus.fireWithData(id, data);
	}
}
