package com.ixtenix.talkingfriends.offers;

import android.content.Context;

/**
 * Stand-in for the offer SDK layer: there are no providers and no offer is ever shown.
 */
public final class Offers {

	public static final String[] PROVIDER_NAMES = new String[0];

	public static void init(Context context) {
	}

	public static void onResume() {
	}
}
