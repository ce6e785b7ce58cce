package com.ixtenix.talkingfriends.gui.dialog;

import com.ixtenix.talkingfriends.MainProxy;

/**
 * Accepting closes the dialog through closeDialog, while cancelling uses cancelDialog.
 */
public final class ProxyCallback extends ProxyAction implements ActionCallback {
    public ProxyCallback(MainProxy proxy1, int actionid) {
        super(proxy1, actionid);
    }

    @Override
    public final void onAccept() {
        proxy.closeDialog(actionId);
    }
}
