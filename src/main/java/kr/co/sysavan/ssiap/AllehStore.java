/*
 * Runs in-app purchase and restore requests for PurchaseManager through the KTInAppActivity base
 * class, and records what the user owns in a DBForAlleh database. PurchaseManager calls purchase,
 * restoreAll or restoreOne; each clears mFinishedMainRequest and starts one base-class request.
 * The SDK answers through OnResultPurchase, OnResultAPI or OnError, which update the database, set
 * mResult and call onProcessComplete. onProcessComplete reports once per request back to
 * PurchaseManager. The lifecycle methods register the activity and tell PurchaseManager when it is
 * ready and when it is closing.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.kt.olleh.inapp.KTInAppActivity;
import com.kt.olleh.inapp.OnInAppListener;
import com.kt.olleh.inapp.net.ResDIListExpand;
import com.kt.olleh.inapp.net.ResDIListExpandRecord;
import com.kt.olleh.inapp.net.ResDIStatus;
import com.kt.olleh.inapp.net.Response;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import kr.co.sysavan.ssiap.db.DBBase;
import kr.co.sysavan.ssiap.db.DBForAlleh;
import kr.co.sysavan.ssiap.googlemarket.Base64;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * StoreActivity를 구현한 클래스..
 */
public class AllehStore extends KTInAppActivity implements OnInAppListener, PurchaseManager.IStoreActivity {
    /**
     * Fourteen digits, from year down to second, with no separators.
     */
    private final static String	fuckingExpireDateFormatPattern = "yyyyMMddHHmmss"  ;
	private static final String TAG = "AllehStore";
	private DBForAlleh mDB = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before any content is set, so the window is set up
        // ahead of super.onCreate.
        Window window = getWindow();
    	if( window != null ) {
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    		window.setBackgroundDrawable(null);
    	}
    	
		super.onCreate(savedInstanceState);
		
		PurchaseManager.inst().setCurrentIStoreActivity(this) ;
		// The cast assumes PurchaseManager was given a DBForAlleh; any other DBBase subclass
		// throws ClassCastException here.
		mDB = (DBForAlleh)PurchaseManager.inst().getDatabase() ;
		//Init method
		init(this);
		
		
		mAuthExpireDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Seoul")) ;
		
		
		
