/*
 * Runs the in-app purchase, restore and consume steps that PurchaseManager requests, as an
 * Activity on top of the IAP helper. purchase() and restoreAll() record the goal in mSetupState
 * and start a chain: package check, account step, service bind, InitTask, then either the purchase
 * screen (request code 1) or GetInboxListTask. A purchase result may first pass through
 * VerifyClientToServer, which checks it over HTTP; processPurchaseFinal then writes it to the
 * local database. Every outcome ends in a call to onStoreActivityProcessingComplete, mostly posted
 * through the shared static handler. mSetupState is saved by ordinal, so the chosen branch
 * survives recreation of the activity.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

import kr.co.sysavan.ssiap.db.DBBase;
import kr.co.sysavan.ssiap.db.DBForSamsung;
import kr.co.sysavan.ssiap.ssapps.ErrorVO;
import kr.co.sysavan.ssiap.ssapps.InBoxVO;
import kr.co.sysavan.ssiap.ssapps.PurchaseVO;
import kr.co.sysavan.ssiap.ssapps.SamsungIapHelper;
import kr.co.sysavan.ssiap.ssapps.VerificationVO;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as PurchaseManager's current store activity, and answers the manager's
 * purchase, restore and consume calls through the IStoreActivity methods below.
 */
public class SamsungStore extends Activity implements PurchaseManager.IStoreActivity {

	private static final String	TAG								= "SamsungStore";
	/**
	 * Most result reports are posted through this handler, so they run as a later message rather
	 * than inside the calling method or callback.
	 */
	private static Handler mHandler = new Handler();

	/**
	 * Set in onCreate from the manager's database, so that database must be a DBForSamsung or the
	 * cast throws.
	 */
	private DBForSamsung		mDB								= null;
	ProgressBarHelper		mProgressBar=new ProgressBarHelper();

	/* Samsung DocumentationAPI Fields */
	private SamsungIapHelper	mSamsungIapHelper				= null;

    /**
     * Written by InitTask.doInBackground on a worker thread and read in its onPostExecute; it
     * stays null until the first init has run.
     */
    private ErrorVO						mErrorVO				= null;
	
	/**
	 * Each task reference is kept so that a new run can cancel an unfinished earlier one, and so
	 * onDestroy can cancel any task still running.
	 */
	private InitTask					mInitTask				= null;
	private GetInboxListTask			mGetInboxListTask		= null;
	private VerifyClientToServer		mVerifyClientToServer	= null;

	/**
	 * The ordinal of these constants is saved and restored by index, so reordering them changes
	 * what a saved state means.
	 */
	private enum SetupState {
		Ready, StartSetup, Purchasing, Restoring, Consuming
	}

	/**
	 * Ready makes onResume announce readiness once, and Purchasing or Restoring tells InitTask
	 * what to do after a successful init.
	 */
	SetupState mSetupState = SetupState.Ready;		//Store 를 사용하기 위한 작업상태 관리

