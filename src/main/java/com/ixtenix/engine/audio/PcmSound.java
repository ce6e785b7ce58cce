/*
 * Plays 16-bit samples held in a ShortBuffer, copying them into a short array only while that
 * array is needed. loadSamples fills the array on play or on buffer reads, and releaseIfUnused
 * drops it whenever no playback holds a reference, as counted by onPlay and onStop. Copies share
 * the ShortBuffer and the current samples but start with a count of zero.
 */
package com.ixtenix.engine.audio;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.nio.ShortBuffer;

public final class PcmSound extends BufferSound {
	private ShortBuffer shortBuffer;
	private int refCount;
	
	public PcmSound(ShortBuffer shortBuffer) {
		this.shortBuffer = shortBuffer;
	}
	
	private PcmSound(PcmSound proto) {
		shortBuffer = proto.shortBuffer;
		samples = proto.samples;
		sampleCount = proto.sampleCount;
	}

	@Override
	public final Sound copy() {
		return new PcmSound(this);
	}
	
	@Override
	public final synchronized void play() {
		loadSamples();
		super.play();
		releaseIfUnused();
	}

	@Override
	public final Sound trimFront(int frames) {
		// Each frame skips a tenth of a second of samples; for example, 3 frames at a rate of
		// 16000 put the playhead at 4800.
		playHead = frames * TalkingFriendsApplication.sampleRate / 10;
		return this;
	}
	
	@Override
	public final synchronized void onPlay() {
		refCount++;
	}

	@Override
	public final synchronized void onStop() {
		refCount--;
		releaseIfUnused();
	}
	
	public PcmSound(short[] prepared) {
		this.shortBuffer = ShortBuffer.wrap(prepared);
		this.samples = prepared;
		this.sampleCount = prepared.length;
	}

	@Override
	public final synchronized short[] nextBuffer() {
		loadSamples();
		if (samples == null) {
			// With no samples available, a silent buffer one tenth of a second long is returned.
			return new short[TalkingFriendsApplication.sampleRate / 10];
		}
		
		try {
			return super.nextBuffer();
		} finally {
			releaseIfUnused();
		}
	}
	
	final synchronized void loadSamples() {
		if (samples == null && shortBuffer != null)
			synchronized (shortBuffer) {
				shortBuffer.rewind();
				sampleCount = shortBuffer.capacity();
				samples = new short[sampleCount];
				shortBuffer.get(samples);
			}
	}
	
	/**
	 * Calling loadSamples() again rebuilds the array from shortBuffer.
	 */
	private synchronized void releaseIfUnused() {
		if (refCount <= 0) {
			samples = null;
		}
	}
}
