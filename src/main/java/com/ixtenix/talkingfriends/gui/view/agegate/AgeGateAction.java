/*
 * Lists the actions that drive the age gate's UI state handler.
 */
package com.ixtenix.talkingfriends.gui.view.agegate;

import com.ixtenix.talkingfriends.ui.state.UiAction;

public enum AgeGateAction implements UiAction {
    START, BACK, SHOW, CLOSE, BUTTON_OK, BUTTON_GALLERY, BUTTON_RINGTONE
}
