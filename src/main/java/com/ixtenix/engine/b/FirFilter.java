/*
 * Runs 16-bit samples through a 20-tap FIR convolution when the static enabled flag is set, and
 * otherwise returns the same array untouched. Samples are scaled to about ±1 by 32767, convolved,
 * then scaled back and clamped to the short range.
 */
package com.ixtenix.engine.b;

public final class FirFilter {
    /**
     * Symmetric around the middle pair; output k is the sum of input k - j times taps[j], so it
     * mixes the current and previous 19 inputs.
     */
    static float[] taps = new float[]{0.055801F, 0.008766F, 0.061551F, 0.012679F, -0.0F, -0.018314F, -0.131896F, -0.029803F, -0.353405F, 0.450783F, 0.450783F, -0.353405F, -0.029803F, -0.131896F, -0.018314F, -0.0F, 0.012679F, 0.061551F, 0.008766F, 0.055801F};
    static boolean enabled = false;

    static short[] applyFilter(short[] samples) {
        if (enabled) {
            float[] input = new float[samples.length];

            float[] convolved;
            int n;
            for(n = 0; n < samples.length; ++n) {
                input[n] = (float)samples[n] / 32767.0F;
            }

            convolved = new float[input.length + taps.length + 1];

            int k;
            for(int position = 0; position < input.length; ++position) {
                for(k = 0; k < taps.length; ++k) {
                    // Only the first samples.length sums are read back, so the filter tail past
                    // the last input is dropped.
                    convolved[position + k] += input[position] * taps[k];
                }
            }

            short[] filtered = new short[samples.length];

            for(k = 0; k < samples.length; ++k) {
                // Out-of-range values are clamped, not wrapped: a filtered 1.2 gives 39320, stored
                // as 32767.
                long value = (long)(convolved[k] * 32767.0F);
                if (value < -32768L) {
                    filtered[k] = -32768;
                } else if (value > 32767L) {
                    filtered[k] = 32767;
                } else {
                    filtered[k] = (short) value;
                }
            }

            samples = filtered;
        }

        return samples;
    }
}
