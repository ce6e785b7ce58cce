/*
 * Exercises RateDialog on a running game. Before each test, launch starts a local BackendServer,
 * stores the push and settings answers, starts the game and waits for the backend to deliver
 * rateAppUrl. The first test walks the show limits by opening new dialogs while it edits the
 * counters they read and write. The second rates through touches on the star layout and sends a
 * low-rating comment to the server. stop tears the activity and the server down afterwards.
 */
package com.ixtenix.funnetworks.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ixtenix.funnetworks.BackendServer;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingpierre.GameHost;
import com.ixtenix.talkingpierre.HostAudio;
import com.ixtenix.talkingpierre.HostSurface;
import com.ixtenix.talkingpierre.Main;

/** The rate dialog's limits (store link needed, three closes, 16 hours apart, never after rating) and the comment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class RateDialogTest {

	BackendServer server;
	GameHost host = new GameHost();
	Main main;
	SharedPreferences prefs;

	@Before
	public void launch() throws Exception {
		server = BackendServer.start(RuntimeEnvironment.getApplication());
		// Marked before launch so that no push prompt is shown.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putBoolean("askedNotifications", true).commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("com.ixtenix.talkingpierre_preferences", 0).edit()
				.putBoolean("notifications", false).putBoolean("childMode", false).commit();
		main = host.launch();
		prefs = main.getSharedPreferences("prefs", 0);
		// Waits up to 15000 ms for rateAppUrl, because without it the dialog refuses to show, as
		// the first test checks.
		host.runUntil(15000, () -> prefs.contains("rateAppUrl"));
		host.run(300);
	}

	@After
	public void stop() throws Exception {
		host.controller.pause().stop().destroy();
		server.stop();
	}

	// Touches at horizontal position x and at the vertical middle; x matters on the star layout,
	// where the chosen star count depends on it.
	static void touch(View view, float x) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	// Always builds and shows a new dialog; isShowing afterwards tells whether the dialog's own
	// rules let it stay up.
	RateDialog open() {
		RateDialog dialog = new RateDialog(main, "Rate it");
		dialog.show();
		return dialog;
	}

	@Test
	public void shownAtMostThreeTimesSixteenHoursApartWithAStoreLinkAndNeverAfterRating() throws Exception {
		// The URL is kept so the loop can restore it after the missing-link case has been checked.
		String url = prefs.getString("rateAppUrl", null);
		prefs.edit().remove("rateAppUrl").commit();
		assertFalse(open().isShowing());
		prefs.edit().putString("rateAppUrl", url).commit();
		// Each round shows, closes and then counts: after round n the count is n and an immediate
		// reopen is refused. Backdating the last display by exactly 16 hours (57600000 ms) lets
		// the next round show.
		for (int shown = 1; shown <= 3; shown++) {
			RateDialog dialog = open();
			assertTrue(dialog.isShowing());
			touch(dialog.findViewById(AppResources.Id.rateButtonClose), 1);
			assertFalse(dialog.isShowing());
			assertEquals(shown, prefs.getInt("rateDialogDisplayedCount", 0));
			assertFalse(open().isShowing());
			prefs.edit().putLong("rateDialogLastDisplayedTimestamp", System.currentTimeMillis() - 16 * 3600 * 1000L).commit();
		}
		// After three displays the dialog stays refused, even with the last display 16 hours back.
		assertFalse(open().isShowing());
		// Resetting the count does not help once rateDialogRated is true.
		prefs.edit().putInt("rateDialogDisplayedCount", 0).putBoolean("rateDialogRated", true).commit();
		assertFalse(open().isShowing());
	}

	@Test
	public void fewerThanFiveStarsSendTheComment() throws Exception {
		RateDialog dialog = open();
		View stars = dialog.findViewById(AppResources.Id.rateMainStarLayout);
		// Waits for layout, since the touch position below is computed from the width.
		host.runUntil(2000, () -> stars.getWidth() > 0);
		// A touch at half the width picks three stars, as the stars=3 check in the request
		// confirms; fewer than five leads through the main button to the comment layout.
		touch(stars, stars.getWidth() * 0.5f);
		assertEquals(View.VISIBLE, dialog.findViewById(AppResources.Id.rateMainButton).getVisibility());
		touch(dialog.findViewById(AppResources.Id.rateMainButton), 1);
		assertEquals(View.VISIBLE, dialog.findViewById(AppResources.Id.rateBadRatingLayout).getVisibility());
		View send = dialog.findViewById(AppResources.Id.rateBadRatingButton);
		EditText comment = (EditText) dialog.findViewById(AppResources.Id.rateBadRatingEditText);
		// A comment of spaces only keeps send disabled; any real text enables it.
		comment.setText("   ");
		assertFalse(send.isEnabled());
		comment.setText("Too loud");
		assertTrue(send.isEnabled());
		touch(send, 1);
		assertFalse(dialog.isShowing());
		// Waits up to 5000 ms for the rating POST; the request must carry the star count and end
		// with the comment text.
		host.runUntil(5000, () -> server.saw("POST /rest/talkingFriends/v1/rate-app/Android/?"));
		String request = server.find("POST /rest/talkingFriends/v1/rate-app/Android/?");
		assertTrue(request, request.contains("&stars=3") && request.endsWith(" Too loud"));
		// Sending keeps rateAppUrl and marks the dialog rated, which later blocks it for good.
		assertNotNull(prefs.getString("rateAppUrl", null));
		assertTrue(prefs.getBoolean("rateDialogRated", false));
	}
}
