/*
 * Drives each touch job of the game with real touch events on its zones and buttons, while the
 * engine draws through HostSurface and plays through HostAudio. Before each test, launch starts
 * Main and waits until Watch reports that the game has settled. Each test then taps, swipes or
 * holds a view and waits through playing for the AnimatingThread it expects. It then checks the
 * animation names and sounds Watch recorded, using played and inOrder. The tests share static
 * engine state, such as TouchZone.activeZone and the animation Watch.current returns.
 */
package com.ixtenix.talkingpierre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.touchzone.TouchZone;
import com.ixtenix.util.Bounds;
import com.ixtenix.funnetworks.ui.dialog.RateDialog;
import com.ixtenix.talkingpierre.blender.PierreBlender;
import com.ixtenix.talkingpierre.controls.IngredientZones;
import com.ixtenix.talkingpierre.guitar.PierreGuitar;
import com.ixtenix.talkingpierre.idle.PierreBlink;
import com.ixtenix.talkingpierre.idle.PierreNails;
import com.ixtenix.talkingpierre.pick.PierrePick;
import com.ixtenix.talkingpierre.sprayer.PierreSprays;
import com.ixtenix.talkingpierre.tomato.TomatoAction;
import com.ixtenix.talkingpierre.tomato.TomatoFool;
import com.ixtenix.talkingpierre.tomato.TomatoHit;
import com.ixtenix.talkingpierre.tomato.TomatoMiss;
import com.ixtenix.talkingpierre.touch.PokeBody;
import com.ixtenix.talkingpierre.touch.PokeHead;
import com.ixtenix.talkingpierre.touch.PokeLeftFoot;
import com.ixtenix.talkingpierre.touch.PokeRightFoot;
import com.ixtenix.talkingpierre.touch.SwipeHeart;

