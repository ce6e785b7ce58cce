/*
 * Decides when to ask the user about push notifications and when to re-register with
 * PushRegistrar, keeping the state in two SharedPreferences files. The "<package>_preferences"
 * file holds the user's "notifications" choice, and the "prefs" file holds the
 * "askedNotifications" flag, the prompt counter and the last registration time. registerIfDue
 * re-registers opted-in users at most once every seven days unless forced. createSubscribeDialog
 * first checks whether a prompt is allowed, then builds a PushDialog whose buttons and cancel path
 * write the user's answer and call back into the Showable. The static askAgainPending flag carries
 * "this was a repeat prompt" to consumeAskedAgainFlag.
 */
package com.ixtenix.funnetworks.push;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;

import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.funnetworks.ui.Showable;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;
import com.ixtenix.funnetworks.ui.dialog.O7PushDialogView;
import com.ixtenix.funnetworks.ui.dialog.PushDialog;

public final class PushSubscriptionManager {

	public final Activity activity;
	/**
	 * Static, so it is shared across every instance and is cleared only by consumeAskedAgainFlag.
	 */
	private static boolean askAgainPending = false;
	private int pushRewardIcon;
	private int pushRewardAmount;
	
	public PushSubscriptionManager(Activity activity) {
		this.activity = activity;
		// With these defaults the reward check in createSubscribeDialog fails, so no reward is
		// shown.
		pushRewardIcon = -1;
		pushRewardAmount = 0;
	}
	
