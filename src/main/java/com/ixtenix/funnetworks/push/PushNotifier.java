/*
 * Builds and posts a single notification from a message intent's extras, using a channel on
 * Android O and later and legacy defaults before that. Tapping it reopens the game's launch
 * activity, with selected extras copied over and a launch timestamp added.
 */
package com.ixtenix.funnetworks.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

/**
 * Shows a message (a push message or a local reminder) as a notification that opens the game.
 * Extras read: "title" (the app's name when missing), "short" (ticker), "long" (text), "sound"
 * (name of a raw resource; the default sound when there is none), and "action", "actionTs",
 * "pnd", passed on to the game's launch intent.
 */
public final class PushNotifier {

	/**
	 * One notification at a time: a new message replaces the previous one; the game clears it
	 * when it resumes.
	 */
	public static final int NOTIFICATION_ID = 1232;

	/**
	 * Used only on Android O and later, where notifications need a channel.
	 */
	static final String CHANNEL_ID = "messages";

	private PushNotifier() {
	}

	public static void show(Context context, Intent message) {
		// A message without extras is handled as one with every value missing.
		Bundle extras = message.getExtras() != null ? message.getExtras() : new Bundle();
		ApplicationInfo appInfo = context.getApplicationInfo();
		// The app label serves as both the default title and the channel name.
		String appName = String.valueOf(context.getPackageManager().getApplicationLabel(appInfo));
		String title = extras.getString("title");
		if (title == null) {
			title = appName;
		}
		String ticker = extras.getString("short");
		String text = extras.getString("long");

		Uri sound = null;
		String soundName = extras.getString("sound");
		if (soundName != null) {
			// getIdentifier returns 0 for an unknown name, which leaves sound null so the default
			// sound is used.
			int soundId = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
			if (soundId != 0) {
				sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
			}
		}

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists updates only its name and description, so the
			// sound set for the first message stays.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT);
			if (sound != null) {
				channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
			}
			channel.enableLights(true);
			manager.createNotificationChannel(channel);
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
			// Lights are always on, and the default sound is requested only when no custom sound
			// was found.
			builder.setDefaults(Notification.DEFAULT_LIGHTS | (sound == null ? Notification.DEFAULT_SOUND : 0));
			if (sound != null) {
				builder.setSound(sound);
			}
		}
		// A system icon is used when the app info has none.
		builder.setSmallIcon(appInfo.icon != 0 ? appInfo.icon : android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(ticker)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);

		// The launch intent may be null, e.g. for a package without a launcher activity, and then
		// the notification is posted with no tap action.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch != null) {
			// The time recorded is when the notification was posted, not when it is tapped.
			launch.putExtra("launchedViaNotification", System.currentTimeMillis());
			for (String key : new String[] { "action", "pnd" }) {
				if (extras.getString(key) != null) {
					launch.putExtra(key, extras.getString(key));
				}
			}
			// A push message carries its values as text; the game reads actionTs as a long.
			Object actionTs = extras.get("actionTs");
			// A Long passes through unchanged; text such as " 42 " is trimmed and parsed, and
			// anything else is dropped.
			if (actionTs instanceof Long) {
				launch.putExtra("actionTs", (Long) actionTs);
			} else if (actionTs != null) {
				try {
					launch.putExtra("actionTs", Long.parseLong(actionTs.toString().trim()));
				} catch (NumberFormatException e) {
					// not a time: left out
				}
			}
			// NEW_TASK is needed to start an activity from a context that is not an activity, such
			// as a receiver.
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// ONE_SHOT lets the intent fire once, UPDATE_CURRENT puts this message's extras on a
			// matching pending intent, and IMMUTABLE keeps others from changing them.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
					PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
