package kr.co.sysavan.ssiap.googlemarket;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kr.co.sysavan.ssiap.db.DBForGoogle;
import kr.co.sysavan.ssiap.googlemarket.BillingService.ConfirmNotifications;
import kr.co.sysavan.ssiap.googlemarket.BillingService.RequestPurchase;
import kr.co.sysavan.ssiap.googlemarket.BillingService.RestoreTransactions;
import kr.co.sysavan.ssiap.googlemarket.Consts.PurchaseState;
import kr.co.sysavan.ssiap.googlemarket.Consts.ResponseCode;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relays responses from the billing service to the registered
 * PurchaseObserver, and updates the purchase database on purchase state
 * changes.
 */
public class ResponseHandler {
	private static final String TAG = "ResponseHandler";

	/**
	 * The single observer that receives billing state changes.
	 */
	private static PurchaseObserver sPurchaseObserver;

	/**
	 * Registers the specified observer.
	 * 
	 * @param observer
	 *            the observer
	 */
	public static synchronized void register(PurchaseObserver observer) {
		SSLog.i(TAG, "register "+observer);
		sPurchaseObserver = observer;
	}

	/**
	 * Unregisters the specified observer.
	 * 
	 * @param observer
	 *            the observer
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		SSLog.i(TAG, "unregister "+observer+" cur:"+sPurchaseObserver);
		// The observer is cleared only when it is still the current one, so a late unregister does
		// not drop an observer registered after it.
		if (observer == sPurchaseObserver) {
			sPurchaseObserver = null;
		}
	}

	/**
	 * Notifies an observer that billing is supported.
	 * 
	 * @param supported
	 *            true if billing is supported; false otherwise
	 */
	public static void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onBillingSupported(supported);
		}
	}

	/**
	 * Passes the pending intent of the buy page to the observer, which starts
	 * the corresponding activity.
	 * 
	 * @param pendingIntent
	 *            the pending intent to start
	 * @param intent
	 */
	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		// With no observer, the buy page intent is dropped and nothing is queued for later.
		if (sPurchaseObserver == null) {
			Log.d(TAG, "UI is not running");
		} else {
			sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
		}
	}

	public static void purchaseResponse(final Context context, final PurchaseState purchaseState, final String productId,
			final String orderId, final long purchaseTime, final String developerPayload) {
		SSLog.i(TAG, "purchaseResponse - 1");

		// Update the database with the purchase state on a worker thread,
		// then notify the observer.
		new Thread(new Runnable() {
			public void run() {
				SSLog.i(TAG, "purchaseResponse - 2");
				DBForGoogle db = DBForGoogle.inst(context);
				SSLog.i(TAG, "purchaseResponse - 3");
				int quantity = db.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);

				SSLog.i(TAG, "purchaseResponse - 4");
				// This is the same monitor that the static synchronized register and unregister
				// use, so the observer cannot be swapped during the notification.
				synchronized (ResponseHandler.class) {
					SSLog.i(TAG, "purchaseResponse - 5");
					if (sPurchaseObserver != null) {
						SSLog.i(TAG, "purchaseResponse - 6");
						sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, quantity, purchaseTime,
								developerPayload, orderId);
					}

					SSLog.i(TAG, "purchaseResponse - 7");
				}
			}
		}).start();
	}

	/**
	 * Called when a response code is received for a RequestPurchase request.
	 * Logs a web event for a successful or user-canceled request and forwards
	 * the response to the observer.
	 * 
	 * @param request
	 *            the RequestPurchase request for which we received a response
	 *            code
	 * @param responseCode
	 *            the response code for the RequestPurchase request
	 */
	public static void responseCodeReceived(Context context, RequestPurchase request, ResponseCode responseCode) {

		// Logging needs the developer payload to be JSON with a string "uid". Otherwise the
		// JSONException is logged, no web event is sent, and the observer is still notified below.
		if (responseCode == ResponseCode.RESULT_OK) {
			try {
				JSONObject payloadObj = new JSONObject(request.mDeveloperPayload);
				String uid = payloadObj.getString("uid");

				JSONObject jo = new JSONObject();
				jo.put("event", "rb_btn");
				jo.put("uid", uid);
				jo.put("time", SSWebLog.getStringTime());

				SSWebLog.inst().addLog(jo.toString());
			} catch (JSONException e) {
				SSLog.e(TAG, "", e);
			}
		} else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
			try {
				JSONObject payloadObj = new JSONObject(request.mDeveloperPayload);
				String uid = payloadObj.getString("uid");

				JSONObject jo = new JSONObject();
				jo.put("event", "lb_btn");
				jo.put("uid", uid);
				jo.put("time", SSWebLog.getStringTime());

				SSWebLog.inst().addLog(jo.toString());
			} catch (JSONException e) {
				SSLog.e(TAG, "", e);
			}
		}

		// The observer is notified for every response code, after any web event is logged.
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
		}
	}

	public static void responseCodeReceived(Context context, RestoreTransactions request, ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
		}
	}

	public static void responseCodeReceived(Context context, ConfirmNotifications request, ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onConfirmNotificationResponse(request, responseCode);
		}
	}
}
