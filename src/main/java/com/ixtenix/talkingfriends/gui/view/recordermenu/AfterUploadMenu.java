/*
 * Shows the share overlay that follows a finished upload and fills it with one button per share
 * target. The constructor binds the overlay's views through the main proxy. showUploadedMessage,
 * or FacebookUploadMenu writing the package-private fields directly, sets which icon and message
 * are visible before calling load. On the first load, isLoadable builds a single ACTION_SEND
 * intent and the button list. Each button's release handler rewrites that intent's text and target
 * class, then starts it. The Facebook button runs shareOnFacebook instead, whose feed dialog calls
 * showUploadedMessage again when it completes.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.ixtenix.funnetworks.grid.GridLoader;
import com.ixtenix.funnetworks.ui.touch.PressHighlighter;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.funnetworks.FlurryHelper;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.gui.O7ImageButton;
import com.ixtenix.talkingfriends.gui.view.FacebookPublishHelper;
import com.ixtenix.talkingfriends.gui.view.sharinglist.SharingTarget;

import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * After a video has been uploaded, this overlay offers re-sharing and sharing to all sorts of social networks.
 *
 */
public final class AfterUploadMenu extends RecorderMenuPage {

    /**
     * Taken from menuHost in the constructor; used for view lookups, promo text, starting share
     * activities and creating dialogs.
     */
    MainProxy mainProxy;

    RecorderMenuView menuHost;

    /**
     * Cleared and refilled only on the first load, so later loads show the same buttons.
     */
    LinearLayout buttonsLayout;
    TextView messageText;

    /**
     * Video sharing intent with generic YouTube URL.
     */
    Intent shareIntent;
    /**
     * Placed before the link text in every shared message; on the Facebook upload path it holds
     * the uploaded video's URL.
     */
    String shareMessage;

    /**
     * Once you share, you do not need to instantiate the share objects again.
     */
    private boolean shareStarted = false;

    /**
     * The scroll view, the button layout and the share-link layout are looked up on the main
     * proxy, while the icons and the text are looked up inside this overlay's view.
     */
    public AfterUploadMenu(RecorderMenuView menuHost, String videoTitle, String videoDescription, String videoId, String message) {

        this.menuHost = menuHost;
        this.videoTitle = videoTitle;
        this.videoDescription = videoDescription;
        this.videoId = videoId;
        shareMessage = message;

        mainProxy = menuHost.getMainProxy();
        view = mainProxy.findViewById(AppResources.Id.recorderMenuAfterUploadInclude);

        youTubeIcon = (ImageView) view.findViewById(AppResources.Id.recorderMenuAfterUploadIconYouTube);
        facebookIcon = (ImageView) view.findViewById(AppResources.Id.recorderMenuAfterUploadIconFacebook);
        messageText = (TextView) view.findViewById(AppResources.Id.recorderMenuAfterUploadText);
        buttonsScrollView = (ScrollView) mainProxy.findViewById(AppResources.Id.recorderMenuAfterUploadButtonsScrollView);
        buttonsLayout = (LinearLayout) mainProxy.findViewById(AppResources.Id.recorderMenuAfterUploadButtonsLinearLayout);
        shareLinkLayout = mainProxy.findViewById(AppResources.Id.recorderMenuAfterUploadShareLinkLayout);

        // no title given?
        if (videoTitle == null) {
            // A null title falls back to the grid promo text under group "video", key
            // "VIDEOTITLE", so videoTitle is non-null after construction.
            this.videoTitle = GridLoader.promoText(mainProxy, "video", "VIDEOTITLE");
        }
    }

    /**
     * Can be re-shown any time after upload.
     */
    public final void showUploadedMessage() {

        // Hiding the Facebook icon lets isLoadable offer a Facebook button, but only if this is
        // the first load, because the button list is built just once.
        facebookIcon.setVisibility(View.GONE);
        youTubeIcon.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.VISIBLE);
        shareLinkLayout.setVisibility(View.VISIBLE);
        messageText.setText(AppResources.String.yt_uploaded_message);
        view.setVisibility(View.VISIBLE);
        load();

