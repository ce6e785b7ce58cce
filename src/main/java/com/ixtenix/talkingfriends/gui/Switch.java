package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import com.ixtenix.talkingfriends.AppResources;

/**
 * A Switch is a two-state toggle switch widget that can select between two
 * options. The user may drag the "thumb" back and forth to choose the selected option,
 * or simply tap to toggle as if it were a checkbox. The text displayed with the thumb can be
 * modified using {@link #setTextOn(CharSequence) setTextOn(CharSequence)} and
 * {@link #setTextOff(CharSequence) setTextOff(CharSequence)}.
 *
 * Use {@link android.widget.CompoundButton#isChecked()} in order to retrieve the
 * current state of the switch widget.
 */
public class Switch extends CompoundButton {
    private int thumbWidth;

    private Drawable trackDrawable;
    private Drawable thumbDrawable;

    private CharSequence textOn;
    private CharSequence textOff;

    private Layout textOffLayout;
    private Layout textOnLayout;

    private int switchHeight;
    private int switchWidth;
    private int thumbTextPadding;
    private int switchPadding;

    private int switchMinWidth;

    private float thumbPosition;

    private int touchMode;
    private float touchX;
    private float touchY;

    private ColorStateList textColors;

    private final VelocityTracker velocityTracker = VelocityTracker.obtain();
    private final int touchSlop;
    private final int minFlingVelocity;

    private final Rect tempPadding = new Rect();

