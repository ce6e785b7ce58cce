/*
 * Copies the recorded video to shared storage and media-scans it through FileExporter, then shows
 * a confirmation overlay that goes back to the previous menu when tapped.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.app.Activity;
import android.view.View;

import com.ixtenix.share.target.FileExporter;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

public final class GalleryMenu extends RecorderMenuPage {

    private Activity activity;

    RecorderMenuView menuHost;

    public GalleryMenu(RecorderMenuView menuHost) {

        this.menuHost = menuHost;
        activity = menuHost.activity;

        view = activity.findViewById(AppResources.Id.recorderMenuSDCardInclude);
        iconResId = AppResources.Drawable.recorder_menu_button_icon_gallery;
    }

    @Override
    protected boolean isLoadable() {

        view.setVisibility(View.VISIBLE);

        // getVideoFile is called with false; the copy and scan start on every load.
        FileExporter.getInstance().copyAndScan(activity,
                TalkingFriendsApplication.getVideoFile(false), null);

        TalkingFriendsApplication.getMainProxy().createDialog(-26, null);

        // Tapping anywhere on the overlay runs the host's back handling; isUnloadable removes this
        // listener again.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuHost.handleBack();
            }
        });
        return true;
    }

    @Override
    protected boolean isUnloadable() {

        view.setVisibility(View.GONE);
        view.setOnClickListener(null);
        return true;
    }
}
