/*
 * Checks ShuffleDeck and WeightedRandomPicker by drawing whole cycles and comparing the sorted
 * draws with the expected values.
 */
package com.ixtenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The random pickers behind the idle fidgets and the picks: shuffled cycles, weights, no repeats. */
@RunWith(RobolectricTestRunner.class)
public class RandomPickersTest {

	@Test
	public void deckHandsOutEachElementOncePerCycleAndNeverTheSameTwiceInARow() {
		// An empty deck gives null.
		assertNull(new ShuffleDeck<Integer>().next());
		ShuffleDeck<Integer> one = new ShuffleDeck<Integer>().add(7);
		// With one element the no-repeat rule gives way, so 7 comes every time.
		assertEquals(Integer.valueOf(7), one.next());
		assertEquals(Integer.valueOf(7), one.next());
		ShuffleDeck<Integer> deck = new ShuffleDeck<Integer>().add(0).add(1).add(2);
		Integer last = null;
		for (int cycle = 0; cycle < 200; cycle++) {
			List<Integer> drawn = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				Integer next = deck.next();
				// last carries over between cycles, so a cycle may not start with the previous
				// cycle's last element.
				assertNotEquals(last, next);
				drawn.add(last = next);
			}
			Collections.sort(drawn);
			assertEquals(List.of(0, 1, 2), drawn);
		}
	}

	@Test
	public void weightsSetHowOftenEachIndexComesPerCycle() {
		// Weights 3 and 1 make cycles of four draws: three 0s and one 1, so each cycle sums to 1.
		WeightedRandomPicker picker = new WeightedRandomPicker(new int[] { 3, 1 });
		for (int cycle = 0; cycle < 100; cycle++) {
			int ones = 0;
			for (int i = 0; i < 4; i++) {
				ones += picker.next();
			}
			assertEquals(1, ones);
		}
		// Equal weights make each cycle a permutation of the indices.
		WeightedRandomPicker eleven = new WeightedRandomPicker(new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 });
		List<Integer> drawn = new ArrayList<>();
		for (int i = 0; i < 11; i++) {
			drawn.add(eleven.next());
		}
		Collections.sort(drawn);
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10), drawn);
	}
}
