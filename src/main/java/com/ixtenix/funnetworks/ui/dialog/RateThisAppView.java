/*
 * Provides the rate-this-app content: a five-star row, followed by either a store screen or a
 * comment screen depending on the rating. init wires every touch handler to the owning dialog and
 * sets the preferences and screen name that later handlers and dismiss use, so it must run first.
 * The store button opens the stored URL, and the send button posts the comment on a background
 * thread. Each close logs an analytics event and updates the display count and timestamp that
 * RateDialog reads.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.funnetworks.FlurryHelper;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ui.touch.PressHighlighter;
import com.ixtenix.funnetworks.util.HttpHelper;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.ThreadUtil;

public class RateThisAppView extends RelativeLayout implements DialogContent, NonObfuscatable {
    /**
     * Shared by every instance and by RateDialog; it raises the display cap to 9999 both in the
     * show check and when a rating is recorded.
     */
    public static boolean debugMode = false;

    /**
     * Order matters: index i is star i+1, and the touch handler maps x positions onto these
     * indices.
     */
    private static final int[] STAR_IDS = {
            AppResources.Id.rate_star1,
            AppResources.Id.rate_star2,
            AppResources.Id.rate_star3,
            AppResources.Id.rate_star4,
            AppResources.Id.rate_star5
    };

    /**
     * Background alpha, on the 0 to 255 scale, used while the send button is disabled.
     */
    private static final int SEND_BUTTON_DISABLED_ALPHA_VALUE = 100;

    private ViewGroup mainLayout;

    private View buttonClose;
    private ViewGroup rateMainLayout;
    private ViewGroup starsLayout;
    private View[] stars;
    private View rateButton;

    /**
     * Zero-based index of the highest selected star, where -1 means none is chosen. dismiss uses
     * it to tell a plain close from a close after choosing stars without pressing rate.
     */
    private int selectedStarIndex = -1;

    private ViewGroup rateGoodRatingLayout;
    private TextView rateGoodRatingOnMarketText;
    private View rateGoodRatingButton;

    private ViewGroup rateBadRatingLayout;
    private EditText rateBadRatingEditText;
    private View rateBadRatingButton;

    private SharedPreferences settings;
    /**
     * Analytics screen name: init sets it, the rate button changes it when switching layouts, and
     * dismiss logs under it.
     */
    private String currentScreen;

    private boolean initialised = false;
    /**
     * Owning dialog, stored by init and cleared by dismiss.
     */
    private Dialog dialog;

    private Rect padding = new Rect();

    public RateThisAppView(Context context) {
        super(context);
    }

    public RateThisAppView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RateThisAppView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Looks up each child view once after inflation; the star array follows STAR_IDS order.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();

        mainLayout = (ViewGroup) findViewById(AppResources.Id.o7DialogMainLayout);

        buttonClose = findViewById(AppResources.Id.rateButtonClose);

        rateMainLayout = (ViewGroup) findViewById(AppResources.Id.rateMainLayout);
        stars = new View[STAR_IDS.length];
        for (int i = 0; i < stars.length; i++) {
            stars[i] = findViewById(STAR_IDS[i]);
        }
        starsLayout = (ViewGroup) findViewById(AppResources.Id.rateMainStarLayout);
        rateButton = findViewById(AppResources.Id.rateMainButton);

        rateGoodRatingLayout = (ViewGroup) findViewById(AppResources.Id.rateGoodRatingLayout);
        rateGoodRatingOnMarketText = (TextView) findViewById(AppResources.Id.rateGoodRatingOnMarketText);
        rateGoodRatingButton = findViewById(AppResources.Id.rateGoodRatingButton);

        rateBadRatingLayout = (ViewGroup) findViewById(AppResources.Id.rateBadRatingLayout);
        rateBadRatingEditText = (EditText) findViewById(AppResources.Id.rateBadRatingEditText);
        rateBadRatingButton = findViewById(AppResources.Id.rateBadRatingButton);

        if (isInEditMode()) {
            rateButton.setVisibility(View.VISIBLE);
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Figure out the padding
        Drawable mainBackground = mainLayout.getBackground();
        mainBackground.getPadding(padding);

        // Measure width: wide enough for all stars plus the background padding
        Drawable star = ((ImageView) stars[0]).getDrawable();
        // Caps the width at the larger of the background's own width and the stars side by side
        // plus padding. For example, 60-pixel stars, 20 padding per side and a 300-pixel
        // background give max(300, 5*60+40 = 340) = 340 as an AT_MOST limit.
        int w = star.getIntrinsicWidth() * stars.length + padding.left + padding.right;
        int width = MeasureSpec.makeMeasureSpec(Math.max(mainBackground.getIntrinsicWidth(), w), MeasureSpec.AT_MOST);

        // Call Super
        super.onMeasure(width, heightMeasureSpec);
    }

    // Dialog content implementation

    public View getDialogView() {
        return this;
    }

    /**
     * A cancel needs no extra work here, because the framework cancel goes on to dismiss, which
     * reaches this view's dismiss through BaseDialog.
     */
    public void cancel() { // DialogContent

    }

    /**
     * BaseDialog.dismiss calls this for every kind of close. RateDialog compares the stored count
     * with 3, so three closes without rating stop further displays, and the timestamp starts the
     * 16-hour gap.
     */
    public void dismiss() { // DialogContent
        String action = "close";
        if (currentScreen.equals("Rate2RatingScr") && selectedStarIndex > -1) {
            // rated_but_closed
            action = "rated_but_closed";
        }
        FlurryHelper.logEvent(currentScreen, "action", action);

        // Record dialog closed timestamp and increase dialog closed count
        int count = settings.getInt("rateDialogDisplayedCount", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("rateDialogDisplayedCount", count + 1);
        editor.putLong("rateDialogLastDisplayedTimestamp", System.currentTimeMillis());
        editor.commit();

        ThreadUtil.hideSoftKeyboard(getContext(), this);

        // Clear base dialog
        dialog = null;
    }

    // Init

    public void init(final Dialog dialog, String rateText) {
        // store the dialog
        this.dialog = dialog;

        // Setup main layout
        currentScreen = "Rate2RatingScr";
        // Preferences are fetched here, so dismiss and the rate button depend on init having run.
        settings = ThreadUtil.getPreferences(getContext());

        // Setup close button
        buttonClose.setOnTouchListener(new PressHighlighter() {
            @Override
            public final void onRelease(View view, MotionEvent motionEvent) {
                super.onRelease(view, motionEvent);
                // Goes through BaseDialog.dismiss, which calls this view's dismiss to log and
                // record the close.
                dialog.dismiss();
            }
        });

        // Setup stars selection
        starsLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Rect rect = new Rect();
                view.getDrawingRect(rect);
                if (rect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                    // Maps the x position linearly onto the five stars: x = 150 in a 200-pixel row
                    // gives 0.75*5 = 3.75, which truncates to index 3 and selects four stars.
                    int index = (int) ((motionEvent.getX() / view.getWidth()) * stars.length);
                    selectStars(index);
                }
                return true;
            }
        });

        // Setup rate this app button
        rateButton.setOnTouchListener(new PressHighlighter() {
            @Override
            public final void onRelease(View view, MotionEvent motionEvent) {
                super.onRelease(view, motionEvent);
                onRateButtonPressed();
            }
        });

        // Setup Good rating layout
        rateGoodRatingOnMarketText.setText(rateText);
        rateGoodRatingButton.setOnTouchListener(new PressHighlighter() {
            @Override
            public final void onRelease(View view, MotionEvent motionEvent) {
                super.onRelease(view, motionEvent);
                // Opens the store before closing; the close then logs a dismiss under
                // Rate2StoreScr.
                rateOnMarket();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        // Setup Bad rating layout
        rateBadRatingEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                // Text made only of whitespace counts as empty, so the send button stays dimmed
                // and disabled until real text is typed.
                if (s.toString().trim().length() > 0) {
                    rateBadRatingButton.getBackground().setAlpha(255);
                    rateBadRatingButton.setEnabled(true);
                } else {
                    rateBadRatingButton.getBackground().setAlpha(SEND_BUTTON_DISABLED_ALPHA_VALUE);
                    rateBadRatingButton.setEnabled(false);
                }
            }
        });

        // Starts disabled because the comment field is empty when this screen appears.
        rateBadRatingButton.getBackground().setAlpha(SEND_BUTTON_DISABLED_ALPHA_VALUE);
        rateBadRatingButton.setEnabled(false);

        rateBadRatingButton.setOnTouchListener(new PressHighlighter() {
            @Override
            public final void onRelease(View view, MotionEvent motionEvent) {
                super.onRelease(view, motionEvent);
                // Submit the rating
                new Thread() {
                    // Runs on a new thread so the network request does not block the UI. The URL
                    // carries the star count (selectedStarIndex + 1), and failures are only
                    // printed.
                    public void run() {
                        try {
                            String url = FunNetworks.buildRateAppUrl(FunNetworks.isApps2Enabled(getContext()), selectedStarIndex + 1);
                            String text = rateBadRatingEditText.getText().toString();
                            HttpHelper.requestText(url, text, false, FunNetworks.getClientId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();

                // Hides the keyboard and then closes the dialog at once, without waiting for the
                // background request.
                ThreadUtil.hideSoftKeyboard(getContext(), rateBadRatingEditText);

                // Log the event
                FlurryHelper.logEvent("Rate2CommentScr", "action", "sent");

                // Close the dialog
                dialog.dismiss();
            }
        });

        // Mark initialised
        initialised = true;
    }

    // Rate

    private void selectStars(int starIndex) {
        // Set selected star index
        selectedStarIndex = starIndex;
        // Showing the rate button after any selection is what lets the user move on.
        rateButton.setVisibility(View.VISIBLE);

        // Store stars
        for (int i = 0; i < stars.length; i++) {
            // Selects every star up to and including the chosen one, so index 2 lights stars one
            // to three.
            stars[i].setSelected(i <= starIndex);
        }
    }

    private void onRateButtonPressed() {
        // Internal state
        rateMainLayout.setVisibility(View.GONE);
        // Only index 4, a five-star rating, leads to the store screen; one to four stars lead to
        // the comment screen.
        if (selectedStarIndex >= 4) {
            rateGoodRatingLayout.setVisibility(View.VISIBLE);
            currentScreen = "Rate2StoreScr";
        } else {
            rateBadRatingLayout.setVisibility(View.VISIBLE);
            currentScreen = "Rate2CommentScr";
        }

        // set the rated flag and dialog display count so that this does not show again
        int count = debugMode ? 9999 : 3;
        // Pinning the count at RateDialog's threshold (3, or 9999 in debug mode) makes its count
        // check fail, so the dialog is not shown again after a rating.
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("rateDialogDisplayedCount", count);
        editor.putBoolean("rateDialogRated", true);
        editor.commit();

        FlurryHelper.logEvent("Rate2RatingScr", "action", "rate", "Rate2RatingScr", selectedStarIndex + 1);
    }

    private void rateOnMarket() {
        // Needs the stored URL to be set; RateDialog shows the dialog only when getStoreUrl is
        // non-null.
        Uri installUrl = Uri.parse(getStoreUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(installUrl);
        getContext().startActivity(intent);
        FlurryHelper.logEvent("Rate2StoreScr", "action", "rate");
    }

    /**
     * Reads the store URL from preferences on each call and returns null when none is stored.
     */
    public String getStoreUrl() {
        SharedPreferences settings = ThreadUtil.getPreferences(getContext());
        return settings.getString("rateAppUrl", null);
    }

    // Getters

    public boolean isInitialised() {
        return initialised;
    }

}
