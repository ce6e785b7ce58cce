/*
 * Checks the info overlay opened by the HUD's info button: the buttons it shows, child mode behind
 * the parental gate, the how-to-play page, the shop page with and without a network, the
 * more-settings exit, and closing by back or close. openFromInfoButton taps the button and checks
 * three things: the overlay is adContainer's first child, the game is soft-paused, and the surface
 * is hidden. press sends a 50 ms press through Player. Each test stores an infoShopUrl preference
 * before launch and closes the host with Player.end.
 */
package com.ixtenix.talkingfriends.gui.view.infowebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ixtenix.funnetworks.ui.dialog.ParentalGateDialog;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.Player;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingpierre.GameHost;
import com.ixtenix.talkingpierre.HostAudio;
import com.ixtenix.talkingpierre.HostSurface;
import com.ixtenix.talkingpierre.Main;
import com.ixtenix.talkingpierre.activity.Preferences;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class InfoOverlayTest {

	final GameHost host = new GameHost();
	Main main;

	void openFromInfoButton() throws Exception {
		// The 200 ms of run after the tap gives the overlay time to be added.
		host.tap(main.findViewById(AppResources.Id.buttonInfo), 50);
		host.run(200);
		assertTrue(main.adContainer.getChildAt(0) instanceof InfoWebView);
		assertTrue(main.isAppSoftPaused());
		assertEquals(View.GONE, TalkingFriendsApplication.getSurfaceView().getVisibility());
	}

	void press(int id) throws Exception {
		Player.press(host, main.findViewById(id), 50);
	}

	@After
	public void end() {
		Player.end(host);
	}

	@Test
	public void infoButtonOpensTheOverlayAndEachActionAnswers() throws Exception {
		// The shop address is stored in prefs before launch. The overlay then shows the shop
		// button, while the website button stays GONE.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("infoShopUrl", "http://127.0.0.1:9/shop").commit();
		main = host.launch();
		// Runs until the first frame, then 300 ms more, before the info button is tapped.
		host.runUntil(10000, () -> host.framesDrawn() > 0);
		host.run(300);
		openFromInfoButton();
		assertEquals(View.VISIBLE, main.findViewById(AppResources.Id.infoWebButtonUrlShop).getVisibility());
		assertEquals(View.GONE, main.findViewById(AppResources.Id.infoWebButtonUrlWebsite).getVisibility());
		assertEquals("no setter shows it", View.GONE, main.findViewById(AppResources.Id.infoWebButtonAchievements).getVisibility());
		// Child mode sits behind the parental gate: a wrong answer changes nothing, a right one switches it on.
		press(AppResources.Id.infoWebButtonChildMode);
		Dialog gate = Player.latest();
		assertTrue(gate instanceof ParentalGateDialog);
		Player.answerGate(host, gate, false);
		// The check fails if either the gate is still showing or child mode is on: a wrong answer
		// closes the gate and leaves child mode off.
		assertFalse(gate.isShowing() || TalkingFriendsApplication.isChildMode());
		press(AppResources.Id.infoWebButtonChildMode);
		Player.answerGate(host, Player.latest(), true);
		assertTrue(TalkingFriendsApplication.isChildMode());
		// The HUD follows at once: no REC, and the child-mode bubble is up.
		assertEquals(View.GONE, main.findViewById(AppResources.Id.recorderButton).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(AppResources.Id.childmodeBubbleLayout).getVisibility());
		// How to play opens the local page in the overlay's web view.
		press(AppResources.Id.infoWebButtonHowToPlay);
		WebView web = (WebView) main.findViewById(AppResources.Id.infoWebWebView);
		// The page is a local asset file, loaded into infoWebWebView inside the overlay.
		assertEquals("file:///android_asset/info/about.html", shadowOf(web).getLastLoadedUrl());
		// Back closes the overlay and the game goes on.
		main.onBackPressed();
		host.run(200);
		assertEquals(0, main.adContainer.getChildCount());
		assertFalse(main.isAppSoftPaused() || main.isFinishing());
		assertEquals(View.VISIBLE, TalkingFriendsApplication.getSurfaceView().getVisibility());
	}

	@Test
	public void shopNeedsTheNetworkAndMoreSettingsLeavesForThePreferences() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("infoShopUrl", "http://127.0.0.1:9/shop").commit();
		main = host.launch();
		host.runUntil(10000, () -> host.framesDrawn() > 0);
		host.run(300);
		openFromInfoButton();
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, the shop press shows a dialog instead of a web view, so
		// infoWebWebView is never created.
		shadowOf(cm).setActiveNetworkInfo(null);
		press(AppResources.Id.infoWebButtonUrlShop);
		Dialog offline = Player.latest();
		assertTrue(offline.isShowing());
		assertNull(main.findViewById(AppResources.Id.infoWebWebView));
		offline.cancel();
		// The earlier network info is put back so the second press finds a network.
		shadowOf(cm).setActiveNetworkInfo(online);
		press(AppResources.Id.infoWebButtonUrlShop);
		// With a network, the web view loads the stored shop address unchanged.
		assertEquals("http://127.0.0.1:9/shop", shadowOf((WebView) main.findViewById(AppResources.Id.infoWebWebView)).getLastLoadedUrl());
		press(AppResources.Id.infoWebButtonClose);
		assertEquals(0, main.adContainer.getChildCount());
		// 300 ms of run after closing, before the overlay is opened again.
		host.run(300);
		openFromInfoButton();
		press(AppResources.Id.infoWebButtonMoreSettings);
		// More settings starts the Preferences activity and removes the overlay.
		assertEquals(Preferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, main.adContainer.getChildCount());
	}
}
