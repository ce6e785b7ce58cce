package com.ixtenix.talkingfriends.gui.dialog;

import com.ixtenix.talkingfriends.MainProxy;

/**
 * Accepting answers the dialog through showAppDialog, while cancelling uses dismissAppDialog.
 */
public final class ProxyCallback extends ProxyAction implements ActionCallback {
    public ProxyCallback(MainProxy proxy, int actionId) {
        super(proxy, actionId);
    }

    @Override
    public final void onAccept() {
        proxy.showAppDialog(actionId);
    }
}
