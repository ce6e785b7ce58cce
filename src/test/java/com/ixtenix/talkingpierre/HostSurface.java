/*
 * Replaces SurfaceView's holder under Robolectric so the engine can draw as it does on a device.
 * getHolder always returns one in-memory holder. Its lockCanvas hands out a canvas over a bitmap
 * sized to the view, and its unlockCanvasAndPost copies that bitmap into the static posted field
 * and counts the frame. Tests read posted and frames from other threads, which is why they are
 * volatile statics. Callbacks, types, formats and size requests are accepted and ignored.
 */
package com.ixtenix.talkingpierre;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part for the engine's SurfaceView, as a device gives it: a surface of the view's size
 * with a canvas to draw on. The last posted frame is kept for screenshots.
 */
@Implements(SurfaceView.class)
public class HostSurface extends ShadowSurfaceView {

	/**
	 * Holds a copy of the buffer, so drawing that starts after the post does not change what a
	 * screenshot reads.
	 */
	static volatile Bitmap posted;
	static volatile int frames;

	@RealObject
	private SurfaceView view;

	private final SurfaceHolder holder = new SurfaceHolder() {
		private Bitmap buffer;

		@Override
		public void addCallback(Callback callback) {
		}

		@Override
		public void removeCallback(Callback callback) {
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public synchronized Canvas lockCanvas() {
			// Clamped to at least 1 because Bitmap.createBitmap rejects a zero width or height, as
			// a view has before layout.
			int w = Math.max(1, view.getWidth());
			int h = Math.max(1, view.getHeight());
			// The buffer is reused while the view keeps its size and is replaced after a resize,
			// so drawing carries over between frames of one size.
			if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
				buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			return new Canvas(buffer);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			// Synchronized with lockCanvas, so a resize cannot replace buffer while it is being
			// copied.
			posted = buffer.copy(Bitmap.Config.ARGB_8888, false);
			frames++;
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, view.getWidth(), view.getHeight());
		}

		@Override
		public Surface getSurface() {
			// No Surface is given out; the canvas methods are the only way to draw.
			return null;
		}
	};

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}
}
