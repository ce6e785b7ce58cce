/*
 * Wraps the progress overlay used during conversion and upload: the constructor switches the bar
 * to its layered drawables, load resets it to zero, and setPercentage feeds it values while it is
 * visible.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.gui.O7ProgressBar;

public final class ProgressMenu extends RecorderMenuPage {

    private Activity activity;
    private O7ProgressBar progressBar;
    ImageView progressIcon;

    /**
     * Nothing in this class assigns it, so it holds its default of 0 unless set elsewhere.
     */
    private double maxProgress;

    private double percentage;

    public ProgressMenu(RecorderMenuView menuHost) {

        activity = menuHost.activity;
        view = activity.findViewById(AppResources.Id.recorderMenuProgressInclude);

        progressBar = (O7ProgressBar) view.findViewById(AppResources.Id.recorderMenuProgressProgressBar);

        // Switch the bar to the layered drawables.
        Resources resources = activity.getResources();
        // The bar draws from frame, fill and mask resources; the image view is shown and the
        // indeterminate bar hidden, then it is redrawn once.
        progressBar.resources = resources;
        progressBar.frameResId = AppResources.Drawable.progress_bar1_layer1;
        progressBar.fillResId = AppResources.Drawable.progress_bar1_layer2;
        progressBar.maskResId = AppResources.Drawable.progress_bar1_mask;
        progressBar.imageView.setVisibility(View.VISIBLE);
        progressBar.indeterminateBar.setVisibility(View.GONE);
        progressBar.redraw();

        progressIcon = (ImageView) view.findViewById(AppResources.Id.recorderMenuProgressIcon);
    }

    @Override
    protected boolean isLoadable() {

        // Each load starts the bar from zero, so a reused overlay does not show the last value.
        progressBar.setPercentage(0);
        view.setVisibility(View.VISIBLE);

        return true;
    }

    @Override
    protected boolean isUnloadable() {
        view.setVisibility(View.GONE);
        return true;
    }

    public void setPercentage(double percentage) {
        // With maxProgress 200, an input of 50 becomes 25; with maxProgress 0, an input of 40
        // passes through as 40.
        if (maxProgress > 0) {
            this.percentage = (percentage / maxProgress) * 100;
        } else {
            this.percentage = percentage;
        }

        progressBar.setPercentage(this.percentage);
    }

    public void setProgressLabel(int progressLabel) {
        progressBar.setProgressText(progressLabel);
    }

    /**
     * If you want to show a different icon.
     *
     * @param drawableIconId
     */
    public void setIcon(int drawableIconId) {
        progressIcon.setImageResource(drawableIconId);
    }
}
