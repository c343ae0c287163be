package kr.co.sysavan.ssiap.ssapps;

import org.json.JSONException;
import org.json.JSONObject;

/** The Samsung purchase verification answer, from its JSON: status ("true") and payment id. */
public class VerificationVO {
	private final String mStatus;
	private final String mPaymentId;

	public VerificationVO(String json) throws JSONException {
		// Malformed JSON throws. A missing status or paymentId gives "", which never equals
		// "true".
		JSONObject jo = new JSONObject(json);
		mStatus = jo.optString("status");
		mPaymentId = jo.optString("paymentId");
	}

	public String getmStatus() {
		return mStatus;
	}

	public String getmPaymentId() {
		return mPaymentId;
	}
}
