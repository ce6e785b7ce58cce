/*
 * Tests the push-notification prompts and the registration refresh of PushSubscriptionManager
 * against a local BackendServer. launch sets child mode off, can hold the grid back by
 * gridDelayMs, starts the game and waits for the pnp and firstStartTs keys. Tests answer the
 * prompts by touching dialog buttons. They read the result from the settings file, from the prefs
 * file and from the service intents the app started, popped one at a time by nextServiceAction. A
 * yes is expected to send REGISTER and a no UNREGISTER. stop tears down the activity and the
 * server after each test.
 */
package com.ixtenix.funnetworks.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.ixtenix.funnetworks.BackendServer;
import com.ixtenix.funnetworks.ui.dialog.PushDialog;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingpierre.GameHost;
import com.ixtenix.talkingpierre.HostAudio;
import com.ixtenix.talkingpierre.HostSurface;
import com.ixtenix.talkingpierre.Main;

/** When the push prompts ask (-24 at start, -19 at resume, -1, -2), and the seven-day registration refresh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class PushRulesTest {

	// One day in milliseconds, 86400000; the long literal keeps the product in long arithmetic.
	static final long DAY = 24 * 3600 * 1000L;
	// Field initializers run for each test instance, so both preference files can be written
	// before launch, as anOptedInPlayerIsRegisteredAgainEverySevenDaysOrWhenForced does.
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences settings = app.getSharedPreferences("com.ixtenix.talkingpierre_preferences", 0);
	SharedPreferences prefs = app.getSharedPreferences("prefs", 0);
	BackendServer server;
	GameHost host = new GameHost();
	Main main;

	/** Launches a player who answered the child mode question, once the grid (with the push URL) is in. */
	void launch(long gridDelayMs) throws Exception {
		server = BackendServer.start(app);
		// Set before the game starts so its very first grid request is already delayed.
		server.gridDelayMs = gridDelayMs;
		settings.edit().putBoolean("childMode", false).commit();
		main = host.launch();
		// Waits up to 15000 ms, then runs 300 ms more so that a prompt due at start has time to
		// appear.
		host.runUntil(15000, () -> prefs.contains("pnp") && prefs.contains("firstStartTs"));
		host.run(300);
	}

	@After
	public void stop() throws Exception {
		host.controller.pause().stop().destroy();
		server.stop();
	}

	// Returns null for a dialog that was created but is no longer showing, so an earlier answered
	// prompt never counts as shown.
	Dialog shown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	// The down and up events share the down time t, and the up comes 50 ms later, at (1, 1) inside
	// the view.
	static void touch(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	// Each call consumes one started-service intent, so repeated calls walk the queue and the
	// empty loop in the third test drains it.
	String nextServiceAction() {
		Intent intent = shadowOf(app).getNextStartedService();
		return intent == null ? null : intent.getAction();
	}

	@Test
	public void theResumePromptAsksWhomTheStartCouldNotAsk() throws Exception {
		// The grid is held back for 3000 ms, so the start prompt cannot ask and nothing is showing
		// after launch.
		launch(3000);
		assertNull(shown());
		// A pause and resume brings the resume prompt, which is expected to ask this player.
		host.controller.pause();
		host.run(200);
		host.controller.resume();
		host.runUntil(5000, () -> shown() instanceof PushDialog);
		// The neutral button is the yes answer: it turns notifications on and starts REGISTER.
		touch(shown().findViewById(AppResources.Id.o7DialogButtonNeutral));
		assertTrue(settings.getBoolean("notifications", false));
		assertEquals("com.google.android.c2dm.intent.REGISTER", nextServiceAction());
	}

	@Test
	public void afterANoTheStartPromptAsksOnceMoreOnTheFourthStartAndTheMenuPromptsFollowTheAnswer() throws Exception {
		launch(0);
		host.runUntil(5000, () -> shown() instanceof PushDialog);
		// The close button is the no answer: it stores notifications false and askedNotifications
		// true, and starts UNREGISTER.
		touch(shown().findViewById(AppResources.Id.o7DialogButtonClose));
		assertFalse(settings.getBoolean("notifications", true));
		assertTrue(prefs.getBoolean("askedNotifications", false));
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", nextServiceAction());
		// -1 asks only those who have not answered; -2 always builds the prompt.
		assertNull(main.createDialog(-1, null));
		Dialog asked = main.createDialog(-2, null);
		assertNotNull(asked);
		assertTrue(asked.isShowing());
		// The -2 prompt is closed again so the next -24 calls see only the earlier no.
		touch(asked.findViewById(AppResources.Id.o7DialogButtonClose));
		// The start prompt (-24): quiet on the next two starts, asks on the fourth, then quiet again.
		assertNull(main.createDialog(-24, null));
		assertNull(main.createDialog(-24, null));
		Dialog again = main.createDialog(-24, null);
		assertNotNull(again);
		touch(again.findViewById(AppResources.Id.o7DialogButtonClose));
		// After asking on the fourth start, the start prompt stays quiet.
		assertNull(main.createDialog(-24, null));
	}

	@Test
	public void anOptedInPlayerIsRegisteredAgainEverySevenDaysOrWhenForced() throws Exception {
		// The player is opted in and already asked before launch, so no prompt appears and the
		// launch itself may register.
		settings.edit().putBoolean("notifications", true).commit();
		prefs.edit().putBoolean("askedNotifications", true).commit();
		launch(0);
		// Drains the intents launch started, so that each later nextServiceAction sees only the
		// call just made.
		while (nextServiceAction() != null) {
		}
		// With no stored registration time the player is due, and the REGISTER call stores a
		// positive timestamp.
		prefs.edit().remove("notificationsRegistrationTs").commit();
		PushSubscriptionManager.registerIfDue(main, false);
		assertEquals("com.google.android.c2dm.intent.REGISTER", nextServiceAction());
		long registered = prefs.getLong("notificationsRegistrationTs", 0);
		assertTrue(registered > 0);
		// Right after registering, a second unforced call does nothing, while passing true
		// registers anyway.
		PushSubscriptionManager.registerIfDue(main, false);
		assertNull(nextServiceAction());
		PushSubscriptionManager.registerIfDue(main, true);
		assertEquals("com.google.android.c2dm.intent.REGISTER", nextServiceAction());
		// One minute short of seven days (604740000 ms ago) is not yet due.
		prefs.edit().putLong("notificationsRegistrationTs", System.currentTimeMillis() - 7 * DAY + 60000).commit();
		PushSubscriptionManager.registerIfDue(main, false);
		assertNull(nextServiceAction());
		// Exactly seven days ago is due again.
		prefs.edit().putLong("notificationsRegistrationTs", System.currentTimeMillis() - 7 * DAY).commit();
		PushSubscriptionManager.registerIfDue(main, false);
		assertEquals("com.google.android.c2dm.intent.REGISTER", nextServiceAction());
		// Once the player opts out, even a missing timestamp starts nothing.
		settings.edit().putBoolean("notifications", false).commit();
		prefs.edit().remove("notificationsRegistrationTs").commit();
		PushSubscriptionManager.registerIfDue(main, false);
		assertNull(nextServiceAction());
	}
}
