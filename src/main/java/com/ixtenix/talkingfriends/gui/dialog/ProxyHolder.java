/*
 * Pairs a MainProxy with a public counter that starts at zero.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import com.ixtenix.talkingfriends.MainProxy;

public final class ProxyHolder {
    public int count = 0;
    public final MainProxy proxy;

    public ProxyHolder(MainProxy proxy) {
        this.proxy = proxy;
    }
}
