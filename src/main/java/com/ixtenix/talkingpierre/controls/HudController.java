/*
 * Runs the HUD button layer over the scene: show makes the scene layout visible, tints touch zones
 * by orientation, binds button listeners on first use, then sets each button's visibility from
 * child mode, preferences, grid and gallery state. Each bound button fires an action id through
 * the activity's action handler, except the gallery button, which may open a dialog or overlay
 * instead. refreshButtons reads the fields that bindButtons fills, and show keeps that order. The
 * childMode field holds the child-mode value from the last refresh, so a later refresh can log a
 * switch on or off. An update prompt that cannot be shown yet is remembered and retried on the
 * next show.
 */
package com.ixtenix.talkingpierre.controls;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.events.EventBus;
import com.ixtenix.engine.touchzone.TouchZone;
import com.ixtenix.engine.touchzone.TouchZoneManager;
import com.ixtenix.funnetworks.VideoGalleryManager;
import com.ixtenix.funnetworks.grid.GridLoader;
import com.ixtenix.funnetworks.ui.touch.ClickTouchDispatcher;
import com.ixtenix.funnetworks.ui.touch.PressHighlighter;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.events.EventDispatcher;
import com.ixtenix.talkingfriends.events.EventListener;
import com.ixtenix.talkingfriends.gui.RecorderCounter;
import com.ixtenix.talkingfriends.gui.view.O7ButtonInfo;
import com.ixtenix.talkingfriends.gui.view.videosharinggallery.VideoGalleryStore;
import com.ixtenix.talkingfriends.scene.SceneState;
import com.ixtenix.talkingpierre.Main;
import com.ixtenix.talkingpierre.R;
import com.ixtenix.util.AppUtils;
import com.ixtenix.util.ChildmodeNotifier;

public final class HudController extends SceneState implements EventListener {
    Main activity;
    private SceneHolder holder;
    private TouchZoneManager zoneManager;
    private ViewGroup sceneLayout;
    /**
     * Set when an update URL exists but the prompt cannot be shown because the HUD is inactive or
     * offline; show retries the prompt, and a successful display clears the flag.
     */
    private boolean updatePromptPending = false;
    View updatePromptView;
    /**
     * The delayed hide posted on the prompt view; the task sets this back to null once it has
     * hidden the prompt.
     */
    Runnable hideUpdatePromptTask;
    TextView videoGalleryBadge;
    private RelativeLayout gridButtonLayout;
    private ImageView recorderButton;
    private RelativeLayout videoGalleryButton;
    private O7ButtonInfo infoButton;
    private ImageView gridButton;
    private ImageView storeButton;
    ImageView videoAdButton;
    LinearLayout recordAndVideoZone;
    private boolean galleryEnabled;
    /**
     * Recomputed by each refreshButtons; a gallery press uses it to choose between opening the
     * gallery and firing action 4.
     */
    boolean galleryAvailable;
    /**
     * Makes bindButtons run only on the first show, so listeners are attached once.
     */
    private boolean buttonsBound;
    /**
     * Starts as the child-mode value at construction, so a mode already on then is not logged as a
     * switch.
     */
    private boolean childMode = false;
    private boolean adShown;

    /**
     * Reads holder.touchZones, so the holder must assign it before calling this. The listener is
     * registered only for id 2, the one id onEvent accepts.
     */
    public HudController(Main activity, SceneHolder holder) {
        EventBus.getInstance().fireEvent(133);
        this.activity = activity;
        this.holder = holder;
        zoneManager = holder.touchZones;
        sceneLayout = zoneManager.container;
        childMode = TalkingFriendsApplication.isChildMode();

        EventDispatcher dispatcher = activity.sessionBus;

        // The counter is not stored here; it is given the session dispatcher, the recorder button,
        // counter view and text ids, three drawables and a slide animation.
        new RecorderCounter(activity, dispatcher, R.id.recorderButton, R.id.recorderCounterView, R.id.recorderCounterText,
                R.drawable.button_rec1, R.drawable.button_rec0, R.drawable.button_rec2, R.anim.recorder_counter_slide_down);
        dispatcher.addListener(2, this);

        // Looked up in the scene container, while the other buttons are found through the activity
        // in bindButtons.
        gridButtonLayout = (RelativeLayout) sceneLayout.findViewById(R.id.gridButtonLayout);
    }

