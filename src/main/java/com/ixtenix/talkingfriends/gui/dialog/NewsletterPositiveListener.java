/*
 * Handles the subscribe dialog's positive button by running the age check before anything is
 * recorded. When the age must be asked, an age-gate dialog takes over, and AgeGateListener and
 * AgeGateDismissListener finish the flow. A too-young result records a refusal tagged with
 * ageGate. Any other result records acceptance, which starts the e-mail request, and shows the
 * callback.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import android.app.Dialog;

import com.ixtenix.funnetworks.ui.Showable;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateDialog;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateUtil;

final class NewsletterPositiveListener implements O7AlertDialogView.OnPositiveButtonListener {
    final NewsletterPrompt prompt;
    final Showable callback;
    final String source;
    final boolean recordAsked;
    final long time;

    NewsletterPositiveListener(NewsletterPrompt newsletterPrompt, Showable callback, String source, boolean recordAsked, long time) {
        prompt = newsletterPrompt;
        this.callback = callback;
        this.source = source;
        this.recordAsked = recordAsked;
        this.time = time;
    }

    @Override
    public final void onClick(Dialog dialog) {
        // The subscribe dialog is closed before the check, so it is gone whichever branch runs.
        dialog.dismiss();
        // In debug mode the age-check debug setting is forced to ONCE before the result is read.
        if (prompt.proxy.isInDebugMode()) {
            AgeGateUtil.debugMode = AgeGateUtil.AgeCheckDebug.ONCE;
        }

        AgeGateUtil.AgeCheckResult result = AgeGateUtil.getAgeCheckResult(prompt.proxy);
        switch (result) {
            // Nothing is recorded yet; the listeners attached to the gate record the answer when
            // it arrives.
            case ASK_FOR_AGE:
                AgeGateDialog ageGate = new AgeGateDialog(prompt.proxy);
                AgeGateListener resultListener = new AgeGateListener(prompt, source, recordAsked, callback);
                ageGate.resultListener = resultListener;
                AgeGateDismissListener dismissListener = new AgeGateDismissListener(prompt, callback);
                ageGate.addOnDismissListener(dismissListener);
                ageGate.show();
                return;
            // No callback method runs on this branch, unlike the refusal path in AgeGateListener,
            // which hides it.
            case NOT_OLD_ENOUGH:
                StringBuilder reason = new StringBuilder("ageGate");
                String suffix;
                if (this.source == null) {
                    suffix = "";
                } else {
                    suffix = " " + this.source;
                }
                reason.append(suffix);
                prompt.recordSubscribeResult(false, time, reason.toString(), recordAsked);
                return;
            // Every result other than the two above, such as IS_OLD_ENOUGH or DONT_ASK_FOR_AGE,
            // lands here.
            default:
                prompt.recordSubscribeResult(true, time, source, recordAsked);
                if (callback != null) {
                    callback.show();
                }
                return;
        }
    }
}
