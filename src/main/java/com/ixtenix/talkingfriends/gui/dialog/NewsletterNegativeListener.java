/*
 * Handles the subscribe dialog's negative button. It records a refusal with the build-time
 * timestamp and source, calls hide on the Showable if one is present, and dismisses the dialog
 * last.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import android.app.Dialog;

import com.ixtenix.funnetworks.ui.Showable;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;

final class NewsletterNegativeListener implements O7AlertDialogView.OnNegativeButtonListener {
    final NewsletterPrompt prompt;
    final long time;
    final String source;
    final boolean recordAsked;
    final Showable callback;

    NewsletterNegativeListener(NewsletterPrompt newsletterPrompt, long time, String source, boolean recordAsked, Showable showable) {
        prompt = newsletterPrompt;
        this.time = time;
        this.source = source;
        this.recordAsked = recordAsked;
        callback = showable;
    }

    @Override
    public final void onClick(Dialog dialog) {
        // With recordAsked true this also raises nAsked and sets lastAsked, which limits later
        // prompts.
        prompt.recordSubscribeResult(false, time, source, recordAsked);
        if (callback != null) {
            callback.hide();
        }
        dialog.dismiss();
    }
}
