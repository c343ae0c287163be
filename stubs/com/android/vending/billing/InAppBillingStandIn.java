package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's in-app billing v3 service (IInAppBillingService), which can't be had
 * here. The host binds it for the intent com.android.vending.billing.InAppBillingService.BIND.
 * It answers unpaid: details for the asked ids that the host put in its catalogue, no purchases,
 * and a buy request cancelled (RESPONSE_CODE 1). Only after the host's own call
 * {@link #signPurchasesWith} does a buy request give a purchase, signed with that key; the buy
 * screen's answer is the BUY_INTENT's intent, which the host delivers as the activity result.
 */
public class InAppBillingStandIn extends IInAppBillingService.Stub {
	private final Context mContext;
	private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();
	/** Owned purchases by token: {data, signature, sku}. */
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	private PrivateKey mSigningKey;
	private int mOrders;

	public InAppBillingStandIn(Context context) {
		mContext = context;
	}

	/** Puts a product in the catalogue, as the developer does on the Play console. */
	public void addProduct(String sku, String title, String price) {
		try {
			mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
					.put("title", title).put("description", title));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** From now on a buy request succeeds with a purchase signed with this key. */
	public void signPurchasesWith(PrivateKey key) {
		mSigningKey = key;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mCatalogue.containsKey(sku)) details.add(mCatalogue.get(sku).toString());
		}
		Bundle b = response(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (mSigningKey == null) {
			return response(1);
		}
		if (!mCatalogue.containsKey(sku)) {
			return response(4);
		}
		for (String[] p : mOwned.values()) {
			if (p[2].equals(sku)) return response(7);
		}
		try {
			String token = "token." + (++mOrders);
			String data = new JSONObject().put("orderId", "GPA.standin." + mOrders).put("packageName", packageName)
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(mSigningKey);
			s.update(data.getBytes("UTF-8"));
			String signature = android.util.Base64.encodeToString(s.sign(), android.util.Base64.NO_WRAP);
			mOwned.put(token, new String[] { data, signature, sku });

			Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
			screen.putExtra("RESPONSE_CODE", 0);
			screen.putExtra("INAPP_PURCHASE_DATA", data);
			screen.putExtra("INAPP_DATA_SIGNATURE", signature);
			Bundle b = response(0);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, mOrders, screen, PendingIntent.FLAG_IMMUTABLE));
			return b;
		} catch (Exception e) {
			return response(6);
		}
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> items = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] p : mOwned.values()) {
			items.add(p[2]);
			data.add(p[0]);
			signatures.add(p[1]);
		}
		Bundle b = response(0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? 0 : 8;
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
}
