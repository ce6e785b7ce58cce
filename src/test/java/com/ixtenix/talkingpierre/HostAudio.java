/*
 * Shadows AudioTrack so that every short write is copied into written. Once installMicrophone
 * runs, every AudioRecord read is served from the speech queue, padded with zeros when the queue
 * runs dry. say, saidAll and the reads share speech and spoken under the class lock.
 */
package com.ixtenix.talkingpierre;

import java.util.ArrayList;
import java.util.List;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's speaker and microphone. The speaker takes every 16-bit sample the game writes and
 * keeps it per write; the microphone delivers what a test says into it, else silence, at the pace
 * of real time (16 kHz), as a device's does.
 */
@Implements(AudioTrack.class)
public class HostAudio extends ShadowAudioTrack {

	/** Each write to any AudioTrack, in order. */
	public static final List<short[]> written = new ArrayList<>();

	/**
	 * The queued samples, and how many of them the microphone has already delivered.
	 */
	private static short[] speech = new short[0];
	private static int spoken;

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		// Copies only the written range, since the caller may reuse its buffer; the full size is
		// reported as written.
		short[] copy = new short[size];
		System.arraycopy(data, offset, copy, 0, size);
		synchronized (written) {
			written.add(copy);
		}
		return size;
	}

	/** Queues samples for the microphone; they follow what is queued already. */
	public static synchronized void say(short[] samples) {
		// Drops what was already spoken: with 10 queued, 4 spoken and 3 new, the new queue holds
		// the 6 unspoken samples then the 3 new ones, and spoken restarts at 0.
		short[] rest = new short[speech.length - spoken + samples.length];
		System.arraycopy(speech, spoken, rest, 0, speech.length - spoken);
		System.arraycopy(samples, 0, rest, speech.length - spoken, samples.length);
		speech = rest;
		spoken = 0;
	}

	public static synchronized boolean saidAll() {
		return spoken >= speech.length;
	}

	private static synchronized void take(short[] buffer, int offset, int length) {
		for (int i = 0; i < length; i++) {
			buffer[offset + i] = spoken < speech.length ? speech[spoken++] : 0;
		}
	}

	/** Installs the microphone; a read of n samples takes n / 16000 s. */
	public static void installMicrophone() {
		synchronized (written) {
			written.clear();
		}
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int length, boolean blocking) {
				try {
					// Sleeps as long as the samples last at 16 kHz: 1600 samples take 100 ms, and
					// never less than 1 ms.
					Thread.sleep(Math.max(1, length * 1000L / 16000));
				} catch (InterruptedException e) {
					return 0;
				}
				take(buffer, offset, length);
				return length;
			}

			@Override
			public int readInByteArray(byte[] buffer, int offset, int length, boolean blocking) {
				short[] samples = new short[length / 2];
				int n = readInShortArray(samples, 0, samples.length, blocking);
				for (int i = 0; i < n; i++) {
					// Each sample is stored low byte first, as little-endian 16-bit PCM.
					buffer[offset + 2 * i] = (byte) samples[i];
					buffer[offset + 2 * i + 1] = (byte) (samples[i] >> 8);
				}
				return 2 * n;
			}
		});
	}
}
