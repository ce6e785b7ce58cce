/*
 * Runs the game, stops its microphone pipeline and feeds the VoiceProcessor synthetic speech block
 * by block. It then builds a SpeechAnimation from what the processor produced and reads the heard
 * samples through reflection. The tests compare the played clip with the heard one, sample by
 * sample under the tremolo, to find where it was cut, how often the cut part repeats and what
 * follows.
 */
package com.ixtenix.talkingpierre.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.b.VoiceProcessor;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingpierre.GameHost;
import com.ixtenix.talkingpierre.HostAudio;
import com.ixtenix.talkingpierre.HostSurface;
import com.ixtenix.talkingpierre.VoiceJobsTest;

/** How the heard clip is cut at a quiet gap, trimmed, looped and given a tail before it is played. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class SpeechAnimationTest {

	// 100 ms at the 16000 Hz rate used below.
	static final int BLOCK = 1600;

	VoiceProcessor voice;

	/** The running game, its microphone pipeline stopped: the test hands the voice its blocks. */
	@Before
	public void launch() throws Exception {
		GameHost host = new GameHost();
		host.launch();
		host.runUntil(10000, () -> host.framesDrawn() > 0);
		Engine.getInstance().audioPipeline.shutdown();
		host.run(300);
		voice = Engine.getInstance().audioPipeline.player;
		voice.reset();
	}

	/** Speech as the pipeline hands it over: 100 ms blocks, loud or silent, until speech ends. */
	short[] hear(int... blocks) throws Exception {
		// Five extra blocks, left silent by the inner loop's b < blocks.length test, so
		// voice.finished can be asserted.
		for (int b = 0; b < blocks.length + 5; b++) {
			short[] s = new short[BLOCK];
			for (int i = 0; b < blocks.length && i < BLOCK; i++) {
				// A 150 Hz sine scaled by the block's amplitude; its phase runs on across blocks
				// through b * BLOCK + i.
				s[i] = (short) (blocks[b] * Math.sin(2 * Math.PI * 150 * (b * BLOCK + i) / 16000));
			}
			voice.process(s, BLOCK, false);
		}
		assertTrue(voice.finished);
		voice.flush();
		// With a zoom level of 1, the trim asserted below is 1600 samples.
		int produced = voice.outCount;
		SpeechAnimation talk = new SpeechAnimation(new PierreSpeechConfig());
		talk.reset();
		Field f = SpeechAnimation.class.getDeclaredField("samples");
		f.setAccessible(true);
		short[] heard = (short[]) f.get(talk);
		// The last fifth of the five quiet blocks that ended speech is trimmed off.
		assertEquals(produced - (int) (BLOCK / TalkingFriendsApplication.getMainProxy().getZoomLevel()), heard.length);
		// One frame per whole block of the played clip; a partial block adds none.
		assertEquals(talk.getClip().samples.length / BLOCK, talk.frames.size());
		played = talk.getClip().samples;
		return heard;
	}

	short[] played;

	/** The clip as played: heard[from..] at position at, under the 200 Hz tremolo. */
	void assertPlays(short[] heard, int from, int at, int length) {
		for (int i = 0; i < length; i++) {
			// Gain follows the played position: at 20 it is 0.7 + 0.3 * sin(pi/2) = 1.0, and at 60
			// it is 0.4. The delta of 1.5 allows for rounding.
			double tremolo = 0.7 + 0.3 * Math.sin(2 * Math.PI * 200 * (at + i) / 16000);
			assertEquals("sample " + (at + i), heard[from + i] * tremolo, played[at + i], 1.5);
		}
	}

	@Test
	public void theClipIsCutAtTheLongestQuietGapLoopedAndTheRestBecomesItsTail() throws Exception {
		// Three repeats; the tail is the last one cached.
		VoiceJobsTest.seedPicks(d -> d[0] == 2 && d[1] == d[3] - 1);
		// 0.8 s of voice, a quiet 0.3 s and a short one of 0.1 s, then 0.9 s of voice.
		short[] heard = hear(0, 9000, 9000, 9000, 9000, 9000, 9000, 9000, 9000, 0, 0, 0, 9000, 9000, 0, 9000, 9000,
				9000, 9000, 9000, 9000, 9000);
		// Under 1 s the cut part plays three times; the rest of the clip follows as the tail.
		int cut = (played.length - heard.length) / 2;
		// The two extra copies of the cut part make played longer than heard by 2 * cut.
		assertEquals(heard.length + 2 * cut, played.length);
		// 9 * 1600 / 1.15 = 12521, and the upper bound is about 16695, which spans the quiet
		// blocks 9 to 11.
		int gapStart = (int) (9 * BLOCK / 1.15);
		assertTrue("cut at " + cut, cut > gapStart && cut < gapStart + 3 * BLOCK / 1.15);
		assertPlays(heard, 0, 0, cut);
		assertPlays(heard, 0, cut, cut);
		assertPlays(heard, 0, 2 * cut, cut);
		assertPlays(heard, cut, 3 * cut, heard.length - cut);
	}

	@Test
	public void aClipWithoutAGapHalfASecondFromItsEndsPlaysWhole() throws Exception {
		// The only gap lies 0.3 s after the start.
		short[] heard = hear(0, 9000, 9000, 9000, 0, 0, 0, 9000, 9000, 9000, 9000, 9000, 9000, 9000, 9000);
		// Something follows the whole clip, yet played starts with all of heard.
		assertTrue(played.length > heard.length);
		assertPlays(heard, 0, 0, heard.length);
		// Under half a second a clip plays whole without a search.
		heard = hear(0, 9000);
		// Two blocks, 0.2 s, must also appear whole at the start.
		assertPlays(heard, 0, 0, heard.length);
	}
}
