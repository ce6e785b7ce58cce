/*
 * Touch listener that darkens a view while it is pressed and restores it on release or cancel,
 * optionally for every descendant as well. Image views get a multiply color filter. Text views get
 * the filter on their compound drawables plus a blended text color. Backgrounds are either
 * filtered or, when tintBackground is set, replaced by a blended ColorDrawable. Anything replaced
 * rather than filtered is stored as a view tag under key -1000 or -1001, so clearHighlight can put
 * it back.
 */
package com.ixtenix.funnetworks.ui.touch;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class PressHighlighter extends ClickTouchDispatcher {

	/**
	 * Whether to apply the highlight tint to all children views as well.
	 */
	protected boolean useChildren = false;

	/**
	 * Whether to try to intelligently apply the highlight tint to the background.
	 */
	protected boolean tintBackground = false;

	/**
	 * Whether to call View.setPressed or not.
	 */
	protected boolean pressedState = true;

	/**
	 * The filter multiplies each pixel by highlightColor, so the default grey roughly halves every
	 * color channel.
	 */
	protected ColorFilter colorFilter;
	protected int highlightColor = 0xFF888888;

	/**
	 * Implement a simple approach to highlighting views that were pressed.
	 * <p>
	 * Extend and override.
	 */
	private PressHighlighter(int color) {
		this.highlightColor = color;
		colorFilter = new PorterDuffColorFilter(highlightColor, PorterDuff.Mode.MULTIPLY);
	}

	public PressHighlighter() {
		this(0xFF888888);
	}

	/**
	 * Sets flags that apply to multiple views.
	 */
	public PressHighlighter(boolean useChildren) {
		this();
		this.useChildren = useChildren;
	}
	
	public PressHighlighter(boolean useChildren, int color) {
		this(color);
		this.useChildren = useChildren;
	}

	@Override
	public void onPress(View v, MotionEvent event) {
		// setPressed(true) is called here whatever pressedState says; the flag only controls the
		// extra call inside applyHighlight.
		v.setPressed(true);
		if (useChildren) {
			applyHighlightRecursive(v);
		} else {
			applyHighlight(v);
		}
	}

	@Override
	public void onRelease(View v, MotionEvent event) {
		v.setPressed(false);
		if (useChildren) {
			clearHighlightRecursive(v);
		} else {
			clearHighlight(v);
		}
	}

	@Override
	public void onCancel(View v, MotionEvent event) {
		v.setPressed(false);
		if (useChildren) {
			clearHighlightRecursive(v);
		} else {
			clearHighlight(v);
		}
	}

	/**
	 * Applies color filters to highlight view.
	 */
	private void applyHighlight(View view) {

		if (view instanceof ImageView) {

			((ImageView) view).setColorFilter(colorFilter);

		} else if (view instanceof TextView) {

			TextView tv = (TextView) view;

			for (Drawable dw : tv.getCompoundDrawables())
				if (dw != null)
					dw.setColorFilter(colorFilter);

			// Keep the original text colors so they can be restored later.
			tv.setTag(-1000, tv.getTextColors());
			// Only the default color is blended, so the highlighted text shows a single color in
			// every state.
			tv.setTextColor(blendColors(tv.getTextColors().getDefaultColor(), highlightColor));
		}

		Drawable background = view.getBackground();

		if (background != null) {

			if (tintBackground && background instanceof ColorDrawable) {

				// ColorDrawable.getColor needs API 11; on older versions a ColorDrawable
				// background stays untinted when tintBackground is set.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

					ColorDrawable cd = (ColorDrawable) view.getBackground();
					// Keep the original background so it can be restored later.
					view.setTag(-1001, cd);
					int bgColor = cd.getColor();
					// Blending a fully transparent color would leave it transparent, so the
					// background is replaced by the highlight color itself.
					if (cd.getOpacity() == PixelFormat.TRANSPARENT) {
						view.setBackgroundColor(highlightColor);
					} else {
						bgColor = blendColors(bgColor, highlightColor);
						view.setBackgroundDrawable(new ColorDrawable(bgColor));
					}
				}

			} else {

				background.setColorFilter(colorFilter);
			}
		}

		if (pressedState) {
			view.setPressed(true);
		}
	}

	/**
	 * Removes color filters to un-highlight view.
	 * <p>
	 * Unbreak view visual properties.
	 */
	protected final void clearHighlight(View view) {

		if (view instanceof ImageView) {

			((ImageView) view).setColorFilter(null);

		} else if (view instanceof TextView) {

			TextView tv = (TextView) view;

			for (Drawable dw : tv.getCompoundDrawables())
				if (dw != null)
					dw.clearColorFilter();

			// When no colors are stored, the view was never highlighted as text, and its colors
			// are left as they are.
			ColorStateList origClrs = (ColorStateList) tv.getTag(-1000);

			if (origClrs != null) {
				tv.setTextColor(origClrs);
			}
		}

		Drawable background = view.getBackground();

		if (background != null) {

			if (tintBackground && background instanceof ColorDrawable) {
				// Restores the ColorDrawable saved on press. The tag is kept, so later clears
				// restore the same drawable again.
				if (view.getTag(-1001) != null) {
					view.setBackgroundDrawable((ColorDrawable) view.getTag(-1001));
				}
			} else {
				background.clearColorFilter();
				// Forces a redraw so the removed filter shows up.
				view.postInvalidate();
			}
		}

		if (pressedState) {
			view.setPressed(false);
		}
	}

	/**
	 * Color filters must be applied recursively for the press/highlight effect to work properly.
	 */
	private void applyHighlightRecursive(View view) {
		// Children are tinted before the group itself, through every level of nested groups.
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); ++i) {
				applyHighlightRecursive(vg.getChildAt(i));
			}
		}
		applyHighlight(view);
	}

	/**
	 * Clear color filters.
	 */
	private void clearHighlightRecursive(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); ++i) {
				clearHighlightRecursive(vg.getChildAt(i));
			}
		}
		clearHighlight(view);
	}
	
	private int blendColors(int color1, int color2) {
		// Each channel is reduced by how far the highlight's channel is below 255. With the
		// default 0x88, a white text color becomes 0xFF888888, an alpha of 255 stays unchanged,
		// and a channel value of 100 clamps to 0.
		int r = blendChannel(Color.red(color1), Color.red(color2));
		int g = blendChannel(Color.green(color1), Color.green(color2));
		int b = blendChannel(Color.blue(color1), Color.blue(color2));
		int a = blendChannel(Color.alpha(color1), Color.alpha(color2));
		return Color.argb(a, r, g, b);
	}
	
	private static int blendChannel(int color1, int color2) {
		return Math.max(color1 - (255 - color2), 0);
	}

}
