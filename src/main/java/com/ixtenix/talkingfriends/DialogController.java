/*
 * Creates, shows and tracks the app's modal dialogs, keyed by negative integer IDs. createDialog
 * first asks shouldShowDialog, which resets promoEnabled and pauseOnShow to true. The ID's case
 * then builds the dialog and may clear those flags, and showDialog reads them to apply the
 * promotional rate limit and soft-pause the proxy before it shows the dialog and registers it in
 * activeDialogs. Answers go through answerDialog and recordAnswer, which stamps the answer time in
 * the promoDialog preferences. Both the answer path and the dismiss listeners end in
 * onDialogDismissed and restoreAfterDialog, which decide whether to soft-resume the proxy and drop
 * the ID so it can be created again.
 */
package com.ixtenix.talkingfriends;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.ixtenix.engine.Engine;
import com.ixtenix.funnetworks.FlurryHelper;
import com.ixtenix.funnetworks.push.PushSubscriptionManager;
import com.ixtenix.funnetworks.ui.DialogControl;
import com.ixtenix.funnetworks.ui.dialog.BaseDialog;
import com.ixtenix.funnetworks.ui.dialog.O7ParentalGateDialogView;
import com.ixtenix.funnetworks.ui.dialog.ParentalGateDialog;
import com.ixtenix.funnetworks.ui.dialog.RateDialog;
import com.ixtenix.talkingfriends.gui.dialog.DialogFactory;
import com.ixtenix.talkingfriends.gui.dialog.NewsletterPrompt;
import com.ixtenix.talkingfriends.gui.dialog.NoInternetDialogs;
import com.ixtenix.talkingfriends.gui.dialog.ProxyCallback;
import com.ixtenix.talkingfriends.gui.dialog.ProxyHolder;
import com.ixtenix.talkingfriends.gui.dialog.ProxyListener;
import com.ixtenix.talkingfriends.gui.dialog.PushNotificationCallback;
import com.ixtenix.talkingfriends.gui.dialog.ViewDialogFactory;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateDialog;
import com.ixtenix.talkingfriends.variants.AppSettings;
import com.ixtenix.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class DialogController {

    // Dialogs remember what has been paused.
    public boolean promoEnabled = true;
    /**
     * pauseOnShow and promoEnabled are one shared pair for whichever dialog createDialog last
     * handled, not one per ID. shouldShowDialog sets both to true, the chosen case may clear them,
     * and showDialog and recordAnswer read them later, so a createDialog for another ID in between
     * changes what an answer records.
     */
    public boolean pauseOnShow = true;
    /**
     * Written only by onDialogDismissed from the dismissed ID, then read by restoreAfterDialog to
     * decide whether the proxy is soft-resumed.
     */
    public boolean softPaused = false;

    // Members.
    public MainProxy mainProxy;
    /**
     * Read only in showDialog, where a non-null value makes every dialog come back as null without
     * being shown.
     */
    private DialogControl dialogHost;

    // Dialogs.
    protected NewsletterPrompt offerDialogs;
    /**
     * Source of the push subscription dialogs for IDs -1, -2, -19 and -24; while it is null, those
     * cases create nothing.
     */
    protected PushSubscriptionManager dialogFactory;

    // Mapping ID <--> dialog.
    private Map<Integer, Dialog> activeDialogs = new HashMap<>();

    // Promotional dialogs.
    private ProxyHolder promoTracker;
    /**
     * Set by setInAppBillingIdUpgrade; must be non-null before launchUpgradeBuy, which throws
     * otherwise.
     */
    private String inAppBillingIdUpgrade = null;

    /**
     * The proxy serves as the context and owner activity of the dialogs shown here and backs the
     * promo tracker's preferences.
     */
    public DialogController(MainProxy mainProxy) {
        this.mainProxy = mainProxy;
        this.offerDialogs = new NewsletterPrompt(this.mainProxy);
        this.promoTracker = new ProxyHolder(this.mainProxy);
    }

    /**
     * Creates a dialog with the provided ID.
     * returns null, if the dialog should not be created.
     */
    public Dialog createDialog(int id, Dialog customDialog) {
        Dialog dialog = null;
        // When the gate refuses, the ID is never checked and null is returned, so an unknown ID
        // only throws once the gate passes.
        if (shouldShowDialog(id)) {
            // Cases that build nothing keep customDialog; with a null customDialog that stays
            // null, and showDialog then shows nothing.
            dialog = customDialog;
            switch (id) {
                // Billing error: shown whenever the gate passes, without pausing the app and
                // without the promo limit.
                case -230:
                    dialog = DialogFactory.create(mainProxy, AppResources.String.billing_error_title1, AppResources.String.billing_error_msg2,
                            new ProxyCallback(mainProxy, id));
                    promoEnabled = false;
                    pauseOnShow = false;
                    break;
                case -26:
                    // The rate prompt is built only outside child mode. Its dismiss listener
                    // routes to onDialogDismissed, so a dismissal without an answer still frees
                    // the ID.
                    if (!TalkingFriendsApplication.isChildMode()) {
                        TalkingFriendsApplication.getPushSettings();
                        RateDialog rateDialog = new RateDialog(mainProxy, AppSettings.getRateText(mainProxy));
                        dialog = rateDialog;
                        rateDialog.addOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                DialogController.this.onDialogDismissed(-26);
                            }
                        });
                        promoEnabled = false;
                        pauseOnShow = false;
                    }
                    break;
                case -25:
                    // The age gate keeps both flags set, so it pauses the app and counts as
                    // promotional.
                    AgeGateDialog ageGateDialog = new AgeGateDialog(mainProxy);
                    dialog = ageGateDialog;
                    ageGateDialog.addOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            DialogController.this.onDialogDismissed(-25);
                        }
                    });
                    break;
                case -24:
                    // -24 and -19 offer push subscription only when push is available, a factory
                    // is set and child mode is off. Each callback then asks the proxy for -16, so
                    // the child-mode prompt follows whichever choice the user makes.
                    if (TalkingFriendsApplication.getPushSettings().isAvailable() && dialogFactory != null
                            && !TalkingFriendsApplication.isChildMode()) {
                        dialog = dialogFactory.createSubscribeDialog(false, new PushNotificationCallback(mainProxy, id) {
                            @Override
                            public void show() {
                                super.show();
                                proxy.createDialog(-16, null);
                            }

                            @Override
                            public void hide() {
                                super.hide();
                                proxy.createDialog(-16, null);
                            }

                            @Override
                            public void onCancel() {
                                super.onCancel();
                                proxy.createDialog(-16, null);
                            }
                        }, true);
                        promoEnabled = false;
                    }
                    break;
                case -23:
                    // -23 requires customDialog to be a ParentalGateDialog, since it is cast
                    // without a check. The gate's canceled and dismissed flags become pauseOnShow
                    // and promoEnabled; for example, the gate built in -16 has canceled set true,
                    // so it pauses the app.
                    ParentalGateDialog gateDialog = (ParentalGateDialog) dialog;
                    gateDialog.addOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            DialogController.this.onDialogDismissed(-23);
                        }
                    });
                    pauseOnShow = gateDialog.canceled;
                    promoEnabled = gateDialog.dismissed;
                    break;
                case -21:
                    // -21 shows customDialog as given, with both flags left at their defaults.
                    break;
                case -19:
                    if (TalkingFriendsApplication.getPushSettings().isAvailable() && dialogFactory != null
                            && !TalkingFriendsApplication.isChildMode()) {
                        dialog = dialogFactory.showSubscribeDialog(new PushNotificationCallback(mainProxy, id) {
                            @Override
                            public void show() {
                                super.show();
                                proxy.createDialog(-16, null);
                            }

                            @Override
                            public void hide() {
                                super.hide();
                                proxy.createDialog(-16, null);
                            }

                            @Override
                            public void onCancel() {
                                super.onCancel();
                                proxy.createDialog(-16, null);
                            }
                        });
                        promoEnabled = false;
                    }
                    break;
                case -18:
                    dialog = DialogFactory.create(mainProxy, AppResources.String.childmode_title, AppResources.String.childmode_bubble,
                            new ProxyCallback(mainProxy, id));
                    promoEnabled = false;
                    break;
                case -17:
                    // The upgrade offer appears only when ads are not suppressed, the network is
                    // up and the store inventory is loaded; its accept action starts
                    // launchUpgradeBuy.
                    if (!mainProxy.isAdsSuppressed() && AppUtils.isNetworkAvailable(mainProxy)
                            && mainProxy.getPurchaseManager().isInventoryLoaded()) {
                        dialog = ViewDialogFactory.create(mainProxy, AppResources.String.childmode_title, AppResources.String.noads_buy_dialog,
                                new ProxyListener(mainProxy, id) {

                                    @Override
                                    public void show() {
                                        super.show();
                                        DialogController.this.launchUpgradeBuy();
                                    }
                                });
                        promoEnabled = false;
                    }
                    break;
                case -16:
                    final SharedPreferences prefs = mainProxy.getSharedPreferences(mainProxy.getPreferencesName(),
                            Context.MODE_PRIVATE);
                    // The child-mode prompt appears only until a childMode value is stored. Each
                    // of its show, hide and cancel callbacks writes one, so once any of them runs
                    // the prompt does not return.
                    if (!prefs.contains("childMode")) {
                        dialog = ViewDialogFactory.create(mainProxy, AppResources.String.childmode_title, AppResources.String.childmode_enable_dialog,
                                new ProxyListener(mainProxy, id) {

                                    @Override
                                    public void show() {
                                        // Accepting stores true at once and opens a parental gate
                                        // through createDialog(-23). Passing the gate dismisses
                                        // it, shows -17 and reports child mode on, while a gate
                                        // dismissed without a pass stores false and reports it
                                        // off.
                                        super.show();
                                        FlurryHelper.logEvent("ChildMode", "firstStart", "on");
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("childMode", true);
                                        editor.commit();
                                        ParentalGateDialog parentalGate = new ParentalGateDialog(proxy);
                                        parentalGate.view.setOnInputFinishedListener(
                                                new O7ParentalGateDialogView.OnInputFinishedListener() {

                                                    @Override
                                                    public void onInputFinished(Dialog dialog, boolean result) {
                                                        dialog.dismiss();
                                                        if (result) {
                                                            proxy.createDialog(-17, null);
                                                            proxy.onChildModeChanged(true);
                                                        }
                                                    }
                                                });
                                        parentalGate.addOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialogInterface) {
                                                if (((ParentalGateDialog) dialogInterface).view.getPassed() != Boolean.TRUE) {
                                                    FlurryHelper.logEvent("ChildMode", "firstStart", "off");
                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    editor.putBoolean("childMode", false);
                                                    editor.commit();
                                                    proxy.onChildModeChanged(false);
                                                }
                                            }
                                        });
                                        // Marking the gate canceled before createDialog makes case
                                        // -23 set pauseOnShow, and makes onDialogDismissed(-23)
                                        // soft-resume the proxy afterwards.
                                        parentalGate.canceled = true;
                                        DialogController.this.createDialog(-23, parentalGate);
                                        proxy.onChildModeChanged(false);
                                    }

                                    @Override
                                    public void hide() {
                                        super.hide();
                                        FlurryHelper.logEvent("ChildMode", "firstStart", "off");
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("childMode", false);
                                        editor.commit();
                                        proxy.onChildModeChanged(false);
                                    }

                                    @Override
                                    public void onCancel() {
                                        super.onCancel();
                                        FlurryHelper.logEvent("ChildMode", "firstStart", "off");
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("childMode", false);
                                        editor.commit();
                                        proxy.onChildModeChanged(false);
                                    }
                                });
                        promoEnabled = false;
                    }
                    break;
                case -15:
                // -15 and -12 show customDialog unchanged, without pausing or the promo limit.
                case -12:
                    promoEnabled = false;
                    pauseOnShow = false;
                    break;
                case -14:
                    // -14 and -13 report a billing error only while the inventory is not loaded;
                    // -14 leaves the app running, while -13 pauses it.
                    if (!mainProxy.getPurchaseManager().isInventoryLoaded()) {
                        dialog = DialogFactory.create(mainProxy, AppResources.String.billing_error_title1,
                                AppResources.String.billing_error_msg1, new ProxyCallback(mainProxy, id));
                        promoEnabled = false;
                        pauseOnShow = false;
                    }
                    break;
                case -13:
                    if (!mainProxy.getPurchaseManager().isInventoryLoaded()) {
                        dialog = DialogFactory.create(mainProxy, AppResources.String.billing_error_title1,
                                AppResources.String.billing_error_msg1, new ProxyCallback(mainProxy, id));
                        promoEnabled = false;
                    }
                    break;
                case -11:
                    // -11 and -10 report a network error only when offline; -11 does not pause,
                    // -10 does. -9 and -8 below follow the same split for the no-internet dialog.
                    if (!AppUtils.isNetworkAvailable(mainProxy)) {
                        dialog = DialogFactory.create(mainProxy, AppResources.String.billing_error_title2, AppResources.String.billing_error_msg3,
                                new ProxyCallback(mainProxy, id));
                        promoEnabled = false;
                        pauseOnShow = false;
                    }
                    break;
                case -10:
                    if (!AppUtils.isNetworkAvailable(mainProxy)) {
                        dialog = DialogFactory.create(mainProxy, AppResources.String.billing_error_title2, AppResources.String.billing_error_msg3,
                                new ProxyCallback(mainProxy, id));
                        promoEnabled = false;
                    }
                    break;
                case -9:
                    if (!AppUtils.isNetworkAvailable(mainProxy)) {
                        dialog = NoInternetDialogs.create(mainProxy, new ProxyCallback(mainProxy, id));
                        promoEnabled = false;
                        pauseOnShow = false;
                    }
                    break;
                case -8:
                    if (!AppUtils.isNetworkAvailable(mainProxy)) {
                        dialog = NoInternetDialogs.create(mainProxy, new ProxyCallback(mainProxy, id));
                        promoEnabled = false;
                    }
                    break;
                case -5:
                    // -5 leaves promoEnabled set, so its promo dialog is subject to the answer
                    // count and the 36-hour wait in showDialog. It is skipped while the engine
                    // settings disable knockdown.
                    if (!Engine.getInstance().settings.knockdownDisabled) {
                        dialog = offerDialogs.createPromoDialog("knockdown", new ProxyListener(mainProxy, id));
                    }
                    break;
                case -4:
                    // -4 and -3 always build their dialog from the offer prompt, without pausing
                    // or the promo limit.
                    dialog = offerDialogs.createSubscribeDialog("offer", false, new ProxyListener(mainProxy, id));
                    promoEnabled = false;
                    pauseOnShow = false;
                    break;
                case -3:
                    dialog = offerDialogs.createNewsletterDialog("about", new ProxyListener(mainProxy, id));
                    promoEnabled = false;
                    pauseOnShow = false;
                    break;
                case -2:
                    if (dialogFactory != null) {
                        dialog = dialogFactory.createSubscribeDialog(true, new PushNotificationCallback(mainProxy, id), false);
                        promoEnabled = false;
                        pauseOnShow = false;
                    }
                    break;
                case -1:
                    if (TalkingFriendsApplication.getPushSettings().isAvailable() && dialogFactory != null
                            && !TalkingFriendsApplication.isChildMode()) {
                        dialog = dialogFactory.showSubscribeDialog(new PushNotificationCallback(mainProxy, id));
                        promoEnabled = false;
                    }
                    break;
                default:
                    // Unknown IDs throw, but only after the gate has passed.
                    throw new IllegalStateException("Unknown dialog ID = " + id);
            }
            // showDialog may still drop the case's result, so the caller gets null whenever
            // nothing was shown.
            dialog = showDialog(id, dialog);
        }
        return dialog;
    }

    public final boolean shouldShowDialog(int id) {
        // Passes only when the proxy reports its engine is not ready, the proxy is running and no
        // dialog with this ID is registered. On passing it resets both flags to true, so each case
        // starts from the pausing, promo-limited default and opts out.
        boolean engineReady = mainProxy.isEngineReady();
        boolean running = mainProxy.isRunning();
        if (!engineReady && running && !activeDialogs.containsKey(id)) {
            promoEnabled = true;
            pauseOnShow = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the provided dialog.
     */
    public final Dialog showDialog(int id, Dialog dialog) {
        if (dialog != null) {
            // Promotional dialogs are limited to one answer and at most one per 36 hours.
            boolean approved = (!promoEnabled || promoTracker == null)
                    || TalkingFriendsApplication.isPromoLimitDisabled()
                    || (promoTracker.count <= 0 && System.currentTimeMillis()
                            - promoTracker.proxy.getSharedPreferences("promoDialog", Context.MODE_PRIVATE)
                                    .getLong("nAnswered", 0L) >= 129600000L);
            if (approved) {
                if (dialogHost == null) {
                    // A pausing dialog is refused while the app is already soft-paused, so a
                    // second pausing dialog is not shown over the first; a non-pausing one shows
                    // either way.
                    if (!pauseOnShow || !mainProxy.isAppSoftPaused()) {
                        if (pauseOnShow) {
                            mainProxy.softPause();
                        }

                        dialog.setOwnerActivity(mainProxy);
                        dialog.show();
                        // Registering the ID makes shouldShowDialog refuse the same ID until
                        // restoreAfterDialog removes it.
                        activeDialogs.put(id, dialog);
                    } else {
                        dialog = null;
                    }
                } else {
                    dialog = null;
                }
            } else {
                dialog = null;
            }
        }
        return dialog;
    }

    /**
     * Action callback.
     */
    public void answerDialog(int id) {
        // recordAnswer reads promoEnabled as the last createDialog left it; it is cleared after the
        // answer. -23 is answered through its gate's own listeners and is not accepted here.
        switch (id) {
            case -230:
            case -26:
            case -25:
            case -24:
            case -21:
            case -19:
            case -18:
            case -17:
            case -16:
            case -15:
            case -14:
            case -13:
            case -12:
            case -11:
            case -10:
            case -9:
            case -8:
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
                recordAnswer(id);
                break;
            default:
                throw new IllegalStateException("Unknown dialog ID = " + id);
        }
        // Clearing the flag after the answer means a later direct recordAnswer does not stamp
        // again until the next createDialog resets it.
        promoEnabled = false;
    }

    /**
     * Records an answer to the dialog.
     */
    public final void recordAnswer(int id) {
        // Only promo-limited dialogs are counted. The increment makes showDialog refuse promo
        // dialogs while count stays above zero, and the stored time starts the 36-hour wait;
        // commit writes it before returning.
        if (promoEnabled) {
            promoTracker.count++;
            long currentTimeMillis = System.currentTimeMillis();
            SharedPreferences.Editor editor = promoTracker.proxy.getSharedPreferences("promoDialog",
                    Context.MODE_PRIVATE).edit();
            editor.putLong("nAnswered", currentTimeMillis);
            editor.commit();
        }
        // Every recorded answer also runs the dismiss path, so the ID is freed and the proxy
        // resumed as for a dismissal.
        onDialogDismissed(id);
    }

    /**
     * Dismiss callback.
     */
    public void onDialogDismissed(int id) {
        // Reset first; the switch decides whether restoreAfterDialog resumes the proxy: the IDs
        // shown with pauseOnShow resume it.
        softPaused = false;
        switch (id) {
            case -230:
            case -26:
            case -15:
            case -14:
            case -12:
            case -11:
            case -9:
            case -4:
            case -2:
                softPaused = false;
                break;
            case -25:
            case -24:
            case -21:
            case -19:
            case -18:
            case -17:
            case -16:
            case -13:
            case -10:
            case -8:
            case -5:
            case -3:
            case -1:
                softPaused = true;
                break;
            case -23:
                // -23 takes the canceled flag of the registered gate, which matches the
                // pauseOnShow value that case -23 gave it.
                softPaused = ((BaseDialog) activeDialogs.get(-23)).canceled;
                break;
            default:
                // Unknown IDs throw before any resume or removal.
                throw new IllegalStateException("Unknown dialog ID = " + id);
        }
        restoreAfterDialog(id);
    }

    /**
     * Resumes the engine if needed and forgets the dismissed dialog.
     */
    public final void restoreAfterDialog(int id) {
        if (softPaused) {
            // When the engine is ready, the proxy's softPaused field is cleared before softResume
            // runs.
            if (mainProxy.isEngineReady()) {
                mainProxy.softPaused = false;
            }
            mainProxy.softResume();
        }
        // The ID is removed whether or not the proxy was resumed, so the dialog can be created
        // again.
        activeDialogs.remove(Integer.valueOf(id));
    }

    /**
     * Launches the in-app buying process.
     */
    public final void launchUpgradeBuy() {
        if (inAppBillingIdUpgrade == null) {
            throw new IllegalStateException("'inAppBillingIdUpgrade' == NULL! "
                    + "This value has to be set before calling launchBuy().");
        }

        // Each createDialog returns non-null only if it actually showed its error: -11 when
        // offline, -14 when the inventory is not loaded. Online with the inventory loaded, both
        // return null and the purchase starts; offline, -11 shows and the && skips both -14 and
        // the purchase. A gate refusal also yields null.
        if (createDialog(-11, null) == null && createDialog(-14, null) == null) {
            mainProxy.getPurchaseManager().purchase(inAppBillingIdUpgrade);
            FlurryHelper.logEvent("UpgradeStarted");
        }
    }

    public final void setInAppBillingIdUpgrade(String sku) {
        this.inAppBillingIdUpgrade = sku;
    }

    public final void setDialogFactory(PushSubscriptionManager dialogFactory) {
        this.dialogFactory = dialogFactory;
    }

    public final NewsletterPrompt getOfferDialogs() {
        return offerDialogs;
    }

}
