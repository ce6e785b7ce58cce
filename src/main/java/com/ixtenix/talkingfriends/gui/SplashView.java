/*
 * An image view that, on show(), loads the splash bitmap from assets, makes itself visible and
 * records when that happened. It swallows every touch while it is up. minWaitTimeMs is only stored
 * and checked here, and the public shownTimeMs is left for callers to compare against. A listener
 * set through setOnFirstDrawCallback runs once, on the next draw after it is set.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ixtenix.funnetworks.util.BitmapDecoder;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.util.Assert;

public class SplashView extends ImageView {

	// Constants.
	public static final String TAG = SplashView.class.getName();

	// Variables.
	private String splashImagePath;
	/**
	 * Must not be negative; the setter asserts this.
	 */
	private long minWaitTimeMs = 2500;

	/**
	 * Stays -1 until show() first makes the view visible.
	 */
	public long shownTimeMs = -1;
	public Runnable shownCallback;

	public SplashView(Context context) {
		super(context);
	}

	public SplashView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SplashView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public final void show() {
		// isShown is false when this view or any ancestor is not visible, so calling show() again
		// while the splash is up does nothing.
		if (!isShown()) {
			try {
				// Reads getSplashImagePath, so the path must be set before show().
				InputStream is = AppUtils.openStream(TalkingFriendsApplication.getAssetsDirectory(), getContext().getAssets() ,  getSplashImagePath());
				try {
					Bitmap bitmap = BitmapDecoder.decodeSampledStream(is, null, 0, 0);
					setImageBitmap(bitmap);
				} finally {
					is.close();
				}
			}
			catch (IOException e) {
				// Show the view without an image.
			}
			// The view is shown and its time recorded even when the image failed to load.
			setVisibility(VISIBLE);

			shownTimeMs = System.currentTimeMillis();
		}
	}
	
	public String getSplashImagePath() {
		return splashImagePath;
	}

	public void setSplashImagePath(final String splashImagePath) {
		this.splashImagePath = splashImagePath;
	}

	public long getMinWaitTimeMs() {
		return minWaitTimeMs;
	}

	public void setMinWaitTimeMs(final long minWaitTimeMs) {
		Assert.state(minWaitTimeMs >= 0, "minWaitTimeMs must be >= 0");
		this.minWaitTimeMs = minWaitTimeMs;
	}

	/**
	 * Consuming every touch keeps taps from reaching the views underneath the splash.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Eat all touch events.
		return true;
	}

	private OnFirstDrawListener firstDrawListener;
	public boolean firstDrawDone;
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The flag is set even when no listener is present. Setting a listener later clears it, so
		// that listener still runs on the next draw.
		if (!firstDrawDone) {
			if (firstDrawListener!=null) {
				firstDrawListener.onFirstDraw();
			}
			
			firstDrawDone = true;
		}
	}
	
	public interface OnFirstDrawListener {
		void onFirstDraw();
	}
	
	public void setOnFirstDrawCallback(OnFirstDrawListener listener) {
		firstDrawDone = false;
		this.firstDrawListener = listener;
	}
	
}
