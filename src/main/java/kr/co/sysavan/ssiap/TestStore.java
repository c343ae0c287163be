/*
 * Plays the store side of PurchaseManager inside its own activity without contacting any store:
 * purchase and restore requests are posted to a main-thread Handler and completed locally against
 * the DBForAlleh database. The activity registers itself with PurchaseManager.inst() in onCreate,
 * reports readiness on each resume and reports teardown only when finishing. Each request clears
 * mFinishedMainRequest, its Runnable records an outcome through setRequestResult, and
 * onProcessComplete reports that outcome at most once per request.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import kr.co.sysavan.ssiap.db.DBBase;
import kr.co.sysavan.ssiap.db.DBForAlleh;
import kr.co.sysavan.ssiap.googlemarket.Base64;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TestStore extends Activity implements PurchaseManager.IStoreActivity {
    
    private static final String TAG = "TestStore";
    private static final String fuckingExpireDateFormatPattern = "yyyyMMddHHmmss";  
    
    private DBForAlleh mDB = null;
    private String mCurrentRestoreStoreItemId = null;
    
    /**
     * Starts as ERROR_ETC and is not reset between requests; each posted Runnable overwrites it
     * before completing.
     */
    private PurchaseManager.ResultType mResult = PurchaseManager.ResultType.ERROR_ETC;
    /**
     * Cleared by every purchase and restore call and set when the result is reported; while set,
     * later result changes are ignored.
     */
    private boolean mFinishedMainRequest = false;
    private SimpleDateFormat mAuthExpireDateFormat = new SimpleDateFormat(fuckingExpireDateFormatPattern);
    
    /**
     * Created in onCreate on the main thread, so posted Runnables run on that thread after the
     * requesting method has returned.
     */
    Handler mHandler = null;
    
    ProgressBarHelper mProgressBar = new ProgressBarHelper();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();
        if (window != null) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(null);
        }
        
        super.onCreate(savedInstanceState);
        
        PurchaseManager.inst().setCurrentIStoreActivity(this);
        mDB = (DBForAlleh) PurchaseManager.inst().getDatabase();
        mAuthExpireDateFormat.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Seoul"));
        
        mHandler = new Handler();
        
        mProgressBar.handleOnCreate(this, savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        PurchaseManager.inst().onStoreActivityInitializeComplete();
    }
    
    /**
     * Swallowing Back means this activity ends only through close() or by the system.
     */
    @Override
    public void onBackPressed() {
        // NOP
        return;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // A pause that is not finishing, such as another activity covering this one, does not
        // report teardown.
        if (isFinishing()) {
            PurchaseManager.inst().onStoreActivityDestory();
        }
    }
    
    private String makeTransactionId(String store_item_id) {
        // Joins the current time in the 14-digit DBBase.mDateFormat (in whatever zone that shared
        // format currently has), SKTAppID and the item id with underscores, giving "<time>_<app
        // id>_<item id>".
        return String.format("%s_%s_%s", DBBase.mDateFormat.format(new Date()), PurchaseManager.StoreConfig.SKTAppID, store_item_id);
    }
    
    
    private void onProcessComplete() {
        // Reading and setting the flag together makes a second completion for the same request do
        // nothing.
        boolean bFinishedReq = mFinishedMainRequest;
        mFinishedMainRequest = true;

        if (!bFinishedReq) {
            PurchaseManager.inst().loadPurchasedItemList();
            // The second argument is "" only for a successful Purchase request, and null for any
            // failure and for every restore.
            PurchaseManager.inst().onStoreActivityProcessingComplete(
                    mResult,
                    (mResult == PurchaseManager.ResultType.SUCCESS)
                    && PurchaseManager.inst().getCurrentRequestType() == PurchaseManager.RequestType.Purchase ? "" : null
                    );
        }        
    }
    
    private void setRequestResult(PurchaseManager.ResultType result) {
        if (!mFinishedMainRequest) {
            mResult = result;
        }
    }
    
    
    @Override
    public void purchase(PurchaseManager.ProcessingStoreItem iteminfo, JSONObject etcData) {
        
        mFinishedMainRequest = false; 
        
        // Written onto the caller's item before the Runnable runs; the Runnable then reads the
        // item back from PurchaseManager rather than from iteminfo.
        iteminfo.transaction_id = makeTransactionId(iteminfo.store_item_id);

        JSONObject payload = new JSONObject();
        try {
            payload.put("uid", iteminfo.item_uid);
            payload.put("store", "tstore");
            // A failed put is only logged, so the payload may lack a field but the purchase still
            // goes on.
            payload.put("etcdata", etcData);
        } catch (Exception e) {
            SSLog.e(TAG, "---", e);
        }
        
        
        iteminfo.developer_payload = payload.toString();
        
        
        String base64Utf8Payload = Base64.encode(EncodingUtils.getBytes(iteminfo.developer_payload, "UTF-8"));
        SSLog.d(TAG, "developer_payload : " + base64Utf8Payload);
        
        
        mHandler.post( new Runnable() {
            @Override
            public void run() {
                PurchaseManager.ProcessingStoreItem item = PurchaseManager.inst().getProcessingStoreItem();
                
                // Marks the item owned with quantity 1 and the far-future DBBase.MAX_DATE expiry,
                // then records the history row under the generated transaction id.
                mDB.updatePurchaseItem(item.store_item_id, 1, DBBase.MAX_DATE);
                mDB.updatePurchaseHistory(item.transaction_id, item.store_item_id, item.developer_payload);

                // 로깅
                {
                    try {
                        JSONObject jo = new JSONObject();
                        // Each completed purchase also queues an "rb_btn" web log event; a JSON
                        // error skips only this log entry.
                        jo.put("event", "rb_btn");
                        jo.put("uid", item.item_uid);
                        jo.put("time", SSWebLog.getStringTime());
                        SSWebLog.inst().addLog(jo.toString());
                    } catch (JSONException e) {
                        SSLog.e(TAG, "", e);
                    }                        
                }                
                
                setRequestResult(PurchaseManager.ResultType.SUCCESS);
                onProcessComplete();
            }
        });                
    }

    
    @Override
    public void restoreAll() {
        mFinishedMainRequest = false;
        
        
        // No items are read or written; the request simply completes with
        // SUCCESS_BUT_NO_PURCHASED_ITEM.
        mHandler.post( new Runnable() {
            @Override
            public void run() { 
                // 일단 구현은 안함...
                setRequestResult(PurchaseManager.ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM);
                onProcessComplete();
            }
        });                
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
        mFinishedMainRequest = false;
        // Kept in a field because the Runnable reads it only when it runs, so a second restoreOne
        // before then changes which id gets marked.
        mCurrentRestoreStoreItemId = store_item_id;
        
        
        mHandler.post( new Runnable() {
            @Override
            public void run() {            
                // Restoring one item marks it owned with quantity 1 and MAX_DATE but writes no
                // history row.
                mDB.updatePurchaseItem(mCurrentRestoreStoreItemId, 1, DBBase.MAX_DATE);                
                setRequestResult(PurchaseManager.ResultType.SUCCESS);
                onProcessComplete();
            }
        });                        
    }

    @Override
    public void consume(Collection<PurchaseManager.UnconsumedPurchasedItem> uncomsumedItems) {
        throw new IllegalStateException("Not supported yet");
    }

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
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SSLog.i(TAG, "onSaveInstanceState");
        
        // Lets ProgressBarHelper store its state in the Bundle that onCreate later hands back to
        // it.
        mProgressBar.handleOnSaveInstanceState(outState);
    }
    
    
}
