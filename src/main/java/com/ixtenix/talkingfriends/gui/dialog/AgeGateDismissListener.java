/*
 * Reports dismissal of the age-gate dialog opened by NewsletterPositiveListener to the caller's
 * Showable as onCancel, whatever the gate answered.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import android.content.DialogInterface;

import com.ixtenix.funnetworks.ui.Showable;

final class AgeGateDismissListener implements DialogInterface.OnDismissListener {
    final NewsletterPrompt prompt;
    final Showable callback;

    AgeGateDismissListener(NewsletterPrompt newsletterPrompt, Showable showable) {
        prompt = newsletterPrompt;
        callback = showable;
    }

    @Override
    public final void onDismiss(DialogInterface dia) {
        callback.onCancel();
    }
}
