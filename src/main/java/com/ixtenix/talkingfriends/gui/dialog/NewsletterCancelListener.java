package com.ixtenix.talkingfriends.gui.dialog;

import android.content.DialogInterface;

import com.ixtenix.funnetworks.ui.Showable;

/**
 * A cancel is logged and counted like a decline before onCancel is forwarded.
 */
final class NewsletterCancelListener implements DialogInterface.OnCancelListener {
    final NewsletterPrompt prompt;
    final long time;
    final String source;
    final boolean recordAsked;
    final Showable callback;

    NewsletterCancelListener(NewsletterPrompt newsletterPrompt, long l, String s, boolean recordasked, Showable showable) {
        prompt = newsletterPrompt; time = l; source = s; recordAsked = recordasked; callback = showable;
    }

    @Override
    public final void onCancel(DialogInterface dia) {
        prompt.recordSubscribeResult(false, time, source, recordAsked);
        if (callback != null) {
            callback.onCancel();
        }
    }
}
