package com.skplanet.dodo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for SK planet's T store IAP SDK (com.skplanet.dodo), which no registry serves: only the
 * members SKTStore calls. It answers unpaid: a payment is cancelled by the user (error "-101") and
 * the purchase history is empty (code "3001"), unless a test has set a purchase with
 * {@link #setPurchased}. Answers come on the main thread.
 */
public class IapPlugin {
	public interface RequestCallback {
		void onResponse(IapResponse data);

		void onError(String reqid, String errcode, String errmsg);
	}

	private static final Set<String> sPurchased = new LinkedHashSet<String>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/** For tests only: the user has paid for this product. */
	public static synchronized void setPurchased(String productId) {
		sPurchased.add(productId);
	}

	public static IapPlugin getPlugin(Context context, String mode) {
		return new IapPlugin();
	}

	public void exit() {
	}

	/** params: "k=v&k=v" with appid, product_id and bpinfo. */
	public String sendPaymentRequest(String params, final RequestCallback callback) {
		final String reqid = UUID.randomUUID().toString();
		String pid = null;
		for (String kv : params.split("&")) {
			if (kv.startsWith("product_id="))
				pid = kv.substring("product_id=".length());
		}
		final String res;
		synchronized (IapPlugin.class) {
			res = pid != null && sPurchased.contains(pid) ? result("0000", reqid, pid) : null;
		}
		mHandler.post(new Runnable() {
			public void run() {
				if (res == null)
					callback.onError(reqid, "-101", "canceled by user");
				else
					callback.onResponse(new IapResponse(res));
			}
		});
		return reqid;
	}

	/** cmd: {"method":"request_purchase_history","param":{"appid":..,"product_id":[]}}. */
	public String sendCommandRequest(String cmd, final RequestCallback callback) {
		final String reqid = UUID.randomUUID().toString();
		final String res;
		synchronized (IapPlugin.class) {
			res = result(sPurchased.isEmpty() ? "3001" : "0000", reqid, sPurchased.toArray(new String[0]));
		}
		mHandler.post(new Runnable() {
			public void run() {
				callback.onResponse(new IapResponse(res));
			}
		});
		return reqid;
	}

	/** {"result":{"code","message","txid","receipt","count","product":[{"id","name","kind","status":{"code"}}]}} */
	private static String result(String code, String txid, String... pids) {
		try {
			JSONObject r = new JSONObject().put("code", code).put("message", "").put("txid", txid)
					.put("receipt", "receipt-" + txid).put("count", pids.length);
			JSONArray products = new JSONArray();
			for (String pid : pids) {
				products.put(new JSONObject().put("id", pid).put("name", pid).put("kind", "")
						.put("status", new JSONObject().put("code", "PH00")));
			}
			return new JSONObject().put("result", r.put("product", products)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
