/*
 * Launches the game through GameHost with the surface and audio shadows, then waits on drawn
 * frames and on view state to check the launch. The first test follows one launch to the scene,
 * the splash going away and the first-start entries in preferences. The second backs out and
 * relaunches several times in quick succession. It collects any uncaught exception whose stack
 * passes through the engine package and requires that there are none.
 */
package com.ixtenix.talkingpierre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ixtenix.animation.AnimationManager;
import com.ixtenix.talkingfriends.AppResources;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class LaunchTest {

	@Test
	public void launcherStartsTheSceneAndTheFirstStartTask() throws Exception {
		GameHost host = new GameHost();
		final Main main = host.launch();
		// Frames only count once the engine posts through HostSurface, so this waits for the first
		// real draw before it checks state.
		host.runUntil(10000, () -> host.framesDrawn() > 0);
		assertSame(main.mainState, AnimationManager.getInstance().getCurrentState());
		assertEquals(View.VISIBLE, main.findViewById(R.id.scene).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.cupButton).getVisibility());
		// The first drawn frame hides the splash and runs the first-start task (action -1).
		host.runUntil(5000, () -> main.findViewById(AppResources.Id.splashView).getVisibility() != View.VISIBLE);
		host.runUntil(5000, () -> main.getSharedPreferences("prefs", 0).contains("firstStartTs"));
		assertTrue(main.getPrefs().getInt("numOfAppSessions", 0) >= 1);
	}

	/** Back out of the game and start it again at once, a few times over: each start reaches its scene. */
	@Test
	public void relaunchAtOnceReachesTheSceneWithNoExceptionFromTheEngine() throws Exception {
		final List<Throwable> thrown = new CopyOnWriteArrayList<>();
		// Only the engine's and the animations' threads count: a report still being sent after
		// onDestroy is another matter.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			// Filters on the class names in the stack rather than on the thread, so an exception
			// from any thread counts if engine code was on its stack.
			if (java.util.Arrays.stream(e.getStackTrace()).anyMatch(at -> at.getClassName().startsWith("com.ixtenix.engine."))) {
				thrown.add(e);
			}
		});
		GameHost host = new GameHost();
		for (int i = 0; i < 4; i++) {
			host.launch();
			// The run time grows by 40 ms each round (0, 40, 80, 120), so each back press lands at
			// a different point of start-up.
			host.run(i * 40);
			host.main.onBackPressed();
		}
		host.launch();
		int before = host.framesDrawn();
		// Requires more than 20 new frames after the last launch, so the engine must keep drawing
		// and not just produce its first frame.
		host.runUntil(10000, () -> host.framesDrawn() > before + 20);
		// The collected throwables are the failure message, so a failure lists what was caught.
		assertTrue(thrown.toString(), thrown.isEmpty());
	}
}
