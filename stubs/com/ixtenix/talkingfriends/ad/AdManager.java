package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.talkingfriends.SyncLock;

/**
 * Stand-in for the ad SDK layer's banner manager. No ad is ever shown: there are no providers,
 * and showing or hiding does nothing.
 */
public class AdManager {

	public static String[] availableProviders = new String[0];

	public static void setAgeGateState(Activity activity, int state) {
	}

	public static void fitHeight(boolean fit) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void showAds() {
	}

	public void hideAds() {
	}

	public interface OnBackPressedListener {
		boolean onBackPressed();
	}

	public interface OnWindowFocusChangedListener {
		void onWindowFocusChanged(boolean hasFocus);
	}

	public interface StartActivityIntercept {
		boolean startActivityForResult(Intent intent, int requestCode);
	}

	public interface FindContentIntercept {
		View findContentView(ViewGroup content);
	}

	/** What the host game offers the ad layer. */
	public interface AdManagerCallback {
		Interstitial getInterstitial();
		void interstitialLoaded();
		void interstitialShown();
		boolean canShowInterstitial();
		void premiumShown();
		boolean canShowPremium();
		boolean shouldStartAdsImmediately();
		boolean ignoreInterstitialLoadInterval();
		void forceGridCheck();
		SyncLock getW3iSessionManager();
		void incMenuDisabled();
		void decMenuDisabled();
		boolean isAppSoftPaused();
		void softPause();
		void softResume();
		void setupBackground(boolean dim);
		void removeOtherViews();
		void stopDrawing();
		void startDrawing();
		boolean isRecording();
		boolean wardrobeItemExists(String item);
		String getPreferencesName();
		String getSharedPreferencesName();
		SharedPreferences getPreferences();
		AdManager getAdManager();
		Activity getActivity();
		boolean isInDebugMode();
		String getAppName();
		String getUserAgent();
		void logEvent(String eventId, Object... data);
		void setOnBackPressedListener(OnBackPressedListener listener);
		void addOnBackPressedListener(OnBackPressedListener listener);
		void removeOnBackPressedListener(OnBackPressedListener listener);
		void addOnWindowFocusChangedListener(OnWindowFocusChangedListener listener);
		void removeOnWindowFocusChangedListener(OnWindowFocusChangedListener listener);
		void addStartActivityIntercept(StartActivityIntercept intercept);
		void removeStartActivityIntercept(StartActivityIntercept intercept);
		void addFindContentIntercept(FindContentIntercept intercept);
		void removeFindContentIntercept(FindContentIntercept intercept);
	}
}
