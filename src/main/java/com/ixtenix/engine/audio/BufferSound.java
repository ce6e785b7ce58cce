/*
 * Sound holding an in-memory sample array: the array constructor sets sampleCount to the array's
 * length and stores a clone, or the array itself when it is empty.
 */
package com.ixtenix.engine.audio;

import java.util.Arrays;

public class BufferSound extends Sound {

    public BufferSound() {
    }

    private BufferSound(short[] samples, int length) {
		this.sampleCount = length;
		if (samples != null) {
			if (length == 0) {
				this.samples = samples;
			} else {
				this.samples = samples.clone();
			}
			if (length < this.samples.length) Arrays.fill(this.samples, length, this.samples.length, (short) 0);
		}
    }

    public BufferSound(short[] samples) {
        this(samples, samples.length);
    }
}
