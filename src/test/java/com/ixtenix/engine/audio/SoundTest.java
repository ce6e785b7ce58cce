package com.ixtenix.engine.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
		assertEquals((short) (((12 * 1600 - 5000) % 4000 + 1000) * 0.5f), half[0]);
		sound.reset();
		for (short s : sound.nextBuffer()) {
			assertEquals(0, s);
		}
	}
}
