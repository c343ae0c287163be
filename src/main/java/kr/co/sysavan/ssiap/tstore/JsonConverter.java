package kr.co.sysavan.ssiap.tstore;

import kr.co.sysavan.sspatcher.SSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Converter on org.json; a bad JSON string gives null. */
public class JsonConverter implements Converter {
	private static final String TAG = "JsonConverter";

	@Override
	public Response fromJson(String jsonString) {
		try {
			JSONObject jo = new JSONObject(jsonString);
			Response r = new Response();
			// The null fallback makes absent keys null rather than "".
			r.api_version = jo.optString("api_version", null);
			r.identifier = jo.optString("identifier", null);
			r.method = jo.optString("method", null);
			// A missing or non-object "result" throws, and the whole answer becomes null.
			JSONObject jr = jo.getJSONObject("result");
			r.result = new Response.Result();
			r.result.code = jr.optString("code", null);
			r.result.message = jr.optString("message", null);
			r.result.txid = jr.optString("txid", null);
			r.result.receipt = jr.optString("receipt", null);
			// count is 0 when absent.
			r.result.count = jr.optInt("count");
			JSONArray products = jr.optJSONArray("product");
			// A missing product array leaves the product list empty, never null.
			for (int i = 0; products != null && i < products.length(); i++) {
				JSONObject jp = products.getJSONObject(i);
				Response.Product p = new Response.Product();
				p.id = jp.optString("id", null);
				p.name = jp.optString("name", null);
				p.kind = jp.optString("kind", null);
				p.startDate = jp.optString("startDate", null);
				p.endDate = jp.optString("endDate", null);
				// status is optional. Without it, p.status stays null.
				JSONObject js = jp.optJSONObject("status");
				if (js != null) {
					p.status = new Response.Status();
					p.status.code = js.optString("code", null);
					p.status.message = js.optString("message", null);
				}
				r.result.product.add(p);
			}
			return r;
		} catch (JSONException e) {
			SSLog.e(TAG, "fromJson", e);
			return null;
		}
	}

	@Override
	public VerifyReceipt fromJson2VerifyReceipt(String jsonString) {
		try {
			JSONObject jo = new JSONObject(jsonString);
			VerifyReceipt r = new VerifyReceipt();
			// status is required. A missing status, or one that is not a number, makes the whole
			// result null.
			r.status = jo.getInt("status");
			r.detail = jo.optString("detail", null);
			return r;
		} catch (JSONException e) {
			SSLog.e(TAG, "fromJson2VerifyReceipt", e);
			return null;
		}
	}

	@Override
	public String toJson(CommandRequest request) {
		try {
			JSONObject param = new JSONObject();
			param.put("appid", request.param.appid);
			// A null action leaves the key out entirely.
			if (request.param.action != null)
				param.put("action", request.param.action);
			param.put("product_id", new JSONArray(request.param.product_id));
			return new JSONObject().put("method", request.method).put("param", param).toString();
		} catch (JSONException e) {
			SSLog.e(TAG, "toJson", e);
			return null;
		}
	}
}
