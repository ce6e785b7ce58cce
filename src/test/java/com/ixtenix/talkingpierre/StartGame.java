/*
 * Runs the game once and saves what is on screen. It starts BackendServer only when the
 * start.backend system property is true. It launches Main and saves a splash screenshot, then runs
 * for start.ms milliseconds (5000 by default) and saves a scene screenshot. Finally it takes the
 * activity through pause, stop and destroy, and stops the server.
 */
package com.ixtenix.talkingpierre;

import org.junit.Test;

import com.ixtenix.funnetworks.BackendServer;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the game as a device does (with -Dstart.backend=true
 * after starting the stand-in backend on the loopback address), lets it reach its scene and writes what the player sees to target/start-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class StartGame {

	@Test
	public void start() throws Exception {
		GameHost host = new GameHost();
		BackendServer server = null;
		if (Boolean.getBoolean("start.backend")) {
			server = BackendServer.start(RuntimeEnvironment.getApplication());
			System.out.println("Backend stand-in: " + server.base);
		}
		System.out.println("Launching the manifest's launcher activity");
		Main main = host.launch();
		System.out.println("Splash: " + host.screenshot("start-splash"));
		host.run(Long.getLong("start.ms", 5000L));
		System.out.println("Frames drawn: " + host.framesDrawn());
		System.out.println("Scene: " + host.screenshot("start-scene"));
		// The lifecycle steps run in Android's order, and the server, if one was started, is
		// stopped only after the activity is destroyed.
		host.controller.pause().stop().destroy();
		if (server != null) {
			server.stop();
		}
	}
}
