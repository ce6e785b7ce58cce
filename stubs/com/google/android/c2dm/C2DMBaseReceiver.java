/*
 * Stand-in for the C2DM client library's base receiver (com.google.android.c2dm.C2DMBaseReceiver;
 * Google's C2DM service itself no longer exists). Small working replacement: an IntentService
 * that routes the registration and message intents it is given to the subclass hooks. The hooks
 * keep the names the subclass overrides (the library was shipped with shortened names):
 * a(Context) = unregistered, a(Context, String) = registered with this id, a() = error,
 * a(Context, Intent) = message.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class C2DMBaseReceiver extends IntentService {

	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	private final String senderId;

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
		this.senderId = senderId;
	}

	public final String getSenderId() {
		return senderId;
	}

	/** The device was unregistered. */
	public abstract void a(Context context);

	/** The device was registered under this id. */
	public abstract void a(Context context, String registrationId);

	/** Registration failed. */
	public abstract void a();

	/** A message arrived. */
	protected abstract void a(Context context, Intent intent);

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent != null) {
			handleIntent(intent);
		}
	}

	/**
	 * Routes one intent: a registration result to a(Context,String), a(Context) or a(), a
	 * message to a(Context,Intent); anything else is ignored.
	 */
	public final void handleIntent(Intent intent) {
		Context context = getApplicationContext() != null ? getApplicationContext() : this;
		if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(EXTRA_ERROR);
			if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
				C2DMessaging.clearRegistrationId(context);
				a(context);
			} else if (error != null) {
				C2DMessaging.clearRegistrationId(context);
				a();
			} else if (registrationId != null) {
				C2DMessaging.setRegistrationId(context, registrationId);
				a(context, registrationId);
			}
		} else if (C2DM_INTENT.equals(intent.getAction())) {
			a(context, intent);
		}
	}

	/**
	 * Hands a C2DM broadcast to the app's receiver service, <package>.C2DMReceiver.
	 */
	static void runIntentInService(Context context, Intent intent) {
		// No wake lock is taken before the service starts, unlike the library, which held one
		// until the intent was handled.
		Intent service = new Intent(intent);
		service.setClassName(context, context.getPackageName() + ".C2DMReceiver");
		context.startService(service);
	}
}
