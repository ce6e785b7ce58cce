/*
 * Checks reminder scheduling against Robolectric's shadow AlarmManager and the "prefs"
 * SharedPreferences. Each reminder i is an alarm whose intent carries id i; its time is also
 * stored under "interval" + i and its text under "reminder" + i. The first test schedules from a
 * start and then reschedules; the second seeds stored times and replays a boot broadcast.
 */
package com.ixtenix.talkingpierre.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Reminder times: 7, 15, 30 and then every 30 days up to 240 after a start; a reboot keeps them. */
@RunWith(RobolectricTestRunner.class)
public class LocalReminderTest {

	/**
	 * Long, so DAYS[i] * DAY stays long: 240 days is 20,736,000,000 ms, which is beyond int.
	 */
	static final long DAY = 24 * 3600 * 1000L;
	static final int[] DAYS = { 7, 15, 30, 60, 90, 120, 150, 180, 210, 240 };
	Application app = RuntimeEnvironment.getApplication();
	AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	SharedPreferences prefs = app.getSharedPreferences("prefs", 0);

	/** The trigger time of the alarm with the given id, or -1. */
	long alarmAt(int id) {
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// Takes the first alarm whose intent has this id; its type is checked only when one is
			// found.
			if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1) == id) {
				assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
				return alarm.triggerAtTime;
			}
		}
		return -1;
	}

	@Test
	public void aStartSchedulesTenRemindersWithTheirTexts() {
		long before = System.currentTimeMillis();
		LocalReminder.storeAndSchedule(app);
		long after = System.currentTimeMillis();
		assertEquals(10, shadowOf(alarms).getScheduledAlarms().size());
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			long at = alarmAt(i);
			// The window from before to after covers any clock reading taken during the call,
			// shifted by the reminder's day count.
			assertEquals(true, at >= before + DAYS[i] * DAY && at <= after + DAYS[i] * DAY);
			assertEquals(at, prefs.getLong("interval" + i, 0));
			texts.add(prefs.getString("reminder" + i, null));
		}
		// Each of the ten texts once, in shuffled order.
		for (int i = 1; i <= 10; i++) {
			String text = app.getString(app.getResources().getIdentifier("reminder" + i, "string", app.getPackageName()));
			assertEquals(text, 1, texts.stream().filter(text::equals).count());
		}
		// A later start moves every reminder on, and leaves ten alarms.
		prefs.edit().putLong("interval0", 1).commit();
		// interval0 was set to 1 ms after the epoch, long past, so this reschedule must replace
		// it.
		LocalReminder.schedule(app, true);
		assertEquals(10, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(true, prefs.getLong("interval0", 0) >= before + 7 * DAY);
	}

	@Test
	public void rebootRestoresStoredTimesSkipsPastOnesAndFillsMissingOnes() {
		long now = System.currentTimeMillis();
		for (int i = 0; i < 10; i++) {
			// Time i is now + (i + 1) * 1,000,000 ms, so index 4 is now + 5,000,000.
			prefs.edit().putLong("interval" + i, now + (i + 1) * 1000000L).commit();
		}
		prefs.edit().putLong("interval0", now - 1000).remove("interval9").commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Ten slots minus the past one; the removed one is refilled.
		assertEquals(9, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(-1, alarmAt(0));
		assertEquals(now + 5 * 1000000L, alarmAt(4));
		long filled = prefs.getLong("interval9", 0);
		assertEquals(true, filled >= now + 240 * DAY);
		assertEquals(filled, alarmAt(9));
	}
}