    private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
    };

    private int switchLeft;
    private int switchTop;
    private int switchRight;
    private int switchBottom;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public Switch(Context context) {
        this(context, null);
    }

    public Switch(Context context, AttributeSet attrs) {
        this(context, attrs, AppResources.Attr.switchStyle);
    }

    public Switch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        textPaint.density = getResources().getDisplayMetrics().density;

        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.Switch, defStyle, 0);
        thumbDrawable = a.getDrawable(AppResources.Styleable.Switch_thumb);
        trackDrawable = a.getDrawable(AppResources.Styleable.Switch_track);
        textOn = a.getText(AppResources.Styleable.Switch_textOn);
        textOff = a.getText(AppResources.Styleable.Switch_textOff);
        switchMinWidth = a.getDimensionPixelSize(AppResources.Styleable.Switch_switchMinWidth, 0);
        thumbTextPadding = a.getDimensionPixelSize(AppResources.Styleable.Switch_thumbTextPadding, 0);
        switchPadding = a.getDimensionPixelSize(AppResources.Styleable.Switch_switchPadding, 0);

        final int appearance = a.getResourceId(AppResources.Styleable.Switch_switchTextAppearance, 0);
        if (appearance != 0) {
            setSwitchTextAppearance(context, appearance);
        }
        a.recycle();

        final ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        // The super constructor may set the checked state before the drawables above exist. This
        // re-applies the drawable state and thumb position now that they are loaded.
        refreshDrawableState();
        setChecked(isChecked());
    }

    /**
     * Sets the switch text color, size, style, color, and typeface.
     */
    public void setSwitchTextAppearance(Context context, int resid) {
        TypedArray appearance =
                context.obtainStyledAttributes(resid, AppResources.Styleable.Android);

        ColorStateList colors;
        int ts;

        colors = appearance.getColorStateList(AppResources.Styleable.Android_android_textColor);
        if (colors != null) {
            textColors = colors;
        } else {
            // If no color set, use the standard color as the text color.
            textColors = getTextColors();
        }

        // A size of 0 means the appearance gives none, and the current paint size is kept.
        ts = appearance.getDimensionPixelSize(AppResources.Styleable.Android_android_textSize, 0);
        if (ts != 0) {
            if (ts != textPaint.getTextSize()) {
                textPaint.setTextSize(ts);
                requestLayout();
            }
        }

        int typefaceIndex, styleIndex;
        typefaceIndex = appearance.getInt(AppResources.Styleable.Android_android_typeface, -1);
        styleIndex = appearance.getInt(AppResources.Styleable.Android_android_textStyle, -1);
        
        // An unknown or missing typeface index leaves tf null, so the default typeface for the
        // style is used.
        Typeface tf = null;
        switch (typefaceIndex) {
	        case SANS:
	            tf = Typeface.SANS_SERIF;
	            break;
	
	        case SERIF:
	            tf = Typeface.SERIF;
	            break;
	
	        case MONOSPACE:
	            tf = Typeface.MONOSPACE;
	            break;
        }

        setSwitchTypeface(tf, styleIndex);
        appearance.recycle();
    }

	private static final int SANS = 1;
	private static final int SERIF = 2;
	private static final int MONOSPACE = 3;

    /**
     * Sets the typeface and style in which the text should be displayed on the 
     * switch, and turns on the fake bold and italic bits in the Paint if the 
     * Typeface that you provided does not have all the bits in the 
     * style that you specified. 
     */
    public void setSwitchTypeface(Typeface tf, int style) {
        if (style > 0) {
            Typeface typeface;
            if (tf == null) {
                typeface = Typeface.defaultFromStyle(style);
            } else {
                typeface = Typeface.create(tf, style);
            }

            setSwitchTypeface(typeface);
            // now compute what (if any) algorithmic styling is needed
            int typefaceStyle = typeface != null ? typeface.getStyle() : 0;
            // Keeps only the requested style bits the typeface lacks. Asking BOLD|ITALIC (3) of a
            // typeface that is only BOLD (1) gives 2, so italic is faked with a skew and bold is
            // not.
            int need = style & ~typefaceStyle;
            textPaint.setFakeBoldText((need & Typeface.BOLD) != 0);
            textPaint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
        } else {
            textPaint.setFakeBoldText(false);
            textPaint.setTextSkewX(0);
            setSwitchTypeface(tf);
        }
    }

    /**
     * Sets the typeface in which the text should be displayed on the switch.
     * Note that not all Typeface families actually have bold and italic
     * variants, so you may need to use
     * {@link #setSwitchTypeface(Typeface, int)} to get the appearance
     * that you actually want.
     */
    public void setSwitchTypeface(Typeface tf) {
        if (textPaint.getTypeface() != tf) {
            textPaint.setTypeface(tf);

            requestLayout();
            invalidate();
        }
    }

    /**
     * Returns the text displayed when the button is in the checked state.
     */
    public CharSequence getTextOn() {
        return textOn;
    }

    /**
     * Sets the text displayed when the button is in the checked state.
     */
    public void setTextOn(CharSequence textOn) {
        this.textOn = textOn;
        textOnLayout = null;
        requestLayout();
    }

    /**
     * Returns the text displayed when the button is not in the checked state.
     */
    public CharSequence getTextOff() {
        return textOff;
    }

    /**
     * Sets the text displayed when the button is not in the checked state.
     */
    public void setTextOff(CharSequence textOff) {
        this.textOff = textOff;
        textOffLayout = null;
        requestLayout();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (textOnLayout == null) {
            textOnLayout = createLayout(textOn);
        }
        if (textOffLayout == null) {
            textOffLayout = createLayout(textOff);
        }

        trackDrawable.getPadding(tempPadding);

        // Adjust left and right padding to ensure there's enough room for the
        // thumb's padding (when present).
        int maxTextWidth = Math.max(textOnLayout.getWidth(), textOffLayout.getWidth());
        // The track holds two text widths, four paddings and the track's own padding. With a
        // widest text of 40, padding 5 and track padding 3+3, that is 80+20+6 = 106, raised to
        // switchMinWidth if that is larger.
        final int switchWidth = Math.max(switchMinWidth,
                maxTextWidth * 2 + thumbTextPadding * 4 + tempPadding.left + tempPadding.right);

        final int switchHeight = trackDrawable.getIntrinsicHeight();

        // The thumb spans the widest label plus padding on both sides. For the numbers above,
        // 40+10 = 50.
        thumbWidth = maxTextWidth + thumbTextPadding * 2;

        this.switchWidth = switchWidth;
        this.switchHeight = switchHeight;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The height is grown to the track's intrinsic height, but never shrunk.
        if (getMeasuredHeight() < switchHeight) {
            setMeasuredDimension(getMeasuredWidth(), switchHeight);
        }
    }

    private Layout createLayout(CharSequence text) {
        return new StaticLayout(text, textPaint,
                (int) Math.ceil(Layout.getDesiredWidth(text, textPaint)),
                Layout.Alignment.ALIGN_NORMAL, 1.f, 0, true);
    }

    private static final int TOUCH_MODE_IDLE = 0;
    private static final int TOUCH_MODE_DOWN = 1;
    private static final int TOUCH_MODE_DRAGGING = 2;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        velocityTracker.addMovement(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                final float y = ev.getY();

                if (isEnabled()) {
                    thumbDrawable.getPadding(tempPadding);
                    final int thumbLeft = switchLeft + (int) (thumbPosition + 0.5f);
                    final int left = thumbLeft - touchSlop;
                    final int right = left + thumbWidth + tempPadding.left + tempPadding.right
                            + touchSlop;
                    final int top = switchTop - touchSlop;
                    final int bottom = switchBottom + touchSlop;
                    // A press counts as grabbing the thumb only inside the thumb's area, including
                    // the thumb drawable's padding, widened by the touch slop. Presses elsewhere
                    // stay in idle mode and fall through to CompoundButton.
                    if (x > left && x < right && y > top && y < bottom) {
                        touchMode = TOUCH_MODE_DOWN;
                        touchX = x;
                        touchY = y;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                switch (touchMode) {
                    case TOUCH_MODE_IDLE:
                        // Didn't target the thumb, treat normally.
                        break;

                    case TOUCH_MODE_DOWN: {
                        final float x = ev.getX();
                        final float y = ev.getY();
                        // Dragging starts once the finger moves past the slop on either axis. The
                        // parent is then told not to intercept, so a scrolling container does not
                        // take the gesture.
                        if (Math.abs(x - touchX) > touchSlop || Math.abs(y - touchY) > touchSlop) {
                            touchMode = TOUCH_MODE_DRAGGING;
                            getParent().requestDisallowInterceptTouchEvent(true);
                            touchX = x;
                            touchY = y;
                            return true;
                        }
                        break;
                    }

                    case TOUCH_MODE_DRAGGING: {
                        final float x = ev.getX();
                        final float dx = x - touchX + thumbPosition;
                        // Clamped to [0, scroll range]. touchX advances only when the thumb
                        // actually moves, so motion past an end must be undone before the thumb
                        // comes back.
                        final float newPos = Math.max(0, Math.min(dx, getThumbScrollRange()));
                        if (newPos != thumbPosition) {
                            thumbPosition = newPos;
                            touchX = x;
                            invalidate();
                        }
                        return true;
                    }
                }
                break;
            }
            
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (touchMode == TOUCH_MODE_DRAGGING) {
                    touchMode = TOUCH_MODE_IDLE;
                    // Commit the change if the event is up and not canceled and the switch
                    // has not been disabled during the drag.
                    final boolean commitChange =
                            ev.getAction() == MotionEvent.ACTION_UP && isEnabled();

                    // ACTION_UP doesn't necessarily occur at the last coordinate
                    // where a MOVE event occurred. Simulate an event at the last
                    // known position.
                    MotionEvent event = MotionEvent.obtain(ev);
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(event);
                    event.recycle();

                    if (commitChange) {
                        // Velocity is in pixels per second. A fast enough horizontal fling decides
                        // the state by direction, with rightward meaning checked. Otherwise the
                        // halfway rule applies.
                        velocityTracker.computeCurrentVelocity(1000);
                        final float xVelocity = velocityTracker.getXVelocity();
                        if (Math.abs(xVelocity) > minFlingVelocity) {
                            setChecked(xVelocity > 0);
                        } else {
                            setChecked(getTargetCheckedState());
                        }
                    } else {
                        // Keep the current state.
                        setChecked(isChecked());
                    }
                    return true;
                }

                // Be sure to reset the touch mode.
                touchMode = TOUCH_MODE_IDLE;
                velocityTracker.clear();

                break;
            }
        }

        return super.onTouchEvent(ev);
    }

    private boolean getTargetCheckedState() {
        // Integer halving: with a range of 50, positions from 25 up count as checked. The drawn
        // label flips at the same point during a drag.
        return thumbPosition >= (getThumbScrollRange() / 2);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        // Moves the thumb to the matching end for the current range.
        thumbPosition = checked?
        		getThumbScrollRange(): 0;

        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Recomputed here because the scroll range depends on switchWidth, which is only known
        // after measuring.
        thumbPosition = isChecked()?
        		getThumbScrollRange(): 0;


        int switchRight = getWidth() - getPaddingRight();
        // The switch is right-aligned inside the right padding.
        int switchLeft = switchRight - switchWidth;

        int switchTop = 0;
        int switchBottom = 0;
        switch (getGravity()&Gravity.VERTICAL_GRAVITY_MASK) {
            // Any vertical gravity other than center or bottom lands here, at the top.
            default:
            case Gravity.TOP:
                switchTop = getPaddingTop();
                switchBottom = switchTop + switchHeight;
                break;

            case Gravity.CENTER_VERTICAL: 
                // With paddings 4 and 4, a height of 100 and a switch height of 30: (4+100-4)/2 -
                // 15 = 35, so the switch spans 35 to 65.
                switchTop = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2 -
                        switchHeight / 2;
                switchBottom = switchTop + switchHeight;
                break;

            case Gravity.BOTTOM:
                switchBottom = getHeight() - getPaddingBottom();
                switchTop = switchBottom - switchHeight;
                break;
        }

        this.switchLeft = switchLeft;
        this.switchTop = switchTop;
        this.switchBottom = switchBottom;
        this.switchRight = switchRight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int switchLeft = this.switchLeft;
        int switchTop = this.switchTop;
        int switchRight = this.switchRight;
        int switchBottom = this.switchBottom;

        trackDrawable.setBounds(switchLeft, switchTop, switchRight, switchBottom);
        trackDrawable.draw(canvas);

        canvas.save();

        trackDrawable.getPadding(tempPadding);
        int switchInnerLeft = switchLeft + tempPadding.left;
        int switchInnerTop = switchTop + tempPadding.top;
        int switchInnerRight = switchRight - tempPadding.right;
        int switchInnerBottom = switchBottom - tempPadding.bottom;

        // Relies on full-width thumb clipping the textOn/textOff.
        canvas.clipRect(switchInnerLeft, switchTop, switchInnerRight, switchBottom);

        thumbDrawable.getPadding(tempPadding);
        int thumbLeft = switchInnerLeft - tempPadding.left + (int) (thumbPosition + 0.5f);
        int thumbRight = switchInnerLeft + ((int) (thumbPosition + 0.5f)) + thumbWidth
                + tempPadding.right;
        thumbDrawable.setBounds(thumbLeft, switchTop, thumbRight, switchBottom);
        thumbDrawable.draw(canvas);

        if (textColors != null) {
            textPaint.setColor(textColors.getColorForState(getDrawableState(),
                    textColors.getDefaultColor()));
        }
        textPaint.drawableState = getDrawableState();
        
        Layout switchText = getTargetCheckedState() ? textOnLayout : textOffLayout;
        // The label of the state the thumb is nearer to is centred on the thumb and on the track's
        // inner height.
        canvas.translate((thumbLeft + thumbRight) / 2 - switchText.getWidth() / 2,
                (switchInnerTop + switchInnerBottom) / 2 - switchText.getHeight() / 2);
        switchText.draw(canvas);

        canvas.restore();
    }

    @Override
    public int getCompoundPaddingRight() {
        // Reserves the switch's width on the right so the button text does not run under it. The
        // extra gap is added only when there is text.
        int padding = super.getCompoundPaddingRight() + switchWidth;
        if (!TextUtils.isEmpty(getText())) {
            padding += switchPadding;
        }
        return padding;
    }

    private int getThumbScrollRange() {
        // Guards calls made through setChecked from the super constructor, which run before
        // trackDrawable is assigned.
        if (trackDrawable == null) {
            return 0;
        }
        trackDrawable.getPadding(tempPadding);
        // With switchWidth 106, thumbWidth 50 and track padding 3+3, the thumb can travel 106-50-6
        // = 50 px.
        return switchWidth - thumbWidth - tempPadding.left - tempPadding.right;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        final int[] myDrawableState = getDrawableState();

        // Set the state of the Drawable
        // Drawable may be null when checked state is set from XML, from super constructor
        if (thumbDrawable != null) {
            thumbDrawable.setState(myDrawableState);
        }
        if (trackDrawable != null) {
            trackDrawable.setState(myDrawableState);
        }

        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Needed so the thumb and track drawables' invalidation and animation callbacks are
        // accepted by this view.
        return super.verifyDrawable(who) || (who == thumbDrawable) || (who == trackDrawable);
    }
}
