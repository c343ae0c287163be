/*
 * Activity that serves as the Google Market billing front end for PurchaseManager, which drives it
 * through the IStoreActivity methods. Purchase and restore calls go to a BillingService bound to
 * this activity. Their results come back asynchronously to GooglePurchaseObserver, registered with
 * ResponseHandler, which reports each outcome to
 * PurchaseManager.onStoreActivityProcessingComplete. One Handler carries both the 30 s
 * return-from-market timeout and the delayed restore-success runnable. Teardown runs either in
 * onPause, when the activity is finishing, or in onDestroy; nulling mBillingService keeps it from
 * running twice.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import java.util.Collection;

import kr.co.sysavan.ssiap.db.DBForGoogle;
import kr.co.sysavan.ssiap.googlemarket.BillingService;
import kr.co.sysavan.ssiap.googlemarket.Consts;
import kr.co.sysavan.ssiap.googlemarket.PurchaseObserver;
import kr.co.sysavan.ssiap.googlemarket.ResponseHandler;
import kr.co.sysavan.sspatcher.SSLog;

import org.json.JSONObject;

/**
 * Becomes PurchaseManager's current store activity in onCreate, so PurchaseManager's calls to
 * purchase, restore, close and the progress bar land here.
 */
public class GoogleStore extends Activity implements PurchaseManager.IStoreActivity {


    private static final String TAG = "GoogleStore";
    
    // If we cannot get a response in 30s, hide ProgressBar and return error to user.
    public static final long TIMEOUT_RETURN_ACTIVITY_FROM_MARKET = 30 * 1000;

    // Google Market 를 통한 restore complete success 메시지가 전달된 후 2000ms 뒤에 절차를 종료한다.
    public static final long TIMEOUT_SUCCESS_RESTORE_COMPLETE_MESSAGE = 2000;
    
    /**
     * Obtained in onCreate by casting PurchaseManager's database, so that database must be a
     * DBForGoogle or the cast throws ClassCastException.
     */
    private DBForGoogle mDB = null;


    // flags 들
    boolean mFlagOnStop = false;
    
    
    // Handler
    private Handler mHandler;
    
    // Google market Billing service
    private BillingService mBillingService;

    // Purchase observer
    private GooglePurchaseObserver mGooglePurchaseObserver;
    
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		SSLog.i(TAG, "onCreate " + savedInstanceState);
		
        Window window = getWindow();
        if (window != null)
        {
        	// requestWindowFeature must come before any content is added, which is why this runs
        	// ahead of super.onCreate.
        	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
                
        	window.setBackgroundDrawable(null);
        }
        
        mHandler = new Handler();
        
        // Google market observer 객체를 생성한다
        mGooglePurchaseObserver = new GooglePurchaseObserver(mHandler);
        
		super.onCreate(savedInstanceState);

        mBillingService = new BillingService();
        mBillingService.setContext(this);

		// Registers this activity as PurchaseManager's current store activity before the database
		// is fetched from PurchaseManager.
		PurchaseManager.inst().setCurrentIStoreActivity(this);
		
        mDB = (DBForGoogle) PurchaseManager.inst().getDatabase();
        
        // Without this registration, BillingService responses would not reach
        // GooglePurchaseObserver; the teardown blocks unregister it.
        ResponseHandler.register(mGooglePurchaseObserver);
        
        // Lets the helper rebuild a progress bar that was showing before recreation, for example
        // after rotation.
        mProgressBar.handleOnCreate(this, savedInstanceState);

        
        // Restores the stop flag saved in onSaveInstanceState; a fresh start defaults to false.
        if(savedInstanceState !=null) {
        		mFlagOnStop = savedInstanceState.getBoolean("mFlagOnStop", false);
        }
        
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		if(mFlagOnStop) {
    		SSLog.i(TAG, "onStart");
        	// If the user returns from the market screen and no teardown removes the callback,
        	// ERROR_TIMEOUT is reported 30000 ms later.
        	mHandler.postDelayed(mHide_ProgressBar_WhenTimeOut, TIMEOUT_RETURN_ACTIVITY_FROM_MARKET);
		}
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Called on every resume, not only the first, so PurchaseManager may be told more than
		// once.
		PurchaseManager.inst().onStoreActivityInitializeComplete();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		SSLog.i(TAG, "onConfigurationChanged " + newConfig.toString());
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		mFlagOnStop = true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
   		SSLog.i(TAG, "onPause " + this.isFinishing());
   		
