/*
 * Shows an age-gate dialog that asks for a birth year and passes the user's choices to a UI state
 * handler. On the first show it wires the inflated AgeGateView once: it fills the year picker and
 * attaches listeners that turn button presses into AgeGateAction events on a UiStateManager. Every
 * show then puts the handler into the START state. The public listener fields are read by the
 * state handler when OK, gallery or ringtone actions arrive.
 */
package com.ixtenix.talkingfriends.gui.view.agegate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.ixtenix.funnetworks.ui.dialog.BaseDialog;
import com.ixtenix.funnetworks.ui.touch.PressHighlighter;
import com.ixtenix.funnetworks.ui.touch.TimedPressListener;
import com.ixtenix.funnetworks.util.ThreadUtil;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

import java.util.ArrayList;
import java.util.Calendar;

public final class AgeGateDialog extends BaseDialog {

	private UiStateManager stateManager;

	private AgeGateStateHandler stateHandler;

	public ResultListener resultListener;

	public ActionListener actionListener;

	public AgeGateView view;

	public interface ResultListener {
		void onResult(AgeGateUtil.AgeCheckResult result, AgeGateDialog dialog);
	}

	public interface ActionListener {
		void onAction(AgeGateAction action, AgeGateDialog dialog);
	}

	/**
	 * BaseDialog receives the inflated AgeGateView as its content; `view` is read back through
	 * getDialogView, which returns that same view.
	 */
	public AgeGateDialog(Context context) {
		super((AgeGateView) View.inflate(context,
				AppResources.Layout.sharing_age_screening, null));

		view = (AgeGateView) content.getDialogView();

		setCanceledOnTouchOutside(true);

	}

	@Override
	public final void show() {

		// The wiring runs only once per view, so showing the dialog again reuses the same state
		// manager, handler and listeners.
		if (!view.initialized) {
			stateManager = new UiStateManager();
			stateHandler = new AgeGateStateHandler(this);
			stateHandler.context = getContext();

			view.stateManager = stateManager;

			// consume touches so they do not reach views behind the dialog
			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

			view.showAgeScreen();

			// Populate ageGate dropdown, or numberPicker.
			if (view.picker instanceof Spinner) {

				ArrayList<Integer> valuesList = new ArrayList<Integer>();

				int maxYear = Calendar.getInstance().get(Calendar.YEAR);
				for (int year = maxYear; year >= 1900; year--) {
					valuesList.add(year);
				}

				ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(view
						.getContext(),
						AppResources.Layout.spinner_item,
						valuesList.toArray(new Integer[valuesList.size()]));

				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				((Spinner) view.picker).setAdapter(adapter);
			} else {
				((NumberPicker) view.picker).setMinValue(1900);

				((NumberPicker) view.picker).setMaxValue(Calendar
						.getInstance().get(Calendar.YEAR));

				((NumberPicker) view.picker).setValue(((NumberPicker) view.picker)
						.getMaxValue());
			}

			view.closeButton.setOnTouchListener(new PressHighlighter() {
				@Override
				public void onRelease(View v, MotionEvent event) {
					super.onRelease(v, event);

					view.stateManager.fireAction(AgeGateAction.CLOSE);
				}
			});

			// Both branches send the chosen year as an Integer, because the handler casts the
			// BUTTON_OK data to Integer before saving it.
			view.okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (view.picker instanceof Spinner) {
						view.stateManager
								.fireActionWithData(
										AgeGateAction.BUTTON_OK,
										((Spinner) view.picker)
												.getSelectedItem());
					} else {
						view.stateManager
								.fireActionWithData(
										AgeGateAction.BUTTON_OK,
										((NumberPicker) view.picker).getValue());
					}
				}
			});

			view.galleryButton
					.setOnTouchListener(new PressHighlighter(true) {
						@Override
						public void onRelease(View v, MotionEvent event) {
							super.onRelease(v, event);

							view.stateManager
									.fireAction(AgeGateAction.BUTTON_GALLERY);
						}
					});

			// When ringtones can be set, a tap only shows a hint formatted with 3, while holding
			// the button fires BUTTON_RINGTONE. Otherwise the button is hidden and the view
			// records that it is unavailable.
			if (ThreadUtil.canSetRingtone(view.getContext())) {
				view.ringtoneEnabled = true;
				view.ringtoneButton.setOnTouchListener(new TimedPressListener(
						3000) {
					@Override
					public void onTap() {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								view.getContext());
						builder.setMessage(
								String.format(
										view.getContext().getString(
												AppResources.String.recorder_menu_audio_set_as_ringtone_hold_button),
										3L))
								.setNeutralButton(
										AppResources.String.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										})
								.setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(
													DialogInterface dialog) {
											}
										}).show();
					}

					@Override
					public void onHold() {
						view.stateManager
								.fireAction(AgeGateAction.BUTTON_RINGTONE);
					}

				});
			} else {
				view.ringtoneEnabled = false;

				view.ringtoneButton.setVisibility(View.GONE);
			}

			// The flag is set last, after all wiring is done, which prevents a second round of
			// listeners on the next show.
			view.initialized = true;

		}

		// The dialog is shown before the state change to START, so the handler's START step logs
		// the question event only once the dialog is on screen.
		super.show();

		stateManager.changeState(stateHandler, AgeGateAction.START, null);
	}
}
