/*
 * Robolectric tests of sound playback in the launched game. They cover BufferSound's loop, volume
 * and reset as read through nextBuffer; PcmSound writing its whole array on every play; a replayed
 * BufferSound releasing its earlier AudioTrack; and AudioPipeline's pauseDepth staying the same
 * when every write fails. HostAudio.written records what reached the track, and the tests clear
 * and read it under its own lock.
 */
package com.ixtenix.engine.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.ixtenix.engine.Engine;
import com.ixtenix.talkingpierre.GameHost;
import com.ixtenix.talkingpierre.HostAudio;
import com.ixtenix.talkingpierre.HostSurface;

/** A sound effect as it is mixed, 100 ms at a time: its loop, its volume and its fade-out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class SoundTest {

	@Test
	public void aLoopPlaysOnSeamlesslyAtItsVolumeUntilItFadesOut() throws Exception {
		new GameHost().launch();
		// Each sample equals its index, so every mixed sample shows which source position it came
		// from.
		short[] ramp = new short[10000];
		for (int i = 0; i < ramp.length; i++) {
			ramp[i] = (short) i;
		}
		BufferSound sound = new BufferSound(ramp);
		sound.loopStart = 1000;
		sound.loopEnd = 5000;
		sound.looping = true;
		// 0..4999, then 1000..4999 again and again.
		for (int n = 0; n < 12 * 1600; n += 1600) {
			short[] mix = sound.nextBuffer();
			for (int i = 0; i < mix.length; i++) {
				int at = n + i;
				assertEquals("sample " + at, at < 5000 ? at : 1000 + (at - 5000) % 4000, mix[i]);
			}
		}
		sound.setVolume(0.5f);
		short[] half = sound.nextBuffer();
		// After 12 buffers the next position is 19200. (19200 - 5000) % 4000 + 1000 = 3200, which
		// at half volume is 1600.
		assertEquals((short) (((12 * 1600 - 5000) % 4000 + 1000) * 0.5f), half[0]);
		// After reset the next buffer is all zeros.
		sound.reset();
		for (short s : sound.nextBuffer()) {
			assertEquals(0, s);
		}
	}

	@Test
	public void aSoundFromAPreparedArrayPlaysAllOfItEachTime() throws Exception {
		new GameHost().launch();
		PcmSound sound = new PcmSound(new short[3200]);
		for (int i = 0; i < 2; i++) {
			// The list is locked because writes to it may come from the playback side while the
			// test clears it.
			synchronized (HostAudio.written) {
				HostAudio.written.clear();
			}
			sound.play();
			sound.stop();
			synchronized (HostAudio.written) {
				// Both rounds expect exactly one write of all 3200 samples, so a second play
				// writes the whole array again.
				assertEquals(1, HostAudio.written.stream().filter(w -> w.length == 3200).count());
			}
		}
	}

	@Test
	public void aSoundPlayedAgainReleasesItsEarlierTrackAndKeepsItsNewOne() throws Exception {
		new GameHost().launch();
		BufferSound sound = new BufferSound(new short[16000]);
		sound.play();
		AudioTrack first = sound.track;
		sound.play();
		// The second play released the first play's track, leaving it STATE_UNINITIALIZED.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
		// A delayed stop ends the track that was playing then, not one started after it.
		sound.stopDelayMs = 100;
		sound.stop();
		sound.play();
		// Sleeping well past the 100 ms delay lets the delayed stop fire; the track started after
		// the stop must still be set.
		Thread.sleep(1000);
		assertNotNull(sound.track);
	}

	/** A speaker that takes no samples: every write fails. */
	@Implements(AudioTrack.class)
	public static class DeadSpeaker extends HostAudio {
		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Every write returns ERROR_INVALID_OPERATION, so no sample is ever accepted.
			return AudioTrack.ERROR_INVALID_OPERATION;
		}
	}

	@Test
	@Config(shadows = DeadSpeaker.class)
	public void aSoundTheSpeakerRefusesGivesBackThePipelineLock() throws Exception {
		new GameHost().launch();
		// pauseDepth is private and is read by reflection before and after a play whose writes all
		// fail.
		Field depth = AudioPipeline.class.getDeclaredField("pauseDepth");
		depth.setAccessible(true);
		int before = depth.getInt(Engine.getInstance().audioPipeline);
		new BufferSound(new short[1600]).play();
		assertEquals(before, depth.getInt(Engine.getInstance().audioPipeline));
	}
}
