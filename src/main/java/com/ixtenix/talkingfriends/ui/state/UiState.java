/*
 * Base for a screen's states: the manager sets active and calls onAction, and onUnknownAction
 * gives subclasses one shared way to fail on an action they do not handle.
 */
package com.ixtenix.talkingfriends.ui.state;

/**
 * One state of a screen. The UiStateManager hands it the actions fired while it is the current
 * state; active is true only while it is.
 */
public abstract class UiState {

	protected boolean active;

	/**
	 * @param prevState the state the manager was in before this action (this state itself when
	 *            the action did not change the state)
	 */
	public abstract void onAction(UiAction action, Object data, UiState prevState);

	/**
	 * For an action this state has no case for.
	 */
	protected void onUnknownAction(UiAction action, UiState prevState) {
		// The message names the simple class names of both states and prints null when there is no
		// previous state.
		throw new IllegalStateException("Unknown action " + action + " in state " + getClass().getSimpleName()
				+ " (previous state " + (prevState == null ? null : prevState.getClass().getSimpleName()) + ")");
	}
}
