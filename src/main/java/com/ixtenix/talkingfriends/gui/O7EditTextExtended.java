package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Extended EditText with additional callbacks
 */
public class O7EditTextExtended extends EditText {
	/**
	 * Called when back button is hit
	 */
	private OnKeyPreImeListener onKeyPreIme;
	
	/**
	 * Interface defining an object that can handle the pressing of the back button
	 * {@link OnKeyPreImeListener#handleKeyPreIme()} to be called on back key press
	 */
	public static interface OnKeyPreImeListener {
		/**
		 * Return true to consume the key.
		 */
		boolean handleKeyPreIme();
	}
	
	public O7EditTextExtended(Context context) {
		super(context);
	}

	public O7EditTextExtended(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public O7EditTextExtended(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// A set listener handles every pre-IME key, not only back, and super is skipped; with none
		// set the default handling runs.
		return (onKeyPreIme != null ? onKeyPreIme.handleKeyPreIme() : super.onKeyPreIme(keyCode, event));
	}

	public OnKeyPreImeListener getOnKeyPreIme() {
		return onKeyPreIme;
	}

	public void setOnKeyPreIme(OnKeyPreImeListener onKeyPreIme) {
		this.onKeyPreIme = onKeyPreIme;
	}
}
