/*
 * Stand-in for the C2DM client library's broadcast receiver
 * (com.google.android.c2dm.C2DMBroadcastReceiver). Small working replacement: passes the
 * registration and message broadcasts on to the app's C2DMReceiver service.
 */
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT.equals(action) || C2DMBaseReceiver.C2DM_INTENT.equals(action)) {
			// Unlike the library's receiver, no result code is set on the broadcast.
			C2DMBaseReceiver.runIntentInService(context, intent);
		}
	}
}
