/*
 * Finishes the newsletter flow from the age gate's answer. An old-enough or do-not-ask result
 * records acceptance and shows the callback. Any other result records a refusal, hides the
 * callback and fires event -600 on the session bus; the gate is dismissed in every case.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import com.ixtenix.funnetworks.ui.Showable;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateDialog;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateUtil;

final class AgeGateListener implements AgeGateDialog.ResultListener {
    final NewsletterPrompt prompt;
    final String source;
    final boolean recordAsked;
    final Showable callback;

    AgeGateListener(NewsletterPrompt newsletterPrompt, String source, boolean recordAsked, Showable showable) {
        prompt = newsletterPrompt; this.source = source; this.recordAsked = recordAsked; callback = showable;
    }

    @Override
    public final void onResult(AgeGateUtil.AgeCheckResult result, AgeGateDialog dia) {
        // The timestamp is taken when the answer arrives, unlike the other newsletter listeners,
        // which reuse the time the subscribe dialog was built.
        long now = System.currentTimeMillis();
        switch (result) {
            case IS_OLD_ENOUGH:
            case DONT_ASK_FOR_AGE:
                prompt.recordSubscribeResult(true, now, source, recordAsked);
                callback.show();
                break;
            default:
                // Example: source "menu" gives "ageGate menu"; a null source gives just "ageGate".
                String reason = "ageGate" + (source == null ? "" : (" " + source));
                prompt.recordSubscribeResult(false, now, reason, recordAsked);
                callback.hide();
                prompt.proxy.sessionBus.fire(-600);
                break;
        }
        dia.dismiss();
    }
}
