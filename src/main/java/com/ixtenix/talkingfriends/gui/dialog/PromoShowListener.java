/*
 * When the promo dialog appears, it sends a GET request to promoVideoImpressionUrl from prefs if
 * one is stored; with no URL it does nothing.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.HttpHelper;
import com.ixtenix.funnetworks.util.WorkQueue;

final class PromoShowListener implements DialogInterface.OnShowListener {
    final PromoVideoHelper helper;

    PromoShowListener(PromoVideoHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        SharedPreferences prefs = helper.proxy.getSharedPreferences("prefs", 0);
        final String url = prefs.getString("promoVideoImpressionUrl", null);
        if (url != null) {
            // The request is posted to the WorkQueue, so the network call does not run on the
            // thread that delivers onShow.
            WorkQueue.getInstance().post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        HttpHelper.executeGet(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
