package com.sec.android.iap.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sec.android.iap.IAPService;

/**
 * Stand-in for the Samsung IAP payment activity (see com.sec.android.iap.IAPService): pays only for
 * an item a test set, else the user cancels (STATUS_CODE 1).
 */
public class PaymentMethodListActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String itemId = getIntent().getStringExtra("ITEM_ID");
		String json = IAPService.purchaseJson(itemId);
		Intent data = new Intent();
		data.putExtra("THIRD_PARTY_NAME", getIntent().getStringExtra("THIRD_PARTY_NAME"));
		data.putExtra("ITEM_ID", itemId);
		data.putExtra("STATUS_CODE", json == null ? 1 : 0);
		data.putExtra("ERROR_STRING", json == null ? "canceled by user" : "");
		data.putExtra("RESULT_OBJECT", json);
		setResult(RESULT_OK, data);
		finish();
	}
}
