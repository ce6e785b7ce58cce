/*
 * Checks when SoftNewsManager.canShowNews lets the soft news show, and which reason reaches the
 * backend's no-impression report when it refuses. Each test first calls launch, which starts a
 * local BackendServer, seeds both preference files, starts the game through GameHost and waits
 * until the news download and first start time are stored, then marks the news page loaded. Each
 * test then changes one stored value or overlay flag at a time and calls canShow. After a refusal
 * it waits for the matching report. stop tears down the activity and then the server after every
 * test.
 */
package com.ixtenix.funnetworks.news;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ixtenix.funnetworks.BackendServer;
import com.ixtenix.talkingpierre.GameHost;
import com.ixtenix.talkingpierre.HostAudio;
import com.ixtenix.talkingpierre.HostSurface;
import com.ixtenix.talkingpierre.Main;

/** When the soft news may show, and the reason reported to the server when it may not. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class NewsRulesTest {

	// Local backend, started anew by each launch and stopped in stop; assertReported searches the
	// requests it has received.
	BackendServer server;
	GameHost host = new GameHost();
	Main main;
	SharedPreferences prefs;

	/** Starts the game with the news downloaded and its page loaded; freshInstall: the first start after install. */
	void launch(boolean freshInstall) throws Exception {
		server = BackendServer.start(RuntimeEnvironment.getApplication());
		// These values are committed before host.launch so the game reads them on its first start.
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
				.putBoolean("askedNotifications", true);
		// Only a fresh install leaves newsFreshInstall unset, which
		// noNewsInTheFirstHourAfterInstall needs in order to get the first-start refusal.
		if (!freshInstall) {
			editor.putBoolean("newsFreshInstall", false);
		}
		editor.commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("com.ixtenix.talkingpierre_preferences", 0).edit()
				.putBoolean("notifications", false).putBoolean("childMode", false).commit();
		main = host.launch();
		prefs = main.getSharedPreferences("prefs", 0);
		// Waits up to 15000 ms for both keys, so the first canShow in each test judges a
		// downloaded grid rather than a half-started game.
		host.runUntil(15000, () -> prefs.getLong("newsDownloaded", 0) > 0 && main.getSharedPreferences("prefs", 0).contains("firstStartTs"));
		host.run(500);
		// Set directly rather than waited for; newsNeedsItsConnectivityAPageAndAStartedGame shows
		// that canShow is false while this flag is false.
		main.newsOverlay.loaded = true;
	}

	@After
	public void stop() throws Exception {
		// The calls follow the activity lifecycle order, and the activity goes down before the
		// server it may still be calling.
		host.controller.pause().stop().destroy();
		server.stop();
	}

	boolean canShow() {
		return main.softNews.canShowNews(false, false, false);
	}

	// Waits up to 5000 ms for a no-impression report that carries this exact reason as a query
	// parameter.
	void assertReported(String reason) throws Exception {
		host.runUntil(5000, () -> server.saw("GET /report/android/no-imp/") && server.find("&reason=" + reason) != null);
	}

	@Test
	public void newsShowsOnceWhileFreshAndNotForAnInstalledApp() throws Exception {
		launch(false);
		assertTrue(canShow());
		// A download seven days old (604800000 ms) is refused as too-old, while five days old is
		// still accepted, so the limit lies between the two.
		prefs.edit().putLong("newsDownloaded", System.currentTimeMillis() - 7 * 24 * 3600 * 1000L).commit();
		assertFalse(canShow());
		assertReported("too-old");
		prefs.edit().putLong("newsDownloaded", System.currentTimeMillis() - 5 * 24 * 3600 * 1000L).commit();
		assertTrue(canShow());
		// Without any download time the refusal reason is no-grid-data.
		prefs.edit().remove("newsDownloaded").commit();
		assertFalse(canShow());
		assertReported("no-grid-data");
		// A current download no longer helps once shown is true; no report reason is asserted for
		// this refusal.
		prefs.edit().putLong("newsDownloaded", System.currentTimeMillis()).putBoolean("shown", true).commit();
		assertFalse(canShow());
		prefs.edit().putBoolean("shown", false).commit();
		// The test expects an installed package with this name to count as the promoted app, which
		// gives the already-installed refusal.
		PackageInfo promoted = new PackageInfo();
		promoted.packageName = "com.other.app";
		shadowOf(main.getPackageManager()).installPackage(promoted);
		assertFalse(canShow());
		assertReported("already-installed");
	}

	@Test
	public void newsNeedsItsConnectivityAPageAndAStartedGame() throws Exception {
		launch(false);
		// The test expects wifi not to match the emulated network, while any matches it.
		prefs.edit().putString("requiredConnectivity", "wifi").commit();
		assertFalse(canShow());
		assertReported("connectivity-mismatch");
		prefs.edit().putString("requiredConnectivity", "any").commit();
		assertTrue(canShow());
		// Neither an unloaded page nor disabled overlay settings lets the news show, and neither
		// has a report asserted.
		main.newsOverlay.loaded = false;
		assertFalse(canShow());
		main.newsOverlay.loaded = true;
		main.newsOverlay.settings.disabled = true;
		assertFalse(canShow());
		main.newsOverlay.settings.disabled = false;
		// A new manager that nothing has started is refused, while main.softNews passes, so the
		// running game must have started its own manager during launch.
		SoftNewsManager notStarted = new SoftNewsManager(main, main.newsOverlay);
		assertFalse(notStarted.canShowNews(false, false, false));
		assertReported("gameplay-start-not-called");
	}

	@Test
	public void aFailedGridDownloadLeavesTheNewsFreeToShow() throws Exception {
		launch(false);
		// This fragment goes into the next grid the server serves, so that the download fails as
		// the test name says; the news rules must be unchanged afterwards.
		server.extraGrid = "\"broken\":";
		com.ixtenix.funnetworks.grid.GridLoader.downloadGrid(null, null, null, null, null, main, null, false);
		assertTrue(canShow());
	}

	@Test
	public void noNewsInTheFirstHourAfterInstall() throws Exception {
		// Leaving newsFreshInstall unset makes this the first start after install.
		launch(true);
		assertFalse(canShow());
		assertReported("first-start");
	}
}
