/*
 * Runnable that makes centerZone visible and takes hiddenZone out of the layout; HideScene undoes
 * it. Both change Android views directly, so they must run on the UI thread.
 */
package com.ixtenix.talkingpierre.state;

import android.view.View;

/**
 * Shows centerZone and hides hiddenZone. After it runs, exactly one of the two is visible.
 */
public final class ShowScene implements Runnable {

    final MainState mainState;

    public ShowScene(MainState mainState) {
        this.mainState = mainState;
    }

    @Override
    public final void run() {
        this.mainState.mainActivity.viewModule.ingredients.centerZone
                .setVisibility(View.VISIBLE);
        this.mainState.mainActivity.viewModule.ingredients.hiddenZone
                .setVisibility(View.GONE);
    }
}
