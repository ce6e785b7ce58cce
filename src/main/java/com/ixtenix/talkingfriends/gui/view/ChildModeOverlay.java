/*
 * Shows a child-mode toggle overlay inside a container layout, pausing the game through a
 * SoftPauseHandler while it is up and resuming it on unload. Loading inflates the layout, makes a
 * touch on the container close the overlay, and binds the switch to the stored "childMode"
 * preference. Any switch change opens a parental gate. Only a correct answer flips the stored flag
 * and notifies the activity through onAdsToggled, and it also unloads the overlay when child mode
 * ends.
 */
package com.ixtenix.talkingfriends.gui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.ui.LazyImage;
import com.ixtenix.funnetworks.ui.dialog.O7ParentalGateDialogView;
import com.ixtenix.funnetworks.ui.dialog.ParentalGateDialog;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.SoftPauseHandler;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.gui.Switch;

public final class ChildModeOverlay extends LazyImage {

	protected MainProxy activity;
	private SoftPauseHandler overlayController;
	private int layoutId;
	Switch childModeSwitch;
	private RelativeLayout childModeLayout;

	public ChildModeOverlay(MainProxy controller, int layoutId) {
		this.activity = controller;
		this.layoutId = layoutId;

	}

	@Override
	protected final boolean isLoadable() {
		boolean loaded;

		// A new handler is made and the game paused on every load attempt, including one that
		// returns false below.
		overlayController = new SoftPauseHandler(this);
		overlayController.pauseGame(false, false);
		
		ViewGroup textOverlayContainer = (ViewGroup) activity
				.findViewById(layoutId);
		// A non-empty container makes the load return false without inflating anything.
		if (textOverlayContainer.getChildCount() > 0) {
			loaded = false;

		} else {
			activity.getLayoutInflater().inflate(AppResources.Layout.child_mode_off,
					textOverlayContainer);
			
			if(TalkingFriendsApplication.getMainProxy().isAdsSuppressed()){
				childModeLayout = (RelativeLayout) activity.findViewById(AppResources.Id.childModeDialogLayout);
				if(childModeLayout != null){
					RelativeLayout.LayoutParams l =(RelativeLayout.LayoutParams) childModeLayout.getLayoutParams();
					l.topMargin = 0;
				}
			}

			// Touches on the container are consumed and close the overlay through the activity's
			// shared instance.
			textOverlayContainer.setOnTouchListener(new View.OnTouchListener() {

				public final boolean onTouch(View v, MotionEvent me) {
					activity.getChildModeOverlay().unload();
					return true;
				}
			});

			SharedPreferences prefs = activity.getSharedPreferences(
					activity.getPreferencesName(), Context.MODE_PRIVATE);

			childModeSwitch = (Switch) activity
					.findViewById(AppResources.Id.childModeOffCheckbox);
			// The switch starts from the stored flag, which defaults to off when it was never
			// saved.
			childModeSwitch.setChecked(prefs.getBoolean("childMode",
					false));

			childModeSwitch
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
								// Every change, on or off, goes through the parental gate;
								// isChecked is not used.
								ParentalGateDialog dialog = new ParentalGateDialog(
										activity);
								dialog.view
										.setOnInputFinishedListener(
												new O7ParentalGateDialogView.OnInputFinishedListener() {

													@Override
													public void onInputFinished(
															Dialog dialog,
															boolean correct) {
														if (correct) {
															SharedPreferences prefs = activity.getPrefs();
															
															// The new value negates the stored flag rather than
															// reading the switch, e.g. stored true gives false,
															// which unloads the overlay and passes false to
															// onAdsToggled.
															final boolean newIsChildMode = !prefs.getBoolean("childMode", false);
															SharedPreferences.Editor e = prefs.edit();
															e.putBoolean("childMode", newIsChildMode);
															e.commit();
															
															if (!newIsChildMode) {
																activity.getChildModeOverlay().unload();
															}
															
															activity.onAdsToggled(newIsChildMode);
															
														}
														dialog.dismiss();
													}
												});
								
								dialog.addOnDismissListener(new DialogInterface.OnDismissListener() {
									
									@Override
									public void onDismiss(DialogInterface dialogInterface) {
										// Sets the switch back to the stored flag when the gate
										// closes, so a wrong answer undoes the tap and a correct
										// one shows the new value.
										childModeSwitch.setChecked(activity.getPrefs().getBoolean("childMode", false));
					                      
									}
								});
								activity.createDialog(-23, dialog);
							}
					});

			textOverlayContainer.setVisibility(View.VISIBLE);
			loaded = true;
		}

		return loaded;
	}

	@Override
	protected final boolean isUnloadable() {
		ViewGroup textOverlayContainer = (ViewGroup) activity
				.findViewById(layoutId);

		textOverlayContainer.setOnTouchListener(null);

		// Removing the listener, hiding the container and clearing its children restore the empty
		// state that the next load checks for.
		textOverlayContainer.setVisibility(View.GONE);
		if (textOverlayContainer.getChildCount() > 0) {
			textOverlayContainer.removeAllViews();
		}
		// Resumes the game paused at load and drops the handler; the next load creates a fresh
		// one.
		overlayController.resumeGame(false, false);
		overlayController = null;
		return true;
	}

}
