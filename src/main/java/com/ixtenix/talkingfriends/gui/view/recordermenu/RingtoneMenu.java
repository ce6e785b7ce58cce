/*
 * Plays the device's default ringtone while an overlay is shown, and closes it through the host's
 * back handling when the overlay is tapped; unloading hides the overlay and stops playback.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.app.Activity;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.view.View;

import com.ixtenix.talkingfriends.AppResources;

public final class RingtoneMenu extends RecorderMenuPage {

    private Activity activity;
    private Ringtone ringtone;
    private View.OnClickListener closeListener;

    public RingtoneMenu(final RecorderMenuView menuHost) {

        activity = menuHost.activity;
        view = activity.findViewById(AppResources.Id.recorderMenuRingtoneInclude);
        iconResId = AppResources.Drawable.recorder_menu_button_icon_ringtone;

        // Set again on every load because isUnloadable clears it.
        closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuHost.handleBack();
            }
        };
    }

    @Override
    protected boolean isLoadable() {

        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(closeListener);
        // The default ringtone is looked up again on each load, replacing any earlier instance.
        ringtone = RingtoneManager.getRingtone(activity, Settings.System.DEFAULT_RINGTONE_URI);
        ringtone.play();
        return true;
    }

    @Override
    protected boolean isUnloadable() {

        view.setVisibility(View.GONE);
        view.setOnClickListener(null);
        // The null check covers an unload that comes before any load has set the ringtone.
        if (ringtone != null) {
            ringtone.stop();
        }
        return true;
    }
}