        mainProxy.createDialog(-26, null);
    }

    /**
     * The visibility of facebookIcon serves as state: when it is VISIBLE, isLoadable leaves out
     * every target whose key is "FB", on the basis that the video already went to Facebook.
     */
    ImageView youTubeIcon;
    ImageView facebookIcon;

    /**
     * Scrolled back to the top on every load, including loads that reuse the existing buttons.
     */
    private ScrollView buttonsScrollView;

    View shareLinkLayout;

    /**
     * Used as the Facebook feed post name and passed to the per-target promo text lookup.
     */
    String videoTitle;
    private String videoDescription;
    private String videoId;

    @Override
    @Deprecated
    protected boolean isLoadable() {

        // shareStarted makes this block run once per instance; later loads only reset the scroll,
        // register the page and show it.
        if (!shareStarted) {

            shareStarted = true;
            // What to share? The message followed by the video link text.
            String shareText = shareMessage + "\n\n" + GridLoader.promoText(mainProxy, "videoLink", "default");

            // The same intent both queries the installed send targets and is later launched by
            // every button, with EXTRA_TEXT and the class name overwritten just before each
            // launch.
            shareIntent = new Intent(Intent.ACTION_SEND);
            String mailSubject = GridLoader.promoText(mainProxy, "videoLink", "MAILSUBJECT");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
            shareIntent.putExtra(Intent.EXTRA_TITLE, mailSubject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareIntent.setType("text/plain");
            // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET removes the launched share activity from this
            // task when the task is reset.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            // The configured target list comes from the private "prefs" shared preferences.
            LinkedList<SharingTarget> shareTargets = SharingTarget.loadLinkShareTargets(mainProxy
                    .getSharedPreferences("prefs", Context.MODE_PRIVATE));
            PackageManager packageManager = menuHost.packageManager;

            // rebuild recipients
            buttonsLayout.removeAllViews();

            // resolveTargets matches the configured targets against the activities that accept the
            // intent; the LinkedHashMap keeps that order, so buttons are added in the same order.
            LinkedHashMap<Pair<String, String>, ResolveInfo> resolves = SharingTarget.resolveTargets(shareTargets,
                    packageManager.queryIntentActivities(shareIntent, 0));

            for (final Pair<String, String> pair : resolves.keySet()) {
                final ResolveInfo info = resolves.get(pair);
                O7ImageButton button = null;
                // A key with a null ResolveInfo gets a button only if its first element is "FB"
                // (any case); any other unresolved key leaves button null and adds nothing.
                if (info == null) {
                    // Special Case for Facebook Sharing.
                    if (pair.first.equalsIgnoreCase("FB")) {

                        // already posted on FB?
                        if (facebookIcon.getVisibility() == View.VISIBLE) {
                            continue;
                        }
                        
                        // On release, the highlighter's own handling runs first, then the Facebook
                        // feed flow.
                        PressHighlighter listener = new PressHighlighter() {
                            @Override
                            public void onRelease(View v, MotionEvent event) {
                                super.onRelease(v, event);
                                shareOnFacebook();
                            }
                        };

                        button = menuHost.createButton(AppResources.String.recorder_menu_button_facebook,
                                AppResources.Drawable.recorder_menu_button_icon_facebook, listener);
                    }
                } else {
                    PressHighlighter listener;

                    // A resolved activity under an "FB" key is skipped in the same way once the
                    // Facebook icon is showing.
                    if (facebookIcon.getVisibility() == View.VISIBLE && pair.first.equalsIgnoreCase("FB")) {
                        // already posted on FB?
                        continue;
                    }
                    
                    listener = new PressHighlighter() {
                        @Override
                        public void onRelease(View v, MotionEvent event) {
                            super.onRelease(v, event);

                            // Logs the clicked target's package name before launching it.
                            FlurryHelper.logEvent("ShareMenuClicked", "link", info.activityInfo.packageName);

                            // We will get Defaults in "default" group that match the key.
                            String postFix = GridLoader.promoText(mainProxy, "default",
                                    pair.first.replace("MMS", "SMS"), videoTitle);

                            // Replaces the generic link text set when the intent was built. For
                            // example, key "MMS" is looked up as "SMS" in the "default" promo
                            // group, and the result follows the message after a blank line.
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage + "\n\n" + postFix);
                            // Points the shared intent at this one activity so no chooser is
                            // shown.
                            shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                            mainProxy.startActivity(shareIntent);
                        }
                    };
                    button = menuHost.createButton(0, 0, listener);
                    // The label and icon come from the resolved activity through the package
                    // manager, so the button matches the installed app.
                    button.setTextAndDrawable(info.loadLabel(packageManager), info.loadIcon(packageManager));
                }

                // Guards the unresolved non-FB case, where no button was created.
                if (buttonsLayout != null && button != null) {
                    buttonsLayout.addView(button);
                }
            }
        }

        buttonsScrollView.scrollTo(0, 0);

        // Registers this page as the host's current state and hides the main menu before showing
        // the overlay.
        menuHost.currentState = this;
        menuHost.hideMainMenu();
        view.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    protected boolean isUnloadable() {
        view.setVisibility(View.GONE);
        return true;
    }

    // ---- FACEBOOK -----------------------------------------------------------------------------

    public void shareOnFacebook() {

        // requestLogin reports whether a session is ready now. When it returns false, this method
        // returns without posting; the callback only dismisses the back callback and sets
        // animationPlaying.
        boolean loggedIn = FacebookPublishHelper.requestLogin(menuHost.activity, new FacebookPublishHelper.LoginCallback() {
            @Override
            public void onSessionReady() {

                menuHost.backCallback.dismiss();
                menuHost.animationPlaying = true;
            }
        });

        if (!loggedIn) {
            return;
        }

        // The overlay is unloaded before the feed dialog opens and is shown again only from the
        // dialog's completion handler.
        unload();

        FlurryHelper.logEvent("ShareMenuClicked", "link", "facebook");

        menuHost.backCallback.dismiss();

        try {
            Bundle postParams = new Bundle();
            postParams.putString("name", videoTitle);
            postParams.putString("caption", "www.youtube.com");
            postParams.putString("description", videoDescription.replace("\n", " "));
            postParams.putString("link", "http://www.youtube.com/watch?v=" + videoId);
            postParams.putString("picture", "http://i.ytimg.com/vi/" + videoId + "/2.jpg");

            // The feed dialog uses the active Facebook session. On completion, the success or the
            // error alike leads back to the uploaded message; the error argument is not read.
            WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(mainProxy, Session.getActiveSession(),
                    postParams)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

                @Override
                public void onComplete(Bundle values, FacebookException error) {
                    showUploadedMessage();
                }
            }).build();

            Window window = feedDialog.getWindow();
            // Makes the dialog window fullscreen to match the app's fullscreen display.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            feedDialog.show();
        } catch (Exception e) {
            // Any exception while building or showing the dialog is only printed, which leaves the
            // overlay unloaded.
            e.printStackTrace();
        }
    }
}
