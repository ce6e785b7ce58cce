package com.ixtenix.talkingfriends.ui.state;

/**
 * An action a view fires at its UiStateManager; each screen has an enum of them.
 */
public interface UiAction {
}
