package com.ixtenix.talkingfriends.gui.dialog;

import com.ixtenix.funnetworks.ui.Showable;
import com.ixtenix.talkingfriends.MainProxy;

/**
 * Both show and hide close the dialog with the same id. Only cancel goes to cancelDialog.
 */
public class ProxyListener extends ProxyAction implements Showable {
    public ProxyListener(MainProxy proxy1, int actionid) {
        super(proxy1, actionid);
    }

    @Override
    public void show() {
        proxy.closeDialog(actionId);
    }

    @Override
    public void hide() {
        proxy.closeDialog(actionId);
    }
}
