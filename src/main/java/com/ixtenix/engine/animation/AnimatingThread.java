/*
 * Plays a frame-by-frame animation on its own thread, pacing frames against a running deadline and
 * passing each main frame, together with the current overlay frames, to the engine and the
 * recorder. The static overlays list and currentMain are shared by all instances and link overlays
 * to the main animation that draws them. Image paths are cached per animation name in the engine's
 * indexMap. Waits use the base class's lock and waitCondition, which wake signals, so finish,
 * requestStop and an immediate setFrame cut a wait short. When it ends, queued followers are
 * either played or turned down.
 */
package com.ixtenix.engine.animation;

import android.graphics.Paint;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.Recorder;
import com.ixtenix.engine.audio.Sound;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.util.AppUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An animation: a list of frames built from the images of one or more animations
 * (assets/animations/&lt;name&gt;/, in name order), played at 10 frames per second with the sounds
 * set on its frames.
 * <p>
 * A main animation (isMain) is queued on the engine's message looper, where the frame rate is its
 * priority, and draws its frames together with the overlays that run beside it. An overlay
 * (isMain false, e.g. a splat placed by offsetX/offsetY) runs on its own thread without the
 * handler and is drawn by whichever main animation is current; it becomes a child of the main
 * animation that was current when it started, so replacing that animation before it ends cancels
 * it.
 * <p>
 * Lifecycle on its own thread: onStart, prepare (frames are built), onPlay, then per frame the
 * frame's sound, onFrame(index) and the drawing, then onEnd (or onCancel when it was replaced),
 * onExit, and the animations queued after it (addNext) are played. onFinish runs earlier, when
 * the handler makes the thread current.
 */
public class AnimatingThread extends AnimationThread {

	/** One frame lasts 100 ms, so animations play at 10 frames per second. */
	public static final int FRAME_MILLIS = 100;

