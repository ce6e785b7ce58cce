/*
 * Plays a frame list as an overlay whose screen offset follows per-frame coordinates read from a
 * CSV asset. Each point is shifted by (-53, -100) and scaled by imageHeight/1280 before it becomes
 * offsetX/offsetY. release hands the animation to the engine's queue once, and finish starts a
 * background thread for cleanup.
 */
package com.ixtenix.talkingpierre.animation;

import android.graphics.Matrix;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.animation.AnimationInstance;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingpierre.Main;
import com.ixtenix.util.AppUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CoordinateAnimation extends PierreBaseAnimation {

	public static final String TAG = CoordinateAnimation.class.getName();

	protected Matrix matrix;

	protected List<float[]> coords;

	public CoordinateAnimation() {
		// Placed by offsetX/offsetY over the current animation, so it plays as an overlay.
		isMain = false;
		final Main app = (Main) TalkingFriendsApplication.getMainProxy();
		final float s = app.imageHeight / 1280.0F;
		matrix = new Matrix();
		matrix.preTranslate(-53.0F, -100.0F);
		// For imageHeight 640 the scale is 0.5, so a point (153, 300) maps to (50, 100).
		matrix.postScale(s, s);
	}

	@Override
	public final void release() {
		// only the first call hands the animation to the engine
		synchronized (this) {
			if (releaseCount++ > 0) {
				return;
			}
		}
		// Queued through Engine rather than passed on to super.release.
		Engine.getInstance().queueAnimation(this);
	}
	
	protected int releaseCount;

	public final void loadCoords(String name) {
		coords = new ArrayList<float[]>();
		try {
			final BufferedReader in = new BufferedReader(new InputStreamReader(
					AppUtils.openStream(TalkingFriendsApplication
							.getAssetsDirectory(), TalkingFriendsApplication
							.getAssetManager(), "animations/" + name
							+ "/coordsIpad.csv")));
			try {
				while (true) {
					final String line = in.readLine();
					if (line == null) {
						break;
					}

					// Each line needs two numeric fields; anything after the second comma is
					// ignored.
					final String[] parts = line.split(",", 4);

					final float[] coord = new float[2];
					coord[0] = Float.parseFloat(parts[0]);
					coord[1] = Float.parseFloat(parts[1]);

					coords.add(coord);
				}
			} finally {
				in.close();
			}
		} catch (final FileNotFoundException e) {
			// A missing file leaves coords empty, so offsets never change.
			return;
		} catch (final IOException e) {
			// coordinates stay as far as they were read
		}
	}

	@Override
	public synchronized AnimationInstance getNextFrame(boolean timeout) {
		if (stopped) {
			return null;
		}

		// A timed-out frame is skipped: the index advances but nothing is shown.
		if (timeout) {
			currentFrame++;
			return null;
		}

		if (currentFrame >= frames.size()) {
			finish();
			return null;
		}

		final AnimationInstance frame = frames.get(currentFrame);

		// Frames past the last coordinate keep the previous offset.
		if (coords != null && currentFrame < coords.size()) {
			final float[] coord = new float[2];
			matrix.mapPoints(coord, coords.get(currentFrame));
			offsetX = (int) coord[0];
			offsetY = (int) coord[1];
		}
		currentFrame++;

		return frame;
	}

	@Override
	public void finish() {
		super.finish();
		// Cleanup runs on its own thread, so finish returns at once, even when called while this
		// animation's lock is held.
		new Thread() {
			@Override
			public final void run() {
				cleanup();
			}
		}.start();
	}
}
