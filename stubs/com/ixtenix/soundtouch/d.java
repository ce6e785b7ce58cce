// Stands for the wrapper's native float resampler functions. Pure-Java replacement: the resampler is made
// for one rate and converts at that same rate, so a pass copies the n input samples to the output.
package com.ixtenix.soundtouch;

public class d {
	public static g a(int sampleRate) {
		return new g(sampleRate);
	}

	public static void a(g resampler, FloatArray in, FloatArray out, int n) {
		if (in != out) {
			System.arraycopy(in.data, 0, out.data, 0, n);
		}
	}
}
