package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtenix.talkingfriends.AppResources;

/**
 * Draws progress bar based on custom graphics.
 * 
 */
public class O7ProgressBar extends LinearLayout {

	/**
	 * Frame image, drawn over the other images
	 */
	private Bitmap frameBitmap;

	/**
	 * Image to use to fill frame
	 */
	private Bitmap fillBitmap;

	/**
	 * Image to use as progress mask
	 */
	private Bitmap maskBitmap;

	/**
	 * Percentage completed 0-100
	 */
	private double percentage = 0;

	/**
	 * Starts at 0, so the first change passes the updateEveryMs check.
	 */
	private long lastUpdateTime;

	/** Get this resource handle at creation of the control. Same as getResources. */
	public Resources resources;
	/**
	 * resources and these ids must be set before the first redraw, which decodes each bitmap once
	 * and caches it.
	 */
	public int frameResId;
	public int fillResId;
	public int maskResId;

	/**
	 * Percentage has been set but not drawn
	 */
	@SuppressWarnings("unused")
	private boolean pendingUpdate = false;

	/**
	 * Update percentage after this many ms. Set to negative to disable.
	 */
	private int updateEveryMs = -1;

	private TextView progressText;
	public ImageView imageView;
	public ProgressBar indeterminateBar;

	public O7ProgressBar(Context context) {
		super(context);
	}

	public O7ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// progress text
		progressText = (TextView) findViewById(AppResources.Id.o7ProgressBarText);

		imageView = (ImageView) findViewById(AppResources.Id.o7ProgressBarImage);

		indeterminateBar = (ProgressBar) findViewById(AppResources.Id.o7ProgressBarIndeterminateProgressBar);

		if (isInEditMode()) {
			setPercentage(50);
		}

	}

	/**
	 * Redraw entire image
	 */
	public final void redraw() {
		// if no frame bitmap, create
		if (frameBitmap == null) {
			// A failed decode returns null and ends the redraw; the next redraw tries again.
			frameBitmap = BitmapFactory.decodeResource(resources, frameResId);

			if (frameBitmap == null) {
				return;
			}
		}

		// if no fill bitmap, create
		if (fillBitmap == null) {
			fillBitmap = BitmapFactory.decodeResource(resources, fillResId);

			if (fillBitmap == null) {
				return;
			}
		}

		// if no mask bitmap, create
		if (maskBitmap == null) {
			maskBitmap = BitmapFactory.decodeResource(resources, maskResId);

			if (maskBitmap == null) {
				return;
			}
		}

		// create output bitmap, based on frame bitmap
		// we can not draw into view canvas
		final Bitmap resultImage = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		// frame is drawn last, over the other images
		final Canvas canvas = new Canvas(resultImage);

		// offset x to reflect percentage
		final double maxOffset = (fillBitmap.getWidth() - canvas.getWidth());
		// percentage is offset in positive zone 0-maxwidth instead of negative zone maxwidth - ...
		final float x = (float) (maxOffset * ((percentage / 100d) - 1d));

		// The fill shifts left by maxOffset at 0% and not at all at 100%. Example: fill 300 px,
		// frame 100 px, 25% gives x = 200 * (0.25 - 1) = -150.
		canvas.drawBitmap(fillBitmap, x, 0f, null);
		Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_IN keeps the fill only where the mask is opaque, so the mask must come after the
		// fill and before the frame.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(maskBitmap, 0f, 0, maskPaint);
		// Drawn last so the frame is not cut by the mask.
		canvas.drawBitmap(frameBitmap, 0, 0, null);

		// A new bitmap is allocated on every redraw; imageView is found in onFinishInflate and
		// must exist by now.
		imageView.setImageBitmap(resultImage);
	}

	public void setProgressText(String progressText) {
		// progressText is found in onFinishInflate; calling before inflation throws
		// NullPointerException.
		this.progressText.setText(progressText);
	}

	public void setProgressText(int id) {
		this.progressText.setText(id);
	}

	public void setProgressTextSizeInDp(int sizeInDp) {
		this.progressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeInDp);
	}

	/**
	 * Set completion percentage and redraw. The update is skipped if the
	 * previous one was less than updateEveryMs ago.
	 * 
	 * @param percentage
	 *            value in range 0-100
	 */
	public void setPercentage(final double percentage) {
		// redraw if something changed
		// careful, floating point
		if (this.percentage != percentage) {
			// update fastly, but not every ms, maybe wait x ms between updates
			final long now = System.currentTimeMillis();
			final long timeSinceLastUpdate = now - lastUpdateTime;
			// While the clock moves forward, a negative updateEveryMs lets every change through. A
			// throttled value is dropped, not stored or deferred.
			if (timeSinceLastUpdate < updateEveryMs) {
				// time since last is not enough, do nothing
				return;
			}

			// OK, allowed to update
			lastUpdateTime = now;
			this.percentage = percentage;

			redraw();
		}
	}

	/**
	 * Returns a percentage of completition. Generaly called to query for recent
	 * status.
	 * 
	 * @return percentage in range 0 - 100
	 */
	public double getPercentage() {
		return percentage;
	}

	/** @return Minimum delay in ms between percentage updates */
	public int getUpdateEveryMs() {
		return updateEveryMs;
	}

	/**
	 * Minimum delay between percentage updates.
	 * 
	 * @param updateEveryMs
	 *            time in ms that must pass since the previous update
	 *            before a new percentage is drawn.
	 */
	public void setUpdateEveryMs(int updateEveryMs) {
		this.updateEveryMs = updateEveryMs;
	}

	public TextView getProgressText() {
		return progressText;
	}
}
