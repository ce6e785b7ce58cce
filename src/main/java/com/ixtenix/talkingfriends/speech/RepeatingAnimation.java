/*
 * Builds a hold-at-frame sequence on the engine's animation thread. prepare queues the named
 * animation's frames up to frame. getNextFrame first steps through that run and then, with a clip
 * and nothing queued after it, keeps returning the last frame while counting ticks toward the idle
 * event.
 */
package com.ixtenix.talkingfriends.speech;

import com.ixtenix.animation.AnimationManager;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.animation.AnimationInstance;
import com.ixtenix.statemachine.AnimationClip;

/**
 * Plays an animation up to one frame and then holds that frame: the character's resting pose.
 * With a clip it is that clip's idle animation: it holds the frame until an animation is queued
 * after it or replaces it, and every IDLE_TICK_FRAMES frames it sends the idle action -3 through
 * the manager. Without a clip the frame is shown once.
 * <p>
 * Its frame rate (priority) is 0, so every other animation replaces it.
 */
public class RepeatingAnimation extends AnimatingThread {

	/** 5 s at 10 frames per second. */
	public static final int IDLE_TICK_FRAMES = 50;

	public static final int IDLE_ACTION = -3;

	protected final AnimationManager manager;
	protected final AnimationClip clip;
	private final String animation;
	private final int frame;
	private int ticks;

	public RepeatingAnimation(AnimationManager manager, AnimationClip clip, String animation, int frame) {
		this.manager = manager;
		this.clip = clip;
		this.animation = animation;
		this.frame = frame;
		setFrameRate(0);
		// The resting pose listens: the voice pipeline takes the microphone while it is current.
		detached = false;
	}

	@Override
	public void prepare() {
		super.prepare();
		addAnimation(animation);
		// The run is what the pose plays before it holds; its last entry is the held frame.
		addFrames(0, frame);
	}

	@Override
	public synchronized AnimationInstance getNextFrame(boolean timeout) {
		// A stopped thread, or one with no frames, yields null and so ends.
		if (stopped || frames.isEmpty()) {
			return null;
		}
		if (currentFrame < frames.size()) {
			return frames.get(currentFrame++);
		}
		// Returning null ends the hold: at once without a clip, or as soon as another animation is
		// queued after this one.
		if (clip == null || hasNext()) {
			return null;
		}
		ticks++;
		// ticks counts only held frames, not the run-in, so the first idle event comes 50 held
		// frames after the hold starts and then every 50.
		if (ticks % IDLE_TICK_FRAMES == 0 && manager != null) {
			manager.fireEvent(IDLE_ACTION);
		}
		return frames.get(frames.size() - 1);
	}
}
