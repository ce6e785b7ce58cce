package com.ixtenix.talkingfriends.gui.dialog;

import com.ixtenix.funnetworks.ui.Showable;
import com.ixtenix.talkingfriends.MainProxy;

/**
 * Both show and hide answer the dialog with the same id. Only cancel goes to dismissAppDialog.
 */
public class ProxyListener extends ProxyAction implements Showable {
    public ProxyListener(MainProxy proxy, int actionId) {
        super(proxy, actionId);
    }

    @Override
    public void show() {
        proxy.showAppDialog(actionId);
    }

    @Override
    public void hide() {
        proxy.showAppDialog(actionId);
    }
}
