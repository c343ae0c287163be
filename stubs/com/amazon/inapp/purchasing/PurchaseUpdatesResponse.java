package com.amazon.inapp.purchasing;

import java.util.Set;

/** Stand-in for Amazon IAP v1's purchase updates answer (see PurchasingManager). */
public class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final String mRequestId;
	private final Set<Receipt> mReceipts;
	private final Set<String> mRevokedSkus;
	private final Offset mOffset;

	PurchaseUpdatesResponse(String requestId, Set<Receipt> receipts, Set<String> revokedSkus, Offset offset) {
		mRequestId = requestId;
		mReceipts = receipts;
		mRevokedSkus = revokedSkus;
		mOffset = offset;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return PurchaseUpdatesRequestStatus.SUCCESSFUL;
	}

	public String getUserId() {
		return PurchasingManager.USER_ID;
	}

	public Set<String> getRevokedSkus() {
		return mRevokedSkus;
	}

	public Set<Receipt> getReceipts() {
		return mReceipts;
	}

	public Offset getOffset() {
		return mOffset;
	}

	public boolean isMore() {
		return false;
	}
}
