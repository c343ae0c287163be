/*
 * Keeps purchases in the local SQLite database "ssiapfornstore.db" with no user column: a
 * purchased table keyed by product id holds quantity and expiry text, and a history table keyed by
 * transaction id holds the payload. Writes go through replace or delete, reads return every row,
 * and expiry dates use the shared DBBase.mDateFormat, which the constructor sets to UTC. Besides
 * the DBBase methods it offers a delete of one history row by transaction and deletes that clear a
 * whole table.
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
import kr.co.sysavan.sspatcher.SSLog;

public class DBForNStore extends DBBase {
    
    private static final String TAG = "DBForNStore";
    
    private static final String DATABASE_NAME = "ssiapfornstore.db";
    private static final int DATABASE_VERSION = 1;
    private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
    private static final String PURCHASE_HISTORY_TABLE_NAME = "history";            

    static final String HISTORY_TRANSACTION_ID_COL = "_id";
    static final String HISTORY_PRODUCT_ID_COL = "productId";
    static final String HISTORY_DEVELOPER_PAYLOAD_COL = "payload";

    
    static final String PURCHASED_PRODUCT_ID_COL = "_id";
    static final String PURCHASED_QUANTITY_COL = "quantity";
    static final String PURCHASED_EXPIRED_DATE = "expired";

    /**
     * Readers fetch by position: index 0 is the transaction id, 1 the product, 2 the payload.
     */
    private static final String HISTORY_COLUMNS[] = { HISTORY_TRANSACTION_ID_COL, HISTORY_PRODUCT_ID_COL, HISTORY_DEVELOPER_PAYLOAD_COL };
    /**
     * Index 0 is the product id, 1 the quantity and 2 the expiry text.
     */
    private static final String PURCHASED_COLUMNS[] = { PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL, PURCHASED_EXPIRED_DATE };
    
    
    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDb;    
    
    
    public DBForNStore(Context context) {  
        mDatabaseHelper = new DatabaseHelper(context);
        mDb = mDatabaseHelper.getWritableDatabase();
        // Changes the static DBBase.mDateFormat for every user of it, not only for this instance.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    @Override
    public void close() {
        mDatabaseHelper.close();
    }
    
    
    public synchronized void updatePurchaseItem(String store_item_id, int quantity, Date expiredDate) {
        // The null check comes before the quantity check, so a null expiry is refused even when
        // the call would only delete.
        if (expiredDate == null) {
            throw new IllegalStateException("expiredDate !");
        }
        
        String dateText = mDateFormat.format(expiredDate);
        
        // Zero deletes the product's row; any other quantity replaces the row whole, so writing 1
        // and then 2 for one product leaves a single row with 2.
        if (quantity == 0) {
            mDb.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?", new String[]{store_item_id});
        }
        else {
            ContentValues v = new ContentValues();
            v.put(PURCHASED_PRODUCT_ID_COL, store_item_id);
            v.put(PURCHASED_QUANTITY_COL, quantity);
            v.put(PURCHASED_EXPIRED_DATE, dateText);            
            mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, v);
        }
    }
    
    public synchronized void updatePurchaseHistory(String transactionId, String store_item_id, String payload) {
        ContentValues v = new ContentValues();
        v.put(HISTORY_TRANSACTION_ID_COL,  transactionId);
        v.put(HISTORY_PRODUCT_ID_COL, store_item_id);
        v.put(HISTORY_DEVELOPER_PAYLOAD_COL, payload);
        // replace on the _id primary key overwrites any earlier row that has the same transaction
        // id.
        mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null, v);        
    }
    
    public synchronized void deletePurchaseHistory(String in_app_transaction_id) {
        // Removes a single history row; an unknown id deletes nothing.
        mDb.delete(PURCHASE_HISTORY_TABLE_NAME, HISTORY_TRANSACTION_ID_COL + "=?", new String[]{in_app_transaction_id});
    }
    
    public synchronized void deletePurchaseHistory() {
        // An empty where clause makes SQLiteDatabase.delete omit WHERE, so every history row is
        // removed.
        mDb.delete(PURCHASE_HISTORY_TABLE_NAME, "", null);
    }
    
    public synchronized void deletePurchasedItemList() {
        // The empty where clause likewise removes every purchased row.
        mDb.delete(PURCHASED_ITEMS_TABLE_NAME, "", null);
    }
    
    public Cursor queryAllPurchasedItems(){
        // There is no selection or ordering, so this returns every purchased row in the database's
        // own order.
        return mDb.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS, null, null, null, null, null);
    }

    @Override
    public Collection<PurchaseManager.PurchasedStoreItem> getPurchasedItemList() {
        
        ArrayList<PurchaseManager.PurchasedStoreItem> ret = new ArrayList<PurchaseManager.PurchasedStoreItem>();
        
        Cursor cursor = queryAllPurchasedItems();
        while(cursor.moveToNext()) {
            
            Date utcDate;
            try {
                // Index 2 is the expiry text, read as UTC; a single unparsable row aborts the
                // whole list with IllegalStateException.
                String dateText = cursor.getString(2);
                utcDate = mDateFormat.parse(dateText);
            }
            catch(Exception e) {
                throw new IllegalStateException("parsing error in expired date");
            }
            ret.add(new PurchaseManager.PurchasedStoreItem(
                    cursor.getString(0), // product id
                    cursor.getInt(1), // quantity
                    utcDate // expired
                    )
                );                
        }
        cursor.close();
        
        return ret;
    }

    @Override
    public Collection<PurchaseManager.PurchasedHistoryItem> getPurchasedHistoryList() {
        ArrayList<PurchaseManager.PurchasedHistoryItem> ret = new ArrayList<PurchaseManager.PurchasedHistoryItem>();
        
        Cursor cursor = mDb.query(PURCHASE_HISTORY_TABLE_NAME, HISTORY_COLUMNS, null, null, null, null, null);        
        while(cursor.moveToNext()) {
            ret.add(new PurchaseManager.PurchasedHistoryItem(
                    cursor.getString(0), // transaction id
                    cursor.getString(1), // product id
                    cursor.getString(2) // developer payload
                    )
                ); 
        }
        cursor.close();
        
        return ret;
    }
    
    @Override
    public void updateEtcDataInPurchasedHistoryItem(PurchaseManager.PurchasedHistoryItem data) {
        ContentValues v = new ContentValues();
        v.put(HISTORY_DEVELOPER_PAYLOAD_COL, data.payload_data);
        // Only the payload column changes; a transaction id with no row changes nothing.
        mDb.update(PURCHASE_HISTORY_TABLE_NAME, v, HISTORY_TRANSACTION_ID_COL + "=?", new String[]{ data.transaction_id });
    }
    
    /**
     * Creates both tables the first time the database file is opened.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
         
        @Override
        public void onCreate(SQLiteDatabase db) {
            createPurchaseTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            SSLog.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
            // Upgrading from version 1 drops only the history table; the purchased CREATE then
            // fails on the existing table and the error is swallowed, so purchased rows survive.
            if ( oldVersion == 1) {
                db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_HISTORY_TABLE_NAME);
                createPurchaseTable(db);
            }
        }
        
        private void createPurchaseTable(SQLiteDatabase db) {
            // Separate try blocks let the second table be created even if the first CREATE fails;
            // failures are not logged.
            try {
                db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "("
                        + HISTORY_TRANSACTION_ID_COL + " TEXT PRIMARY KEY, "
                        + HISTORY_PRODUCT_ID_COL + " TEXT, "
                        + HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT"
                        + ")");
            }
            catch(Exception e) {
            }
            
            try {
                db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
                        + PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
                        + PURCHASED_QUANTITY_COL + " INTEGER, "
                        + PURCHASED_EXPIRED_DATE + " TEXT"
                        + ")");
            }            
            catch(Exception e) {
            }            
        }
    }
}
