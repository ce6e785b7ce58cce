/*
 * Robolectric tests of how the engine's animation handler chooses between animations in the
 * launched game. Each test plays Probe animations that append start, end and cancel events to a
 * shared log. It then uses Watch to wait until the expected animation is current, and finally
 * checks both the exact set of logged events and the order within given chains. launch runs before
 * each test and must settle the game first.
 */
package com.ixtenix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.talkingfriends.speech.RepeatingAnimation;
import com.ixtenix.talkingpierre.GameHost;
import com.ixtenix.talkingpierre.HostAudio;
import com.ixtenix.talkingpierre.HostSurface;
import com.ixtenix.talkingpierre.Main;
import com.ixtenix.talkingpierre.Watch;

/** Priorities and queueing of animations on the engine's handler, in the running game. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class AnimationHandlerTest {

	// A synchronized list, because log() copies it while probe callbacks may still be appending.
	final List<String> log = Collections.synchronizedList(new ArrayList<>());
	final GameHost host = new GameHost();
	Watch watch;

	/** An animation that logs its start, end and cancel. */
	final class Probe extends AnimatingThread {
		final String name;
		final String animation;

		/**
		 * isMain false makes the probe an overlay that plays alongside the current main animation,
		 * as the overlay test relies on.
		 */
		Probe(String name, String animation, int rate, boolean main) {
			this.name = name;
			this.animation = animation;
			this.isMain = main;
			// In these tests the rate also settles precedence: a probe at 10 is turned down while
			// one at 50 runs, and a probe at an equal rate replaces it.
			setFrameRate(rate);
		}

		@Override
		public void prepare() {
			addAnimation(animation);
			addAllFrames();
		}

		@Override
		public void onStart() {
			log.add(name + " start");
		}

		@Override
		public void onEnd() {
			log.add(name + " end");
		}

		@Override
		public void onCancel() {
			log.add(name + " cancel");
		}
	}

	@Before
	public void launch() throws Exception {
		Main main = host.launch();
		watch = new Watch(host);
		assertTrue(watch.settle(main));
	}

	/** The log holds exactly these events, and those of each chain in the chain's order. */
	void log(String[] events, String[]... chains) {
		// One snapshot serves all the assertions. Each chain is checked pairwise by first index,
		// so of(a, b, c) asserts index(a) < index(b) and index(b) < index(c).
		List<String> seen = new ArrayList<>(log);
		assertEquals(seen.toString(), events.length, seen.size());
		assertTrue(seen.toString(), seen.containsAll(Arrays.asList(events)));
		for (String[] chain : chains) {
			for (int i = 1; i < chain.length; i++) {
				assertTrue(seen.toString(), seen.indexOf(chain[i - 1]) < seen.indexOf(chain[i]));
			}
		}
	}

	static String[] of(String... events) {
		return events;
	}

	// Polls for up to 1500 ms and returns whether t became current. Callers assert the result
	// themselves.
	boolean current(AnimatingThread t) throws InterruptedException {
		return watch.until(1500, () -> Watch.current() == t);
	}

	@Test
	public void lowerPriorityIsTurnedDownAndEqualReplaces() throws Exception {
		Probe a = new Probe("a", "pierreSwipeHeart", 50, true);
		a.playAnimation();
		assertTrue(current(a));
		// The low-rate probe is rejected while a runs, so it logs cancel without ever starting,
		// and a is still current after 300 ms.
		new Probe("low", "pierreBlink", 10, true).playAnimation();
		watch.run(300);
		assertSame(a, Watch.current());
		Probe b = new Probe("b", "pierrePokeHead", 50, true);
		b.playAnimation();
		// b has the same rate as a, so it replaces a and a logs cancel.
		assertTrue(current(b));
		// The idle loop of the state comes back after the last one ends.
		assertTrue(watch.until(2000, () -> Watch.current() instanceof RepeatingAnimation));
		log(of("a start", "low cancel", "a cancel", "b start", "b end"), of("a start", "low cancel", "a cancel"),
				of("low cancel", "b start", "b end"));
	}

	@Test
	public void notInterruptibleAndReleasedAnimationsQueueAfterTheCurrentOne() throws Exception {
		Probe n = new Probe("n", "pierreNails", 10, true);
		// With interruptible false, d waits for n to end instead of cancelling it.
		n.interruptible = false;
		n.playAnimation();
		assertTrue(current(n));
		Probe d = new Probe("d", "pierrePokeHead", 50, true);
		d.playAnimation();
		// r is only built here. release() hands it over later, and it queues behind d, giving one
		// chain n, d, r with no cancels.
		Probe r = new Probe("r", "pierreBlink", 50, true);
		assertTrue(current(d));
		r.release();
		assertTrue(watch.until(2500, () -> Watch.current() == r));
		assertTrue(watch.until(1500, () -> Watch.current() instanceof RepeatingAnimation));
		log(of("n start", "n end", "d start", "d end", "r start", "r end"), of("n start", "n end", "d start", "d end", "r start", "r end"));
	}

	@Test
	public void overlaysEndWithAReplacedMainAnimationAndOutliveOneThatEnds() throws Exception {
		Probe a = new Probe("a", "pierreSwipeHeart", 50, true);
		a.playAnimation();
		assertTrue(current(a));
		// o1 is an overlay, so a stays current while the overlay's animation is playing.
		new Probe("o1", "pierreSwipeHeart", 50, false).playAnimation();
		watch.run(200);
		assertTrue(Watch.current() == a && watch.overlays.contains("pierreSwipeHeart"));
		Probe b = new Probe("b", "pierrePokeHead", 50, true);
		// Replacing a also cancels o1. o2, started under b, runs to its own end after b ends,
		// which is why the wait is for "o2 end".
		b.playAnimation();
		assertTrue(current(b));
		new Probe("o2", "pierreSwipeHeart", 50, false).playAnimation();
		assertTrue(watch.until(4000, () -> log.contains("o2 end")));
		log(of("a start", "o1 start", "a cancel", "o1 cancel", "b start", "o2 start", "b end", "o2 end"),
				of("a start", "o1 start", "a cancel"), of("o1 start", "o1 cancel"), of("b start", "o2 start", "b end", "o2 end"));
	}
}
