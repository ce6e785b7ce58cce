/*
 * Covers the splash view, the options menu and the back key of Main. The test launches the game
 * without waiting, so the splash is still up, and then waits until it hides. It builds a RoboMenu
 * and calls the menu callbacks directly. back sends back-key down and up pairs. Player.end tears
 * the activity down afterwards.
 */
package com.ixtenix.talkingfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import com.ixtenix.talkingfriends.gui.SplashView;
import com.ixtenix.talkingpierre.GameHost;
import com.ixtenix.talkingpierre.HostAudio;
import com.ixtenix.talkingpierre.HostSurface;
import com.ixtenix.talkingpierre.Main;
import com.ixtenix.talkingpierre.activity.Preferences;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class ScreensTest {

	final GameHost host = new GameHost();
	Main main;

	// Sends the full down and up pair and runs 200 ms so the response has taken effect before the
	// caller checks.
	void back() throws InterruptedException {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.run(200);
	}

	@After
	public void end() {
		Player.end(host);
	}

	@Test
	public void splashCoversTheStartThenMenuAndBackKeyAnswer() throws Exception {
		main = host.launch();
		SplashView splash = (SplashView) main.findViewById(AppResources.Id.splashView);
		assertEquals(View.VISIBLE, splash.getVisibility());
		assertNotNull("the splash image from the assets", splash.getDrawable());
		// The splash consumes the touch, returning true for a down event.
		assertTrue("it swallows touches", splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
		// Waits up to 10000 ms for the splash to hide.
		host.runUntil(10000, () -> splash.getVisibility() != View.VISIBLE);
		host.run(300);
		// The options menu: more settings, hidden in child mode.
		Menu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu) && main.onPrepareOptionsMenu(menu));
		// The menu holds one item, and selecting it starts the Preferences activity.
		assertEquals(1, menu.size());
		main.onOptionsItemSelected(menu.getItem(0));
		assertEquals(Preferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.getPrefs().edit().putBoolean("childMode", true).commit();
		// With child mode on, onPrepareOptionsMenu returns false; child mode is then switched back
		// off so the back-key part runs as usual.
		assertFalse(main.onPrepareOptionsMenu(menu));
		main.getPrefs().edit().putBoolean("childMode", false).commit();
		// Back closes an open overlay first, then leaves the game.
		main.openOverlay(-1);
		host.run(200);
		assertEquals(1, main.adContainer.getChildCount());
		back();
		assertEquals(0, main.adContainer.getChildCount());
		assertFalse(main.isFinishing());
		back();
		assertTrue(main.isFinishing());
	}
}
