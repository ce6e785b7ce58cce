package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import org.springframework.util.Assert;

/**
 * Text view that auto adjusts text size to fit within the view.
 * 
 * If edit text is too high, and you explicitly set it's height, then set
 * minimum lines to 1.
 */
public class AutoResizeEditText extends EditText {
	/**
	 * Set when the view size changes and cleared after a resize with text; onLayout resizes while
	 * it is set.
	 */
	private boolean needsResize;

	private float minTextSize;
	private float maxTextSize;

	private float lineSpacingMultiplier;
	private float lineSpacingExtra;

	public AutoResizeEditText(final Context context) {
		super(context);

		needsResize = false;

		// minTextSize and maxTextSize are in pixels, matching getTextSize and the COMPLEX_UNIT_PX
		// used in autoResize.
		minTextSize = 1;
		// default is max float, which is no cap on text
		// we could return getTextSize() as max, but using constant is more robust in case field is reused as spannable
		maxTextSize = Float.MAX_VALUE;

		lineSpacingMultiplier = 1.0f;
		lineSpacingExtra = 0.0f;
		
		addTextWatcher();
	}

	public AutoResizeEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		needsResize = false;

		minTextSize = 1;
		maxTextSize = Float.MAX_VALUE;

		lineSpacingMultiplier = getLineSpacingMultiplier();
		lineSpacingExtra = getLineSpacingExtra();
		
		addTextWatcher();
	}

	public AutoResizeEditText(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		needsResize = false;

		minTextSize = 1;
		maxTextSize = Float.MAX_VALUE;

		lineSpacingMultiplier = getLineSpacingMultiplier();
		lineSpacingExtra = getLineSpacingExtra();
		
		addTextWatcher();
	}
	
	/**
	 * EditText does not report content size changes like TextView,
	 * so the text is resized after every text change.
	 */
	private void addTextWatcher() {
		this.addTextChangedListener(new TextWatcher() {
			@Override
			public final void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public final void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public final void afterTextChanged(Editable s) {
				autoResize();
			}
			
		});
	}
	
	/**
	 * Only marks the change; the resize runs in the next onLayout, when getWidth and getHeight
	 * already hold the new size.
	 */
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		// Width or height changed
		if(w != oldw || h != oldh) {
			needsResize = true;
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		// Runs before super.onLayout, so that layout pass already uses the adjusted text size.
		if(changed || needsResize) {
			autoResize();
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Resizes the text size to fit the height.
	 */
	public final void autoResize() {
		String sourceText = getText().toString();
		
		// View must have plain text
		if(sourceText.length() == 0) {
			// no text, just return (otherwise placeholder gets resized)
			return;
		}

		// Number of px target view can take (size of sourceText is unknown at this point)
		final int targetWidth = Math.max(0, getWidth() - (getPaddingLeft() + getPaddingRight()));
		final int targetHeight = getHeight();

		float textSize = getTextSize();

		// try different text sizes until one is just too big. See if it is smaller than target space.
		// adjust height because we don't know how many lines it will take
		// TODO: this does not work for all EditText inputs types, especially ones that wrap lines
		final int textAreaHeight = targetHeight - (getPaddingTop() + getPaddingBottom());
		
		final int textHeight = measureTextHeight(textSize, targetWidth, sourceText);
		
		if(textHeight != textAreaHeight) {
			// The direction is fixed once: grow by 1 px while the text fits, or shrink by 1 px
			// until it fits. Example: size 20 measuring 30 px in a 50 px target grows 21, 22, ...
			// and stops one below the first size taller than 50.
			final boolean smallerThanMax = (textHeight < textAreaHeight);
	
			// increase / (legacy) decrease from current textSize
			do {
				// Each step builds a new StaticLayout, so the cost grows with the distance from
				// the current size.
				textSize += (smallerThanMax ? 1 : -1);				
	
				if(smallerThanMax) {
					// reached max=min?
					if(textSize > maxTextSize) {
						textSize = maxTextSize;
						break;
					}
	
					// increase until TextView fits
					if(measureTextHeight(textSize, targetWidth, sourceText) > textAreaHeight) {
						// we over-reached, go 1 down, break
						textSize--;
						break;
					}
				} else {
					// reached min=max?
					if(textSize <= minTextSize) {
						// Checked before measuring, so the size never goes below minTextSize even
						// if the text still overflows there.
						textSize = minTextSize;
						break;
					}
	
					// decrease until TextView fits
					if(measureTextHeight(textSize, targetWidth, sourceText) <= textAreaHeight) {
						// break if fits within the target height
						break;
					}
				}
			} while(true);
		} else if(textSize >= maxTextSize) {
			// An exact fit keeps the current size, only clamped into the min/max range.
			textSize = maxTextSize;
		} else if(textSize <= minTextSize) {
			textSize = minTextSize;
		}

		// Set the new text size
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// Reached only with non-empty text; the early return above leaves a pending resize for the
		// next layout.
		needsResize = false;
	}

	/**
	 * Set the text size of the text paint object and use a static layout to
	 * render text off screen before measuring.
	 * 
	 * @return Height of resulting text layout.
	 */
	private int measureTextHeight(final float textSize, final int targetWidth, final CharSequence source) {
		// A copy of the view's paint, so changing its size here does not change the size the view
		// draws with.
		final TextPaint textPaint = new TextPaint(getPaint());
		textPaint.setTextSize(textSize);
		
		// Uses the spacing stored by setLineSpacing, so the measured height follows the view's
		// line spacing; includepad true adds font padding.
		final StaticLayout staticLayout = new StaticLayout(source, textPaint, targetWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
		return staticLayout.getHeight();
	}

	/**
	 * Original {@link TextView#setLineSpacing(float, float)} does not store the
	 * multiplier and extra set and is needed to recalculate the staticLayout.
	 */
	@Override
	public void setLineSpacing(final float extra, final float multiplier) {
		super.setLineSpacing(extra, multiplier);

		lineSpacingMultiplier = multiplier;
		lineSpacingExtra = extra;
	}

	/**
	 * Set the lower text size limit and invalidate the view.
	 * 
	 * @param minTextSize - any value > 0
	 */
	public void setMinTextSize(final float minTextSize) {
		// Assert.state throws IllegalStateException; a minimum above the current maximum is
		// rejected.
		Assert.state(minTextSize > 0, "minTextSize must be > 0");
		Assert.state(minTextSize <= maxTextSize, "minTextSize must be <= max text size");
		
		this.minTextSize = minTextSize;
		// Layout is requested only when the current size is below the new minimum; otherwise the
		// bound applies at the next resize.
		if (getTextSize() < minTextSize) {
			requestLayout();
			invalidate();
		}
	}

	public float getMinTextSize() {
		return minTextSize;
	}

	/**
	 * Set the upper text size limit and invalidate the view.
	 * 
	 * @param maxTextSize - any value >= minTextSize
	 */
	public void setMaxTextSize(final float maxTextSize) {
		// Must be at least minTextSize, or IllegalStateException is thrown.
		Assert.state(maxTextSize >= minTextSize, "maxTextSize must be >= min text size");
		
		this.maxTextSize = maxTextSize;
		// Layout is requested only when the current size exceeds the new maximum.
		if (getTextSize() > this.maxTextSize) {
			requestLayout();
			invalidate();
		}
	}

	public float getMaxTextSize() {
		return maxTextSize;
	}
}