	/**
	 * Shared failure report with ERROR_SYSTEM_ERROR and no message; it is either posted or handed
	 * to a dialog as its callback.
	 */
	Runnable mRunnableCallFailed = new Runnable()
	{
		@Override
		public void run() {
			PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.ERROR_SYSTEM_ERROR, null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Window w = getWindow();
		if(w != null) {
			// requestWindowFeature has to run before any content is set, so it comes ahead of
			// super.onCreate and any layout work.
			requestWindowFeature(Window.FEATURE_NO_TITLE);                        // 타이틀바 제거
			w.setBackgroundDrawable(null);
		}

		super.onCreate(savedInstanceState);

		// Registering first lets the manager call purchase, restoreAll or consume on this instance
		// as soon as it is told the store is ready.
		PurchaseManager.inst().setCurrentIStoreActivity(this);
		mDB = (DBForSamsung)PurchaseManager.inst().getDatabase();
		mProgressBar.handleOnCreate(this, savedInstanceState);

        /* Initialize Payment Process */
        mSamsungIapHelper = new SamsungIapHelper(this);

        // 테스트 모드 여부에 따라 동작 모드 설정 (1: 테스트, 0: 실제)
        mSamsungIapHelper.setMode(PurchaseManager.StoreConfig.SamsungTestMode ? 1 : 0);

        if(savedInstanceState!=null)
        {
            // A missing key reads as 0, which is Ready; for example, a saved ordinal of 3 restores
            // Restoring, and onResume will then not announce readiness a second time.
            mSetupState = SetupState.values()[savedInstanceState.getInt("mSetupState", 0)];
        }
    }

	@Override
	protected void onResume(){
		super.onResume();

		// Only the first resume in Ready notifies the manager; the switch to StartSetup keeps
		// later resumes, such as the return from the account step, from sending the notice again.
		if (mSetupState == SetupState.Ready)
		{
			mSetupState = SetupState.StartSetup;

			//스토어가 준비가 된것으로 간주하고 다음 액션으로 넘어감
			PurchaseManager.inst().onStoreActivityInitializeComplete();
		}
	}

    /**
     * Starts the chain shared by purchase and restore. A valid installed package goes on to the
     * account activity, and case 2 of onActivityResult continues the chain. An invalid package
     * fails the request, and a missing package goes to the install prompt.
     */
    void initAndStart()
    {
        if (mSamsungIapHelper.isInstalledIapPackage(this))
        {
            if (mSamsungIapHelper.isValidIapPackage(this))
            {
                mSamsungIapHelper.startAccountActivity(this);
            } else {
                // Posting the failure delays the report until this call and its caller have
                // returned.
                mHandler.post(mRunnableCallFailed);
            }
        } else
        {
            //installIapPackage() 안에서 Runnable 이 실행된다면 사용자가 "아니오" 하였을 경우이다.
            mSamsungIapHelper.installIapPackage(this, mRunnableCallFailed);
        }
    }

	/**
	 * Because super is not called, the back key does nothing; the activity ends through close() or
	 * other finish calls.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onPause(){
		super.onPause();
		// isFinishing separates a real exit from a pause, such as one caused by a configuration
		// change, so the manager is told of the teardown only when the activity is leaving.
		if (isFinishing()){
			/* Important: Dispose of the PurchaseManager instance. */
			PurchaseManager.inst().onStoreActivityDestory();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		hideProgressBar();

		/* Dispose of the SamsungIapHelper instance, if there is one. */
		if(mSamsungIapHelper != null) {
			mSamsungIapHelper.dispose();
		}

		// cancel(true) interrupts the worker, and a cancelled AsyncTask skips onPostExecute, so a
		// destroyed activity does not report a late result.
		if(mInitTask != null && mInitTask.getStatus() != AsyncTask.Status.FINISHED){
			mInitTask.cancel(true);
		}

		if(mGetInboxListTask != null && mGetInboxListTask.getStatus() != AsyncTask.Status.FINISHED){
			mGetInboxListTask.cancel(true);
		}

		if(mVerifyClientToServer != null && mVerifyClientToServer.getStatus() != AsyncTask.Status.FINISHED){
			mVerifyClientToServer.cancel(true);
		}

	}
	
