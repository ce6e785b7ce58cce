/*
 * Builds the content of a styled alert dialog from an inflated layout: inflation looks up the
 * title, message, icon and four buttons and hides every button. Callers set text, icon and button
 * listeners, then call attachDialog, which installs a touch handler and shows the button for each
 * listener set so far. Each handler reads its listener and the dialog at release time and passes
 * the dialog on. dismiss clears the listeners and the dialog, so handlers still set on the buttons
 * then do nothing.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.funnetworks.ui.touch.PressHighlighter;
import com.ixtenix.funnetworks.util.ThreadUtil;

public class O7AlertDialogView extends RelativeLayout implements DialogContent {

    protected LinearLayout mainLayout;
    protected TextView title;
    protected View separatorLine;
    protected TextView message;
    protected ImageView messageIcon;
    protected Button buttonPositive;
    protected Button buttonNeutral;
    protected Button buttonNegative;
    protected ImageView buttonClose;
    protected Typeface customFont;

    private OnPositiveButtonListener positiveListener;
    private OnNeutralButtonListener neutralListener;
    private OnNegativeButtonListener negativeListener;
    private OnCloseButtonListener closeListener;
    boolean listenersAttached = false;

    /**
     * Dialog handed to every button callback; null before attachDialog and after dismiss.
     */
    private Dialog dialog;

    public O7AlertDialogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public O7AlertDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public O7AlertDialogView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mainLayout = (LinearLayout) findViewById(AppResources.Id.o7DialogMainLayout);
        title = (TextView) findViewById(AppResources.Id.o7DialogTitle);
        message = (TextView) findViewById(AppResources.Id.o7DialogMessage);
        messageIcon = (ImageView) findViewById(AppResources.Id.o7DialogMessageIcon);
        separatorLine = findViewById(AppResources.Id.o7DialogSeparatorLine);
        buttonPositive = (Button) findViewById(AppResources.Id.o7DialogButtonPositive);
        buttonNeutral = (Button) findViewById(AppResources.Id.o7DialogButtonNeutral);
        buttonNegative = (Button) findViewById(AppResources.Id.o7DialogButtonNegative);
        buttonClose = (ImageView) findViewById(AppResources.Id.o7DialogButtonClose);

        // Buttons start hidden, and attachDialog shows only those that have a listener.
        buttonPositive.setVisibility(GONE);
        // The label from the layout is upper-cased once here; text set later through the button
        // getters is not changed.
        buttonPositive.setText(buttonPositive.getText().toString().toUpperCase());

        buttonNeutral.setVisibility(GONE);
        buttonNeutral.setText(buttonNeutral.getText().toString().toUpperCase());

        buttonNegative.setVisibility(GONE);
        buttonNegative.setText(buttonNegative.getText().toString().toUpperCase());

        buttonClose.setVisibility(GONE);

        // Layout preview shows placeholder text and two buttons and loads no font, so the typeface
        // block below does nothing there.
        if(isInEditMode())
        {
            setTitle("TTitle");
            setMessage("MMessage");

            buttonNeutral.setVisibility(VISIBLE);
            buttonClose.setVisibility(VISIBLE);
        }
        else
        {
            // These calls go through the overridable setters, so a subclass override runs here; at
            // runtime title and message start hidden until text is supplied.
            setTitle(null);
            setMessage(null);

            /* load custom font */
            customFont = ThreadUtil
                    .loadTypeface(
                            getContext()
                                    .getString(
                                            AppResources.String.O7DialogPathToCustomFont),
                            getContext().getAssets());
        }

        // When no font was obtained, the layout's typefaces stay; the message keeps its layout
        // typeface in every case.
        if (customFont != null) {
            title.setTypeface(customFont);
            buttonPositive.setTypeface(customFont);
            buttonNeutral.setTypeface(customFont);
            buttonNegative.setTypeface(customFont);
        }
    }

    /**
     * Caps the width at the main layout's background image width, so the dialog can be narrower
     * but never wider; the main layout needs a background. For example, a 600 px background inside
     * a 1080 px wide parent measures at most 600 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(mainLayout.getBackground().getIntrinsicWidth(),
                MeasureSpec.AT_MOST), heightMeasureSpec);
    }

    @Override
    public void cancel() {
    }

    /**
     * Drops every listener and the dialog reference; button visibility and touch handlers stay as
     * they were, and those handlers now find null and do nothing.
     */
    @Override
    public void dismiss() {
        positiveListener = null;
        neutralListener = null;
        negativeListener = null;
        closeListener = null;
        dialog = null;
        listenersAttached = false;
    }

    @Override
    public View getDialogView() {
        return this;
    }

    /**
     * Must follow the listener setters: a listener set after this call gets no handler and its
     * button stays hidden, unless an earlier call already attached one.
     */
    public final void attachDialog(Dialog dlg) {
        dialog = dlg;

        if (positiveListener != null) {
            buttonPositive.setOnTouchListener(new PressHighlighter(true) {

                @Override
                public final void onRelease(View v, MotionEvent event) {
                    super.onRelease(v, event);

                    // Reads the field rather than a captured copy, so a listener replaced or
                    // cleared after attachment takes effect here.
                    if ((positiveListener != null) && (dialog != null)) {
                        positiveListener.onClick(dialog);
                    }
                }
            });
            buttonPositive.setVisibility(VISIBLE);
        }

        if (neutralListener != null) {
            buttonNeutral.setOnTouchListener(new PressHighlighter(true) {

                @Override
                public final void onRelease(View v, MotionEvent event) {
                    super.onRelease(v, event);

                    if ((neutralListener != null) && (dialog != null)) {
                        neutralListener.onClick(dialog);
                    }
                }
            });
            buttonNeutral.setVisibility(VISIBLE);
        }

        if (negativeListener != null) {
            buttonNegative.setOnTouchListener(new PressHighlighter(true) {

                @Override
                public final void onRelease(View v, MotionEvent event) {
                    super.onRelease(v, event);

                    if ((negativeListener != null) && (dialog != null)) {
                        negativeListener.onClick(dialog);
                    }
                }
            });
            buttonNegative.setVisibility(VISIBLE);
        }

        if (closeListener != null) {
            buttonClose.setOnTouchListener(new PressHighlighter() {

                @Override
                public final void onRelease(View v, MotionEvent event) {
                    super.onRelease(v, event);

                    if ((closeListener != null) && (dialog != null)) {
                        closeListener.onClick(dialog);
                    }
                }
            });
            buttonClose.setVisibility(VISIBLE);
        }
        listenersAttached = true;
    }

    public void setTitle(int resourceId) {
        setTitle(getResources().getText(resourceId));
    }

    /**
     * A null title hides both the title and the separator line and non-null shows both; an empty
     * string counts as a title and is shown.
     */
    public void setTitle(CharSequence title) {
        this.title.setText(title);
        if (title != null) {
            this.title.setVisibility(VISIBLE);
            separatorLine.setVisibility(VISIBLE);
        } else {
            this.title.setVisibility(GONE);
            separatorLine.setVisibility(GONE);
        }
    }

    public void setMessage(int resourceId) {
        setMessage(getResources().getText(resourceId));
    }

    /**
     * Null hides the message view; any non-null text, including an empty one, shows it.
     */
    public void setMessage(CharSequence message) {
        this.message.setText(message);

        if (message != null) {
            this.message.setVisibility(VISIBLE);
        } else {
            this.message.setVisibility(GONE);
        }
    }

    /**
     * Looks the tag up as a drawable in the app's package; an unknown tag yields 0, which hides
     * the icon.
     */
    public void setIcon(String resourceTag) {
        setIcon(getResources().getIdentifier(resourceTag, "drawable", getContext().getPackageName()));
    }

    public void setIcon(int resourceId) {
        if (resourceId != 0) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Decodes only the image's size, not its pixels, just to derive the padding.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), resourceId, bounds);
            // Vertical padding is half the image height on screens denser than 1.0 and a quarter
            // otherwise; a 64 px tall icon gets 32 px above and below at density 2 and 16 px at
            // density 1.
            int paddingVertical = getResources().getDisplayMetrics().density > 1.0 ? bounds.outHeight / 2
                    : bounds.outHeight / 4;

            messageIcon.setImageDrawable(getResources().getDrawable(resourceId));
            messageIcon.setPadding(0, paddingVertical, 0, paddingVertical);
            messageIcon.setVisibility(VISIBLE);
        } else {
            messageIcon.setVisibility(GONE);
        }
    }

    public OnPositiveButtonListener getOnPositiveButtonListener() {
        return positiveListener;
    }

    /**
     * Takes effect on the button only through a later attachDialog.
     */
    public void setOnPositiveButtonListener(OnPositiveButtonListener listener) {
        this.positiveListener = listener;
    }

    public OnNeutralButtonListener getOnNeutralButtonListener() {
        return neutralListener;
    }

    public void setOnNeutralButtonListener(OnNeutralButtonListener listener) {
        this.neutralListener = listener;
    }

    public OnNegativeButtonListener getOnNegativeButtonListener() {
        return negativeListener;
    }

    public void setOnNegativeButtonListener(OnNegativeButtonListener listener) {
        this.negativeListener = listener;
    }

    public OnCloseButtonListener getOnCloseButtonListener() {
        return closeListener;
    }

    public void setOnCloseButtonListener(OnCloseButtonListener listener) {
        this.closeListener = listener;
    }

    public Button getButtonPositive() {
        return buttonPositive;
    }

    public Button getButtonNeutral() {
        return buttonNeutral;
    }

    public Button getButtonNegative() {
        return buttonNegative;
    }

    /**
     * Each of the four listener types receives the dialog that attachDialog stored.
     */
    public interface OnPositiveButtonListener {

        void onClick(Dialog dialog);
    }

    public interface OnNeutralButtonListener {

        void onClick(Dialog dialog);
    }

    public interface OnNegativeButtonListener {

        void onClick(Dialog dialog);
    }

    public interface OnCloseButtonListener {

        void onClick(Dialog dialog);
    }
}
