/*
 * Base for images that are loaded on demand. load and unload change the loaded flag only when the
 * subclass allows it through isLoadable and isUnloadable. Both return the resulting state, so
 * callers can keep calling until loading succeeds.
 */
package com.ixtenix.funnetworks.ui;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.ixtenix.funnetworks.util.BitmapDecoder;

/**
 * Generic wrapper for images that need to be lazy-loaded.
 */
public abstract class LazyImage {

	private ImageView imageView;
    private int imageResId;
	public boolean loaded = false;
	public View view;
	protected boolean preload = false;
	protected boolean requested = false;
	
	protected abstract boolean isLoadable();
	
	protected abstract boolean isUnloadable();	
	
	public final boolean load() {
		if (!loaded) {
			if (preload && !requested) {
				requested = true;
			}
			if (isLoadable()) {
				if (imageView !=null) {
					Resources resources = view.getResources();
					// Decode at the resource's own size, without density scaling
					BitmapFactory.Options options = BitmapDecoder.createDefaultOptions();
					options.inScaled = false;
                    imageView.setImageBitmap(BitmapFactory.decodeResource(resources, imageResId, options));
				}
				// loaded becomes true as soon as isLoadable agrees, even when there is no image
				// view to fill.
				loaded = true;
			}
		}
		return loaded;
	}
	
	public final boolean unload() {
		if (loaded && isUnloadable()) {
			if (imageView != null) {
				// Clearing the drawable drops the view's reference to the decoded bitmap.
				imageView.setImageDrawable(null);
			}
			loaded = false;
		}
		return loaded;
	}
	
	public final View getView() {
		return view;
	}
}
