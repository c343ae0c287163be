package kr.co.sysavan.ssiap.googlemarketv3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import com.android.vending.billing.IInAppBillingService;

import kr.co.sysavan.sspatcher.SSLog;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing v3 service for GoogleStoreV3: setup (binding the
 * service), the purchase flow, inventory queries and consumption. Every purchase the service
 * reports is checked against the app's public key.
 *
 * Calls made when setup has not succeeded fail through their listener with
 * BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, because GoogleStoreV3 goes on after a failed
 * setup. Asynchronous results are posted to the calling thread's Handler.
 *
 * saveState/the Bundle constructor keep a pending purchase across re-creation of the activity
 * while the Play screen is shown: the new helper binds the service again and still handles the
 * purchase result.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	// Billing response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// The helper's own error codes
	public static final int IABHELPER_ERROR_BASE = -1000;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

	// Keys of the billing service's bundles
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String BIND_PACKAGE = "com.android.vending";
	static final int API_VERSION = 3;

	private static final String STATE_REQUEST_CODE = "IabHelper.mRequestCode";
	private static final String STATE_ITEM_TYPE = "IabHelper.mPurchasingItemType";
	private static final String STATE_SETUP_DONE = "IabHelper.mSetupDone";

	/**
	 * mRequestCode -1 means no purchase is waiting for handleActivityResult.
	 */
	boolean mDebugLog = false;
	boolean mSetupDone = false;
	boolean mDisposed = false;
	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	int mRequestCode = -1;
	String mPurchasingItemType = ITEM_TYPE_INAPP;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	/**
	 * @param savedInstanceState the state written by saveState, or null: a pending purchase and a
	 *            finished setup are taken over from it.
	 */
	public IabHelper(Context ctx, String base64PublicKey, Bundle savedInstanceState) {
		// The application context is used so the binding does not hold on to an activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
		if (savedInstanceState != null) {
			mRequestCode = savedInstanceState.getInt(STATE_REQUEST_CODE, -1);
			if (savedInstanceState.getString(STATE_ITEM_TYPE) != null) {
				mPurchasingItemType = savedInstanceState.getString(STATE_ITEM_TYPE);
			}
			// Setup counts as done again without rechecking; binding with no listener only
			// restores mService.
			if (savedInstanceState.getBoolean(STATE_SETUP_DONE, false)) {
				mSetupDone = true;
				bind(null);
			}
		}
	}

	public void saveState(Bundle outState) {
		// The request code must survive so the new helper recognises the Play screen's result.
		outState.putInt(STATE_REQUEST_CODE, mRequestCode);
		outState.putString(STATE_ITEM_TYPE, mPurchasingItemType);
		outState.putBoolean(STATE_SETUP_DONE, mSetupDone);
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void setOnIabPurchaseFinishedListener(OnIabPurchaseFinishedListener listener) {
		mPurchaseListener = listener;
	}

	/**
	 * Binds the billing service and checks that it supports in-app items; the listener gets the
	 * outcome.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// A disposed helper cannot be set up again; create a new one.
		if (mDisposed) {
			throw new IllegalStateException("IabHelper was disposed of.");
		}
		logDebug("Starting in-app billing setup.");
		bind(listener);
	}

	private void bind(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose is ignored.
				if (mDisposed) {
					return;
				}
				mService = IInAppBillingService.Stub.asInterface(service);
				// Rebinding from saved state has no listener and skips the support check.
				if (listener == null) {
					return;
				}
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				try {
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				// Set only after isBillingSupported answers OK; every other outcome leaves isReady
				// false.
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		Intent intent = new Intent(BIND_ACTION);
		intent.setPackage(BIND_PACKAGE);
		boolean bound = false;
		try {
			bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			SSLog.e(TAG, "bindService", e);
		}
		if (!bound) {
			// Cleared so that dispose does not unbind a connection that was never made.
			mServiceConn = null;
			if (listener != null) {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			}
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		if (mServiceConn != null) {
			try {
				mContext.unbindService(mServiceConn);
			} catch (IllegalArgumentException e) {
				SSLog.e(TAG, "unbindService", e);
			}
		}
		// Once disposed, async results are dropped and startSetup throws.
		mDisposed = true;
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	private boolean isReady() {
		return mSetupDone && !mDisposed && mService != null;
	}

	private static IabResult unavailable() {
		return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable");
	}

	/**
	 * Asks the service for a buy intent and starts the Play purchase screen for a result; the
	 * result comes back through handleActivityResult. A refusal goes to the listener at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		if (!isReady()) {
			// A call made before a successful setup fails through the listener, not with an
			// exception.
			if (listener != null) listener.onIabPurchaseFinished(unavailable(), null);
			return;
		}
		IabResult result;
		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Unable to buy item");
			} else {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				// Stored before starting the screen, so handleActivityResult can match the result
				// even after the activity is re-created.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				mPurchasingItemType = ITEM_TYPE_INAPP;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		SSLog.e(TAG, "launchPurchaseFlow: " + result);
		if (listener != null) listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Takes the Play screen's result for the pending purchase, checks its signature and reports
	 * it. Returns false for a request code that is not the pending purchase's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) {
			return false;
		}
		// Reset first so the same result is handled only once.
		mRequestCode = -1;
		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else {
			int responseCode = getResponseCodeFromBundle(data.getExtras());
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
				if (purchaseData == null || dataSignature == null) {
					result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
				} else {
					try {
						// Parsed before verifying, so malformed data gives IABHELPER_BAD_RESPONSE
						// rather than a verification failure.
						purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
						if (Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
							result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
						} else {
							result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
							// A purchase whose signature fails is not passed to the listener.
							purchase = null;
						}
					} catch (JSONException e) {
						result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
					}
				}
			} else if (resultCode == Activity.RESULT_OK) {
				result = new IabResult(responseCode, "Problem purchashing item.");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			} else {
				result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
			}
		}
		logDebug("Purchase result: " + result);
		if (mPurchaseListener != null) {
			mPurchaseListener.onIabPurchaseFinished(result, purchase);
		}
		return true;
	}

	/**
	 * Blocking query of the owned in-app items and, if asked, the details of those items and of
	 * moreSkus. Purchases whose signature does not verify are left out.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		// This blocks on binder calls to the service. queryInventoryAsync runs it off the calling
		// thread.
		if (!isReady()) {
			throw new IabException(unavailable());
		}
		try {
			Inventory inv = new Inventory();
			int r = queryPurchases(inv);
			if (r != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(r, "Error refreshing inventory (querying owned items).");
			}
			if (querySkuDetails) {
				r = querySkuDetails(inv, moreSkus);
				if (r != BILLING_RESPONSE_RESULT_OK) {
					throw new IabException(r, "Error refreshing inventory (querying prices of items).");
				}
			}
			return inv;
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// Created on the calling thread, which therefore needs a Looper; the results are posted
		// back to that thread.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventory(querySkuDetails, moreSkus);
				} catch (IabException e) {
					result = e.getResult();
				}
				final IabResult fResult = result;
				final Inventory fInv = inv;
				handler.post(new Runnable() {
					public void run() {
						// Results that arrive after dispose are dropped.
						if (!mDisposed && listener != null) listener.onQueryInventoryFinished(fResult, fInv);
					}
				});
			}
		}, "iabQueryInventory").start();
	}

	/** Consumes one purchase; throws with the service's answer when it is refused. */
	void consume(Purchase itemInfo) throws IabException {
		if (!isReady()) {
			throw new IabException(unavailable());
		}
		String token = itemInfo.getToken();
		// A null or empty token fails without contacting the service.
		if (token == null || token.equals("")) {
			throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + itemInfo.getSku());
		}
		try {
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error consuming sku " + itemInfo.getSku());
			}
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.", e);
		}
	}

	/** Consumes the purchases in turn; the listener gets one result per purchase, in order. */
	public void consumeAsync(List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		// Copied, so later changes to the caller's list do not affect this run or the list given
		// to the listener.
		final List<Purchase> fPurchases = new ArrayList<Purchase>(purchases);
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				for (Purchase p : fPurchases) {
					try {
						consume(p);
						results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + p.getSku()));
					} catch (IabException e) {
						results.add(e.getResult());
					}
				}
				handler.post(new Runnable() {
					public void run() {
						if (!mDisposed && listener != null) listener.onConsumeMultiFinished(fPurchases, results);
					}
				});
			}
		}, "iabConsume").start();
	}

	int queryPurchases(Inventory inv) throws JSONException, RemoteException {
		String continueToken = null;
		do {
			// Repeats page by page until the continuation token is null or empty.
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCodeFromBundle(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> dataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// Data and signatures are paired by index, so both lists must be present and the same
			// length.
			if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
				return IABHELPER_BAD_RESPONSE;
			}
			for (int i = 0; i < dataList.size(); ++i) {
				String purchaseData = dataList.get(i);
				String signature = signatureList.get(i);
				// Unverified purchases are logged and left out without failing the query.
				if (Security.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
				} else {
					SSLog.w(TAG, "Purchase signature verification FAILED, not adding: " + purchaseData);
				}
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (continueToken != null && continueToken.length() > 0);
		return BILLING_RESPONSE_RESULT_OK;
	}

	int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		ArrayList<String> skuList = new ArrayList<String>();
		// Owned SKUs come first, then moreSkus without duplicates; owned [a] and moreSkus [a, b]
		// give [a, b].
		for (Purchase p : inv.getAllPurchases()) {
			skuList.add(p.getSku());
		}
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) skuList.add(sku);
			}
		}
		// With nothing to ask for, the service is not called.
		if (skuList.isEmpty()) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		ArrayList<String> details = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		if (details == null) {
			int response = getResponseCodeFromBundle(skuDetails);
			// A missing list with an OK code is still a bad response.
			return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
		}
		for (String json : details) {
			inv.addSkuDetails(new SkuDetails(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** A missing code means OK; the service sends it as an int (some versions as a long). */
	static int getResponseCodeFromBundle(Bundle b) {
		// A null bundle gives IABHELPER_BAD_RESPONSE; a bundle without the key gives OK.
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o == null) {
			return b == null ? IABHELPER_BAD_RESPONSE : BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Integer) {
			return ((Integer) o).intValue();
		} else if (o instanceof Long) {
			// A Long is narrowed to int: 6L gives 6.
			return (int) ((Long) o).longValue();
		}
		return IABHELPER_BAD_RESPONSE;
	}

	public static String getResponseDesc(int code) {
		String[] billing = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
				+ "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
		String[] helper = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
				+ "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
				+ "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
				+ "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");
		// Helper codes are indexed from the base: -1003 gives index 3, "-1003:Purchase signature
		// verification failed".
		if (code <= IABHELPER_ERROR_BASE) {
			int index = IABHELPER_ERROR_BASE - code;
			return index < helper.length ? helper[index] : code + ":Unknown IAB Helper Error";
		}
		// Billing codes index directly: 7 gives "7:Item Already Owned"; anything else outside 0..8
		// gives "code:Unknown".
		return code >= 0 && code < billing.length ? billing[code] : code + ":Unknown";
	}

	void logDebug(String msg) {
		if (mDebugLog) SSLog.d(TAG, msg);
	}
}
