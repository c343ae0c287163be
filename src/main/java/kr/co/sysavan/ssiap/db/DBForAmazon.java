/*
 * Keeps purchases in a local SQLite database, split by user: a purchased table holds quantity and
 * expiry text per user and product, and a history table holds the payload per user and
 * transaction. Every query, update and delete is limited to mCurrentUserId, which is loaded from
 * the "amazondb" SharedPreferences at construction and saved again by setCurrentUserId, so the
 * last user survives restarts. Expiry dates go through the shared DBBase.mDateFormat, which the
 * constructor switches to UTC. updatePurchaseItem, updatePurchaseHistory and both deletes are
 * synchronized on this object.
 */
package kr.co.sysavan.ssiap.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import kr.co.sysavan.ssiap.PurchaseManager;

public class DBForAmazon extends DBBase {
    private static final String TAG = "DBForAmazon";
    private static final String DATABASE_NAME = "ssiapforAmazon.db";
    private static final int DATABASE_VERSION = 1;
    private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
    private static final String PURCHASE_HISTORY_TABLE_NAME = "history";            

    /**
     * The transaction id is stored in the column named "_id"; together with userId it forms the
     * history primary key, just as userId and the product "_id" key the purchased table.
     */
    static final String HISTORY_TRANSACTION_ID_COL = "_id";
    static final String HISTORY_PRODUCT_ID_COL = "productId";
    static final String HISTORY_DEVELOPER_PAYLOAD_COL = "payload";
    static final String HISTORY_USER_ID = "userId";

    static final String PURCHASED_PRODUCT_ID_COL = "_id";
    static final String PURCHASED_QUANTITY_COL = "quantity";
    static final String PURCHASED_EXPIRED_DATE = "expired";
    static final String PURCHASED_USER_ID = "userId";

    /**
     * Readers fetch by position, so userId must stay first: index 1 is the transaction id, 2 the
     * product, 3 the payload.
     */
    private static final String HISTORY_COLUMNS[] = { HISTORY_USER_ID, HISTORY_TRANSACTION_ID_COL, HISTORY_PRODUCT_ID_COL, HISTORY_DEVELOPER_PAYLOAD_COL };
    /**
     * Read by position too: index 1 is the product, 2 the quantity and 3 the expiry text.
     */
    private static final String PURCHASED_COLUMNS[] = { PURCHASED_USER_ID, PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL, PURCHASED_EXPIRED_DATE };
    
    
    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDb;    
    
    /**
     * Null until a user is set or restored; while it is null, both lists come back empty and the
     * deletes do nothing.
     */
    private String mCurrentUserId;
    private Context mAppContext;
    
    
    public DBForAmazon(Context context) {  
        mDatabaseHelper = new DatabaseHelper(context);
        // Opening for writing runs DatabaseHelper.onCreate the first time the file is created,
        // which builds the tables.
        mDb = mDatabaseHelper.getWritableDatabase();
        // DBBase.mDateFormat is static, so this also moves every other user of that format to UTC.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        mAppContext = context.getApplicationContext();
        // Restores the user from the previous run; the value is null when no id was ever saved.
        mCurrentUserId = mAppContext.getSharedPreferences("amazondb", Context.MODE_PRIVATE).getString("lastUserId", null);
    }
    
    @Override
    public void close() {
        mDatabaseHelper.close();
    }
    
    public void setCurrentUserId(String userId) {
        // Only a new non-null id is persisted; passing null clears the in-memory id but leaves the
        // stored one, so the next construction restores it.
        if (userId != null && !userId.equals(mCurrentUserId)) {
            SharedPreferences prefs = mAppContext.getSharedPreferences("amazondb", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lastUserId", userId);            
            // commit writes synchronously, so the id is on disk before this method returns.
            editor.commit();
        }
        mCurrentUserId = userId;
    }
    
    public String getCurrentUserId() {
        return mCurrentUserId;
    }
    
    
    public synchronized void updatePurchaseItem(String store_item_id, int quantity, Date expiredDate) {
        // The expiry is formatted before the quantity is checked, so a null date is refused even
        // for a delete.
        if (expiredDate == null) {
            throw new IllegalStateException("expiredDate !");
        }
        
        String dateText = mDateFormat.format(expiredDate);
        
        // Zero removes the row for this user and product; any other quantity, negative included,
        // is written.
        if (quantity == 0) {
            mDb.delete(PURCHASED_ITEMS_TABLE_NAME,
                    PURCHASED_PRODUCT_ID_COL + "=? and " + PURCHASED_USER_ID + "=?",
                    new String[]{ store_item_id, mCurrentUserId }
                    );
        }
        else {
            // replace is INSERT OR REPLACE on the (userId, _id) primary key, the table's only
            // unique constraint: writing quantity 1 and then 3 for the same user and item leaves
            // one row holding 3.
            ContentValues v = new ContentValues();
            v.put(PURCHASED_USER_ID, mCurrentUserId);
            v.put(PURCHASED_PRODUCT_ID_COL, store_item_id);
            v.put(PURCHASED_QUANTITY_COL, quantity);
            v.put(PURCHASED_EXPIRED_DATE, dateText);    
            
            // 두 개의 unique 인덱스 중 하나에서 충돌이 나면 기존 것을 지우고 저장 new를 저장하는 방식?
            mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, v);
        }
    }
    
