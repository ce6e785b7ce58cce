/*
 * When the promo dialog is cancelled only the Showable's onCancel runs, if one is present; no
 * choice is recorded, so the URL is not marked answered.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import android.content.DialogInterface;

import com.ixtenix.funnetworks.ui.Showable;

final class PromoCancelListener implements DialogInterface.OnCancelListener {
    final PromoVideoHelper helper;
    final Showable callback;

    PromoCancelListener(PromoVideoHelper helper, Showable showable) {
        this.helper = helper;
        callback = showable;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (callback != null) {
            callback.onCancel();
        }
    }
}
