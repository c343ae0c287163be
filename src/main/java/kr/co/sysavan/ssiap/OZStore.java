/*
 * Runs purchases and restores through the LG U+ in-app billing library (LguIAPLib) as the store
 * activity that PurchaseManager drives. purchase, restoreAll and restoreOne reset the shared
 * listener's finished flag, check the network, then call the library; if the network is down they
 * report ERROR_TIMEOUT without calling it. The library answers through the static
 * LGIAPClientListener, which updates the purchase database, records a result and funnels every
 * outcome into onProcessComplete, which reports to PurchaseManager once per request. The listener
 * outlives activity instances; its mActivity is set in onCreate and cleared in onPause when the
 * activity is finishing.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Window;

import com.feelingk.lguiab.LguIAPLib;
import com.feelingk.lguiab.vo.IAPLibSetting;
import com.feelingk.lguiab.vo.ProductItemInfo;
import com.feelingk.lguiab.vo.UseItemInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kr.co.sysavan.ssiap.PurchaseManager.ProcessingStoreItem;
import kr.co.sysavan.ssiap.PurchaseManager.RequestType;
import kr.co.sysavan.ssiap.PurchaseManager.ResultType;
import kr.co.sysavan.ssiap.PurchaseManager.StoreConfig;
import kr.co.sysavan.ssiap.PurchaseManager.StringTable;
import kr.co.sysavan.ssiap.PurchaseManager.UnconsumedPurchasedItem;
import kr.co.sysavan.ssiap.db.DBBase;
import kr.co.sysavan.ssiap.db.DBForSktAndOz;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

public class OZStore extends LguIAPLib implements PurchaseManager.IStoreActivity {
	static final String TAG = "OZStore";

	/**
	 * Static, so one listener, with its database, handler and finished flag, is shared by every
	 * instance of this activity; it is created on the first onCreate only.
	 */
	static LGIAPClientListener mListener = null;
	IAPLibSetting mSetting = null;
	ProgressBarHelper mProgressBar = new ProgressBarHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // requestWindowFeature has to be called before any content is set, so it runs ahead of
	    // super.onCreate.
	    Window window = getWindow();
	    if (window != null) {
	        requestWindowFeature( Window.FEATURE_NO_TITLE );
	        window.setBackgroundDrawable(null);
	    }
	    
		super.onCreate(savedInstanceState);

		PurchaseManager.inst().setCurrentIStoreActivity(this);
		SSLog.d(TAG, "OzStore Init: " + StoreConfig.OZAppID);

		if ( mListener == null ) mListener = new LGIAPClientListener();
		mSetting = new IAPLibSetting(this, StoreConfig.OZAppID, null, "0", true, mListener);
		
		//콜백 등록 및 인앱결제 라이브러리 초기화.
		LguIAPLibInit(mSetting);
		mListener.mActivity = this;
		mProgressBar.handleOnCreate(this, savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SSLog.i(TAG, "onResume()" );
		//PurchaseManager 에게 초기화가 완료되었다고 알린다.
        PurchaseManager.inst().onStoreActivityInitializeComplete();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Only a finishing activity detaches; a pause without finishing keeps the listener bound
		// and PurchaseManager unaware.
		if ( isFinishing() ) {
			PurchaseManager.inst().onStoreActivityDestory();
			mListener.mActivity = null;
		}
	}
	
	/**
	 * Returns true for Wi-Fi, or for mobile data whose subtype is known; no active network or a
	 * missing system service gives false.
	 */
	public boolean isNetworkAvailable() {
		boolean r = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		if ( connectivityManager != null && manager != null ) {
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if ( info != null ) {
				int netType = info.getType();		// Gives the connectivity type.
				int netSubtype = info.getSubtype();		// Gives the subtype for the connectivity.
				if ( netType == ConnectivityManager.TYPE_WIFI ) {
					r = true;
				} else if ( netType == ConnectivityManager.TYPE_MOBILE && netSubtype != TelephonyManager.NETWORK_TYPE_UNKNOWN ) {
					r = true;
				} 
			}
		}
	    
	    return r;
	}

	/**
	 * Joins three parts with underscores: the current time formatted by DBBase.mDateFormat, the
	 * app ID, and the store item ID (for item "gem10" it ends in "_gem10").
	 */
	private String makeTransactionId(String store_item_id) {
		return String.format("%s_%s_%s", DBBase.mDateFormat.format(new Date()), StoreConfig.OZAppID, store_item_id);
	}
	
	
	static class LGIAPClientListener implements OnClientListener {
		private static final String fuckingExpireDateFormatPattern = "yyyyMMddHHmmss";
		private SimpleDateFormat mAuthExpireDateFormat = new SimpleDateFormat(fuckingExpireDateFormatPattern);
		private DBForSktAndOz mDB = null;
		private String mCurrentRestoreStoreItemId = null;
		/**
		 * Starts as ERROR_ETC, so a completion with no recorded result reports a generic error.
		 */
		ResultType mResult = ResultType.ERROR_ETC;
		/**
		 * Once onProcessComplete has run, later results and completions are ignored until a
		 * request method sets this back to false.
		 */
		boolean mFinishedMainRequest = false;
		private Handler mHandler = null;
		private OZStore mActivity = null;
		/**
		 * Completion waiting for the user to confirm a library popup; lguIABonDlgClick posts it,
		 * and some paths post it at once.
		 */
		Runnable mOnClickDlg = null;
		
		public LGIAPClientListener() {
			mDB = (DBForSktAndOz) PurchaseManager.inst().getDatabase();
			// Expiry dates from the library are read as Seoul time.
			mAuthExpireDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
			mHandler = new Handler();
		}
		
		public void lguIABonError(int errorCode , final int errorValue) {
			SSLog.d(TAG, String.format("onError(%d,%d)", errorCode, errorValue) );
			
			// errorValue 11 means maintenance for any nonzero code; code 1 with value 9 during a
			// full restore is handled as an empty restore list, which reports
			// SUCCESS_BUT_NO_PURCHASED_ITEM; anything else is ERROR_ETC.
			if ( errorCode != 0 ) {
				if ( errorValue == 11 )
					setRequestResult( ResultType.ERROR_MAINTENANCE );
				else if ( errorCode == 1 && errorValue == 9 ) {
					if ( PurchaseManager.inst().getCurrentRequestType() == RequestType.RestoreAllFromMarket ) {
						lguIABonWholeQuery(null);
						return;
					} else {
						setRequestResult( ResultType.ERROR_ETC );
					}
					
				} else
					setRequestResult( ResultType.ERROR_ETC );

				// For values 5 and 15 completion is posted at once; other errors wait for the
				// popup's OK click.
				boolean directRun = false;
				switch ( errorValue ) {
					case 5:
					case 15:
						directRun = true;
						break;
				}
				
				mOnClickDlg = new Runnable() {
					@Override
					public void run() {
						mOnClickDlg = null;
						onProcessComplete();
					}
				};

				if ( directRun ) {
					mHandler.post( mOnClickDlg );
				} 
			}
		}

		/**
		 * Called with the auth info of a single item; stores its expiry date.
		 */
		public void lguIABonItemAuthInfo(final ProductItemInfo itemInfo) {
			SSLog.d(TAG, "onItemAuthInfo()");
			
			// Keeps the first 14 characters to match the pattern; if parsing fails, itemDate stays
			// null and is still written to the database.
			String txtExpireDate = new String( itemInfo.getEndDate() ).substring(0, fuckingExpireDateFormatPattern.length());
			Date itemDate = null;
			try {
				itemDate = mAuthExpireDateFormat.parse( txtExpireDate );
			} catch (Exception e) {
				SSLog.e(TAG, "onItemAuthInfo - parsing error " + txtExpireDate, e);
			}
			
			// The record is keyed by the ID saved in restoreOne, not by anything in itemInfo.
			mDB.updatePurchaseItem(mCurrentRestoreStoreItemId, 1, itemDate );
			setRequestResult( PurchaseManager.ResultType.SUCCESS );
			onProcessComplete();
		}

		/*
		 *  Called upon completion of the purchase
		 */
		public void lguIABonItemPurchaseComplete() {
			final ProcessingStoreItem item = PurchaseManager.inst().getProcessingStoreItem();
			SSLog.d(TAG, "onItemPurchaseComplete() : tid:" + item.transaction_id + " name: " + item.item_name + " " );

			// Marks the item owned with MAX_DATE, then logs the purchase with its transaction ID
			// and payload.
			mDB.updatePurchaseItem( item.store_item_id, 1, DBBase.MAX_DATE );
			mDB.updatePurchaseHistory(item.transaction_id, item.store_item_id, item.developer_payload);

			// 구매 완료 팝업 후 아래 이벤트가 호출됨.
			try {
				JSONObject jo = new JSONObject();
				jo.put("event", "rb_btn");
				jo.put("uid", item.item_uid );
				jo.put("time", SSWebLog.getStringTime());
				SSWebLog.inst().addLog(jo.toString());
			} catch (JSONException e) {
				SSLog.e(TAG, "", e);
			}
			
			// Success is reported only when the user dismisses the completion popup through
			// lguIABonDlgClick.
			mOnClickDlg = new Runnable() {
				@Override
				public void run() {
					PurchaseManager.inst().getStoreItem(item.store_item_id);
					mOnClickDlg = null;
					setRequestResult(ResultType.SUCCESS);
					onProcessComplete();
				}
			};
		}

		public boolean lguIABonItemQueryComplete() {
			SSLog.d(TAG, "lguIABonItemQueryComplete()");
			return true;
		}
		
		public void lguIABonItemUseQuery(UseItemInfo useItemInfo) {
			// Reports straight to PurchaseManager, bypassing onProcessComplete and its
			// finished-flag guard.
			PurchaseManager.inst().onStoreActivityProcessingComplete( ResultType.SUCCESS, null );
		}
		
		/**
		 * Receives the list of purchased items for a full restore.
		 */
		public void lguIABonWholeQuery(List<ProductItemInfo> items) {
			SSLog.d(TAG, "onWholeQuery()" );
			ArrayList<String> arrStoreItemIds = new ArrayList<String>();
			
			// Each returned product ID is marked owned with MAX_DATE; a null or empty list leaves
			// the database untouched.
			if ( items != null && items.size() > 0 ) {
				for( ProductItemInfo iteminfo : items ) {
					SSLog.d(TAG, "  - " + iteminfo.getPid() + " " + iteminfo.getProductName() );
					arrStoreItemIds.add( iteminfo.getPid() );
					mDB.updatePurchaseItem( iteminfo.getPid(), 1, DBForSktAndOz.MAX_DATE );
				}
			}
			
			// With nothing found, completion is posted without waiting for a popup click.
			if (arrStoreItemIds.size() == 0) {
				mOnClickDlg = new Runnable() {
					@Override
					public void run() {
						mOnClickDlg = null;
						setRequestResult(ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM);
						onProcessComplete();
					}
				};
				mHandler.post(mOnClickDlg);
			} else {
				setRequestResult(ResultType.SUCCESS);
				onProcessComplete();
			}
		}

		/**
		 * Called when the OK button of a popup is clicked.
		 */
		public void lguIABonDlgClick() {
			SSLog.d(TAG, "onDlgClick()");
			
			// A click with no pending action is treated as a back press and reported as ERROR_ETC,
			// unless the request has already finished.
			if ( mOnClickDlg != null ) {
				mHandler.post( mOnClickDlg );
			} else { // 위의 것들이 처리 안되었다면.. 백버튼을 누른것으로 보고.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						setRequestResult( ResultType.ERROR_ETC );
						onProcessComplete();
					}
				});
			}
		}

		/**
		 * Called when the purchase popup is cancelled.
		 */
		public void lguIABonDlgPurchaseCancel() {
			SSLog.d(TAG, "onDlgPurchaseCancel()");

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
			onProcessComplete();
		}
		
		/**
		 * Posts to the handler so reporting runs on the thread that created the listener. The
		 * first call after a reset reloads the purchased list and reports mResult; a successful
		 * Purchase passes "" instead of null as the message, e.g. a successful restore passes
		 * null.
		 */
		final void onProcessComplete() {
			mHandler.post( new Runnable() {
				public void run() {
					SSLog.d(TAG, "onProcessComplete() " );
					boolean bFinishedReq = mFinishedMainRequest;
					mFinishedMainRequest = true;
					if ( !bFinishedReq ) {
						PurchaseManager.inst().loadPurchasedItemList();
						// 성공한 구매의 경우 내부에서 성공 알림 팝업을 출력한다.
						boolean hasOwnResultPopup = ( mResult == ResultType.SUCCESS && PurchaseManager.inst().getCurrentRequestType() == RequestType.Purchase );
						PurchaseManager.inst().onStoreActivityProcessingComplete( mResult, hasOwnResultPopup ? "" : null );
					}
				}
			} );
		}
		
		/**
		 * Ignored after completion, so the result that was current when the request finished is
		 * the one kept.
		 */
		final void setRequestResult( ResultType result ) {
			if ( !mFinishedMainRequest )
				mResult = result;
		}
		
	}

	@Override
	public void purchase(ProcessingStoreItem iteminfo, JSONObject etcData) {
		SSLog.d(TAG, "purchase :" + iteminfo.store_item_id + " " + hashCode() );

		// Cleared before every request so the next completion is reported.
		mListener.mFinishedMainRequest = false;
		// Stored on the shared processing item, which lguIABonItemPurchaseComplete reads back
		// through getProcessingStoreItem.
		iteminfo.transaction_id = makeTransactionId(iteminfo.store_item_id);

		// developer_payload에 item uid를 저장한다.
		JSONObject payload = new JSONObject();
		// A failure here is only logged; the payload keeps whatever keys were added before it.
		try {
			payload.put("uid", iteminfo.item_uid);
			payload.put("store", "samsungstore");
			payload.put("etcdata", etcData);
		} catch (Exception e) {
			SSLog.e(TAG, "---", e);
		}
		iteminfo.developer_payload = payload.toString();

		// Offline requests never reach the library and finish with ERROR_TIMEOUT.
		if ( isNetworkAvailable() == false ) {
			mListener.setRequestResult( ResultType.ERROR_TIMEOUT );
			mListener.onProcessComplete();
		} else
			lguIABpopPurchaseDlg( this, StoreConfig.OZAppID, iteminfo.store_item_id, null, null, mSetting);
	}

	@Override
	public void restoreAll() {
		SSLog.d(TAG, "restoreAll() ");
		// The progress bar goes up before the network check, so the offline path also starts with
		// it showing.
		PurchaseManager.inst().showProgressBar(StringTable.MSG_check_bought_history);

		mListener.mFinishedMainRequest = false;

		if ( isNetworkAvailable() == false ) {
			mListener.setRequestResult( ResultType.ERROR_TIMEOUT );
			mListener.onProcessComplete();
		} else
			lguIABsendItemWholeAuth();
	}

	@Override
	public void consume(Collection<UnconsumedPurchasedItem> uncomsumedItems) {
		throw new java.lang.IllegalStateException("Not supported yet");
	}

	@Override
	public void close() {
		finish();
	}

	@Override
	public Activity getOwnActivity() {
		return this;
	}

	@Override
	public void restoreOne(String store_item_id) {
		PurchaseManager.inst().showProgressBar(StringTable.MSG_check_bought_history);

		mListener.mFinishedMainRequest = false;
		// Remembered so lguIABonItemAuthInfo knows which database record to update.
		mListener.mCurrentRestoreStoreItemId = store_item_id;

		if ( isNetworkAvailable() == false ) {
			mListener.setRequestResult( ResultType.ERROR_TIMEOUT );
			mListener.onProcessComplete();
		} else
			lguIABsendItemAuth( store_item_id );
	}
	
	@Override
	public void showProgressBar(String text) {
		mProgressBar.handleShowProgressBar( this, text );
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
		mProgressBar.handleOnSaveInstanceState(outState);
	}

}
