package com.amazon.inapp.purchasing;

/** Stand-in for Amazon IAP v1's observer (see PurchasingManager). */
public interface PurchasingObserver {
	void onSdkAvailable(boolean isSandboxMode);

	void onGetUserIdResponse(GetUserIdResponse response);

	void onItemDataResponse(ItemDataResponse response);

	void onPurchaseResponse(PurchaseResponse response);

	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
