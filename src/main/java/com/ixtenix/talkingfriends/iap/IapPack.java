package com.ixtenix.talkingfriends.iap;

import java.util.Map;

/**
 * @see ExchangeRates
 */
public final class IapPack {
	private String id;
	/**
	 * Items contained in this pack.
	 * LinkedHashMap to preserve item order and fast lookup when selecting.
	 */
	public Map<String, IapPackItem> itemMap;
	/**
	 * Price for whole pack.
	 */
	private String price;
	private String clickUrl;
	private String payload;
	
	public IapPack() {
		
	}

	/**
	 * Stores the given map reference; ExchangeRates passes a LinkedHashMap keyed by item name, so
	 * iteration follows the JSON order.
	 */
	public IapPack(String id, Map<String, IapPackItem> itemMap, String price, String clickUrl, String payload) {
		this.id = id;
		this.itemMap = itemMap;
		this.price = price;
		this.clickUrl = clickUrl;
		this.payload = payload;
	}

	@Override
	public final String toString() {
		return "IapPack [id=" + id + ", itemMap=" + itemMap + ", price=" + price + ", clickUrl=" + clickUrl
				+ ", payload=" + payload + "]";
	}
}