    /**
     * Shared end of a successful purchase, whether it was verified or not: it records the
     * purchase, logs an event and reports SUCCESS.
     */
    private void processPurchaseFinal(PurchaseVO purchaseVO){
    	final PurchaseManager.ProcessingStoreItem psi = PurchaseManager.inst().getProcessingStoreItem();
		// A mismatch is only logged; the database writes below always use the processing item's
		// id, not the id the store returned.
		if (!psi.store_item_id.equals(purchaseVO.getItemId()))
        {
            Log.e("SamsungStore", "WARNING!!!!!!! store_item_id is different!!!!!!");
        }
         // Stores the purchase id together with the developer payload built in purchase(), then
         // marks the item as owned (1) with DBBase.MAX_DATE.
         mDB.updatePurchaseHistory(purchaseVO.getPurchaseId(), psi.store_item_id, psi.developer_payload);
        mDB.updatePurchaseItem(psi.store_item_id, 1, DBBase.MAX_DATE);

		// Copies the store's purchase id onto the shared processing item so the manager can read
		// it after the success report.
		psi.transaction_id=purchaseVO.getPurchaseId();
		try
		{
			JSONObject jo=new JSONObject();
			jo.put("event", "rb_btn");
			jo.put("uid", psi.item_uid);
			jo.put("time", SSWebLog.getStringTime());
			SSWebLog.inst().addLog(jo.toString());
		} catch (JSONException e1)
		{
			// A failure to build the log event is only logged and does not stop the purchase from
			// completing.
			SSLog.e("SamsungStore","",e1);
		}
		
		// Success is reported first, and then the purchased-item list is reloaded from the records
		// written above.
		mHandler.post(new Runnable() {
            @Override
            public void run() {
                PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.SUCCESS, null);
                PurchaseManager.inst().loadPurchasedItemList();
            }
        });
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 carries the purchase screen's result, as passed by InitTask; request code
		// 2 continues the setup chain after the account step.
		switch (requestCode){
		case 1:
			// 구매 처리 상태를 받기위한 콜백 함수
			{
				// ret stays null when the result goes on to verification or processPurchaseFinal;
				// those paths report later, so nothing is posted from here in that case.
				PurchaseManager.ResultType ret = null;
				String errorMsg = null;

				if (data != null)
				{
					Bundle extras = data.getExtras();
					String thirdPartyName = "";
					// Defaults to 1 so that RESULT_OK without extras counts as a cancel:
					// statusCode 1 reaches case 1 and gives ERROR_PURCHASE_CANCEL.
					int statusCode = 1;
					String errorString = "";
					String itemId = "";
					PurchaseVO purchaseVO=null;

					if (extras != null) {
						thirdPartyName = extras.getString("THIRD_PARTY_NAME");
						statusCode = extras.getInt("STATUS_CODE");
						errorString = extras.getString("ERROR_STRING");
						itemId = extras.getString("ITEM_ID");
						String resultObject = extras.getString("RESULT_OBJECT");
						// Built from the RESULT_OBJECT string; if there are no extras, purchaseVO
						// stays null, and the verification task then fails it in onPreExecute.
						purchaseVO = new PurchaseVO(resultObject);
					}

					if (Activity.RESULT_OK == resultCode) {

						if (statusCode == 0)
	        			{
							// The config flag decides whether a server check comes before the
							// purchase is recorded locally.
							if (PurchaseManager.StoreConfig.SamsungUsePurchaseVerify) {
								safeVerifyClientToServerTask(purchaseVO);
							} else {
								processPurchaseFinal(purchaseVO);
							}
	        			}
						else
						{
							switch (statusCode)
							{
								// Maps store status codes to results: -1003 means already
								// purchased, 1 means cancelled, and any other code gives ERROR_ETC
								// carrying the store's ERROR_STRING as the message.
								case -1003:
								{
                                    ret = PurchaseManager.ResultType.ERROR_PURCHASED_ALREADY;
                                }
									break;

								case 1:
								{
                                    ret = PurchaseManager.ResultType.ERROR_PURCHASE_CANCEL;
                                }
									break;
								default:
								{
                                    errorMsg = errorString;
									ret = PurchaseManager.ResultType.ERROR_ETC;
								}
							}
	        			}
	        		}
					else if (Activity.RESULT_CANCELED == resultCode) {
                        ret = PurchaseManager.ResultType.ERROR_PURCHASE_CANCEL;
                    }
				}
				else{
                    // A null Intent cannot be read at all, so it is reported as a system error and
                    // not as a cancel.
                    ret = PurchaseManager.ResultType.ERROR_SYSTEM_ERROR;
                }

				if (ret != null) {
					// ret and errorMsg are assigned more than once, so final copies are needed for
					// the anonymous Runnable to capture them.
					final PurchaseManager.ResultType   fret=ret;
					final String   fErrorMsg=errorMsg;
					
					mHandler.post(new Runnable() {
		                @Override
		                public void run() {
		                	PurchaseManager.inst().onStoreActivityProcessingComplete(fret, fErrorMsg);
		                }
					});						
				}
			}

			break;
		case 2:
			if (Activity.RESULT_OK == resultCode) {
				// After a successful account step, the IAP service is bound; a bind result of 0
				// starts InitTask, and any other result fails the request.
				mSamsungIapHelper.bindIapService(new SamsungIapHelper.OnIapBindListener() {
					@Override
					public void onBindIapFinished(int result) {
		                if (result == 0)
		                {
		                	safeInitTask();
		                } else
						{
	                        mHandler.post(mRunnableCallFailed);
	                    }
					}
				});
			} else if (Activity.RESULT_CANCELED == resultCode) {
				mHandler.post(mRunnableCallFailed);
			}

			break;
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void purchase(PurchaseManager.ProcessingStoreItem iteminfo, JSONObject etcData) {
		// Set before initAndStart so that InitTask, once init succeeds, opens the purchase screen
		// for the processing item.
		mSetupState = SetupState.Purchasing;

		PurchaseManager.inst().showProgressBar(PurchaseManager.StringTable.MSG_processing_purchase);

		// The payload holds the item uid, a store tag and the caller's extra data;
		// processPurchaseFinal later writes it to the purchase history. If a put fails, the fields
		// already added are still stored.
		JSONObject payload = new JSONObject();
		try {
			payload.put("uid", iteminfo.item_uid);
			payload.put("store", "samsungstore");
			payload.put("etcdata", etcData);
		} catch (Exception e) {
			SSLog.e("SamsungStore", "---", e);
		}
    	iteminfo.developer_payload=payload.toString();

		initAndStart();
	}

	@Override
	public void restoreAll() {
		// Restoring makes InitTask fetch the inbox instead of starting a purchase.
		mSetupState = SetupState.Restoring;

		PurchaseManager.inst().showProgressBar(PurchaseManager.StringTable.MSG_check_bought_history);
		initAndStart();
	}

    @Override
    public void close() {
        finish();
    }

    @Override
    public Activity getOwnActivity() {
        return this;
    }

    /**
     * Calling this always throws IllegalStateException, so callers must use restoreAll.
     */
    @Override
	public void restoreOne(String store_item_id) {
		// 의도적으로 구현하지 않는다.(not support)
		throw new IllegalStateException("not support");
	}

    /**
     * This----는 async task가 아니라 그냥 run() 이므로 여기서 clean up을 다 해야 한다.
     */
    @Override
    public void consume(Collection<PurchaseManager.UnconsumedPurchasedItem> uncomsumedItems){

		/* Show progress bar */
    	PurchaseManager.inst().showProgressBar(PurchaseManager.StringTable.MSG_processing_consume);

		// For each item, its history row is removed by transaction id and a web-log event is
		// added; the shown code does not contact the store here.
		for(PurchaseManager.UnconsumedPurchasedItem upi: uncomsumedItems){
            mDB.deletePurchaseHistory(upi.transaction_id);
			try
			{
				PurchaseManager.StoreItem si=PurchaseManager.inst().getStoreItem(upi.store_item_id);
				JSONObject jo=new JSONObject();
				jo.put("event", "cb_btn");
				jo.put("sid", upi.store_item_id);
				if (si!=null)	//아이템 목록에 없을 수 있으므로 NULL 인 경우를 대비한다.
					jo.put("uid", si.item_uid);
				jo.put("time", SSWebLog.getStringTime());
				SSWebLog.inst().addLog(jo.toString());
			} catch (JSONException e)
			{
				SSLog.e("SamsungStore","",e);
			}
        }
        // Replaces the manager's completed list with this batch, so it holds only the items from
        // the latest consume call.
        PurchaseManager.inst().mCompletedConsumedItems.clear();
		PurchaseManager.inst().mCompletedConsumedItems.addAll(uncomsumedItems);

		mHandler.post(new Runnable() {
            @Override
            public void run() {
                PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.SUCCESS, null);
            }
        });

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
        SSLog.i(TAG,"onSaveInstanceState");

        mProgressBar.handleOnSaveInstanceState(outState);
		// Pairs with the restore in onCreate; only the state and the progress bar are saved, not
		// the running tasks.
		outState.putInt("mSetupState", mSetupState.ordinal());
    }

