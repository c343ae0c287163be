/*
 * Runs an Android activity that drives in-app purchases and purchase restores through IapPlugin
 * and reports each outcome to PurchaseManager. onCreate registers the activity with
 * PurchaseManager, takes its database and opens the plugin in development or release mode.
 * purchase and restoreAll each send one plugin request, and their callbacks record a result with
 * setRequestResult and then call onProcessComplete. mResult, mResultMsg and mFinishedMainRequest
 * are shared by these callbacks, so only the first completion after each request is reported, and
 * always on the main thread. After a successful purchase, a ReceiptConfirm task posts the
 * transaction to the store's receipt verification server and web-logs any failure.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;

import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import kr.co.sysavan.ssiap.PurchaseManager.ProcessingStoreItem;
import kr.co.sysavan.ssiap.PurchaseManager.ResultType;
import kr.co.sysavan.ssiap.PurchaseManager.StringTable;
import kr.co.sysavan.ssiap.db.DBForSktAndOz;
import kr.co.sysavan.ssiap.tstore.CommandBuilder;
import kr.co.sysavan.ssiap.tstore.ConverterFactory;
import kr.co.sysavan.ssiap.tstore.ParamsBuilder;
import kr.co.sysavan.ssiap.tstore.Response;
import kr.co.sysavan.ssiap.tstore.VerifyReceipt;
import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSNetworkThreadExecutor;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SKTStore.java: Android SKT Store 의 인앱 연동을 수행한다.
 */

public class SKTStore extends Activity implements PurchaseManager.IStoreActivity
{	
	
	//인앱 연동에서 영수증(receipt)를 다루려면 txid 와 receipt를 담아놓고 있어야 한다. 
	//적당한 방법으로 두 값을 하나로 묶어줄 필요가 있다. 
	//다음 상수는 txid 와 receipt 을 하나로 묶어주는 구문자열이다.
	private static final String SEPTXT_TXID_RECEIPT = "####";
	/**
	 * 로그 태그<br>
	 */
	private static final String TAG = "TStore";
	/** 
	 * 만료일 문자열 포맷
	 **/
	private static final String fuckingExpireDateFormatPattern = "yyyyMMddHHmmss"; 
	/**
	 * Created in onCreate and released in onPause once the activity is finishing; purchase and
	 * restoreAll use it without a null check, so they must run between those two points.
	 */
	private IapPlugin mPlugin;
	/**
	 * Static handler bound to the main looper; onProcessComplete reposts itself through it, and
	 * purchase uses it to start ReceiptConfirm from the main thread.
	 */
	private static Handler gHandler = new Handler(Looper.getMainLooper()); // 메인 스레드 핸들러
	/**
	 * Cast from PurchaseManager's database in onCreate; the purchase and restore callbacks write
	 * item rows and history into it.
	 */
	private DBForSktAndOz mDB = null; // 멤버변수로 잡아놓고 씀
	/**
	 * Default result, kept when no callback sets another; setRequestResult overwrites it and
	 * mResultMsg only while mFinishedMainRequest is false.
	 */
	private PurchaseManager.ResultType mResult = PurchaseManager.ResultType.ERROR_ETC;
	private String mResultMsg = null;
	/** 아주 전환이 빠른 연속된 요청시 한번의 요청에 대해서만 유효한 결과 호출을 하기 위한 플래그 */
	private boolean mFinishedMainRequest = false;
	/**
	 * Parses endDate strings of fourteen digits with no separators: four for the year, then two
	 * each for month, day, hour, minute and second. onCreate sets its time zone to Asia/Seoul.
	 */
	private SimpleDateFormat mAuthExpireDateFormat = new SimpleDateFormat(fuckingExpireDateFormatPattern);
	
	/** request loading progress bar */
	ProgressBarHelper mProgressBar = new ProgressBarHelper();
	
