package com.amazon.inapp.purchasing;

/** Stand-in for Amazon IAP v1's purchase answer (see PurchasingManager). */
public class PurchaseResponse {
	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	private final String mRequestId;
	private final PurchaseRequestStatus mStatus;
	private final Receipt mReceipt;

	PurchaseResponse(String requestId, PurchaseRequestStatus status, Receipt receipt) {
		mRequestId = requestId;
		mStatus = status;
		mReceipt = receipt;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return mStatus;
	}

	/**
	 * One fixed id here; Amazon's gives the buyer's.
	 */
	public String getUserId() {
		return PurchasingManager.USER_ID;
	}

	public Receipt getReceipt() {
		return mReceipt;
	}
}