	public static void registerIfDue(final Activity activity, boolean force) {

		// user has granted permission to show push notifications
		SharedPreferences notificationsPrefs = activity.getSharedPreferences(activity
				.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		// All three conditions are required: API level FROYO or later, an explicit opt-in, and a
		// "pnp" entry in "prefs".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
				&& notificationsPrefs.getBoolean(
						"notifications", false)
				&& activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).contains("pnp")) {
			long timestamp = System.currentTimeMillis();
			long registrationTimestamp = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong(
					"notificationsRegistrationTs", 0);
			// time elapsed is at least 7 days or first time launch from last
			// push setup
			if (registrationTimestamp > 0) {
				// 604800000 ms is 7 × 24 × 3600 × 1000, so a registration stored six days ago is
				// skipped unless force is true.
				if (timestamp - registrationTimestamp >= 604800000L || force) {
					registerPush(activity);
				}
			} else {
				// A missing or zero timestamp means no registration has been recorded, so the code
				// registers immediately.
				registerPush(activity);
			}
		}
	}

	private static void registerPush(Activity activity) {
		// The timestamp is written only after register returns, and registerIfDue measures the
		// seven-day interval from it.
		PushRegistrar.register(activity);
		// store the timestamp
		SharedPreferences.Editor edit = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE)
				.edit();
		edit
				.putLong("notificationsRegistrationTs",
						System.currentTimeMillis());
		edit.commit();
	}


	public final Dialog showSubscribeDialog(Showable showable) {
		return createSubscribeDialog(true, showable, true);
	}

	/**
	 * When allowShortPrompt is false, every eligibility check is skipped and a dialog is always
	 * built; otherwise the method can return null.
	 */
	public final Dialog createSubscribeDialog(boolean userAsked,
			final Showable showable, boolean allowShortPrompt) {
		final SharedPreferences askNotificationsPrefs = activity
				.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		boolean appStartAsked = false;
		if(allowShortPrompt)
		{
						
			// Only prompts with userAsked false take part in the repeat-prompt counting below.
			appStartAsked = !userAsked;
			final SharedPreferences notificationsPrefs = activity
					.getSharedPreferences(activity.getPackageName()
							+ "_preferences", Context.MODE_PRIVATE);

			boolean askedNotifications = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE)
					.contains("askedNotifications");
			// if already asked before, count the prompts to
			// ask again
			if (appStartAsked && askedNotifications) {
				SharedPreferences.Editor edit = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();				
				int askPromptCtr = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("askNotificationsAgain", 0);
				// The counter increases on every counted call, so it equals 2 only once. Reads of
				// 0, 1 and 2 write 1, 2 and 3, and only the third counted prompt after an answer
				// re-opens the question.
				if (askPromptCtr == 2) {
					edit.putBoolean("askedNotifications", false);
					// override askedNotifications to allow asking again
					askedNotifications = false;
				}
				edit.putInt("askNotificationsAgain", ++askPromptCtr);
				edit.commit();
			}
			// The dialog is offered if the user never chose, or chose no and the ask flag is
			// clear. A user who opted in is never prompted here.
			boolean showSubscribeDialog = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
					&& (!notificationsPrefs.contains("notifications") || (!notificationsPrefs
							.getBoolean("notifications", false) && !askedNotifications))
					&& activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).contains("pnp");
			if (!showSubscribeDialog) {
				return null;
			}
			// After the first counted prompt the key exists for good, so every later eligible
			// prompt sets the flag.
			if (askNotificationsPrefs.contains("askNotificationsAgain")) {
				askAgainPending = true;
			}
		}
				
		final SharedPreferences notificationsPrefs = activity
				.getSharedPreferences(activity.getPackageName()
						+ "_preferences", Context.MODE_PRIVATE);
		final SharedPreferences askPrefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		
		final PushDialog pushDialog = new PushDialog(activity);
		O7PushDialogView view = pushDialog.getView();
		view.setTitle(AppResources.String.dialog_push_subscribe_title);
		view.setMessage(AppResources.String.dialog_push_subscribe_text);
		// The reward appears only when the amount is at least 2 and an icon is set.
		if (pushRewardAmount > 1 && pushRewardIcon != -1) {
			view.setPushRewardAmountAndIcon(pushRewardAmount, pushRewardIcon);
		}
		// Accepting registers, records the opt-in and the ask flag, and then shows the Showable.
		view.setOnNeutralButtonListener(new O7AlertDialogView.OnNeutralButtonListener() {

			@Override
			public void onClick(Dialog dialog) {
				PushRegistrar.register(activity);

				SharedPreferences.Editor edit = notificationsPrefs.edit();
				edit.putBoolean("notifications", true);
				edit.commit();
				edit = askPrefs.edit();
				edit.putBoolean("askedNotifications", true);
				edit.commit();
				if (showable != null) {
					showable.show();
				}
				dialog.dismiss();
			}
		});

		// Closing unregisters and stores an explicit "no", which makes the dialog eligible again
		// only through the repeat-prompt counter.
		view.setOnCloseButtonListener(new O7AlertDialogView.OnCloseButtonListener() {

			@Override
			public void onClick(Dialog dialog) {
				PushRegistrar.unregister(activity);

				SharedPreferences.Editor edit = notificationsPrefs.edit();
				
				edit.putBoolean("notifications", false);
				edit.commit();
				edit = askPrefs.edit();
				edit.putBoolean("askedNotifications", true);
				edit.commit();

				if (showable != null) {
					showable.hide();
				}
				dialog.dismiss();
			}
		});
		
		// No dismiss call is needed here, because an Android Dialog is already being dismissed
		// when it is cancelled.
		pushDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				PushRegistrar.unregister(activity);
				
				SharedPreferences.Editor edit = notificationsPrefs.edit();
				
				edit.putBoolean("notifications", false);
				edit.commit();
				edit = askPrefs.edit();
				edit.putBoolean("askedNotifications", true);
				edit.commit();
				
				if (showable != null) {
					showable.onCancel();
				}
			}
		});

		pushDialog.initView();
		return pushDialog;
	}

	// returns whether the dialog was offered again after an earlier answer, and resets the flag
	public static boolean consumeAskedAgainFlag() {
		boolean ret = askAgainPending;
		askAgainPending = false;
		return ret;
	}

	
}
