/*
 * Answers a push-notification dialog through the inherited proxy calls, then logs whether the user
 * subscribed.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import com.ixtenix.funnetworks.push.PushSubscriptionManager;
import com.ixtenix.funnetworks.FlurryHelper;
import com.ixtenix.talkingfriends.MainProxy;

public class PushNotificationCallback extends ProxyListener {
    public PushNotificationCallback(MainProxy proxy, int actionId) {
        super(proxy, actionId);
    }

    @Override
    public void show() {
        super.show();
        // consumeAskedAgainFlag is called once per answer, and a true result logs the event under
        // the retry name.
        String event = PushSubscriptionManager.consumeAskedAgainFlag() ?
                "PushNotificationsRetry" : "PushNotifications";
        FlurryHelper.logEvent(event, "subscribed", "yes");
    }

    @Override
    public void hide() {
        super.hide();
        String event = PushSubscriptionManager.consumeAskedAgainFlag() ?
                "PushNotificationsRetry" : "PushNotifications";
        FlurryHelper.logEvent(event, "subscribed", "no");
    }
}
