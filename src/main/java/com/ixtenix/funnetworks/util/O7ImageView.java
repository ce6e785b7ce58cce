/*
 * An ImageView that holds its last bitmap and frees it through recycle(), which also runs from
 * finalize(). After recycling, a non-reusable view frees each new bitmap rather than displaying
 * it.
 */
package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class O7ImageView extends ImageView {
	
	private boolean reusable, recycled;
	private Bitmap bitmap;

	public O7ImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		recycled = false;
		reusable = false;
	}
	
	public void setReusable(boolean reusable){
		this.reusable = reusable;
	}

	@Override
	public void setImageBitmap(final Bitmap bm) {
		bitmap = bm;
		if (recycled && !reusable) {
			recycle();
		} else {
			super.setImageBitmap(bitmap);
		}
	}

	public final void recycle() {
		// Acts at most once. recycled is set only when a live bitmap is actually freed, so a call
		// with no bitmap leaves later bitmaps displayable.
		if(!recycled && bitmap != null && !bitmap.isRecycled()){
			recycled = true;
			bitmap.recycle();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		recycle();
	}

	public O7ImageView(Context context) {
		super(context);
	}

	public O7ImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
}
