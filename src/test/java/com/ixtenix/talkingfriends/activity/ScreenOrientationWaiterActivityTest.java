/*
 * Checks that ScreenOrientationWaiterActivity, started with an intent naming the game's package,
 * its Main class and a requested orientation, starts Main and finishes once the screen's
 * orientation matches. waitFor builds that intent. The test runs one activity whose requested
 * orientation already holds, and one that must wait for a configuration change.
 */
package com.ixtenix.talkingfriends.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.ixtenix.talkingpierre.Main;

@RunWith(RobolectricTestRunner.class)
public class ScreenOrientationWaiterActivityTest {

	/**
	 * The three extras are the keys the activity reads. The target is Main in this application's
	 * own package, so the started intent's component class can be compared with Main's name.
	 */
	static Intent waitFor(int orientation) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenOrientationWaiterActivity.class);
		intent.putExtra("mainPackageName", RuntimeEnvironment.getApplication().getPackageName());
		intent.putExtra("mainClassName", Main.class.getName());
		intent.putExtra("reqScreenOrientation", orientation);
		return intent;
	}

	@Test
	public void startsTheGameOnceTheScreenHasTheRequestedOrientation() {
		ScreenOrientationWaiterActivity ready = Robolectric.buildActivity(ScreenOrientationWaiterActivity.class,
				waitFor(Configuration.ORIENTATION_PORTRAIT)).setup().get();
		// Portrait already holds in the test's default configuration, so setup alone starts Main.
		// The requested orientation is passed on to Main under the same extra key.
		Intent started = shadowOf(ready).getNextStartedActivity();
		assertEquals(Main.class.getName(), started.getComponent().getClassName());
		assertEquals(Configuration.ORIENTATION_PORTRAIT, started.getIntExtra("reqScreenOrientation", 0));
		assertTrue(ready.isFinishing());
		// Waiting for landscape: nothing until the screen turns, then the game starts once.
		ActivityController<ScreenOrientationWaiterActivity> waiting = Robolectric.buildActivity(ScreenOrientationWaiterActivity.class,
				waitFor(Configuration.ORIENTATION_LANDSCAPE)).setup();
		assertNull(shadowOf(waiting.get()).getNextStartedActivity());
		assertFalse(waiting.get().isFinishing());
		// A copy of the current configuration with only the orientation changed, so every other
		// field matches what the activity already has.
		Configuration landscape = new Configuration(waiting.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		waiting.get().onConfigurationChanged(landscape);
		// The second identical change must not start Main again: once the one started intent is
		// taken, the queue is empty.
		waiting.get().onConfigurationChanged(landscape);
		assertEquals(Main.class.getName(), shadowOf(waiting.get()).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(waiting.get()).getNextStartedActivity());
		assertTrue(waiting.get().isFinishing());
	}
}
