/*
 * Holds the age gate's layout: an age entry screen and a "not available" panel with gallery and
 * ringtone buttons. It finds its child views once inflation finishes. The dialog uses the
 * package-private fields to wire listeners. The state manager and the initialized flag are set by
 * the dialog.
 */
package com.ixtenix.talkingfriends.gui.view.agegate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.ui.dialog.DialogContent;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

public class AgeGateView extends RelativeLayout implements DialogContent {

	View closeButton;
	public ViewGroup ageScreen;
	View picker;
	View okButton;
	public ViewGroup notAvailableView;
	public TextView notAvailableText;
	View galleryButton;
	public View ringtoneButton;

	/**
	 * Set by the dialog after its one-time wiring so that later shows skip it.
	 */
	boolean initialized = false;

	/**
	 * The dialog sets this to false, and hides the ringtone button, when ringtones cannot be set.
	 */
	public boolean ringtoneEnabled = true; // by default true, check if it
											// supports it

	public AgeGateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AgeGateView(Context context) {
		super(context);
	}

	public AgeGateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Child lookups must wait until inflation finishes. Before that the children do not exist and
	 * every field would be null.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		closeButton = findViewById(AppResources.Id.sharingAgeScreeningButtonClose);
		ageScreen = (ViewGroup) findViewById(AppResources.Id.sharingAgeScreeningAgeScreen);
		picker = findViewById(AppResources.Id.sharingAgeScreeningPicker);
		okButton = findViewById(AppResources.Id.sharingAgeScreeningButtonOk);
		notAvailableView = (ViewGroup) findViewById(AppResources.Id.sharingAgeScreeningNotAvailable);
		notAvailableText = (TextView) findViewById(AppResources.Id.sharingAgeScreeningNotAvailableText);
		galleryButton = findViewById(AppResources.Id.sharingAgeScreeningNotAvailableButtonGallery);
		ringtoneButton = findViewById(AppResources.Id.sharingAgeScreeningNotAvailableButtonRingtone);

		// In a layout editor preview no dialog runs, so the age screen is shown here directly.
		if (isInEditMode()) {
			// sets the first screen of the ageGate by default
			showAgeScreen();
		}
	}

	UiStateManager stateManager;

	@Override
	public View getDialogView() {
		return this;
	}

	/**
	 * Hides the view and drops its state manager, so the button listeners stop reaching it.
	 */
	@Override
	public void dismiss() {
		setVisibility(View.GONE);
		stateManager = null;
	}

	@Override
	public void cancel() {

	}

	/**
	 * Shows the age entry screen and hides the "not available" panel.
	 */
	public final void showAgeScreen() {
		ageScreen.setVisibility(View.VISIBLE);
		notAvailableView.setVisibility(View.GONE);
	}
}
