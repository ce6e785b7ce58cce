package com.ixtenix.talkingfriends.ad;

import android.app.Activity;

/**
 * Stand-in for the ad SDK layer's full-screen ads: it has no providers and never loads an ad.
 */
public class Interstitial {

	public Interstitial(Activity activity) {
	}

	public String[] getAvailableProviders() {
		return new String[0];
	}

	public void onStart(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void onResume(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}
}
