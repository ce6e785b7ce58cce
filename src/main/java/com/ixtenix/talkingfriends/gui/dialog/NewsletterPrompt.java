/*
 * Decides whether to offer a newsletter subscription or else a promo-video dialog, builds the
 * chosen dialog and records the user's answer. createPromoDialog tries the newsletter path first
 * and falls back to the promo dialog when that path yields null or the age check says the user is
 * too young. createNewsletterDialog checks child mode, a stored subscription address, an existing
 * subscription, at most two earlier asks and a two-day gap, then has createSubscribeDialog wire
 * the listener classes. Those listeners report back through recordSubscribeResult, which logs the
 * answer, starts an e-mail on acceptance and updates the ask counter in the newsletter
 * preferences.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.ui.Showable;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialog;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;
import com.ixtenix.funnetworks.util.UriOpener;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.funnetworks.FlurryHelper;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateUtil;
import com.ixtenix.util.AppUtils;

public class NewsletterPrompt {
    private static final String TAG = NewsletterPrompt.class.getName();
    /**
     * Shared with the listener classes, which reach preferences, the debug flag and the session
     * bus through it.
     */
    final MainProxy proxy;

    public NewsletterPrompt(MainProxy proxy) {
        this.proxy = proxy;
    }

    /**
     * Returns null when neither a newsletter nor a promo dialog may be shown.
     */
    public final Dialog createPromoDialog(String source, Showable callback) {
        Dialog dialog = createNewsletterDialog(source, callback);
        // Each failed promo check below leaves the result null, so the caller gets no dialog at
        // all.
        if (dialog == null || AgeGateUtil.getAgeCheckResult(proxy) ==
                AgeGateUtil.AgeCheckResult.NOT_OLD_ENOUGH) {
            PromoVideoHelper promoHelper = new PromoVideoHelper(proxy);
            String promoUrl = promoHelper.proxy.getSharedPreferences("prefs", 0)
                    .getString("promoVideoUrl", null);
            if (promoUrl == null) {
                dialog = null;
            } else if (promoHelper.proxy.getSharedPreferences(promoHelper.proxy.getPreferencesName(), 0).
                    getBoolean("childMode", false)) {
                dialog = null;
            } else if (! AppUtils.isNetworkAvailable(promoHelper.proxy)){
                dialog = null;
            } else if (promoHelper.proxy.getSharedPreferences("promoVideo", 0).getBoolean(promoUrl, false)
                    && !promoHelper.proxy.getPreferences().getBoolean("settings.alwaysShowPromoVideoDialog", false)) {
                // Reached when this URL was already answered, since PromoVideoHelper marks it true
                // in promoVideo, and the alwaysShowPromoVideoDialog setting is off.
                dialog = null;
            } else {
                SharedPreferences prefs = promoHelper.proxy.getSharedPreferences("prefs", 0);
                if (prefs.getString("promoVideoUrl", null) == null) {
                    dialog = null;
                } else {
                    O7AlertDialog dialog1 = new O7AlertDialog(promoHelper.proxy);
                    dialog = dialog1;
                    O7AlertDialogView view = dialog1.getView();
                    // A missing promoVideoText gives an empty message.
                    String promoVideoText = prefs.getString("promoVideoText", "");
                    view.setMessage(promoVideoText);
                    PromoPositiveListener positiveListener = new PromoPositiveListener(promoHelper, callback);
                    view.setOnPositiveButtonListener(positiveListener);
                    PromoNegativeListener negativeListener = new PromoNegativeListener(promoHelper, callback);
                    view.setOnNegativeButtonListener(negativeListener);
                    PromoCancelListener cancelListener = new PromoCancelListener(promoHelper, callback);
                    dialog1.setOnCancelListener(cancelListener);
                    // All listeners are attached before initView, as createSubscribeDialog also
                    // does.
                    dialog1.initView();
                    // The show listener is attached after initView; it sends the impression
                    // request when the dialog appears.
                    PromoShowListener showListener = new PromoShowListener(promoHelper);
                    dialog1.setOnShowListener(showListener);
                }
            }
        }
        return dialog;
    }

    /**
     * Returns null in each refusal case; otherwise a dialog built with recordAsked true, so
     * answering it counts toward the limits checked here.
     */
    public final Dialog createNewsletterDialog(String source, Showable callback) {
        SharedPreferences prefs = proxy.getSharedPreferences("prefs", 0);
        Dialog dialog;

        //check whether subscribing is disallowed
        String prefsName = proxy.getPreferencesName();
        SharedPreferences preferences = proxy.getSharedPreferences(prefsName, 0);
        // childMode is read from the proxy's own preference file, the other keys from prefs.
        if(preferences.getBoolean("childMode", false)) {
            dialog = null;
        } else if (!prefs.contains("subscriptionEmail")) {
            dialog = null;
        }
        // check whether already subscribed
        else if (prefs.getString("subscribed", "false").equals("true"))  {
            // Only the exact string "true" counts as subscribed; the value is stored as text.
            dialog = null;
        }
        // check whether nAsked exceeded
        else {
            SharedPreferences newsletter = proxy.getSharedPreferences("newsletter", 0);
            int nAsked = newsletter.getInt("nAsked", 0);
            // Example: after two recorded asks nAsked is 2 and no more dialogs are built here.
            if (nAsked >= 2) {
                dialog = null;
            }
            // last asked too recently
            else {
                long lastAsked = newsletter.getLong("lastAsked", 0);
                long now = System.currentTimeMillis();
                // 172800000 ms is 48 hours: 2 × 24 × 3600 × 1000.
                long twoDays = 172800000;
                // A missing lastAsked defaults to 0, so a first ask passes; a clock set back
                // before lastAsked makes the difference negative and blocks the dialog.
                if (now - lastAsked < twoDays) {
                    dialog = null;
                }
                //create dialog
                else {
                    dialog = createSubscribeDialog(source, true, callback);
                }
            }
        }
        return dialog;
    }

    /**
     * recordAsked false lets a caller show the dialog without it counting toward the ask limit and
     * gap.
     */
    public final Dialog createSubscribeDialog(String source, boolean recordAsked, final Showable callback) {
        //check once again whether newsletter suggestion is allowed
        boolean dialogValid = proxy.getSharedPreferences("prefs", 0).contains("subscriptionEmail");

        if (!dialogValid) {
            return null;
        }
        //age check
        else if (AgeGateUtil.getAgeCheckResult(proxy) == AgeGateUtil.AgeCheckResult.NOT_OLD_ENOUGH) {
            return null;
        }
        else {
            O7AlertDialog subDialog = new O7AlertDialog(proxy);
            O7AlertDialogView view = subDialog.getView();

            // One timestamp is shared by all three listeners, so the lastAsked they save is the
            // dialog's build time, not the time of the answer.
            long now = System.currentTimeMillis();

            //text
            view.setTitle(AppResources.String.subscribe_dialog_title);
            view.setMessage(AppResources.String.subscribe_dialog);

            NewsletterPositiveListener positiveListener = new NewsletterPositiveListener(this, callback, source, recordAsked, now);
            view.setOnPositiveButtonListener(positiveListener);

            NewsletterNegativeListener negativeListener = new NewsletterNegativeListener(this, now, source, recordAsked, callback);
            view.setOnNegativeButtonListener(negativeListener);

            NewsletterCancelListener cancelListener = new NewsletterCancelListener(this, now, source, recordAsked, callback);
            subDialog.setOnCancelListener(cancelListener);
            subDialog.initView();

            return subDialog;
        }
    }

    /**
     * Example: success with source "menu" logs "subscribe menu"; a refusal with a null source logs
     * "no".
     */
    protected final void recordSubscribeResult(boolean success, long time, String source, boolean recordAsked) {
        if (success) {
            SharedPreferences prefs = proxy.getSharedPreferences("prefs", 0);

            //record the response
            StringBuilder where = new StringBuilder("subscribe");
            if (source == null) {
                source = "";
            } else {
                source = " " + source;
            }
            where.append(source);
            FlurryHelper.logEvent("SubscribeToNewsletter", "subscribeMenu", where.toString());

            //construct email
            String email = prefs.getString("subscriptionEmail", "");
            String subject = proxy.getString(AppResources.String.subscribe_title);

            //create body with link
            String deviceInfo = AppUtils.getNetworkInfo(proxy, false);
            // The link value is the salt prefix followed by the SHA-1 hex of the api secret joined
            // to the device network info, and it fills the placeholder in subscribe_body.
            String apiHash = AppUtils.sha1Hex(TalkingFriendsApplication.apiSecret + deviceInfo);
            String linkValue = TalkingFriendsApplication.saltPrefix + apiHash;
            String subscribeBody = proxy.getString(AppResources.String.subscribe_body);
            String body = String.format(subscribeBody, linkValue);

            //request that email app launch
            try {
                UriOpener.sendEmail(proxy,
                        email, subject, body, 9);
            } catch (ActivityNotFoundException e) {
                // no e-mail app is available; the request is dropped
            }

        } else {
            //record the response
            StringBuilder where = new StringBuilder("no");
            if (source == null) {
                source = "";
            } else {
                source = " " + source;
            }
            where.append(source);
            FlurryHelper.logEvent("SubscribeToNewsletter", "subscribeMenu", where.toString());

        }
        //increase suggest count
        if (recordAsked) {
            SharedPreferences newsletter = proxy.getSharedPreferences("newsletter", 0);
            int nAsked = newsletter.getInt("nAsked", 0);
            SharedPreferences.Editor editor = newsletter.edit();
            // Count and time go out in one commit, and createNewsletterDialog reads both for its
            // two-ask and two-day checks.
            editor.putInt("nAsked", nAsked+1);
            editor.putLong("lastAsked", time);
            editor.commit();
        }
    }
}
