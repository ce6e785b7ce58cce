/*
 * Per-frame data for an animation: its owning thread, resource path, duration, frame source, sound
 * and display flags. Setting a new resource path clears loaded, so the frame is marked to be
 * loaded again.
 */
package com.ixtenix.engine.animation;

import com.ixtenix.engine.audio.Sound;

public final class AnimationInstance {
	final AnimatingThread owner;

	public String resourcePath;

	public AnimationInstance(AnimatingThread owner) {
		this.owner = owner;
	}

	public final AnimationInstance setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;

		loaded = false;
		return this;
	}

	public long durationMs;
	public FrameSource frameSource;

	public final AnimationInstance setDuration(long duration) {
		this.durationMs = duration;
		return this;
	}

	public int order;
	public Sound soundPlayer;
	public String name;
	int zOrder;

	public int frameIndex;
	ActivityHolder holder;

	boolean paused;
	boolean loaded;

	boolean visible = true;

	@Override
	public final String toString() {
		return name;
	}
}
