package kr.co.sysavan.ssiap.googlemarketv3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query of the billing service found: the owned purchases and the product details, by SKU.
 */
public class Inventory {
	/**
	 * Both maps are keyed by SKU. Adding a second entry for the same SKU replaces the first.
	 */
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public boolean hasDetails(String sku) {
		return mSkuMap.containsKey(sku);
	}

	public List<Purchase> getAllPurchases() {
		// A new list on each call. The Purchase objects in it are the same ones the map holds.
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
