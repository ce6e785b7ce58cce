// Stand-in for Google Play in-app billing's helper classes (com.android.vending.billing): one
// owned item.
package com.android.vending.billing;

public class Purchase {
	final String orderId;
	final String sku;
	final long purchaseTime;
	final String developerPayload;
	final String token;

	/**
	 * Takes the fields directly; the library parses them from signed purchase JSON.
	 */
	Purchase(String orderId, String sku, long purchaseTime, String developerPayload, String token) {
		this.orderId = orderId;
		this.sku = sku;
		this.purchaseTime = purchaseTime;
		this.developerPayload = developerPayload;
		this.token = token;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}
}
