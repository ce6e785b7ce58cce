/*
 * Stores purchase orders in a local SQLite database and keeps a per-SKU count derived from them.
 * The constructor creates both tables on first open and keeps one writable connection in database.
 * insertOrder writes the order into history and recounts that SKU's orders in the purchased state.
 * It then passes the count to updatePurchasedQuantity, which writes or removes the SKU's row, so
 * purchased mirrors history after each insert.
 */
package com.ixtenix.talkingfriends.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The purchases made on this device, in SQLite: every order in "history" and, per SKU, the number
 * of purchased orders in "purchased" (a SKU with quantity 0 has no row there). Callers serialise
 * access on PurchaseStore.class and close databaseHelper when done.
 */
public class PurchaseStore {

	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;

	private static final String HISTORY_TABLE = "history";
	private static final String PURCHASED_TABLE = "purchased";

	public static final String[] PURCHASED_COLUMNS = { "_id", "quantity" };

	public SQLiteDatabase database;
	public SQLiteOpenHelper databaseHelper;

	public PurchaseStore(Context context) {
		databaseHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + HISTORY_TABLE + " (_id TEXT PRIMARY KEY, state INTEGER, productId TEXT, "
						+ "developerPayload TEXT, purchaseTime INTEGER)");
				db.execSQL("CREATE TABLE " + PURCHASED_TABLE + " (_id TEXT PRIMARY KEY, quantity INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// Opening here runs onCreate on a fresh install, so both tables exist before any insert.
		database = databaseHelper.getWritableDatabase();
	}

	/**
	 * Records the order (a repeated order id replaces the earlier row) and returns the SKU's
	 * purchased quantity after it.
	 */
	public int insertOrder(String orderId, String sku, PurchaseManager.PurchaseState state, long purchaseTime, String developerPayload) {
		ContentValues values = new ContentValues();
		values.put("_id", orderId);
		values.put("state", state.ordinal());
		values.put("productId", sku);
		values.put("purchaseTime", purchaseTime);
		values.put("developerPayload", developerPayload);
		database.replace(HISTORY_TABLE, null, values);

		// Counts rows rather than summing quantities, so each purchased order id adds one; an
		// order stored as purchased and later replaced with another state drops the count by one.
		Cursor c = database.query(HISTORY_TABLE, new String[] { "_id" }, "productId=? AND state=?",
				new String[] { sku, String.valueOf(PurchaseManager.PurchaseState.PURCHASED.ordinal()) }, null, null, null);
		int quantity;
		try {
			quantity = c.getCount();
		} finally {
			c.close();
		}
		updatePurchasedQuantity(sku, quantity);
		return quantity;
	}

	public void updatePurchasedQuantity(String sku, int quantity) {
		// Zero removes the row instead of storing 0, keeping purchased to SKUs with at least one
		// order.
		if (quantity == 0) {
			database.delete(PURCHASED_TABLE, "_id=?", new String[] { sku });
			return;
		}
		ContentValues values = new ContentValues();
		values.put("_id", sku);
		values.put("quantity", quantity);
		database.replace(PURCHASED_TABLE, null, values);
	}
}
