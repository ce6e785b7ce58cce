/*
 * Sends the recorded video by mail through an ACTION_SEND chooser, with the subject and HTML body
 * taken from grid promo text, then logs the share; unloading returns to the main menu.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.ixtenix.funnetworks.grid.GridLoader;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.funnetworks.FlurryHelper;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

public final class EmailMenu extends RecorderMenuPage {


    private RecorderMenuView menuHost;

    public EmailMenu(RecorderMenuView menuHost) {

        this.menuHost = menuHost;
        iconResId = AppResources.Drawable.recorder_menu_button_icon_mail;
    }

    @Override
    protected boolean isLoadable() {

        final Activity activity = menuHost.activity;

        // Subject and body come from the "video" promo group; the body is parsed as HTML into
        // styled text.
        String subject = GridLoader.promoText(activity, "video", "MAILSUBJECT");
        Uri uri = Uri.fromFile(TalkingFriendsApplication.getVideoFile());

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT,
                Html.fromHtml(GridLoader.promoText(activity, "video", "MAIL")));

        // Attaches the video file as a file URI stream.
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("text/html");

        // Starts with request code 1, and the completion event is logged as soon as the intent is
        // launched.
        activity.startActivityForResult(intent, 1);
        FlurryHelper.logEvent("ShareMenuCompleted", "video", "email");
        return true;
    }

    @Override
    protected boolean isUnloadable() {
        menuHost.showMainMenu();
        return true;
    }
}
