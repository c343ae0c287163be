package com.sec.android.iap.activity;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for the Samsung IAP account activity (see com.sec.android.iap.IAPService): signed in. */
public class AccountActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		finish();
	}
}
