/*
 * Picks indices so that each index i comes up `weights[i]` times per pass through a `ShuffleDeck`,
 * in random order. The deck is built on the first `next()` call. Indices in `excludedIndices` go
 * to a separate deck, which is drawn from `repeatCount` times before each draw from the main deck.
 */
package com.ixtenix.util;

import java.util.Random;


public final class WeightedRandomPicker {

	private static final Random random = new Random();

	private int[] weights;
	private ShuffleDeck<Integer> pool;
	private int[] excludedIndices;
	private int[] excludedCounts;
	private int repeatCount = 0;
	private int remaining;
	private ShuffleDeck<Integer> excludedPool;
	
	public WeightedRandomPicker(int[] weights) {
		this.weights = weights;
	}

	public static int randomInt(int maxPlus1) {
		return random.nextInt(maxPlus1);
	}
	
	public final int next() {
		if (pool == null) {
			pool = new ShuffleDeck<Integer>();
			for (int i = 0; i < weights.length; i++) {
				if (excludedIndices != null) {
					boolean found = false;
					for (int k = 0; k < excludedIndices.length; k++) {
						if (excludedIndices[k] == i) {
							found = true;
							break;
						}
					}
					if (found) {
						continue;
					}
				}
				// Weights {2,1} fill the deck with 0,0,1, so each pass of three draws gives 0
				// twice and 1 once. A zero weight adds nothing.
				for (int k = 0; k < weights[i]; k++) {
					pool.add(i);
				}
			}
			if (excludedIndices != null) {
				excludedPool = new ShuffleDeck<Integer>();
				excludedCounts = new int[excludedIndices.length];
				for (int i = 0; i < excludedIndices.length; i++) {
					excludedCounts[i] = weights[excludedIndices[i]];
					for (int k = 0; k < excludedCounts[i]; k++) {
						excludedPool.add(excludedIndices[i]);
					}
				}
			}
			remaining = repeatCount;
		}
		if (remaining > 0) {
			remaining--;
			return excludedPool.next();
		} else {
			remaining = repeatCount;
			return pool.next();
		}
	}
}
