/*
 * Robolectric tests of TouchZoneManager. Four 100x100 zones in a RelativeLayout receive
 * MotionEvents through the container, and every non-negative action code the manager sends to the
 * AnimationManager's clip is recorded. idle advances the main looper so that delayed hold checks
 * run, while Thread.sleep lets real time pass without running them, which is how the tests tell a
 * hold apart from a late lift. codes(...) asserts the exact sequence and then clears it.
 */
package com.ixtenix.engine.touchzone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ixtenix.animation.AnimationManager;
import com.ixtenix.statemachine.AnimationClip;
import com.ixtenix.talkingpierre.HostAudio;
import com.ixtenix.talkingpierre.HostSurface;

/** Hit tests and gestures of the touch zones, and the codes the zone manager sends for them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class TouchZoneRulesTest {

	final List<Integer> codes = new ArrayList<>();
	RelativeLayout container;
	TouchZoneManager manager;
	/** Hold 15/21 with the default swipe; trigger 14; trigger 16 over the first; swipe 1-3/4-6. */
	TouchZone hold, trigger, over, swipe;
	long downTime;

	@Before
	public void scene() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		container = new RelativeLayout(activity);
		activity.setContentView(container);
		// The clip returns itself for every action, so the machine stays in one state and only
		// records codes.
		AnimationManager.getInstance().start(new AnimationClip() {
			@Override
			public AnimationClip onAction(int action) {
				// Negative codes are the game's own (start, idle ticks of a game still running).
				if (action >= 0) {
					codes.add(action);
				}
				return this;
			}
		});
		manager = new TouchZoneManager(AnimationManager.getInstance(), container);
		hold = zone(0, 0);
		manager.addHoldZone(hold, 15, 21);
		// Swiping on the hold zone sends code 18.
		manager.addDefaultSwipeZone(hold, 18);
		trigger = zone(200, 0);
		manager.addTriggerZone(trigger, 14);
		over = zone(50, 0);
		manager.addTriggerZone(over, 16);
		// over overlaps hold at x 50 to 99; hidden, it leaves touches at x = 75 to hold.
		over.setVisibility(View.GONE);
		swipe = zone(0, 200);
		manager.addSwipeZone(swipe, new int[] { 1, 2, 3 }, new int[] { 4, 5, 6 }, true);
		// Runs the tasks queued during setup, then clears their codes so each test starts empty.
		idle(0);
		codes.clear();
	}

	@After
	public void clear() {
		// The active zone is static, so a zone set in one test would otherwise capture the next
		// test's touches.
		TouchZone.clearActive();
	}

	private TouchZone zone(int x, int y) {
		TouchZone z = new TouchZone(container.getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
		params.leftMargin = x;
		params.topMargin = y;
		container.addView(z, params);
		// Each zone is registered in manager.zones as well as being added to the container.
		manager.zones.add(z);
		return z;
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void send(int action, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN) {
			// All events of one gesture share the down time, as MotionEvent expects.
			downTime = SystemClock.uptimeMillis();
		}
		container.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private void codes(Integer... expected) {
		assertEquals(Arrays.asList(expected), codes);
		codes.clear();
	}

	@Test
	public void holdFiresOnTapOrAfter200msAndReleasesOnLift() throws Exception {
		// A quick tap: press and release on lift.
		send(MotionEvent.ACTION_DOWN, 20, 50);
		// 50 ms is under the 200 ms hold delay, so both the press and the release come on lift.
		Thread.sleep(50);
		send(MotionEvent.ACTION_UP, 20, 50);
		codes(15, 21);
		// A hold fires its press after 200 ms, while still held; the release comes on lift.
		send(MotionEvent.ACTION_DOWN, 20, 50);
		// 150 ms of looper time is below the delay; another 100 reaches 250 ms and fires 15.
		idle(150);
		codes();
		idle(100);
		codes(15);
		send(MotionEvent.ACTION_UP, 20, 50);
		codes(21);
		// A lift later than 300 ms that no hold check saw is no press.
		send(MotionEvent.ACTION_DOWN, 20, 50);
		// 350 ms of real time with no looper run, so no hold check has fired before the lift.
		Thread.sleep(350);
		send(MotionEvent.ACTION_UP, 20, 50);
		codes(21);
		// Lets any hold check still queued from that press run; the next codes() shows it added
		// nothing.
		idle(300);
		// Moving more than 15 px abandons the hold; a swipe of it fires instead.
		send(MotionEvent.ACTION_DOWN, 20, 50);
		// A move of 16 px passes the 15 px hold limit but not the 20 px swipe limit, so only the
		// release follows.
		send(MotionEvent.ACTION_MOVE, 36, 50);
		idle(300);
		send(MotionEvent.ACTION_UP, 36, 50);
		codes(21);
		send(MotionEvent.ACTION_DOWN, 20, 50);
		// A move of 30 px passes the swipe limit, so 18 fires before the release.
		send(MotionEvent.ACTION_MOVE, 50, 50);
		send(MotionEvent.ACTION_UP, 50, 50);
		idle(300);
		codes(18, 21);
		// A trigger zone has no release code.
		send(MotionEvent.ACTION_DOWN, 250, 50);
		send(MotionEvent.ACTION_UP, 250, 50);
		codes(14);
	}

	@Test
	public void swipeFiresPast20pxOncePerDirection() {
		send(MotionEvent.ACTION_DOWN, 10, 250);
		// A move of exactly 20 px is not past the limit; 21 px fires 2, rightward in the
		// horizontal pair.
		send(MotionEvent.ACTION_MOVE, 30, 250);
		codes();
		send(MotionEvent.ACTION_MOVE, 31, 250);
		codes(2);
		// The same way again is suppressed until the direction changes; each swipe measures from
		// where the last one fired.
		send(MotionEvent.ACTION_MOVE, 60, 250);
		codes();
		// Measured from 31, where the last swipe fired: -26 px is leftward, so 1 fires.
		send(MotionEvent.ACTION_MOVE, 5, 250);
		codes(1);
		// Down the screen is codes[0] of the vertical pair, up is codes[1]; a tie is vertical.
		send(MotionEvent.ACTION_MOVE, 5, 280);
		codes(4);
		// From (5, 280): dx 25, dy -25. The tie counts as vertical and upward, so 5 fires.
		send(MotionEvent.ACTION_MOVE, 30, 255);
		codes(5);
		send(MotionEvent.ACTION_UP, 30, 255);
		// On lift the swipe zone sends the third code of each pair, 3 and then 6.
		codes(3, 6);
	}

	@Test
	public void topmostVisibleZoneOrTheActiveZoneTakesTheTouch() {
		send(MotionEvent.ACTION_DOWN, 75, 50);
		send(MotionEvent.ACTION_UP, 75, 50);
		codes(15, 21);
		over.setVisibility(View.VISIBLE);
		// Runs the main looper so the visibility change is applied before the next touch.
		idle(0);
		send(MotionEvent.ACTION_DOWN, 75, 50);
		send(MotionEvent.ACTION_UP, 75, 50);
		codes(16);
		// Sliding out of a zone cancels it; the zone slid into does not fire.
		send(MotionEvent.ACTION_DOWN, 20, 50);
		// Sliding from hold into trigger sends hold's release 21 and never trigger's 14.
		send(MotionEvent.ACTION_MOVE, 220, 50);
		send(MotionEvent.ACTION_UP, 220, 50);
		idle(300);
		codes(21);
		// While a zone is active, it takes every touch, wherever it is.
		TouchZone.setActive(hold);
		// x = 250 lies in the trigger zone, yet the active hold zone takes the touch.
		send(MotionEvent.ACTION_DOWN, 250, 50);
		send(MotionEvent.ACTION_UP, 250, 50);
		codes(15, 21);
	}
}
