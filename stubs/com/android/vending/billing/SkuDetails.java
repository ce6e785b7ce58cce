// Stand-in for Google Play in-app billing's helper classes (com.android.vending.billing): the
// store listing of one item. The stand-in has no store catalogue, so it never hands one out.
package com.android.vending.billing;

public class SkuDetails {
	final String price;
	final long priceAmountMicros;
	final String priceCurrency;

	/**
	 * Takes the fields directly; the library parses a JSON listing.
	 */
	SkuDetails(String price, long priceAmountMicros, String priceCurrency) {
		this.price = price;
		this.priceAmountMicros = priceAmountMicros;
		this.priceCurrency = priceCurrency;
	}

	public String getPrice() {
		return price;
	}

	public long getPriceAmount() {
		return priceAmountMicros;
	}

	public String getPriceCurrency() {
		return priceCurrency;
	}
}
