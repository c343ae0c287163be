/*
 * Bridges a native game layer to PurchaseManager's store API. The game calls these static methods
 * to query products, buy and restore, and each store callback is turned into a call to one of the
 * native result functions. setApplication and setActivity must run before initIAP, because it
 * hands mApp and mAct to PurchaseManager. Results go through mQueueMessage when one is set, and
 * otherwise run on the callback's own thread. Static state holds the chosen store and the
 * extra-data JSON sent with every purchase, and enum ordinals are the integer codes exchanged with
 * native code.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.PurchaseManager.OnCompleteConsumeItemListener;
import kr.co.sysavan.ssiap.PurchaseManager.OnCompleteQueryStoreItemInfoListener;
import kr.co.sysavan.ssiap.PurchaseManager.OnCompleteStoreProcessListener;
import kr.co.sysavan.ssiap.PurchaseManager.PublishingStore;
import kr.co.sysavan.ssiap.PurchaseManager.ResultType;
import kr.co.sysavan.ssiap.PurchaseManager.StoreConfig;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItem;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItemInfoFromStore;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItemType;
import kr.co.sysavan.ssiap.PurchaseManager.UnconsumedPurchasedItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSGameIAP {
	
    static Application mApp = null;
	static Activity mAct = null;
    /**
     * Stays the default store unless initIAP is given another one. purchaseItem checks it to
     * decide whether to consume pending purchases first.
     */
    static PublishingStore mPublishingStore = PublishingStore.GoogleStoreV3;
	/**
	 * When set, every native result call is handed to it as a Runnable. When null, the call runs
	 * directly on the store callback's thread.
	 */
	static CommonGLQueueMessage mQueueMessage = null;
    /**
     * Ordinals are the type codes sent to native code: None 0 for a cancelled purchase, Purchased
     * 1, Restored 2, Failed 3.
     */
    enum SSGameIAPPurchaseType {
        PurchaseTypeNone,
        PurchaseTypePurchased,
        PurchaseTypeRestored,
        PurchaseTypeFailed,
        PurchaseTypeFailedByHack,
    };
    
    /**
     * Ordinals match the itemType ints the native side passes in: 1 is consumable and 2 is
     * non-consumable. purchaseItemInternal rejects any other value, including 0.
     */
    enum SSGameIAPItemType {
        SSGameIAPItemTypeNone,
        SSGameIAPItemTypeConsumable,
        SSGameIAPItemTypeNonConsumable,
    }
    
    public static void setApplication(Application app) {
    	mApp = app;
    }
    
	public static void setActivity(Activity act) {
		mAct = act;
	}
	
	static public void setQueueMessage(CommonGLQueueMessage q) {
		mQueueMessage = q;
	}
	
	public static void initIAP(String publicKey) {
		initIAP(publicKey, PublishingStore.GoogleStoreV3);
	}
	
	/**
	 * Clears the registered items, so each purchase registers its own item again before buying.
	 */
	public static void initIAP(String publicKey, PublishingStore publishingStore) {
		StoreConfig.ConfirmBeforePurchase = false;
		StoreConfig.TryRestoreWhenFirstPurchase = false;
		StoreConfig.GoogleVendorPublicKey = publicKey;
		mPublishingStore = publishingStore;
		PurchaseManager.initialize(mApp, mPublishingStore);
        PurchaseManager.inst().setCurrentActivity(mAct);
        PurchaseManager.inst().clearRegisteredStoreItems();
	}
	
	/**
	 * Expects a JSON array of product id strings, for example ["gem_10","no_ads"]. A parse error
	 * is logged and the method returns without querying, so native code gets no callback. On
	 * success, each product in the returned map is reported once with its name and price.
	 */
	public static void requestProducts(String requested_items_json) {
		try
	    {
	        JSONArray jsonArray = new JSONArray(requested_items_json);
	        ArrayList<String> storeItemIds = new ArrayList<String>(); 
	    	for(int i = 0; i < jsonArray.length(); i++) {
	    		storeItemIds.add(jsonArray.getString(i));
            }
	        PurchaseManager.inst().queryStoreItemProductInfo(storeItemIds, new OnCompleteQueryStoreItemInfoListener() {
	            @Override
	            public void OnCompleteQueryStoreItemInfo(final boolean success, final Map<String, StoreItemInfoFromStore> storeItemId2Info) {
	            	Runnable r = new Runnable() {
						public void run() {
				            // A failed or empty query reports nothing to native code.
				            if(success && storeItemId2Info != null) {
			                    for (String pid : storeItemId2Info.keySet()) {
			                        StoreItemInfoFromStore itemInfo = storeItemId2Info.get(pid);
			                        SSGameIAP_ProductInfoResult(pid, itemInfo.itemName, itemInfo.itemPrice);
			                    }
			                } else {
		//                		유니티의 경우 특별히 처리할 것이 없다.
			                }
						}
	            	};
	            	if(mQueueMessage != null) {
            			mQueueMessage.run(r);
    				} else {
    					r.run();
    				}
	            }
	        });
	    }
	    catch (Exception e)
	    {
	        Log.e("SSGameIAP",  "", e);
	        return;
	    }
	}
	
	/**
	 * Intentionally does nothing; pending purchases are consumed in purchaseItem instead.
	 */
	public static void consumePrevItems(String productId,  String title, String price, int itemType) {
		// 여기서는 처리하지 않는다.
	}
	
	/**
	 * Looks up the store type from the itemType ordinal, so 1 becomes COUNTABLE_ITEM and 2 becomes
	 * SINGLE_PERMANENCY_ITEM. Any other value returns false before the store is contacted. The
	 * item is registered with productId as both of its ids, and the purchase carries mExtraData. A
	 * return of true means only that the purchase was started.
	 */
	public static boolean purchaseItemInternal(final String productId,  final String title, final String price, final int itemType) {
        Hashtable<Integer, StoreItemType> itemTable = new Hashtable<Integer, StoreItemType>();
        itemTable.put(SSGameIAPItemType.SSGameIAPItemTypeConsumable.ordinal(), StoreItemType.COUNTABLE_ITEM);
        itemTable.put(SSGameIAPItemType.SSGameIAPItemTypeNonConsumable.ordinal(), StoreItemType.SINGLE_PERMANENCY_ITEM);

		StoreItemType st = itemTable.get(itemType);
		if(st == null) {
			return false;
		}
		StoreItem si = new StoreItem(productId, productId, title, price, st);
		PurchaseManager.inst().registerStoreItem(si);
        PurchaseManager.inst().purchaseItem(productId, new OnCompleteStoreProcessListener() {

            @Override
            public boolean OnCompleteStoreProcess(final ResultType result) {
                PurchaseManager.inst().closeStoreActivity();
            	Runnable r = new Runnable() {
    				@Override
    				public void run() {
    				    // An owned non-consumable counts as bought. For example, itemType 2 with
    				    // ERROR_PURCHASED_ALREADY reports type 1, while the same error for a
    				    // consumable reports 3. A cancel reports 0 and every other result reports
    				    // 3.
    				    if(result == ResultType.SUCCESS || (itemType == SSGameIAPItemType.SSGameIAPItemTypeNonConsumable.ordinal() && result == ResultType.ERROR_PURCHASED_ALREADY)) {
    				    	SSGameIAP_PurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypePurchased.ordinal());
    				    } else if(result == ResultType.ERROR_PURCHASE_CANCEL) {
    				    	SSGameIAP_PurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypeNone.ordinal());
    				    } else {
    				    	SSGameIAP_PurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
    				    }
    				}
    			};
				if(mQueueMessage != null) {
        			mQueueMessage.run(r);
				} else {
					r.run();
				}
                return false;
            }

        }, null, mExtraData);
		return true;
	}
	
	/**
	 * Sent with every purchase request. getExtraData reads its "price" key, and if that key is
	 * missing getString throws JSONException, so the method returns "{}".
	 */
	static JSONObject mExtraData = new JSONObject();
	public static String getExtraData() {
		JSONObject jo = new JSONObject();
		try {
			if(mExtraData != null) {
				String price = mExtraData.getString("price");
				if(price != null) {
					String justPrice = price;
					// Keeps the first run of digits, commas and dots and strips the commas. For
					// example, "₩1,000" becomes "1000" and "$1.99" becomes "1.99". If nothing
					// matches, the raw price string is used.
					Pattern p = Pattern.compile("([0-9,.]+)");
					Matcher m = p.matcher(price);
					if(m.find()) {
						justPrice = m.group().replace(",", "");
					}
					// currencyCode		: 화폐 단위 (예 USD, KRW)
					// price			: 1.99, 1000 등
					// countryCode		: KR, US 등
					Locale l = Locale.getDefault();
					String currencyCode = Currency.getInstance(l).getCurrencyCode();
					String countryCode = l.getCountry();
					jo.put("price", justPrice);
					jo.put("currencyCode", currencyCode);
					jo.put("countryCode", countryCode);
				}
			}
		} catch(JSONException e) {}
		return jo.toString();
	}

	/**
	 * For Google Play, all unconsumed purchases are consumed first. The real purchase then starts
	 * from the completion callback, whether or not consuming succeeded. Other stores purchase
	 * directly. This returns true even when purchaseItemInternal later refuses the itemType.
	 */
	public static boolean purchaseItem(final String productId,  final String title, final String price, final int itemType) {
		if(mPublishingStore == PublishingStore.GoogleStoreV3) {
            // A consumable is registered first, so that its purchase left unconsumed by an earlier
            // run is found and consumed too.
            if(itemType == SSGameIAPItemType.SSGameIAPItemTypeConsumable.ordinal()) {
                PurchaseManager.inst().registerStoreItem(new StoreItem(productId, productId, title, price, StoreItemType.COUNTABLE_ITEM));
            }
            // The unconsumed list is read now, so the consumable registered above is included in
            // it.
            ArrayList<UnconsumedPurchasedItem> l = PurchaseManager.inst().getUnconsumedPurchaseItem();
            PurchaseManager.inst().consumeItems(l, new OnCompleteConsumeItemListener() {
                @Override
                public boolean OnCompleteConsumeItem(boolean success, Collection<UnconsumedPurchasedItem> consumedItems, Collection<UnconsumedPurchasedItem> input) {
                	purchaseItemInternal(productId, title, price, itemType);
                	return true;
                }
            });
		} else {
			purchaseItemInternal(productId, title, price, itemType);
		}
        return true;
	}
	
	/**
	 * After restoring, a SUCCESS or SUCCESS_BUT_NO_PURCHASED_ITEM result sends every purchased id
	 * as a JSON array, possibly "[]", with type 2. Any other result sends "[]" with type 3.
	 */
	public static void restoreNonConsumableItems() {
        PurchaseManager.inst().restoreAllItems(new OnCompleteStoreProcessListener() {
            @Override
            public boolean OnCompleteStoreProcess(final ResultType result) {
                PurchaseManager.inst().closeStoreActivity();
                // The array is filled on the callback thread before posting, so the queued
                // Runnable only reads a finished value.
                final JSONArray json = new JSONArray();
                if(result == ResultType.SUCCESS || result == ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM) {
                    for (String sid : PurchaseManager.inst().getPurchasedStoreItemIds()) {
                        json.put(sid);
                    }
                }
            	Runnable r = new Runnable() {
    				@Override
    				public void run() {
					    if(result == ResultType.SUCCESS || result == ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM) {
					    	SSGameIAP_RestoreProductResult(json.toString(), SSGameIAPPurchaseType.PurchaseTypeRestored.ordinal());
					    } else {
					    	SSGameIAP_RestoreProductResult("[]", SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
					    }
    				}
    			};
				if(mQueueMessage != null) {
	    			mQueueMessage.run(r);
				} else {
					r.run();
				}
                return false;
            }
        });
	}

	
	//Native Function
    public native static void SSGameIAP_ProductInfoResult(String id, String name, String price);
    /**
     * These native functions receive the enum ordinals above as their type argument.
     */
    public native static void SSGameIAP_PurchaseProductResult(String id, int type);
    public native static void SSGameIAP_RestoreProductResult(String json, int type);
    
}
