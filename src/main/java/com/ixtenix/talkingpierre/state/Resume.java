/*
 * Runnable for the resume step. Only when mainState is entered does it clear needsReset and offer
 * the resume overlay, a dialog, or the update prompt, using the same presence-only check of
 * askedNotifications.
 */
package com.ixtenix.talkingpierre.state;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Set as the engine's pendingRunnable by action -2. It does nothing unless the state is entered
 * when it runs.
 */
final class Resume implements Runnable {

    final MainState mainState;

    Resume(MainState mainState) {
        this.mainState = mainState;
    }

    @Override
    public final void run() {
        // When the state is not entered, nothing changes at all, including needsReset.
        if (mainState.entered) {
            // needsReset is written only when it is set; either way it ends up false.
            if (mainState.needsReset) {
                mainState.needsReset = false;
            }
            // Same fallback chain as FirstStart, but with dialog -19 first and no talk
            // loop restart.
            if (mainState.isReady()) {
                mainState.mainActivity.openOverlay(-2);
            } else {
                Dialog dialog = mainState.mainActivity.createDialog(
                        -19, null);
                if (dialog == null) {
                    SharedPreferences prefs = mainState.mainActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    if (prefs.contains("askedNotifications")) {
                        dialog = mainState.mainActivity.createDialog(
                                -16, null);
                    }
                }
                // Falling through to the update prompt here does not start any animation.
                if (dialog == null) {
                    mainState.mainActivity.viewModule.hud.showUpdatePrompt();
                }
            }
        }
    }
}
