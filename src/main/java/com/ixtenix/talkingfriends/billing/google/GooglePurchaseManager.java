/*
 * Connects the shared purchase interface to Google Play billing through an IabHelper. It keeps a
 * local record of owned skus and announces every state change through the event dispatcher. Setup
 * starts in loadInventory, whose query result fills the price cache, marks the inventory loaded,
 * restores owned items and consumes consumable ones. Purchases flow from purchaseWithPayload
 * through purchaseListener, and for consumables through consumeListener, ending in
 * _setPurchaseState, which writes the order to PurchaseStore and fires event -202. Every call to
 * _setPurchaseState is posted to the UI thread, every store access locks on PurchaseStore.class,
 * and once event -6 nulls the helper the listeners return without acting.
 */
package com.ixtenix.talkingfriends.billing.google;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Pair;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.ixtenix.funnetworks.FlurryHelper;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.billing.PurchaseStore;
import com.ixtenix.talkingfriends.events.ActivityResult;
import com.ixtenix.talkingfriends.events.EventDispatcher;
import com.ixtenix.talkingfriends.events.EventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GooglePurchaseManager implements PurchaseManager, EventListener {

    private static final String TAG = GooglePurchaseManager.class.getName();

    final Activity activity;
    private final EventDispatcher dispatcher;
    private final boolean consumablesEnabled;
    private IabHelper iabHelper;
    private boolean inventoryLoaded = false;
    private boolean setupStarted = false;

    /**
     * Keys are the skus passed to loadInventory, and each value stays null until the inventory
     * query returns details for that sku, so getPrice answers null before then.
     */
    private Map<String, String> skuPrices = new HashMap<String, String>();
    /**
     * Same keys as skuPrices, holding the numeric price and its currency code once the query fills
     * them.
     */
    private Map<String, Pair<Float, String>> skuPriceAmounts = new HashMap<String, Pair<Float, String>>();
    private boolean setupFinished = false;
    /**
     * Skus recorded in PurchaseStore, read once at construction and then kept in step in memory:
     * _setPurchaseState adds to it and resetListener removes from it.
     */
    private final Set<String> purchasedSkus;
    /**
     * Latest purchase token per sku, written only for PURCHASED updates that carry a Purchase
     * object.
     */
    private Map<String, String> purchaseTokens = new HashMap<String, String>();

    /**
     * Sku of the most recent purchaseWithPayload call; callbacks that receive no Purchase report
     * this sku instead.
     */
    private String pendingSku;

    /**
     * Construction
     */
    public GooglePurchaseManager(Activity activity, EventDispatcher dispatcher, String publicKey) {
        this(activity, dispatcher, publicKey, true);
    }

    private GooglePurchaseManager(Activity activity, EventDispatcher dispatcher, String publicKey, boolean consumablesEnabled) {

        this.activity = activity;
        this.dispatcher = dispatcher;
        this.consumablesEnabled = true;

        // The helper is only constructed here; startSetup is called from loadInventory, so setup
        // happens there.
        iabHelper = new IabHelper(activity, publicKey);
        iabHelper.enableDebugLogging(true);

        // Runs synchronously in the constructor, so the set is filled before any listener can add
        // to it.
        purchasedSkus = loadPurchasedSkus();

        //
        // Event listeners
        //
        dispatcher.addListener(-6, this);
        // These registrations must match the cases in onEvent, because its default case throws
        // for any other id.
        dispatcher.addListener(-9, this);
        dispatcher.addListener(-202, this);
        dispatcher.addListener(-200, this);

    } //eof constructor


    @Override
    public final void loadInventory(final List<String> skus) {

        // A disposed helper or an earlier call makes this a no-op, so setup is requested at most
        // once per instance.
        if (iabHelper == null)
            return;

        if (setupStarted)
            return;

        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {

                // Ensures the setup callback acts only once; the flag is set before the result is
                // checked, so a failed setup is not retried.
                if (!setupFinished) {

                    setupFinished = true;

                    if (!result.isSuccess() || iabHelper == null) {
                        return;
                    }

                    // Each requested sku becomes a key with a null price. The price loop in
                    // restoreListener visits only these keys, so a null list leaves every price
                    // unknown.
                    if (skus != null) {

                        for (String sku : skus) {
                            skuPrices.put(sku, null);
                            skuPriceAmounts.put(sku, null);
                        }
                    }

                    // Asks for sku details together with owned purchases and hands both to
                    // restoreListener.
                    iabHelper.queryInventoryAsync(true, skus, restoreListener);

                } //eof if

            } //eof onIabSetupFinished
        }); // eof iabHelper.startSetup(...)

        // Marked even if setup later fails, so a later loadInventory call returns at the guard.
        setupStarted = true;

    } //eof loadInventory


    //
    // IabHelper.QueryInventoryFinishedListener > QueryInventoryRestoreFinishedListener
    //
    IabHelper.QueryInventoryFinishedListener restoreListener = new IabHelper.QueryInventoryFinishedListener() {
        // Handles both the setup-time query and the re-query made when a purchase reports an owned
        // item without purchase data. It fills prices, marks the inventory loaded and fires -200
        // on the UI thread. Then it splits the owned purchases: consumables are batched into one
        // consumeAsync, and the rest are reported as PURCHASED with justRestore true.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (iabHelper == null) {
                return;
            }

            // Marks the helper's async operation finished first, so the consume started below is
            // not refused as overlapping.
            iabHelper.flagEndAsync();

            // On failure prices stay null, inventoryLoaded stays false and no event is fired.
            if (result.isFailure()) {
                return;
            }

            //
            // Loading prices
            //
            for (String key : skuPrices.keySet()) {

                SkuDetails skuDetail = inventory.getSkuDetails(key);
                if (skuDetail != null) {
                    skuPrices.put(key, skuDetail.getPrice());
                    // The float cast applies before the division, so an amount of 990000 becomes
                    // 0.99 rather than an integer 0.
                    skuPriceAmounts.put(key, new Pair<Float, String>(((float) skuDetail.getPriceAmount() / 1000000), skuDetail.getPriceCurrency()));
                }
            }
            inventoryLoaded = true;
            // Posted before any restored item, so -200 listeners on the UI thread run before those
            // items reach purchasedSkus.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    dispatcher.fire(-200);
                }
            });

            List<Purchase> purchases = new ArrayList<Purchase>();
            for (final Purchase purchase : inventory.getAllPurchases()) {

                // A consumable found in the inventory is only collected here; its PURCHASED update
                // comes later from consumeListener, once consumption succeeds.
                if (consumablesEnabled) {
                    if (ConsumableSkus.isConsumable(purchase.getSku())) {
                        purchases.add(purchase);
                        continue;
                    }
                }

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // justRestore true stops onEvent from logging a completed purchase, and a
                        // sku already in purchasedSkus produces no event at all.
                        _setPurchaseState(purchase, PurchaseState.PURCHASED, true);
                    }
                });

            } //eof for
            // One batch call covers all consumables, and consumeMultiListener fans the results
            // back out item by item.
            if (purchases.size() > 0) {
                iabHelper.consumeAsync(purchases, consumeMultiListener);
            }

        } //eof onQueryInventoryFinished

    }; //eof restoreListener

    //
    // IabHelper.OnIabPurchaseFinishedListener
    //
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Receives the outcome of launchPurchaseFlow. Failure responses 6 and -1005 become ERROR
        // and CANCELED, response 7 is handled by sku type, and any other failure reports nothing.
        // On success a consumable is consumed first, while anything else is reported PURCHASED
        // straight away.
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {

            if (iabHelper == null) {
                return;
            }

            iabHelper.flagEndAsync();

            if (result.isFailure()) {

                if (result.getResponse() == 6) { // billing error

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            _setPurchaseState(purchase, PurchaseState.ERROR, false);
                        }
                    });

                } else if (result.getResponse() == -1005) { // user cancelled

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            _setPurchaseState(purchase, PurchaseState.CANCELED, false);
                        }
                    });

                } else if (result.getResponse() == 7) { // BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED

                    // The purchase may be null here; for example, after purchase("unlock_all")
                    // with no purchase data, the sku comes from pendingSku as "unlock_all".
                    String maybeUnconsumedSku = (purchase == null ? pendingSku : purchase.getSku());
                    // True for non-consumables, where owning the item already counts as success;
                    // an owned consumable instead yields ERROR.
                    boolean reTryIfFails = !ConsumableSkus.isConsumable(maybeUnconsumedSku);
                    if (reTryIfFails && purchase == null) {
                        // No purchase data was returned, so look the owned item up in the signed inventory
                        iabHelper.queryInventoryAsync(restoreListener);
                    } else if (reTryIfFails) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // justRestore true, so the analytics handler does not log this as
                                // a new completed purchase.
                                _setPurchaseState(purchase, PurchaseState.PURCHASED, true);
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                _setPurchaseState(purchase, PurchaseState.ERROR, false);
                            }
                        });
                    }
                }

            } else {

                if (consumablesEnabled) {
                    if (ConsumableSkus.isConsumable(purchase.getSku())) {

                        // The PURCHASED update waits for consumeListener, so a failed consume
                        // reports nothing.
                        iabHelper.consumeAsync(purchase, consumeListener);

                    } else {

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Reported immediately with justRestore false, which logs a
                                // completed purchase.
                                _setPurchaseState(purchase, PurchaseState.PURCHASED, false);
                            }
                        });
                    }
                } else {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            _setPurchaseState(purchase, PurchaseState.PURCHASED, false);
                        }
                    });
                }
            }

        } //eof onIabPurchaseFinished

    }; //eof purchaseListener

    //
    // IabHelper.OnConsumeFinishedListener
    //
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        // Also invoked per item by consumeMultiListener. A successful consume of a non-consumable,
        // which in this class comes only from resetListener's batch, shows a removal toast. A
        // successful consumable consume is recorded as PURCHASED with justRestore false, and a
        // failed consume reports nothing.
        public void onConsumeFinished(final Purchase purchase, IabResult result) {

            if (iabHelper == null) {
                return;
            }

            iabHelper.flagEndAsync();

            if (result.isSuccess() && !ConsumableSkus.isConsumable(purchase.getSku())) {

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, "Removed " + purchase.getSku(), Toast.LENGTH_LONG).show();
                    }
                });

            } else if (result.isSuccess()) {

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        _setPurchaseState(purchase, PurchaseState.PURCHASED, false);
                    }
                });

            }

        } //eof onConsumeFinished

    }; //eof consumeListener

    /**
     * Results are paired with purchases by index, so both lists are expected to have the same
     * length.
     */
    IabHelper.OnConsumeMultiFinishedListener consumeMultiListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {

            for (int i = 0; i < purchases.size(); i++) {
                consumeListener.onConsumeFinished(purchases.get(i), results.get(i));
            }
        }
    };

    /**
     * Handles the query started by restorePurchases. It collects every owned non-consumable and
     * starts consuming them. Without waiting for that result, it sets their stored quantity to 0
     * and drops them from purchasedSkus. Owned consumables are left alone, and if nothing
     * qualifies a toast says so.
     */
    IabHelper.QueryInventoryFinishedListener resetListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (iabHelper == null) {
                return;
            }

            iabHelper.flagEndAsync();

            if (result.isFailure()) {
                return;
            }

            List<Purchase> ownedItems = new ArrayList<Purchase>();
            for (Purchase purchase : inventory.getAllPurchases()) {
                if (!ConsumableSkus.isConsumable(purchase.getSku())) {
                    ownedItems.add(purchase);
                }
            }
            if (ownedItems.size() > 0) {
                iabHelper.consumeAsync(ownedItems, consumeMultiListener);

                synchronized (PurchaseStore.class) {
                    PurchaseStore store = new PurchaseStore(activity);

                    for (final Purchase purchase : ownedItems) {
                        final String sku = purchase.getSku();
                        store.updatePurchasedQuantity(sku, 0);
                        purchasedSkus.remove(sku);
                    }

                    store.databaseHelper.close();
                }

            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, "Nothing to remove", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    };

    //
    // Events
    //
    @Override
    public final void onEvent(int eventType, Object eventData) {
        switch (eventType) {
            case -9: // activity result

                ActivityResult actRes = (ActivityResult) eventData;
                // A true return means the helper recognized the request and processed the result,
                // after which its async flag is cleared.
                if (iabHelper != null && iabHelper.handleActivityResult(
                        actRes.requestCode,
                        actRes.resultCode,
                        actRes.data)) {
                    iabHelper.flagEndAsync();
                }
                break;

            case -6:
                // Dispose of the IABHelper.
                if (iabHelper != null) {
                    try {
                        // Exceptions from dispose are swallowed so the field is always nulled;
                        // each listener checks for null and returns from then on.
                        iabHelper.dispose();
                    } catch (Exception ignored) {
                    }
                    iabHelper = null;
                }
                break;

            case -200: // inventory loaded
                // The flag is written only once and never cleared in this class, so it records
                // that an inventory load has succeeded at least once.
                SharedPreferences prefs = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
                // Remember once that the inventory has been loaded
                if (!prefs.getBoolean("iape", false)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("iape", true);
                    editor.commit();
                }
                break;

            case -202: // purchase state changed

                String flurrySku = null;

                PurchaseStateChangeData purchaseStateChangeData = (PurchaseStateChangeData) eventData;

                String sku = purchaseStateChangeData.itemId;

                boolean restoredItem = purchaseStateChangeData.justRestore;

                // ERROR updates fall to the default case and are not logged, and a PURCHASED
                // update from a restore is not logged either.
                switch (purchaseStateChangeData.purchaseState) {
                    case PURCHASED:
                        flurrySku = sku;
                        if (!restoredItem) {
                            FlurryHelper.logEvent("InAppPurchaseCompleted", "google", flurrySku);
                        }
                        break;

                    case CANCELED:
                        flurrySku = sku;
                        FlurryHelper.logEvent("InAppPurchaseCanceled", "google", flurrySku);
                        break;

                    default:
                        break;
                } //eof switch
                break;

            default:
                throw new IllegalStateException("Unknown eventId=" + eventType);
        } //eof switch
    }

    /**
     * Reads the _id column of every row in the purchased table into a new set; a null cursor gives
     * an empty set. The cursor and database helper are closed in finally blocks, and the whole
     * read holds the PurchaseStore.class lock that the other store accesses in this class also
     * use.
     */
    private Set<String> loadPurchasedSkus() {

        synchronized (PurchaseStore.class) {

            PurchaseStore store = new PurchaseStore(activity);

            try {
                Cursor c = store.database.query("purchased", PurchaseStore.PURCHASED_COLUMNS, null, null, null, null, null);

                Set<String> purchases = new HashSet<String>();

                if (c == null) {
                    return purchases;
                }

                try {
                    int skuColumnIdx = c.getColumnIndexOrThrow("_id");
                    while (c.moveToNext()) {
                        String sku = c.getString(skuColumnIdx);
                        purchases.add(sku);
                    }
                } finally {
                    c.close();
                }


                return purchases;
            } finally {
                store.databaseHelper.close();
            }
        }
    }

    //
    // Actions
    //
    @Override
    public final boolean purchase(String sku) {

        return purchaseWithPayload(sku, null);
    }

    @Override
    public final boolean purchaseWithPayload(final String sku, String developerPayload) {

        try {
            // Set before launching, so a callback or exception without a Purchase can still name
            // the sku.
            pendingSku = sku; // in case we don't get purchase object, we need to know what was the sku

            iabHelper.launchPurchaseFlow(
                    activity,
                    sku,
                    10001,
                    purchaseListener,
                    developerPayload);

            FlurryHelper.logEvent("InAppPurchaseStarted", "google", sku);
        } catch (final Exception e) {
            // Any exception from launching is reported as ERROR for pendingSku, and the method
            // returns false.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    _setPurchaseState(null, PurchaseState.ERROR, false);
                }
            });
            return false;
        }

        return true;
    }

    @Override
    public final boolean isInventoryLoaded() {
        // Set only by a successful inventory query; a failed or never-started setup leaves it
        // false.
        return inventoryLoaded;
    }

    @Override
    public final Set<String> getPurchasedSkus() {

        // Returns the live set, so callers see the later additions and removals made by this
        // class.
        return purchasedSkus;
    }

    @Override
    public final void restorePurchases() {

        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, "Please wait...", Toast.LENGTH_SHORT).show();
            }
        });
        // Unlike loadInventory, this query skips sku details and hands the owned items to
        // resetListener, which consumes and clears owned non-consumables.
        iabHelper.queryInventoryAsync(resetListener);
    }

    /**
     *
     * @param sku
     * @return price in currency that belongs to particular locale (i.e. "0.99 USD" or 1.99 EUR)
     */
    @Override
    public final String getPrice(String sku) {

        // Null before the inventory loads, and for any sku not passed to loadInventory.
        return skuPrices.get(sku);
    }

    /**
     * Builds and fires a -202 update for one outcome, filling gaps from pendingSku when purchase
     * is null: the time becomes now and the order id becomes sku, underscore, time, for example
     * "coins_1700". For PURCHASED it first stores the token, then records the order in
     * PurchaseStore and adds the sku, putting the returned quantity into the update. A
     * non-consumable already in purchasedSkus returns without any event, and other states fire
     * with quantity 0.
     */
    private void _setPurchaseState(final Purchase purchase, PurchaseState purchaseState, boolean justRestore) {

        final String sku = (purchase != null ? purchase.getSku() : this.pendingSku);
        final long purchaseTime = (purchase != null ? purchase.getPurchaseTime() : System.currentTimeMillis());
        final String orderId = (purchase != null ? purchase.getOrderId() : sku + "_" + purchaseTime);
        final String payload = (purchase != null ? purchase.getDeveloperPayload() : null);

        int quantity = 0;

        if (purchaseState == PurchaseState.PURCHASED) {

            if (purchase != null) {
                purchaseTokens.put(sku, purchase.getToken());
            }

            // Record purchase
            boolean consumableItem = ConsumableSkus.isConsumable(sku);
            if (!(!consumableItem && purchasedSkus.contains(sku))) {
                synchronized (PurchaseStore.class) {
                    PurchaseStore store = new PurchaseStore(activity);
                    quantity = store.insertOrder(orderId, sku, purchaseState, purchaseTime, payload);
                    purchasedSkus.add(sku);
                    store.databaseHelper.close();
                }
            } else {
                return; // Already purchased, do nothing
            }
        }

        // Notify of change
        PurchaseStateChangeData purchaseStateChangeData = new PurchaseStateChangeData(
                orderId, purchaseState, sku, quantity, purchaseTime, payload, justRestore);
        dispatcher.fireWithData(-202, purchaseStateChangeData);
    }

} //eof class
