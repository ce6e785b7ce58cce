/*
 * Gates the rate-this-app dialog: show displays it only when market text is set, rating is
 * enabled, a store URL is stored, and the stored counters allow it. RateThisAppView writes those
 * counters: it bumps the count and timestamp on each close and pins the count at the threshold
 * once a rating is given.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.funnetworks.util.ThreadUtil;

final public class RateDialog extends BaseDialog {

    private String marketText;
    private RateThisAppView rateView;

    public RateDialog(Context context, String marketText) {
        super((RateThisAppView) View.inflate(context, AppResources.Layout.rate_this_app, null));
        this.marketText = marketText;

        rateView = (RateThisAppView) content.getDialogView();
    }

    public final void show() {
        // Minimum hours between two displays
        long minTime = 16;
        boolean shouldShow;

        if (marketText == null) {
            shouldShow = false;
        } else if (!ThreadUtil.isRatingEnabled(getContext())) {
            shouldShow = false;
        } else if (rateView.getStoreUrl() == null) {
            shouldShow = false;
        } else {
            SharedPreferences settings = ThreadUtil.getPreferences(getContext());
            int count = settings.getInt("rateDialogDisplayedCount", 0);
            long time = settings.getLong("rateDialogLastDisplayedTimestamp", 0);
            long now = System.currentTimeMillis();

            // Milliseconds since the last close. With no stored timestamp, time is 0 and the gap
            // is the full current time, so the first display passes.
            long sinceLastClose = (now - time);

            int thresholdDisplayCount = 3;
            // 16 hours is 16*60*60*1000 = 57,600,000 ms, so a close 10 hours ago (36,000,000 ms)
            // blocks the show.
            long thresholdTimeDiff = minTime * 60 * 60 * 1000;
            // Debug mode lifts the count cap and removes the time gap, so the dialog can appear on
            // every show.
            if (RateThisAppView.debugMode) {
                thresholdDisplayCount = 9999;
                thresholdTimeDiff = 0;
            }

            // How many times
            boolean displayCount = count < thresholdDisplayCount;
            shouldShow = displayCount && sinceLastClose >= thresholdTimeDiff;
        }

        // Decide to show
        if (shouldShow) {
            // The view is initialised once, on the first show that passes the checks.
            if (!rateView.isInitialised()) {
                rateView.init(this, marketText);
            }

            super.show();
        }
    }

    public final void dismiss() {
        super.dismiss();
    }

}
