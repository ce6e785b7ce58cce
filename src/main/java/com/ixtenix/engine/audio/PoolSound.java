/*
 * Sound played through an Android SoundPool by sound ID instead of sample data: play starts a
 * stream at full volume without looping, stop stops that stream, and copy makes a fresh instance
 * for the same sound.
 */
package com.ixtenix.engine.audio;

import android.media.SoundPool;

public final class PoolSound extends BufferSound {

	private int streamId;
	private SoundPool pool;
	private int soundId;
	
	@Override
	public final Sound copy() {
		return new PoolSound(soundId, pool);
	}
	
	public PoolSound(int soundId, SoundPool pool) {
		super();
		this.soundId = soundId;
		this.pool = pool;
	}

	@Override
	public final synchronized void play() {
		this.streamId = pool.play(soundId, 1, 1, 1, 0, 1);
	}
	
	@Override
	public final void stop() {
		if (streamId != 0) {
			pool.stop(this.streamId);
		}
	}

}
