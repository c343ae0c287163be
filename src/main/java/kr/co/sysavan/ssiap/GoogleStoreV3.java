/*
 * Runs in-app billing for the purchase manager as an Activity that drives an IabHelper: it
 * registers itself with PurchaseManager on create, starts helper setup once on the first resume,
 * and then serves the purchase, restore and consume requests the manager issues. Each request
 * shows the progress bar and ends in a helper callback that updates the local purchase database
 * and calls onStoreActivityProcessingComplete with a ResultType. Purchase results come back
 * through onActivityResult into mPurchaseFinishedListener. Setup state, the stopped flag and the
 * helper's own state survive recreation through the saved-instance Bundle. The static
 * queryStoreItemInfo works apart from the Activity, with a short-lived helper of its own.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import kr.co.sysavan.ssiap.PurchaseManager.IStoreActivity;
import kr.co.sysavan.ssiap.PurchaseManager.OnCompleteQueryStoreItemInfoListener;
import kr.co.sysavan.ssiap.PurchaseManager.ProcessingStoreItem;
import kr.co.sysavan.ssiap.PurchaseManager.ResultType;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItem;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItemInfoFromStore;
import kr.co.sysavan.ssiap.PurchaseManager.StringTable;
import kr.co.sysavan.ssiap.PurchaseManager.UnconsumedPurchasedItem;
import kr.co.sysavan.ssiap.db.DBForGoogleV3;
import kr.co.sysavan.ssiap.googlemarket.Consts;
import kr.co.sysavan.ssiap.googlemarketv3.IabException;
import kr.co.sysavan.ssiap.googlemarketv3.IabHelper;
import kr.co.sysavan.ssiap.googlemarketv3.IabResult;
import kr.co.sysavan.ssiap.googlemarketv3.Inventory;
import kr.co.sysavan.ssiap.googlemarketv3.Purchase;
import kr.co.sysavan.ssiap.googlemarketv3.SkuDetails;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleStoreV3 extends Activity implements IStoreActivity {
	private static final String TAG = "GoogleStoreV3";
	IabHelper mHelper;
	DBForGoogleV3 mDB;
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    
	/**
	 * Set in onStop and restored from saved state; once true it stays true for this instance, so
	 * every later onStart arms the return timeout.
	 */
	boolean mFlagOnStop = false;

	ProgressBarHelper mProgressBar = new ProgressBarHelper();
	
	
	
	protected void onCreate(Bundle savedInstanceState) {
		SSLog.i(TAG,"onCreate "+savedInstanceState);
		{ // request no title
			Window window = getWindow();
			if (window != null) {
				// Window features must be requested before any content is set, which is why this
				// runs ahead of super.onCreate.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				window.setBackgroundDrawable(null);
	        }
		}
		
		super.onCreate(savedInstanceState);
		
		{
			PurchaseManager.inst().setCurrentIStoreActivity(this);

			// The helper gets the same Bundle its saveState wrote into in onSaveInstanceState, so
			// it can pick up where the previous instance left off.
			mHelper = new IabHelper(this, PurchaseManager.StoreConfig.GoogleVendorPublicKey, savedInstanceState);

			mHelper.setOnIabPurchaseFinishedListener(mPurchaseFinishedListener);
			
			mHelper.enableDebugLogging(SSLog.DEBUG);
			
			// The cast assumes the manager's database is the Google V3 variant; refreshDB, the
			// listeners and consume all write through it.
			mDB = (DBForGoogleV3)PurchaseManager.inst().getDatabase();
			
			mProgressBar.handleOnCreate(this, savedInstanceState);
			
			if(savedInstanceState != null) {
				mFlagOnStop = savedInstanceState.getBoolean(STATE_mFlagOnStop, false);
				// The ordinal saved in onSaveInstanceState is mapped back through values(), so a
				// restored StartSetup or Done keeps onResume from running setup a second time.
				mSetupState = SetupState.values()[savedInstanceState.getInt(STATE_mSetupState, 0)];
			}
		}		
	}
	
	/**
	 * 1000*15 ms, i.e. a 15 second wait for a result after returning from the store screen.
	 */
	public static final long TIMEOUT_RETURN_ACTIVITY_FROM_MARKET = 1000*15;
    private static Handler mHandler = new Handler();
	/**
	 * Ends the pending request as ERROR_TIMEOUT if no billing callback arrives first; it is posted
	 * in onStart and removed in onPause only when finishing.
	 */
	Runnable mHide_ProgressBar_WhenTimeOut = new Runnable() {
		public void run() {
			PurchaseManager.inst().hideProgressBar();
			PurchaseManager.inst().onStoreActivityProcessingComplete(ResultType.ERROR_TIMEOUT, null);
		}
	};
	
	
	enum SetupState {
		Ready,
		StartSetup,
		Done,
	}
	/**
	 * Goes Ready to StartSetup in onResume and to Done in the setup callback, so repeated resumes
	 * never start setup twice.
	 */
	SetupState mSetupState = SetupState.Ready;
	
	
	
	
	@Override
	protected void onStart() {
		super.onStart();
		if(mFlagOnStop) {
			SSLog.i(TAG,"onStart");
			// back from the market: report a timeout if no result arrives in time
			mHandler.postDelayed(mHide_ProgressBar_WhenTimeOut, TIMEOUT_RETURN_ACTIVITY_FROM_MARKET);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(mSetupState == SetupState.Ready) { 
			mSetupState = SetupState.StartSetup;
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		        public void onIabSetupFinished(IabResult result) {
		        	SSLog.d(TAG, "Setup finished.");
		        	mSetupState = SetupState.Done;
		        	
		            // The manager is told setup finished whether or not it succeeded; a failure is
		            // only logged afterwards.
		            PurchaseManager.inst().onStoreActivityInitializeComplete();
		        	
		            if (!result.isSuccess()) {
		                SSLog.e(TAG, "Problem setting up in-app billing: " + result);
		            }
		        }
		    });
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SSLog.i(TAG,"onConfigurationChanged "+newConfig.toString());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mFlagOnStop = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		SSLog.i(TAG,"onPause "+this.isFinishing());
		// Only a real finish cancels the timeout and tells the manager; a pause for rotation or
		// another screen leaves both untouched.
		if(this.isFinishing()) {
			// finishing: the pending timeout is no longer needed
			mHandler.removeCallbacks(mHide_ProgressBar_WhenTimeOut);
			
			PurchaseManager.inst().onStoreActivityDestory();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SSLog.i(TAG, "onDestory");
		
		if (mHelper != null) {
			mHelper.dispose();
		}
		
		// Cleared after dispose so the disposed helper is not kept referenced.
		mHelper = null;
	}
	
	
	/**
	 * Empties the table and then stores only purchases in state 0, but returns the count of all
	 * inventory purchases; with three purchases, one in another state, the table gets two rows and
	 * the method returns 3.
	 */
	private int refreshDB(Inventory inventory) {
		mDB.deleteAll();
		
	    // Get the purchase information.
	    List<Purchase> invenList = inventory.getAllPurchases();
	    for(Purchase inven : invenList) {
	    	SSLog.d(TAG,"  - "+inven.getSku()+" "+inven.getPackageName()+" "+inven.getPurchaseState());
	    	// purchase state 0: purchased
	    	if(inven.getPurchaseState() == 0) {
    			mDB.updatePurchase(inven.getOrderId(), inven.getSku(), Consts.PurchaseState.PURCHASED, inven.getPurchaseTime(), inven.getDeveloperPayload());
	    	}
	    }
	    return invenList.size();
	}
	
	
	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            SSLog.d(TAG, "Query inventory finished.");
            // Stays ERROR_ETC only when the query failed.
            ResultType ret = ResultType.ERROR_ETC;
            
            if (result.isFailure()) {
                SSLog.e(TAG, "Failed to query inventory: " + result);
            } else {
                SSLog.d(TAG, "Query inventory was successful.");
				int cnt = refreshDB(inventory);
				// An empty inventory still counts as a successful restore, reported as
				// SUCCESS_BUT_NO_PURCHASED_ITEM.
				if(cnt==0) {
					ret = ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM;
				} else
					ret = ResultType.SUCCESS;
            }
	        
			// The purchased list is reloaded from the refreshed table before completion is
			// reported, so the manager sees the new data when it is notified.
			if(ret != ResultType.ERROR_ETC) {
				PurchaseManager.inst().loadPurchasedItemList();
	    	}
			PurchaseManager.inst().onStoreActivityProcessingComplete(ret, null);
    	}
    };
    

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	// Failure codes other than the two cases below keep ERROR_ETC.
        	ResultType type = ResultType.ERROR_ETC;
            SSLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                SSLog.e(TAG, "Error purchasing: " + result);
                
                // special process by error code
                switch(result.getResponse()) {
            	// The store's cancel code and the helper's own cancel code share one outcome and
            	// one log event.
            	case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
            	case IabHelper.IABHELPER_USER_CANCELLED:
            		type = ResultType.ERROR_PURCHASE_CANCEL;
					try {
						JSONObject jo = new JSONObject();
						jo.put("event", "lb_btn");
						jo.put("uid", PurchaseManager.inst().getProcessingStoreItem().item_uid);
						jo.put("time", SSWebLog.getStringTime());
						SSWebLog.inst().addLog(jo.toString());
					} catch (JSONException e) {
						SSLog.e(TAG, "", e);
					}
            		break;
            	// The store says the item is owned, so that item's purchase is fetched and
            	// recorded locally; if the query throws, the result is still
            	// ERROR_PURCHASED_ALREADY and only the stack trace is printed.
            	case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
            		type = ResultType.ERROR_PURCHASED_ALREADY;
            		
            		try {
						ArrayList<String> oneList = new ArrayList<String>();
						String sku = PurchaseManager.inst().getProcessingStoreItem().store_item_id;
						oneList.add(sku);
						Inventory inv = mHelper.queryInventory(true, oneList);
						Purchase prevItem = inv.getPurchase(sku);
						// purchase state 0: purchased
						if(prevItem != null && prevItem.getPurchaseState() == 0) {
							mDB.updatePurchase(prevItem.getOrderId(), prevItem.getSku(), Consts.PurchaseState.PURCHASED, prevItem.getPurchaseTime(), prevItem.getDeveloperPayload());						
						}
					} catch (IabException e) {
						e.printStackTrace();
					}
            		break;
            	default:
            		break;
                }
                
            } else {
            	type = ResultType.SUCCESS;
                
                {
                	// The purchase is recorded before the extra details are fetched, so a failed
                	// details query cannot lose it.
                	mDB.updatePurchase(purchase.getOrderId(), purchase.getSku(), Consts.PurchaseState.PURCHASED, purchase.getPurchaseTime(), purchase.getDeveloperPayload());
                	
                	// A JSON object held by the manager that is filled in place; null means the
                	// caller wants no item details.
                	JSONObject outExtraRef = PurchaseManager.inst().getProcessingExtraOutputData();
                	if( outExtraRef != null) {
                		try {
    						ArrayList<String> oneList = new ArrayList<String>();
    						String sku = purchase.getSku();
    						oneList.add(sku);
    						Inventory inv = mHelper.queryInventory(true, oneList);
    						// If the store has no details for the SKU, the extra fields are left
    						// unset and the purchase still counts as SUCCESS.
    						if(inv!=null && inv.hasDetails(sku)) {
    							SkuDetails details = inv.getSkuDetails(sku);
                    			try {
                    				outExtraRef.put("title", details.getTitle());
                    				outExtraRef.put("price", details.getPrice());
                    				outExtraRef.put("type", details.getType());
                    				outExtraRef.put("description", details.getDescription());
                    			} catch (Exception e) {
                    				Log.e("GoogleStoreV3", "", e);
                    			} 
    						}
    					} catch (IabException e) {
    						e.printStackTrace();
    					}

                	}         
                	
                	
            		// The log line takes its uid and store id from the manager's processing item,
            		// and the transaction id from the store's order id.
            		ProcessingStoreItem item = PurchaseManager.inst().getProcessingStoreItem();
            		
					try {
						JSONObject jo = new JSONObject();
						jo.put("event", "rb_btn");
						jo.put("uid", item.item_uid);
						jo.put("tid", purchase.getOrderId());
						jo.put("sid", item.store_item_id);
						jo.put("time", SSWebLog.getStringTime());
						SSWebLog.inst().addLog(jo.toString());
					} catch (JSONException e) {
						SSLog.e(TAG, "", e);
					}
                }
	        }
            

			// Completion is reported before the list reload here, the reverse of the restore path;
			// the reload runs for success, cancel and already-owned, but not for other errors.
			PurchaseManager.inst().onStoreActivityProcessingComplete(type, null);
        	
        	if(type != ResultType.ERROR_ETC) {
        		PurchaseManager.inst().loadPurchasedItemList();
        	}
        	
        }
    };

    
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SSLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		
		// The helper returns false for results it does not own, and in that case the pending
		// request is closed as ERROR_ETC.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the helper, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
			PurchaseManager.inst().onStoreActivityProcessingComplete(ResultType.ERROR_ETC, null);
		}
		else {
			SSLog.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}



	@Override
	public void purchase(ProcessingStoreItem iteminfo, JSONObject etcData) {
		// The payload carries the item uid, a store tag and the caller's extra data, e.g.
		// {"uid":…,"store":"googlemarketv3","etcdata":…}; a put failure is swallowed and leaves
		// the payload partial.
		JSONObject payload = new JSONObject();
		try {
			payload.put("uid", iteminfo.item_uid);
			payload.put("store", "googlemarketv3");
			payload.put("etcdata", etcData);
		} catch (Exception e) {
		}
		// Stored on the processing item as well as sent to the store, so the manager's item keeps
		// the same payload string.
		iteminfo.developer_payload = payload.toString();
		
		PurchaseManager.inst().showProgressBar(StringTable.MSG_processing_purchase);
		// RC_REQUEST is the request code that onActivityResult passes to the helper to match this
		// flow.
		mHelper.launchPurchaseFlow(this, iteminfo.store_item_id, RC_REQUEST, mPurchaseFinishedListener, iteminfo.developer_payload);
	}
	
	@Override
	public void restoreAll() {
		PurchaseManager.inst().showProgressBar(StringTable.MSG_check_bought_history);
		// The result arrives in mGotInventoryListener, which rebuilds the local table.
		mHelper.queryInventoryAsync(mGotInventoryListener);
	}   
	
	@Override
	public void restoreOne(String store_item_id) {		
		throw new IllegalStateException("Not support restoreOne()");		
	}
	
	@Override
	public void consume(Collection<UnconsumedPurchasedItem> uncomsumedItems) {
		PurchaseManager.inst().showProgressBar(StringTable.MSG_processing_consume);
		
		// A final copy so the anonymous consume callback can match the items afterwards.
		final Collection<UnconsumedPurchasedItem> uncomsumedItems_ = uncomsumedItems;

		ArrayList<String> checkList = new ArrayList<String>();
		for(UnconsumedPurchasedItem upi : uncomsumedItems) {
			checkList.add(upi.store_item_id);
		}
		
		// With nothing to consume, completion is still posted rather than called directly, so the
		// caller is notified later as on the normal path, with an empty completed list.
		if(checkList.isEmpty()) {
			SSLog.d(TAG,"consume -> checkList is empty skip");
			mHandler.post(new Runnable() {
				public void run() {
					PurchaseManager.inst().mCompletedConsumedItems.clear();
					PurchaseManager.inst().onStoreActivityProcessingComplete(ResultType.SUCCESS,null);
				}
			});
			return;
		}
		SSLog.d(TAG,"consume -> queryInventoryAsync start");
		
        // Only the SKUs of the requested items are queried, and details are requested too.
        mHelper.queryInventoryAsync(true, checkList, new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            	SSLog.d(TAG, "QueryInventory for consume finished.  result: " + result);
            	
                if (result.isSuccess())
                	mHelper.consumeAsync(purchasesOf(inv, checkList), new IabHelper.OnConsumeMultiFinishedListener() {
            	        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            	        	HashSet<String> successOrderIds = new HashSet<String>();
            	        	
            	        	// purchases and results are parallel lists; entry i of results is the
            	        	// outcome for entry i of purchases.
            	        	for(int i=0;i<purchases.size();i++) {
            	        		Purchase pur = purchases.get(i);
            	        		IabResult result = results.get(i);
            	        		SSLog.d(TAG,"Consume Result: orderid: "+pur.getOrderId() + " name:"+pur.getPackageName() + " result:"+result);
            	        		
            	        		if(result.isSuccess()) {
            	        			successOrderIds.add(pur.getOrderId());
            	        			// Only successfully consumed purchases are removed from the
            	        			// local table; failed ones stay for a later attempt.
            	        			mDB.deletePurchase(pur.getOrderId(), pur.getSku());
            	        		}            	        		
            	        	}
            	        	
                        	// The completed list is rebuilt from scratch: an item counts as
                        	// consumed when its transaction_id equals a successfully consumed
                        	// order id. With requested items A and B and only A consumed, the list
                        	// holds A and the overall result is still SUCCESS.
                        	PurchaseManager.inst().mCompletedConsumedItems.clear();
            	        	for(UnconsumedPurchasedItem upi : uncomsumedItems_) {
            	        		if(successOrderIds.contains(upi.transaction_id)) {
                                	PurchaseManager.inst().mCompletedConsumedItems.add(upi);
                                	try {
                                		StoreItem si = PurchaseManager.inst().getStoreItem(upi.store_item_id);
                    					JSONObject jo = new JSONObject();
                    					jo.put("event", "cb_btn");
                    					jo.put("tid", upi.transaction_id);
                    					jo.put("sid", upi.store_item_id);
                    					// uid is logged only when the manager knows the store
                    					// item.
                    					if(si!=null)
                    						jo.put("uid", si.item_uid);
                    					jo.put("time", SSWebLog.getStringTime());
                    					
                    					SSWebLog.inst().addLog(jo.toString());
                    				} catch (JSONException e) {
                    					SSLog.e(TAG, "", e);
                    				}	            	        			
            	        		}
            	        	}
        	        		PurchaseManager.inst().onStoreActivityProcessingComplete(ResultType.SUCCESS,null);
            	        }
            	    });
                else {
                	// If the inventory query fails, nothing is consumed and the completed list is
                	// left as it was.
                	PurchaseManager.inst().onStoreActivityProcessingComplete(ResultType.ERROR_ETC,null);
                }
            }
        });
	}
	
	
	/** The inventory's purchases of the given items only, so that no other owned item is consumed. */
	private static List<Purchase> purchasesOf(Inventory inv, Collection<String> skus) {
		ArrayList<Purchase> ret = new ArrayList<Purchase>();
		// Goes over the purchases rather than the SKU list, so each purchase is added at most once
		// even if a SKU appears twice in skus.
		for(Purchase p : inv.getAllPurchases()) {
			if(skus.contains(p.getSku())) ret.add(p);
		}
		return ret;
	}
	
	@Override
	public void close() {
		// Finishing makes the following onPause see isFinishing, which cancels the timeout and
		// notifies the manager.
		finish();
	}
	
	@Override
	public Activity getOwnActivity() {
		return this;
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
	
	
	private static final String STATE_mFlagOnStop = "mFlagOnStop";
	private static final String STATE_mSetupState = "mSetupState";
	@Override
	 protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SSLog.i(TAG,"onSaveInstanceState");
		mProgressBar.handleOnSaveInstanceState(outState);
		outState.putBoolean(STATE_mFlagOnStop, mFlagOnStop);
		// Saved as an ordinal that onCreate maps back by position, so reordering SetupState
		// changes how saved states are read.
		outState.putInt(STATE_mSetupState, mSetupState.ordinal());
		
		// Lets the helper built in onCreate resume with the same state after recreation.
		mHelper.saveState(outState);
	 }
	

	
	/**
	 * Looks up title and price for the given store item ids without the Activity, using a helper
	 * built on the application context and disposed once a result is given. The listener gets
	 * (true, map) on success, where ids without details are left out, and (false, null) when setup
	 * or the query fails; for ids [a, b] where only a has details, the map holds just a.
	 */
	public static void queryStoreItemInfo(Context context_, final Collection<String> storeItemIds, final OnCompleteQueryStoreItemInfoListener listener) {
		final Context context = context_.getApplicationContext();
		
		final IabHelper helper = new IabHelper(context, PurchaseManager.StoreConfig.GoogleVendorPublicKey, null);
		helper.enableDebugLogging(SSLog.DEBUG);

		// Shared by both callback branches, so the helper is disposed whichever branch ends the
		// lookup.
		final Runnable disposeHelper = new Runnable() {
			public void run() {
				helper.dispose();
			}
		};
		
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		    public void onIabSetupFinished(IabResult result) { // setup complete
		    	SSLog.d(TAG, "Setup finished. "+result.isSuccess());
		        if (result.isSuccess()) { // Setup successful. Querying inventory.
		        	// Copied into a list for the helper call, and the same list drives the map
		        	// loop, so lookups follow the order of the input collection.
		        	final ArrayList<String> skus =  new ArrayList<String>(storeItemIds);
		        	helper.queryInventoryAsync( true, skus  ,new IabHelper.QueryInventoryFinishedListener() {
		                public void onQueryInventoryFinished(IabResult result, Inventory inv) { // query complete
		                	HashMap<String, StoreItemInfoFromStore> storeItemId2Info = null;
		                	SSLog.e(TAG,"onQueryInventoryFinished: "+ result.toString());
		                	if(result.isSuccess()){
		                		storeItemId2Info = new HashMap<String, StoreItemInfoFromStore> ();
		                		for (String sku: skus) {
		                			SkuDetails skuDetail = inv.getSkuDetails(sku);
		                			if(skuDetail != null) {
		                				SSLog.i(TAG,sku+" : "+skuDetail.getTitle()+" "+skuDetail.getPrice());
		                				StoreItemInfoFromStore info = new StoreItemInfoFromStore(skuDetail.getTitle(), skuDetail.getPrice());
		                				storeItemId2Info.put(sku, info);
		                			} else {
		                				SSLog.e(TAG, sku+" : no info");
		                			}
								}
		                	} 
	                		// A null listener is allowed; the helper is still disposed.
	                		if(listener != null)
	                			listener.OnCompleteQueryStoreItemInfo(result.isSuccess(), storeItemId2Info);
		                	disposeHelper.run();
		                }
		            });
		        } else {
		        	if(listener != null) { 
		        		listener.OnCompleteQueryStoreItemInfo(false,null);
		        	}
		        	disposeHelper.run();
		        }
		    }
		});
	}
	
}
