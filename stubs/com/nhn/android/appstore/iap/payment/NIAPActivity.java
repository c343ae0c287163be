package com.nhn.android.appstore.iap.payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.nhn.android.appstore.iap.payment.listener.AppstoreLoginListener;
import com.nhn.android.appstore.iap.result.NIAPResult;

/**
 * Stand-in for NHN's N store IAP SDK (com.nhn.android.appstore.iap), which no registry serves: only
 * the members NStore calls. The user is logged in to the store. It answers unpaid: a payment is
 * cancelled and the license list is empty. It cannot sign as the store, so its license list carries
 * no signature. Answers come on the main thread.
 */
public abstract class NIAPActivity extends Activity {
	/** Stand-in for the SDK's store login check. */
	public static class AppstoreLoginHelper {
		public void checkAppstoreLoggedIn(final AppstoreLoginListener listener) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.checkloggedIn(true);
				}
			});
		}
	}

	protected AppstoreLoginHelper appstoreLoginHelper = new AppstoreLoginHelper();
	private final Handler mNIAPHandler = new Handler(Looper.getMainLooper());

	public void initialize(String appCode, String iapKey) {
	}

	public void requestPayment(String productCode, int price, String extra) {
		mNIAPHandler.post(new Runnable() {
			public void run() {
				onPaymentCanceled(new NIAPResult(NIAPResult.RequestType.PAYMENT, "{}", "{}"));
			}
		});
	}

	public void requestAllProductLicenses() {
		mNIAPHandler.post(new Runnable() {
			public void run() {
				onReceivedLicenses(new NIAPResult(NIAPResult.RequestType.LICENSES, "{\"licenses\":[]}", "{}"));
			}
		});
	}

	public abstract void onPaymentCompleted(NIAPResult result);

	public abstract void onReceivedProductInfos(NIAPResult result);

	public abstract void onReceivedPaymentSeq(NIAPResult result);

	public abstract void onReceivedReceipt(NIAPResult result);

	public abstract void onPaymentCanceled(NIAPResult result);

	public abstract void onReceivedLicenses(NIAPResult result);

	public abstract void onError(NIAPResult result);
}
