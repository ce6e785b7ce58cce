package com.ixtenix.talkingfriends.iap;

import android.content.Context;

import com.ixtenix.funnetworks.util.HttpHelper;
import com.ixtenix.talkingfriends.MainProxy;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.Assert;

/**
 * Read server downloaded update packs and their items.
 * 
 * @see IapPack
 * @see IapPackItem
 */
public class ExchangeRates {
	
	private static final String TAG = ExchangeRates.class.getName();
	private final MainProxy proxy;
	
	/**
	 * TODO: Can have sorting and fast lookup, or should we limit
	 * to some number and use a list. Must uniformate client with server; make them same datastructure.
	 */
	public Map<String, IapPack> packs;
	
	public ExchangeRates(MainProxy appContext) {
		this.proxy = appContext;
		// Throws IllegalArgumentException on null, so no instance exists with a null proxy.
		Assert.notNull(proxy, "context must not be null");
	}
	
	public final void load() {
		try {
			// Any parse failure leaves packs at its previous value, which is null before the first
			// successful load.
			packs = parsePacks();
		} catch(Exception e) {
			//TODO: Handle errors in UI.
		}
	}
	
	/**
	 * @return Packs by id, or null if no packs are stored or none of them is valid.
	 * @throws Exception if stored JSON cannot be parsed
	 */
	private Map<String, IapPack> parsePacks() throws Exception {
		Map<String, IapPack> retPacks = null;

		// Reads the JSON array stored under "iapuPacks" in the private "prefs" file; null means
		// nothing was stored.
		final String jsonString = proxy.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("iapuPacks", null);
		if(jsonString == null) {
			//packs not downloaded yet
			return retPacks;
		}

		// A malformed top-level array throws out of this method; failures inside one pack or item
		// are caught below.
		final JSONArray jsonArray = new JSONArray(jsonString);

		retPacks = new LinkedHashMap<String, IapPack>();

		for(int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject objPack = jsonArray.getJSONObject(i);

				String id = objPack.getString("id");
				// priceUSD, when present, overrides price; with neither key the price is the
				// string "0".
				String price = objPack.optString("price", "0");
				if (objPack.has("priceUSD")) {
					price = objPack.getString("priceUSD");
				}
				// A missing clickUrl or payload stays null.
				String clickUrl = objPack.optString("clickUrl", null);
				String payload = objPack.optString("payload", null);

				JSONArray jsonItems = HttpHelper.getJsonArray(objPack, "items");
				// names are unique within pack
				Map<String, IapPackItem> items = new LinkedHashMap<String, IapPackItem>(jsonItems.length());

				for(int j = 0; j < jsonItems.length(); j++) {
					try {
						JSONObject objItem = jsonItems.getJSONObject(j);

						String name = objItem.getString("name");
						int amount = objItem.getInt("amount");
						String amountText = objItem.has("amountText") ? objItem.getString("amountText") : null;

						IapPackItem item = new IapPackItem(name, amount, amountText);
						// A repeated name replaces the earlier item but keeps the earlier item's
						// position in the LinkedHashMap.
						items.put(name, item);
					} catch(Exception e) {
						//skip corrupt items
					}
				}

				// packs without items are skipped
				if(!items.isEmpty()) {
					IapPack ipack = new IapPack(id, items, price, clickUrl, payload);
					// A repeated pack id replaces the earlier pack, again keeping the first
					// position.
					retPacks.put(id, ipack);
				}
			} catch(Exception e) {
				//skip corrupt packs
			}
		}

		//set empty pack list to null
		if(retPacks.isEmpty()) {
			// Callers see null both when nothing was stored and when every pack was dropped, so
			// hasPacks covers both cases.
			retPacks = null;
		}

		return retPacks;
	}
	
	/**
	 * Check if packs are downloaded or not. If there are no packs, then we can't
	 * open shop. If there are, always make sure to check if a pack exist 
	 * before getting a pack.
	 * 
	 *  @return true if there are downloaded packs, otherwise false.
	 */
	public final boolean hasPacks() {
		return packs != null;
	}
}
