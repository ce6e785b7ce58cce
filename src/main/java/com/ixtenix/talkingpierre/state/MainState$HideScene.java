package com.ixtenix.talkingpierre.state;

import android.view.View;

/**
 * Inverse of MainState$ShowScene: hides centerZone and shows hiddenZone.
 */
public final class MainState$HideScene implements Runnable {

    final MainState mainState;

    public MainState$HideScene(MainState mainState) {
        this.mainState = mainState;
    }

    @Override
    public final void run() {
        this.mainState.mainActivity.viewModule.ingredients.centerZone
                .setVisibility(View.GONE);
        this.mainState.mainActivity.viewModule.ingredients.hiddenZone
                .setVisibility(View.VISIBLE);
    }
}
