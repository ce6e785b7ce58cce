/*
 * Queues report events as full URL strings, saves the queue to a file, and sends the events one at
 * a time by HTTP GET with limited retries. startSession and logEvent2 hop to the log thread, and
 * EventLog then changes the queue on the UI thread and saves it; each entry point, including
 * reportGridFailure, posts an EventSender to the worker thread. EventSender reads the head event
 * on the UI thread and sends it. On a 2xx reply it removes the head and posts itself again,
 * draining the queue; on failure it counts the attempt and waits for the next post. The
 * constructor posts loadGridResponse first on the single log thread, so eventLog exists before the
 * later log-thread tasks use it.
 */
package com.ixtenix.funnetworks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Fields are public and shared by three threads. The log thread loads the log and times sessions,
 * the worker thread sends, and the UI thread mutates the EventLog.
 */
public final class ReportingAPI {
	
    /**
     * Assigned on the log thread by loadGridResponse and null until that task runs, so users must
     * be queued behind it or run later.
     */
    public EventLog eventLog;
    
    /**
     * Reporting settings read from the "jsonResponse" file. A null reportingId or reportingUrl
     * makes logEvent drop events, and news starts as an empty News so that news.newsId is readable
     * on a fresh instance.
     */
    public static class GridResponse implements NonObfuscatable {
		public String reportingId;
		public String reportingUrl;
		public News news = new News();

		public static class News implements NonObfuscatable {
			public String newsId;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("(\n");
			sb.append("  reportingId = " + reportingId).append(", ");
			sb.append("reportingUrl = " + reportingUrl).append(", ");
			sb.append("newsId = " + news.newsId);
			sb.append("\n)");
			return sb.toString();
		}
    }
    
    public GridResponse gridResponse;
    
    /**
     * Epoch milliseconds stamped by startSession; 0 means no session has started, which
     * parameterString reports as sessionDuration=-1.
     */
    public long sessionStartTime;
    
    public Activity activity;
    
    /**
     * The worker runs EventSender and its blocking HTTP calls, and the log thread runs the load
     * and session tasks; each HandlerThread runs its tasks one at a time in post order.
     */
    public HandlerThread workerThread;
    public Handler workerHandler;
    public HandlerThread logThread;
    public Handler logHandler;

	/**
	 * Must be called on the UI thread. getLooper() blocks until each new thread has its looper, so
	 * both handlers are usable when it returns.
	 */
	public ReportingAPI(final Activity activity_) {
		ThreadUtil.checkMainThread();
		activity = activity_;
		
		workerThread = new HandlerThread("ReportingAPI");
		workerThread.start();
		Looper looper = workerThread.getLooper();
		workerHandler = new Handler(looper);
		
		logThread = new HandlerThread("ReportingAPILogThread");
		logThread.start();
		looper = logThread.getLooper();
		logHandler = new Handler(looper);

		// The stored grid response and event log are loaded first, so events logged right after
		// construction find them.
		loadGridResponse();
	}
	
