package com.ixtenix.talkingfriends.gui.view.agegate;

import android.content.Context;

import com.ixtenix.funnetworks.tracker.TrackerEvents;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;

import org.springframework.util.Assert;

/**
 * Handles age gate actions for one dialog and reports the outcome to the shared static callback.
 */
public class AgeGateStateHandler extends UiState {

	// Told how the age gate was finished
	private static AgeGateCallback callback;

	private AgeGateDialog dialog;
	Context context;

	public static synchronized void setCallback(AgeGateCallback ageCallback) {
		callback = ageCallback;
	}

	public AgeGateStateHandler(AgeGateDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onAction(final UiAction action, final Object data, UiState prevState) {
		// Locks on the class, as setCallback does, so the callback is read under the same lock it
		// is written with.
		synchronized (AgeGateStateHandler.class) {
			Assert.notNull(callback, "ageGateCallback cannot not be null.");	
		}
		
		switch((AgeGateAction) action) {
		case START: {
			TalkingFriendsApplication.getMainProxy().getEventTracker().logEvent(TrackerEvents.sharingQuestion);
			break;	
		}	
		case BUTTON_OK: {
			// data is the chosen birth year as an Integer.
			AgeGateUtil.saveAgeResult(context, (Integer) data);

			if (dialog.resultListener != null) {
				dialog.resultListener.onResult(AgeGateUtil.getAgeCheckResult(context), dialog);
			}
			
			synchronized (AgeGateStateHandler.class) {
				// The result is read back after saving. Under debug mode NEVER it is
				// DONT_ASK_FOR_AGE, and no callback is made.
				if (AgeGateUtil.getAgeCheckResult(context) == AgeGateUtil.AgeCheckResult.IS_OLD_ENOUGH) {
					callback.onFinished(1);
				} else if (AgeGateUtil.getAgeCheckResult(context) == AgeGateUtil.AgeCheckResult.NOT_OLD_ENOUGH) {
					callback.onFinished(2);
				}
			}
			
			break;	
		}	
		case BACK:
		case CLOSE: {
			dialog.dismiss();
			
			synchronized (AgeGateStateHandler.class) {
				// Code 3 means the dialog was closed without an answer.
				callback.onFinished(3);
			}
			
			break;	
		}
		case BUTTON_GALLERY:
		case BUTTON_RINGTONE: {
			// without an action listener these fall through to the default handling
			if (dialog.actionListener != null) {
				dialog.actionListener.onAction((AgeGateAction) action, dialog);
				// The break sits inside the if, so a missing listener goes on to onUnknownAction.
				break;
			}
		}	
		default: {
			onUnknownAction(action, prevState);
		}
		}
	}
	
	public interface AgeGateCallback {

		/**
		 * Report feedback from the AgeGateStateHandler
		 * 
		 * @param ageCheckResult the result code of the operation; 1 if User is old enough, 2 if
		 * User is not old enough and 3 if User has closed the dialog
		 */
	    void onFinished(final int ageCheckResult);
	}

}
