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

    public ProxyAction(MainProxy proxy1, int actionid) {
        // The proxy must be non-null; every callback dereferences it.
        Assert.notNull(proxy1, "main must not be null");
        proxy = proxy1;
        actionId = actionid;
    }

    @Override
    public void onCancel() {
        proxy.dismissAppDialog(actionId);
    }
}
