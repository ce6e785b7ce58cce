/*
 * A single callback; what cancel undoes is left to each implementing screen.
 */
package com.ixtenix.talkingfriends.activity;

/**
 * A screen that a back key in its text field cancels (O7EditText calls it).
 */
public interface CancelableActivity {
	void cancel();
}
