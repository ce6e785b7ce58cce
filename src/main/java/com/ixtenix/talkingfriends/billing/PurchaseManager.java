package com.ixtenix.talkingfriends.billing;

import java.util.List;
import java.util.Set;

public interface PurchaseManager {

    /**
     * Load the product inventory from the billing service.
     *
     * @param list a list of SKU strings
     */
    void loadInventory(List<String> list);

    /**
     * Initiate a purchase request.
     * @param sku
     * @return true == starting purchase was successful
     */
    boolean purchase(String sku);


    /**
     * Initiate a purchase request for given sku and provided developerPayload.
     * @param sku
     * @param developerPayload
     * @return true == starting purchase was successful
     */
    boolean purchaseWithPayload(String sku, String developerPayload);

    /**
     * Returns true if the product inventory has been loaded, or false if it has
     * not been loaded.
     *
     * @return true if the inventory has been loaded.
     */
    boolean isInventoryLoaded();

    /**
     * Returns local price for given sku
     *
     * @param sku
     * @return local price
     */
    String getPrice(String sku);

    Set<String> getPurchasedSkus();

    void restorePurchases();


    /**
     * Consumability is decided only by substring: a SKU containing any of these markers counts as
     * permanent, and every other SKU counts as consumable.
     */
    public final static class ConsumableSkus {
        public static boolean isConsumable(String sku) {
            // A null sku throws NullPointerException. Matching is case-sensitive, so "Unlock"
            // would still count as consumable.
            return !sku.contains("infinite") &&
                    !sku.contains("unlock") &&
                    !sku.contains("upgrade") &&
                    !sku.contains("character") &&
                    !sku.contains("double") &&
                    !sku.contains("puzzles");
        }
    }

    //
    // Purchase state
    //
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        ERROR;

        /**
         * An out-of-range index, including a negative one, maps to CANCELED rather than throwing.
         * For example, 0 gives PURCHASED and 3 gives CANCELED.
         */
        public static PurchaseState fromIndex(int maybeIndex) {
            PurchaseState[] purchaseStates = PurchaseState.values();
            if (maybeIndex >= 0 && maybeIndex < purchaseStates.length) {
                return purchaseStates[maybeIndex];
            }
            else {
                return CANCELED;
            }
        }
    }
}
