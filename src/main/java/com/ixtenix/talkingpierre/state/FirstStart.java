/*
 * Runnable for the first-start step. It stores the first launch time once in the private "prefs"
 * store, refreshes the HUD buttons, and then picks what to show next: an overlay, a dialog, or the
 * update prompt with the talk loop. Every step goes through mainState.mainActivity, so that field
 * must be set before run is called.
 */
package com.ixtenix.talkingpierre.state;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.talkingfriends.speech.RepeatingAnimation;
import com.ixtenix.talkingpierre.Main;

/**
 * Set as the engine's pendingRunnable by action -1 and run later by the engine.
 */
final class FirstStart implements Runnable {

    final MainState mainState;

    FirstStart(MainState mainState) {
        this.mainState = mainState;
    }

    @Override
    public final void run() {
        SharedPreferences preferences = mainState.mainActivity
                .getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Written once. Later starts keep the first timestamp.
        if (!preferences.contains("firstStartTs")) {
            SharedPreferences.Editor editor = preferences
                    .edit();
            editor.putLong("firstStartTs", System.currentTimeMillis());
            // commit blocks until the write finishes. Its boolean result is not checked.
            editor.commit();
        }

        // Runs on every start, before either branch below, so the buttons are current whichever
        // overlay or dialog follows.
        mainState.mainActivity.viewModule.hud.refreshButtons();
        // Fallback order: overlay -2, then dialog -24, then dialog -16 only if askedNotifications
        // is stored. A null dialog counts as not shown. If none shows, the view is told and the
        // talk loop restarts.
        if (mainState.isReady()) {
            mainState.mainActivity.openOverlay(-2);
        } else {
            Dialog dialog = mainState.mainActivity.createDialog(
                    -24, null);
            if (dialog == null) {
                SharedPreferences prefs = mainState.mainActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                // Only the key's presence is tested here; its stored value is never read.
                if (prefs.contains("askedNotifications")) {
                    dialog = mainState.mainActivity.createDialog(
                            -16, null);
                }
            }
            if (dialog == null) {
                mainState.mainActivity.viewModule.hud.showUpdatePrompt();
                // The talk loop starts on the shared animation manager from frame 0, and only
                // after both dialog attempts have yielded null.
                new RepeatingAnimation(
                        Main.getAnimationManager(), null, "pierreTalk", 0)
                        .playAnimation();
            }
        }
    }
}
