/*
 * Runs in-app purchases and purchase restores through the store SDK's payment activity and reports
 * each outcome to PurchaseManager. purchase and restoreAll start a request. The SDK callbacks
 * onPaymentCompleted, onReceivedLicenses, onPaymentCanceled and onError check signed results
 * against PUBLIC_KEY, write approved items to DBForNStore and record a result with
 * setRequestResult. onProcessComplete then hands that result to PurchaseManager once per request,
 * on the main thread, guarded by mFinishedMainRequest. When
 * SSServerNStorePurchaseListAPI.RESTORE_FROM_SSSERVER is set, purchases and restores also pass
 * through a server login step, and that step's listener continues the flow.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nhn.android.appstore.iap.payment.NIAPActivity;
import com.nhn.android.appstore.iap.payment.listener.AppstoreLoginListener;
import com.nhn.android.appstore.iap.result.NIAPResult;
import com.nhn.android.appstore.iap.util.AppstoreSecurity;

import java.util.Collection;
import java.util.Date;

import kr.co.sysavan.ssiap.db.DBForNStore;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NStore extends NIAPActivity implements PurchaseManager.IStoreActivity 
{
	static final private String TAG = "NStore";

	/**
	 * Main-thread handler shared by all instances; onProcessComplete posts through it when an SDK
	 * callback arrives on another thread.
	 */
	static private Handler gHandler = new Handler(Looper.getMainLooper());
	private DBForNStore mDB = null;
	/**
	 * Result handed to PurchaseManager; it starts as ERROR_ETC, so a completion that never called
	 * setRequestResult reports failure.
	 */
	private PurchaseManager.ResultType mResult = PurchaseManager.ResultType.ERROR_ETC;
	private String mResultMsg = null;
	/**
	 * True once the current request's result has been delivered; while it is true,
	 * setRequestResult ignores new values and onProcessComplete does nothing. purchase and
	 * restoreAll set it back to false.
	 */
	private boolean mFinishedMainRequest = false;
	private ProgressBarHelper mProgressBar = new ProgressBarHelper();

	// for nstore
	private String IAP_KEY_REAL = "YOUR_NSTORE_IAP_KEY_REAL";
	private String IAP_KEY_TEST = "YOUR_NSTORE_IAP_KEY_TEST";
	/**
	 * Key given to AppstoreSecurity.verify to check the signatures on payment and license results.
	 */
	private String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCKdu7pUW3yyDd/JkidgGZgPIVzY8w24SYLHv3SbXBXTBX4Mt2gNSL07ocp+QeeS4clVd8zj6KW557xs8lPAZxfXCi1Rjdsy9MiWHg5a+k67Ca38pf9vor1/qD6ZLK94AaXggriCt9zzXzSFUIaGWd6i3Qta3ET3ZoOwxxVYOSkQwIDAQAB";


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Registers this activity with PurchaseManager first, so the manager's later calls reach
		// this instance; the database comes from the same manager.
		PurchaseManager.inst().setCurrentIStoreActivity(this);
		mDB = (DBForNStore)PurchaseManager.inst().getDatabase();

		mProgressBar.handleOnCreate(this, savedInstanceState);

		if(!PurchaseManager.StoreConfig.NStoreTestMode)
		{
			initialize(PurchaseManager.StoreConfig.NStoreID, IAP_KEY_REAL);
		}
		else
		{
			initialize(PurchaseManager.StoreConfig.NStoreID, IAP_KEY_TEST);
		}
		
		// 결제과정에서 네이버 계정 정보가 필요하다.
		if(SSServerNStorePurchaseListAPI.RESTORE_FROM_SSSERVER && SSServerNStorePurchaseListAPI.initNaverMemberInfo()==true)
		{
			// Login here runs with process type NONE, so it is not tied to a purchase or restore
			// flow.
			SSServerNStorePurchaseListAPI.PROCESS_TYPE = SSServerNStorePurchaseListAPI.ProcessType.NONE;
			SSServerNStorePurchaseListAPI.loginToSSServer();
		}
	}

	@Override
	public void onPaymentCompleted(NIAPResult result) 
	{
		boolean isSuccess = false;
		try
		{
			// The extra value is JSON whose "signature" field signs getResult(); if it does not
			// parse, the payment counts as unverified.
			String receiptStr = new JSONObject(result.getExtraValue()).getString("signature");
			isSuccess = AppstoreSecurity.verify(PUBLIC_KEY, result.getResult(), receiptStr);
		}catch(JSONException e)
		{
			isSuccess = false;
		}

		if(isSuccess)
		{
			// The approved receipt is stored locally at once; the request finishes only when the
			// server update listener fires, so completion waits on the server.
			if(SSServerNStorePurchaseListAPI.RESTORE_FROM_SSSERVER)
			{
				saveLocalPurchaseInfo(result.getResult());
				SSServerNStorePurchaseListAPI.PROCESS_TYPE = SSServerNStorePurchaseListAPI.ProcessType.PURCHASE;
				SSServerNStorePurchaseListAPI.loginToSSServer();
				SSServerNStorePurchaseListAPI.setOnUpdatePurchaseToSSServerListener(new SSServerNStorePurchaseListAPI.onUpdatePurchaseToSSServerListener()
				{
				@Override
				public void onUpdateFinish()
				{
					savePurchaseInfo();
				
				setRequestResult(PurchaseManager.ResultType.SUCCESS, null);
				onProcessComplete();
				}
				});
			}
			else
			{
				savePurchaseInfo();
				
				setRequestResult(PurchaseManager.ResultType.SUCCESS, null);
				onProcessComplete();
				
			}
		}
		else
		{
			// A failed check reports ERROR_ETC and writes nothing to the database.
			setRequestResult(PurchaseManager.ResultType.ERROR_ETC, null);
			onProcessComplete();
		}
	}

	@Override
	public void onReceivedProductInfos(NIAPResult result) 
	{
	}

	@Override
	public void onReceivedPaymentSeq(NIAPResult result) 
	{
		// Keeps the payment sequence as the processing item's transaction id, which
		// savePurchaseInfo later writes to purchase history; on a parse error the id is left as it
		// was.
		PurchaseManager.ProcessingStoreItem item = PurchaseManager.inst().getProcessingStoreItem();
		try 
		{
			JSONObject nstoreRespJobj = new JSONObject(result.getResult());
			item.transaction_id = nstoreRespJobj.getString("paymentSeq");
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onReceivedReceipt(NIAPResult result) 
	{
	}

	@Override
	public void onPaymentCanceled(NIAPResult result) 
	{
		{
			// Logs an "lb_btn" event with the item uid before reporting the cancel.
			PurchaseManager.ProcessingStoreItem item = PurchaseManager.inst().getProcessingStoreItem();
			try
			{
				JSONObject jo = new JSONObject();
				jo.put("event", "lb_btn");
				jo.put("uid", item.item_uid);
				jo.put("time", SSWebLog.getStringTime());
				SSWebLog.inst().addLog(jo.toString());
			}
			catch(JSONException e)
			{
				SSLog.e(TAG, "", e);
			}
		}
		setRequestResult(PurchaseManager.ResultType.ERROR_PURCHASE_CANCEL,null);
		onProcessComplete();
		
	}

	@Override
	public void onReceivedLicenses(NIAPResult result) 
	{
		verifySignature(result);
	}

	private void verifySignature(NIAPResult result)
	{
		boolean isSuccess = false;

		// The raw license list is what gets verified and, on success, parsed by
		// updateLocalPurchaseInfo.
		String getBoughtLicenseRespData = result.getResult();
		String signature = "";
		try
		{
			// A list without a parsable signature is unverified: it reports ERROR_ETC and changes
			// nothing.
			signature = new JSONObject(result.getExtraValue()).getString("signature");
		}
		catch(JSONException e)
		{
			Log.e(TAG, "error has occred while parsing json!");
			setRequestResult(PurchaseManager.ResultType.ERROR_ETC, null);
			onProcessComplete();
			return;
		}

		isSuccess = AppstoreSecurity.verify(PUBLIC_KEY, getBoughtLicenseRespData, signature);
		if(isSuccess)
		{
			updateLocalPurchaseInfo(getBoughtLicenseRespData);
			setRequestResult(PurchaseManager.ResultType.SUCCESS, null);
		}
		else
			setRequestResult(PurchaseManager.ResultType.ERROR_ETC, null);

		onProcessComplete();
	}

	@Override
	public void onError(NIAPResult result) 
	{
		// With a null result the message stays empty; otherwise the generic text is replaced only
		// when the response parses and has both "code" and "message".
		String errorMessage = "";
		if(result != null)
		{
			result.getRequestType().getDesc();
			errorMessage = "알 수 없는 오류가 발생하였습니다.";
			try
			{
				JSONObject respJobj = new JSONObject(result.getResult());
				// a missing "code" keeps the generic message
				respJobj.getString("code");
				errorMessage = respJobj.getString("message");
			}
			catch(Exception je)
			{
			}
		}
		setRequestResult(PurchaseManager.ResultType.ERROR_ETC, errorMessage);
		onProcessComplete();
	}

	private void onProcessComplete()
	{
		// On the main thread the result is delivered directly; from any other thread the call is
		// reposted to gHandler and comes back through this branch.
		if(Looper.getMainLooper() == Looper.myLooper())
		{
			// Reading and setting the flag together makes the first completion win; any later
			// completion for the same request is dropped.
			boolean bFinishedReq = mFinishedMainRequest;
			mFinishedMainRequest = true;
			if(!bFinishedReq)
			{
				// The purchased list is reloaded before the result is reported to the manager.
				PurchaseManager.inst().loadPurchasedItemList();
				PurchaseManager.inst().onStoreActivityProcessingComplete(mResult, mResultMsg);
			}
		}
		else
		{
			gHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					onProcessComplete();
				}
			});
		}
	}

	private void setRequestResult(PurchaseManager.ResultType result, String msg)
	{
		// After delivery, later results are ignored until purchase or restoreAll clears the flag,
		// so a late callback cannot overwrite the reported outcome.
		if(mFinishedMainRequest == false)
		{
			mResult = result;
			mResultMsg = msg;
		}
	}

	@Override
	public void purchase(PurchaseManager.ProcessingStoreItem iteminfo, JSONObject etcData) 
	{
		mFinishedMainRequest = false;

		// Builds {"uid", "store":"nstore", "etcdata"} and stores it as the item's
		// developer_payload, which savePurchaseInfo writes into purchase history.
		JSONObject payload = new JSONObject();
		try
		{
			payload.put("uid", iteminfo.item_uid);
			payload.put("store", "nstore");
			payload.put("etcdata", etcData);
		}
		catch (Exception e)
		{
			SSLog.e(TAG, "---", e);
		}
		iteminfo.developer_payload = payload.toString();


		// In server mode a purchase needs stored account info; without it the request ends with
		// ERROR_NAVER_ACCOUNT_NOT_EXIST before any payment is asked for.
		if(SSServerNStorePurchaseListAPI.RESTORE_FROM_SSSERVER && SSServerNStorePurchaseListAPI.isExistNaverInfo()==false)
		{
			setRequestResult(PurchaseManager.ResultType.ERROR_NAVER_ACCOUNT_NOT_EXIST, null);
			onProcessComplete();
			return;
		}
		
		
		// Strips spaces, commas, dots, dollar signs and fullwidth yen and won signs so the price
		// parses as an integer; for example "₩1,100" becomes "1100" and 1100 is sent.
		String price = iteminfo.item_price;
		if(price.contains(" ")){
			price = price.replaceAll(" ", "");
		}
		if(price.contains(",")){
			price = price.replaceAll(",", "");
		}
		if(price.contains(".")){
			price = price.replace(".", "");
		}
		if(price.contains("$")){
			price = price.replace("$", "");
		}
		if(price.contains("\uffe5")){
			price = price.replaceAll("\uffe5", "");
		}
		if(price.contains("\u20a9")){
			price = price.replaceAll("\u20a9", "");
		}

		// Integer.parseInt throws NumberFormatException for any other currency text that is left
		// in the string.
		int numericPrice = Integer.parseInt(price);

		// The outcome arrives later through onReceivedPaymentSeq and then onPaymentCompleted,
		// onPaymentCanceled or onError.
		requestPayment(iteminfo.store_item_id, numericPrice, "");
	}

	@Override
	public void restoreAll() 
	{
		if(SSServerNStorePurchaseListAPI.RESTORE_FROM_SSSERVER)
		{
			PurchaseManager.inst().showProgressBar(PurchaseManager.StringTable.MSG_check_bought_history);
			mFinishedMainRequest = false;
			
			// Without stored account info the restore first tries to load it; if that fails, the
			// restore ends with ERROR_NAVER_ACCOUNT_NOT_EXIST.
			if(SSServerNStorePurchaseListAPI.isExistNaverInfo()==false)
			{
				if(!SSServerNStorePurchaseListAPI.initNaverMemberInfo())
				{
					setRequestResult(PurchaseManager.ResultType.ERROR_NAVER_ACCOUNT_NOT_EXIST, null);
					onProcessComplete();
				}	
				else
				{
					SSServerNStorePurchaseListAPI.PROCESS_TYPE = SSServerNStorePurchaseListAPI.ProcessType.RESTORE;
					SSServerNStorePurchaseListAPI.loginToSSServer();
					SSServerNStorePurchaseListAPI.setOnRestoreFromSSServerListener(new SSServerNStorePurchaseListAPI.onRestoreFromSSServerListener()
					{
						@Override
						public void onRestoreFinish(boolean status, boolean isEmpty)
						{
								// Whatever status and isEmpty say, the flow goes on to check the
								// store login and request all licenses, whose result arrives in
								// onReceivedLicenses.
								appstoreLoginHelper.checkAppstoreLoggedIn(new AppstoreLoginListener()
								{
									@Override
									public void checkloggedIn(boolean isLoggedIn)
									{
										if(isLoggedIn)
										{
											PurchaseManager.inst().showProgressBar(PurchaseManager.StringTable.MSG_check_bought_history);
											// The flag is cleared again so the license result is
											// delivered even if something completed earlier in
											// this restore.
											mFinishedMainRequest = false;
											requestAllProductLicenses();
										}
										else
										{
											setRequestResult(PurchaseManager.ResultType.ERROR_NAVER_ACCOUNT_NOT_LOGIN, null);
											onProcessComplete();
										}
									}
								});
						}
					});
				}
			}    // 이미 NaverInfo를 가진 상태라면 그 정보를 리용하면 된다.
			else
			{
				SSServerNStorePurchaseListAPI.PROCESS_TYPE = SSServerNStorePurchaseListAPI.ProcessType.RESTORE;
				SSServerNStorePurchaseListAPI.loginToSSServer();
				SSServerNStorePurchaseListAPI.setOnRestoreFromSSServerListener(new SSServerNStorePurchaseListAPI.onRestoreFromSSServerListener()
				{
					@Override
					public void onRestoreFinish(boolean status, boolean isEmpty)
					{
							appstoreLoginHelper.checkAppstoreLoggedIn(new AppstoreLoginListener()
							{
								@Override
								public void checkloggedIn(boolean isLoggedIn)
								{
									if(isLoggedIn)
									{
										PurchaseManager.inst().showProgressBar(PurchaseManager.StringTable.MSG_check_bought_history);
										mFinishedMainRequest = false;
										requestAllProductLicenses();
									}
									else
									{
										setRequestResult(PurchaseManager.ResultType.ERROR_NAVER_ACCOUNT_NOT_LOGIN, null);
										onProcessComplete();
									}
								}
							});
					}
				});
			}
		}   // For Local Restore∼
		else
		{
			// Local restore skips the server and depends only on the store login and the license
			// list.
			mFinishedMainRequest = false;
			appstoreLoginHelper.checkAppstoreLoggedIn(new AppstoreLoginListener()
			{
				@Override
				public void checkloggedIn(boolean isLoggedIn)
				{
					if(isLoggedIn)
					{
						PurchaseManager.inst().showProgressBar(PurchaseManager.StringTable.MSG_check_bought_history);
						mFinishedMainRequest = false;
						requestAllProductLicenses();
					}
					else
					{
						setRequestResult(PurchaseManager.ResultType.ERROR_NAVER_ACCOUNT_NOT_LOGIN, null);
						onProcessComplete();
					}
				}
			});
		}
	}

	@Override
	public void restoreOne(String store_item_id) 
	{
		// Always throws; single-item restore is not available here, so callers must use
		// restoreAll.
		throw new IllegalStateException("Deprecated");
	}

	private void savePurchaseInfo()
	{
		PurchaseManager.ProcessingStoreItem item = PurchaseManager.inst().getProcessingStoreItem();
		// Purchased items are stored with a count of 1 and DBForNStore.MAX_DATE as their date.
		Date itemDate = DBForNStore.MAX_DATE;
		mDB.updatePurchaseItem(item.store_item_id, 1, itemDate);
		mDB.updatePurchaseHistory(item.transaction_id, item.store_item_id, item.developer_payload);

		{
			try
			{
				JSONObject jo = new JSONObject();
				jo.put("event", "rb_btn");
				jo.put("uid", item.item_uid);
				jo.put("time", SSWebLog.getStringTime());
				SSWebLog.inst().addLog(jo.toString());
			}
			catch(JSONException e)
			{
				SSLog.e(TAG, "", e);
			}
		}
	}

	/**
	 * Reads receipt.approvalStatus, productCode and paymentSeq; only an APPROVED receipt is
	 * written, with a null payload in history, and any parse error is silently skipped.
	 */
	private void saveLocalPurchaseInfo(String data)
	{
		try
		{
			JSONObject jobjPurchasedData      = new JSONObject(data);
			jobjPurchasedData = jobjPurchasedData.getJSONObject("receipt");

			String purchasedStatus = jobjPurchasedData.getString("approvalStatus");
			String purchasedPid = jobjPurchasedData.getString("productCode");
			String purchasedTid = jobjPurchasedData.getString("paymentSeq");
			if(purchasedStatus.equalsIgnoreCase("APPROVED"))
			{
				Date itemDate = DBForNStore.MAX_DATE;
				// mDB is fetched here if still null, because this can run before or apart from
				// onCreate's assignment.
				if(mDB==null)
				{
					mDB = (DBForNStore)PurchaseManager.inst().getDatabase();
				}
				mDB.updatePurchaseItem(purchasedPid, 1, itemDate);
				mDB.updatePurchaseHistory(purchasedTid, purchasedPid, null);
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Each APPROVED license in "licenses" is written; a parse error in one entry stops the loop
	 * but keeps the rows already written.
	 */
	private void updateLocalPurchaseInfo(String data)
	{
		try
		{
			JSONObject jobjPurchasedData      = new JSONObject(data);
			JSONArray jobjPurchasedList = jobjPurchasedData.getJSONArray("licenses");
			for(int i=0;i<jobjPurchasedList.length();i++)
			{
				JSONObject purchasedItemInfo = jobjPurchasedList.getJSONObject(i);
				String purchasedStatus = purchasedItemInfo.getString("licenseStatusType");
				String purchasedPid = purchasedItemInfo.getString("productCode");
				String purchasedTid = purchasedItemInfo.getString("paymentSeq");
				if(purchasedStatus.equalsIgnoreCase("APPROVED"))
				{
					Date itemDate = DBForNStore.MAX_DATE;
					if(mDB==null)
					{
						mDB = (DBForNStore)PurchaseManager.inst().getDatabase();
					}
					mDB.updatePurchaseItem(purchasedPid, 1, itemDate);
					mDB.updatePurchaseHistory(purchasedTid, purchasedPid, null);
				}
			}
		}
		catch(Exception e)
		{
		}
	}

	@Override
	public void close() 
	{
		finish();
	}

	@Override
	public void showProgressBar(String text) 
	{
		mProgressBar.handleShowProgressBar(this, text);
	}

	@Override
	public boolean isShownProgressBar() {
		return mProgressBar.handleIsShownProgressBar();
	}

	@Override
	public void hideProgressBar() {
		mProgressBar.handleHideProgressBar();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		SSLog.i(TAG, "onSaveInstanceState");

		// Saves the progress bar state so handleOnCreate can restore it when the activity is
		// recreated.
		mProgressBar.handleOnSaveInstanceState(outState);
	}

	@Override
	public Activity getOwnActivity() {
		return this;
	}

	@Override
	public void consume(Collection<PurchaseManager.UnconsumedPurchasedItem> uncomsumedItems) {
		// Always throws; this store path has no consume step.
		throw new IllegalStateException("Not supported yet");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so PurchaseManager is told the activity is ready each time it
		// comes back to the foreground.
		PurchaseManager.inst().onStoreActivityInitializeComplete();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Only a finishing activity is reported as destroyed; an ordinary pause leaves the
		// manager's registration in place.
		if(isFinishing()) {
			PurchaseManager.inst().onStoreActivityDestory();
		}
	}
}
