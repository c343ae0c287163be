package kr.co.sysavan.ssiap.googlemarket;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import kr.co.sysavan.ssiap.googlemarket.BillingService.ConfirmNotifications;
import kr.co.sysavan.ssiap.googlemarket.BillingService.RequestPurchase;
import kr.co.sysavan.ssiap.googlemarket.BillingService.RestoreTransactions;
import kr.co.sysavan.ssiap.googlemarket.Consts.PurchaseState;
import kr.co.sysavan.ssiap.googlemarket.Consts.ResponseCode;
import kr.co.sysavan.sspatcher.SSLog;

/**
 * Receives the billing (v2) events that ResponseHandler relays, for the activity that registered
 * it: purchase-state changes are posted to the activity's handler, and the market's buy page is
 * started from the activity.
 */
public abstract class PurchaseObserver {
	private static final String TAG = "PurchaseObserver";
	private final Activity mActivity;
	private final Handler mHandler;

	/**
	 * handler decides the thread on which onPurchaseStateChange runs; activity starts the buy
	 * page.
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload, String orderId);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	public abstract void onConfirmNotificationResponse(ConfirmNotifications request, ResponseCode responseCode);

	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			// No extra flags. A failure to start is only logged and not reported to the observer.
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			SSLog.e(TAG, "error starting activity", e);
		}
	}

	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId, final int quantity, final long purchaseTime, final String developerPayload, final String orderId) {
		// Runs on the handler's thread rather than the caller's; the parameters are final so the
		// Runnable can capture them.
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload, orderId);
			}
		});
	}
}
