/*
 * Runs Amazon in-app purchasing as an Activity that PurchaseManager drives through IStoreActivity.
 * onStart registers an observer with PurchasingManager, and onResume asks for the user id. The
 * SDK's user-id, purchase and purchase-updates responses reach the observer, which hands each one
 * to an AsyncTask: the background step writes to DBForAmazon, and the UI-thread step reports back
 * to PurchaseManager. mResult is shared by these steps: handlers set it, and onProcessComplete
 * reports it. purchase and restoreAll need an observer that is registered and available, otherwise
 * they report ERROR_SYSTEM_ERROR at once.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kr.co.sysavan.ssiap.PurchaseManager.IStoreActivity;
import kr.co.sysavan.ssiap.PurchaseManager.ProcessingStoreItem;
import kr.co.sysavan.ssiap.PurchaseManager.ResultType;
import kr.co.sysavan.ssiap.PurchaseManager.StoreConfig;
import kr.co.sysavan.ssiap.PurchaseManager.UnconsumedPurchasedItem;
import kr.co.sysavan.ssiap.db.DBBase;
import kr.co.sysavan.ssiap.db.DBForAmazon;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonStore extends Activity implements IStoreActivity {
	/**
	 * Key in the per-user preferences file that holds the last purchase-updates offset, so that
	 * restoreAll resumes from the last page it read.
	 */
	private static final String OFFSET = "offset";
	private static final String TAG = "AmazonStore";
	
	private DBForAmazon mDB = null;
	/**
	 * Starts as ERROR_ETC and keeps its last value until a handler overwrites it;
	 * onProcessComplete reports whatever it holds at that moment.
	 */
	private ResultType mResult = ResultType.ERROR_ETC;
	
	/**
	 * Stays null until onStart, which is why purchase and restoreAll check it before using it.
	 */
	AmazonStoreObserver mObserver = null;
	ProgressBarHelper mProgressBar = new ProgressBarHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Window window = getWindow();
		// requestWindowFeature must run before any content is set, so it comes ahead of
		// super.onCreate.
		if (window != null) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			window.setBackgroundDrawable(null);
		}

		super.onCreate(savedInstanceState);
		
		PurchaseManager.inst().setCurrentIStoreActivity(this);
		// The cast requires PurchaseManager's database to be a DBForAmazon; any other type throws
		// ClassCastException here.
		mDB = (DBForAmazon)PurchaseManager.inst().getDatabase();
		
		mProgressBar.handleOnCreate(this, savedInstanceState);
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        
        mObserver = new AmazonStoreObserver();
        // A new observer is created and registered on every onStart.
        PurchasingManager.registerObserver(mObserver);
    }
    
	@Override
    protected void onResume() {
        super.onResume();

        // The user-id request is repeated on every resume; its response ends in
        // GetUserIdAsyncTask, which stores the id and signals that initialization is complete.
        PurchasingManager.initiateGetUserIdRequest();
    }

	@Override
	public void onBackPressed() {
	}

	@Override
    protected void onPause() {
        super.onPause();
        
		// PurchaseManager is told about teardown only when the activity is finishing, for example
		// after close(), and not on an ordinary pause.
		if (isFinishing()) {
			PurchaseManager.inst().onStoreActivityDestory();
		}
    }
	
	/**
	 * The current user id lives in the database; the purchase tasks and the preferences file name
	 * both read it from there.
	 */
	String getCurrentUser() {
		return mDB.getCurrentUserId();
	}
	
	void setCurrentUser(String currentUser) {
		mDB.setCurrentUserId(currentUser);
	}
	
	/**
	 * Reloads the purchased-item list, then reports mResult to PurchaseManager with no extra data.
	 */
	private void onProcessComplete() {
		PurchaseManager.inst().loadPurchasedItemList();
		PurchaseManager.inst().onStoreActivityProcessingComplete(mResult, null);
	}
	
	private void setRequestResult(ResultType result) {
		mResult = result;
	}
	
	/**
     * Observer class for all Amazon In-App Purchasing Callbacks.
     */
	class AmazonStoreObserver extends BasePurchasingObserver {
		private static final String TAG = "Amazon-IAP";
		private static final String START_DATE = "startDate";
		
		/**
		 * Starts true and is cleared only in onSdkAvailable; it is never set back to true.
		 */
		private boolean mIsAvailable = true;
		
		public AmazonStoreObserver() {
			super(AmazonStore.this);
		}
		
		public boolean isAvailable() {
			return mIsAvailable;
		}
		
		@Override
		public void onSdkAvailable(final boolean isTestMode) {
			SSLog.v(TAG, "onSdkAvailable recieved: Response -" + isTestMode);
			
			// a sandbox SDK is only usable when test mode is configured
			if (isTestMode && !StoreConfig.AmazonTestMode)
				mIsAvailable = false;
			
			// Once the SDK reports ready, this sends a second user-id request, which follows the
			// same path as the one from onResume.
			PurchasingManager.initiateGetUserIdRequest();
		}

		@Override
		public void onGetUserIdResponse(final GetUserIdResponse response) {
			SSLog.v(TAG, "onGetUserIdResponse recieved: Response -" + response);
			SSLog.v(TAG, "RequestId:" + response.getRequestId());
			SSLog.v(TAG, "IdRequestStatus:" + response.getUserIdRequestStatus());

			// The task keeps the database write off the UI thread.
			new GetUserIdAsyncTask().execute(response);
		}

		@Override
		public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
			Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -" + response);
			Log.v(TAG, "PurchaseUpdatesRequestStatus:"
				+ response.getPurchaseUpdatesRequestStatus());
			Log.v(TAG, "RequestID:" + response.getRequestId());

			new PurchaseUpdatesAsyncTask().execute(response);
		}

		@Override
		public void onItemDataResponse(final ItemDataResponse response) {
			// Item data is only logged; nothing in this class uses it.
			Log.v(TAG, "onItemDataResponse recieved");
			Log.v(TAG, "ItemDataRequestStatus" + response.getItemDataRequestStatus());
			Log.v(TAG, "ItemDataRequestId" + response.getRequestId());
		}

		@Override
		public void onPurchaseResponse(final PurchaseResponse response) {
			Log.v(TAG, "onPurchaseResponse recieved");
			Log.v(TAG, "PurchaseRequestStatus:" + response.getPurchaseRequestStatus());

			new PurchaseAsyncTask().execute(response);
		}

		private void printReceipt(Receipt receipt) {
			Log.v(TAG,
				String.format(
					"Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
					receipt.getItemType(), receipt.getSku(),
					receipt.getSubscriptionPeriod()));
		}

		private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {
			@Override
			protected Boolean doInBackground(GetUserIdResponse... params) {
				GetUserIdResponse response = params[0];
				boolean result;
				
				// Only SUCCESSFUL stores the id. Any other status returns false, but onPostExecute
				// ignores that value.
				switch (response.getUserIdRequestStatus()) {
				case SUCCESSFUL:
					String currentUserId = response.getUserId();
					setCurrentUser(currentUserId);
					result = true;
					break;
				default:
					Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
					result = false;
					break;
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				
				// Called whether or not a user id was obtained.
				PurchaseManager.inst().onStoreActivityInitializeComplete();
			}
		}

		private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
			@Override
			protected Boolean doInBackground(PurchaseResponse... params) {
				PurchaseResponse response = params[0];

				// Adopt the user id from the response if it differs from the stored one.
				String currentUserId = getCurrentUser();
				String responseUserId = response.getUserId();
				if (!responseUserId.equals(currentUserId)) {
					setCurrentUser(responseUserId);
				}

				getSharedPreferencesForCurrentUser();
				getSharedPreferencesEditor();
				
				boolean bResult = false;
				
				switch (response.getPurchaseRequestStatus()) {
				case SUCCESSFUL:
					Receipt receipt = response.getReceipt();
					
					// The item that PurchaseManager holds for the current purchase; the purchase
					// token becomes its transaction id.
					ProcessingStoreItem item = PurchaseManager.inst().getProcessingStoreItem();
					item.transaction_id = receipt.getPurchaseToken();
					
					SSLog.d(TAG, "purchase success : tid:" + item.transaction_id + " name: " + item.item_name + " ");
					
					// A purchase writes the item flag as 1 with MAX_DATE, while a revocation
					// writes 0. The history row keeps the payload built in purchase().
					mDB.updatePurchaseItem(item.store_item_id, 1, DBBase.MAX_DATE);
					mDB.updatePurchaseHistory(item.transaction_id, item.store_item_id, item.developer_payload);
					
					try {
						// A success logs an rb_btn event and a failure logs an lb_btn event. A
						// JSONException is only logged and does not change the result.
						JSONObject jo = new JSONObject();
						jo.put("event", "rb_btn");
						jo.put("uid", item.item_uid);
						jo.put("time", SSWebLog.getStringTime());
						
						SSWebLog.inst().addLog(jo.toString());
					} catch (JSONException e) {
						SSLog.e(TAG, "", e);
					}
					
					// The switch has only a default branch, so every item type prints the receipt
					// and sets SUCCESS.
					switch (receipt.getItemType()) {
					default:
						printReceipt(response.getReceipt());

						setRequestResult(ResultType.SUCCESS);
						bResult = true;
						break;
					}

					break;
				// A failed purchase is reported as a user cancel.
				case FAILED:
					SSLog.d(TAG, "purchase canceled");
					
					try {
						JSONObject jo = new JSONObject();
						jo.put("event", "lb_btn");
						jo.put("uid", PurchaseManager.inst().getProcessingStoreItem().item_uid);
						jo.put("time", SSWebLog.getStringTime());
						
						SSWebLog.inst().addLog(jo.toString());
					} catch (JSONException e) {
						SSLog.e(TAG, "", e);
					}

					setRequestResult(ResultType.ERROR_PURCHASE_CANCEL);
					break;
				// These two statuses map to ERROR_ETC. Any other status leaves mResult at its
				// previous value and the task returns false.
				case INVALID_SKU:
				case ALREADY_ENTITLED:
					setRequestResult(ResultType.ERROR_ETC);
					break;
				default:
				}
				
				return bResult;
			}
			
			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				
				// The task's return value is ignored here, because mResult was already set in the
				// background step.
				onProcessComplete();
			}
		}

		private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
	    	@Override
	    	protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
				PurchaseUpdatesResponse response = params[0];
				
				Editor editor = getSharedPreferencesEditor();
	
				boolean bResult = false;
				
				String currentUserId = mDB.getCurrentUserId();
				// A response for a different user is skipped entirely, so bResult stays false and
				// the result becomes ERROR_ETC.
				if (response.getUserId().equals(currentUserId)) {
					Set<String> revokedSkus = response.getRevokedSkus();
					for (String s : revokedSkus) {
						Log.v(TAG, "Revoked Sku:" + s);
						
						// Each revoked SKU has its flag reset to 0.
						mDB.updatePurchaseItem(s, 0, DBBase.MAX_DATE);
					}
		
					switch (response.getPurchaseUpdatesRequestStatus()) {
					case SUCCESSFUL:
						List<Receipt> receipts = new LinkedList<Receipt>();
						for (Receipt receipt : response.getReceipts()) {
							String store_item_id = receipt.getSku();
							String transaction_id = receipt.getPurchaseToken();
							
							// Only ENTITLED receipts update the database, with an empty payload;
							// other item types are only printed.
							switch (receipt.getItemType()) {
							case ENTITLED:
								mDB.updatePurchaseItem(store_item_id, 1, DBBase.MAX_DATE);
								mDB.updatePurchaseHistory(transaction_id, store_item_id, "");
								break;
							}
							
							printReceipt(receipt);
						}
		
						Offset offset = response.getOffset();
						// The offset is saved so that the next restoreAll continues from here.
						// commit() writes synchronously, which is acceptable on this background
						// thread.
						editor.putString(OFFSET, offset.toString());
						editor.commit();
		
						// When more pages exist, another request is chained; each page arrives in
						// its own task and calls onProcessComplete separately.
						if (response.isMore()) {
							Log.v(TAG, "Initiating Another Purchase Updates with offset: " + offset.toString());
							PurchasingManager.initiatePurchaseUpdatesRequest(offset);
						}
		
						bResult = true;
						break;
					case FAILED:
						break;
					}
				}
				
				return bResult;
			}
			
			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				
				// SUCCESS is reported only for a SUCCESSFUL response that belongs to the current
				// user.
				setRequestResult(success ? ResultType.SUCCESS : ResultType.ERROR_ETC);
				onProcessComplete();
			}
		}

		private SharedPreferences getSharedPreferencesForCurrentUser() {
			// The file name is "amazon_" plus the user id, so each user keeps a separate offset;
			// restoreAll reads this same file.
			final SharedPreferences settings = AmazonStore.this.getSharedPreferences("amazon_" + getCurrentUser(), Context.MODE_PRIVATE);
			return settings;
		}

		private SharedPreferences.Editor getSharedPreferencesEditor() {
			return getSharedPreferencesForCurrentUser().edit();
		}
	}

	@Override
	public void purchase(ProcessingStoreItem iteminfo, JSONObject etcData) {
		if (mObserver != null && mObserver.isAvailable()) {
			// The payload holds uid, store and etcdata. If a put throws, the payload is stored
			// with whatever keys were added before the failure.
			JSONObject obj = new JSONObject();
			
			try {
				obj.put("uid", iteminfo.item_uid);
				obj.put("store", "amazonstore");
				obj.put("etcdata", etcData);
			} catch (Exception e) {
				SSLog.e(TAG, "---", e);
			}
			
			iteminfo.developer_payload = obj.toString();
			
			// The outcome arrives later in onPurchaseResponse, which goes through
			// PurchaseAsyncTask to onProcessComplete.
			PurchasingManager.initiatePurchaseRequest(iteminfo.store_item_id);
			
		} else {
			setRequestResult(ResultType.ERROR_SYSTEM_ERROR);
			onProcessComplete();
		}
	}

	@Override
	public void restoreAll() {
		if (mObserver != null && mObserver.isAvailable()) {
			SharedPreferences prefs = getApplicationContext().getSharedPreferences("amazon_" + getCurrentUser(), Context.MODE_PRIVATE);
			// With no saved offset, restoring starts from Offset.BEGINNING, so the first restore
			// reads every page.
			Offset offset = Offset.fromString(prefs.getString(OFFSET, Offset.BEGINNING.toString()));
			PurchasingManager.initiatePurchaseUpdatesRequest(offset);
		} else {
			setRequestResult(ResultType.ERROR_SYSTEM_ERROR);
			onProcessComplete();
		}
	}

	@Override
	public void restoreOne(String store_item_id) {
		// restoreOne and consume both throw IllegalStateException, so a caller must not use them
		// for this store.
		throw new IllegalStateException("not support yet");
	}

	@Override
	public void consume(Collection<UnconsumedPurchasedItem> uncomsumedItems) {
		throw new IllegalStateException("Not supported yet");
	}

	@Override
	public void close() {
		// finish() leads to onPause with isFinishing() true, and there PurchaseManager is
		// notified.
		finish();
	}

	@Override
	public Activity getOwnActivity() {
		return this;
	}

	@Override
	public void showProgressBar(String message) {
		mProgressBar.handleShowProgressBar(this, message);
	}

	@Override
	public void hideProgressBar() {
		mProgressBar.handleHideProgressBar();
	}
	
	@Override
	public boolean isShownProgressBar() {
		return mProgressBar.handleIsShownProgressBar();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		SSLog.i(TAG, "onSaveInstanceState");

		// Lets the progress bar helper save its own state alongside the activity's.
		mProgressBar.handleOnSaveInstanceState(outState);
	}
	
}
