/*
 * Sound fixed at 44100 Hz that plays the given array as it is and ignores start trimming. It logs
 * each start and stop with its playId and, once sessionId is set, fires SOUND_STOPPED after each
 * stop.
 */
package com.ixtenix.engine.audio;

import com.ixtenix.events.EventBus;
import com.ixtenix.util.DebugLog;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StreamSound extends Sound {
	
	private static final String TAG = StreamSound.class.getName();
	public static final Lock playLock = new ReentrantLock();

	@Override
	protected final void initSampleRate() {
		// Sound's constructor calls this, so the rate is set before the subclass constructor body
		// runs.
		this.sampleRate = 44100;
	}
	
	public int playId;
	public int sessionId = Integer.MIN_VALUE;
	
	public StreamSound(short[] samples) {
		this.sampleCount = samples.length;
		this.samples = samples;
	}

	@Override
	public final Sound playFromStart() {
		return this;
	}

	@Override
	public final Sound trimFront(int ms) {
		return this;
	}

	public final synchronized boolean isPlaying() {
		// Locks on this, as play and stop do around their counter updates, so the count it reads
		// is current.
		return this.playCount > 0;
	}

	public final void startWithId(int id) {
		this.playId = id;
		DebugLog.log("Started: #" + id);
		super.play();
	}

	@Override
	public final void stop() {
		DebugLog.log("Stopped: #" + playId);
		super.stop();
		if (sessionId != Integer.MIN_VALUE) {
			EventBus.getInstance().fireEvent(EventBus.SOUND_STOPPED);
		}
	}
	
}
