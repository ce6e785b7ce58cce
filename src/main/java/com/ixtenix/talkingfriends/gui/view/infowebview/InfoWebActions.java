/*
 * Lists the user actions of the info overlay, which its buttons fire and its UI state and action
 * handler receive.
 */
package com.ixtenix.talkingfriends.gui.view.infowebview;

import com.ixtenix.talkingfriends.ui.state.UiAction;

public enum InfoWebActions implements UiAction {
	START,
	BACK,
	CLOSE,
	BUTTON_CHILD_MODE,
	BUTTON_CHILD_MODE_SWITCH,
	BUTTON_MORE_SETTINGS,
	BUTTON_URL_SHOP,
	BUTTON_URL_WEBSITE,
	BUTTON_HOW_TO_PLAY,
	BUTTON_ACHIEVEMENTS, BUTTON_NO_ADS
}
