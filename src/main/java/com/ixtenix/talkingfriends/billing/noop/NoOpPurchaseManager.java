/*
 * Stands in when billing is not available: purchases never start, nothing is loaded or priced,
 * restores do nothing, and no events are fired.
 */
package com.ixtenix.talkingfriends.billing.noop;

import com.ixtenix.talkingfriends.billing.PurchaseManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NoOpPurchaseManager implements PurchaseManager {
    @Override
    public final boolean purchase(String sku) {

        return purchaseWithPayload(sku, null);
    }

    @Override
    public final boolean purchaseWithPayload(String sku, String developerPayload) {

        // Returning false tells callers that no purchase flow was started.
        return false;
    }

    @Override
    public final boolean isInventoryLoaded() {

        return false;
    }

    @Override
    public final Set<String> getPurchasedSkus() {

        // A new empty set on each call, so changes a caller makes are never kept.
        return new HashSet<String>();
    }

    @Override
    public final void loadInventory(List<String> list) {

        // No-op
    }

    @Override
    public final String getPrice(String sku) {

        return null;
    }

    @Override
    public final void restorePurchases() {

        // No-op
    }


} //eof class