	/**
	 * The extension is matched after lower-casing, so "A.PNG" passes as well as "a.png".
	 */
	private static final FilenameFilter IMAGE_FILTER = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			String lower = name.toLowerCase();
			return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".webp");
		}
	};

	/** Overlays running now, drawn over the current main animation. */
	private static final List<AnimatingThread> overlays = new ArrayList<AnimatingThread>();

	/** The main animation whose frames are being drawn. */
	private static volatile AnimatingThread currentMain;

	/** Image asset paths of the added animations, in order; frames index into it. */
	public final List<String> images = new ArrayList<String>();

	/** The frames to play, in order. */
	public final List<AnimationInstance> frames = new ArrayList<AnimationInstance>();

	/** Frame that {@link #addSound(String)} puts its sound on. */
	public int soundFrame;

	/**
	 * When soundLoopEnd is above 0, sounds played by this animation loop between these sample
	 * positions, and the last of them is kept in loopSound.
	 */
	public int soundLoopStart;
	public int soundLoopEnd;
	public Sound loopSound;

	/** A main animation that is not interruptible is not replaced; a new one is queued after it. */
	public boolean interruptible = true;

	/**
	 * These are written by other threads (finish, setRunning, the engine) and read by the playing
	 * loop, hence volatile.
	 */
	public volatile boolean stopped;
	public volatile boolean playing;
	public volatile boolean cancelled;

	/** Index of the next frame to play. */
	public int currentFrame;
	/** Frames played so far, jumps included. */
	public int playedFrames;

	/** Position of an overlay in image pixels. */
	public int offsetX;
	public int offsetY;

	public Paint paint;

	/** Overlays started while this animation was current. */
	public final List<AnimatingThread> children = new ArrayList<AnimatingThread>();

	/** Animations to play when this one ends. */
	private final List<AnimatingThread> next = new ArrayList<AnimatingThread>();
	/**
	 * Set once end has taken the queue; after that, addNext plays a follower at once instead of
	 * queueing it where nothing would read it.
	 */
	private boolean nextDispatched;

	/** Recorder bookkeeping. */
	public boolean isMain = true;
	public boolean active = true;
	public int frameSlot = -1;
	/**
	 * Set from getId when execute begins, and 0 until then.
	 */
	public long threadId;

	/** Delay in ms before the first frame. */
	protected int frameDelay;

	private final List<Sound> sounds = new ArrayList<Sound>();
	private final List<List<FrameSource>> frameLists = new ArrayList<List<FrameSource>>();
	/**
	 * The frame this overlay drew last, read by the main animation's draw; it is null before the
	 * first frame and after end.
	 */
	private volatile FrameSource overlaySource;
	/**
	 * Set under the lock by wake and cleared by pause, so a wake that arrives before the wait
	 * still ends the next wait.
	 */
	private boolean woken;

	public AnimatingThread() {
		super();
	}

	// -- hooks

	/** Builds the frames. Runs on the animation's thread before the first frame. */
	public void prepare() {
	}

	public void onStart() {
	}

	public void onPlay() {
	}

	/** Called for each played frame, with its index; may jump with setFrame. */
	public void onFrame(int index) {
	}

	public void onEnd() {
	}

	public void onCancel() {
	}

	public void onExit() {
	}

	/** Called when the animation is played again while it runs. */
	public void raisePriority() {
	}

	/** Starts the end of the animation; here it finishes at once. */
	public void startFinal() {
		// end calls this when a stop was requested but the animation is not yet stopped, so an
		// override can play an ending first.
		finish();
	}

	/** Ends the animation after the frame being played. */
	public void finish() {
		stopped = true;
		// requestStop also wakes the thread, so the stop takes effect without waiting out the
		// frame's pause.
		requestStop();
	}

	/** Stops the sounds this animation started (each after its stopDelayMs). */
	public void cleanup() {
		List<Sound> played;
		// The list is swapped out under its lock so that stop runs without holding it; sounds
		// added after the copy stay for the next cleanup.
		synchronized (sounds) {
			played = new ArrayList<Sound>(sounds);
			sounds.clear();
		}
		for (Sound sound : played) {
			sound.stop();
		}
		releasePlayer();
	}

	// -- building frames

	/** Appends the images of animations/&lt;name&gt;/ to images. */
	public final void addAnimation(String name) {
		Engine engine = Engine.getInstance();
		List<String> paths;
		// Lookup and store are locked separately, and the folder is listed outside the lock.
		synchronized (engine.indexMap) {
			paths = engine.indexMap.get(name);
		}
		if (paths == null) {
			String dir = "animations/" + name;
			String[] names = AppUtils.listAssetsAndFiles(TalkingFriendsApplication.getAssetsDirectory(),
					TalkingFriendsApplication.getAssetManager(), dir, IMAGE_FILTER);
			// Sorting by name fixes the frame order, e.g. frame01 before frame02; image indices
			// refer to this order.
			Arrays.sort(names);
			paths = new ArrayList<String>();
			for (String file : names) {
				paths.add(dir + "/" + file);
			}
			synchronized (engine.indexMap) {
				engine.indexMap.put(name, paths);
			}
		}
		// Paths are appended, so a second addAnimation continues the index range: 10 images and
		// then 5 give the second animation indices 10 to 14.
		images.addAll(paths);
	}

	/** Adds one frame per image. */
	public final void addAllFrames() {
		// addFrames cuts MAX_VALUE to the last image index; with no images, nothing is added.
		addFrames(0, Integer.MAX_VALUE);
	}

	/** Adds the frame showing image index. */
	public final AnimationInstance addTalk(int index) {
		AnimationInstance frame = new AnimationInstance(this);
		// An out-of-range index still adds a frame, but with no name or frameSource, so only
		// overlays are drawn for it.
		if (index >= 0 && index < images.size()) {
			frame.name = images.get(index);
			frame.frameSource = new FrameSource(frame.name);
			frame.frameSource.owner = this;
		}
		frame.frameIndex = index;
		frame.order = frames.size();
		frames.add(frame);
		return frame;
	}

	/** Adds the frames showing images from to to, both included; to is cut at the last image. */
	public final void addFrames(int from, int to) {
		// With 12 images, addFrames(10, 20) adds frames 10 and 11; a from value above the last
		// index adds nothing.
		int last = Math.min(to, images.size() - 1);
		for (int i = from; i <= last; i++) {
			addTalk(i);
		}
	}

	/** Puts the sound name on frame soundFrame. */
	public final void addSound(String name) {
		// frames.get throws when soundFrame is not a valid frame index; the name is turned into a
		// Sound only when the frame plays.
		frames.get(soundFrame).setResourcePath(name);
	}

	public final synchronized AnimationInstance frameAt(int index) {
		return frames.get(index);
	}

	public final List<AnimationInstance> getInstances() {
		return frames;
	}

	/** The overlay frames drawn with frame index (empty when it was not drawn). */
	public final List<FrameSource> getFrameList(int index) {
		synchronized (frameLists) {
			// Only main animations fill frameLists in draw, and unset slots hold null.
			if (index >= 0 && index < frameLists.size() && frameLists.get(index) != null) {
				return frameLists.get(index);
			}
		}
		return new ArrayList<FrameSource>();
	}

	public final void setFrameDelay(int delay) {
		this.frameDelay = delay;
	}

	// -- sounds

	public final Sound playSound(String name) {
		return playSound(Engine.getInstance().soundManager.getSound(name));
	}

	public final Sound playSound(Sound sound) {
		// A soundLoopEnd of 0 leaves the sound unchanged.
		if (soundLoopEnd > 0) {
			sound.loopStart = soundLoopStart;
			sound.loopEnd = soundLoopEnd;
			sound.looping = true;
			loopSound = sound;
		}
		synchronized (sounds) {
			sounds.add(sound);
		}
		player = sound;
		sound.play();
		return sound;
	}

	// -- playing

	/**
	 * Plays the animation: a main animation goes to the engine's queue (replacing the current one
	 * unless that has a higher frame rate or is not interruptible); an overlay starts beside the
	 * current main animation. Played again while it runs, it raises its priority.
	 */
	public void playAnimation() {
		// Any state other than NEW means start has already run, and a Thread cannot be started
		// twice, so a repeated play only raises the priority.
		if (getState() != Thread.State.NEW) {
			raisePriority();
			return;
		}
		if (!isMain) {
			AnimatingThread main = currentMain;
			if (main != null) {
				// Stopped children are pruned before adding, so the list holds only overlays that
				// may still be running.
				synchronized (main.children) {
					for (int i = main.children.size() - 1; i >= 0; i--) {
						if (main.children.get(i).stopped) {
							main.children.remove(i);
						}
					}
					main.children.add(this);
				}
			}
			synchronized (overlays) {
				overlays.add(this);
			}
			// Overlays bypass the engine queue and start their own thread directly.
			start();
			return;
		}
		AnimatingThread current = currentMain;
		// A non-interruptible current main animation that is still playing takes this one as a
		// follower; otherwise the engine chooses between the two.
		if (current != null && current != this && !current.interruptible && current.playing) {
			current.addNext(this);
		} else {
			Engine.getInstance().playAnimation(this);
		}
	}

	/** Queues the animation after the current one. */
	public void release() {
		Engine.getInstance().queueAnimation(this);
	}

	/** Plays t when this animation ends; at once when it has ended already. */
	public final void addNext(AnimatingThread t) {
		synchronized (next) {
			if (!nextDispatched) {
				next.add(t);
				return;
			}
		}
		// Played outside the lock, so playAnimation never runs while next is held.
		t.playAnimation();
	}

	/** Marks the animation as playing or not; one that is not played is cancelled. */
	public void setRunning(boolean running) {
		playing = running;
		// Turning an animation down also releases threads waiting on this object's monitor.
		if (!running) {
			stopped = true;
			onCancel();
			synchronized (this) {
				notifyAll();
			}
		}
	}

	/** A thread the handler turned down is not played. */
	@Override
	public void onPrepare() {
		setRunning(false);
	}

	/** Moves to frame index: it is the next frame played. */
	public void setFrame(int index) {
		currentFrame = index;
	}

	/** Moves to frame index; immediate plays it without waiting for the rest of this frame. */
	public final void setFrame(int index, boolean immediate) {
		setFrame(index);
		if (immediate) {
			wake();
		}
	}

	@Override
	public void requestStop() {
		super.requestStop();
		wake();
	}

	private void wake() {
		lock.lock();
		try {
			woken = true;
			waitCondition.signalAll();
		} finally {
			lock.unlock();
		}
	}

	/** The next frame, or null when the animation has ended. */
	public synchronized AnimationInstance getNextFrame(boolean timeout) {
		// A negative or too-large currentFrame, e.g. one set by setFrame, ends the animation just
		// as running past the last frame does.
		if (stopped || currentFrame < 0 || currentFrame >= frames.size()) {
			return null;
		}
		return frames.get(currentFrame++);
	}

	/** True while an animation is queued after this one. */
	protected final boolean hasNext() {
		synchronized (next) {
			return !next.isEmpty();
		}
	}

	@Override
	public void execute() {
		threadId = getId();
		if (isMain) {
			// Set before onStart, so overlays played from the hooks become this animation's
			// children.
			currentMain = this;
		}
		try {
			onStart();
			if (!stopRequested) {
				prepare();
			}
			// onStart or prepare may finish the animation; then no frame plays, and end still runs
			// from finally.
			if (!stopRequested && !stopped) {
				playing = true;
				onPlay();
				Recorder recorder = Engine.getInstance().recorder;
				if (recorder != null && isMain) {
					recorder.addThreadId(this);
				}
				if (frameDelay > 0) {
					pause(frameDelay);
				}
				// Deadlines build on this start time, so a slow frame shortens the next wait
				// instead of shifting the whole animation: 100 ms frames stay due at 100, 200 and
				// 300 even if drawing takes 30 ms.
				long due = System.currentTimeMillis();
				// An overlay ends when the engine stops, as nothing draws it any more.
				while (!stopRequested && (isMain || Engine.getInstance().running)) {
					AnimationInstance frame = getNextFrame(false);
					if (frame == null) {
						break;
					}
					// getNextFrame has already advanced currentFrame, so the frame just taken is
					// one below it.
					int index = currentFrame - 1;
					playedFrames++;
					// The sound is looked up once per frame object and kept, so replaying the
					// frame reuses it.
					if (frame.resourcePath != null && !frame.loaded) {
						frame.soundPlayer = Engine.getInstance().soundManager.getSound(frame.resourcePath);
						frame.loaded = true;
					}
					if (frame.soundPlayer != null) {
						playSound(frame.soundPlayer);
					}
					onFrame(index);
					// onFrame may have finished the animation, and then its frame is not drawn.
					if (stopRequested) {
						break;
					}
					draw(frame, index);
					due += frame.durationMs > 0 ? frame.durationMs : FRAME_MILLIS;
					// When the loop is behind schedule the wait is negative: pause returns at once
					// and clears any pending wake.
					pause(due - System.currentTimeMillis());
				}
			}
		} finally {
			end();
		}
	}

	/** Waits up to ms, or until woken. */
	private void pause(long ms) {
		lock.lock();
		try {
			// A zero or negative ms skips the loop entirely.
			long left = TimeUnit.MILLISECONDS.toNanos(ms);
			while (left > 0 && !woken) {
				// awaitNanos returns the time still left, so a spurious wakeup just goes back to
				// waiting for the rest.
				left = waitCondition.awaitNanos(left);
			}
			woken = false;
		} catch (InterruptedException e) {
			// wait ends early
		} finally {
			lock.unlock();
		}
	}

	private void draw(AnimationInstance frame, int index) {
		FrameSource source = frame.frameSource;
		if (source != null) {
			source.offsetX = offsetX;
			source.offsetY = offsetY;
			source.visible = !isMain;
		}
		if (!isMain) {
			// An overlay only publishes its frame, and the current main animation's next draw
			// picks it up.
			overlaySource = source;
			return;
		}
		List<FrameSource> list = new ArrayList<FrameSource>();
		if (source != null) {
			list.add(source);
		}
		// Overlays are drawn after the main frame, in the order they started.
		List<FrameSource> overlaid = new ArrayList<FrameSource>();
		synchronized (overlays) {
			for (AnimatingThread overlay : overlays) {
				FrameSource item = overlay.overlaySource;
				if (item != null) {
					overlaid.add(item);
				}
			}
		}
		list.addAll(overlaid);
		synchronized (frameLists) {
			// Null slots are added until index fits: index 5 on an empty list adds six slots.
			while (frameLists.size() <= index) {
				frameLists.add(null);
			}
			if (index >= 0) {
				frameLists.set(index, overlaid);
			}
		}
		// With no main image and no overlays, nothing is sent to the engine or the recorder.
		if (!list.isEmpty()) {
			Engine.getInstance().drawFrame(list, this);
			Recorder recorder = Engine.getInstance().recorder;
			if (recorder != null) {
				recorder.onFrameTick(list, System.currentTimeMillis(), this);
			}
		}
	}

	private void end() {
		// Replaced means cancelled, or, for a main animation, that the host no longer holds it as
		// current.
		boolean replaced = cancelled || (isMain && host != null && !host.isCurrent(this));
		if (!stopped && stopRequested) {
			// A stop that came through requestStop without finish still gets the ending hook.
			startFinal();
		}
		if (replaced) {
			onCancel();
		} else {
			onEnd();
			// Overlays started by an animation that ends by itself play on; only replacing an
			// animation cancels its children.
			synchronized (children) {
				children.clear();
			}
		}
		stopped = true;
		playing = false;
		overlaySource = null;
		synchronized (overlays) {
			overlays.remove(this);
		}
		// currentMain is cleared only if no newer main animation has taken it.
		if (currentMain == this) {
			currentMain = null;
		}
		cleanup();
		onExit();
		List<AnimatingThread> queued;
		synchronized (next) {
			// Taken under the same lock as addNext, so each follower is either collected here or
			// played directly by addNext, never lost.
			nextDispatched = true;
			queued = new ArrayList<AnimatingThread>(next);
			next.clear();
		}
		// The queued animations replace this one, whatever their frame rate.
		setFrameRate(Integer.MIN_VALUE);
		for (AnimatingThread t : queued) {
			if (replaced) {
				// Followers of a replaced animation are turned down, which runs their onCancel,
				// instead of being played.
				t.setRunning(false);
			} else {
				t.playAnimation();
			}
		}
	}
}
