/*
 * Handles push-messaging callbacks for the game. On unregistration and registration it calls the
 * server with the package name and device id, passing each URL through
 * FunNetworks.resolveHostForContext and UrlHelper.buildUrl with the base parameters. A message
 * carrying title, short and long text shows a notification and stores a flag in preferences.
 * Errors are only logged, and request exceptions are printed rather than thrown.
 */
package com.ixtenix.talkingpierre;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.UrlHelper;
import com.ixtenix.funnetworks.push.PushNotifier;
import com.ixtenix.funnetworks.util.HttpUtil;
import com.ixtenix.funnetworks.util.ThreadUtil;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

public class C2DMReceiver extends C2DMBaseReceiver {

	/**
	 * The push sender the game registers for.
	 */
	public static final String SENDER_ID = "android@push-sender.example";

	public C2DMReceiver() {
		super(SENDER_ID);
	}

	@Override
	public final void a(Context context) {
		Log.d(TAG, "C2DM un-registration!");
		try {
			// The path is filled in before the base parameters are added: their encoded values
			// may hold '%'.
			String postURL = UrlHelper.buildUrl(FunNetworks.resolveHostForContext(String
					.format("http://apps.company.example/rest/talkingFriends/v1/push-notification/delete/%s/%s/",
							getPackageName(),
							ThreadUtil.getUdid(this)), context),
							UrlHelper.getBaseParams(context));

			HttpUtil.sendRequest(
					postURL,
					null,
					TalkingFriendsApplication.getHttpClient());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void a(Context context, String registrationId) {
		Log.d(TAG, "C2DM registration!");

		SharedPreferences sp = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String pnp = sp.getString("pnp", "");
		// The base address comes from the stored pnp preference and defaults to empty, which
		// leaves a URL starting with ?appname=. A null registration id is sent as an empty pt. tzo
		// is the raw zone offset in seconds; for example, 3600000 ms gives 3600.
		String url = pnp + "?appname=" + getPackageName() + "&pt=" + (registrationId == null ? "" : registrationId) + "&model="
				+ URLEncoder.encode(Build.MODEL) + "&os=" + URLEncoder.encode(Build.VERSION.RELEASE) + "&lc="
				+ Locale.getDefault().getLanguage() + "&v=" + URLEncoder.encode(ThreadUtil.getVersionName(this)) + "&did="
				+ ThreadUtil.getUdid(this) + "&tz=" + URLEncoder.encode(TimeZone.getDefault().getDisplayName()) + "&tzo="
				+ TimeZone.getDefault().getRawOffset() / 1000;

		try {
			HttpUtil.sendRequest(
					UrlHelper.buildUrl(FunNetworks.resolveHostForContext(url, context), UrlHelper.getBaseParams(context)),
					null,
					TalkingFriendsApplication.getHttpClient());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void a() {
		Log.e(TAG, "C2DM error!");
	}

	@Override
	protected final void a(Context context, Intent intent) {
		Log.d(TAG, "C2DM message!");

		Bundle b = intent.getExtras();
		if (b != null) {
			// A message missing any of the three strings is ignored and shows no notification.
			if (b.getString("title") != null && b.getString("short") != null && b.getString("long") != null) {
				// The message opens the game; a new one replaces the previous notification.
				PushNotifier.show(context, intent);
				SharedPreferences.Editor editor = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
				// commit writes the flag synchronously, so it is stored before this method
				// returns.
				editor.putBoolean("gotNotification", true);
				editor.commit();
			}
		}
	}

	private static final String TAG = C2DMReceiver.class.getName();

}
