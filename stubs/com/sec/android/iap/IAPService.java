package com.sec.android.iap;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Samsung IAP package (com.sec.android.iap), which is not to be had here: its
 * service (bound with action "com.sec.android.iap.service.iapService"), its account activity and
 * its payment activity, with only what SamsungIapHelper uses. The account is signed in. It answers
 * unpaid: the payment is cancelled and the inbox is empty, unless a test has set a purchase with
 * {@link #setPurchased}. A test may also make Samsung's server unreachable (the inbox needs it) or
 * the installed package too old for the store (init asks for an upgrade, -1001).
 */
public class IAPService extends Service {
	private static final Set<String> sPurchased = new LinkedHashSet<String>();
	private static boolean sServerReachable = true;
	private static boolean sUpgradeRequired = false;

	/** For tests only. */
	public static synchronized void setServerReachable(boolean reachable) {
		sServerReachable = reachable;
	}

	/** For tests only. */
	public static synchronized void setUpgradeRequired(boolean required) {
		sUpgradeRequired = required;
	}

	/** For tests only: the user has paid for this item. */
	public static synchronized void setPurchased(String itemId) {
		sPurchased.add(itemId);
	}

	public static synchronized String purchaseJson(String itemId) {
		if (!sPurchased.contains(itemId))
			return null;
		try {
			return new JSONObject().put("mItemId", itemId).put("mPurchaseId", "purchase-" + itemId)
					.put("mPaymentId", "payment-" + itemId).put("mVerifyUrl", "").toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static class Connector extends IAPConnector.Stub {
		public Bundle init(int mode) {
			Bundle b = new Bundle();
			synchronized (IAPService.class) {
				b.putInt("STATUS_CODE", sUpgradeRequired ? -1001 : 0);
				b.putString("ERROR_STRING", sUpgradeRequired ? "IAP upgrade is required" : "");
				if (sUpgradeRequired)
					b.putString("IAP_UPGRADE_URL", "samsungapps://ProductDetail/com.sec.android.iap");
			}
			return b;
		}

		public Bundle getItemsInbox(String packageName, String groupId, int startNum, int endNum, String startDate, String endDate) {
			ArrayList<String> list = new ArrayList<String>();
			Bundle b = new Bundle();
			synchronized (IAPService.class) {
				if (!sServerReachable) {
					b.putInt("STATUS_CODE", -1002);
					b.putString("ERROR_STRING", "network error");
					return b;
				}
				for (String itemId : sPurchased)
					list.add(purchaseJson(itemId));
			}
			b.putInt("STATUS_CODE", 0);
			b.putStringArrayList("RESULT_LIST", list);
			return b;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Connector();
	}
}
