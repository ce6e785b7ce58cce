/*
 * On any broadcast, re-arms the reminder alarms at their stored times through schedule(context,
 * false).
 */
package com.ixtenix.talkingpierre.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalReminderReboot extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LocalReminder.schedule(context, false);
	}
}