	//////////////////////////////////////////////////////////////////////
	// IAP를 초기화하는 Async
	//////////////////////////////////////////////////////////////////////
	private void safeInitTask() {
		try {
			//-------------------------------------------------------------------------
			// 이전에 Task Object 가 존재하고 실행이 끝나지 않았을 시 Cancel 한다.
			//-------------------------------------------------------------------------
			if (mInitTask != null && mInitTask.getStatus() != AsyncTask.Status.FINISHED) {
				mInitTask.cancel(true);
			}

			mInitTask = new InitTask();
			mInitTask.execute(new String[0]);
		} catch (RejectedExecutionException e) {
			Log.e(TAG,"safeInitTask()\n"+e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG,"safeInitTask()\n"+e.toString());
		}
	}

	/**
	 * Runs the helper's init on a worker thread, then uses mSetupState to decide the next step on
	 * the UI thread.
	 */
	private class InitTask extends AsyncTask<String, Object, Boolean> {

		private InitTask() {
		}

		//-------------------------------
		// Override
		//-------------------------------
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// An exception here makes the task return false, which leaves mErrorVO as it was
				// before.
				mErrorVO = mSamsungIapHelper.init();

			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, e.getMessage());
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				/* Check for the previous initialize result. */
				if (mErrorVO.getErrorCode() == 0)
				{
					// Purchasing opens the purchase screen with request code 1, which
					// onActivityResult handles. Restoring fetches the inbox. Any other state, such
					// as StartSetup, fails the request.
					switch (mSetupState) {
						case Purchasing:
							// 구매프로세스 시작
							mSamsungIapHelper.startPurchase(//
									SamsungStore.this, // Context
									1, // Request Code
									PurchaseManager.StoreConfig.SamsungGroupID, // Item Group ID
									PurchaseManager.inst().getProcessingStoreItem().store_item_id// SKU_ID
                            );
							break;
						case Restoring:
                            safeGetItemInboxTask();
                            break;
						default:
                            mHandler.post(mRunnableCallFailed);
							break;
					}
				} else if (mErrorVO.getErrorCode() == -1001) {
					// IAP 업그레이드 필요

					Runnable OkBtnRunnable=new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent();

							intent.setData(Uri.parse(mErrorVO.getExtraString()));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							try{
								startActivity(intent);
							} catch(ActivityNotFoundException e){
								e.printStackTrace();
							}
							mHandler.post(mRunnableCallFailed);     // the request ends; the user upgrades, then tries again
						}
					};

					mSamsungIapHelper.showIapDialog(SamsungStore.this,
							getString(R.string.ssiap_popup_title_confirm),
							getString(R.string.ssiap_msg_iap_upgrade_is_requred) + "\n\n" + mErrorVO.getErrorString(),
							mRunnableCallFailed,
							OkBtnRunnable);

					Log.e(TAG, mErrorVO.getErrorString());

				} else {
                    // The failure report is posted before the dialog is shown, and the dialog is
                    // given no callbacks.
                    mHandler.post(mRunnableCallFailed);
                    mSamsungIapHelper.showIapDialog(SamsungStore.this,
                                                    getString(R.string.ssiap_popup_title_confirm),
                                                    getString(R.string.ssiap_msg_failed_to_initialize_iap),
                                                    null, null);      // the failure is reported once, above
                    Log.e(TAG, mErrorVO.getErrorString());
				}
			} else {
				Log.e(TAG, "initTask false...");
                // On this path the failure report is passed to the dialog as its callback instead
                // of being posted here.
                mSamsungIapHelper.showIapDialog(SamsungStore.this,
                                                getString(R.string.ssiap_popup_title_confirm),
                                                getString(R.string.ssiap_msg_failed_to_initialize_iap),
                                                mRunnableCallFailed, null);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////
	// 구매한 아이템 목록(Inbox)을 가져오기 위한 Async
	//////////////////////////////////////////////////////////////////////
	private void safeGetItemInboxTask() {
		try {
			//-------------------------------------------------------------------------
			// 이전에 Task Object 가 존재하고 실행이 끝나지 않았을 시 Cancel 한다.
			//-------------------------------------------------------------------------
			if (mGetInboxListTask != null && mGetInboxListTask.getStatus() != AsyncTask.Status.FINISHED) {
				mGetInboxListTask.cancel(true);
			}

			mGetInboxListTask = new GetInboxListTask(SamsungStore.this);
			mGetInboxListTask.execute(new String[0]);
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "safeItemInboxTask()\n"+e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "safeItemInboxTask()\n"+e.toString());
		}
	}

	/**
	 * Reads the group's purchased items, rebuilds the local purchased-item table from them and
	 * reports the restore result.
	 */
	private class GetInboxListTask extends AsyncTask<String, Object, Boolean> {
		//-------------------------------
        // private fields
        //-------------------------------
		private Context              mContext        = null;
		private ArrayList<InBoxVO> mMoreInboxVOList=null;

		public GetInboxListTask(Context _context) {
			mContext = _context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

            // 구매한 상품 리스트
			mMoreInboxVOList=new ArrayList<InBoxVO>();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// This is a blocking call, so it runs on the worker thread; a non-zero status logs
				// the error string, returns false and leaves the database untouched.
				Bundle bundle = mSamsungIapHelper.getItemsInbox(PurchaseManager.StoreConfig.SamsungGroupID);

				/* Check for status code and error string. */
				if (bundle.getInt("STATUS_CODE") == 0) {
					mDB.deletePurchasedItemList();      // pre-clean up, once the inbox has answered

					ArrayList<String> purchaseItemStringList = bundle.getStringArrayList("RESULT_LIST");
					// A missing list is treated as empty, which leads to
					// SUCCESS_BUT_NO_PURCHASED_ITEM.
					if (purchaseItemStringList != null) {
						Iterator<String> it = purchaseItemStringList.iterator();
						while (it.hasNext()) {
							String purchaseItemString = it.next();
							InBoxVO inboxVO            = new InBoxVO(purchaseItemString);
							mMoreInboxVOList.add(inboxVO);
						}
					} else {
						Log.d(TAG, " Bundle Value 'RESULT_LIST' is null. \n");
					}
				} else {
					Log.d(TAG, bundle.getString("ERROR_STRING"));
					return false;
				}

				// Each inbox entry marks its item as owned with MAX_DATE; a repeated item id just
				// updates the same item again.
				for(InBoxVO ibv: mMoreInboxVOList)
				{
                    mDB.updatePurchaseItem(ibv.getItemId(), 1, DBBase.MAX_DATE);
                }

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Stays ERROR_ETC when the background step failed or threw.
			PurchaseManager.ResultType	ret=PurchaseManager.ResultType.ERROR_ETC;

			if (result==true) {
				try {
					if (mMoreInboxVOList != null) {
						if (mMoreInboxVOList.size() == 0) {
							ret = PurchaseManager.ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM;
						} else {
                            ret = PurchaseManager.ResultType.SUCCESS;
                        }
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage());
				}

			}

			// Reloads the purchased list only on either success result; this method already runs
			// on the UI thread, so the report is called directly instead of being posted.
			if(ret==PurchaseManager.ResultType.SUCCESS || ret==PurchaseManager.ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM)
                PurchaseManager.inst().loadPurchasedItemList();

			PurchaseManager.inst().onStoreActivityProcessingComplete(ret, null);
		}
	}

	/**
	 * 결제에 대한 클라이언트 -> 서버 검증
	 */
	private void safeVerifyClientToServerTask(PurchaseVO	_purchaseVO) {
		try {
			//-------------------------------------------------------------------------
			// 이전에 Task Object 가 존재하고 실행이 끝나지 않았을 시 Cancel 한다.
			//-------------------------------------------------------------------------
			if (mVerifyClientToServer != null && mVerifyClientToServer.getStatus() != AsyncTask.Status.FINISHED) {
				mVerifyClientToServer.cancel(true);
			}

			mVerifyClientToServer = new VerifyClientToServer(_purchaseVO);
			mVerifyClientToServer.execute();

		} catch (RejectedExecutionException e) {
			Log.e(TAG,"safeInitTask()\n"+e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG,"safeInitTask()\n"+e.toString());
		}
	}

	/**
	 * Confirms a purchase with the verify server, then either records it through
	 * processPurchaseFinal or reports ERROR_ETC.
	 */
	private class VerifyClientToServer	extends	AsyncTask<Void, Void, Boolean> {
		//-------------------------------
		// private fields
		//-------------------------------

		PurchaseVO mPurchaseVO = null;
		VerificationVO mVerificationVO = null;

		public VerifyClientToServer(PurchaseVO _purchasedVO) {
			mPurchaseVO = _purchasedVO;
		}

		//-------------------------------
		// Override
		//-------------------------------
		/**
		 * Runs on the UI thread before {@link #doInBackground}.
		 *
		 * @see #onPostExecute
		 * @see #doInBackground
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The check needs a verify URL, a purchase id and a payment id. Without them the task
			// is cancelled before doInBackground can run, and the failure is posted here.
			if(mPurchaseVO == null
					|| TextUtils.isEmpty(mPurchaseVO.getVerifyUrl())
					|| TextUtils.isEmpty(mPurchaseVO.getPurchaseId())
					|| TextUtils.isEmpty(mPurchaseVO.getPaymentId())){

				cancel(true);
				mHandler.post(mRunnableCallFailed);     // onCancelled reports nothing
			}
        }
		/**
		 * Applications should preferably override {@link #onCancelled(Object)}.
		 * This method is invoked by the default implementation of
		 * {@link #onCancelled(Object)}.
		 *
		 * <p>
		 * Runs on the UI thread after {@link #cancel(boolean)} is invoked and
		 * {@link #doInBackground(Object[])} has finished.
		 * </p>
		 *
		 * @see #onCancelled(Object)
		 * @see #cancel(boolean)
		 * @see #isCancelled()
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean  result =false;
			try{
				StringBuffer strUrl = new StringBuffer();
				strUrl.append(mPurchaseVO.getVerifyUrl());
				// The id is added with '&', so the verify URL is expected to carry a query string
				// already.
				strUrl.append("&purchaseID=" + mPurchaseVO.getPurchaseId());

				String strResponse = null;
				int nRetryCount = 0;
				// Tries up to three times and stops at the first non-empty body. For example,
				// empty, empty, then a body takes three calls; three empty replies leave
				// strResponse null or empty, and the result stays false.
				do {
					strResponse = getHttpGetData(strUrl.toString(), 10000, 10000);
					nRetryCount++;

				} while (nRetryCount < 3 && TextUtils.isEmpty(strResponse));

				if (strResponse != null && !TextUtils.isEmpty(strResponse)) {
					mVerificationVO = new VerificationVO(strResponse);

					// The purchase counts as verified only when the status is "true" and the
					// server's payment id equals the purchase's payment id.
					if (mVerificationVO != null
							&& "true".equals(mVerificationVO.getmStatus())
							&& mPurchaseVO.getPaymentId().equals(mVerificationVO.getmPaymentId())) {
						result = true;
					}
				}

			}catch (Exception e) {
				e.printStackTrace();
                result = false;
            }
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On failure, a verifyfail event with the processing item's uid is logged, and
			// ERROR_ETC is reported without a message.
			if(result){
				processPurchaseFinal(mPurchaseVO);
			}else{

				try
				{
					final PurchaseManager.ProcessingStoreItem psi = PurchaseManager.inst().getProcessingStoreItem();
					JSONObject jo=new JSONObject();
					jo.put("event", "verifyfail");
					jo.put("uid", psi.item_uid);
					jo.put("time", SSWebLog.getStringTime());
					SSWebLog.inst().addLog(jo.toString());
				} catch (JSONException e)
				{
					SSLog.e("SamsungStore","",e);
				}
				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.ERROR_ETC, null);
					}
				});
			}
		}


		/**
		 * HTTP 요청 후 서버에 요청한 정보를 가져오는 메소드.
		 *
		 * @param _strUrl
		 *            호출 Url 문자열
		 * @return http 프로토콜 형식으로 요청한 String 데이터를 다시 String 형식으로 반환
		 */
		private String getHttpGetData(String _strUrl, int _connTimeout, int _readTimeout){
			String strResult = null;
			BufferedInputStream bis = null;
			ByteArrayOutputStream buffer = null;

			try {
				URL url = new URL(_strUrl);
				URLConnection con = url.openConnection();
				con.setConnectTimeout(10000);
				con.setReadTimeout(10000);

				HttpURLConnection httpConnection = (HttpURLConnection) con;
				httpConnection.setRequestMethod("GET");
				httpConnection.connect();

				if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					bis = new BufferedInputStream(httpConnection.getInputStream(), 4096);
					buffer = new ByteArrayOutputStream(4096);

					byte[] bData = new byte[4096];
					int nRead = 0;
					while((nRead = bis.read(bData,0, 4096)) != -1){
						buffer.write(bData, 0, nRead);
					}

					buffer.flush();
					strResult = buffer.toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Each stream is closed on its own, and close errors are ignored, so a failed
				// close does not change the returned value.
				if(bis!=null){
					try{
						bis.close();
					}catch (Exception ignore){}
				}

				if(buffer != null){
					try{
						buffer.close();
					}catch (IOException ignore){}
				}
			}

			return strResult;
		}
	}

	
}
