package com.ixtenix.talkingfriends.variants;

import android.app.Activity;
import android.os.Environment;

import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.noop.NoOpPurchaseManager;

/**
 * Class represents current app settings. Values depend on selected Android toolchain variant.
 */
public class AppSettings {
	private static final String TAG = AppSettings.class.getName();

	private String backgroundActivityClass = "com.ixtenix.talkingtom.BackgroundActivity";
	private String animationPlayerClass = "com.ixtenix.talkingtom.AnimationPlayer";

	public static boolean isLegacyBuild() {
		return false;
	}

	public static boolean isEnabledByDefault() {
		return true;
	}
	
	/**
	 * Returns true only for MEDIA_MOUNTED; MEDIA_MOUNTED_READ_ONLY and every other state give
	 * false.
	 */
	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();

		boolean mExternalStorageAvailable;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = false;
		} else { // something else is wrong
			mExternalStorageAvailable = false;
		}
		return mExternalStorageAvailable;
	}

	public static String getDefaultString() {
		return "";
	}
	
	public static String getFallbackString() {
		return "";
	}

	/**
	 * No variant carries the offer SDK's audio offers.
	 */
	public static boolean hasAudioOffers() {
		return false;
	}

	public static boolean isTrialMode() {
		return false;
	}

	/**
	 * The base variant reports the feature as off; PlayVariant overrides this to return true.
	 */
	public boolean isFeatureEnabled() {
		return false;
	}

	/**
	 * Factory method.
	 * 
	 * @param proxy
	 *            - activity context which will retrieve purchase manager.
	 * @return different purchase manager type, based on distribution variant
	 */
	public PurchaseManager createPurchaseManager(MainProxy proxy) {
		// Default for variants without billing; PlayVariant returns a GooglePurchaseManager
		// instead.
		return new NoOpPurchaseManager();
	}
	
	public static String getRateText(Activity activity) {
		return activity.getString(AppResources.String.rate_can_you_also_rate_it);
	}
}
