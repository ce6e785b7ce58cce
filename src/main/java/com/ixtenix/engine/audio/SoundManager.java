/*
 * Loads every sound under sounds/16000 on a background thread started by the constructor, keyed by
 * file name minus its last four characters, and hands out copies through getSound. In offline
 * mode, files go into the shared SoundPool; otherwise they are read as WAV data into PcmSound
 * buffers. A name not loaded yet gets a new BufferSound instead of the loaded sound.
 */
package com.ixtenix.engine.audio;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class SoundManager {
	/**
	 * Synchronized because the loader thread fills the map while callers read it.
	 */
	Map<String, BufferSound> sounds = Collections.synchronizedMap(new HashMap<String, BufferSound>());

	public final Sound getSound(String resourceName) {
		BufferSound sound = sounds.get(resourceName);
		// Callers get a copy, so their playback state stays separate from the stored sound.
		return sound == null ? new BufferSound() : sound.copy();
	}

	static SoundPool soundPool;
	static {
		// One static pool shared by every manager, allowing up to 100 streams at once.
		soundPool = new SoundPool(100, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public final void onLoadComplete(SoundPool pool, int id, int status) {
			}
		});
	}
	
	public SoundManager() {
		new Thread() {
			@Override
			public final void run() {
				AssetManager assets = TalkingFriendsApplication.getAssetManager();
				try {
					for (String fileName : assets.list("sounds/16000")) {
						if (TalkingFriendsApplication.isOffline) {
							AssetFileDescriptor afd = assets.openFd("sounds/16000/" + fileName);
							try {
								int soundID = soundPool.load(afd, 1);
								String name = fileName.substring(0,
										fileName.length() - 4);
								sounds.put(
										name,
										new PoolSound(soundID, soundPool));
							} finally {
								afd.close();
							}
						} else {
							loadWavFile(assets, fileName);
						}
					}
				} catch (IOException e) {
					// An IOException ends the loader thread with a RuntimeException, so any files
					// not yet reached are never loaded.
					throw new RuntimeException(e);
				}
			}
		}.start();
	}

	/**
	 * Load into PCM audio buffer
	 * @throws IOException 
	 */
	void loadWavFile(AssetManager assets, String fileName) throws IOException {
		InputStream is = assets.open("sounds/16000/" + fileName);
		try {
			is.read(new byte[44]); // skip wave header
			int fileSize = is.available();
			byte[] data = new byte[fileSize];
			if (is.read(data) != fileSize)
				throw new IOException("Wav file " + fileName + " read error.");

			// Keeps the byte pair at index frameSize*j for each even j. For example, with
			// frameSize 2 a 1000-byte body yields 500 bytes, where bytes 2 and 3 come from bytes 4
			// and 5.
			if (TalkingFriendsApplication.frameSize != 1) {
				byte[] dsData = new byte[fileSize / TalkingFriendsApplication.frameSize];
				for (int j = 0; j + 1 < dsData.length; j += 2) {
					dsData[j] = data[TalkingFriendsApplication.frameSize * j];
					dsData[j + 1] = data[TalkingFriendsApplication.frameSize * j + 1];
				}
				data = dsData;
			}
			ByteBuffer dataBuf = ByteBuffer.allocateDirect(data.length);
			dataBuf.put(data);
			dataBuf.rewind();
			String name = fileName.substring(0, fileName.length() - 4);
			// The bytes are read as little-endian 16-bit samples.
			final PcmSound sound = new PcmSound(dataBuf.order(
					ByteOrder.LITTLE_ENDIAN).asShortBuffer());
			// Names ending in .ram load their samples right away and drop the suffix, so
			// "meow.ram.wav" is stored as "meow".
			if (name.endsWith(".ram")) {
				sound.loadSamples();
				name = name.substring(0, name.length() - 4);
			}
			sounds.put(name, sound);
		} finally {
			is.close();
		}
	}
}
