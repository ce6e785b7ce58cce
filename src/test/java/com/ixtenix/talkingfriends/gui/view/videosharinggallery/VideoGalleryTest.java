/*
 * Drives the video gallery end to end through GameHost. A local HttpServer stands in for the
 * backend: it logs every request in requests and serves PNG thumbnails, while lists written to app
 * files before launch seed VideoGalleryStore. The first test plays, rates, reports and closes
 * through taps, then checks the views and the requests that reached the server. The second checks
 * the store's filtering and de-duplication directly. Each test must assign server, because stop()
 * stops it after every test, then ends the player and restores the time zone.
 */
package com.ixtenix.talkingfriends.gui.view.videosharinggallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import com.ixtenix.funnetworks.util.ThreadUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.Player;
import com.ixtenix.talkingpierre.GameHost;
import com.ixtenix.talkingpierre.HostAudio;
import com.ixtenix.talkingpierre.HostSurface;
import com.ixtenix.talkingpierre.Main;
import com.ixtenix.talkingpierre.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class VideoGalleryTest {

	// A fresh GameHost per test, since JUnit builds a new instance of the class for each test
	// method.
	final GameHost host = new GameHost();
	Main main;

	// The server's handler thread writes this list while find reads it on the test thread, hence a
	// copy-on-write list.
	final List<String> requests = new CopyOnWriteArrayList<>();
	HttpServer server;
	// Captured when the instance is built, before halfHourZone runs, so stop can put the original
	// zone back.
	final TimeZone zone = TimeZone.getDefault();

	/** The device's clock is set to a zone half an hour off the hour. */
	@Before
	public void halfHourZone() {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
	}

	@After
	public void stop() {
		server.stop(0);
		Player.end(host);
		TimeZone.setDefault(zone);
	}

	// Logs method, URI and body as one string, then answers: any path under /img/ gets a freshly
	// encoded 32x24 PNG, and everything else an empty body.
	void answer(HttpExchange exchange) throws IOException {
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
				+ new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
		byte[] out = new byte[0];
		if (exchange.getRequestURI().getPath().startsWith("/img/")) {
			Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			out = png.toByteArray();
		}
		// Status 200 for the video REST paths or whenever there is a body, 404 otherwise; a length
		// of -1 tells HttpServer that no body follows.
		exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/rest/talkingFriends/v1/video") || out.length > 0 ? 200 : 404,
				out.length == 0 ? -1 : out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	// Returns the first logged request containing the text, or null, so callers can poll on it.
	String find(String text) {
		for (String request : requests) {
			if (request.contains(text)) {
				return request;
			}
		}
		return null;
	}

	// Builds one video's JSON with a 75 s duration and a thumbnail under base; only v1 carries
	// promo fields, and the first test expects a promo dialog after playing v1.
	static String video(String id, String base) {
		return "{\"videoId\":\"" + id + "\",\"title\":\"Title " + id + "\",\"author\":\"a\",\"thumbsUpCount\":3,\"viewCount\":1234,"
				+ "\"duration\":75,\"thumbnailUrl\":\"" + base + "/img/" + id + ".png\""
				+ (id.equals("v1") ? ",\"promoUrl\":\"http://127.0.0.1:9/promo\",\"promoText\":\"More?\"}" : "}");
	}

	// Measures and lays out the list at an exact 480x800 so it creates its row views; without
	// layout, getChildAt would give no rows to inspect.
	ListView laidOut(int id) {
		ListView list = (ListView) main.findViewById(id);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	@Test
	public void galleryButtonOpensTabsThatPlayRateAndReportAndClosingSendsTheRatings() throws Exception {
		// The lists an earlier session kept; the backend stand-in serves the thumbnails and takes the ratings.
		Context app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, which is read back below to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The backendUrl preference points the app at the local server, so the thumbnail and
		// report requests land in requests.
		app.getSharedPreferences("prefs", 0).edit().putString("backendUrl", base).commit();
		ThreadUtil.writeFile(app, "topGalleryList", "[" + video("v1", base) + "," + video("v2", base) + "]");
		ThreadUtil.writeFile(app, "newGalleryList", "[" + video("v3", base) + "]");
		main = host.launch();
		View button = main.findViewById(R.id.videoSharingGalleryButton);
		// Waits for the first engine frame and for the store to finish loading the stored lists
		// before the gallery button is checked.
		host.runUntil(10000, () -> host.framesDrawn() > 0 && VideoGalleryStore.getInstance().loaded);
		host.run(500);
		assertEquals(View.VISIBLE, button.getVisibility());
		host.tap(button, 50);
		host.run(300);
		ViewGroup container = (ViewGroup) main.findViewById(R.id.videoGalleryLayout);
		assertTrue(container.getChildCount() > 0);
		ListView top = laidOut(AppResources.Id.topVideoList);
		assertEquals(2, top.getAdapter().getCount());
		// Thumbnails are fetched from the server into the cache, then checked there with HEAD.
		host.runUntil(5000, () -> find("HEAD /img/v1.png") != null && find("GET /img/v2.png") != null);
		// v1's thumbnail is cached in a file named by its id, placed directly after getCacheDir().
		assertTrue(new File(VideoSharingGalleryView.getCacheDir() + "v1").length() > 0);
		top = laidOut(AppResources.Id.topVideoList);
		View row = top.getChildAt(0);
		assertEquals("Title v1", ((TextView) row.findViewById(AppResources.Id.videoGalleryObjectTitle)).getText().toString());
		// A duration of 75 s shows as 1:15, one minute and fifteen seconds.
		assertEquals("1:15", ((TextView) row.findViewById(AppResources.Id.videoGalleryObjectDuration)).getText().toString());
		// Play: the video opens in the YouTube app.
		row.performClick();
		ShadowActivity.IntentForResult play = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("vnd.youtube:v1", play.intent.getDataString());
		// Back from the video: its row offers rating, and its promo asks (-12); no answers it.
		shadowOf(main).receiveResult(play.intent, Activity.RESULT_CANCELED, null);
		host.run(100);
		assertEquals(View.VISIBLE, row.findViewById(AppResources.Id.videoGalleryObjectRateVideoLayout).getVisibility());
		AlertDialog promo = (AlertDialog) Player.latest();
		assertTrue(promo.isShowing());
		promo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.run(100);
		assertFalse(promo.isShowing());
		// Thumb up puts it on the player's own list (third tab).
		Player.press(host, row.findViewById(AppResources.Id.videoGalleryObjectButtonRateUp), 50);
		assertEquals("v1", VideoGalleryStore.getInstance().myList.get(0).getVideoId());
		// A 3-second hold on report asks, and yes takes the video off every list.
		Player.press(host, top.getChildAt(1).findViewById(AppResources.Id.videoGalleryObjectButtonReport), 3100);
		((AlertDialog) Player.latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(300);
		// v2 is gone from topList, leaving only v1, and its id is now a key of the blacklist.
		assertEquals(1, VideoGalleryStore.getInstance().topList.size());
		assertTrue(VideoGalleryStore.getInstance().blacklist.containsKey("v2"));
		Player.press(host, main.findViewById(AppResources.Id.videoGalleryThumbsUpImageButton), 50);
		assertEquals(View.VISIBLE, main.findViewById(AppResources.Id.myVideoList).getVisibility());
		assertEquals(1, laidOut(AppResources.Id.myVideoList).getAdapter().getCount());
		Player.press(host, main.findViewById(AppResources.Id.videoGalleryCloseButton), 50);
		// Closing removes the gallery's views; the report POST that follows carries both v1's
		// rating and v2's report.
		assertEquals(0, container.getChildCount());
		host.runUntil(5000, () -> find("report-event/YouTube") != null);
		String report = find("report-event/YouTube");
		// The report string doubles as the failure message, so a mismatch shows the whole request.
		assertTrue(report, report.startsWith("POST") && report.contains("\"videoId\":\"v1\"") && report.contains("\"videoId\":\"v2\""));
	}

	@Test
	public void storedListsDropReportedAndIdlessVideosAndMyListHoldsEachVideoOnce() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Never started; it exists only so that stop has a server to stop after this test as well.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ThreadUtil.writeFile(app, "galleryBlacklist", "[\"v2\"]");
		// An empty base gives relative thumbnail URLs, and the third entry has no videoId.
		ThreadUtil.writeFile(app, "topGalleryList", "[" + video("v1", "") + "," + video("v2", "") + ",{\"title\":\"no id\"}]");
		main = host.launch();
		VideoGalleryStore store = VideoGalleryStore.getInstance();
		host.runUntil(5000, () -> store.loaded);
		// Of three stored entries only v1 remains: v2 is on the blacklist and the third has no id.
		assertEquals(1, store.topList.size());
		assertEquals("v1", store.topList.get(0).getVideoId());
		assertTrue(store.addToMyList(store.topList.get(0)));
		// A separately parsed object with the same id is refused, so myList rejects duplicates by
		// id rather than by object identity.
		assertFalse(store.addToMyList(VideoSharingGalleryObject.parseJSONVideoListObject(new JSONObject(video("v1", "")))));
		assertEquals(1, store.myList.size());
		// An empty videoId makes the parser return null.
		assertNull(VideoSharingGalleryObject.parseJSONVideoListObject(new JSONObject("{\"videoId\":\"\"}")));
	}
}
