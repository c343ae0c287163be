package kr.co.sysavan.ssiap.db;

import android.content.Context;

/**
 * Local purchase store for Google Play billing v3: DBForGoogle's tables in a file of its own, with
 * the deletes that a rebuild from the inventory and a consume need.
 */
public class DBForGoogleV3 extends DBForGoogle {
	/**
	 * This is a singleton separate from DBForGoogle's, kept in its own file.
	 */
	private static DBForGoogleV3 gInstance = null;

	public static synchronized DBForGoogleV3 inst(Context context) {
		if (gInstance == null) {
			gInstance = new DBForGoogleV3(context.getApplicationContext());
		}
		return gInstance;
	}

	private DBForGoogleV3(Context context) {
		super(context, "ssiapforgooglev3.db");
	}

	/** Empties both tables. */
	public synchronized void deleteAll() {
		// The purchased rows go as well, so no quantities need recomputing.
		mDb.delete(PURCHASE_HISTORY_TABLE_NAME, null, null);
		mDb.delete(PURCHASED_ITEMS_TABLE_NAME, null, null);
	}

	/** Deletes the order and recomputes the product's quantity. */
	public synchronized void deletePurchase(String orderId, String productId) {
		// The order is deleted first so that the recount leaves it out; deleting a product's last
		// order removes its purchased row.
		mDb.delete(PURCHASE_HISTORY_TABLE_NAME, HISTORY_ORDER_ID_COL + "=?", new String[] { orderId });
		updatePurchasedItem(productId);
	}

	@Override
	public void close() {
		// super.close closes the helper. Its check never matches this instance, so the V3
		// singleton is cleared below.
		super.close();
		synchronized (DBForGoogleV3.class) {
			if (gInstance == this) {
				gInstance = null;
			}
		}
	}
}
