/*
 * Produces the bitmap for one frame in one of two ways. It either decodes an image asset at path,
 * or, when built with a buffer index, has the native engine decode that video frame into the
 * shared pixel buffer and copies it into a bitmap. loadBitmap returns the cached bitmap when
 * allowed and otherwise decodes; loadBitmap and decodeInto call each other depending on which
 * constructor was used. Native decoding holds the class lock because every instance shares
 * Engine.pixelBuffer.
 */
package com.ixtenix.engine.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.JEngineJNI;
import com.ixtenix.funnetworks.util.BitmapDecoder;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
* Loads data required to provide graphics for a frame.
*/
public class FrameSource {
	public String path;
	/**
	 * -1 means an image asset; 0 or more selects a frame within videoPath.
	 */
	private int bufferIndex = -1;

	public FrameSource(String path) {
		this.path = path;
	}
	
	/**
	 * Sets only videoPath and leaves path null, so this source reads from the video and not from
	 * an asset.
	 */
	public FrameSource(String path, int bufferIndex) {
		this.videoPath = path;
		this.bufferIndex = bufferIndex;
	}
	
	private String videoPath;
	public Bitmap bitmap;
	public boolean enabled = true;
	public boolean active = true;

	public AnimatingThread owner;
	public Matrix matrix;
	public int baseHeight;

	public float scale = 1.0f, screenScale = 1.0f;
	public boolean smooth = true;

	public long frameTime;
	public int screenOffsetY;

	public int screenOffsetX;
	public int endFrame;
	public int offsetX;
	public int offsetY;
	public boolean cacheable;
	public boolean visible;
	public int frameWidth;
	public int frameHeight;

	public final Bitmap loadBitmap(Context context,
            boolean allowRecycled) throws IOException {
			Bitmap tempBitmap = null;


	// The cached bitmap is returned when it is not recycled and either the caller does not allow a
	// recycled result or the bitmap is cacheable.
	if (bitmap != null && !bitmap.isRecycled()
			&& (!allowRecycled || cacheable)) {
	return bitmap;
	}
	// Video frames get a fresh RGB_565 bitmap sized to the engine's image dimensions on every call
	// and are never stored in the field here.
	if (bufferIndex >= 0 && Engine.pixelBuffer != null) {
	tempBitmap = Bitmap.createBitmap(Engine.imageWidth, Engine.imageHeight, Bitmap.Config.RGB_565);
	decodeInto(context, tempBitmap);
	} else {
	tempBitmap = BitmapDecoder.decodeByteArray(readAssetBytes(context));
	// Only a cacheable asset loaded with allowRecycled false is kept for later calls.
	if (cacheable && !allowRecycled) {
	bitmap = tempBitmap;
	}
	}
	return tempBitmap;
	}
	
	public final Bitmap decodeInto(Context context, Bitmap bitmap) throws IOException {
	if (this.bitmap != null && !this.bitmap.isRecycled()) {
	return this.bitmap;
	}
	
	if (bufferIndex < 0) {
	return loadBitmap(context, false);
	} else {
	synchronized (FrameSource.class)
	{
	// A nonzero result from the native decode returns null and leaves the target bitmap untouched.
	if (JEngineJNI.decodeFrame(videoPath, bufferIndex) != 0) {
	return null;
	}
	// Rewinding makes the copy read the shared buffer from its start.
	Engine.pixelBuffer.rewind();
	bitmap.copyPixelsFromBuffer(Engine.pixelBuffer);
	}
	return bitmap;
	}
	}
	
	private byte[] readAssetBytes(Context context) throws IOException {
		byte[] result = null;
		InputStream stream = null;
		
		File assetDirectory = TalkingFriendsApplication.getAssetsDirectory(context);
		try {
			stream = AppUtils.openStream(assetDirectory, context.getAssets(), path);
			result = new byte[stream.available()];
			stream.read(result);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
		return result;
	}
}
