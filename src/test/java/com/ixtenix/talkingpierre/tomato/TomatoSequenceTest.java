/*
 * Launches the game once per test and settles it in the idle loop. It then checks the tomato
 * states three ways: by drawing nextAction chains directly; by forcing a hit and tapping the
 * tomato button while a Watch records frames, overlays and sounds; and by playing a splat and
 * comparing each sink frame's offset with the coordinate file.
 */
package com.ixtenix.talkingpierre.tomato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.animation.FrameSource;
import com.ixtenix.talkingpierre.GameHost;
import com.ixtenix.talkingpierre.HostAudio;
import com.ixtenix.talkingpierre.HostSurface;
import com.ixtenix.talkingpierre.Main;
import com.ixtenix.talkingpierre.R;
import com.ixtenix.talkingpierre.Watch;

/** The tomato throw's states: miss or hit, the splats and their places, the end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class TomatoSequenceTest {

	final GameHost host = new GameHost();
	Main main;
	Watch watch;

	@Before
	public void launch() throws Exception {
		main = host.launch();
		watch = new Watch(host);
		assertTrue(watch.settle(main));
	}

	@Test
	public void aThrowIsAHitOnceInSixElseAMissAndTheFoolEnds() {
		TomatoMiss fresh = new TomatoMiss();
		int hits = 0;
		// 600 draws give about 100 hits at one in six; the 60 to 150 range leaves room for chance.
		for (int i = 0; i < 600; i++) {
			TomatoAction next = fresh.nextAction();
			assertNotSame(fresh, next);
			assertTrue(next instanceof TomatoHit || next instanceof TomatoMiss);
			hits += next instanceof TomatoHit ? 1 : 0;
		}
		assertTrue("hits " + hits, hits > 60 && hits < 150);
		TomatoHit hit = new TomatoHit();
		// A hit that has finished leads to a miss, and the fool ends the chain with null.
		hit.finished = true;
		assertTrue(hit.nextAction() instanceof TomatoMiss);
		assertNull(new TomatoFool().nextAction());
	}

	@Test
	public void aHitPlaysItsSoundsAndSplatsATomato() throws Exception {
		TomatoHit hit = new TomatoHit();
		// Set directly, so the tap below meets this hit.
		main.mainState.tomatoState = hit;
		host.tap(main.findViewById(R.id.tomatoButton), 50);
		// Not yet played, the hit stays the state and plays.
		assertSame(hit, main.mainState.tomatoState);
		assertTrue(watch.until(1500, () -> Watch.current() instanceof TomatoHit));
		assertTrue(watch.untilIdle(6000));
		// Both the folder and the centre colour of the hit animation must appear.
		assertTrue(watch.drawn.contains("pierreTomatoHit") && watch.showed("pierreTomatoHit"));
		assertTrue(watch.overlays.toString(), watch.overlays.contains("tomato_left") || watch.overlays.contains("tomato_right"));
		List<String> sounds = watch.sounds();
		assertTrue(sounds.toString(), sounds.contains("tomato_hit_start") && sounds.contains("tomato_hit_end"));
	}

	@Test
	public void splatsArePlacedFromTheirCoordinates() throws Exception {
		Map<Integer, int[]> placed = new LinkedHashMap<>();
		new TomatoSplat(1).playAnimation();
		// The condition is always false, so the full 1.5 s runs and each sink frame's offsets are
		// recorded; a later frame with the same index overwrites an earlier one.
		watch.until(1500, () -> {
			List<FrameSource> list = Engine.getInstance().lastAnimations;
			for (FrameSource f : new ArrayList<>(list)) {
				if (f.path.contains("/sink/")) {
					// The file name between the last slash and the last dot gives the index:
					// .../sink/12.png gives 12, the row in the CSV.
					int index = Integer.parseInt(f.path.substring(f.path.lastIndexOf('/') + 1, f.path.lastIndexOf('.')));
					placed.put(index, new int[] { f.offsetX, f.offsetY });
				}
			}
			return false;
		});
		assertTrue(placed.size() >= 4);
		List<float[]> coords = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(main.getAssets().open("animations/sink/coordsIpad.csv")))) {
			// One x,y line per frame, in index order.
			for (String line; (line = in.readLine()) != null;) {
				String[] xy = line.split(",");
				coords.add(new float[] { Float.parseFloat(xy[0]), Float.parseFloat(xy[1]) });
			}
		}
		// An imageHeight of 640 gives a scale of 0.5.
		float scale = main.imageHeight / 1280f;
		for (Map.Entry<Integer, int[]> e : placed.entrySet()) {
			float[] c = coords.get(e.getKey());
			// The expected offsets are (x - 53) * scale and (y - 100) * scale, truncated, within 1
			// pixel: x = 153 at scale 0.5 gives 50.
			assertEquals((int) ((c[0] - 53) * scale), e.getValue()[0], 1);
			assertEquals((int) ((c[1] - 100) * scale), e.getValue()[1], 1);
		}
	}
}
