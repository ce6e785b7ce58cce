// Stand-in for Google Play in-app billing's helper (com.android.vending.billing.IabHelper). There
// is no Play billing service here: setup succeeds, inventory queries list only the items that a
// test has marked bought through markBought (and no store listings), and every purchase flow ends
// unpaid, as if the user backed out of the payment sheet (an item already marked bought answers
// "already owned"). Results are delivered on the main looper, like the service's replies.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/** Items owned by this device's account, by SKU; only markBought adds to it. */
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean setupDone = false;
	private boolean disposed = false;
	private boolean asyncInProgress = false;
	private String asyncOperation = "";
	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	/**
	 * Ignores both arguments; the library helper keeps the public key to verify purchase
	 * signatures, which nothing here does.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	/** A test's own call: the account now owns sku, as if it had been bought and paid for. */
	public static void markBought(String sku) {
		synchronized (owned) {
			long now = System.currentTimeMillis();
			owned.put(sku, new Purchase("stand-in." + sku + "." + now, sku, now, null, "token." + sku + "." + now));
		}
	}

	/**
	 * Ignores the flag, which in the library helper switches debug logging.
	 */
	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		if (setupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		setupDone = true;
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	/**
	 * querySkuDetails and moreSkus are ignored; the library helper also fetches listings when
	 * querySkuDetails is true.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		final Inventory inventory = new Inventory();
		synchronized (owned) {
			inventory.purchaseMap.putAll(owned);
		}
		post(new Runnable() {
			public void run() {
				flagEndAsync();
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, final String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		this.requestCode = requestCode;
		this.purchaseListener = listener;
		final boolean alreadyOwned;
		synchronized (owned) {
			alreadyOwned = owned.containsKey(sku);
		}
		post(new Runnable() {
			public void run() {
				OnIabPurchaseFinishedListener l = purchaseListener;
				purchaseListener = null;
				flagEndAsync();
				if (l == null) {
					return;
				}
				if (alreadyOwned) {
					l.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned: " + sku), null);
				} else {
					l.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled: " + sku), null);
				}
			}
		});
	}

	/**
	 * True only for a result of the pending purchase flow's request; the stand-in starts no
	 * payment activity, so its flows end without one and such a result ends the flow unpaid.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener l = purchaseListener;
		purchaseListener = null;
		flagEndAsync();
		l.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		flagStartAsync("consume");
		// The purchase is consumed at once on the calling thread, before the listener is posted;
		// the library helper consumes on a worker thread through the billing service.
		final IabResult result = consume(purchase);
		post(new Runnable() {
			public void run() {
				flagEndAsync();
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void consumeAsync(List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		checkSetupDone("consume");
		flagStartAsync("consume");
		final List<Purchase> consumed = new ArrayList<Purchase>(purchases);
		final List<IabResult> results = new ArrayList<IabResult>();
		for (Purchase purchase : consumed) {
			results.add(consume(purchase));
		}
		post(new Runnable() {
			public void run() {
				flagEndAsync();
				listener.onConsumeMultiFinished(consumed, results);
			}
		});
	}

	private static IabResult consume(Purchase purchase) {
		synchronized (owned) {
			if (owned.remove(purchase.getSku()) == null) {
				return new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
	}

	public void flagEndAsync() {
		asyncInProgress = false;
		asyncOperation = "";
	}

	/**
	 * Only clears flags; the library helper also unbinds from the billing service.
	 */
	public void dispose() {
		setupDone = false;
		disposed = true;
		purchaseListener = null;
	}

	private void flagStartAsync(String operation) {
		if (asyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + asyncOperation + ") is in progress.");
		}
		asyncOperation = operation;
		asyncInProgress = true;
	}

	private void checkSetupDone(String operation) {
		checkNotDisposed();
		if (!setupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}

	private void post(Runnable r) {
		handler.post(r);
	}
}
