/*
 * Base class for playable sounds. play copies the samples, with paddingMs of leading silence, into
 * a static AudioTrack. When releaseOnStop is set, play also locks the engine's AudioPipeline for
 * as long as the track lives. A marker listener on the track either loops between loopStart and
 * loopEnd or runs onFinished and stop at the end, and stop releases the track at once or after
 * stopDelayMs. nextBuffer is a pull alternative that returns blocks of sampleRate/10 samples with
 * the same padding, looping and fade. All track callbacks run on one shared handler thread, and
 * play, stop, fade and volume changes are reported to Engine.recorder.
 */
package com.ixtenix.engine.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.ixtenix.engine.Engine;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.util.Arrays;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class Sound implements Cloneable {

	private static final String TAG = Sound.class.getName();

	public boolean enabled = true;
	public boolean releaseOnStop = true;
	public long stopDelayMs = 0;

	/**
	 * One thread for the marker callbacks of every Sound, started when the class loads.
	 */
	private static HandlerThread handlerThread = new HandlerThread("SoundHandlerThread");
	private static Handler handler;
	static {
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}

	private AudioPipeline pipeline;
	public short[] samples;
    public int sampleCount;
	protected Runnable onFinished;
	/**
	 * Incremented by play and decremented by stop, which does nothing once it is zero.
	 */
	int playCount;
	public float fadeStep;
	public float volume = 1f;
	public float baseVolume = 1f;
	public boolean looping;
	public Lock lock = new ReentrantLock();
	public Condition ready = lock.newCondition();
	public AudioTrack track = null;
	public int loopStart;
	public int loopEnd;
	
	private float fadeSeconds;
	public long startTime;

	protected int sampleRate;

	public final int getSampleRate() {
		return this.sampleRate;
	}

	protected int startFrame;
	protected int playHead = 0;

	public final void setStartFrame(int startFrame) {
		this.startFrame = startFrame;
	}

	public Sound playFromStart() {
		return this.trimFront(startFrame);
	}

	public Sound trimFront(int ms) {
		Sound result = this;

		// frames is sampleRate*ms/10, for example 22050 at 44100 Hz for ms 5. If that reaches
		// sampleCount, the method returns null and leaves the sound unchanged; otherwise the front
		// is cut off in place and this is returned.
		int frames = sampleRate * ms / 10;
		if (frames >= sampleCount) {
			result = null;
		} else {
			sampleCount -= frames;
			short[] temp = new short[sampleCount];
			System.arraycopy(samples, frames, temp, 0, sampleCount);
			samples = temp;
		}

		return result;
	}

	protected int readPosition = 0;

	protected void initSampleRate() {
		sampleRate = TalkingFriendsApplication.sampleRate;
	}

	public Sound() {
		initSampleRate();
	}

	public short[] nextBuffer() {
		short[] buf = samples;
		int len = sampleCount;
		short[] mix = null;
		
		if (paddingMs != 0) {
			// Silence of paddingMs is prepended, so len and the read positions count it too: 200
			// ms at 44100 Hz adds 8820 samples.
			int silenceLength = (int) (sampleRate * paddingMs / 1000L);
			short[] samplesToPlay = new short[samples.length + silenceLength];
			System.arraycopy(samples, 0, samplesToPlay, silenceLength, samples.length);
			len += silenceLength;
			buf = samplesToPlay;
		}
		
		// Returns null once readPosition passes the end, unless looping with a loopEnd set keeps
		// it going.
		if ((readPosition < len) || ((loopEnd > 0) && (looping))) {
			mix = new short[sampleRate / 10];
			boolean fadingOut = (fadeStep != 0.0f);
			
			// The loop path is used only while not fading, so a fade-out plays through to the end
			// instead of wrapping.
			if ((loopEnd > 0) && (readPosition + mix.length) > loopStart && !fadingOut && looping) {
				// Worked example with loopStart 1000, loopEnd 5000, a block of 4410 and
				// readPosition 4000. The crossing branch below copies 4000..4999, then 1000..4409,
				// and readPosition becomes 8410. On the next call this branch subtracts 4000,
				// giving 4410, which is exactly where the wrapped copy stopped.
				if (readPosition > loopEnd) {
					// The last buffer wrapped already: go on from where it left off after loopStart.
					readPosition += loopStart - loopEnd;
					if (readPosition + mix.length > buf.length) {
						System.arraycopy(buf, readPosition, mix, 0,
								buf.length - readPosition);
						Arrays.fill(mix, buf.length - readPosition,
								mix.length, (short) 0);
					} else {
						System.arraycopy(buf, readPosition, mix, 0, mix.length);
					}
				} else if ((readPosition + mix.length) > loopEnd) {
					System.arraycopy(buf, readPosition, mix, 0, loopEnd
							- readPosition);
					System.arraycopy(buf, loopStart, mix, loopEnd
							- readPosition, mix.length
							- (loopEnd - readPosition));
				} else {
					System.arraycopy(buf, readPosition, mix, 0, mix.length);
				}
			} else {
				if (readPosition + mix.length > buf.length) {
					System.arraycopy(buf, readPosition, mix, 0, buf.length
							- readPosition);
					Arrays.fill(mix, buf.length - readPosition, mix.length,
							(short) 0);
				} else {
					System.arraycopy(buf, readPosition, mix, 0, mix.length);
				}
			}
			// Each block lowers volume by fadeStep, clamped at 0; any volume below 1 scales the
			// block's samples.
			if (fadeStep != 0.0f) {
				volume -= fadeStep;
			}
			if (volume < 1.0f) {
				if (volume < 0.0f) {
					volume = 0.0f;
				}
				for (int i = 0; i < mix.length; i++) {
					mix[i] = (short) (mix[i] * volume);
				}
			}
			readPosition += mix.length;
		}
		
		return mix;
	}

	public final void resetReadPosition() {
		readPosition = playHead;
	}

	private boolean notified;
	private int attachCount;

	private void attachPositionListener(AudioTrack audioTrack) {
		// The marker sits on the last written frame, shifted by the markerOffset that the loop
		// listener left.
		audioTrack.setNotificationMarkerPosition(writeResult - 1 + markerOffset);
		audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

			@Override
			public final void onPeriodicNotification(AudioTrack track) {

			}

			@Override
			public final void onMarkerReached(AudioTrack track) {
				// onFinished runs before stop releases the track.
				if (onFinished != null) {
					onFinished.run();
				}
				Sound.this.stop();
			}

		}, handler);
	}
	
	public void onPlay() {}
	
	public boolean persistent;
	public void play() {
		synchronized (this) {
			if ((samples == null) || (sampleCount <= 0)) return;
			playCount++;
			if (playCount == 0) {
				return;
			}
			// A track from an earlier play is let go, with its lock, before this one replaces it.
			synchronized (Engine.getInstance()) {
				if (track != null) {
					track.release();
					track = null;
					if ((pipeline != null) && releaseOnStop) pipeline.unlockPlayback();
				}
			}
			this.pipeline = Engine.getInstance().audioPipeline;
			// While the track exists, the pipeline is held by lockPlayback, keeping chunks from
			// its sink; releaseTrack or a failed write undoes this.
			if ((pipeline != null) && releaseOnStop) {
				this.pipeline.lockPlayback();
			}

			short[] samplesToPlay = samples;
			int len = sampleCount;

			if (paddingMs != 0) {
				int silenceLength = (int) (sampleRate * paddingMs / 1000L);
				samplesToPlay = new short[samples.length + silenceLength];
				System.arraycopy(samples, 0, samplesToPlay, silenceLength, samples.length);
				len += silenceLength;
			}

			if (len > samplesToPlay.length) {
				len = samplesToPlay.length;
			}
			// The buffer size is in bytes: 2 bytes per 16-bit mono sample, doubled, so 44100
			// samples give 176400 bytes.
			AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, len * 2 * 2, // be
				// safe
					AudioTrack.MODE_STATIC);
			// writeResult is the number of samples written, reused for the end marker.
			writeResult = t.write(samplesToPlay, 0, len);
			if (writeResult < 0) {
				// The write failed: the track is released and the pipeline unlocked again.
				t.release();
				if ((pipeline != null) && releaseOnStop) pipeline.unlockPlayback();
			} else {
				// loopEnd MAX_VALUE stands for the end of the data and is replaced by the written
				// sample count.
				if (this.loopEnd == Integer.MAX_VALUE) {
					this.loopEnd = this.writeResult;
				}
				if (this.loopEnd > 0) {
					t.setNotificationMarkerPosition(this.loopEnd);
					t.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

						@Override
						public final void onPeriodicNotification(AudioTrack track) {

						}

						@Override
						public final void onMarkerReached(AudioTrack track) {
							// multiples counts whole loop lengths from loopStart to the head, plus
							// one from KitKat on. With loopStart 1000, loopEnd 5000 and head 5000
							// it is 1 (2 on KitKat and later), giving markerOffset 4000 (8000) and
							// a new marker at 5000 (9000) after seeking back to loopStart.
							int multiples = (track.getPlaybackHeadPosition() - loopStart)
									/ (loopEnd - loopStart);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								multiples++;
							}
							markerOffset = multiples * (loopEnd - loopStart);
							try {
								track.pause();
								track.setPlaybackHeadPosition(loopStart);
								track.setNotificationMarkerPosition(loopStart
										+ markerOffset);
								track.play();
							} catch (IllegalStateException e) {
								// catch silently
							}
						}

					}, handler);
				} else {
					attachPositionListener(t);
				}

				// Playback starts from playHead; a failed start releases the track and throws with
				// the rate and size in the message.
				t.setPlaybackHeadPosition(playHead);
				try {
					t.play();
				} catch (IllegalStateException e) {
					t.release();
					IllegalStateException exception = new IllegalStateException("Uninitialised AudioTrack, "
                            + "sRate = " + this.sampleRate + ", " + "atBufferSize = " + len * 2);
					exception.initCause(e);
					throw exception;
				}

				// Non-persistent sounds are handed to Engine.recorder when they start.
				if (!persistent && (Engine.getInstance() != null) && (Engine.getInstance().recorder != null)) {
                    Engine.getInstance().recorder.addNewSprite(this);
				}
				// Assigned only after a successful start, so track is null after a failed write or
				// start.
				track = t;
			}
		}
	}

	public void onStop() {}
	
	private int markerOffset;
	private int writeResult;
	public long paddingMs;
	
	public void stop() {
		synchronized(this) {
			if (playCount == 0) return;
			playCount--;
		}

		// With no delay, the track is released on the calling thread; otherwise a new thread
		// sleeps stopDelayMs first.
		if (stopDelayMs <= 0) {
			releaseTrack();
		} else {
			final AudioTrack stopping = track;
			new Thread() {
				public final void run() {
					if (stopDelayMs > 0) {
						try {
							Thread.sleep(stopDelayMs);
						} catch (InterruptedException e) {}
					}
					// A play started meanwhile keeps its own track.
					synchronized (Sound.this) {
						if (track == stopping) releaseTrack();
					}
				}
			}.start();
		}
	}
	
	private void releaseTrack() {
		// Under the Engine monitor, like the replacement in play; the recorder hears of the
		// removal even when there is no live track to release.
		synchronized (Engine.getInstance()) {
			if (Engine.getInstance().recorder != null) Engine.getInstance().recorder.recordRemove(this);

			if ((track == null) || (track.getState() != AudioTrack.STATE_INITIALIZED)) return;

			track.flush();
			track.stop();
			track.release();

			track = null;
			// Undoes the lockPlayback made by play.
			if ((pipeline != null) && releaseOnStop) {
				pipeline.unlockPlayback();
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		// Two sounds are equal when they share the same samples array object.
		if ((o instanceof Sound) && (((Sound) o).samples == this.samples)) return true;
		return false;
	}

	public final void reset() {
		fadeSeconds = fadeSeconds;
		// fadeStep is the drop per nextBuffer block or stepFade call that takes volume from 1 to 0
		// in fadeSeconds*10 steps. Volume restarts at baseVolume, the end listener is re-attached
		// and the recorder is told.
		this.fadeStep = 1.0f / (fadeSeconds * 10);
		this.volume = baseVolume;
		register();

		Engine.getInstance().recorder.recordStop(this);
	}

	/**
	 * Applies one fade step to the live track's volume, for tracks played with play rather than
	 * pulled through nextBuffer.
	 */
	public final void stepFade() {
		if (fadeStep != 0) {
			volume -= fadeStep;
			if (volume < 0) volume = 0;

			if (track != null) track.setStereoVolume(volume, volume);
		}
	}

	/**
	 * Values above 1 are capped, and the value becomes baseVolume so that reset returns to it.
	 */
	public final void setVolume(float volume) {
		if (volume > 1.0f) volume = 1.0f;
		baseVolume = volume;
		this.volume = volume;
		if (volume < 0.0f) volume = 0.0f;
		if (track != null) track.setStereoVolume(volume, volume);
		Engine.getInstance().recorder.recordDraw(this);
	}
	
	public final void register() {
		// Re-attaches the end listener to a live track; the recorder registers the sound only on
		// the first call, since attachCount starts at 0.
		notified = false;
		if (track != null) try {
			attachPositionListener(track);
		} catch (IllegalStateException ignored) {}
		
		if (attachCount++ <= 0) Engine.getInstance().recorder.registerSprite(this);
	}

	/**
	 * Returns the same instance; PoolSound overrides it to return a new one.
	 */
	public Sound copy() {
		return this;
	}
}
