package com.ixtenix.funnetworks.push;

import android.content.Context;

import com.google.android.c2dm.C2DMessaging;
import com.ixtenix.talkingpierre.C2DMReceiver;

/**
 * Asks the push service to register this device for the game's push sender, or to unregister
 * it. The answer arrives as a registration intent at C2DMReceiver, which tells the backend.
 */
public final class PushRegistrar {

	private PushRegistrar() {
	}

	public static void register(Context context) {
		C2DMessaging.register(context, C2DMReceiver.SENDER_ID);
	}

	public static void unregister(Context context) {
		C2DMessaging.unregister(context);
	}
}
