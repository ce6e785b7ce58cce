/*
 * Schedules ten reminder notifications at growing offsets from now (7 up to 240 days) and shows
 * one when its alarm fires. storeAndSchedule writes reminder texts to the "prefs" store under keys
 * reminder0 to reminder9 and then calls schedule. schedule arms one alarm per index i, with
 * request code i and an "id" extra of i, which onReceive reads back to pick the text. schedule
 * also stores each alarm time under "interval"+i, so a later call with resetTime false can re-arm
 * the same times instead of new ones.
 */
package com.ixtenix.talkingpierre.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.push.PushNotifier;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingpierre.R;
import com.ixtenix.util.ShuffleDeck;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class LocalReminder extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The id extra is the index 0 to 9 set by schedule; if no text was stored under that key,
		// the reminder1 string is shown instead.
		String reminder = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(
				"reminder" + intent.getExtras().getInt("id"),
				context.getString(R.string.reminder1));

		Intent notification = new Intent();
		// The same text fills both the short and the long form of the notification.
		notification.putExtra("short", reminder);
		notification.putExtra("long", reminder);
		notification.putExtra("sound", "tf_notification");
		notification.putExtra("brush", true);
		PushNotifier.show(context, notification);
	}

	public static void schedule(Context context, boolean resetTime) {
		long now = System.currentTimeMillis();
		long min = 60000;
		long hour = 60 * min;
		// Each entry is an absolute time, not a delay: for example the first is now + 7 × 24 ×
		// 3,600,000 = now + 604,800,000 ms.
		long[] intervals = {
				7 * 24 * hour + now,
				15 * 24 * hour + now,
				30 * 24 * hour + now,
				60 * 24 * hour + now,
				90 * 24 * hour + now,
				120 * 24 * hour + now,
				150 * 24 * hour + now,
				180 * 24 * hour + now,
				210 * 24 * hour + now,
				240 * 24 * hour + now,
		};
		// Outside portrait mode each time is moved to 19:00:00.000 of the same day in the default
		// time zone, so it can end up earlier or later than the raw offset.
		if (!TalkingFriendsApplication.isPortraitMode()) {
			Calendar calendar = new GregorianCalendar();
			for (int i = 0; i < intervals.length; i++) {
				calendar.setTimeInMillis(intervals[i]);
				calendar.set(Calendar.HOUR_OF_DAY, 19);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				intervals[i] = calendar.getTimeInMillis();
			}
		}
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		for (int i = 0; i < intervals.length; i++) {
			Intent intent = new Intent(context, LocalReminder.class);
			intent.putExtra("id", i);
			// Reusing request code i with the same target class lets cancel remove the alarm an
			// earlier call set for this index before it is armed again.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_IMMUTABLE);
			alarmManager.cancel(pendingIntent);
			// true arms the fresh times and overwrites the stored ones; false keeps the stored
			// time, stores the fresh one only when the key is missing, and arms nothing if that
			// time has passed.
			if (resetTime) {
				alarmManager.set(AlarmManager.RTC_WAKEUP, intervals[i], pendingIntent);
				editor.putLong("interval" + i, intervals[i]);
			} else {
				long interval = pref.getLong("interval" + i, intervals[i]);
				if (!pref.contains("interval" + i)) {
					editor.putLong("interval" + i, intervals[i]);
				}
				if (interval > System.currentTimeMillis()) {
					alarmManager.set(AlarmManager.RTC_WAKEUP, interval, pendingIntent);
				}
			}
		}
		editor.commit();
	}

	/**
	 * Collects the string ids named reminder1 to reminder10 and stores their texts in the order
	 * deck.next() returns them, then reschedules with fresh times.
	 */
	public static void storeAndSchedule(Context context) {
		ShuffleDeck<Integer> deck = new ShuffleDeck<Integer>();
		for (int i = 1; i <= 10; i++) {
			deck.add(context.getResources().getIdentifier("reminder" + i, "string",
				context.getPackageName()));
		}
		SharedPreferences.Editor editor = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
		for (int i = 0; i < deck.size(); i++) {
			editor.putString("reminder" + i, context.getString(deck.next()));
		}
		// The texts are committed before schedule runs, so the keys onReceive reads exist before
		// any alarm is armed.
		editor.commit();
		schedule(context, true);
	}

}
