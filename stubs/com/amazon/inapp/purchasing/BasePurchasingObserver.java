package com.amazon.inapp.purchasing;

import android.content.Context;

/** Stand-in for Amazon IAP v1's base observer (see PurchasingManager): does nothing by itself. */
public class BasePurchasingObserver implements PurchasingObserver {
	public BasePurchasingObserver(Context context) {
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onGetUserIdResponse(GetUserIdResponse response) {
	}

	public void onItemDataResponse(ItemDataResponse response) {
	}

	public void onPurchaseResponse(PurchaseResponse response) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}
}
