/*
 * Keeps in-app purchase state in a local SQLite database with two tables. The history table is
 * keyed by transaction id and holds the product id and payload. The purchased table is keyed by
 * product id and holds a quantity and an expiry date stored as text. The constructor opens the
 * database for writing once and sets the inherited date format to UTC, so expiry dates are written
 * and parsed in the same zone. Most writers are synchronized and use replace, so a repeated key
 * overwrites its row; the list readers copy cursor rows into lists.
 */
package kr.co.sysavan.ssiap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.PurchaseManager.PurchasedHistoryItem;
import kr.co.sysavan.ssiap.PurchaseManager.PurchasedStoreItem;
import kr.co.sysavan.sspatcher.SSLog;

public class DBForSktAndOz extends DBBase {
	private static final String TAG = "DBForSktAndOz";

	private static final String DATABASE_NAME = "ssiapforSktAndOz.db";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on existing files, so any new
	 * version needs a matching branch there.
	 */
	private static final int DATABASE_VERSION = 2;

	// table
	private static final String PURCHASE_HISTORY_TABLE_NAME = "history";
	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";

	static final String HISTORY_TRANSACTION_ID_COL = "_id";
	static final String HISTORY_PRODUCT_ID_COL = "productId";
	static final String HISTORY_DEVELOPER_PAYLOAD_COL = "payload";
	static final String PURCHASED_PRODUCT_ID_COL = "_id";
	static final String PURCHASED_QUANTITY_COL = "quantity";
	static final String PURCHASED_EXPIRED_DATE = "expired";

	private static final String[] HISTORY_COLUMNS = { HISTORY_TRANSACTION_ID_COL, HISTORY_PRODUCT_ID_COL,
			HISTORY_DEVELOPER_PAYLOAD_COL };

	private static final String[] PURCHASED_COLUMNS = { PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL,
			PURCHASED_EXPIRED_DATE, };

	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDb;

	public DBForSktAndOz(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		// Opening here runs onCreate or onUpgrade during construction; the handle is reused by
		// every query until close.
		mDb = mDatabaseHelper.getWritableDatabase();
		
		// Both the format call in updatePurchaseItem and the parse in getPurchasedItemList use
		// this UTC setting, so stored expiry text does not depend on the device zone.
		mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context aContext) {
			super(aContext, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createPurchaseTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			SSLog.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
			// Only version 1 is handled. Its history table is dropped and recreated. The CREATE
			// for the purchased table then fails because that table still exists, the empty catch
			// absorbs the error, and purchased rows are kept.
			if (oldVersion == 1) {
				db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_HISTORY_TABLE_NAME);
				createPurchaseTable(db);
			}
		}

		/**
		 * Each CREATE has its own try, so a failure on the first table does not stop the second.
		 */
		private void createPurchaseTable(SQLiteDatabase db) {
			try {
				db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "(" + HISTORY_TRANSACTION_ID_COL
						+ " TEXT PRIMARY KEY, "//
						+ HISTORY_PRODUCT_ID_COL + " TEXT, " + HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT)");
			} catch (Exception e) {

			}
			try {
				db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "(" + PURCHASED_PRODUCT_ID_COL
						+ " TEXT PRIMARY KEY, " + PURCHASED_QUANTITY_COL + " INTEGER, "
						+ PURCHASED_EXPIRED_DATE + " TEXT)");
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void close() {
		mDatabaseHelper.close();
	}
	
