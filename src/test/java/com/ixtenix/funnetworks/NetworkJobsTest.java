/*
 * Drives the whole game under Robolectric against a local BackendServer and checks each network
 * job end to end, from the first settings download to push messages and reminders. Each test first
 * seeds shared preferences or files, for example with returningPlayer or a prepared zip or log. It
 * then launches Main through GameHost and advances the looper clock with run and runUntil until a
 * condition holds. Finally it asserts on the requests the server logged, on stored preferences and
 * files, and on the activities, services, dialogs and notifications Robolectric recorded.
 * HostWebView makes page loads finish at once, so page() shows which address an overlay opened.
 */
package com.ixtenix.funnetworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import com.ixtenix.funnetworks.util.ThreadUtil;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingpierre.C2DMReceiver;
import com.ixtenix.talkingpierre.GameHost;
import com.ixtenix.talkingpierre.HostAudio;
import com.ixtenix.talkingpierre.HostSurface;
import com.ixtenix.talkingpierre.Main;
import com.ixtenix.talkingpierre.R;
import com.ixtenix.talkingpierre.activity.Preferences;

/** The network jobs, driven from the running game against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class, HostWebView.class })
public class NetworkJobsTest {

	// The game's package name; it prefixes the default preferences file and appears in the request
	// paths and broadcast targets the tests check.
	static final String PKG = "com.ixtenix.talkingpierre";
	// Used to seed preferences and files before any activity exists and to send broadcasts to the
	// game's receivers.
	Application app = RuntimeEnvironment.getApplication();
	// A new server starts before each test; each entry in its requests list begins with the method
	// and path, which saw and find match on.
	BackendServer server;
	GameHost host = new GameHost();
	Main main;

	@Before
	public void startServer() throws Exception {
		// The server starts before launch because the app asks for its settings as soon as it
		// starts.
		server = BackendServer.start(app);
	}

	@After
	public void stopServer() {
		// controller is null when a test never launched, and the activity may already be
		// destroyed, so the lifecycle is only driven when there is a live activity; it ends before
		// the server stops.
		if (host.controller != null && !host.controller.get().isDestroyed()) {
			host.controller.pause().stop().destroy();
		}
		server.stop();
	}

	/** A player who answered the start prompts (push: no, child mode: no) and installed the game earlier; no news. */
	void returningPlayer() {
		// Leaves the news switched off so no news overlay covers the HUD, unless a test turns it
		// back on.
		server.news = false;
		// PKG + "_preferences" is the default preferences file; commit writes at once, so the
		// answers are in place before launch reads them.
		app.getSharedPreferences(PKG + "_preferences", 0).edit().putBoolean("notifications", false).putBoolean("childMode", false).commit();
		// askedNotifications keeps the push prompt from opening, and with newsFreshInstall false
		// the player counts as one who installed earlier.
		app.getSharedPreferences("prefs", 0).edit().putBoolean("askedNotifications", true).putBoolean("newsFreshInstall", false).commit();
	}

	/** Launches and waits until the grid icon is on the HUD. */
	Main launchWithGrid() throws Exception {
		main = host.launch();
		View button = main.findViewById(R.id.gridButton);
		// A width above zero means layout has run, and firstStartTs shows the start-up work has
		// recorded the first start; up to 15 seconds of looper time may pass.
		host.runUntil(15000, () -> button.isShown() && button.getWidth() > 0 && main.getSharedPreferences("prefs", 0).contains("firstStartTs"));
		// Half a second more lets work queued during the start run before the test acts.
		host.run(500);
		return main;
	}

	static String page(WebView view) {
		// Shadow.extract returns the HostWebView that @Config installs for every WebView; the
		// result is null until a page other than a script has loaded.
		return ((HostWebView) org.robolectric.shadow.api.Shadow.extract(view)).page;
	}

	void pauseAndResume() throws Exception {
		// Going to the background and back brings on the work the app does on resume, such as
		// reloading the news page and sending the resume report.
		host.controller.pause();
		host.run(300);
		host.controller.resume();
	}

	/** A touch on a view of a dialog (or any window): down and up at its centre. */
	static void touchIn(View view) {
		// Both events share the down time t, and the up event comes 50 ms later; x and y are local
		// to the view, so each event lands at its centre.
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	Dialog shownDialog() {
		// Only the dialog Robolectric created last is looked at: an older dialog still showing
		// behind it is not returned, and a dismissed one gives null.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void startDownloadsTheSettingsAndShowsTheGridIcon() throws Exception {
		returningPlayer();
		launchWithGrid();
		// find gives a logged request that begins with this text, or null; the full request list
		// is the failure message, so a missing call shows what was sent instead.
		String grid = server.find("POST /rest/talkingFriends/v2/Android/?appname=" + PKG);
		assertNotNull(server.requests.toString(), grid);
		// The settings request must carry an ia= field.
		assertTrue(grid, grid.contains(" ia="));
		// The grid page address and the reporting address from the server's answer are stored as
		// served, on the server's own base.
		assertEquals(server.base + "/grid/index.html?g=1", main.getSharedPreferences("prefs", 0).getString("gridHtmlUrl", null));
		assertEquals(server.base + "/report", main.getSharedPreferences("prefs", 0).getString("reportingUrl", null));
		// The saved settings name the icon file; the icon is fetched from the server and placed on
		// the grid button.
		assertTrue(ThreadUtil.readFile(main, "gridData").contains("icon60.png"));
		assertTrue(ThreadUtil.readFile(main, "jsonResponse").contains("activeEventGroups"));
		assertTrue(server.saw("GET /img/icon60.png"));
		assertNotNull(((ImageView) main.findViewById(R.id.gridButton)).getDrawable());
	}

	@Test
	public void gridAndShopButtonsOpenTheirOverlays() throws Exception {
		returningPlayer();
		launchWithGrid();
		// The store button is shown later than the grid icon, so it is waited for on its own.
		host.runUntil(5000, () -> main.findViewById(R.id.buttonStore).getVisibility() == View.VISIBLE);
		host.tap(main.findViewById(R.id.gridButton), 50);
		host.runUntil(3000, () -> main.findViewById(R.id.gridLayout).getVisibility() == View.VISIBLE);
		WebView page = (WebView) main.findViewById(AppResources.Id.gridWebView);
		// The stored address already has the query g=1, so the app joins its own parameters with
		// &.
		assertTrue(page(page).startsWith(server.base + "/grid/index.html?g=1&"));
		host.tap(main.findViewById(AppResources.Id.closeGridHtml), 50);
		// Closing takes effect inside the tap, with no time run.
		assertEquals(View.GONE, main.findViewById(R.id.gridLayout).getVisibility());
		host.tap(main.findViewById(R.id.buttonStore), 50);
		// The shop uses the same layout and web view as the grid; only the page address differs.
		host.runUntil(3000, () -> main.findViewById(R.id.gridLayout).getVisibility() == View.VISIBLE);
		page = (WebView) main.findViewById(AppResources.Id.gridWebView);
		assertTrue(page(page).startsWith(server.base + "/shop/index.html?s=1&"));
	}

	@Test
	public void aLinkInTheGridPageOpensThroughUriOpener() throws Exception {
		returningPlayer();
		launchWithGrid();
		host.tap(main.findViewById(R.id.gridButton), 50);
		host.runUntil(3000, () -> main.findViewById(R.id.gridLayout).getVisibility() == View.VISIBLE);
		WebView page = (WebView) main.findViewById(AppResources.Id.gridWebView);
		String link = "o7urlhttp://127.0.0.1:" + server.base.substring(server.base.lastIndexOf(':') + 1)
				+ "/click?redirectUrl=http%3A%2F%2Fstore.example%2Fgame";
		// Calls the client as the page would when a link is followed, without loading any page.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
		host.runUntil(5000, () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(server.base + "/click?redirectUrl=http%3A%2F%2Fstore.example%2Fgame", opened.getDataString());
		// The click address is also fetched from the server, and the grid closes once the link
		// opens.
		assertTrue(server.saw("GET /click?redirectUrl="));
		assertEquals(View.GONE, main.findViewById(R.id.gridLayout).getVisibility());
	}

	@Test
	public void aLinkWithoutAHostOpensToo() throws Exception {
		returningPlayer();
		launchWithGrid();
		// A mailto URI has no host; it still opens as an activity with its data unchanged, and no
		// dialog is shown.
		com.ixtenix.funnetworks.util.UriOpener.openUri(main, Uri.parse("mailto:pierre@example.com"));
		host.runUntil(5000, () -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("mailto:pierre@example.com", shadowOf(main).getNextStartedActivity().getDataString());
		assertNull(shownDialog());
	}

	@Test
	public void newsWhosePageFailsItsHashLoadsFromTheServer() throws Exception {
		returningPlayer();
		server.news = true;
		// A zip already sits in the download folder under the news page's SHA-1 name, but its page
		// has other content, so its hash cannot match.
		File zip = new File(ThreadUtil.getStorageDir(app), "html/download/" + server.newsSha1 + ".zip");
		// The download folder may not exist yet in a fresh storage dir.
		zip.getParentFile().mkdirs();
		java.nio.file.Files.write(zip.toPath(), BackendServer.zip("index.html", "<html><body>other</body></html>".getBytes("UTF-8")));
		launchWithGrid();
		// The overlay's web view is created late, so both it and its first page are waited for.
		host.runUntil(10000, () -> main.newsOverlay.webView != null && page(main.newsOverlay.webView) != null);
		String url = page(main.newsOverlay.webView);
		// Since the cached page failed its check, the news loads from the server's address and not
		// from a file.
		assertTrue(url, url.startsWith(server.base + "/news/index.html?n=1&rp="));
	}

	@Test
	public void newsOverlayShowsAtStartOrResumeOnce() throws Exception {
		returningPlayer();
		server.news = true;
		launchWithGrid();
		// The start and each resume reload the page; the overlay opens at the first of them where
		// the page has loaded before the scene's next frame.
		View news = main.findViewById(R.id.newsLayout);
		// At most five resumes are tried, each with 1.5 seconds run after it; the loop stops as
		// soon as the overlay is visible.
		for (int resumes = 0; resumes < 5 && news.getVisibility() != View.VISIBLE; resumes++) {
			pauseAndResume();
			host.run(1500);
		}
		assertEquals(View.VISIBLE, news.getVisibility());
		// The page comes from the news zip, named by the SHA-1 of its page.
		assertTrue(server.saw("GET /news/" + server.newsSha1 + ".zip"));
		String url = page(main.newsOverlay.webView);
		// The page loads from the folder the zip was extracted to, with n=1, rp= and requestTs=
		// added to its query.
		assertTrue(url, url.startsWith("file://") && url.contains("html/extract/index.html?n=1&rp=") && url.contains("&requestTs="));
		// The shown flag is what keeps the same news from opening again on the next resume.
		assertTrue(main.getSharedPreferences("prefs", 0).getBoolean("shown", false));
		host.tap(main.findViewById(AppResources.Id.closeNewsHtml), 50);
		assertEquals(View.GONE, news.getVisibility());
		// Each news shows once.
		pauseAndResume();
		host.run(1500);
		assertEquals(View.GONE, news.getVisibility());
	}

	@Test
	public void reportsAndEventsReachTheServerAndAreKeptOnFailure() throws Exception {
		returningPlayer();
		// The last session ended ten minutes ago and left one event unsent.
		long now = System.currentTimeMillis();
		// The last session started 20 minutes ago (1200000 ms) and ended 10 minutes ago (600000
		// ms).
		app.getSharedPreferences("prefsEventTrackerKey", 0).edit().putLong("prefsSessionStartKey", now - 1200000)
				.putLong("prefsSessionEndKey", now - 600000).commit();
		// One event from that session is left unsent in the event log file.
		ThreadUtil.writeFile(app, "EventTrackerLog", "[{\"seqNum\":0,\"eid\":\"earlier\",\"gid\":\"session\"}]");
		// Every report request now gets a 500 answer, so each report fails and stays queued.
		server.reportStatus = 500;
		launchWithGrid();
		// The unsent events are posted soon after start, then a resume sends a report.
		host.runUntil(5000, () -> server.saw("POST /rest/data/1/events/?s="));
		pauseAndResume();
		host.runUntil(5000, () -> server.saw("GET /report/android/"));
		host.run(300);
		// The first report failed and stays queued at the head; the log keeps it.
		String first = server.find("GET /report/android/").split("[?]")[0].substring(4);
		assertTrue(first, read("reportEventLog").contains(first));
		assertTrue(ThreadUtil.readFile(main, "EventTrackerLog").contains("earlier"));
		// Back ten minutes later (a new session), the server answering again: both logs are sent.
		server.reportStatus = 200;
		host.controller.pause();
		now = System.currentTimeMillis();
		// A fresh start 15 minutes ago that ended 10 minutes ago makes the coming resume count as
		// a new session.
		main.getSharedPreferences("prefsEventTrackerKey", 0).edit().putLong("prefsSessionStartKey", now - 900000)
				.putLong("prefsSessionEndKey", now - 600000).commit();
		host.controller.resume();
		host.runUntil(5000, () -> server.saw("GET /report/android/resume/"));
		// The queued first report must be sent again, so at least two requests for its path
		// appear.
		assertTrue(server.requests.stream().filter(r -> r.startsWith("GET " + first)).count() >= 2);
		host.runUntil(5000, () -> server.requests.stream().filter(r -> r.startsWith("POST /rest/data/1/events/")).count() >= 2);
		// reduce keeps the last matching request, which must carry both the old event and the new
		// session's event.
		String events = server.requests.stream().filter(r -> r.startsWith("POST /rest/data/1/events/")).reduce((x, y) -> y).get();
		assertTrue(events, events.contains("\"earlier\"") && events.contains("\"new-session\""));
		// Both log files must be emptied of what was sent; read returns "" for a missing file.
		host.runUntil(5000, () -> !read("reportEventLog").contains("/android/") && !read("EventTrackerLog").contains("earlier"));
	}

	String read(String file) {
		try {
			String text = ThreadUtil.readFile(main, file);
			// A missing file reads as "", so contains checks work on it.
			return text == null ? "" : text;
		} catch (java.io.IOException e) {
			// The checked exception is turned into an error because runUntil conditions are
			// lambdas that cannot throw it.
			throw new AssertionError(e);
		}
	}

	@Test
	public void videoGalleryOverlayShowsTheSyncedPage() throws Exception {
		returningPlayer();
		launchWithGrid();
		File extract = new File(ThreadUtil.getStorageDir(main), "vghtml/extract");
		// Syncing the video gallery extracts a zip named by its SHA-1 and saves the video list as
		// data.json beside its page.
		host.runUntil(8000, () -> new File(extract, "data.json").exists() && new File(extract, "index.html").exists());
		assertTrue(server.saw("GET /vg/" + server.gallerySha1 + ".zip"));
		assertTrue(server.saw("GET /rest/video-gallery/v1/videos/?appId=" + PKG));
		// The gallery button only appears after a resume that follows the sync.
		pauseAndResume();
		View button = main.findViewById(R.id.videoSharingGalleryButton);
		host.runUntil(5000, () -> button.isShown() && button.getWidth() > 0);
		host.tap(button, 50);
		host.runUntil(3000, () -> main.findViewById(AppResources.Id.videoGalleryWebView) != null);
		WebView page = (WebView) main.findViewById(AppResources.Id.videoGalleryWebView);
		// The substring ends just after "?lc=" (four characters); without that marker indexOf
		// gives -1, the substring is "fil" and the check fails.
		assertEquals("file://" + new File(extract, "index.html").getAbsolutePath() + "?lc=", page(page).substring(0, page(page).indexOf("?lc=") + 4));
	}

	@Test
	public void fiveStarsOpenTheStoreLink() throws Exception {
		returningPlayer();
		// Two earlier sessions are stored before launch; the taps on the centre zone below then
		// bring up the rate dialog within three tries.
		app.getSharedPreferences(PKG + "_preferences", 0).edit().putInt("numOfAppSessions", 2).commit();
		launchWithGrid();
		for (int i = 0; i < 3 && shownDialog() == null; i++) {
			host.tap(main.viewModule.ingredients.centerZone, 50);
			host.run(2500);
		}
		Dialog rate = shownDialog();
		assertNotNull(rate);
		View stars = rate.findViewById(AppResources.Id.rateMainStarLayout);
		host.runUntil(2000, () -> stars.getWidth() > 0);
		long t = SystemClock.uptimeMillis();
		// 95% of the width lands near the right end of the star row, which the test counts as five
		// stars.
		float x = stars.getWidth() * 0.95f, y = stars.getHeight() / 2f;
		stars.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		stars.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// After the rating is sent, the dialog shows its good-rating layout, and its button opens
		// the store link and closes the dialog.
		touchIn(rate.findViewById(AppResources.Id.rateMainButton));
		assertEquals(View.VISIBLE, rate.findViewById(AppResources.Id.rateGoodRatingLayout).getVisibility());
		touchIn(rate.findViewById(AppResources.Id.rateGoodRatingButton));
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals("market://details?id=rated", store.getDataString());
		assertFalse(rate.isShowing());
		assertTrue(main.getSharedPreferences("prefs", 0).getBoolean("rateDialogRated", false));
	}

	@Test
	public void pushPromptRegistersAndAMessageNotifies() throws Exception {
		// No returningPlayer here, so the push prompt opens by itself during the first eight
		// seconds.
		launchWithGrid();
		host.runUntil(8000, () -> shownDialog() != null);
		Dialog prompt = shownDialog();
		// The neutral button turns notifications on and starts a registration request carrying the
		// sender id.
		touchIn(prompt.findViewById(AppResources.Id.o7DialogButtonNeutral));
		assertTrue(main.getSharedPreferences(PKG + "_preferences", 0).getBoolean("notifications", false));
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals(C2DMReceiver.SENDER_ID, register.getStringExtra("sender"));
		// The push service answers with a registration id, then delivers a message.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(PKG).setPackage(PKG).putExtra("registration_id", "reg-1"));
		runService();
		host.runUntil(5000, () -> server.saw("GET /push/register?appname=" + PKG + "&pt=reg-1"));
		// actionTs is sent as a string; the notification's intent carries it as a long, as the
		// check on the second message shows.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(PKG).setPackage(PKG)
				.putExtra("title", "T").putExtra("short", "Come back").putExtra("long", "The parrot misses you")
				.putExtra("action", "first").putExtra("actionTs", "100"));
		runService();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.runUntil(5000, () -> shadowOf(manager).getAllNotifications().size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// The notification shows the message's long text.
		assertEquals("The parrot misses you", shadowOf(notification).getContentText().toString());
		assertTrue(main.getSharedPreferences("prefs", 0).getBoolean("gotNotification", false));
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// Tapping the notification opens Main, marked as launched through a notification.
		assertEquals(Main.class.getName(), open.getComponent().getClassName());
		assertTrue(open.hasExtra("launchedViaNotification"));
		// A second message: its notification, tapped, opens the game with its own extras.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(PKG).setPackage(PKG)
				.putExtra("title", "T").putExtra("short", "News").putExtra("long", "A new video")
				.putExtra("action", "second").putExtra("actionTs", "200"));
		runService();
		// Only the first notification in the list is checked, so the second message must leave its
		// text there.
		host.runUntil(5000, () -> "A new video".equals(String.valueOf(shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText())));
		// Clearing earlier starts makes the next started activity the one sent by the
		// notification's intent.
		shadowOf(app).clearNextStartedActivities();
		shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
		open = shadowOf(app).getNextStartedActivity();
		assertEquals("second", open.getStringExtra("action"));
		assertEquals(200L, open.getLongExtra("actionTs", 0));
		// Unregistered by the push service: the server is told to forget this device.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(PKG).setPackage(PKG).putExtra("unregistered", PKG));
		runService();
		host.runUntil(5000, () -> server.saw("GET /rest/talkingFriends/v1/push-notification/delete/" + PKG + "/"));
	}

	/** Runs the service start the last broadcast asked for, as the system would. */
	void runService() throws Exception {
		// The broadcast is delivered first; the receiver records the service start and does not
		// run it.
		host.run(100);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(C2DMReceiver.class.getName(), start.getComponent().getClassName());
		// Runs the recorded start with flags 0 and start id 1, then gives the service's work 200
		// ms.
		Robolectric.buildService(C2DMReceiver.class, start).create().startCommand(0, 1);
		host.run(200);
	}

	@Test
	public void remindersAreScheduledShownAndRestoredAfterReboot() throws Exception {
		returningPlayer();
		launchWithGrid();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Launch schedules ten reminder alarms and stores each one's text under reminder plus its
		// id.
		assertEquals(10, shadowOf(alarms).getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm first = shadowOf(alarms).getNextScheduledAlarm();
		String text = app.getSharedPreferences("prefs", 0).getString("reminder0", null);
		assertNotNull(text);
		// The alarm goes off: its broadcast reaches LocalReminder, which shows the notification.
		Intent fired = shadowOf(first.operation).getSavedIntent();
		app.sendBroadcast(fired);
		host.run(100);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		// The intent's id extra chooses which stored text is expected; a missing extra looks up
		// reminder-1, which is absent, so the check fails.
		assertEquals(app.getSharedPreferences("prefs", 0).getString("reminder" + fired.getIntExtra("id", -1), null),
				shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString());
		// Notifications go to the messages channel, whose sound is the game's raw notification
		// resource.
		assertEquals(Uri.parse("android.resource://" + PKG + "/" + R.raw.tf_notification), manager.getNotificationChannel("messages").getSound());
		// A reboot drops alarms; the boot broadcast sets them again at their stored times.
		long time = first.triggerAtTime;
		// Cancelling every alarm plays the part of the reboot.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			alarms.cancel(alarm.operation);
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(PKG));
		host.run(100);
		assertEquals(10, shadowOf(alarms).getScheduledAlarms().size());
		// The earliest alarm returns at the same trigger time, so times are read from storage and
		// not counted from now.
		assertEquals(time, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void installReferrerIsKept() throws Exception {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(PKG).putExtra("referrer", "utm_source=test"));
		// No activity is launched, so the main looper is idled to deliver the broadcast.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("utm_source=test", app.getSharedPreferences("prefs", 0).getString("referrer", null));
	}

	@Test
	public void updatePromptOpensTheUpdateLink() throws Exception {
		returningPlayer();
		// A JSON fragment added to the settings answer; its trailing comma lets it stand before
		// the other fields.
		server.extraGrid = "\"updateUrl\":\"market://details?id=" + PKG + "\",";
		launchWithGrid();
		pauseAndResume();
		// The update prompt is a view somewhere in the window's tree, shown after a resume.
		host.runUntil(5000, () -> find(main.getWindow().getDecorView(), com.ixtenix.funnetworks.ui.UpdateAppView.class) != null);
		View prompt = find(main.getWindow().getDecorView(), com.ixtenix.funnetworks.ui.UpdateAppView.class);
		host.runUntil(5000, () -> prompt.isShown());
		host.tap(prompt, 50);
		Intent update = shadowOf(main).getNextStartedActivity();
		assertEquals("market://details?id=" + PKG, update.getDataString());
		// Opening the update link also finishes the game.
		assertTrue(main.isFinishing());
	}

	@Test
	public void preferencesOpenFromTheMenuAndEachDoesItsJob() throws Exception {
		returningPlayer();
		launchWithGrid();
		// The menu key: the activity fills the options menu and the player picks its one item.
		Menu menu = new org.robolectric.fakes.RoboMenu(main);
		// Both calls must return true for the options menu to show; the first item opens
		// Preferences.
		assertTrue(main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu) && main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu));
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), open.getComponent().getClassName());
		// The Preferences activity is built from the started intent, and its debug category is
		// absent.
		Preferences screen = Robolectric.buildActivity(Preferences.class, open).setup().get();
		assertNull(screen.findPreference("debugCategory"));
		// Notifications on: a registration request to the push service; off: an unregistration.
		click(screen, "notifications");
		assertTrue(((CheckBoxPreference) screen.findPreference("notifications")).isChecked());
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
		click(screen, "notifications");
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
		// Clear data: the stored sign-ins are removed and the toast tells so.
		app.getSharedPreferences("prefs", 0).edit().putString("youtubeUsername", "u").putString("renrenAccessToken", "t").commit();
		click(screen, "clearData");
		assertFalse(app.getSharedPreferences("prefs", 0).contains("youtubeUsername"));
		assertFalse(app.getSharedPreferences("prefs", 0).contains("renrenAccessToken"));
		assertEquals(app.getString(R.string.clear_toast), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Daily reminder: checking it enables the time preference.
		click(screen, "dailyReminder");
		// The time preference depends on the daily reminder being checked.
		assertTrue(screen.findPreference("dailyReminderTime").isEnabled());
	}

	// Searches depth first, checking a view before its children, and returns the first match,
	// which may be the view itself; null if none.
	static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A tap on the preference's row in the list. */
	static void click(Preferences screen, String key) {
		PreferenceScreen root = screen.getPreferenceScreen();
		ListAdapter adapter = root.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == screen.findPreference(key)) {
				screen.getListView().performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("no row for " + key);
	}
}