	public final void loadGridResponse() {
		ThreadUtil.checkMainThread();
		// A missing or unreadable "jsonResponse" gives an empty GridResponse, and an unreadable
		// "reportEventLog" gives a new EventLog.
		logHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					gridResponse = ThreadUtil.readFromFile(activity,
							"jsonResponse", GridResponse.class);
				} catch (IOException e) {
				}
				if (gridResponse == null) {
					gridResponse = new GridResponse();
				}
				try {
					eventLog = ThreadUtil.readFromFile(activity, 
							"reportEventLog", EventLog.class);
				} catch (IOException e) {
					eventLog = new EventLog();
				}
				// A new EventLog has these three fields null, and purgeEvents, parameterString and
				// storeEventLog dereference them, so they are set after every load.
				eventLog.gridResponse = gridResponse;
				eventLog.activity = activity;
				eventLog.report = ReportingAPI.this;
			}
		});
	}
	
	public final void startSession(final boolean isPush) {
		logHandler.post(new Runnable() {
			@Override
			public void run() {
				sessionStartTime = System.currentTimeMillis();
				// The log is changed on the UI thread only (see EventLog).
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						eventLog.setupSession(isPush);
						eventLog.storeEventLog();
					}
				});
				if (workerHandler != null) {
					// Posting an EventSender starts draining the queue. A failed send does not
					// repost itself, so each new session or event is what triggers the next retry.
					workerHandler.post(ReportingAPI.this.new EventSender());
				}
			}
		});
	}
	
	/**
	 * Extra arguments are name, value pairs added to the event URL. The call is queued on the log
	 * thread behind loadGridResponse, so eventLog is set when it runs.
	 */
	public final void logEvent2(final String eventName, final String... a_s) {
		logHandler.post(new Runnable() {
			@Override
			public void run() {
				eventLog.logEvent(eventName, a_s);
				if (workerHandler != null) {
					workerHandler.post(ReportingAPI.this.new EventSender());
				}
			}
		});
	}
	
	public String getNewsId() {
		// Reads the same "prefs" file and "newsId" key that parameterString sends as newsId;
		// returns null if nothing was stored.
		return activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("newsId", null);
	}
	
	public final String getEncodedReportingUrl() {
		// Returns an empty string rather than null when no URL is known; encoding uses the
		// single-argument URLEncoder.encode.
		return gridResponse.reportingUrl == null ? "" : URLEncoder.encode(gridResponse.reportingUrl);
	}
	
	/**
	 * Returns the lowercase hex SHA-1 of the UTF-8 bytes, always 40 characters. Any exception,
	 * including one from null input, is rethrown as a RuntimeException.
	 */
	public static String sha1(String a_value) {
		try {
			final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.reset();
			sha1.update(a_value.getBytes("UTF-8"));
			
	        byte[] digest = sha1.digest();     

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer(); 
	        for (int i=0; i<digest.length; i++)  
	        {
	            String s = Integer.toHexString(0xFF & digest[i]);
	            // A byte below 0x10 gives one hex digit (0x0a gives "a"), so a '0' is put in front
	            // to keep two digits per byte.
	            if (s.length() == 1) {
	            	hexString.append('0');
	            }
	            hexString.append(s);
	        } 
	        return hexString.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Mutates the caller's builder in place. Nothing happens unless a_wasOnline_b is true.
	 */
	public final void reportGridFailure(final boolean a_wasOnline_b, StringBuilder a_description_sb) {
    	if (a_wasOnline_b) {

    		// replace everything but letters and digits with '_' and cut to 200 characters
    		for (int i = 0; i < a_description_sb.length(); i++) {
    			// Each character outside '0'-'9', 'A'-'Z' and 'a'-'z' falls in one of these four
    			// ranges; for example, "Time out: 5s" becomes "Time_out__5s".
    			if (a_description_sb.charAt(i) < '0') {
    				a_description_sb.setCharAt(i, '_');
    			} else if (a_description_sb.charAt(i) > '9' && a_description_sb.charAt(i) < 'A') {
    				a_description_sb.setCharAt(i, '_');
    			} else if (a_description_sb.charAt(i) > 'Z' && a_description_sb.charAt(i) < 'a') {
    				a_description_sb.setCharAt(i, '_');
    			} else if (a_description_sb.charAt(i) > 'z') {
    				a_description_sb.setCharAt(i, '_');
    			}
    		}
    		if (a_description_sb.length() > 200) {
    			a_description_sb.setLength(200);
    		}
    		// 20 % only (base upon device-id)
        	
        	String deviceId = FunNetworks.getDeviceId();
        	// The hash of MAGIC plus the device id fixes the outcome per device. A device whose
        	// value mod 100 is 0 to 19 always logs, the others never do, and a null device id
        	// never logs.
        	boolean logEvent = deviceId != null && Math.abs(sha1(MAGIC + deviceId).hashCode()) % 100 < 20;
        	
        	String url = (logEvent ? "http://api.example/rest/talkingFriends/v1/reporting" : null);
        	if (url != null) {
        		// Unlike logEvent2, this runs on the caller's thread without going through the log
        		// thread, so eventLog must already be loaded.
        		eventLog.logGridFailure(url, a_description_sb.toString());
        		if (workerHandler != null) {
        			workerHandler.post(ReportingAPI.this.new EventSender());
        		}
        	}
    	}
	}
	
	private static final String MAGIC = "f56468NBVte:;uzbdapkmklbn" + "@{@{" + "}56$%#?*$$";
	
	/**
	 * Holds the saved send queue and the session bookkeeping for each reporting id. Its
	 * collections are changed on the UI thread, and the whole object is written to
	 * "reportEventLog" after each change.
	 */
	static public class EventLog implements NonObfuscatable {
		
		public static class Event implements NonObfuscatable {
			
			/**
			 * Key into sessionCounts and sessionIsPush; grid-failure events use "-1".
			 */
			public String reportingID;
			public String event;
			/**
			 * Counts failures. A failure counts only once RETRY_INTERVAL has passed since
			 * lastTimeTried, which starts at 0, so the first failure always counts.
			 */
			public int timesTried;
			public long lastTimeTried;
			/**
			 * Set only for grid-failure events. EventSender sends these first to the URL as built
			 * and then to the result of FunNetworks.resolveHost.
			 */
			public boolean tryBothURLs;
			
			public Event() {
				
			}
			
			public Event(final String reportingID_, final String event_) {
				reportingID = reportingID_;
				event = event_;
			}
			
			@Override
			public String toString() {
				StringBuilder sb = new StringBuilder();
				sb.append("(\n");
				sb.append("  reportingID = " + reportingID).append(", ");
				sb.append("event = " + event).append(", ");
				sb.append("timesTried = " + timesTried).append(", ");
				sb.append("lastTimeTried = " + lastTimeTried);
				sb.append("\n)");
				return sb.toString();
			}
		}
		
		public static final int MAX_EVENTS = 50;
		
		/**
		 * 5 * 60 * 1000 = 300000 ms, the shortest gap between two counted failures of the head
		 * event.
		 */
		private static final long RETRY_INTERVAL = 5 * 60 * 1000;
		/**
		 * On the fifth counted failure timesTried becomes 5, which exceeds this limit, and the
		 * event is dropped.
		 */
		private static final int MAX_TIMES_TRIED = 4;
		
		/**
		 * For each kept reporting id, the number of sessions started while it was kept;
		 * setupSession increments every entry.
		 */
		public HashMap<String, Integer> sessionCounts;
		public HashMap<String, Boolean> sessionIsPush;
		/**
		 * Reporting ids whose session SessionCompleter marked finished; logEvent drops events for
		 * these ids.
		 */
		public HashSet<String> completedSessions;
		public LinkedList<Event> events;
		
		private ReportingAPI report;
    	private GridResponse gridResponse;
		private Activity activity;
		
		public EventLog() {
			sessionCounts = new HashMap<String, Integer>();
			sessionIsPush = new HashMap<String, Boolean>();
			completedSessions = new HashSet<String>();
			events = new LinkedList<Event>();
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("events = " + events).append(", ");
			builder.append("sessionCounts = " + sessionCounts).append(", ");
			builder.append("sessionIsPush = " + sessionIsPush);
			return builder.toString();
		}
		
		/**
		 * Drops events past MAX_TIMES_TRIED. It then keeps session data only for reporting ids
		 * still used by an event or equal to the current one. completedSessions keeps only the
		 * current id and is emptied when that id is null.
		 */
		private void purgeEvents() {
			Set<String> activeReportingIds = new HashSet<String>();
			for (Iterator<Event> it = events.iterator(); it.hasNext(); ) {
				Event event = it.next();
				if (event.timesTried > MAX_TIMES_TRIED) {
					it.remove();
				} else {
					activeReportingIds.add(event.reportingID);
				}
			}
			for (Iterator<Entry<String, Integer>> it = sessionCounts.entrySet()
					.iterator(); it.hasNext();) {
				Entry<String, Integer> entry = it.next();
				if (!activeReportingIds.contains(entry.getKey())
						&& !entry.getKey().equals(gridResponse.reportingId)) {
					it.remove();
				}
			}
			for (Iterator<Entry<String, Boolean>> it = sessionIsPush.entrySet()
					.iterator(); it.hasNext();) {
				Entry<String, Boolean> entry = it.next();
				if (!activeReportingIds.contains(entry.getKey())
						&& !entry.getKey().equals(gridResponse.reportingId)) {
					it.remove();
				}
			}
			for (Iterator<String> it = completedSessions.iterator(); it.hasNext();) {
				String reportingId = it.next();
				if (!reportingId.equals(gridResponse.reportingId)) {
					it.remove();
				}
			}
		}
		
		public void setupSession(boolean isPush) {
			purgeEvents();
			
			// Starting values are put in only if absent, so an id that comes back keeps its first
			// push flag.
			if (gridResponse.reportingId != null) {
				if (sessionCounts.get(gridResponse.reportingId) == null) {
					sessionCounts.put(gridResponse.reportingId, 0);
				}
				if (sessionIsPush.get(gridResponse.reportingId) == null) {
					sessionIsPush.put(gridResponse.reportingId, isPush);
				}
			}
			// Every kept id counts the new session. For example, an absent current id "A" goes
			// from 0 to 1, while an older id "B" that still has queued events goes from 3 to 4.
			for (Entry<String, Integer> entry : sessionCounts.entrySet()) {
				entry.setValue(entry.getValue().intValue() + 1);
			}

			storeEventLog();
		}
		
		private String parameterString() {
			return parameterString(null);
		}
        
		/**
		 * reportingId_ overrides only the reportingId parameter; rp and sessions always come from
		 * the current gridResponse.reportingId.
		 */
		private String parameterString(String reportingId_) {
			SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			long newsDownloaded = prefs.getLong("newsDownloaded", 0);
			// -1 when "newsDownloaded" is unset (0); otherwise the milliseconds since that stamp.
			long cacheDuration = newsDownloaded != 0 ? System.currentTimeMillis() - newsDownloaded : -1;
			
			StringBuilder sb = new StringBuilder();
			sb.append("/?");
			sb.append("reportingId=").append(reportingId_ == null ? gridResponse.reportingId : reportingId_);
			sb.append("&rts=").append(System.currentTimeMillis());
			sb.append(FunNetworks.isUseUid() ? "&uid=" : "&udid=").append(FunNetworks.getDeviceId());
			sb.append("&appId=").append(FunNetworks.getAppName());
			sb.append("&appVersion=").append(FunNetworks.getAppVersion());
			sb.append("&newsId=").append(prefs.getString("newsId", null));
			sb.append("&wifi=").append(ThreadUtil.isWifiConnected(activity));
			// true when either su path exists on the device.
			sb.append("&jb=").append(new File("/system/bin/su").exists() || new File("/system/xbin/su").exists());

			sb.append("&rp=").append(sessionIsPush.get(gridResponse.reportingId));
            sb.append("&sessions=").append(sessionCounts.get(gridResponse.reportingId));
            sb.append("&sessionDuration=").append(report.sessionStartTime == 0 ? -1 : System.currentTimeMillis() - report.sessionStartTime);
            sb.append("&cacheDuration=").append(cacheDuration);

            return sb.toString();
		}
		
		/**
		 * The body runs on the UI thread, so the event is queued and saved after the caller has
		 * returned.
		 */
		public void logGridFailure(final String baseUrl_, final String description_) {
	    	activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// New events are refused once the list holds more than MAX_EVENTS entries.
					if (events.size() <= MAX_EVENTS) {
						StringBuilder sb = new StringBuilder(baseUrl_);
						sb.append("/android");
						sb.append("/grid-download-failed-v2");
						sb.append(parameterString("-1"));
						sb.append("&desc=").append(description_);
						Event event = new Event("-1", sb.toString());
						event.tryBothURLs = true;
						events.add(event);
						storeEventLog();
					}
				}
			});
		}
		
		public void logEvent(final String eventName_, final String... a_s) {
	    	activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Events are dropped without being queued when no reporting id or URL is known
					// or the session was completed.
					if (gridResponse.reportingId == null
							|| gridResponse.reportingUrl == null
							|| completedSessions.contains(gridResponse.reportingId)) {
						return;
					}
					if (events.size() <= MAX_EVENTS) {
						StringBuilder sb = new StringBuilder(gridResponse.reportingUrl);
			            sb.append("/android").append("/").append(eventName_);
			            sb.append(parameterString());
			            if (a_s != null) {
			                // Entries are read as name, value pairs, and a trailing unpaired entry
			                // is ignored; for example, {"a","1","b"} adds only "&a=1".
			                for (int i = 0; i < a_s.length / 2; i++) {
			                    sb.append("&").append(a_s[i * 2])
			                            .append("=").append(a_s[i * 2 + 1]);
			                }
			            }
			            events.add(new Event(gridResponse.reportingId, sb.toString()));
			            storeEventLog();
					}
				}
			});
        }
		
		/**
		 * Always posts to the UI thread, even when already on it, so the write follows any queued
		 * changes. Serialize and write failures are ignored, and the in-memory log stays as it is.
		 */
		void storeEventLog() {
	    	activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
	        		try {
	        			String data = ThreadUtil.serialize(EventLog.this);
		        		try {
		        			ThreadUtil.writeFile(activity, "reportEventLog", data);
		        		} catch (IOException e) {
		        		}
					} catch (IOException e) {
					}
				}
			});
		}
		
		/**
		 * head, removeHead, incAndRemoveHeadMaybe and getSessionCount require the UI thread;
		 * EventSender reaches them through runOnUiThread.
		 */
		Event head() {
			ThreadUtil.checkMainThread();
			return events.isEmpty() ? null : events.get(0);
		}
		
		void removeHead() {
			ThreadUtil.checkMainThread();
			if (!events.isEmpty()) {
				events.remove(0);
				storeEventLog();
			}
		}
		
		void incAndRemoveHeadMaybe() {
			ThreadUtil.checkMainThread();
			if (!events.isEmpty()) {
				long currentTime = System.currentTimeMillis();
				// Example: a failure at minute 0 counts because lastTimeTried was 0. A failure at
				// minute 2 is not counted, and one at minute 5 or later counts again.
				if (currentTime - events.get(0).lastTimeTried >= RETRY_INTERVAL) {
					if (++events.get(0).timesTried > MAX_TIMES_TRIED) {
						removeHead();
					} else {
						events.get(0).lastTimeTried = currentTime;
						storeEventLog();
					}
				}
			}
		}
		
		public int getSessionCount(String reportingId_) {
			ThreadUtil.checkMainThread();
			// Returns -1 when the id has no count, as with grid-failure events unless "-1" is the
			// current reporting id.
			return sessionCounts.get(reportingId_) == null ? -1 : sessionCounts.get(reportingId_).intValue();
		}
	}
	
	final class EventSender implements Runnable {
		@Override
		public void run() {
			// When offline, nothing is sent and the queue is left unchanged; the next post tries
			// again.
			if (ThreadUtil.isOnline(activity)) {
				final class Holder {
					EventLog.Event event;
					int count;
				}
				final Holder holder = new Holder();
				// read the head event on the UI thread and wait for it here
				synchronized (holder) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							synchronized (holder) {
								try {
									holder.event = eventLog.head();
									if (holder.event != null) {
										holder.count = eventLog.getSessionCount(holder.event.reportingID);
									}
								} finally {
									holder.notify();
								}
							}
						}
					});
					try {
						holder.wait();
					} catch (InterruptedException e) {
					}
				}
				EventLog.Event event = holder.event;
				int count = holder.count;
				
				if (event != null) {
					
					// The session count is read at send time, so the event reports the count that
					// is current when it is finally sent.
					String eventString = event.event + "&currentSession=" + count;					
					
					List<String> urls = new ArrayList<String>();
					
					if (event.tryBothURLs) {
						urls.add(eventString);
						urls.add(FunNetworks.resolveHost(eventString, true));
					} else {
						urls.add(FunNetworks.resolveHostForContext(eventString, activity));
					}
					
					boolean ok = false;
					// Each URL gets a new client. A 2xx status ends the loop, while any other
					// status or any exception moves on to the next URL.
					for (String url : urls) {
						try {
							HttpClient httpClient = new DefaultHttpClient();
							try {
			                    HttpUriRequest request = new HttpGet(url);
			                    request.setHeader("User-Agent", FunNetworks.getClientId());
			        			StatusLine statusLine = httpClient.execute(request).getStatusLine();
			        			ok = statusLine.getStatusCode() >= 200 && statusLine.getStatusCode() < 300;
			        			if (ok) {
			        				break;
			        			}
							} finally {
								httpClient.getConnectionManager().shutdown();
			                }
						} catch (Throwable e) {
						}
					}
					
					if (ok) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// On success the head is removed and another EventSender is
								// posted, so the queue drains one event per round.
								if (workerHandler != null) {
									eventLog.removeHead();
		        					workerHandler.post(ReportingAPI.this.new EventSender());
		        				}
							}
						});
					} else {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// On failure nothing is reposted; the event stays at the head
								// until a later post retries it.
								eventLog.incAndRemoveHeadMaybe();
							}
						});
					}
				}
			}
		}
	}
}
