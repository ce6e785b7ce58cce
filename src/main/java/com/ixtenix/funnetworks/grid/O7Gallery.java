package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import com.ixtenix.engine.touchzone.TouchZoneHelper;
import com.ixtenix.talkingpierre.R;

public class O7Gallery extends Gallery {

	public GalleryListener listener;

	private int paddingX, paddingY, galleryWidth, galleryHeight;
	private float scaleX = 1, scaleY = 1;

	public Activity activity;

	private MotionEvent downEvent;

	HandlerThread handlerThread = new HandlerThread("galleryMsgHandler");
	GalleryHandler handler;

	public O7Gallery(Context context) {
		this(context, null);
	}

	public O7Gallery(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public O7Gallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		handlerThread.start();
		handler = new GalleryHandler(this);

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handlerThread.quit();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Sizes are taken only on the first layout with a nonzero width. Activity and listener
		// must already be set, and later layouts keep these paddings and scales.
		if (galleryWidth == 0) {
			galleryWidth = getWidth();
			galleryHeight = getHeight();

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity
					.findViewById(R.id.gridBackground).getLayoutParams();
			int gridViewWidth = params.width, gridViewHeight = params.height;
			// Centres the background. For example, a 480 px gallery and a 400 px background give
			// paddingX 40. A wider background gets no padding and a scale instead, e.g. 320/400 =
			// 0.8.
			paddingX = (int) ((galleryWidth - gridViewWidth) / 2f);
			if (paddingX < 0) {
				paddingX = 0;
				scaleX = ((float) galleryWidth) / gridViewWidth;
			}

			// extra side padding, scaled like the background
			paddingX += (int) (TouchZoneHelper.dpToPx(activity,
					galleryHeight > galleryWidth ? 20 : 40) * scaleX);

			paddingY = (int) ((galleryHeight - gridViewHeight) / 2f);
			if (paddingY < 0) {
				paddingY = 0;
				scaleY = ((float) galleryHeight) / gridViewHeight;
			}
			setPadding(paddingX, 0, paddingX, 0);

			listener.onLayoutDone(true);
		}
	}

	/**
	 * Returns the top offset of the gallery's items, including the vertical
	 * padding.
	 */
	public final int getScrollOffsetY() {
		return (int) (TouchZoneHelper.dpToPx(
				activity,
				galleryHeight > galleryWidth ? 40 : 20)
				* scaleY + paddingY);
	}

	/**
	 * Returns the horizontal offset of the gallery's items.
	 */
	public final int getScrollOffsetX() {
		// Adds 15 dp only in portrait when neither axis had to be scaled.
		return TouchZoneHelper
				.dpToPx(
						activity,
						(galleryHeight > galleryWidth && scaleX == 1
								&& scaleY == 1 ? 15 : 0));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downEvent = MotionEvent.obtain(e);
			break;

		// we take over touch here before the gallery registers its touch +
		// scroll
		case MotionEvent.ACTION_MOVE:
			// Relies on a down event having been seen first. More than 20 px of horizontal travel
			// counts as a swipe: the gallery gets a cancel, and the saved down event is then
			// replayed so its scroll starts from the touch origin.
			if (Math.abs(e.getX() - downEvent.getX()) > 20) {
				// dispatch a canceled event to the gallery
				MotionEvent cancelEvent = MotionEvent.obtain(e);
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
				dispatchTouchEvent(cancelEvent);

				// and eat the current event and use the down event instead
				onTouchEvent(downEvent);

				// intercept the rest of the gesture
				return true;
			}
			break;
		}

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Completes a fling shorter than half a page with a scroll to the full
	 * page width; longer flings are consumed without further movement.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		float start = e1.getRawX();
		float end = e2.getRawX();

		// A page is the gallery width minus both side paddings, e.g. 480 - 2*40 = 400. A 150 px
		// fling scrolls the remaining 250 px. A fling of half a page or more moves nothing
		// further.
		if (Math.abs(end - start) < ((galleryWidth - paddingX * 2) / 2f)) {
			// fling without inertia
			onScroll(null, null,
					-Math.signum(end - start)
							* ((galleryWidth - paddingX * 2) - Math.abs(end
									- start)), 0);
		}

		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	public final void scrollNext() {
		// The busy check and the post happen under the handler lock; a request made while a scroll
		// is running is dropped.
		synchronized (handler) {
			if (!handler.busy) {
				handler.post(new ScrollRunnable(this, galleryWidth
						- (paddingX * 2)));
			}
		}
	}

	public final void scrollPrevious() {
		synchronized (handler) {
			if (!handler.busy) {
				handler.post(new ScrollRunnable(this, -(galleryWidth
						- (paddingX * 2))));
			}
		}
	}

	static {
		O7Gallery.class.getName();
	}

}
