/*
 * Keeps a time of day as an "HH:mm" string in the preference store and edits it in a 24-hour
 * TimePicker dialog. onSetInitialValue loads or seeds the string when the preference is attached,
 * and onBindDialogView copies it into the picker each time the dialog opens. onDialogClosed writes
 * the picked time back only after OK and only if the change listener accepts it. The string is the
 * shared state: getHour and getMinute split it for the picker, and String.format rebuilds it with
 * two-digit fields.
 */
package com.ixtenix.talkingfriends;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * A time of day picked in a dialog, stored as "HH:mm" (default "19:00"); the summary shows it.
 * A listener hears when the dialog closes, with or without a new time.
 */
public class TimePreference extends DialogPreference {

	public interface OnDialogClosedListener {
		void onDialogClosed(boolean positiveResult);
	}

	private static final String DEFAULT_TIME = "19:00";

	private TimePicker picker;
	private String time = DEFAULT_TIME;
	private OnDialogClosedListener onDialogClosed;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	public void setOnDialogClosed(OnDialogClosedListener listener) {
		this.onDialogClosed = listener;
	}

	public static int getHour(String time) {
		// Takes the text before the first colon, so "07:30" gives 7; a value that is not a number
		// before a colon throws NumberFormatException.
		return Integer.parseInt(time.split(":")[0]);
	}

	public static int getMinute(String time) {
		return Integer.parseInt(time.split(":")[1]);
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		picker.setIs24HourView(true);
		return picker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		picker.setHour(getHour(time));
		picker.setMinute(getMinute(time));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult && picker != null) {
			// %02d pads both fields, so 7:05 is stored as "07:05", the form getHour and getMinute
			// read back.
			String value = String.format("%02d:%02d", picker.getHour(), picker.getMinute());
			if (callChangeListener(value)) {
				time = value;
				persistString(value);
				setSummary(value);
			}
		}
		// The listener hears every close, including cancel and a time the change listener refused.
		if (onDialogClosed != null) {
			onDialogClosed.onDialogClosed(positiveResult);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// A default that is not a string, such as null when the XML gives none through
		// onGetDefaultValue, falls back to "19:00".
		String fallback = defaultValue instanceof String ? (String) defaultValue : DEFAULT_TIME;
		time = restorePersistedValue ? getPersistedString(fallback) : fallback;
		// A value that was not restored is written at once, so the store holds it before the first
		// edit.
		if (!restorePersistedValue) {
			persistString(time);
		}
		setSummary(time);
	}
}
