/*
 * Exercises the recorder's share menu end to end in a launched game: gallery encoding, ringtone,
 * MMS, installed apps, e-mail, YouTube and Facebook uploads, the age gate, the tablet layout and
 * replay. launch prepares mounted external storage, a media store, a media player and a Bluetooth
 * app before starting Main. record then records 2 s and waits for the menu. serve starts a local
 * HttpServer that answers the sign-in, upload and graph paths and logs each request, and
 * stopServer undoes it after each test. Share buttons are found by their text.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.facebook.Request;
import com.facebook.Session;
import com.ixtenix.engine.Engine;
import com.ixtenix.engine.RecorderTest;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.activity.AnimationPlayer;
import com.ixtenix.talkingfriends.gui.O7ProgressBar;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateDialog;
import com.ixtenix.talkingpierre.GameHost;
import com.ixtenix.talkingpierre.HostAudio;
import com.ixtenix.talkingpierre.HostMediaStore;
import com.ixtenix.talkingpierre.HostSurface;
import com.ixtenix.talkingpierre.Main;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class ShareMenuTest {

	// Launches Main and drives its clock; run and runUntil advance it.
	private final GameHost host = new GameHost();
	private Main main;
	// The menu from Main.getMainDialog once loaded, set by record and by the tablet test.
	private RecorderMenuView menu;
	// Non-null only after serve; stopServer uses it to tell whether Request.serverUrl needs
	// resetting.
	private HttpServer server;
	/** What the stand-in server received: "METHOD path" and the body, per request. */
	private final List<String> requests = new ArrayList<>();
	// Index-aligned with requests, so requests.indexOf finds a request's body; the handler adds to
	// both lists under the requests lock.
	private final List<byte[]> bodies = new ArrayList<>();
	/** When set, the first YouTube metadata request waits for a permit; failFirst answers it with no upload address. */
	private volatile Semaphore hold;
	// Read by the server thread only for the held request.
	private boolean failFirst;

	@After
	public void stopServer() {
		if (server != null) {
			// Stops at once with no grace delay and clears the Request.serverUrl that serve set.
			server.stop(0);
			Request.serverUrl = null;
		}
	}

	/** The host installs an app, labelled label, that takes ACTION_SEND of the given type. */
	private static void install(String pkg, String label, String type) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ComponentName share = new ComponentName(pkg, pkg + ".Share");
		// The non-localized label is the text the menu shows on the app's button, which
		// button("Chat") relies on.
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(share).nonLocalizedLabel = label;
		// Queries for ACTION_SEND with this MIME type now find the activity. Call this before the
		// menu is built for the app to be listed.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType(type);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(share, filter);
	}

	/**
	 * Launches the game on a device with a mounted SD card (that holds the apps' external files), a
	 * media store, a media player and a Bluetooth app that takes videos, records 2 s and returns once
	 * the share menu is open.
	 */
	private void record() throws Exception {
		launch();
		host.record(2000);
		host.runUntil(3000, () -> main.getMainDialog().loaded);
		menu = main.getMainDialog();
	}

	private void launch() throws Exception {
		String files = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath();
		// The storage root is cut from the app's external files path at /Android/data/. The apps'
		// external files therefore lie under the card.
		ShadowEnvironment.setExternalStorageDirectory(new File(files.substring(0, files.indexOf("/Android/data/"))).toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every media source reports a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Installs the media store whose rows the row helper and the asserts read.
		HostMediaStore.install();
		install("com.android.bluetooth", "Bluetooth", "video/mp4");
		main = host.launch();
	}

	/** The share buttons, in order. */
	private List<TextView> buttonViews() {
		return buttonViews(AppResources.Id.recorderMenuButtonsLinearLayout);
	}

	// Only TextView children are kept, in child order; other views in the layout are skipped.
	private List<TextView> buttonViews(int layoutId) {
		List<TextView> views = new ArrayList<>();
		ViewGroup list = (ViewGroup) main.findViewById(layoutId);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof TextView) {
				views.add((TextView) list.getChildAt(i));
			}
		}
		return views;
	}

	private List<String> buttons() {
		List<String> names = new ArrayList<>();
		for (TextView view : buttonViews()) {
			names.add(view.getText().toString());
		}
		return names;
	}

	// Matches by substring and returns the first match. With no match it throws and lists the
	// current button names.
	private View button(String name) {
		for (TextView view : buttonViews()) {
			if (view.getText().toString().contains(name)) {
				return view;
			}
		}
		throw new AssertionError(name + " not in " + buttons());
	}

	/** A finger on the view: down, held for ms, up. */
	private void press(View view, long ms) throws Exception {
		// Both events carry the same down time. The up event's time comes after ms of host run,
		// which sets the hold length, e.g. 3200 ms for the ringtone hold.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		host.run(ms);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		// 50 ms of run after the release lets the press take effect.
		host.run(50);
	}

	private boolean shown(int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private Intent waitForStarted() throws Exception {
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent from the queue, so the lambda stores it in the
		// array on the first non-null poll. The 60 s limit leaves room for encoding before the
		// send.
		host.runUntil(60000, () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The media store's row for a file path, or null. */
	private static ContentValues row(String path) {
		// Linear scan over all rows; the first whose DATA column equals the path wins.
		for (ContentValues values : HostMediaStore.rows.values()) {
			if (path.equals(values.getAsString(MediaStore.MediaColumns.DATA))) {
				return values;
			}
		}
		return null;
	}

	private void serve() throws Exception {
		// Port 0 picks a free port, which is read back for the base address; a backlog of 0 uses
		// the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			// The whole body is read before the answer is chosen, so bodies holds complete
			// uploads.
			byte[] body = exchange.getRequestBody().readAllBytes();
			String path = exchange.getRequestURI().getPath();
			// The handler runs on the server's thread while the test reads the lists, hence the
			// lock.
			synchronized (requests) {
				requests.add(exchange.getRequestMethod() + " " + path);
				bodies.add(body);
			}
			// Any path not matched below gets an empty JSON object with status 200.
			String answer = "{}";
			if (path.equals("/o/oauth2/token")) {
				// The access token here is what the YouTube test later finds stored as
				// youtubeUsername.
				answer = "{\"access_token\":\"token1\",\"expires_in\":\"3600\",\"refresh_token\":\"refresh1\"}";
			} else if (path.equals("/feeds/api/users/default")) {
				answer = "<entry><title>player</title></entry>";
			} else if (path.startsWith("/upload/youtube/v3/videos")) {
				// hold is read once and cleared, so only the first upload request is held and
				// later ones pass straight through.
				Semaphore held = hold;
				hold = null;
				if (held != null) {
					held.acquireUninterruptibly();
				}
				// The Location header names the upload session that the client then PUTs the file
				// to. With failFirst, the held request gets none.
				if (held == null || !failFirst) {
					exchange.getResponseHeaders().add("Location", base + "/upload/session1");
				}
			} else if (path.equals("/upload/session1")) {
				// vid1 is the id the shared watch link must contain.
				answer = "{\"id\":\"vid1\"}";
			} else if (path.equals("/me/videos")) {
				answer = "{\"id\":\"fb1\"}";
			}
			byte[] out = answer.getBytes("UTF-8");
			// The length is the UTF-8 byte count, not the character count.
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		// YouTube requests use the youtubeUrl preference; Facebook requests use Request.serverUrl.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("youtubeUrl", base).commit();
		Request.serverUrl = base;
	}

	/** Gallery: the video is encoded with progress shown, copied to the SD card's folder and scanned. */
	@Test
	public void galleryEncodesWithProgressThenSavesAndScansACopy() throws Exception {
		record();
		O7ProgressBar bar = (O7ProgressBar) main.findViewById(AppResources.Id.recorderMenuProgressProgressBar);
		press(button("Gallery"), 50);
		// seen keeps the highest progress observed while the progress screen shows. The wait ends
		// when the SD-card screen shows.
		double[] seen = { 0 };
		host.runUntil(60000, () -> {
			if (shown(AppResources.Id.recorderMenuProgressInclude)) {
				seen[0] = Math.max(seen[0], bar.getPercentage());
			}
			return shown(AppResources.Id.recorderMenuSDCardInclude);
		});
		assertTrue(seen[0] > 0);
		File video = TalkingFriendsApplication.getVideoFile(false);
		// The copy goes into a TalkingFriends folder at the storage root, under the video's own
		// name.
		File copy = new File(new File(Environment.getExternalStorageDirectory(), "TalkingFriends"), video.getName());
		// The row appears once the copy is scanned. The copy must then be byte-equal to the
		// encoded video.
		host.runUntil(3000, () -> row(copy.getAbsolutePath()) != null);
		assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(copy.toPath()));
	}

	/** Two recordings in one session: each one's gallery video and ringtone (an MP3) are its own. */
	@Test
	public void aSecondRecordingIsSharedAsItself() throws Exception {
		launch();
		for (int n = 1; n <= 2; n++) {
			// The first pass records 2000 ms and the second 4000 ms, so the two recordings differ.
			host.record(n * 2000);
			host.runUntil(3000, () -> main.getMainDialog().loaded);
			// Read right after this recording, before the next one changes it.
			int frames = Engine.getInstance().recorder.totalFrames;
			press(button("Gallery"), 50);
			host.runUntil(60000, () -> shown(AppResources.Id.recorderMenuSDCardInclude));
			File copy = new File(new File(Environment.getExternalStorageDirectory(), "TalkingFriends"),
					TalkingFriendsApplication.getVideoFile(false).getName());
			host.runUntil(3000, () -> row(copy.getAbsolutePath()) != null);
			// The first video track's total frames must equal the recorder's frame count for this
			// recording.
			assertEquals(frames, MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(copy)).getVideoTracks().get(0)
					.getMeta().getTotalFrames());
			main.onBackPressed();
			// 3200 ms is longer than the 3 s hold the ringtone needs; OK on the following question
			// makes the ringtone.
			press(button("Ringtone"), 3200);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.runUntil(60000, () -> shown(AppResources.Id.recorderMenuRingtoneInclude));
			// The setting holds a content Uri whose last segment is the media store row id.
			Uri ringtone = Uri.parse(Settings.System.getString(main.getContentResolver(), Settings.System.RINGTONE));
			File file = new File(HostMediaStore.rows.get(Long.parseLong(ringtone.getLastPathSegment()))
					.getAsString(MediaStore.MediaColumns.DATA));
			// frames / 10.0 is the expected length in seconds, within 0.6 s. For example, 20
			// frames give 2.0 s.
			assertEquals(frames / 10.0, RecorderTest.mp3Seconds(file), 0.6);
			main.onBackPressed();
			main.onBackPressed();
			// Two backs lead out of the menu, and 1000 ms of run passes before the next recording.
			host.run(1000);
		}
	}

	/** Back during the encode aborts it: the encoder stops, the partial file goes, the menu is back; a new tap encodes anew. */
	@Test
	public void backDuringTheEncodeAbortsIt() throws Exception {
		record();
		O7ProgressBar bar = (O7ProgressBar) main.findViewById(AppResources.Id.recorderMenuProgressProgressBar);
		press(button("Gallery"), 50);
		// Waits until encoding has begun, shown by progress above zero.
		host.runUntil(30000, () -> bar.getPercentage() > 0);
		main.onBackPressed();
		assertTrue(shown(AppResources.Id.recorderMenuMainMenu));
		// recorder.encoding turns false once the encoder stops; 200 ms more passes before the file
		// is checked.
		host.runUntil(10000, () -> !Engine.getInstance().recorder.encoding);
		host.run(200);
		File video = TalkingFriendsApplication.getVideoFile(false);
		assertFalse(video.exists());
		// The aborted encoder's own cleanup ends about a second later; a tap before that races it.
		host.run(3000);
		press(button("Gallery"), 50);
		host.runUntil(60000, () -> shown(AppResources.Id.recorderMenuSDCardInclude));
		// The fresh encode writes the file again.
		assertTrue(video.length() > 0);
	}

	/** Ringtone: a tap only says to hold; a 3 s hold and OK make the sound file, store it and set it as ringtone. */
	@Test
	public void holdingRingtoneSetsTheRecordingAsRingtone() throws Exception {
		record();
		// A 50 ms press only shows the hint, which is dismissed before the real hold.
		press(button("Ringtone"), 50);
		AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(hint.isShowing());
		hint.dismiss();
		press(button("Ringtone"), 3200);
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		// A new dialog, not the hint, asks for confirmation.
		assertTrue(question != hint && question.isShowing());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runUntil(60000, () -> shown(AppResources.Id.recorderMenuRingtoneInclude));
		String ringtone = Settings.System.getString(main.getContentResolver(), Settings.System.RINGTONE);
		assertNotNull(ringtone);
		ContentValues stored = HostMediaStore.rows.get(Long.parseLong(Uri.parse(ringtone).getLastPathSegment()));
		// The stored row is flagged as a ringtone and lies in the TalkingFriends folder at the
		// storage root, byte-equal to getMp3File.
		assertTrue(stored.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		File file = new File(stored.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "TalkingFriends"), file.getParentFile());
		assertArrayEquals(Files.readAllBytes(TalkingFriendsApplication.getMp3File().toPath()), Files.readAllBytes(file.toPath()));
	}

	/** The ringtone screen closes on a tap, also when it is shown a second time. */
	@Test
	public void ringtoneScreenClosesOnATapEachTime() throws Exception {
		record();
		for (int n = 0; n < 2; n++) {
			press(button("Ringtone"), 3200);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.runUntil(60000, () -> shown(AppResources.Id.recorderMenuRingtoneInclude));
			// A 50 ms press on the ringtone screen itself returns to the main menu.
			press(main.findViewById(AppResources.Id.recorderMenuRingtoneInclude), 50);
			assertTrue(shown(AppResources.Id.recorderMenuMainMenu) && !shown(AppResources.Id.recorderMenuRingtoneInclude));
		}
	}

	/** MMS: the 3GP form is made, scanned and sent to the messaging app with its content Uri. */
	@Test
	public void mmsSendsTheSmallVideo() throws Exception {
		record();
		press(button("MMS"), 50);
		Intent sent = waitForStarted();
		// SEND_MSG with the 3GP type. The stream Uri's last segment is a row id whose DATA is
		// getVideoFile(true).
		assertEquals("android.intent.action.SEND_MSG", sent.getAction());
		assertEquals("video/3gpp", sent.getType());
		Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(TalkingFriendsApplication.getVideoFile(true).getAbsolutePath(),
				HostMediaStore.rows.get(Long.parseLong(stream.getLastPathSegment())).getAsString(MediaStore.MediaColumns.DATA));
	}

	/** An installed app gets its own button; the video goes to it by ACTION_SEND with the scanned Uri. */
	@Test
	public void shareWithAnInstalledApp() throws Exception {
		// Installed before record, so the menu built after recording has a Chat button.
		install("com.whatsapp", "Chat", "video/mp4");
		record();
		press(button("Chat"), 50);
		Intent sent = waitForStarted();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.whatsapp", sent.getComponent().getPackageName());
		Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		// A content Uri from the media store, not a file Uri.
		assertEquals("content", stream.getScheme());
		assertEquals(TalkingFriendsApplication.getVideoFile(false).getAbsolutePath(),
				HostMediaStore.rows.get(Long.parseLong(stream.getLastPathSegment())).getAsString(MediaStore.MediaColumns.DATA));
	}

	/** E-mail: the mail app gets the file itself (a file Uri from the store's path) and the text as HTML. */
	@Test
	public void emailSendsTheFile() throws Exception {
		install("com.google.android.gm", "Mail", "video/mp4");
		record();
		press(button("Mail"), 50);
		Intent sent = waitForStarted();
		assertEquals("com.google.android.gm", sent.getComponent().getPackageName());
		Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		// Here the stream is a file Uri of getVideoFile(false).
		assertEquals(Uri.fromFile(TalkingFriendsApplication.getVideoFile(false)), stream);
		assertTrue(sent.getCharSequenceExtra(Intent.EXTRA_TEXT) instanceof android.text.Spanned);
	}

	/** A video kept off the SD card's folder is not scanned: the mail app gets it with its file Uri at once. */
	@Test
	public void emailSendsAFileOffTheSdCard() throws Exception {
		install("com.google.android.gm", "Mail", "video/mp4");
		record();
		// The storage root moves into the app's files dir after recording, so the video no longer
		// lies under it.
		ShadowEnvironment.setExternalStorageDirectory(new File(main.getFilesDir(), "sdcard").toPath());
		press(button("Mail"), 50);
		Intent sent = waitForStarted();
		assertEquals("com.google.android.gm", sent.getComponent().getPackageName());
		assertEquals(Uri.fromFile(TalkingFriendsApplication.getVideoFile(false)), sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** YouTube: sign-in, the form, the upload to the server, the after-upload screen and the link shared. */
	@Test
	public void youtubeSignsInUploadsAndSharesTheLink() throws Exception {
		serve();
		// Chat takes text/plain, the type of the shared link.
		install("com.whatsapp", "Chat", "text/plain");
		signInToYouTube();
		// The sign-in stores the access token from the token answer under youtubeUsername.
		assertEquals("token1", main.getSharedPreferences("prefs", 0).getString("youtubeUsername", null));
		uploadToYouTube();
		host.runUntil(60000, () -> shown(AppResources.Id.recorderMenuAfterUploadInclude));
		assertTrue(requests.contains("POST /o/oauth2/token") && requests.contains("GET /feeds/api/users/default"));
		assertTrue(requests.contains("POST /upload/youtube/v3/videos"));
		// The PUT body to the upload session must equal the movie file; bodies is looked up by
		// that PUT's index in requests.
		assertArrayEquals(Files.readAllBytes(TalkingFriendsApplication.getMovieFile().toPath()),
				bodies.get(requests.indexOf("PUT /upload/session1")));
		assertTrue(shown(AppResources.Id.recorderMenuAfterUploadIconYouTube));
		View chat = null;
		// Keeps the last button in the after-upload list whose text is exactly Chat.
		for (TextView link : buttonViews(AppResources.Id.recorderMenuAfterUploadButtonsLinearLayout)) {
			chat = link.getText().toString().equals("Chat") ? link : chat;
		}
		press(chat, 50);
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals("com.whatsapp", sent.getComponent().getPackageName());
		// The shared text carries the watch link with vid1 from the session answer.
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("watch?v=vid1"));
	}

	/** Records, taps YouTube and signs in through the stand-in server; returns once the upload form shows. */
	private void signInToYouTube() throws Exception {
		record();
		press(button("YouTube"), 50);
		WebView web = (WebView) main.findViewById(AppResources.Id.youTubeWeb);
		// Waits for both the YouTube screen and its web view to be visible.
		host.runUntil(60000, () -> shown(AppResources.Id.recorderMenuYouTubeInclude) && web.getVisibility() == View.VISIBLE);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(Request.serverUrl + "/o/oauth2/auth?"));
		// The sign-in page sends the browser back to the app's redirect address with a code.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost/?code=code1");
		// The code is traded at the token path; the form shows once that is done.
		host.runUntil(10000, () -> shown(AppResources.Id.youTubeForm));
	}

	private void uploadToYouTube() {
		// The player types a title (the form's default comes from the grid's promo texts, none here).
		((TextView) main.findViewById(AppResources.Id.recorderMenuYouTubeTitle)).setText("My video");
		// The click starts the upload request to the videos path.
		main.findViewById(AppResources.Id.recorderMenuYouTubeUploadButton).performClick();
	}

	/** Back while the upload's metadata request is on its way cancels it; the player uploads anew, then that request is answered. */
	private void cancelDuringTheMetadataRequestThenUploadAnew() throws Exception {
		// hold is set before serve and sign-in, but only the upload path takes it, so sign-in runs
		// unheld.
		Semaphore held = hold = new Semaphore(0);
		serve();
		signInToYouTube();
		uploadToYouTube();
		// The first upload request is now held inside the server handler.
		host.runUntil(10000, () -> requests.contains("POST /upload/youtube/v3/videos"));
		// Back while it is held cancels that upload and returns to the form.
		main.onBackPressed();
		host.runUntil(10000, () -> shown(AppResources.Id.youTubeForm));
		uploadToYouTube();
		// The new upload passed unheld since hold was cleared; releasing now lets the old request
		// answer late.
		held.release();
		host.runUntil(20000, () -> shown(AppResources.Id.recorderMenuAfterUploadInclude));
	}

	/** The cancelled upload sends no file: only the new one goes up. */
	@Test
	public void youtubeBackDuringTheMetadataRequestCancelsThatUpload() throws Exception {
		cancelDuringTheMetadataRequestThenUploadAnew();
		// 1000 ms more lets any late PUT from the cancelled upload show up; exactly one PUT must
		// be seen.
		host.run(1000);
		assertEquals(1, Collections.frequency(requests, "PUT /upload/session1"));
	}

	/** The cancelled upload's late failure does not end the new one. */
	@Test
	public void youtubeACancelledUploadsFailureLeavesTheNewUploadAlone() throws Exception {
		// The held request is then answered with no Location header.
		failFirst = true;
		cancelDuringTheMetadataRequestThenUploadAnew();
		assertTrue(shown(AppResources.Id.recorderMenuAfterUploadIconYouTube));
	}

	/** Facebook: with a session open, the comment form uploads the video to the graph server. */
	@Test
	public void facebookUploadsTheVideo() throws Exception {
		serve();
		uploadToFacebook();
		host.runUntil(60000, () -> shown(AppResources.Id.recorderMenuAfterUploadInclude));
		assertArrayEquals(Files.readAllBytes(TalkingFriendsApplication.getMovieFile().toPath()),
				bodies.get(requests.indexOf("POST /me/videos")));
		assertTrue(shown(AppResources.Id.recorderMenuAfterUploadIconFacebook));
	}

	/** Records, opens a Facebook session, and sends the comment form's upload. */
	private void uploadToFacebook() throws Exception {
		record();
		Session session = new Session(main);
		Session.setActiveSession(session);
		// The session is opened and set active before the Facebook button is pressed.
		session.open("publish_actions");
		press(button("Facebook"), 50);
		host.runUntil(60000, () -> shown(AppResources.Id.recorderMenuFacebookInclude));
		main.findViewById(AppResources.Id.recorderMenuFacebookUploadButton).performClick();
	}

	/** Facebook: an answer without a video id fails the upload with a message, and the menu is back. */
	@Test
	public void facebookAnswerWithoutAnIdFailsTheUpload() throws Exception {
		serve();
		// Graph requests now go under /none. No answer matches that path, so /none/me/videos gets
		// {} with no id.
		Request.serverUrl += "/none";
		uploadToFacebook();
		host.runUntil(60000, () -> shown(AppResources.Id.recorderMenuMainMenu));
		assertTrue(requests.contains("POST /none/me/videos") && !shown(AppResources.Id.recorderMenuProgressInclude));
		assertEquals(main.getString(AppResources.String.fb_upload_failed),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	/** Age gate: a child gets only gallery and ringtone; when the age is to be asked, a share target asks first. */
	@Test
	public void ageGateLimitsAChildToGalleryAndRingtone() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		install("com.whatsapp", "Chat", "video/mp4");
		// ageScreenOldEnough false in the default shared preferences limits the buttons to Gallery
		// and Ringtone.
		context.getSharedPreferences(context.getPackageName() + "_preferences", 0).edit()
				.putBoolean("ageScreenOldEnough", false).commit();
		record();
		assertEquals(List.of("Gallery", "Ringtone"), buttons());

		// Clearing removes that answer, ageScreen true asks for the age, and refreshButtons
		// rebuilds the list.
		context.getSharedPreferences(context.getPackageName() + "_preferences", 0).edit().clear().commit();
		context.getSharedPreferences("prefs", 0).edit().putBoolean("ageScreen", true).commit();
		menu.refreshButtons();
		assertTrue(buttons().contains("YouTube") && buttons().size() > 3);
		press(button("YouTube"), 50);
		// A share target opens AgeGateDialog and starts no encode.
		assertTrue(ShadowDialog.getLatestDialog() instanceof AgeGateDialog);
		assertFalse(shown(AppResources.Id.recorderMenuProgressInclude));
		ShadowDialog.getLatestDialog().dismiss();
		// Gallery needs no age answer and starts encoding at once.
		press(button("Gallery"), 50);
		assertTrue(shown(AppResources.Id.recorderMenuProgressInclude));
	}

	/** A tablet menu on a small screen has one column: refreshed, it keeps one button per target. */
	@Test
	@Config(qualifiers = "small")
	public void tabletMenuOnASmallScreenRefreshesItsButtonsOnce() throws Exception {
		launch();
		// Built on sharingAgeGateLayout with the tablet flag true, under the small qualifier.
		menu = new RecorderMenuView(main, AppResources.Id.sharingAgeGateLayout, true);
		menu.load();
		List<String> before = buttons();
		menu.refreshButtons();
		host.run(50);
		assertTrue(before.contains("Gallery"));
		// The refresh must not add a second set: the names after equal the names before.
		assertEquals(before, buttons());
	}

	/** Play: the player activity replays the recording's frames and sound, then returns to the menu. */
	@Test
	public void playReplaysTheRecording() throws Exception {
		launch();
		// Waits until the splash view is gone.
		host.runUntil(10000, () -> !shown(AppResources.Id.splashView));
		// blenderButton comes from the talkingpierre R class, not AppResources.
		host.tap(main.findViewById(com.ixtenix.talkingpierre.R.id.blenderButton), 50);
		host.record(2000);
		host.runUntil(3000, () -> main.getMainDialog().loaded);
		press(main.findViewById(AppResources.Id.recorderMenuButtonPlay), 50);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(AnimationPlayer.class.getName(), play.getComponent().getClassName());
		// Frame and sound counts are taken before the player starts, so any growth comes from the
		// replay.
		int frames = host.framesDrawn();
		int sounds = HostAudio.written.size();
		ActivityController<AnimationPlayer> player = Robolectric.buildActivity(AnimationPlayer.class, play).setup();
		host.runUntil(20000, () -> player.get().isFinishing());
		// The player finishes with result code 2.
		assertEquals(2, shadowOf(player.get()).getResultCode());
		// At least half the recorded frames must be drawn during the replay; for example, 40
		// recorded frames need 20 drawn.
		assertTrue(host.framesDrawn() - frames >= Engine.getInstance().recorder.currentFrame / 2);
		assertTrue(HostAudio.written.size() > sounds);
	}
}
