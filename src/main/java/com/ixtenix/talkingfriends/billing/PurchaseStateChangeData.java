/*
 * Carries one purchase-state update as a plain value object: the order, sku, state, stored
 * quantity, time, payload, and whether it came from replaying an owned item rather than a new
 * purchase.
 */
package com.ixtenix.talkingfriends.billing;

public final class PurchaseStateChangeData {
    private String orderId;
    public String itemId;
    public PurchaseManager.PurchaseState purchaseState;
    private int quantity;
    private long purchaseTime;
    private String developerPayload;
    /**
     * When true, the analytics handler in the Google manager skips logging a completed purchase.
     */
    public boolean justRestore;

    public PurchaseStateChangeData() {
    }

    public PurchaseStateChangeData(String orderId, PurchaseManager.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload, boolean justRestore) {
        this.orderId = orderId;
        this.purchaseState = purchaseState;
        this.itemId = itemId;
        this.quantity = quantity;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
        this.justRestore = justRestore;
    }

    /**
     * Includes the private fields, which have no getters, so this is the only way to see them in
     * logs.
     */
    @Override
    public final String toString() {
        return "PurchaseStateChangeData [orderId=" + orderId + ", purchaseState=" + purchaseState + ", itemId=" + itemId +
                ", quantity=" + quantity + ", purchaseTime=" + purchaseTime + ", developerPayload=" + developerPayload + ", justRestore=" +
                justRestore + "]";
    }

}
