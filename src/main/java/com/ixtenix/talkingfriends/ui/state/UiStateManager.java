/*
 * Keeps one current state and routes actions to it. fireAction forwards with null data, and
 * changeState flips the active flags before the new state handles its entry action.
 */
package com.ixtenix.talkingfriends.ui.state;

/**
 * Holds a screen's current UiState and delivers the fired actions to it. With no current state,
 * fired actions are dropped.
 */
public class UiStateManager {

	private UiState currentState;

	public final void fireAction(UiAction action) {
		fireActionWithData(action, null);
	}

	public final void fireActionWithData(UiAction action, Object data) {
		UiState state = currentState;
		if (state != null) {
			// A plain fire passes the current state as prevState, because the state does not
			// change.
			state.onAction(action, data, state);
		}
	}

	/**
	 * Makes newState the current state and hands it the action, if any. (null, null, null) leaves
	 * the manager without a state.
	 */
	public final void changeState(UiState newState, UiAction action, Object data) {
		UiState prevState = currentState;
		if (prevState != null) {
			// The old state is inactive before the new one's onAction runs; when newState is the
			// same object, it ends up active again.
			prevState.active = false;
		}
		currentState = newState;
		if (newState != null) {
			newState.active = true;
			if (action != null) {
				newState.onAction(action, data, prevState);
			}
		}
	}
}
