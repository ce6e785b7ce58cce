/*
 * Runnable that swaps the two ingredients zones so hiddenZone shows. GONE, not INVISIBLE, takes
 * centerZone out of the layout so it also gives up its space.
 */
package com.ixtenix.talkingpierre.state;

import android.view.View;

/**
 * Inverse of ShowScene: hides centerZone and shows hiddenZone.
 */
public final class HideScene implements Runnable {

    final MainState mainState;

    public HideScene(MainState mainState) {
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