	/** TStore 와는 별개로 추가한 명령들 */
	private CommandBuilder mCommandBuilder = new CommandBuilder();

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		// The title feature is requested before super.onCreate and before any content view is set,
		// as requestWindowFeature requires; the null drawable removes the window background.
		Window window = getWindow();
		if(window != null)
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE); /*반드시 setContentView() 호출 전에 부를것*/
			window.setBackgroundDrawable(null);
		}
		super.onCreate(savedInstanceState);
		
		PurchaseManager.inst().setCurrentIStoreActivity(this);
		
		// The cast throws ClassCastException if PurchaseManager holds any other database type, so
		// this activity needs a DBForSktAndOz.
		mDB = (DBForSktAndOz)PurchaseManager.inst().getDatabase(); // 일단 멤버 변수에 타입캐스팅을 해 놓자.
		
		//development - 개발용, release - 상용
		mPlugin = IapPlugin.getPlugin(this, PurchaseManager.StoreConfig.TstoreTestMode ? "development" :"release");
		
		//만료일은 KST 기준으로 해석한다.
		mAuthExpireDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
		
		// Passes savedInstanceState to the helper, which gets its state from
		// handleOnSaveInstanceState in onSaveInstanceState below.
		mProgressBar.handleOnCreate(this, savedInstanceState);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, not only the first, so PurchaseManager hears about it again each
		// time the activity returns to the foreground.
		PurchaseManager.inst().onStoreActivityInitializeComplete();
	}
	
	/**
	 * Left empty so the back key does not finish the activity; in this class finish() is called
	 * only from close().
	 */
	public void onBackPressed()
	{
		//백버튼을 막는다.
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Only a finishing pause exits the plugin and notifies PurchaseManager; an ordinary pause
		// keeps both. Setting mPlugin to null keeps exit() from running a second time.
		if( isFinishing() )
		{
			if( mPlugin != null )
			{
				mPlugin.exit();					
				mPlugin = null;
			}
			
			PurchaseManager.inst().onStoreActivityDestory();
		}
	}
	
	/**
	 * Reports the stored result to PurchaseManager at most once per request. Off the main thread
	 * it reposts itself through gHandler, so the flag check and both PurchaseManager calls run on
	 * the main thread.
	 */
	private void onProcessComplete()
	{
		if( android.os.Looper.getMainLooper() == Looper.myLooper() )
		{
			// Reading and then setting the flag means a second completion for the same request,
			// such as a late callback, finds true and is dropped.
			boolean bFinishedReq = mFinishedMainRequest;
			mFinishedMainRequest = true;
			if( bFinishedReq == false)
			{
				// The list is reloaded before the result is handed over, after the callback has
				// already written its rows to mDB.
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
	
	/**
	 * Ignored once the request has been reported, so a late callback cannot change the result
	 * PurchaseManager already received.
	 */
	private void setRequestResult(PurchaseManager.ResultType result, String resultmsg)
	{
		if( mFinishedMainRequest == false )
		{
			mResult = result;
			mResultMsg = resultmsg;
		}
	}	
	
	@Override
	public void purchase(ProcessingStoreItem iteminfo, JSONObject etcData)
	{
		//아래 소스는 Tstore 의 Payment Request 입니다.
		ParamsBuilder pb = new ParamsBuilder();
		// appid is trimmed and upper-cased and product_id is trimmed, so stray spaces or letter
		// case in the configuration do not change the request.
		pb.put("appid", PurchaseManager.StoreConfig.SKTAppID.trim().toUpperCase()) //수정시 마다 반드시 테스트를 할것!!
				.put("product_id", iteminfo.store_item_id.trim()); // 수정시 마다 반드시 테스트를 할것!!
		
		/* 구매 정보(json)를 문자열로 만들어 bpinfo 로 넘긴다.
		 * txid 와 receipt는 사용자가 구매한 영수증을 확인하는 고유 값이다.
		 * 아래 {txid}SEPTXT_TXID_RECEIPT{receipt} 구문으로 두 값을 묶어 보관한다.
		 */
		JSONObject payload = new JSONObject();
		// If any put fails, the exception is only logged and the payload keeps the fields added
		// before it.
		try 
		{
			payload.put("uid", iteminfo.item_uid);
			payload.put("store", "tstore");
			payload.put("etcdata", etcData);
		} 
		catch (Exception e)
		{
			SSLog.e(TAG, "---", e);
		}
		// The same string goes to the store as bpinfo and, after a success, into the purchase
		// history row next to the transaction id.
		iteminfo.developer_payload = payload.toString(); // 여기서 만든 developer_payload는 구매 정보 확인시 이용		
		
		pb.put("bpinfo", iteminfo.developer_payload);
				
		// Reset before sending so this request's callbacks can set and report a new result.
		mFinishedMainRequest = false;
		mPlugin.sendPaymentRequest(pb.build(), new IapPlugin.RequestCallback() 
		{						
			@Override
			public void onResponse(IapResponse data) 
			{
				// A missing or empty body counts as a failure with no message.
				if (data != null && data.getContentLength() > 0) 
				{									
					Response response = ConverterFactory.getConverter().fromJson(data.getContentToString());
					if( response == null )
					{
						SSLog.e(TAG, "onResponse() invalid response data");
						setRequestResult(ResultType.ERROR_ETC, null);
						onProcessComplete();	
					}
					else
					{					
						StringBuffer sb = new StringBuffer();
						sb.append("onResponse() \n");
						sb.append("From:" + data.getContentToString()).append("\n");
						sb.append("To:" + response.toString());
						SSLog.i(TAG, sb.toString());
						
						// Any code other than 0000 is a failed request, reported with the server's
						// message.
						if( response.result.code.equals("0000") == false ) //성공적으로 요청하였는지 확인하는 코드입니다(정상인 경우 "0000").
						{
							SSLog.e(TAG, "Failed to request to purchase a item");
							
							setRequestResult(ResultType.ERROR_ETC, response.result.message);
							onProcessComplete();
						}
						else
						{
							// The item written below comes from PurchaseManager, not from the
							// iteminfo argument.
							ProcessingStoreItem item = PurchaseManager.inst().getProcessingStoreItem();
							// Joins txid and receipt with SEPTXT_TXID_RECEIPT; for example, txid
							// A1 and receipt R9 give A1####R9.
							item.transaction_id = response.result.txid + SEPTXT_TXID_RECEIPT + response.result.receipt;
													
							SSLog.d(TAG, "onItemPurchaseComplete() : " + "tid:" + item.transaction_id + " " + "name: " + item.item_name + " ");
							
							// Only product index 0 is read. MAX_DATE is kept when it has no
							// endDate, the string is empty, or parsing fails; a parse failure is
							// only logged.
							Date itemDate = DBForSktAndOz.MAX_DATE;
							if( response.result != null )
							{
								if(response.result.product.size() >= 1)
								{
									String endDate = response.result.product.get(0).endDate;
									if(TextUtils.isEmpty(endDate) == false )
									{
										try
										{
											itemDate = mAuthExpireDateFormat.parse(endDate);
										}
										catch(Exception e)
										{
											SSLog.e(TAG, "onItemAuthInfo - parsing error " + endDate, e);
										}
									}
								}
							}				
							
							// Writes the item with 1 and its expiry date, then stores the joined
							// transaction id with the payload in the history.
							mDB.updatePurchaseItem(item.store_item_id, 1, itemDate);
							mDB.updatePurchaseHistory(item.transaction_id, item.store_item_id, item.developer_payload); // 히스토리에 넣어 둔다
							
							try
							{
								// Sends an rb_btn web-log event carrying the uid, the app id, and
								// the raw txid and receipt.
								JSONObject jo = new JSONObject();
								jo.put("event", "rb_btn");
								jo.put("uid", item.item_uid);
								jo.put("time", SSWebLog.getStringTime());
								jo.put("storeappid", PurchaseManager.StoreConfig.SKTAppID);
								jo.put("txid", response.result.txid);
								jo.put("receipt", response.result.receipt);
								SSWebLog.inst().addLog(jo.toString());
							}
							catch(JSONException e)
							{
								SSLog.e(TAG, "", e);
							}
							
							//영수증 검증을 위해 Confirm API 가 호출됩니다
							//RELEASE_SERVER_URL : Live 영수증 등록
							//TESTSERVER_URL : Test 영수증 등록							
							JSONObject json = new JSONObject();
							
							try 
							{								
								json.put("appid", PurchaseManager.StoreConfig.SKTAppID);
								json.put("txid", response.result.txid);
								json.put("signdata", response.result.receipt);
								// The verification task is started later on the main thread, while
								// the result below is reported at once. A verification failure
								// therefore never changes the purchase result; it only reaches the
								// logs in ReceiptConfirm.onPostExecute.
								gHandler.post(new Runnable() 
								{														
									@Override
									public void run() 
									{
										try
										{
											ReceiptConfirm rc = new ReceiptConfirm();
											rc.execute(SSNetworkThreadExecutor.inst(), json.toString());
										}
										catch(Exception e)
										{
											SSLog.e(TAG, "", e);
										}									}
								});
							} 
							catch (Exception e)
							{
								SSLog.e(TAG, "", e);
							}															
							
							setRequestResult(ResultType.SUCCESS, null);
							onProcessComplete();
						}
					}
				}
				else
				{
					SSLog.e(TAG, "onResponse() response data is null");
					setRequestResult(ResultType.ERROR_ETC, null);
					onProcessComplete();
				}
			}
			
			// Logs an lb_btn event with the error code; the uid comes from PurchaseManager's
			// processing item.
			@Override
			public void onError(String reqid, String errcode, String errmsg) 
			{
				//구매 실패
				SSLog.e(TAG, "onError() " + "identifier:" + reqid + " " + "code:" + errcode + " " + "msg:" + errmsg);
				
				try
				{
					JSONObject jo = new JSONObject();
					jo.put("event", "lb_btn");
					jo.put("uid", PurchaseManager.inst().getProcessingStoreItem().item_uid);
					jo.put("time", SSWebLog.getStringTime());
					jo.put("errcode", errcode);
					SSWebLog.inst().addLog(jo.toString());
				}
				catch(JSONException e)
				{
					SSLog.e(TAG, "", e);
				}
								
				// Only errcode -101 maps to ERROR_PURCHASE_CANCEL, and it drops errmsg; every
				// other code becomes ERROR_ETC with errmsg.
				boolean isUserCancel = "-101".equals(errcode);
				setRequestResult(isUserCancel ? ResultType.ERROR_PURCHASE_CANCEL : ResultType.ERROR_ETC, isUserCancel ? null : errmsg);
				onProcessComplete();					
			}					
		});
	}
	
	@Override
	public void restoreOne(String store_item_id) 
	{
		// Always throws; restores go through restoreAll.
		throw new IllegalStateException("Deprecated");
	}
	
	@Override
	public void restoreAll() 
	{
		// The progress bar is shown before the request is sent; the outcome is reported through
		// onProcessComplete, as in purchase.
		PurchaseManager.inst().showProgressBar(StringTable.MSG_check_bought_history);
		
		mFinishedMainRequest = false;
		// Built by CommandBuilder rather than ParamsBuilder, and sent with sendCommandRequest
		// instead of sendPaymentRequest.
		String command = mCommandBuilder.requestPurchaseHistory(PurchaseManager.StoreConfig.SKTAppID);

		mPlugin.sendCommandRequest(command, new IapPlugin.RequestCallback() 
		{			
			@Override
			public void onResponse(IapResponse data) 
			{
				if (data != null && data.getContentLength() > 0) 
				{
					Response response = ConverterFactory.getConverter().fromJson(data.getContentToString());
					
					if( response == null )
					{
						SSLog.e(TAG, "onResponse() invalid response data");	
						setRequestResult(ResultType.ERROR_ETC, null);
						onProcessComplete();
					}
					else
					{					
						StringBuffer sb = new StringBuffer();
						sb.append("onResponse() \n");
						sb.append("From:" + data.getContentToString()).append("\n");
						sb.append("To:" + response.toString());
						SSLog.i(TAG, sb.toString());
						
						//구매한 상품이 없는 경우 3001 코드
						//데이타가 없는 경우 3002코드
						//메시지가 없는 경우 3003코드
						if (response.result.code.equals("3001") || response.result.code.equals("3002") || response.result.code.equals("3003"))
						{
							// Codes 3001, 3002 and 3003 count as a successful check that found
							// nothing bought, not as an error.
							setRequestResult(ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM, null);
							onProcessComplete();
						}
						else if( response.result.code.equals("0000") == false ) 
						{
							SSLog.e(TAG, "Failed to request to purchaseHistory");
							
							setRequestResult(ResultType.ERROR_ETC, response.result.message);
							onProcessComplete();
						}
						else
						{						
							// Collects the ids of items accepted as bought; its size alone picks
							// SUCCESS or SUCCESS_BUT_NO_PURCHASED_ITEM.
							ArrayList<String> arrStoreItemIds = new ArrayList<String>();
							
							// When count is 0 the product list is not read at all.
							if(response.result.count > 0)
							{
								for(Response.Product item : response.result.product )
								{
									SSLog.d(TAG, "  - " + item.id + " " + item.kind + " " + item.status + " " + item.name + " " + item.startDate + " " + item.endDate);
									
									//상태 정보가 없거나 구매완료(PH00) 상태인 아이템만 구매한 것으로 처리한다.
									if( (item.status == null) 
										|| (item.status.code == null)
										|| ("PH00".equalsIgnoreCase(item.status.code)) )
									{
										// Reached when status or its code is null, or when the
										// code is PH00 in any letter case; items with other codes
										// are neither counted nor written to mDB.
										arrStoreItemIds.add(item.id);

										// Unlike purchase, an empty endDate string is still parsed
										// here; the resulting parse error is logged and MAX_DATE
										// is kept.
										Date itemDate = DBForSktAndOz.MAX_DATE;
										if( item.endDate != null )
										{
											try
											{
												itemDate = mAuthExpireDateFormat.parse(item.endDate);
											}
											catch(Exception e)
											{
												SSLog.e(TAG, "onItemAuthInfo - parsing error " + item.endDate, e);
											}
										}
											
										// Only items in this response are written; this method
										// touches no other rows in mDB.
										mDB.updatePurchaseItem(item.id, 1, itemDate);
									}
								}
							}
													
							// For example, count 2 with neither status code PH00 leaves the list
							// empty and yields SUCCESS_BUT_NO_PURCHASED_ITEM.
							if( arrStoreItemIds.size() == 0 )
							{
								setRequestResult(ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM, null);
							}
							else
							{
								setRequestResult(ResultType.SUCCESS, null);
							}
							
							onProcessComplete();
						}
					}
				}
				else
				{
					SSLog.e(TAG, "onResponse() response data is null");
					setRequestResult(ResultType.ERROR_ETC, null);
					onProcessComplete();
				}
			}
			
			@Override
			public void onError(String reqid, String errcode, String errmsg) 
			{
				//구매한 상품 내역 불러오기 실패
				SSLog.e(TAG, "onError() " + "identifier:" + reqid + " " + "code:" + errcode + " " + "msg:" + errmsg);	
				
				// Any error on the history request, a user cancel included, becomes ERROR_ETC with
				// errmsg.
				setRequestResult(ResultType.ERROR_ETC, errmsg);
				onProcessComplete();
			}
		});
	}
	
	/** SKTStore 는 이 기능이 필요없음 */
	@Override
	public void consume(Collection<PurchaseManager.UnconsumedPurchasedItem> uncomsumedItems)
	{	
		// Always throws.
		throw new IllegalStateException("Not supported yet");
	}
		
	@Override
	public void close() 
	{
		// finish() leads to onPause with isFinishing true, which exits the plugin and notifies
		// PurchaseManager.
		finish();
	}

	@Override
	public Activity getOwnActivity()
	{
		return this;
	}
	
	@Override
	public void showProgressBar(String text)
	{
		mProgressBar.handleShowProgressBar(this, text);
	}

	@Override
	public void hideProgressBar()
	{
		mProgressBar.handleHideProgressBar();
	}

	@Override
	public boolean isShownProgressBar()
	{
		return mProgressBar.handleIsShownProgressBar();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		SSLog.i(TAG, "onSaveInstanceState");
		
		// Stores the helper's state so handleOnCreate receives it if the activity is recreated.
		mProgressBar.handleOnSaveInstanceState(outState);
	}
	
	/**
	 * Posts the JSON built in purchase to the verification server on the executor passed to
	 * execute, then logs any failure; it never touches mResult.
	 */
	private class ReceiptConfirm extends SSAsyncTask<String, Void, String>
	{				
		final String convertStreamToString(InputStream is) throws IOException
		{
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			// Reads one byte at a time until -1, then decodes the bytes with the platform default
			// charset in toString().
			for(int i = is.read();i != -1;i = is.read())
			{
				bs.write(i);
			}
			return bs.toString();
		}		
		
		protected void onPostExecute(String result) 
		{
			// A null or empty result means no body was read; that case is only logged and sends
			// nothing to the web log.
			if( TextUtils.isEmpty(result) )
			{
				SSLog.e(TAG, "Failed to request to verify receipt.");
			}
			else
			{
				boolean sendLog = false;
				int status = 0;
				String detail = "unknown";
				try
				{
					VerifyReceipt r = ConverterFactory.getConverter().fromJson2VerifyReceipt(result);
					// Success needs both status 0 and detail 0000. Otherwise status and detail go
					// to the web log, and a parse exception sends status -1 with the exception
					// text.
					if( (r.status == 0) && "0000".equals(r.detail))
					{
						SSLog.i(TAG, "Verify receipt success");
					}
					else
					{
						sendLog = true;
						status = r.status;
						detail = r.detail;
					}
				}
				catch(Exception e)
				{
					sendLog = true;
					status = -1;
					detail = e.toString();
				}

				if(sendLog == true)
				{				
					SSLog.e(TAG, "Verify receipt failed " + status + " " + detail);
					//웹로그
					try
					{
						JSONObject jo = new JSONObject();
						jo.put("event", "verify_receipt_fail");
						jo.put("time", SSWebLog.getStringTime());
						jo.put("status", status);
						jo.put("detail", detail);
						SSWebLog.inst().addLog(jo.toString());
					}
					catch(JSONException e)
					{
						SSLog.e(TAG, "", e);
					}
				}
			}
		}

		@Override
		protected String doInBackground(String... params)
		{			
			// 실/상용에서의 서버 url이 다름을 주의한다.
			
			HttpClient client = new DefaultHttpClient(); 
			final String RELEASE_SERVER_URL = "https://iap.tstore.co.kr/digitalsignconfirm.iap";
			final String TESTSERVER_URL = "https://iapdev.tstore.co.kr/digitalsignconfirm.iap";
			// Uses the same TstoreTestMode flag that picks the plugin mode in onCreate, so test
			// purchases are checked against the test server.
			HttpPost httpPostRequest = new HttpPost(!PurchaseManager.StoreConfig.TstoreTestMode ? RELEASE_SERVER_URL : TESTSERVER_URL);
			
			StringEntity se;
			try 
			{
				// On UnsupportedEncodingException the stack trace is printed and the post is sent
				// with no entity.
				se = new StringEntity(params[0],"UTF-8");
				httpPostRequest.setEntity(se);
				httpPostRequest.setHeader("Content-type", "application/json");
			} 
			catch (UnsupportedEncodingException e1)
			{
				e1.printStackTrace();
			}
			
			try 
			{			
				HttpResponse resp = client.execute(httpPostRequest);
				
				// Only HTTP 200 with an entity returns text; any other status, a missing entity or
				// an I/O error falls through to null.
				if(resp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)
				{
					HttpEntity respEntity = resp.getEntity();                
					if (respEntity != null)
					{
						try 
						{
							InputStream ins = respEntity.getContent();                        
							return convertStreamToString(ins);
						}
						catch (IllegalStateException e) 
						{
							e.printStackTrace();
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
						}
						
					}
				}
			}
			catch (ClientProtocolException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			return null;
		}
	}
}