/** Each touch job of the running game, from its zone or button to frames, sounds and idle. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class TouchJobsTest {

	// JUnit makes a new instance for each test, so each test gets its own host.
	final GameHost host = new GameHost();
	Main main;
	IngredientZones zones;
	Watch watch;

	@Before
	public void launch() throws Exception {
		main = host.launch();
		zones = main.viewModule.ingredients;
		watch = new Watch(host);
		// Every test starts from the state watch.settle reaches, and launch fails here if it is
		// not reached.
		assertTrue(watch.settle(main));
	}

	/** A press held on the view's centre; up() lifts it. */
	private long downAt;
	// Window coordinates of the press: the view's window location plus half its size. For example,
	// a 100x40 view at (20,300) gives (70,320).
	private float[] at;

	void down(View view) {
		int[] xy = new int[2];
		view.getLocationInWindow(xy);
		at = new float[] { xy[0] + view.getWidth() / 2f, xy[1] + view.getHeight() / 2f };
		// The down time is kept so that the up event carries the same gesture start time as the
		// down.
		downAt = SystemClock.uptimeMillis();
		send(MotionEvent.ACTION_DOWN);
	}

	void up() {
		send(MotionEvent.ACTION_UP);
	}

	private void send(int action) {
		// Sent to the decor view so the event takes the normal dispatch path through the view tree
		// to whatever lies under the point.
		main.getWindow().getDecorView().dispatchTouchEvent(
				MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, at[0], at[1], 0));
	}

	/** Asserts the job drew its frames in its colour, played the sounds and came back to idle. */
	void played(String animation, String... sounds) throws Exception {
		// The drawn list is the failure message, so a failed wait shows which animations did play.
		assertTrue(watch.drawn.toString(), watch.untilIdle(6000));
		assertTrue(watch.drawn.toString(), watch.drawn.contains(animation));
		assertTrue(animation + " colour", watch.showed(animation));
		List<String> heard = watch.sounds();
		for (String sound : sounds) {
			// Each sound is a regular expression matched against the whole name, so
			// "pierreFoot[345]?" accepts pierreFoot, pierreFoot3, pierreFoot4 and pierreFoot5.
			assertTrue(sound + " in " + heard, heard.stream().anyMatch(s -> s.matches(sound)));
		}
	}

	/** Asserts that items matching the patterns come in this order in the list. */
	static void inOrder(List<String> list, String... patterns) {
		// The index carries over between patterns, so each match must come after the previous one.
		// For example, with ["x","pierrePokeHead","pierreTalk"] and the patterns pierrePokeHead
		// then pierreTalk, the first match is at 1, the second at 2, and the index ends at 3.
		int at = 0;
		for (String pattern : patterns) {
			while (at < list.size() && !list.get(at).matches(pattern)) {
				at++;
			}
			// at++ < size checks that the scan stopped on an item and then steps past it, so two
			// equal patterns need two matching items.
			assertTrue(pattern + " in order in " + list, at++ < list.size());
		}
	}

	/** Waits for the job's animation; an idle fidget that plays may delay it by a second. */
	boolean playing(Class<?> type) throws InterruptedException {
		// Polls Watch.current for up to 3 s; the failure message adds whether the app is soft
		// paused.
		boolean seen = watch.until(3000, () -> type.isInstance(Watch.current()));
		assertTrue(type.getSimpleName() + " not in " + watch.drawn + ", soft paused " + main.isAppSoftPaused(), seen);
		return seen;
	}

	@Test
	public void idleTickPlaysAFidgetAndResumeRestartsTheTalkLoop() throws Exception {
		// Waits up to 7 s for whichever fidget the game picks; the next line takes the animation
		// name from that same current animation.
		assertTrue(watch.until(7000, () -> Watch.current() instanceof PierreBlink || Watch.current() instanceof PierreNails));
		String fidget = Watch.current() instanceof PierreBlink ? "pierreBlink" : "pierreNails";
		played(fidget);
		// Runs for 300 ms after pausing so the engine has stopped before the frame count is taken.
		host.controller.pause();
		host.run(300);
		int frames = host.framesDrawn();
		watch.mark();
		host.controller.resume();
		assertTrue(watch.untilIdle(3000));
		// A higher frame count shows that drawing started again after resume.
		assertTrue(host.framesDrawn() > frames);
		// The Resume task of action -2 ran after the first frame drawn.
		assertNull(Engine.getInstance().pendingRunnable);
	}

	@Test
	public void pokeHead() throws Exception {
		host.tap(zones.centerZone, 50);
		assertTrue(playing(PokeHead.class));
		played("pierrePokeHead", "horn");
		inOrder(watch.drawn, "pierrePokeHead", "pierreTalk");
	}

	@Test
	public void swipeHeartAndItsRepeats() throws Exception {
		int[] xy = new int[2];
		zones.centerZone.getLocationInWindow(xy);
		// A horizontal swipe 55 pixels long, 30 pixels below the top of the head zone, from left
		// to right.
		host.swipe(xy[0] + 5, xy[1] + 30, xy[0] + 60, xy[1] + 30);
		assertTrue(playing(SwipeHeart.class));
		SwipeHeart first = (SwipeHeart) Watch.current();
		// A swipe in the second half counts and lets the first play on; at its frame 21 it talks
		// again, with a new swipe from frame 2.
		assertTrue(watch.until(1500, () -> first.playedFrames > 11));
		host.swipe(xy[0] + 60, xy[1] + 30, xy[0] + 5, xy[1] + 30);
		// Checked right after the second swipe: the swipe did not replace the SwipeHeart already
		// playing.
		assertSame(first, Watch.current());
		assertTrue(watch.until(2000, () -> Watch.current() instanceof SwipeHeart && Watch.current() != first));
		played("pierreSwipeHeart", "swipe0[123]");
	}

	@Test
	public void pokeFeet() throws Exception {
		host.tap(zones.rightZone, 50);
		assertTrue(playing(PokeLeftFoot.class));
		// A trailing "?" lets the last character be absent, so "pierre_poke_end2?" matches both
		// pierre_poke_end and pierre_poke_end2.
		played("pierrePokeLeftFoot", "pierreFoot[345]?", "pierre_poke_end2?");
		inOrder(watch.drawn, "pierrePokeLeftFoot", "pierrePokeEnd", "pierreTalk");
		inOrder(watch.sounds(), "pierreFoot[345]?", "pierre_poke_end2?");
		watch.mark();
		// The zone names differ from the design bounds they sit on: lowerZone is the right foot
		// and rightZone the left foot, as the bounds test pairs them.
		host.tap(zones.lowerZone, 50);
		assertTrue(playing(PokeRightFoot.class));
		played("pierrePokeRightFoot", "pierreFoot[345]?", "pierre_poke_end2?");
		inOrder(watch.drawn, "pierrePokeRightFoot", "pierrePokeEnd", "pierreTalk");
	}

	@Test
	public void holdBodyLoopsUntilRelease() throws Exception {
		down(zones.bodyZone);
		assertTrue(playing(PokeBody.class));
		// While the finger is down, the body zone is the active zone; after up it must be cleared.
		assertSame(zones.bodyZone, TouchZone.activeZone);
		watch.run(1500);
		AnimatingThread body = Watch.current();
		// After 1.5 s of holding, the body animation is still in its loop, between frames 6 and 8,
		// instead of ending.
		assertTrue(body instanceof PokeBody && body.currentFrame >= 6 && body.currentFrame <= 8);
		up();
		host.run(100);
		assertNull(TouchZone.activeZone);
		played("pierrePokeBody", "pierre_poke_body");
		// Together, the loop and the release played more than 14 frames.
		assertTrue(body.playedFrames > 14);
	}

	@Test
	public void sprayLoopsWhileHeld() throws Exception {
		down(zones.ingredientZone);
		assertTrue(playing(PierreSprays.class));
		watch.run(2500);
		PierreSprays spray = (PierreSprays) Watch.current();
		// After 2.5 s held, the spray is looping within frames 11 to 16 and is not done.
		assertTrue(spray.currentFrame >= 11 && spray.currentFrame <= 16 && !spray.sprayDone);
		// Its sound holds the loop that plays on while the fridge is held.
		assertTrue(spray.loopSound.looping && spray.loopSound.sampleCount > spray.loopSound.loopEnd);
		up();
		host.run(100);
		// sprayDone becomes true once the press has been lifted for 100 ms.
		assertTrue(spray.sprayDone);
		played("pierreSprays", "pierre_sprays");
		// The pipe button holds and releases the same way.
		watch.mark();
		// A 300 ms tap keeps the button down long enough for the spray to start before the
		// release.
		host.tap(main.findViewById(R.id.pipeButton), 300);
		assertTrue(playing(PierreSprays.class));
		// The button has already been released by the time the spray is seen, so this spray is
		// already done.
		assertTrue(((PierreSprays) Watch.current()).sprayDone);
		played("pierreSprays", "pierre_sprays");
	}

	@Test
	public void picksFromTheCupAndTheShelf() throws Exception {
		// The first pick of a run is one of the three intro items.
		Field unlocked = PierrePick.class.getDeclaredField("picksUnlocked");
		// picksUnlocked is a private static flag, so it is cleared by reflection and launch is
		// then run again.
		unlocked.setAccessible(true);
		unlocked.set(null, false);
		launch();
		host.tap(main.findViewById(R.id.cupButton), 50);
		assertTrue(playing(PierrePick.class));
		PierrePick first = (PierrePick) Watch.current();
		assertTrue(main.mainState.picking);
		// A tap early in a pick lets it play on; one late in it starts the next pick.
		host.tap(zones.upperZone, 50);
		assertSame(first, Watch.current());
		// Waits until the first pick is past frame 16, late enough for a tap to start the next
		// pick.
		assertTrue(watch.until(3000, () -> first.currentFrame > 16));
		host.tap(zones.upperZone, 50);
		assertTrue(watch.until(1000, () -> Watch.current() instanceof PierrePick && Watch.current() != first));
		assertTrue(first.finished);
		// The sound pattern lists every item sound as alternatives, so the sound of any one pick
		// satisfies it.
		played("pierreTalk", "apple|bananaPeel|cleaver|pierre_cloth|pan|break_plate|china_plate|raddish|spoon|teapot|tomato_splat0[1-4]");
		inOrder(watch.drawn, "pierrePicks.*", "pierreTalk");
		// The first pick drawn must be one of the three intro animations: Apple, Spoon or Pot.
		assertTrue(watch.drawn.toString(), watch.drawn.stream().filter(d -> d.startsWith("pierrePicks")).findFirst().get()
				.matches("pierrePicks(Apple|Spoon|Pot)"));
		// Giggles are optional, but if they were drawn, their sound must also have been heard.
		assertTrue(!watch.drawn.contains("pierreGiggles") || watch.sounds().contains("pierre_giggling3"));
		assertFalse(main.mainState.picking);
	}

	@Test
	public void tomatoMissSplatsAndTheFoolEnds() throws Exception {
		View tomato = main.findViewById(R.id.tomatoButton);
		host.tap(tomato, 50);
		assertTrue(playing(TomatoAction.class));
		// The first throw is random; after a hit, the test waits for idle and throws again, and
		// that throw must miss.
		if (Watch.current() instanceof TomatoHit) {
			// One throw in six hits; the throw after a hit that has ended misses.
			assertTrue(watch.untilIdle(6000));
			watch.mark();
			host.tap(tomato, 50);
		}
		assertTrue(playing(TomatoMiss.class));
		assertTrue(watch.until(3000, () -> Watch.current() instanceof TomatoFool));
		played("pierreTomatoFool", "nja_nja_nja_nja_njaaa_final", "tomato_splat0[1-4]");
		inOrder(watch.drawn, "pierreTomatoMiss(Extra)?", "pierreTalk", "pierreTomatoFool", "pierreTalk");
		inOrder(watch.sounds(), "tomato_splat0[1-4]", "nja_nja_nja_nja_njaaa_final");
		// The miss left at least one overlay recorded by Watch.
		assertFalse(watch.overlays.isEmpty());
		// The fool plays exactly once for this throw.
		assertEquals(1, Collections.frequency(watch.drawn, "pierreTomatoFool"));
	}

	@Test
	public void blenderRunsWithItsVolumeAndStops() throws Exception {
		host.tap(main.findViewById(R.id.blenderButton), 50);
		assertTrue(playing(PierreBlender.class));
		played("pierreBlender", "pierre_blender");
		assertTrue(watch.sounds().contains("blender"));
		assertFalse(main.mainState.blenderState.stopped);
		down(zones.volumeZone);
		watch.run(400);
		// While the volume zone is held, the blender sound is at a quarter of its volume; a delta
		// of 0 requires the exact value.
		assertEquals(0.25f, main.mainState.blenderState.blenderSound.volume, 0);
		up();
		host.run(100);
		// Once the zone is released, the volume is back to 1.
		assertEquals(1f, main.mainState.blenderState.blenderSound.volume, 0);
		// The counter zone (20) starts the blender animation too; the running blender is switched off.
		watch.mark();
		host.tap(zones.blenderZone, 50);
		assertTrue(watch.until(3000, () -> main.mainState.blenderState.stopped));
		assertTrue(watch.sounds().contains("pierre_blender_off"));
	}

	@Test
	public void guitarTapsAdvanceTheChords() throws Exception {
		View guitar = main.findViewById(R.id.guitarButton);
		host.tap(guitar, 50);
		assertTrue(playing(PierreGuitar.class));
		PierreGuitar player = (PierreGuitar) Watch.current();
		// While the guitar plays, the head zone is gone and hiddenZone is shown; both swap back
		// once the job ends.
		assertEquals(View.GONE, zones.centerZone.getVisibility());
		assertEquals(View.VISIBLE, zones.hiddenZone.getVisibility());
		for (int chord = 1; chord <= 3; chord++) {
			host.tap(guitar, 50);
			// Each tap advances chordIndex by one, so three taps give 1, 2 and 3.
			assertEquals(chord, player.chordIndex);
		}
		assertTrue(player.highChord);
		// Waits until the last recorded animation is the high loop.
		assertTrue(watch.until(2000, () -> "pierrePlaysGuitarHighLoop".equals(watch.drawn.get(watch.drawn.size() - 1))));
		played("pierrePlaysGuitarStart", "SmokeChord1", "SmokeChord2", "SmokeChord3", "SmokeChord4");
		inOrder(watch.sounds(), "SmokeChord1", "SmokeChord2", "SmokeChord3", "SmokeChord4");
		inOrder(watch.drawn, "pierrePlaysGuitarStart", "pierrePlaysGuitarHighLoop", "pierrePlaysGuitarHighEnd", "pierreTalk");
		assertEquals(View.VISIBLE, zones.centerZone.getVisibility());
		assertEquals(View.GONE, zones.hiddenZone.getVisibility());
	}

	@Test
	public void rateDialogOpensFromTheThirdActionOfTheThirdSession() throws Exception {
		// Stores 2 sessions in the preferences named by getPreferencesName; the launch below
		// starts the next session.
		main.getSharedPreferences(main.getPreferencesName(), 0).edit().putInt("numOfAppSessions", 2).commit();
		// The store address comes with the remote settings.
		main.getSharedPreferences("prefs", 0).edit().putString("rateAppUrl", "market://details?id=" + main.getPackageName()).commit();
		launch();
		for (int i = 0; i < 3; i++) {
			// Checked before each tap, so the dialog must not appear after the first or second
			// action.
			assertFalse(ShadowDialog.getLatestDialog() instanceof RateDialog);
			host.tap(zones.centerZone, 50);
			// 300 ms lets each poke be handled before the next tap.
			watch.run(300);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(String.valueOf(dialog), dialog instanceof RateDialog && dialog.isShowing());
	}

	@Test
	public void zonesSitOnTheDesignBoundsScaledToTheScreen() throws Exception {
		ButtonBounds bounds = new ButtonBounds();
		Object[][] pairs = { { zones.centerZone, bounds.headBounds }, { zones.bodyZone, bounds.bodyBounds },
				{ zones.rightZone, bounds.leftFootBounds }, { zones.lowerZone, bounds.rightFootBounds },
				{ zones.upperZone, bounds.shelfBounds }, { zones.ingredientZone, bounds.fridgeBounds },
				{ zones.blenderZone, bounds.blenderBounds }, { zones.volumeZone, bounds.volumeBounds },
				{ zones.hiddenZone, bounds.guitarHeadBounds } };
		// hiddenZone is GONE outside the guitar job, so it is shown and laid out for 50 ms before
		// it is measured.
		zones.hiddenZone.setVisibility(View.VISIBLE);
		host.run(50);
		// Each zone must sit at its design bounds times altScale*fitScale, plus the translation.
		// For example, scale 2, left 100 and transXAlt 10 put the zone at x = 210.
		float scale = main.altScale * main.fitScale;
		assertEquals(true, scale > 0);
		for (Object[] pair : pairs) {
			TouchZone zone = (TouchZone) pair[0];
			Bounds r = (Bounds) pair[1];
			int[] at = new int[2];
			zone.getLocationInWindow(at);
			String where = zone + " scale " + scale + " at " + at[0] + "," + at[1];
			// A tolerance of one pixel allows for rounding.
			assertEquals(where, r.left * scale + main.transXAlt, at[0], 1);
			assertEquals(r.top * scale + main.transYAlt, at[1], 1);
			assertEquals(r.width * scale, zone.getWidth(), 1);
			assertEquals(r.height * scale, zone.getHeight(), 1);
		}
	}
}
