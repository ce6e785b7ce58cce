/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which ships only as a
 * closed AAR. Plain stand-in: nothing is sent anywhere; the calls are kept in memory (events and
 * the session state) so that tests can look at what the game logged.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

	/** Names of the logged events, in order ("name" or "name {k=v}"). */
	public static final List<String> loggedEvents = Collections.synchronizedList(new ArrayList<String>());

	private static long continueSessionMillis = 10000;
	private static boolean sessionActive;

	private FlurryAgent() {
	}

	public static void setContinueSessionMillis(long millis) {
		continueSessionMillis = millis;
	}

	public static long getContinueSessionMillis() {
		return continueSessionMillis;
	}

	public static void onStartSession(Context context, String apiKey) {
		sessionActive = true;
	}

	public static void onEndSession(Context context) {
		sessionActive = false;
	}

	public static boolean isSessionActive() {
		return sessionActive;
	}

	public static void logEvent(String eventId) {
		loggedEvents.add(eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		loggedEvents.add(parameters == null ? eventId : eventId + " " + parameters);
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		// The timed flag is ignored, so unlike Flurry no timer starts, and endTimedEvent only
		// records "end " plus the id.
		logEvent(eventId, parameters);
	}

	public static void endTimedEvent(String eventId) {
		loggedEvents.add("end " + eventId);
	}
}
