package com.ixtenix.talkingfriends.ad.postitial;

import android.app.Activity;

/**
 * Stand-in for the ad SDK layer's post-session ad: none is ever retrieved or shown.
 */
public final class O7Postitial {

	/** The back key finishes the game (not compliant mode's home screen). */
	public static boolean beAndroidCompliant = false;

	public static void setupCallback(PostitialCallback callback) {
	}

	public static void setup(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}
}
