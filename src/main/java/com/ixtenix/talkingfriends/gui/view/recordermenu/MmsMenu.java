/*
 * Shares the recorded video through VideoShare after dismissing the back callback; unloading
 * returns to the main menu.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import com.ixtenix.share.target.VideoShare;
import com.ixtenix.talkingfriends.AppResources;

public final class MmsMenu extends RecorderMenuPage {

    private RecorderMenuView menuHost;

    public MmsMenu(RecorderMenuView menuHost) {

        this.menuHost = menuHost;
        iconResId = AppResources.Drawable.recorder_menu_button_icon_mms;
    }

    @Override
    protected boolean isLoadable() {

        menuHost.backCallback.dismiss();

        VideoShare.shareVideo(menuHost.activity);
        return true;
    }

    @Override
    protected boolean isUnloadable() {
        menuHost.showMainMenu();
        return true;
    }

}
