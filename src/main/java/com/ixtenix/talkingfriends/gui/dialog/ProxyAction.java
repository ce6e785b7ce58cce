package com.ixtenix.talkingfriends.gui.dialog;

import com.ixtenix.funnetworks.ui.Component;
import com.ixtenix.talkingfriends.MainProxy;

import org.springframework.util.Assert;

/**
 * Binds a dialog action id to the proxy. A cancel forwards that id to dismissAppDialog.
 */
public class ProxyAction implements Component {
    public MainProxy proxy;
    public int actionId;

    public ProxyAction(MainProxy proxy, int actionId) {
        // The proxy must be non-null; every callback dereferences it.
        Assert.notNull(proxy, "main must not be null");
        this.proxy = proxy;
        this.actionId = actionId;
    }

    @Override
    public void onCancel() {
        proxy.dismissAppDialog(actionId);
    }
}
