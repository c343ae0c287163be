package kr.co.sysavan.ssiap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;

import kr.co.sysavan.ssiap.PurchaseManager.PurchasedHistoryItem;
import kr.co.sysavan.ssiap.PurchaseManager.PurchasedStoreItem;
import kr.co.sysavan.ssiap.googlemarket.Consts.PurchaseState;
import kr.co.sysavan.sspatcher.SSLog;

/**
 * Local purchase store for Google Market (billing v2): history rows keyed by order id, and one
 * purchased row per product whose quantity is the number of its orders in the PURCHASED or
 * REFUNDED state. One instance per process, shared by PurchaseManager and ResponseHandler.
 */
public class DBForGoogle extends DBBase {
	private static final String TAG = "DBForGoogle";
	/**
	 * onUpgrade only logs, so raising this version leaves the existing tables as they are.
	 */
	private static final int DATABASE_VERSION = 1;

	static final String PURCHASE_HISTORY_TABLE_NAME = "history";
	static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";

	static final String HISTORY_ORDER_ID_COL = "_id";
	static final String HISTORY_STATE_COL = "state";
	static final String HISTORY_PRODUCT_ID_COL = "productId";
	static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
	static final String HISTORY_DEVELOPER_PAYLOAD_COL = "payload";
	static final String PURCHASED_PRODUCT_ID_COL = "_id";
	static final String PURCHASED_QUANTITY_COL = "quantity";

	private static DBForGoogle gInstance = null;

	protected final SQLiteDatabase mDb;
	private final DatabaseHelper mDatabaseHelper;

	/**
	 * The application context keeps the singleton from holding an Activity. The file name is fixed
	 * to ssiapforgoogle.db.
	 */
	public static synchronized DBForGoogle inst(Context context) {
		if (gInstance == null) {
			gInstance = new DBForGoogle(context.getApplicationContext(), "ssiapforgoogle.db");
		}
		return gInstance;
	}

	protected DBForGoogle(Context context, String databaseName) {
		mDatabaseHelper = new DatabaseHelper(context, databaseName);
		// The database is opened once, here; the first open runs onCreate.
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context, String name) {
			super(context, name, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Order id is the primary key, so each order has one history row.
			db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "(" + HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, "
					+ HISTORY_STATE_COL + " INTEGER, " + HISTORY_PRODUCT_ID_COL + " TEXT, "
					+ HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, " + HISTORY_PURCHASE_TIME_COL + " INTEGER)");
			db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "(" + PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
					+ PURCHASED_QUANTITY_COL + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			SSLog.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
		}
	}

	/**
	 * Records the order's state and recomputes the product's quantity.
	 *
	 * @return the product's quantity after the change
	 */
	public synchronized int updatePurchase(String orderId, String productId, PurchaseState state, long purchaseTime, String developerPayload) {
		ContentValues values = new ContentValues();
		values.put(HISTORY_ORDER_ID_COL, orderId);
		values.put(HISTORY_PRODUCT_ID_COL, productId);
		// The state is stored as its ordinal, so reordering PurchaseState changes the meaning of
		// stored rows and of the quantity query.
		values.put(HISTORY_STATE_COL, state.ordinal());
		values.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
		values.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
		// replace overwrites the row with the same order id, so a later state for an order
		// replaces the earlier one, and quantity counts orders, not events.
		mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null, values);
		return updatePurchasedItem(productId);
	}

	/** Sets the product's purchased row from its history, or deletes it when nothing is owned. */
	protected int updatePurchasedItem(String productId) {
		// Example: orders A (PURCHASED), B (REFUNDED) and C (another state) for one product give a
		// quantity of 2.
		Cursor cursor = mDb.query(PURCHASE_HISTORY_TABLE_NAME, new String[] { HISTORY_ORDER_ID_COL },
				HISTORY_PRODUCT_ID_COL + "=? AND (" + HISTORY_STATE_COL + "=? OR " + HISTORY_STATE_COL + "=?)",
				new String[] { productId, String.valueOf(PurchaseState.PURCHASED.ordinal()), String.valueOf(PurchaseState.REFUNDED.ordinal()) },
				null, null, null);
		int quantity = cursor.getCount();
		cursor.close();

		// Zero removes the row, so the purchased table never holds a quantity of 0.
		if (quantity == 0) {
			mDb.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?", new String[] { productId });
		} else {
			ContentValues values = new ContentValues();
			values.put(PURCHASED_PRODUCT_ID_COL, productId);
			values.put(PURCHASED_QUANTITY_COL, quantity);
			mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
		}
		return quantity;
	}

	@Override
	public Collection<PurchasedStoreItem> getPurchasedItemList() {
		ArrayList<PurchasedStoreItem> ret = new ArrayList<PurchasedStoreItem>();
		Cursor cursor = mDb.query(PURCHASED_ITEMS_TABLE_NAME, new String[] { PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL }, null, null, null, null, null);
		while (cursor.moveToNext()) {
			if (cursor.getInt(1) > 0) {
				ret.add(new PurchasedStoreItem(cursor.getString(0), cursor.getInt(1), MAX_DATE));
			}
		}
		cursor.close();
		return ret;
	}

	@Override
	public Collection<PurchasedHistoryItem> getPurchasedHistoryList() {
		ArrayList<PurchasedHistoryItem> ret = new ArrayList<PurchasedHistoryItem>();
		Cursor cursor = mDb.query(PURCHASE_HISTORY_TABLE_NAME, new String[] { HISTORY_ORDER_ID_COL, HISTORY_PRODUCT_ID_COL, HISTORY_DEVELOPER_PAYLOAD_COL }, null, null, null, null, null);
		while (cursor.moveToNext()) {
			ret.add(new PurchasedHistoryItem(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
		}
		cursor.close();
		return ret;
	}

	@Override
	public void updateEtcDataInPurchasedHistoryItem(PurchasedHistoryItem aHistoryItem) {
		ContentValues values = new ContentValues();
		values.put(HISTORY_DEVELOPER_PAYLOAD_COL, aHistoryItem.payload_data);
		// Only the payload changes; if no row has this transaction_id, nothing changes.
		mDb.update(PURCHASE_HISTORY_TABLE_NAME, values, HISTORY_ORDER_ID_COL + " = ?", new String[] { aHistoryItem.transaction_id });
	}

	@Override
	public void close() {
		// This takes the same lock as inst, so closing and getting the instance cannot interleave;
		// a later inst opens a new instance.
		synchronized (DBForGoogle.class) {
			mDatabaseHelper.close();
			if (gInstance == this) {
				gInstance = null;
			}
		}
	}
}
