/*
 * A plain ImageView under its own type; both constructors pass straight through, the second for
 * inflation from layout XML with attributes.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The scene's still background, shown under the engine's surface until the engine draws its
 * first frame.
 */
public class BackgroundImageView extends ImageView {

	public BackgroundImageView(Context context) {
		super(context);
	}

	public BackgroundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
