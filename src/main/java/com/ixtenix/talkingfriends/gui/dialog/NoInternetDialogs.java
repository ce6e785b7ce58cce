/*
 * Builds the untitled no-internet dialog through DialogFactory, passing -1 so no title is set.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import android.app.Dialog;

import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.MainProxy;

public final class NoInternetDialogs {
    public static Dialog create(MainProxy proxy, ActionCallback callback) {
        return DialogFactory.create(
                proxy, -1, AppResources.String.no_internet_connection, callback);
    }
}