		// Restores the progress bar state that onSaveInstanceState stored.
		mProgressBar.handleOnCreate(this, savedInstanceState) ;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// This runs on every resume, not only the first, so PurchaseManager is told again after
		// the activity comes back to the foreground.
		PurchaseManager.inst().onStoreActivityInitializeComplete();
	}
	
	// 뒤로가기 무시
	@Override
	public void onBackPressed() {
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing separates a real close, including one from close(), from a pause that only
		// moves the activity to the background.
		if( isFinishing() ) {
			PurchaseManager.inst().onStoreActivityDestory() ;
		}
	}
	
	private String makeTransactionId(String store_item_id) {
		// Joins the formatted current time, SKTAppID and the item id with underscores, for example
		// "<time>_<SKTAppID>_gem10" for item gem10.
		return String.format("%s_%s_%s",
				DBBase.mDateFormat.format(new Date()),
				PurchaseManager.StoreConfig.SKTAppID, 
				store_item_id);
    }
	
	
	/**
	 * Per-request guard: purchase, restoreAll and restoreOne set it to false, and
	 * onProcessComplete sets it to true.
	 */
	private boolean mFinishedMainRequest = false ;
	private String	mCurrentRestoreStoreItemId = null ;
	private PurchaseManager.ResultType	mResult = PurchaseManager.ResultType.ERROR_ETC ;
	private void onProcessComplete() {		
		// Reads the old flag before setting it, so only the first completion after a reset reloads
		// the list and notifies PurchaseManager; later calls do nothing. The extra argument is ""
		// only for a successful Purchase request, otherwise null.
		final boolean bFinishedReq = mFinishedMainRequest;
		mFinishedMainRequest = true ;
		
		if ( bFinishedReq == false ) {

			PurchaseManager.inst().loadPurchasedItemList(); 			
			PurchaseManager.inst().onStoreActivityProcessingComplete(
					mResult, 
					mResult == PurchaseManager.ResultType.SUCCESS &&
					PurchaseManager.inst().getCurrentRequestType() == PurchaseManager.RequestType.Purchase ?
						"" : null); 
		}
	}

	private void setRequestResult(PurchaseManager.ResultType result) {
		// Once a request is reported, later callbacks cannot change the stored result.
		if ( mFinishedMainRequest == false ) {
			mResult = result ;
		}
	}
	
	@Override
	public void purchase(
			PurchaseManager.ProcessingStoreItem iteminfo,
			JSONObject etcData) {
		mFinishedMainRequest = false ;
		iteminfo.transaction_id = makeTransactionId(iteminfo.store_item_id);
		
		JSONObject payload = new JSONObject();
		// If a put fails, the error is logged and the payload keeps only the keys added before the
		// failure.
		try {
			payload.put("uid" , iteminfo.item_uid);
			payload.put("store" , "tstore");
			payload.put("etcdata", etcData);
		} catch (Exception e) {
			SSLog.e(TAG, "---", e);
		}
		iteminfo.developer_payload = payload.toString();
		String base64Utf8Payload = Base64.encode(EncodingUtils.getBytes(iteminfo.developer_payload, "UTF-8"));
		
		SSLog.d(TAG, "developer_payload : " + base64Utf8Payload);
		
		// Only the app id and item id go to the store; the result arrives in OnResultPurchase or
		// OnError.
		super.purchase(PurchaseManager.StoreConfig.AllehAppID, iteminfo.store_item_id);	
	}

	@Override
	public void restoreAll() {
		mFinishedMainRequest = false ;
		// OnResultAPI treats an api named getUseDiList as the list result.
		super.getDIUsableList(PurchaseManager.StoreConfig.AllehAppID);
	}

	private SimpleDateFormat	mAuthExpireDateFormat = new SimpleDateFormat(fuckingExpireDateFormatPattern);
	@Override
	public void consume(Collection<PurchaseManager.UnconsumedPurchasedItem> uncomsumedItems) {
		// Consuming is not available in this store, so every call throws.
		throw new IllegalStateException("Not supported yet");
	}

	@Override
	public void close() {
		finish();
	}


	@Override
	public Activity getOwnActivity() {
		return this ;
	}

	@Override
	public void restoreOne(String store_item_id) {
		mFinishedMainRequest = false ;
		// Kept so the getItemStatus result in OnResultAPI knows which item to mark as owned.
		mCurrentRestoreStoreItemId = store_item_id ;
		super.getItemStatus(PurchaseManager.StoreConfig.AllehAppID, store_item_id);
	}

	@Override
	public void OnError(String errorCode, String msg) {
		SSLog.i(TAG, "OnError " + errorCode + " " + msg);
		
		// The cancel event is logged under the uid of the item PurchaseManager is processing.
		if( errorCode.equalsIgnoreCase("I001") || errorCode.startsWith("B") ) {
			//사용자가 취소한것으로 간주..
			try {
				JSONObject jo = new JSONObject() ;
				jo.put("event", "lb_btn") ;
				jo.put("uid", PurchaseManager.inst().getProcessingStoreItem().item_uid) ;
				jo.put("time", SSWebLog.getStringTime() ) ;
				SSWebLog.inst().addLog(jo.toString());
			} catch( JSONException e ) {
				SSLog.e(TAG, "", e);
			}
			
			setRequestResult(PurchaseManager.ResultType.ERROR_PURCHASE_CANCEL);
			onProcessComplete() ;
			return;
		}
		// A016 maps to no purchased item and A015 to a timeout; any other code becomes ERROR_ETC,
		// and every branch finishes the request.
		if( errorCode.equalsIgnoreCase("A016") ) {
			setRequestResult(PurchaseManager.ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM); 
			onProcessComplete() ;
		} else if ( errorCode.equalsIgnoreCase("A015") ) {
			setRequestResult(PurchaseManager.ResultType.ERROR_TIMEOUT); 
			onProcessComplete() ;
		} else {
			setRequestResult(PurchaseManager.ResultType.ERROR_ETC);
			onProcessComplete();
		}
	}

	@Override
	public void OnResultAPI(String api, Response data) {
		SSLog.i(TAG, "OnResultAPI " + api + " " + data.toString());
		// Names are compared ignoring case; any other api is only logged and does not finish the
		// request.
		if (api.equalsIgnoreCase("getItemStatus")) {
			ResDIStatus mResItem = (ResDIStatus)data;
			String mUseLimtCnt = mResItem.getUseLimtCnt();
			String mDownLimtCnt = mResItem.getDownLimtCnt();
			String mStr = "남은 사용가능 횟수 ="+mUseLimtCnt+"\n남은 다운로드 가능 횟수 ="+mDownLimtCnt;
			
			// The item is stored as owned with count 1 and DBBase.MAX_DATE as its expiry date.
			mDB.updatePurchaseItem(mCurrentRestoreStoreItemId, 1, DBBase.MAX_DATE) ;
			setRequestResult(PurchaseManager.ResultType.SUCCESS);
			onProcessComplete();
		} else if (api.equalsIgnoreCase("getUseDiList")) {
			ResDIListExpand result = (ResDIListExpand)data;
			Vector<ResDIListExpandRecord> items = result.getRecord() ;
			// A null or empty record list counts as success with nothing purchased.
			if ( items != null && items.size() > 0 ) {
				for ( ResDIListExpandRecord itemauth : items ) {
					SSLog.d(TAG, "  - " + itemauth.getDiID() + " " + itemauth.getDiTitle());
					// Each returned item is marked owned in the same way as a single restore.
					mDB.updatePurchaseItem(itemauth.getDiID(), 1, DBForAlleh.MAX_DATE);
				}
				setRequestResult(PurchaseManager.ResultType.SUCCESS); 
			} else {
				setRequestResult(PurchaseManager.ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM); 
			}
			onProcessComplete() ;
		}
	}

	@Override
	public void OnResultFileURL(String arg0, String arg1) {
		SSLog.i(TAG, "OnResultFileURL " + arg0 + " " + arg1);
	}

	@Override
	public void OnResultOLDAPI(String arg0, String arg1) {
		SSLog.i(TAG, "OnResultOLDAPI " + arg0 + " " + arg1);
	}

	@Override
	public void OnResultPurchase(String arg0) {
		SSLog.i(TAG, "OnResultPurchase " + arg0);
		PurchaseManager.ProcessingStoreItem item = PurchaseManager.inst().getProcessingStoreItem() ;
		// Uses the item PurchaseManager is processing. Its transaction_id and developer_payload
		// were filled in by purchase.
		mDB.updatePurchaseItem(item.store_item_id, 1, DBBase.MAX_DATE) ;
		mDB.updatePurchaseHistory(item.transaction_id, item.store_item_id, item.developer_payload) ;
		
		try {
			JSONObject jo = new JSONObject() ;
			jo.put("event", "rb_btn") ;
			jo.put("uid", item.item_uid) ;
			jo.put("time", SSWebLog.getStringTime() ) ;
			SSWebLog.inst().addLog(jo.toString());
		} catch( JSONException e ) {
			SSLog.e(TAG, "", e);
		}
		
		
		setRequestResult(PurchaseManager.ResultType.SUCCESS);
		onProcessComplete() ;
	}

	/**
	 * Keeps the progress bar across recreation through handleOnCreate and
	 * handleOnSaveInstanceState.
	 */
	ProgressBarHelper mProgressBar = new ProgressBarHelper() ;

	@Override
	public void showProgressBar(String text) {
		mProgressBar.handleShowProgressBar(this, text);
	}

	@Override
	public void hideProgressBar() {
		mProgressBar.handleHideProgressBar() ;
	}

	@Override
	public boolean isShownProgressBar() {
		return mProgressBar.handleIsShownProgressBar() ;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState) ;
		SSLog.i(TAG, "onSaveInstanceState");
		mProgressBar.handleOnSaveInstanceState(outState);
	}
	
}