    @Override
    public final void show() {
        // Does nothing while already active.
        if (!active) {
            super.show();
            TouchZoneManager manager = zoneManager;
            // Zones and extra views get the manager's color only in portrait; in landscape they
            // are transparent, so invisible but still take touches.
            for (TouchZone zone : manager.zones) {
                if (TalkingFriendsApplication.isPortraitMode()) {
                    zone.setBackgroundColor(manager.backgroundColor);
                } else {
                    zone.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            for (View view : manager.views) {
                if (TalkingFriendsApplication.isPortraitMode()) {
                    view.setBackgroundColor(manager.backgroundColor);
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            sceneLayout.setVisibility(View.VISIBLE);
            // Binding must come before refreshButtons, which dereferences the button fields;
            // without it they are still null on the first show.
            if (!buttonsBound) {
                bindButtons();
            }
            refreshButtons();
            if (updatePromptPending) {
                showUpdatePrompt();
            }
        }
    }

    /**
     * Does nothing when popUpdateUrl(false) returns null, leaving any pending flag as it was. If
     * the HUD is inactive or offline, it only sets the flag. Otherwise it fades the prompt in,
     * schedules a hide after 10000 ms (ten seconds) and clears the flag.
     */
    public final void showUpdatePrompt() {
        if (activity.gridController.popUpdateUrl(false) != null) {
            if (!active || !AppUtils.isNetworkAvailable(activity)) {
                updatePromptPending = true;
                return;
            }
            // A ViewStub can be inflated only once, so the inflated view is kept and reused on
            // later calls.
            if (updatePromptView == null) {
                updatePromptView = ((ViewStub) activity.findViewById(R.id.updateAppViewStub)).inflate();
                updatePromptView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // The click uses popUpdateUrl(true), opens that URL with ACTION_VIEW and
                        // then finishes the activity.
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.gridController.popUpdateUrl(true)));
                        activity.startActivity(marketIntent);
                        activity.finish();
                    }
                });
            }
            Animation fadeIn = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
            updatePromptView.setAnimation(fadeIn);
            updatePromptView.setVisibility(View.VISIBLE);
            hideUpdatePromptTask = new Runnable() {
                @Override
                public final void run() {
                    // Acts only while the prompt is visible. isShown also checks the parent views,
                    // so the fade-out is applied only when the prompt is really on screen.
                    if (updatePromptView != null && updatePromptView.getVisibility() == View.VISIBLE) {
                        if (updatePromptView.isShown()) {
                            Animation fadeOut = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
                            updatePromptView.setAnimation(fadeOut);
                        }
                        updatePromptView.setVisibility(View.GONE);
                        if (hideUpdatePromptTask != null) {
                            updatePromptView.removeCallbacks(hideUpdatePromptTask);
                            hideUpdatePromptTask = null;
                        }
                    }
                }
            };
            updatePromptView.postDelayed(hideUpdatePromptTask, 10000);
            updatePromptPending = false;
        }
    }

    @Override
    public final void hide() {
        // Hiding the scene layout also hides every zone and view inside it.
        if (active) {
            super.hide();
            sceneLayout.setVisibility(View.GONE);
        }
    }

    public final void bindButtons() {
        infoButton = (O7ButtonInfo) activity.findViewById(R.id.buttonInfo);
        gridButton = (ImageView) activity.findViewById(R.id.gridButton);
        recorderButton = (ImageView) activity.findViewById(R.id.recorderButton);
        videoGalleryButton = (RelativeLayout) activity.findViewById(R.id.videoSharingGalleryButton);
        videoGalleryBadge = (TextView) activity.findViewById(R.id.videoSharingGalleryButtonBadge);
        recordAndVideoZone = (LinearLayout) activity.findViewById(R.id.recAndVideoBtnZone);
        videoAdButton = (ImageView) activity.findViewById(R.id.buttonVideoAd);
        storeButton = (ImageView) activity.findViewById(R.id.buttonStore);

        zoneManager.attachTouchListener(infoButton.getId(), new PressHighlighter() {
            @Override
            public void onPress(View view, MotionEvent event) {
                super.onPress(view, event);
                activity.getActionHandler().fireEvent(1);
            }
        });
        zoneManager.attachTouchListener(gridButton.getId(), new PressHighlighter() {
            @Override
            public void onPress(View view, MotionEvent event) {
                super.onPress(view, event);
                activity.getActionHandler().fireEvent(2);
            }
        });
        // Has empty cancel and release handlers and no highlight call, so the recorder fires its
        // action on press alone.
        zoneManager.attachTouchListener(recorderButton.getId(), new ClickTouchDispatcher() {
            @Override
            public void onCancel(View view, MotionEvent motionEvent) {
            }

            @Override
            public void onPress(View view, MotionEvent event) {
                activity.getActionHandler().fireEvent(5);
            }

            @Override
            public void onRelease(View view, MotionEvent event) {
            }
        });
        zoneManager.attachTouchListener(videoGalleryButton.getId(), new PressHighlighter() {
            @Override
            public void onPress(View view, MotionEvent event) {
                super.onPress(view, event);
                // When galleryAvailable is true, an offline press opens dialog -8 and an online
                // press opens overlay -10; otherwise action 4 fires. In every case the stored
                // badge is cleared.
                if (galleryAvailable) {
                    if (!AppUtils.isNetworkAvailable(activity)) {
                        activity.createDialog(-8, null);
                    } else {
                        activity.openOverlay(-10);
                    }
                } else {
                    activity.getActionHandler().fireEvent(4);
                }
                // Storing "" keeps the badge hidden on later refreshes, since refreshButtons shows
                // it only for non-empty text; commit writes synchronously.
                activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("videoGalleryBadge", "").commit();
                videoGalleryBadge.setText("");
                videoGalleryBadge.setVisibility(View.GONE);
            }
        });
        zoneManager.attachTouchListener(videoAdButton.getId(), new PressHighlighter() {
            @Override
            public void onPress(View view, MotionEvent event) {
                super.onPress(view, event);
                activity.getActionHandler().fireEvent(1000);
            }
        });
        zoneManager.attachTouchListener(storeButton.getId(), new PressHighlighter() {
            @Override
            public void onPress(View view, MotionEvent event) {
                super.onPress(view, event);
                activity.getActionHandler().fireEvent(500);
            }
        });

        buttonsBound = true;
    }

    public final void refreshButtons() {
        // Does nothing when inactive; all state is read fresh on each call.
        if (active) {
            SharedPreferences prefs = activity.getSharedPreferences(activity.getPreferencesName(), Context.MODE_PRIVATE);

            boolean isChildMode = TalkingFriendsApplication.isChildMode();
            boolean isGridLoaded = activity.gridController.getTaskHandler().hasIcon();
            // Needs a loaded grid icon, and in child mode also a grid HTML URL. For example, with
            // child mode on, an icon loaded and a null URL, the grid button stays hidden.
            boolean showGridHud = (!isChildMode || GridLoader.getGridHtmlUrl(activity) != null) && isGridLoaded;

            boolean isChildMode2 = TalkingFriendsApplication.isChildMode();
            boolean isVgEnabled = prefs.getBoolean("videoGallery", true);
            boolean isVgNonEmpty = VideoGalleryStore.getInstance().topList != null
                    && !VideoGalleryStore.getInstance().topList.isEmpty();
            boolean nowShowGallery = (!isChildMode2) && isVgEnabled && isVgNonEmpty;
            boolean showGallery = (nowShowGallery) && (!VideoGalleryManager.prepare(activity.gridController.videoGalleryManager.activity));

            galleryAvailable = !TalkingFriendsApplication.isChildMode() && prefs.getBoolean("videoGallery", true) && VideoGalleryManager.prepare(activity.gridController.videoGalleryManager.activity);
            boolean isRecorderEnabled = !isChildMode;
            // Combining both flags makes the button visible when child mode is off, the
            // "videoGallery" preference is true (true when unset), and either the top list is
            // non-empty or prepare returns true.
            videoGalleryButton.setVisibility((showGallery || galleryAvailable) ? View.VISIBLE : View.GONE);

            // Read from the preferences file named "prefs", the same file the gallery press
            // clears.
            String videoGalleryBadgeStr = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("videoGalleryBadge", "");
            videoGalleryBadge.setText(videoGalleryBadgeStr);
            videoGalleryBadge.setVisibility(!videoGalleryBadgeStr.equals("") ? View.VISIBLE : View.GONE);
            gridButtonLayout.setVisibility(showGridHud ? View.VISIBLE : View.GONE);

            infoButton.setVisibility(View.VISIBLE);
            // setBackgroundResource(0) removes the background, so the placeholder shows only in
            // child mode.
            if (isChildMode) {
                infoButton.setBackgroundResource(AppResources.Drawable.grid_icon_placeholder);
            } else {
                infoButton.setBackgroundResource(0);
            }
            // The store button appears only when a shop URL exists.
            if (GridLoader.getButtonShopUrl(activity) != null) {
                storeButton.setVisibility(View.VISIBLE);
            } else {
                storeButton.setVisibility(View.GONE);
            }
            recorderButton.setVisibility(isRecorderEnabled ? View.VISIBLE : View.GONE);

            adShown = false;
            if (isVideoSharingEnabled()) {
                videoAdButton.setVisibility(View.VISIBLE);
            }
            videoAdButton.setVisibility(View.GONE);

            // A false-to-true change queues a child-mode notifier with a bubble and logs "on";
            // true-to-false logs "off". The stored value is then updated so each switch is handled
            // once.
            if (!childMode && isChildMode) {
                ChildmodeNotifier cn = new ChildmodeNotifier(activity);
                cn.addChildmodeBubble();
                cn.alwaysQueue = true;
                MainProxy.globalState.enqueue(cn);
                activity.getEventTracker().logEvent("ChildMode", "switch", "on");
            }
            if (childMode && !isChildMode) {
                activity.getEventTracker().logEvent("ChildMode", "switch", "off");
            }
            childMode = isChildMode;
        }
    }

    @Override
    public final void onEvent(int i, Object object) {
        switch (i) {
            case 2:
                return;
            default:
                throw new IllegalArgumentException("Unknown eventId=" + i);
        }
    }

    public final boolean isVideoSharingEnabled() {
        // Always false in child mode, whatever galleryEnabled holds.
        return (TalkingFriendsApplication.isChildMode()) ? false : galleryEnabled;
    }
}
