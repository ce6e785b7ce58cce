/*
 * Handles the promo dialog's decline button. It records the refusal, which also marks this promo
 * URL answered for later checks, then hides the Showable if present and dismisses the dialog.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import android.app.Dialog;

import com.ixtenix.funnetworks.ui.Showable;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;

final class PromoNegativeListener implements O7AlertDialogView.OnNegativeButtonListener {
    final PromoVideoHelper helper;
    final Showable callback;

    PromoNegativeListener(PromoVideoHelper helper, Showable showable) {
        this.helper = helper;
        callback = showable;
    }

    @Override
    public final void onClick(Dialog dialog) {
        helper.handlePromoChoice(false);
        if (callback != null) {
            callback.hide();
        }
        dialog.dismiss();
    }
}
