/*
 * Records analytics events as JSON objects in a local JSON-array log file and uploads that file as
 * one POST. logEvent drops events whose group is not enabled, then builds each event on a
 * single-thread executor and appends it through storeEventLog. publishEvents runs on the same
 * executor, so appends and uploads never overlap within one instance. File reads and writes are
 * posted to the UI thread while the worker thread waits on a monitor. startSession and endSession
 * keep timestamps in a separate preferences file and turn gaps between sessions into "session
 * length" events.
 */
package com.ixtenix.funnetworks.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ReportingAPI;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker implements NonObfuscatable {
	
	/**
	 * Static, so every instance uses the activity passed to the most recent constructor.
	 */
	private static Activity activity;
	private static final String FILE_NAME = "EventTrackerLog";
	private static final String URL = "http://events.example/rest/data/1/events";
	private static final String SIGNATURE_MAGIC = "YOUR_SIGNATURE_SECRET";

	private static final String PREFS_SESSION_START_KEY = "prefsSessionStartKey";
	private static final String PREFS_SESSION_END_KEY = "prefsSessionEndKey";
	private static final String PREFS_EVENT_TRACKER_KEY = "prefsEventTrackerKey";
	
	private static final String SEQ_NUM_PREFERENCE = "seqNumPreference";
	private static final String REWARDED_PUSH_REQUEST = "rewardedPushRequest";
	/**
	 * A log that would grow past this many events is erased instead of written.
	 */
	private static final int MAX_EVENTS = 500;
	/**
	 * After a write, any log holding more than this many events queues an upload.
	 */
	private static final int MIN_EVENTS = 10;
	
	/**
	 * A single thread runs the queued tasks one at a time in submission order, and seqNum handling
	 * and the file handshakes depend on that.
	 */
	private ExecutorService executorService;
	
	/**
	 * These groups skip the grid check, and "session" and "gc" also force an upload before their
	 * own event is stored.
	 */
	private static final String[] permanentEvents = { "session", "gc", "bee7", "source", "game-features"};
	
	public EventTracker(Activity activity) {
		EventTracker.activity = activity;
		executorService = Executors.newSingleThreadExecutor();
	}
	
	/**
	 * eventData must have at least two entries: index 0 is the event id and index 1 is the group
	 * id.
	 */
	public void logEvent(String[] eventData, final String ...additionalParams) {
		logEvent(eventData[0], eventData[1], additionalParams);
	}
	
	public void logEvent(final String eventId, final String groupId, final String ...additionalParams) {
		if (!isGroupIdEnabled(groupId)) {
			return;
		}
		// The upload is queued before the event task, so the new event is sent with the next
		// upload, not this one.
		if (groupId.equals(permanentEvents[0]) || groupId.equals(permanentEvents[1]))
			publishEvents();
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				JSONObject event = new JSONObject();
				SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
				// Each event takes the stored counter and writes the next value, so a stored 7
				// gives the event seqNum 7 and leaves 8.
				int seqNum = prefs.getInt(SEQ_NUM_PREFERENCE, 0);
				prefs.edit().putInt(SEQ_NUM_PREFERENCE, seqNum + 1).commit();	
				int wifiState;
				if (ThreadUtil.isWifiEnabled(activity)) {
					if (ThreadUtil.isWifiConnected(activity)){
						wifiState = 2; // connected to wifi
					}
					else {
						wifiState = 1; // wifi enabled, not connected
					}
				}
				else {
					wifiState = 0; // no wifi
				}
				// jb is true if an su binary exists at either of the two paths.
				boolean jailbreak = false;
				File su = new File("/system/bin/su");
				if (su.exists())
					jailbreak = true;
				su = new File("/system/xbin/su");
				if (su.exists())
					jailbreak = true;
				// The grid stores this value as text.
				boolean rp = Boolean.parseBoolean(prefs.getString(REWARDED_PUSH_REQUEST, "false"));
				long rts = System.currentTimeMillis();
				try {
					event.put("seqNum", seqNum);
					event.put("wifi", wifiState);
					event.put("jb", jailbreak);
					event.put("rp", rp);
					event.put("rts", rts);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// additionalParams is read as key/value pairs. An odd length drops all of them, so
				// ("res","5","p1") adds nothing.
				if (additionalParams != null && (additionalParams.length % 2 == 0) ) {
					for (int i = 0; i < additionalParams.length/2; i++) {
						if (additionalParams[i*2].equals("res")) {
							// The value must be an integer string. Otherwise parseInt throws and
							// the task ends before the event is stored.
							long res = Integer.parseInt(additionalParams[i*2 + 1]);
							try {
								event.put("res", res);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
				try {
					event.put("eid", eventId);
					event.put("gid", groupId);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// p3 and p4 must parse as long, while p1, p2, p5 and data stay strings. Unknown
				// keys are ignored, and a repeated key keeps its last value because put replaces
				// it.
				if (additionalParams != null && (additionalParams.length % 2 == 0)) {
					for (int i = 0; i < additionalParams.length/2; i++) {
						try {
							if (additionalParams[i*2].equals("p1"))
								event.put("p1", additionalParams[i*2 + 1]);
							else if (additionalParams[i*2].equals("p2"))
								event.put("p2", additionalParams[i*2 + 1]);
							else if (additionalParams[i*2].equals("p3"))
			        			event.put("p3", Long.parseLong(additionalParams[i*2 + 1]));
							else if (additionalParams[i*2].equals("p4"))
				    			event.put("p4", Long.parseLong(additionalParams[i*2 + 1]));
							else if (additionalParams[i*2].equals("p5"))
				    			event.put("p5", additionalParams[i*2 + 1]);
							else if (additionalParams[i*2].equals("data"))
				    			event.put("data", additionalParams[i*2 + 1]);
						} catch (JSONException e) {
								e.printStackTrace();
						} 
					}
				}
				storeEventLog(event);
			}
		});	
	}
	
	public void startSession() {
		// Session timestamps live in their own preferences file, separate from "prefs".
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_EVENT_TRACKER_KEY, Context.MODE_PRIVATE);
		// getLong throws ClassCastException when the key holds another type, so such an entry is
		// removed and the reads below return -1.
		try {
			prefs.getLong(PREFS_SESSION_START_KEY, -1);
		} catch (ClassCastException ex) {
			prefs.edit().remove(PREFS_SESSION_START_KEY).commit();
		}
		try {
			prefs.getLong(PREFS_SESSION_END_KEY, -1);
		} catch (ClassCastException ex) {
			prefs.edit().remove(PREFS_SESSION_END_KEY).commit();
		}
		long start = prefs.getLong(PREFS_SESSION_START_KEY, -1);
		long end = prefs.getLong(PREFS_SESSION_END_KEY, -1);
		long now = System.currentTimeMillis();
		// A new session needs both stamps, an end after the start and more than 180000 ms since
		// the end. For example, start 1,000,000, end 1,600,000 and now 1,900,000 logs res "600000"
		// and moves the start to now.
		if (start != -1 && end != -1 && now > end + 1000*60*3 && end > start) {
			logEvent(TrackerEvents.newSession[0], TrackerEvents.newSession[1], "res", String.valueOf( end - start ));
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(PREFS_SESSION_START_KEY, now);
			editor.commit();
		}
		// The first call only records the start. A return within three minutes keeps the old
		// start, so the two visits count as one session.
		if (start == -1 ) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(PREFS_SESSION_START_KEY, now);
			editor.commit();
		}
	}
	
	public void endSession() {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_EVENT_TRACKER_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// startSession measures the gap and the session length from this stamp.
		editor.putLong(PREFS_SESSION_END_KEY, System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * Must run off the UI thread. runOnUiThread runs the task inline on the UI thread, and the
	 * wait below would then never be woken.
	 */
	private void storeEventLog(JSONObject event) {
		// get previous events
		final class LogHolder {
			String logText;
			JSONArray events = new JSONArray();
		}
		final LogHolder holder = new LogHolder();

		// The lock is taken before posting, so the UI thread's notify cannot run until wait has
		// released the monitor, and no wake-up is lost.
		synchronized (holder) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						holder.logText = ThreadUtil.readFile(activity, FILE_NAME);
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						synchronized (holder)
						{
							holder.notify();
						}
					}
				}
			});

			try {
				holder.wait();
			} catch (InterruptedException e) {
				// Ignored.
			}
		}

		try {
			// A missing or empty file starts a fresh array. Unparseable text leaves the array
			// empty, so the write below replaces the old contents with just the new event.
			if (holder.logText == null || holder.logText.equals("")) {
				// if no previous events, create a new array
			} else {
				// add previous events to array
				holder.events = new JSONArray(holder.logText);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// append current event to array
		holder.events.put(event);
		// Nothing is kept: with 500 stored, the 501st event clears the whole log, including
		// itself.
		if (holder.events.length() > MAX_EVENTS) {
			clearEventLog();
		}
		else {
			// store new array in file
			// overwrite old file
			synchronized (holder) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							ThreadUtil.writeFile(activity, FILE_NAME, holder.events.toString());
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							synchronized (holder)
							{
								holder.notify();
							}
						}
					}
				});

				try {
					holder.wait();
				} catch (InterruptedException e) {
					// Ignored.
				}
			}

			// The upload is queued on the same executor and starts only after this task finishes.
			if (holder.events.length() > MIN_EVENTS) {
				publishEvents();
			}
		}
	}

	/**
	 * Returns without waiting. The empty string it writes is what the readers treat as "no
	 * events".
	 */
	private void clearEventLog() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					ThreadUtil.writeFile(activity, FILE_NAME, "");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public void publishEvents() {
		executorService.submit(new Runnable() {			
			@Override
			public void run() {
				// The request body is the stored JSON array text. With no stored events nothing is
				// sent.
				String events = getEvents();
				if (events.equals("")) {
					// no events to publish
					return;
				}
				StringBuilder sbUrl = new StringBuilder();
				sbUrl.append(URL);
				sbUrl.append("/?");
				String timestamp = String.valueOf(System.currentTimeMillis());
				// s is the SHA-1 of unique id + timestamp + SIGNATURE_MAGIC, and ts carries the
				// same timestamp.
				String signature = ThreadUtil.getUniqueId(activity, true) + timestamp + SIGNATURE_MAGIC;
				sbUrl.append("s=" + ReportingAPI.sha1(signature));
				sbUrl.append("&ts=" + timestamp);
				String reportingId = getReportingID();
				if (reportingId != null && !reportingId.equals(""))
					sbUrl.append("&reportingId=" +
							getReportingID());
				sbUrl.append("&uid=" + ThreadUtil.getUniqueId(activity, true));
				sbUrl.append("&platform=" +
						FunNetworks.getBaseUrl().substring(FunNetworks.getBaseUrl().lastIndexOf("/") + 1));
				sbUrl.append("&appId=" + activity.getPackageName());
				try {
					sbUrl.append("&appVersion=" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					// Without a version name the upload is abandoned and the log stays for a later
					// try.
					return;
				}
				String rqsUrl = FunNetworks.resolveHostForContext(sbUrl.toString(), activity);
				HttpClient httpClient = new DefaultHttpClient();
				try {
					HttpPost post = new HttpPost(rqsUrl);
					post.setHeader("Content-Type", "application/json");
					StringEntity entity = new StringEntity(events, "UTF-8");
					post.setEntity(entity);
					
					HttpResponse response = httpClient.execute(post);
					try {
						StatusLine status = response.getStatusLine();
						int statusCode = status.getStatusCode();
						// Any other status, and any IOException, keeps the log so a later upload
						// resends it.
						if (statusCode == 200) {
							// clear stored data if forwarded OK
							clearEventLog();
						}
					} finally {
						HttpEntity responseEntity = response.getEntity();
						if (responseEntity != null) {
							// Consuming the entity releases the connection before the client is
							// shut down in the outer finally.
							responseEntity.consumeContent();
						}
					}

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// A new client is created and shut down on every upload.
					httpClient.getConnectionManager().shutdown();
				}
			}
		});
	}
	
	/**
	 * Uses the same lock-before-post handshake as storeEventLog and must also run off the UI
	 * thread.
	 */
	private String getEvents() {
		try {
			final class TextHolder {
				public String text;
			}
			final TextHolder holder = new TextHolder();

			synchronized (holder) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							holder.text = ThreadUtil.readFile(activity, FILE_NAME);
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							synchronized (holder) {
								holder.notify();
							}
						}
					}
				});

				try {
					holder.wait();
				} catch (InterruptedException e) {
					// Ignored.
				}
			}

			if (holder.text != null && !holder.text.equals("")) {
				// Re-parsing checks that the file is a JSON array. Unreadable text is logged and
				// "" is returned, so nothing is uploaded.
				return new JSONArray(holder.text).toString();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "";
	}
	
	private String getReportingID() {
		String value = "";
		try {
			GridResponse r = ThreadUtil.readFromFile(activity, "jsonResponse", GridResponse.class);
			// Returns "" when the cached "jsonResponse" file cannot be read or holds no
			// reportingId.
			value = r.reportingId == null ? "" : r.reportingId;
		} catch (IOException e) {
		    
		}
		
		return value;
	}
	
	
	/**
	 * Permanent groups pass without touching the disk. Other groups are enabled only if the cached
	 * grid lists them, and a missing file or list disables them.
	 */
	private boolean isGroupIdEnabled(String groupId) {
		boolean result = Arrays.asList(permanentEvents).contains(groupId);
		if (result) {
			return true;
		}
		try {
			GridResponse r = ThreadUtil.readFromFile(activity, "jsonResponse", GridResponse.class);
			if (r == null || r.activeEventGroups == null) {
				return false;
			}
			result = r.activeEventGroups.contains(groupId);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return result;
	}
	
	/**
	 * Filled by ThreadUtil.readFromFile from the cached "jsonResponse" file.
	 */
	public static class GridResponse implements NonObfuscatable {

		public List<String> activeEventGroups;
				
		public String reportingId;
				
		@Override
		public String toString() {
			// Only reportingId is printed, not the event groups.
			StringBuilder b = new StringBuilder();
			b.append("(\n");
			b.append("  reportingId = " + reportingId);
			b.append("\n)");
			return b.toString();
		}
	}

}
