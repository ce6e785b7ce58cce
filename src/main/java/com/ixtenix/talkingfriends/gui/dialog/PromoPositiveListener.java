/*
 * Handles the promo dialog's accept button. It dismisses the dialog, then has PromoVideoHelper log
 * the acceptance, open the promo link and mark the URL answered, and finally shows the Showable if
 * present.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import android.app.Dialog;

import com.ixtenix.funnetworks.ui.Showable;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;

final class PromoPositiveListener implements O7AlertDialogView.OnPositiveButtonListener {
    final PromoVideoHelper helper;
    final Showable callback;

    PromoPositiveListener(PromoVideoHelper helper, Showable showable) {
        this.helper = helper;
        callback = showable;
    }

    @Override
    public final void onClick(Dialog dialog) {
        dialog.dismiss();
        helper.handlePromoChoice(true);
        if (callback != null) {
            callback.show();
        }
    }
}
