package com.kt.olleh.inapp;

import com.kt.olleh.inapp.net.Response;

/** Stand-in for KT olleh's IAP listener (see KTInAppActivity). */
public interface OnInAppListener {
	void OnError(String code, String msg);

	void OnResultAPI(String api, Response data);

	void OnResultFileURL(String a, String b);

	void OnResultOLDAPI(String a, String b);

	void OnResultPurchase(String diId);
}
