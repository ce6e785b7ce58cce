/*
 * Drives a GameHost in 20 ms steps and, after each step, records what the engine drew and what the
 * surface posted, so a test can wait on a condition and then inspect the result. until is the
 * single loop behind run, untilIdle and settle. mark empties the records and remembers how many
 * audio buffers were already written. sounds then names each later buffer by finding in it the
 * opening samples of a sound asset, which are read once into the shared heads cache.
 */
package com.ixtenix.talkingpierre;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import android.app.Dialog;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.animation.FrameSource;
import com.ixtenix.talkingfriends.speech.RepeatingAnimation;

/**
 * What the player sees and hears while time passes: the animations whose frames the engine drew
 * (main animation and overlays, by asset folder), the colours of the posted frames, and the sounds
 * written to the speaker, matched against the game's sound assets.
 */
public final class Watch {

	/**
	 * Filled on first use by heads() and shared by every Watch.
	 */
	private static Map<String, short[]> heads;

	private final GameHost host;
	/** Main animation folder of each drawn frame, repeats folded. */
	public final List<String> drawn = new ArrayList<>();
	public final Set<String> overlays = new LinkedHashSet<>();
	public final Set<Integer> colours = new LinkedHashSet<>();
	private int mark;

	public Watch(GameHost host) {
		this.host = host;
		mark();
	}

	public void mark() {
		drawn.clear();
		overlays.clear();
		colours.clear();
		mark = HostAudio.written.size();
	}

	public void run(long ms) throws InterruptedException {
		until(ms, () -> false);
	}

	/** Runs until the condition holds or ms pass; returns whether it held. */
	public boolean until(long ms, BooleanSupplier condition) throws InterruptedException {
		// The deadline is wall-clock time, so the number of steps depends on how long each
		// host.run takes. With ms of zero or less no step runs, and false is returned even if the
		// condition already holds.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			host.run(20);
			List<FrameSource> list = Engine.getInstance().lastAnimations;
			if (list != null && !list.isEmpty()) {
				list = new ArrayList<>(list);
				String main = folder(list.get(0).path);
				// Only consecutive repeats fold: main folders a, a, b, a give [a, b, a].
				if (drawn.isEmpty() || !drawn.get(drawn.size() - 1).equals(main)) {
					drawn.add(main);
				}
				for (FrameSource overlay : list.subList(1, list.size())) {
					overlays.add(folder(overlay.path));
				}
			}
			Bitmap posted = HostSurface.posted;
			if (posted != null) {
				colours.add(posted.getPixel(posted.getWidth() / 2, posted.getHeight() / 2));
			}
			// Checked after the step's records are taken, so the frame that makes it true is
			// already recorded.
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	/** The main animation drawn last. */
	public static AnimatingThread current() {
		List<FrameSource> list = Engine.getInstance().lastAnimations;
		return list == null || list.isEmpty() ? null : list.get(0).owner;
	}

	/** True once the character is back in its idle loop. */
	public boolean idle() {
		// Needs a frame drawn since the last mark, so this is false right after mark().
		return current() instanceof RepeatingAnimation && !drawn.isEmpty() && drawn.get(drawn.size() - 1).equals("pierreTalk");
	}

	/**
	 * Waits for the idle loop after a launch. A news overlay or dialog that the first start opened
	 * (they pause the game) is closed, as the player would.
	 */
	public boolean settle(Main main) throws InterruptedException {
		boolean idle = untilIdle(10000);
		run(300);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
		if (main.isAppSoftPaused()) {
			main.onBackPressed();
			idle = untilIdle(5000);
		}
		// Drops what launch recorded, so a test's records and sounds start here.
		mark();
		return idle;
	}

	public boolean untilIdle(long ms) throws InterruptedException {
		return until(ms, this::idle);
	}

	/** The sounds played since mark, by asset name, in order. */
	public List<String> sounds() throws Exception {
		List<short[]> written;
		synchronized (HostAudio.written) {
			written = new ArrayList<>(HostAudio.written.subList(mark, HostAudio.written.size()));
		}
		List<String> names = new ArrayList<>();
		for (short[] w : written) {
			// Each buffer gives at most one name: the first asset, in heads order, whose opening
			// it contains.
			for (Map.Entry<String, short[]> e : heads().entrySet()) {
				if (contains(w, e.getValue())) {
					names.add(e.getKey());
					break;
				}
			}
		}
		return names;
	}

	/** The colour the placeholder frames of an animation have. */
	public static int colour(String animation) throws Exception {
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		String dir = "animations/" + animation;
		// Uses the first file that list returns for the folder; its centre pixel stands for the
		// whole animation.
		try (InputStream in = assets.open(dir + "/" + assets.list(dir)[0])) {
			Bitmap frame = BitmapFactory.decodeStream(in);
			return frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
		}
	}

	/** True when some frame posted since mark had the animation's colour. */
	public boolean showed(String animation) throws Exception {
		return colours.contains(colour(animation));
	}

	static String folder(String path) {
		// Takes the text between the first and last slash: animations/pierreTalk/0001.png gives
		// pierreTalk.
		return path.substring(path.indexOf('/') + 1, path.lastIndexOf('/'));
	}

	private static boolean contains(short[] w, short[] head) {
		// A buffer shorter than head never matches.
		outer: for (int at = 0; at + head.length <= w.length; at++) {
			for (int i = 0; i < head.length; i++) {
				if (w[at + i] != head[i]) {
					continue outer;
				}
			}
			return true;
		}
		return false;
	}

	/** The first 64 samples after the fade-in start of each sound asset. */
	private static synchronized Map<String, short[]> heads() throws Exception {
		if (heads == null) {
			heads = new LinkedHashMap<>();
			AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
			for (String file : assets.list("sounds/16000")) {
				try (DataInputStream in = new DataInputStream(assets.open("sounds/16000/" + file))) {
					// Skips 44 bytes, the size of a canonical WAV header, before the 64 samples
					// are read.
					in.skipBytes(44);
					short[] head = new short[64];
					for (int i = 0; i < head.length; i++) {
						// WAV stores samples little-endian and readShort reads big-endian: bytes
						// 34 12 read as 0x3412 and reverse to 0x1234.
						head[i] = Short.reverseBytes(in.readShort());
					}
					// tomato_hit_start.wav becomes tomato_hit_start, the name that sounds()
					// reports.
					heads.put(file.replace(".ram", "").replace(".wav", ""), head);
				}
			}
		}
		return heads;
	}
}
