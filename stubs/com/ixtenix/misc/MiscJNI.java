/*
 * Stand-in for the game's native helper library (com.ixtenix.misc.MiscJNI), which is not part of
 * this source. The CPU is described as unknown: family -1, no feature bits.
 */
package com.ixtenix.misc;

public final class MiscJNI {

	private MiscJNI() {
	}

	public static int getCPUFamily() {
		return -1;
	}

	public static int getCPUFeatures() {
		return 0;
	}
}
