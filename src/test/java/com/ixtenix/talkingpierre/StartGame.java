package com.ixtenix.talkingpierre;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the game as a device does, lets it reach its scene and
 * writes what the player sees to target/start-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class StartGame {

	@Test
	public void start() throws Exception {
		GameHost host = new GameHost();
		System.out.println("Launching the manifest's launcher activity");
		Main main = host.launch();
		System.out.println("Splash: " + host.screenshot("start-splash"));
		host.run(Long.getLong("start.ms", 5000L));
		System.out.println("Frames drawn: " + host.framesDrawn());
		System.out.println("Scene: " + host.screenshot("start-scene"));
		host.controller.pause().stop().destroy();
	}
}
