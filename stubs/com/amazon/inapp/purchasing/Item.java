package com.amazon.inapp.purchasing;

/** Stand-in for Amazon IAP v1's item (see PurchasingManager): only its type. */
public class Item {
	public enum ItemType {
		ENTITLED, CONSUMABLE, SUBSCRIPTION
	}
}
