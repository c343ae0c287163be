package kr.co.sysavan.ssiap.googlemarket;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import com.android.vending.billing.IMarketBillingService;

import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.googlemarket.Consts.PurchaseState;
import kr.co.sysavan.ssiap.googlemarket.Consts.ResponseCode;
import kr.co.sysavan.ssiap.googlemarketv3.Security;
import kr.co.sysavan.sspatcher.SSLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of Google Market's in-app billing v2 service for GoogleStore. Each request binds the
 * market service if needed and is sent once it is connected. The service's answers come back as
 * broadcasts (response codes, purchase notifications and signed purchase states), which this
 * object receives while it is bound and hands to ResponseHandler. Signed purchase data is checked
 * against StoreConfig.GoogleVendorPublicKey and must carry a nonce of ours.
 */
public class BillingService extends Service implements ServiceConnection {
	/**
	 * Nonces are static so that every BillingService instance recognises the nonces of the others.
	 */
	private static final String TAG = "BillingService";
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Nonces we sent and have not yet seen come back; each one is accepted once, then removed.
	 */
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	private IMarketBillingService mService;
	private boolean mBound = false;
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
				// Removing the entry means each request gets its final code once. A missing id
				// reads as BILLING_RESPONSE_INVALID_REQUEST_ID, and unknown ids are ignored.
				BillingRequest request = mSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID));
				if (request != null) {
					// A missing code reads as RESULT_ERROR.
					request.responseCodeReceived(ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal())));
				}
			} else if (Consts.ACTION_NOTIFY.equals(action)) {
				// A notification only carries an id, so the purchase data is fetched with a fresh
				// nonce.
				new GetPurchaseInformation(new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) }).runRequest();
			} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
				purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA), intent.getStringExtra(Consts.INAPP_SIGNATURE));
			}
		}
	};

	/**
	 * Gives this object a base Context without the system starting it. bindService,
	 * registerReceiver and getPackageName need it, so call this once before any request.
	 */
	public void setContext(Context context) {
		attachBaseContext(context);
	}

	/**
	 * Nothing binds to this service; it only acts as a client of the market.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** A request to the market service; refusals and final response codes go to responseCodeReceived. */
	abstract class BillingRequest {
		/** Sends the request now if connected, else after binding; false if the service can't be bound. */
		boolean runRequest() {
			// When connected, the request is sent at once. Otherwise it waits in mPendingRequests
			// until onServiceConnected, including while a bind is already under way.
			if (mService != null) {
				runIfConnected();
				return true;
			}
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		void runIfConnected() {
			try {
				Bundle response = mService.sendBillingRequest(makeRequestBundle());
				ResponseCode code = ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal()));
				SSLog.i(TAG, getClass().getSimpleName() + " sent: " + code);
				// A refused request is never put in mSentRequests, so its code is delivered here
				// instead of through a broadcast.
				if (code != ResponseCode.RESULT_OK) {
					responseCodeReceived(code);
					return;
				}
				// The service's later RESPONSE_CODE broadcast is matched to this request by this
				// id.
				mSentRequests.put(response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID), this);
				onAccepted(response);
			} catch (RemoteException e) {
				SSLog.e(TAG, "remote billing service crashed", e);
				// Clearing mService makes later requests queue until onServiceConnected runs
				// again.
				mService = null;
				responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			}
		}

		Bundle makeRequestBundle() {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method());
			// Billing API version 2.
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, 2);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			return request;
		}

		abstract String method();

		void onAccepted(Bundle response) {
		}

		void responseCodeReceived(ResponseCode responseCode) {
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String itemId, String developerPayload) {
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
		}

		String method() {
			return Consts.METHOD_REQUEST_PURCHASE;
		}

		@Override
		Bundle makeRequestBundle() {
			Bundle request = super.makeRequestBundle();
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			// The payload is left out of the bundle when it is null.
			if (mDeveloperPayload != null) {
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
			return request;
		}

		@Override
		void onAccepted(Bundle response) {
			PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			// With no intent there is no buy page to show.
			if (pendingIntent != null) {
				ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			}
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(BillingService.this, this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		/**
		 * The nonce is registered when the object is created, before the request is sent.
		 */
		final long mNonce = newNonce();

		String method() {
			return Consts.METHOD_RESTORE_TRANSACTIONS;
		}

		@Override
		Bundle makeRequestBundle() {
			Bundle request = super.makeRequestBundle();
			request.putLong(Consts.BILLING_REQUEST_NONCE, mNonce);
			return request;
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(BillingService.this, this, responseCode);
		}
	}

	public class ConfirmNotifications extends BillingRequest {
		final String[] mNotifyIds;

		public ConfirmNotifications(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		String method() {
			return Consts.METHOD_CONFIRM_NOTIFICATIONS;
		}

		@Override
		Bundle makeRequestBundle() {
			Bundle request = super.makeRequestBundle();
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return request;
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(BillingService.this, this, responseCode);
		}
	}

	class GetPurchaseInformation extends BillingRequest {
		final long mNonce = newNonce();
		final String[] mNotifyIds;

		GetPurchaseInformation(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		String method() {
			return Consts.METHOD_GET_PURCHASE_INFORMATION;
		}

		@Override
		Bundle makeRequestBundle() {
			Bundle request = super.makeRequestBundle();
			request.putLong(Consts.BILLING_REQUEST_NONCE, mNonce);
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return request;
		}
	}

	private static synchronized long newNonce() {
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	private static synchronized boolean takeNonce(long nonce) {
		// True only the first time a given nonce is taken, so replaying the same signed data is
		// ignored.
		return sKnownNonces.remove(nonce);
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	/**
	 * Checks the signed purchase states, records each order through ResponseHandler and confirms
	 * the notifications.
	 */
	void purchaseStateChanged(String signedData, String signature) {
		// The signature is checked before the nonce, so only authentic data can use up one of our
		// nonces.
		if (!Security.verifyPurchase(PurchaseManager.StoreConfig.GoogleVendorPublicKey, signedData, signature)) {
			SSLog.w(TAG, "purchase state change with a bad signature ignored");
			return;
		}
		try {
			JSONObject jObject = new JSONObject(signedData);
			if (!takeNonce(jObject.optLong("nonce"))) {
				SSLog.w(TAG, "purchase state change with an unknown nonce ignored");
				return;
			}
			JSONArray orders = jObject.optJSONArray("orders");
			ArrayList<String> notifyIds = new ArrayList<String>();
			// orders may be missing; that counts as no orders.
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject o = orders.getJSONObject(i);
				if (o.has("notificationId")) {
					notifyIds.add(o.getString("notificationId"));
				}
				// purchaseState, productId and purchaseTime are required; a missing one throws and
				// stops the loop, and then nothing is confirmed. orderId defaults to "" and
				// developerPayload to null. Unknown states map to CANCELED.
				ResponseHandler.purchaseResponse(this, PurchaseState.valueOf(o.getInt("purchaseState")), o.getString("productId"),
						o.optString("orderId", ""), o.getLong("purchaseTime"), o.optString("developerPayload", null));
			}
			// Confirmation is sent only after every order has been recorded.
			if (!notifyIds.isEmpty()) {
				new ConfirmNotifications(notifyIds.toArray(new String[0])).runRequest();
			}
		} catch (Exception e) {
			SSLog.e(TAG, "JSON exception: ", e);
		}
	}

	private boolean bindToMarketBillingService() {
		// Already bound (even if not yet connected): the request is queued and no second bind is
		// made.
		if (mBound) {
			return true;
		}
		try {
			Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
			if (bindService(intent, this, Context.BIND_AUTO_CREATE)) {
				IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
				filter.addAction(Consts.ACTION_NOTIFY);
				filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
				// The receiver is registered only when the bind succeeded, so unbind always undoes
				// both together.
				registerReceiver(mReceiver, filter);
				mBound = true;
				return true;
			}
			SSLog.e(TAG, "Could not bind to service.");
		} catch (SecurityException e) {
			SSLog.e(TAG, "Security exception: " + e);
		}
		return false;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		// Pending requests are sent in the order they were queued.
		while (!mPendingRequests.isEmpty()) {
			BillingRequest request = mPendingRequests.removeFirst();
			// asInterface gives null for a null binder; the queued requests then fail with
			// RESULT_SERVICE_UNAVAILABLE.
			if (mService != null) {
				request.runIfConnected();
			} else {
				request.responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		SSLog.w(TAG, "Billing service disconnected");
		mService = null;
	}

	public void unbind() {
		if (mBound) {
			// Cleared first, so a second call doesn't unregister or unbind again.
			mBound = false;
			try {
				unregisterReceiver(mReceiver);
				unbindService(this);
			} catch (IllegalArgumentException e) {
				SSLog.e(TAG, "unbind", e);
			}
		}
		mService = null;
	}
}
