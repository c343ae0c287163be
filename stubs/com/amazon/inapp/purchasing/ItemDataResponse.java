package com.amazon.inapp.purchasing;

/** Stand-in for Amazon IAP v1's item data answer (see PurchasingManager); never sent here. */
public class ItemDataResponse {
	public enum ItemDataRequestStatus {
		SUCCESSFUL, FAILED
	}

	/**
	 * Always FAILED here; Amazon's SDK reports the request's actual status.
	 */
	public ItemDataRequestStatus getItemDataRequestStatus() {
		return ItemDataRequestStatus.FAILED;
	}

	public String getRequestId() {
		return null;
	}
}
