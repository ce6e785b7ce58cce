/*
 * Records the user's answer to the promo-video dialog, opens the promo link on acceptance, and
 * marks the URL so it is not offered again by default.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import android.content.SharedPreferences;
import android.net.Uri;

import com.ixtenix.funnetworks.util.UriOpener;
import com.ixtenix.funnetworks.FlurryHelper;
import com.ixtenix.talkingfriends.MainProxy;

public final class PromoVideoHelper {
    final MainProxy proxy;

    public PromoVideoHelper(MainProxy proxy) {
        this.proxy = proxy;
    }

    /**
     * Does nothing when no promoVideoUrl is stored; otherwise it logs the answer and sets the URL
     * to true in promoVideo, which createPromoDialog checks.
     */
    protected final void handlePromoChoice(boolean accepted) {
        SharedPreferences approved = proxy.getSharedPreferences("prefs", 0);
        String promo = approved.getString("promoVideoUrl", null);
        if (promo != null) {
            if (accepted) {
                String name = "";
                FlurryHelper.logEvent("PromoUrl", "accepted", "yes", "url",
                        approved.getString("promoVideoUrl", name));
                // The click URL is used when present; otherwise the promo URL itself is opened.
                String url = approved.getString("promoVideoClickUrl",
                        approved.getString("promoVideoUrl", name));
                UriOpener.openUri(proxy, Uri.parse(url));
            } else {
                FlurryHelper.logEvent("PromoUrl", "accepted", "no");
            }

            SharedPreferences shown = proxy.getSharedPreferences("promoVideo", 0);
            SharedPreferences.Editor editor = shown.edit();
            // The key is the URL itself, so a new URL placed in prefs is offered again.
            editor.putBoolean(promo, true);
            editor.commit();
        }
    }
}
