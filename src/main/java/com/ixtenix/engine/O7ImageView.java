/*
 * An ImageView that keeps the last bitmap it was given, so recycle() can free it. Once recycled, a
 * view that is not reusable frees each later bitmap instead of showing it. setReusable(true) lets
 * it keep displaying new ones.
 */
package com.ixtenix.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;


public class O7ImageView extends ImageView {

	private boolean reusable;
	private Bitmap bitmap;
	private boolean recycled = false;

	public O7ImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		reusable = false;
	}
	
	public void setReusable(boolean reusable){
		this.reusable = reusable;
	}
	
	@Override
	protected void onLayout(final boolean changed, final int left,
			final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void setImageBitmap(final Bitmap bm) {
		bitmap = bm;
		if (recycled && !reusable) {
			recycle();
		} else {
			super.setImageBitmap(bm);
		}
	}

	/**
	 * Sets the flag even when no bitmap is held yet, so a later setImageBitmap on a non-reusable
	 * view still frees the incoming bitmap.
	 */
	public final void recycle() {
		recycled = true;
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	public O7ImageView(Context context) {
		super(context);
	}

	public O7ImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
}
