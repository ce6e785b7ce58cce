/*
 * Robolectric tests of VoiceProcessor at 16 kHz, fed 100 ms blocks of 1600 samples. They cover
 * detecting the start of speech against a learned background, the end of speech after quiet
 * blocks, the pitch and rate shift of the output, and the per-block level curve. All inputs are
 * synthetic: block builds a two-harmonic tone, and spikes builds a silent block with isolated
 * peaks.
 */
package com.ixtenix.engine.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ixtenix.talkingpierre.VoiceJobsTest;

/** The rules of the voice: where speech starts and ends, the shifted voice, its level curve. */
@RunWith(RobolectricTestRunner.class)
public class VoiceProcessorTest {

	static final int RATE = 16000;
	static final int BLOCK = RATE / 10;

	final VoiceProcessor voice = new VoiceProcessor(new ProcessorConfig(6, 15f), RATE * 15, RATE / 5, RATE);

	/** 100 ms of a voiced sound at f0 (harmonics), peak about amplitude. */
	static short[] block(double f0, int amplitude, int offset) {
		short[] s = new short[BLOCK];
		for (int i = 0; i < BLOCK; i++) {
			double t = (double) (offset + i) / RATE;
			// sin(x) + sin(2x)/2 peaks at about 1.3, so dividing by 1.3 makes the peak about
			// amplitude; offset keeps the phase continuous across blocks.
			s[i] = (short) (amplitude * (Math.sin(2 * Math.PI * f0 * t) + Math.sin(4 * Math.PI * f0 * t) / 2) / 1.3);
		}
		return s;
	}

	/** A block of silence with n samples at the given level. */
	static short[] spikes(int n, int level) {
		short[] s = new short[BLOCK];
		for (int i = 0; i < n; i++) {
			// Peaks land at 0, 7, 14 and so on. n must be at most 229 so that index (n - 1) * 7
			// stays below 1600.
			s[i * 7] = (short) level;
		}
		return s;
	}

	void feed(short[] samples, int times) {
		for (int i = 0; i < times; i++) {
			voice.process(samples, samples.length, false);
		}
	}

	@Test
	public void speechStartsAboveTheBackgroundLevel() {
		// A background of peaks of 1000: a block needs more than 20 samples above avg + 2000.
		feed(block(200, 1000, 0), 6);
		assertFalse(voice.speechStarted);
		// A 2800 tone peaks near 2800, under the background of 1000 plus 2000, so it is not
		// speech.
		feed(block(200, 2800, 0), 1);
		assertFalse(voice.speechStarted);
		// Twenty spikes at 9000 are one short of the more than 20 needed; 21 are enough.
		feed(spikes(20, 9000), 1);
		assertFalse(voice.speechStarted);
		feed(spikes(21, 9000), 1);
		assertTrue(voice.speechStarted);

		// In silence the same 2800 block is speech.
		voice.reset();
		feed(new short[BLOCK], 6);
		feed(block(200, 2800, 0), 1);
		assertTrue(voice.speechStarted);
	}

	@Test
	public void speechEndsAfterFiveQuietBlocksInARow() {
		feed(new short[BLOCK], 3);
		feed(block(200, 12000, 0), 3);
		feed(new short[BLOCK], 4);
		feed(block(200, 12000, 0), 1);
		// The loud block above restarted the count, so these four quiet blocks are not enough; the
		// fifth in a row ends speech.
		feed(new short[BLOCK], 4);
		assertTrue(voice.speechStarted);
		assertFalse(voice.finished);
		feed(new short[BLOCK], 1);
		assertTrue(voice.finished);
	}

	@Test
	public void theVoiceComesOutHigherAndFasterWithALevelPer100Ms() {
		short[] in = new short[RATE];
		for (int b = 0; b < 10; b++) {
			// Five blocks at 20000 are followed by five at 3000, which gives the level curve a
			// loud half and a soft half.
			System.arraycopy(block(150, b < 5 ? 20000 : 3000, b * BLOCK), 0, in, b * BLOCK, BLOCK);
		}
		voice.process(in, in.length, true);
		voice.flush();
		// flush followed by an empty process call is the sequence these tests use before reading
		// workBuf up to outCount.
		voice.process(new short[0], 0, true);
		short[] out = Arrays.copyOf(voice.workBuf, voice.outCount);
		// Pitch up by 6 semitones and the rate by 15 %: 1.63 times the frequency, 1/1.15 the length.
		assertEquals(RATE / 1.15, out.length, RATE * 0.05);
		// The expected pitch is 150 × √2 × 1.15, about 244 Hz, within 10 Hz.
		assertEquals(150 * Math.pow(2, 0.5) * 1.15, VoiceJobsTest.pitch(out, BLOCK, RATE / 4), 10);
		// The level curve: one value per 100 ms of output, high while loud, low while soft.
		assertTrue(voice.getPitch(1) > 12000);
		assertTrue(voice.getPitch(7) < 4000);
	}

	@Test
	public void aLaterProcessorWithLargerBlocksHasRoomForThem() {
		// The same one-second input with RATE as the third argument, instead of RATE / 5, must
		// still yield the full shifted length.
		VoiceProcessor big = new VoiceProcessor(new ProcessorConfig(6, 15f), RATE * 15, RATE, RATE);
		short[] in = new short[RATE];
		for (int b = 0; b < 10; b++) {
			System.arraycopy(block(150, 12000, b * BLOCK), 0, in, b * BLOCK, BLOCK);
		}
		big.process(in, in.length, true);
		big.flush();
		big.process(new short[0], 0, true);
		assertEquals(RATE / 1.15, big.outCount, RATE * 0.05);
	}
}
