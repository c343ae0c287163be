/*
 * Abstract base for the per-store purchase databases: subclasses supply the item and history
 * lists, payload updates and closing, and they share the date constants below.
 */
package kr.co.sysavan.ssiap.db;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kr.co.sysavan.ssiap.PurchaseManager;

public abstract class DBBase {
    
    
    /**
     * Static and shared, so a subclass that sets its time zone changes it for every user of this
     * format.
     */
    public static final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    public static final Date MAX_DATE = new Date(3000, 12, 31);
    
    public abstract Collection<PurchaseManager.PurchasedStoreItem> getPurchasedItemList();
    public abstract Collection<PurchaseManager.PurchasedHistoryItem> getPurchasedHistoryList();
    public abstract void updateEtcDataInPurchasedHistoryItem(PurchaseManager.PurchasedHistoryItem data);
    public abstract void close();
    
    
}
