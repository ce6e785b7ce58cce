/*
 * Holds one pack item as ExchangeRates parses it from stored JSON: its name, an integer amount and
 * optional display text.
 */
package com.ixtenix.talkingfriends.iap;

/**
 * @see ExchangeRates
 */
public final class IapPackItem {
	private String name;
	public int amount;
	/**
	 * Null when the JSON item has no amountText key.
	 */
	private String amountText;
	
	public IapPackItem() {
		
	}

	public IapPackItem(String name, int amount, String amountText) {
		super();
		this.name = name;
		this.amount = amount;
		this.amountText = amountText;
	}

	@Override
	public final String toString() {
		return "IapPackItem [name=" + name + ", amount=" + amount + ", amountText=" + amountText + "]";
	}
}