        // Cleans up as soon as a finishing activity pauses; setting mBillingService to null makes
        // the identical block in onDestroy skip, so onStoreActivityDestory is called once.
        if( this.isFinishing() && mBillingService != null)
        {
            mHandler.removeCallbacks(mHide_ProgressBar_WhenTimeOut);
            ResponseHandler.unregister(mGooglePurchaseObserver);
            mBillingService.unbind();
            mBillingService = null;
            PurchaseManager.inst().onStoreActivityDestory();
        }
   		
	}
	
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        SSLog.i(TAG, "onDestory");

        // Covers destruction when onPause ran without isFinishing being true, so teardown had not
        // happened yet.
        if(mBillingService != null)
        {
            mHandler.removeCallbacks(mHide_ProgressBar_WhenTimeOut);
            ResponseHandler.unregister(mGooglePurchaseObserver);
            mBillingService.unbind();
            mBillingService = null;
            PurchaseManager.inst().onStoreActivityDestory();
        }

    }	
	
    
    
    //================================================
    // IStoreActivity interface 남의것들 ..
        
	@Override
	public void purchase(PurchaseManager.ProcessingStoreItem iteminfo, JSONObject etcData)
	{
        // Packs uid, a fixed store tag and etcData into the developer payload; exceptions from put
        // are swallowed, so the payload can be partial.
        JSONObject payload = new JSONObject();
        try{
        	payload.put("uid",       iteminfo.item_uid);
        	payload.put("store",     "googlemarket");
        	payload.put("etcdata",   etcData);
        }catch(Exception e) {
        }
        
        // item 정보를 developer payload에 채워넣는다.
        iteminfo.developer_payload = payload.toString();
        
        
        // The progress bar is shown first; a false return from requestPurchase ends the request at
        // once with ERROR_ETC, otherwise the observer delivers the result.
        PurchaseManager.inst().showProgressBar(PurchaseManager.StringTable.MSG_processing_purchase);
        
        if(!mBillingService.requestPurchase(iteminfo.store_item_id, iteminfo.developer_payload)) {
        	PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.ERROR_ETC, null);
        }
	}

	@Override
	public void restoreAll()
	{
		PurchaseManager.inst().showProgressBar(PurchaseManager.StringTable.MSG_check_bought_history);
        
		// On success, completion arrives later through onRestoreTransactionsResponse and the
		// delayed success runnable.
		if(!mBillingService.restoreTransactions()) {
        	PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.ERROR_ETC, null);
        }
	}

    @Override
    public void restoreOne(String store_item_id) {
        PurchaseManager.inst().showProgressBar(PurchaseManager.StringTable.MSG_check_bought_history);
        
        // store_item_id is not used: this restores all transactions exactly as restoreAll does.
        if(!mBillingService.restoreTransactions()) {
            PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.ERROR_ETC, null);
        }        
    }

	@Override
	public void consume(Collection<PurchaseManager.UnconsumedPurchasedItem> uncomsumedItems)
	{
		// Any call to consume fails with this exception.
		throw new IllegalStateException("Not supported yet");
	}

	@Override
	public void close()
	{
		// finish makes the following onPause see isFinishing true, which runs the teardown there.
		finish();
	}
	
	@Override
	public Activity getOwnActivity() { return this; }
	
	@Override
	public void showProgressBar(String text) {
        mProgressBar.handleShowProgressBar(this, text);
    }	

	@Override
	public void hideProgressBar() {
        mProgressBar.handleHideProgressBar();
    }	

	@Override
	public boolean isShownProgressBar() {
        return mProgressBar.handleIsShownProgressBar();
    }	
	
	
    
    //================================================
    // Progress bar 
    
    // 화면 회전 등에 따른 복원처리 repeat 을 지원하려면 ...
    ProgressBarHelper mProgressBar = new ProgressBarHelper();
    

    /**
     * Hides the progress bar and reports ERROR_TIMEOUT for the current request.
     */
    Runnable mHide_ProgressBar_WhenTimeOut = new Runnable()
    {
        @Override
        public void run()
        {
            PurchaseManager.inst().hideProgressBar();
            PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.ERROR_TIMEOUT, null);
        }
    };    
    
    
    //================================================
    // Purchase observer
    
    // 구글 마켓에서 전달되는 이벤트들을 처리한다.
    private class GooglePurchaseObserver extends PurchaseObserver
    {
        /**
         * Market restore complete 이 온 후에 메시지 깜빡깜빡 거리지 않도록 하기 위한 runnable
         */
        Runnable mDelayedRestoreProcessingCompleteSuccess = new Runnable()
        {
            @Override
            public void run()
            {
                // Reports success first, then reloads the purchased item list.
                PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.SUCCESS, null);
                PurchaseManager.inst().loadPurchasedItemList();
            }
        };
        
        
        
        
        /**
         * Constructor 
         * Store 로부터 callback이 들어왔을 때 이 callback을 전달해줄 Activity 의 Handler 객체를 갖고 생성한다
         * @param handler Handler of GoogleStore activity
         */
        public GooglePurchaseObserver(Handler handler) {
            // Binds the observer to this activity and the activity's Handler.
            super(GoogleStore.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
        	SSLog.i(TAG, "supported: " + supported);
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload, String orderId)
        {
        	SSLog.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

            // Reloads the purchased list on every state change, whatever the request type.
            PurchaseManager.inst().loadPurchasedItemList();
            
            // 1. repeat memory restore 진행 중이었을 경우 이 부분 처리
            if(PurchaseManager.inst().getCurrentRequestType() == PurchaseManager.RequestType.RestoreAllFromMarket)
            {
                // RestoreComplete 메시지가 전달된 직후 몇가찌 아이템 정보가 전달될 수 있으므로 Market restore complete 을 굳이 2번 죽일 필요가 없다.
                GoogleStore.this.mHandler.removeCallbacks(mDelayedRestoreProcessingCompleteSuccess);
                // Debounces restore completion: each event cancels and reposts the success, so it
                // fires 2000 ms after the last event; for events at 0 and 1500 ms, success comes
                // at 3500 ms.
                GoogleStore.this.mHandler.postDelayed(mDelayedRestoreProcessingCompleteSuccess, TIMEOUT_SUCCESS_RESTORE_COMPLETE_MESSAGE);
            }
            // 2. memory restore 진행 중이 아니고 단순 일반 purchase 프로세스를 수행 중이었을 경우 메시지 전달
            else
            {
                PurchaseManager.ProcessingStoreItem curItem = PurchaseManager.inst().getProcessingStoreItem();
                // Success is reported only when the pending item id matches, the state is
                // PURCHASED and the request type is Purchase; any other state sends no result from
                // here.
                if(curItem != null && 
                		curItem.store_item_id.equals(itemId) && 
                		purchaseState == Consts.PurchaseState.PURCHASED &&
                		PurchaseManager.inst().getCurrentRequestType() == PurchaseManager.RequestType.Purchase)
                {
                    // The market order id becomes the transaction id of the item being processed.
                    curItem.transaction_id = orderId;
                    // developerPayload 는 그냥 무시하자
                    // 다 끝난거 같지는 않지만 어째든 이걸로 success callback 을 날리면 된다.
                    
                    PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.SUCCESS, null);                    
                }
            }
        }
            
        
        
        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
        	
        	SSLog.d(TAG, request.mProductId + ": " + responseCode);
            // RESULT_OK only logs; the final purchase result arrives through
            // onPurchaseStateChange.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                SSLog.i(TAG, "onRequestPurchaseResponse succ");
            }
            else if(responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                SSLog.i(TAG, "user canceled purchase");
                PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.ERROR_PURCHASE_CANCEL, null);
            }
            else {
                SSLog.i(TAG, "purchase failed " + responseCode);
                // 여기서는 subscription not supported 같은 경우도 있겠다.
                PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.ERROR_ETC, null);
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode)
        {
            // Success is posted 2000 ms later, and item events in onPurchaseStateChange during
            // RestoreAllFromMarket push it back further.
            if (responseCode == Consts.ResponseCode.RESULT_OK)
            {
                SSLog.d(TAG, "onRestoreTransactionsResponse succ");
                // complete-success 처리는 지연시켜서 수행한다
                GoogleStore.this.mHandler.postDelayed(mDelayedRestoreProcessingCompleteSuccess, TIMEOUT_SUCCESS_RESTORE_COMPLETE_MESSAGE);
            }
            else {
                SSLog.d(TAG, "onRestoreTransactionsResponse error: " + responseCode);
                PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.ERROR_ETC, null);
            }
        }

        @Override
        public void onConfirmNotificationResponse(BillingService.ConfirmNotifications request, Consts.ResponseCode responseCode)
        {
            // Confirmation results are only logged and never change the request outcome.
            if (responseCode == Consts.ResponseCode.RESULT_OK)
            {
                SSLog.d(TAG, "onConfirmNotificationResponse succ");
            }
            else {
                SSLog.d(TAG, "onConfirmNotificationResponse error: " + responseCode);
            }            
        }
    }

    
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        SSLog.i(TAG, "onSaveInstanceState");

        // Both values are read back in onCreate when the activity is recreated.
        mProgressBar.handleOnSaveInstanceState(outState);
        outState.putBoolean("mFlagOnStop", mFlagOnStop);
    }
    
    
    
    
} // class
