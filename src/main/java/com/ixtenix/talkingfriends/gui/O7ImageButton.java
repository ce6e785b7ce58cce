package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixtenix.funnetworks.util.ThreadUtil;

/**
 * Special TextView that can also show compound drawable.
 * 
 * O7's button that has background drawable; its measured size is limited
 * to the size of the background.
 */
public class O7ImageButton extends TextView {

	public O7ImageButton(Context context) {
		super(context);
	}

	public O7ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public O7ImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		if (isInEditMode()) {
			// Placeholder text for the layout editor only.
			setText("A very long string not for single line button");
		}

	}

	/**
	 * A background drawable is required; with none, getBackground() returns null and this throws.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		/**
		 * We limit widths, heights here - in case text is too long, text is still measured for entire size
		 */
		int width = Math.min(this.getBackground().getIntrinsicWidth(),
				MeasureSpec.getSize(widthMeasureSpec));
		// Height ignores the parent's spec and caps at the background's intrinsic height; width
		// takes the smaller of background and parent. Example: a 200 px background in a 150 px
		// parent gives AT_MOST 150.
		int height = this.getBackground().getIntrinsicHeight();
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}

	/**
	 * Render text on the view
	 * 
	 * @param text
	 *            Text to render
	 * @param drawable
	 *            Drawable shown left of the text
	 */
	public final void setTextAndDrawable(CharSequence text, Drawable drawable) {
		setText(text);
		// setCompoundDrawables needs bounds already set, so they are assigned first; drawable must
		// be non-null.
		drawable.setBounds(ThreadUtil.getBounds(this.getBackground()));
		setCompoundDrawables(drawable, null, null, null);
	}
}
