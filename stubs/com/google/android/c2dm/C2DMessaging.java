/*
 * Stand-in for the C2DM client library's C2DMessaging helper. Small working replacement: asks
 * the push service (package com.google.android.gsf) to register or unregister this app for a
 * sender, and keeps the registration id the base receiver was given. Where no push service is
 * installed the request goes nowhere, as on a device without one.
 */
package com.google.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class C2DMessaging {

	public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	public static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
	public static final String GSF_PACKAGE = "com.google.android.gsf";
	static final String PREFERENCE = "com.google.android.c2dm";
	static final String KEY_REGISTRATION_ID = "dm_registration";

	private C2DMessaging() {
	}

	public static void register(Context context, String senderId) {
		Intent request = new Intent(REQUEST_REGISTRATION_INTENT);
		request.setPackage(GSF_PACKAGE);
		request.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		request.putExtra("sender", senderId);
		startPushService(context, request);
	}

	public static void unregister(Context context) {
		Intent request = new Intent(REQUEST_UNREGISTRATION_INTENT);
		request.setPackage(GSF_PACKAGE);
		request.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		startPushService(context, request);
	}

	private static void startPushService(Context context, Intent request) {
		// Failures are swallowed here, while the library called startService with no catch, so an
		// exception reached the caller.
		try {
			context.startService(request);
		} catch (RuntimeException e) {
			// no push service on this device (or not allowed to start it): nothing to ask
		}
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
	}

	static void clearRegistrationId(Context context) {
		setRegistrationId(context, "");
	}
}
