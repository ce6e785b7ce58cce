/*
 * Paces a loop at one frame per 100 ms, counted from startTime. isDue counts a frame and reports
 * whether that frame's slot has already started; waitForNextFrame then sleeps until the current
 * slot ends.
 */
package com.ixtenix.engine.animation;

public final class FrameThrottle {
	int frames;
	public long startTime = System.currentTimeMillis();

	public final boolean isDue() {
		final long now = System.currentTimeMillis();
		frames++;
		return startTime + frames * 100 <= now;
	}

	public final void waitForNextFrame() {
		final long elapsed = System.currentTimeMillis() - (startTime + (frames - 1) * 100);
		if (elapsed < 100)
			try {
				Thread.sleep(100 - elapsed);
			} catch (Exception ignored) {
			}
	}
}