	/**
	 * The expiry date is formatted before the quantity check, so a null date throws even when the
	 * call would only delete.
	 */
	public synchronized void updatePurchaseItem(String aProductId, int aQuantity, Date aExpiredDate) {
		if( aExpiredDate == null ) {
			throw new IllegalStateException("expiredDate !");
		}
		String expired_date = mDateFormat.format(aExpiredDate);
		
		// For example, ("a", 3, d) stores quantity 3, and a later ("a", 0, d) removes row "a"
		// entirely.
		if (aQuantity == 0) {
			// Remove purchased items with quantity 0.
			mDb.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?", new String[] { aProductId });
		} else {
			
			
			ContentValues values = new ContentValues();
			values.put(PURCHASED_PRODUCT_ID_COL, aProductId);
			values.put(PURCHASED_QUANTITY_COL, aQuantity);
			values.put(PURCHASED_EXPIRED_DATE, expired_date);
			// replace drops any row with the same product id and inserts this one, so the quantity
			// is overwritten, not added to.
			mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null /* nullColumnHack */, values);
		}
	}
	
	public synchronized void updatePurchaseHistory(String aTransactionId, String aProductId, String aDeveloperPayload) {
		ContentValues values = new ContentValues();
		values.put(HISTORY_TRANSACTION_ID_COL, aTransactionId);
		values.put(HISTORY_PRODUCT_ID_COL, aProductId);
		values.put(HISTORY_DEVELOPER_PAYLOAD_COL, aDeveloperPayload);
		// Recording the same transaction id twice leaves one row holding the latest product id and
		// payload.
		mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null /* nullColumnHack */, values);
	}
	public synchronized void deletePurchaseHistory(String aTransactionId) {
		mDb.delete(PURCHASE_HISTORY_TABLE_NAME, HISTORY_TRANSACTION_ID_COL + "=?", new String[] { aTransactionId });
	}

	public synchronized void deletePurchaseHistory() {
		// An empty where clause deletes every row in the table.
		mDb.delete(PURCHASE_HISTORY_TABLE_NAME,"",null);
	}
	
	public synchronized void deletePurchasedItemList(){
		mDb.delete(PURCHASED_ITEMS_TABLE_NAME,"",null);
	}
	
	
	/**
	 * @return a cursor with all purchases in the purchased table
	 */
	public Cursor queryAllPurchasedItems() {
		// The caller must close this cursor. Columns come back in PURCHASED_COLUMNS order, which
		// the index reads below rely on.
		return mDb.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS, null, null, null, null, null);
	}
	
	@Override
	public Collection<PurchasedStoreItem> getPurchasedItemList() {
		ArrayList<PurchasedStoreItem> ret = new ArrayList<PurchaseManager.PurchasedStoreItem>();
		Cursor cursor = queryAllPurchasedItems();
		while (cursor.moveToNext()) {
			Date expiredDate;
			try {
				String dateString=cursor.getString(2);
				// Unparseable or missing expiry text turns into an IllegalStateException, which
				// aborts the whole list.
				expiredDate = mDateFormat.parse(dateString);
			} catch (Exception e) {
				throw new IllegalStateException("parsing error in expired date");
			}
			ret.add(new PurchasedStoreItem(cursor.getString(0), cursor.getInt(1), expiredDate));
		}
		cursor.close();
		return ret;
	}
	
	@Override
	public Collection<PurchasedHistoryItem> getPurchasedHistoryList() {
		ArrayList<PurchasedHistoryItem> ret = new ArrayList<PurchaseManager.PurchasedHistoryItem>();
		Cursor cursor = mDb.query(PURCHASE_HISTORY_TABLE_NAME, HISTORY_COLUMNS, null, null, null, null, null);
		while (cursor.moveToNext()) {
			// Indices 0, 1 and 2 follow HISTORY_COLUMNS: transaction id, product id, payload.
			ret.add(new PurchasedHistoryItem(cursor.getString(0),cursor.getString(1),cursor.getString(2)));
		}
		cursor.close();
		return ret;
	}
	
	@Override
	public void updateEtcDataInPurchasedHistoryItem(PurchasedHistoryItem aHistoryItem) {
		ContentValues values = new ContentValues();
		values.put(HISTORY_DEVELOPER_PAYLOAD_COL, aHistoryItem.payload_data);
		// Only the payload column of the row with a matching transaction id changes; if no row
		// matches, nothing is inserted.
		mDb.update(PURCHASE_HISTORY_TABLE_NAME, values, HISTORY_TRANSACTION_ID_COL + " = ?",
				new String[] { String.valueOf(aHistoryItem.transaction_id) });
	}
}
