package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Market's in-app billing v2 service (IMarketBillingService), which can't be
 * had here. The host binds it for the intent com.android.vending.billing.MarketBillingService.BIND.
 * It answers unpaid: a purchase request is cancelled (RESPONSE_CODE 1, RESULT_USER_CANCELED); any
 * other request is accepted, and its final response code (RESULT_OK) comes afterwards as the
 * market's RESPONSE_CODE broadcast to the asking package. A restore therefore finds nothing.
 */
public class MarketBillingStandIn extends IMarketBillingService.Stub {
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private long mRequests;

	public MarketBillingStandIn(Context context) {
		mContext = context;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		Bundle response = new Bundle();
		if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))) {
			response.putInt("RESPONSE_CODE", 1);
			return response;
		}
		final long requestId = ++mRequests;
		final String packageName = request.getString("PACKAGE_NAME");
		response.putInt("RESPONSE_CODE", 0);
		response.putLong("REQUEST_ID", requestId);
		mHandler.post(new Runnable() {
			public void run() {
				Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName);
				intent.putExtra("request_id", requestId);
				intent.putExtra("response_code", 0);
				mContext.sendBroadcast(intent);
			}
		});
		return response;
	}
}
