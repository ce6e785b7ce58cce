/*
 * Touch and dialog helpers shared by DialogHubTest and ScreensTest. press sends a down event, lets
 * the game run for the hold time, then sends the up event with the same down time and runs 100 ms
 * more so the release is handled. answerGate reads the gate's number words, turns each into the
 * digit at its position in dialog_parental_numbers, and presses the key that key finds for it.
 */
package com.ixtenix.talkingfriends;

import java.util.Arrays;
import java.util.List;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import com.ixtenix.talkingpierre.GameHost;
import com.ixtenix.talkingpierre.R;

/** What the player's finger does on views of any window (dialogs included), and the parent's answer to the gate. */
public final class Player {

	/** A finger on the view: down, held holdMs, up. */
	public static void press(GameHost host, View view, long holdMs) throws InterruptedException {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		host.run(holdMs);
		// The up event keeps the down time of the down event, and its event time is taken after
		// the hold.
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		host.run(100);
	}

	public static void press(GameHost host, Dialog dialog, int id) throws InterruptedException {
		// A short 50 ms press on the dialog's view with this id.
		press(host, dialog.findViewById(id), 50);
	}

	/** Ends the game inside the test's own environment (a later launch is in another one). */
	public static void end(GameHost host) {
		// Skips the teardown when nothing was launched or the activity is already destroyed, so
		// the lifecycle calls run at most once.
		if (host.controller != null && !host.controller.get().isDestroyed()) {
			host.controller.pause().stop().destroy();
		}
	}

	/**
	 * May be a dialog that was already dismissed; callers check isShowing when it matters.
	 */
	public static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	/** Reads the three numbers the gate shows in words and types them (the first one wrong unless right). */
	public static void answerGate(GameHost host, Dialog gate, boolean right) throws InterruptedException {
		List<String> words = Arrays.asList(gate.getContext().getResources().getStringArray(R.array.dialog_parental_numbers));
		int[] shown = { AppResources.Id.o7DialogParentNumberShowFirst, AppResources.Id.o7DialogParentNumberShowSecond,
				AppResources.Id.o7DialogParentNumberShowThird };
		for (int i = 0; i < 3; i++) {
			// The word's index in the array is used as its digit, so the array is taken to list
			// the words in order from zero.
			int digit = words.indexOf(((TextView) gate.findViewById(shown[i])).getText().toString());
			// For a wrong answer only the first digit is changed, to the next digit modulo 10, for
			// example 9 becomes 0, so it still matches a key.
			press(host, key(gate, right || i > 0 ? digit : (digit + 1) % 10), 20);
		}
		// Gives the gate 700 ms to check the typed numbers and close.
		host.run(700);
	}

	/**
	 * Searches both button rows for the Button whose text is the digit; every child is cast to
	 * Button, and a missing key fails with AssertionError.
	 */
	private static View key(Dialog gate, int digit) {
		for (int layout : new int[] { AppResources.Id.o7DialogParentButtonsLayout1, AppResources.Id.o7DialogParentButtonsLayout2 }) {
			ViewGroup keys = (ViewGroup) gate.findViewById(layout);
			for (int i = 0; i < keys.getChildCount(); i++) {
				if (((Button) keys.getChildAt(i)).getText().toString().equals(String.valueOf(digit))) {
					return keys.getChildAt(i);
				}
			}
		}
		throw new AssertionError("no key " + digit);
	}
}
