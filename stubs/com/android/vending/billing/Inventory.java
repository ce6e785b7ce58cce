// Stand-in for Google Play in-app billing's helper classes (com.android.vending.billing): the
// answer to an inventory query, the owned items and the store listings asked for.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lacks the library's getPurchase and hasPurchase lookups.
 */
public class Inventory {
	final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchaseMap.values());
	}
}
