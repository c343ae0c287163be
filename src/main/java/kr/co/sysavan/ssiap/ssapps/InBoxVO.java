package kr.co.sysavan.ssiap.ssapps;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchased item of the Samsung IAP inbox, from its JSON. */
public class InBoxVO {
	private final String mItemId;

	public InBoxVO(String json) throws JSONException {
		// A missing mItemId gives "". Malformed JSON throws.
		mItemId = new JSONObject(json).optString("mItemId");
	}

	public String getItemId() {
		return mItemId;
	}
}
