// Stands for the wrapper's native resampler handle. Pure-Java replacement: holds the rate it was made for.
package com.ixtenix.soundtouch;

public class g {
	final int sampleRate;

	g(int sampleRate) {
		this.sampleRate = sampleRate;
	}
}