    public synchronized void updatePurchaseHistory(String transactionId, String store_item_id, String payload) {
        ContentValues v = new ContentValues();
        v.put(HISTORY_USER_ID,  mCurrentUserId);
        v.put(HISTORY_TRANSACTION_ID_COL,  transactionId);
        v.put(HISTORY_PRODUCT_ID_COL, store_item_id);
        v.put(HISTORY_DEVELOPER_PAYLOAD_COL, payload);
        // Replacing on (userId, _id) means a repeated transaction id for the same user overwrites
        // the earlier product and payload.
        mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null, v);
    }
    
    public synchronized void deletePurchaseHistory() {
        // Without a current user nothing is deleted; otherwise only that user's rows are removed.
        if (mCurrentUserId != null) {
            mDb.delete(PURCHASE_HISTORY_TABLE_NAME, HISTORY_USER_ID + "=?", new String[]{ mCurrentUserId });
        }
    }
    public synchronized void deletePurchasedItemList() {
        if (mCurrentUserId != null) {
            mDb.delete(PURCHASED_ITEMS_TABLE_NAME,  PURCHASED_USER_ID + "=?", new String[]{ mCurrentUserId });
        }        
    }
    
    public Cursor queryAllPurchasedItems(){
        // Returns null rather than an empty cursor when no user is set, so callers must check for
        // null and close the cursor.
        return mCurrentUserId != null
            ? mDb.query(PURCHASED_ITEMS_TABLE_NAME,
                        PURCHASED_COLUMNS,
                        PURCHASED_USER_ID + "=?", new String[] {mCurrentUserId},
                        null, null, null)
            : null;
    }

    @Override
    public Collection<PurchaseManager.PurchasedStoreItem> getPurchasedItemList() {
        
        ArrayList<PurchaseManager.PurchasedStoreItem> ret = new ArrayList<PurchaseManager.PurchasedStoreItem>();
        
        Cursor cursor = queryAllPurchasedItems();
        if (cursor != null) {
            while(cursor.moveToNext()) {
                
                Date utcDate;
                try {
                    // Index 3 is the expiry text, parsed as UTC; a single unparsable row aborts
                    // the whole list with IllegalStateException.
                    String dateText = cursor.getString(3);
                    utcDate = mDateFormat.parse(dateText);
                }
                catch(Exception e) {
                    throw new IllegalStateException("parsing error in expired date");
                }
                ret.add(new PurchaseManager.PurchasedStoreItem(
                        cursor.getString(1), // product id
                        cursor.getInt(2), // quantity
                        utcDate // expired
                        )
                    );                
            }
            cursor.close();
        }
        
        return ret;
    }

    @Override
    public Collection<PurchaseManager.PurchasedHistoryItem> getPurchasedHistoryList() {
        ArrayList<PurchaseManager.PurchasedHistoryItem> ret = new ArrayList<PurchaseManager.PurchasedHistoryItem>();
        
        if (mCurrentUserId != null) {
            // The query is made only when a user is set, so this cursor is never null here.
            Cursor cursor = mDb.query(PURCHASE_HISTORY_TABLE_NAME, HISTORY_COLUMNS, HISTORY_USER_ID + "=?", new String[]{mCurrentUserId}, null, null, null);        
            while(cursor.moveToNext()) {
                ret.add(new PurchaseManager.PurchasedHistoryItem(
                        cursor.getString(1), // transaction id
                        cursor.getString(2), // product id
                        cursor.getString(3) // developer payload
                        )
                    ); 
            }
            cursor.close();
        }
        
        return ret;
    }
    
    @Override
    public void updateEtcDataInPurchasedHistoryItem(PurchaseManager.PurchasedHistoryItem data) {
        ContentValues v = new ContentValues();
        v.put(HISTORY_DEVELOPER_PAYLOAD_COL, data.payload_data);
        // Only the payload changes, on the row matching this transaction and the current user;
        // when nothing matches, nothing is written.
        mDb.update(PURCHASE_HISTORY_TABLE_NAME, v,
                    HISTORY_TRANSACTION_ID_COL + "=? and " + HISTORY_USER_ID + "=?",
                    new String[] { data.transaction_id, mCurrentUserId } 
                );
    }
    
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
        }
        
        /**
         * Each CREATE has its own try block, so a failure of the first, such as an existing table,
         * does not skip the second; errors are dropped silently.
         */
        private void createPurchaseTable(SQLiteDatabase db) {
            try {
                db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "("
                        + HISTORY_USER_ID + " TEXT,"
                        + HISTORY_TRANSACTION_ID_COL + " TEXT, "
                        + HISTORY_PRODUCT_ID_COL + " TEXT, "
                        + HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, "
                        + "PRIMARY KEY (" + HISTORY_USER_ID + "," + HISTORY_TRANSACTION_ID_COL + ") "
                        + ")");
            }
            catch(Exception e) {
            }
            
            try {
                db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
                        + PURCHASED_USER_ID + " TEXT,"
                        + PURCHASED_PRODUCT_ID_COL + " TEXT, "
                        + PURCHASED_QUANTITY_COL + " INTEGER, "
                        + PURCHASED_EXPIRED_DATE + " TEXT,"
                        + "PRIMARY KEY (" + PURCHASED_USER_ID + "," + PURCHASED_PRODUCT_ID_COL + ") "
                        + ")");
            }            
            catch(Exception e) {
            }       
            
        }
    }
}
