package kr.co.sysavan.ssiap.ssapps;

import org.json.JSONObject;

/** A Samsung IAP purchase result, from its JSON; fields are empty when the JSON is missing. */
public class PurchaseVO {
	private String mItemId = "", mPurchaseId = "", mPaymentId = "", mVerifyUrl = "";

	public PurchaseVO(String json) {
		// A null or malformed string throws here and is swallowed, leaving every field as "".
		try {
			JSONObject jo = new JSONObject(json);
			mItemId = jo.optString("mItemId");
			mPurchaseId = jo.optString("mPurchaseId");
			mPaymentId = jo.optString("mPaymentId");
			mVerifyUrl = jo.optString("mVerifyUrl");
		} catch (Exception e) {
		}
	}

	public String getItemId() {
		return mItemId;
	}

	public String getPurchaseId() {
		return mPurchaseId;
	}

	public String getPaymentId() {
		return mPaymentId;
	}

	public String getVerifyUrl() {
		return mVerifyUrl;
	}
}
