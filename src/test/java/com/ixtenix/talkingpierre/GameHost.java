/*
 * Stands in for the device during a test. launch shuts down any activity still alive from an
 * earlier launch, resets the frame count and the microphone, and starts the launcher activity.
 * Time passes in real 20 ms steps, and each step also advances the paused main looper. Every
 * helper that waits or touches builds on run, so the game's own threads and the UI thread move
 * forward together.
 */
package com.ixtenix.talkingpierre;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.ixtenix.talkingfriends.AppResources;

/**
 * Does what the device does for the game, and no more: launches the manifest's launcher
 * activity, lets time pass, delivers touches and takes screenshots.
 */
public final class GameHost {

	public ActivityController<? extends Activity> controller;
	public Main main;
	/**
	 * Static, so a launch from any GameHost can shut down the activity that the previous launch
	 * left running.
	 */
	static ActivityController<? extends Activity> last;

	/** Launches the activity that the launcher intent of the manifest names. */
	@SuppressWarnings("unchecked")
	public Main launch() throws Exception {
		if (last != null && !last.get().isDestroyed()) {
			last.pause().stop().destroy();
		}
		// Frames count from this launch, so a wait for the first frame waits for this activity's.
		HostSurface.frames = 0;
		// Also clears the speaker's recorded writes and gives the new activity a fresh microphone.
		HostAudio.installMicrophone();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher component's class is loaded by name, hence the unchecked cast.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup takes the activity through create, start and resume, and makes it visible before
		// it is returned.
		controller = Robolectric.buildActivity(type, launch).setup();
		main = (Main) controller.get();
		last = controller;
		return main;
	}

	/** Lets ms of time pass: the game's threads run in real time, the main looper with them. */
	public void run(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(20);
			// Each 20 ms of real sleep also advances the main looper's clock by 20 ms, so posted
			// delays keep pace with the game's threads; run(100) makes about five steps.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// A last idle runs whatever has become due by the time the loop ends.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs until the condition holds, or fails after ms. */
	public void runUntil(long ms, java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// The condition is checked before any time passes, so a condition that already holds
		// returns at once.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + ms + " ms");
			}
			run(20);
		}
	}

	/** Taps REC once the splash is gone, lets ms pass, taps it again; returns once the recording has ended. */
	public void record(long ms) throws InterruptedException {
		// Each wait bounds one stage (splash gone, recording started, recording stopped) and fails
		// with an AssertionError on timeout.
		runUntil(10000, () -> main.findViewById(AppResources.Id.splashView).getVisibility() != View.VISIBLE);
		View rec = main.findViewById(R.id.recorderButton);
		tap(rec, 50);
		runUntil(3000, () -> com.ixtenix.engine.Engine.getInstance().recorder.recording);
		run(ms);
		tap(rec, 50);
		runUntil(5000, () -> !com.ixtenix.engine.Engine.getInstance().recorder.recording);
	}

	public int framesDrawn() {
		return HostSurface.frames;
	}

	/** A touch of the given view: down, then up after holdMs. */
	public void tap(View view, long holdMs) throws InterruptedException {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Aims at the view's centre in window coordinates: a 100x40 view at (10, 20) is touched at
		// (60, 40).
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		touch(x, y, holdMs);
	}

	/** A touch at window coordinates, dispatched through the window's view tree. */
	public void touch(float x, float y, long holdMs) throws InterruptedException {
		View root = main.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		run(holdMs);
		long up = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
		// The extra 50 ms lets handlers posted in response to the release run before the caller
		// goes on.
		run(50);
	}

	/** A swipe from one point to another in window coordinates. */
	public void swipe(float x0, float y0, float x1, float y1) throws InterruptedException {
		View root = main.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Five moves at fifths of the distance, with event times 20 ms apart, then the release at
		// 120 ms; the times are only set on the events, and no real time passes between them.
		for (int i = 1; i <= 5; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x1, y1, 0));
		run(50);
	}

	/** What the player sees: the window's views over the engine's last frame. */
	public File screenshot(String name) throws Exception {
		View root = main.findViewById(AppResources.Id.topLevel);
		// At least 1x1, because a bitmap of zero width or height cannot be created, as happens
		// before layout.
		Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		Bitmap frame = HostSurface.posted;
		if (frame != null) {
			canvas.drawBitmap(frame, 0, 0, null);
		}
		Bitmap views = Bitmap.createBitmap(shot.getWidth(), shot.getHeight(), Bitmap.Config.ARGB_8888);
		// The views are drawn onto their own bitmap and laid over the frame, so they end up on top
		// of it.
		root.draw(new Canvas(views));
		canvas.drawBitmap(views, 0, 0, null);
		File out = new File("target/" + name + ".png");
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		return out;
	}
}
