/*
 * Builds a parental gate dialog: the user enters a three-digit code by tapping digit buttons, and
 * the view checks it against correctCode. Inflation looks up the displayed and entered digit
 * views, the clear and close controls and two button containers, then empties the entry.
 * setupButtons wires each digit button; completing the entry disables the clear and close
 * controls, computes passed and posts InputFinishedRunnable, which half a second later hands the
 * result and dialog to the input-finished listener. ResetInputTouchListener and CloseTouchListener
 * act through this view's package-private fields.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.funnetworks.ui.touch.PressHighlighter;
import com.ixtenix.funnetworks.util.ThreadUtil;

public class O7ParentalGateDialogView extends RelativeLayout implements DialogContent {

    private LinearLayout mainLayout;
    private TextView titleView;
    TextView firstShowNumber;
    TextView secondShowNumber;
    TextView thirdShowNumber;
    private TextView firstInputNumber;
    private TextView secondInputNumber;
    private TextView thirdInputNumber;
    ImageView clearButton;
    ViewGroup buttonsLayout1;
    ViewGroup buttonsLayout2;
    ImageView closeButton;
    private Typeface customFont;
    OnCloseButtonListener closeListener;
    OnInputFinishedListener inputFinishedListener;

    /**
     * Handed to the callbacks; dismiss nulls it, which suppresses a callback still pending.
     */
    Dialog dialog;

    /**
     * Digit i is compared with enteredCode[i], and its length sets how many positions are checked.
     */
    int[] correctCode = new int[3];
    private int[] enteredCode = new int[3];

    boolean finished = false;
    /**
     * Null until an entry completes, then the result of the latest comparison.
     */
    Boolean passed = null;

    public O7ParentalGateDialogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public O7ParentalGateDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public O7ParentalGateDialogView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mainLayout = (LinearLayout) findViewById(AppResources.Id.o7DialogMainLayout);
        titleView = (TextView) findViewById(AppResources.Id.o7DialogParentalTitle);

        firstShowNumber = (TextView) findViewById(AppResources.Id.o7DialogParentNumberShowFirst);
        secondShowNumber = (TextView) findViewById(AppResources.Id.o7DialogParentNumberShowSecond);
        thirdShowNumber = (TextView) findViewById(AppResources.Id.o7DialogParentNumberShowThird);

        firstInputNumber = (TextView) findViewById(AppResources.Id.o7DialogParentNumberInputFirst);
        secondInputNumber = (TextView) findViewById(AppResources.Id.o7DialogParentNumberInputSecond);
        thirdInputNumber = (TextView) findViewById(AppResources.Id.o7DialogParentNumberInputThird);

        clearButton = (ImageView) findViewById(AppResources.Id.o7DialogParentNumberInputClear);

        buttonsLayout1 = (ViewGroup) findViewById(AppResources.Id.o7DialogParentButtonsLayout1);
        buttonsLayout2 = (ViewGroup) findViewById(AppResources.Id.o7DialogParentButtonsLayout2);

        closeButton = (ImageView) findViewById(AppResources.Id.o7DialogButtonClose);

        // resetInput here needs clearButton and the entry views found above; in layout preview the
        // entry and the font are left untouched.
        if (!isInEditMode()) {
            /* set initial */
            resetInput();

            /* load custom font */
            customFont = ThreadUtil
                    .loadTypeface(
                            getContext()
                                    .getString(
                                            AppResources.String.O7DialogPathToCustomFont),
                            getContext().getAssets());
        }


        if(customFont != null)
        {
            titleView.setTypeface(customFont);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(mainLayout.getBackground().getIntrinsicWidth(),
                        MeasureSpec.AT_MOST), heightMeasureSpec);
    }

    @Override
    public void cancel() {
    }

    @Override
    public void dismiss() {
        dialog = null;
    }

    @Override
    public View getDialogView() {
        return this;
    }

    /**
     * Only direct Button children are wired, and each needs a background and a label that parses
     * as an integer, or parseInt throws on release.
     */
    void setupButtons(ViewGroup buttonContainer) {
        for (int i = 0; i < buttonContainer.getChildCount(); i++) {
            if (buttonContainer.getChildAt(i) instanceof Button) {

                final Button button = (Button) buttonContainer.getChildAt(i);
                Bitmap bitmap = null;

                Drawable backgroundDrawable = button.getBackground();

                // Other drawables are drawn once into a bitmap at their intrinsic size, so every
                // button ends up with a BitmapDrawable background; a size of 0 or less, as a plain
                // color drawable reports, becomes 1 so createBitmap gets valid dimensions.
                if (backgroundDrawable instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
                } else {
                    int width = backgroundDrawable.getIntrinsicWidth();
                    int height = backgroundDrawable.getIntrinsicHeight();

                    width = width > 0 ? width : 1;
                    height = height > 0 ? height : 1;

                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    backgroundDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    backgroundDrawable.draw(canvas);
                }
                backgroundDrawable = new BitmapDrawable(getResources(), bitmap);
                button.setBackgroundDrawable(backgroundDrawable);

                button.setOnTouchListener(new PressHighlighter() {

                    @Override
                    public final void onRelease(View v, MotionEvent event) {
                        super.onRelease(v, event);

                        // The digit comes from the button's label, so a label of "7" enters 7.
                        String s = ((Button) v).getText().toString();
                        int number = Integer.parseInt(s);

                        // Shown after any digit so a partial entry can be cleared.
                        clearButton.setVisibility(View.VISIBLE);

                        /* fill the next empty digit; once the first two are set, finish and compare */
                        if (firstInputNumber.getText() == null
                                || firstInputNumber.getText().equals("")) {
                            enteredCode[0] = number;
                            firstInputNumber.setText("" + number);
                        } else if (secondInputNumber.getText() == null
                                || secondInputNumber.getText().equals("")) {
                            enteredCode[1] = number;
                            secondInputNumber.setText("" + number);
                        } else {
                            if (thirdInputNumber.getText() == null
                                    || thirdInputNumber.getText().equals("")) {
                                enteredCode[2] = number;
                                thirdInputNumber.setText("" + number);
                            }

                            // Disabled so ResetInputTouchListener, which checks isEnabled, can no
                            // longer wipe the finished entry.
                            clearButton.setEnabled(false);
                            clearButton.setVisibility(View.INVISIBLE);

                            // Clearing the listener and detaching the handler stop the close
                            // control from acting during the delay below.
                            closeListener = null;
                            closeButton.setClickable(false);
                            closeButton.setOnTouchListener(null);

                            // Starts true and ANDs in each position: correctCode {3,7,1} against
                            // entered {3,7,2} gives true, true, then false, so passed ends false.
                            passed = true;

                            for (int i = 0; i < correctCode.length; i++) {
                                passed = passed & (correctCode[i] == enteredCode[i]);
                            }

                            // The 500 ms delay lets the last digit show before the listener is
                            // told; the runnable reads passed and dialog only when it runs.
                            O7ParentalGateDialogView.this.postDelayed(new InputFinishedRunnable(O7ParentalGateDialogView.this), 500);
                        }
                    }
                });
            }
        }
    }

    /**
     * Empties the three entry views and hides the clear button; enteredCode keeps its old values,
     * which later taps overwrite in order.
     */
    final void resetInput() {
        clearButton.setVisibility(View.INVISIBLE);
        firstInputNumber.setText(null);
        secondInputNumber.setText(null);
        thirdInputNumber.setText(null);
    }

    public OnCloseButtonListener getOnCloseButtonListener() {
        return closeListener;
    }

    /**
     * setupButtons' handler clears this once an entry completes.
     */
    public void setOnCloseButtonListener(OnCloseButtonListener listener) {
        this.closeListener = listener;
    }

    public void setOnInputFinishedListener(OnInputFinishedListener inputFinishedListener) {
        this.inputFinishedListener = inputFinishedListener;
    }

    public Boolean getPassed() {
        return passed;
    }

    /**
     * Receives the dialog and whether every entered digit matched.
     */
    public interface OnInputFinishedListener {
        void onInputFinished(Dialog dialog, boolean inputPassed);
    }

    public interface OnCloseButtonListener {
        void onClick(Dialog dialog);
    }
}
