/*
 * Records a refusal when the subscribe dialog is cancelled, using the time and source captured
 * when the dialog was built, then passes onCancel to the Showable if one was given.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import android.content.DialogInterface;

import com.ixtenix.funnetworks.ui.Showable;

final class NewsletterCancelListener implements DialogInterface.OnCancelListener {
    final NewsletterPrompt prompt;
    final long time;
    final String source;
    final boolean recordAsked;
    final Showable callback;

    NewsletterCancelListener(NewsletterPrompt newsletterPrompt, long time, String source, boolean recordAsked, Showable showable) {
        prompt = newsletterPrompt; this.time = time; this.source = source; this.recordAsked = recordAsked; callback = showable;
    }

    @Override
    public final void onCancel(DialogInterface dia) {
        // recordAsked decides whether this cancel counts toward the two-ask limit and the two-day
        // gap.
        prompt.recordSubscribeResult(false, time, source, recordAsked);
        if (callback != null) {
            callback.onCancel();
        }
    }
}
