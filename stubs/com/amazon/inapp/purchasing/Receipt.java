package com.amazon.inapp.purchasing;

/** Stand-in for Amazon IAP v1's receipt (see PurchasingManager): an entitlement. */
public class Receipt {
	private final String mSku, mToken;

	Receipt(String sku, String token) {
		mSku = sku;
		mToken = token;
	}

	public Item.ItemType getItemType() {
		return Item.ItemType.ENTITLED;
	}

	public String getSku() {
		return mSku;
	}

	public String getSubscriptionPeriod() {
		return null;
	}

	public String getPurchaseToken() {
		return mToken;
	}
}
