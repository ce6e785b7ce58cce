/*
 * Declares playback hooks only; setFrame lets a caller move the shown frame that getFrame reports.
 */
package com.ixtenix.talkingfriends.speech;

import com.ixtenix.engine.audio.Sound;

/**
 * An animation that plays a speech clip: reset builds its frames from the clip, getFrame tells
 * the frame it shows.
 */
public interface AnimationHost {

	void reset();

	Sound getClip();

	int getFrame();

	void setFrame(int frame);

	/** Queues the animation after the current one. */
	void release();
}
