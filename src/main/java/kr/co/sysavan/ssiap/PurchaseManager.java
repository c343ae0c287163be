/*
 * Coordinates in-app purchases for an Android app across several publishing stores, through one
 * process-wide instance created by initialize. Callers register catalog items and then ask for
 * purchases, restores or consumes. Each request becomes one or more queued steps, handed one at a
 * time to a store activity through the IStoreActivity interface; that activity reports back
 * through onStoreActivityInitializeComplete and onStoreActivityProcessingComplete. Ownership comes
 * from three sources: the store database chosen at construction, items restored from the SS server
 * and kept in SharedPreferences, and items added forcibly. loadPurchasedItemList merges them into
 * the purchased maps. Purchase, restore and consume requests run only on the main thread while no
 * other request is active; otherwise they re-post themselves after 200 ms.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kr.co.sysavan.ssiap.db.DBBase;
import kr.co.sysavan.ssiap.db.DBForAlleh;
import kr.co.sysavan.ssiap.db.DBForAmazon;
import kr.co.sysavan.ssiap.db.DBForGoogle;
import kr.co.sysavan.ssiap.db.DBForGoogleV3;
import kr.co.sysavan.ssiap.db.DBForNStore;
import kr.co.sysavan.ssiap.db.DBForSamsung;
import kr.co.sysavan.ssiap.db.DBForSktAndOz;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager {

	///////////
	// Const //
	///////////
	static final String TAG = "PurchaseManager";
	/**
	 * Placeholders that fillStringFormat replaces with the processing item's name and price before
	 * a message is shown.
	 */
	protected static final String STRING_FORMAT_FIELD_ITEMNAME = "{itemname}";
	protected static final String STRING_FORMAT_FIELD_ITEMPRICE = "{itemprice}";

	/**
	 * Outcome of a finished store step. onStoreActivityProcessingComplete turns every value other
	 * than SUCCESS into a StringTable message, and for a consume only SUCCESS counts as success.
	 */
	public enum ResultType {
		SUCCESS, SUCCESS_BUT_NO_PURCHASED_ITEM, // 처리는 성공하였으나 구매한 상품을 찾지 못하였음.
		ERROR_SYSTEM_ERROR, ERROR_MAINTENANCE, ERROR_TIMEOUT, ERROR_PURCHASE_CANCEL, ERROR_NOT_SUPPORT_ITEM_TYPE, ERROR_ETC, ERROR_PURCHASED_ALREADY, ERROR_NAVER_ACCOUNT_NOT_EXIST, ERROR_NAVER_ACCOUNT_NOT_LOGIN
	}

	/**
	 * Only COUNTABLE_ITEM can be bought again while owned, and getUnconsumedPurchaseItem lists
	 * only its history entries. SS server restores record ownership only for
	 * SINGLE_PERMANENCY_ITEM.
	 */
	public enum StoreItemType {
		SINGLE_PERMANENCY_ITEM, // 아래의 countable item 을 제외한 모든 item, 즉 영구적으로 사용할 수 있는 아이템
		COUNTABLE_ITEM // 구매후 반드시 컨슘해야한다.
	}

	/**
	 * Picks both the database class built in the constructor and the activity class that
	 * startStoreActivity launches. GoogleStore and GoogleStoreV3 take shared database instances
	 * from inst(); every other store builds a new one.
	 */
	public enum PublishingStore {
		SKTStore, OZStore, GoogleStore, SamsungStore, AllehStore, AmazonStore, GoogleStoreV3, NStore
	}

	/**
	 * Kind of queued step. None is the idle state that isProcessing tests, and it is set back only
	 * when the store activity is destroyed.
	 */
	protected enum RequestType {
		None, Purchase, RestoreOne, RestoreAllFromMarket, RestoreAllFromSSServer, Consume
	}

	/**
	 * Callback surface of the running store activity, set through setCurrentIStoreActivity. While
	 * it is null, the progress calls and the result dialog here do nothing, and startStoreActivity
	 * launches a new activity instead of reusing one.
	 */
	protected interface IStoreActivity {
		void close();

		void consume(Collection<UnconsumedPurchasedItem> items);

		Activity getOwnActivity();

		void hideProgressBar();

		boolean isShownProgressBar();

		void purchase(ProcessingStoreItem item, JSONObject etcData);

		void restoreAll();

		void restoreOne(String store_item_id);

		void showProgressBar(String message);
	}

	/**
	 * Catalog entry registered by the app. store_item_id keys the main map, and item_uid,
	 * upper-cased, keys the lookup used for SS server uids. package_item_uids lets one store item
	 * grant several uids, and the _from_store fields are filled from queried store data.
	 */
	public static class StoreItem {

		public final String store_item_id;
		public final String item_uid;
		public final String item_name;
		public final String item_price;
		public final StoreItemType item_type;
		public ArrayList<String> package_item_uids; // 패키지 아이템일경우 이 배열에 포함된 uid들이 들어간다.
		public String item_name_from_store = ""; // 상점의 아이템명
		public String item_price_from_store = ""; // 상점의 아이템 가격 문자열

		public StoreItem(String storeItemID, String itemUID, String itemName, String itemPrice, StoreItemType itemType) {
			package_item_uids = new ArrayList<String>();
			store_item_id = storeItemID;
			item_uid = itemUID;
			item_name = itemName;
			item_price = itemPrice;
			item_type = itemType;
		}

	}

	/**
	 * Ownership record keyed by store_item_id. loadPurchasedItemList keeps only records whose
	 * expired_date is after the current time; restored and forced records use DBBase.MAX_DATE with
	 * quantity 1.
	 */
	public static class PurchasedStoreItem {
		public String store_item_id;
		public int item_quantity;
		public Date expired_date;

		public PurchasedStoreItem(String storeItemId, int quantity, Date expiredDate) {
			store_item_id = storeItemId;
			item_quantity = quantity;
			expired_date = expiredDate;
		}
	}

	/**
	 * Transaction row from the database history, with the developer payload string whose etcdata
	 * field the static helpers read and write.
	 */
	public static class PurchasedHistoryItem {
		public String transaction_id;
		public String store_item_id;
		public String payload_data;

		public PurchasedHistoryItem(String transactionId, String storeItemId, String payloadData) {
			transaction_id = transactionId;
			store_item_id = storeItemId;
			payload_data = payloadData;
		}
	}

	/**
	 * Copy of a registered item for the request in progress, with both transaction fields starting
	 * null. Only the five constructor fields are passed, so package_item_uids and the
	 * store-supplied name and price start empty in the copy.
	 */
	public static class ProcessingStoreItem extends StoreItem {
		public String transaction_id;
		public String developer_payload;

		public ProcessingStoreItem(StoreItem base) {
			super(base.store_item_id, base.item_uid, base.item_name, base.item_price, base.item_type);
			transaction_id = null;
			developer_payload = null;
		}
	}

	///////////////
	// UI 텍스트 //
	///////////////
	public static class StringTable {
		/**
		 * initializeStringTable loads each message from resources only while it is still null, so
		 * an app can set its own text before initialize.
		 */
		public static String MSG_check_bought_history = null;
		public static String MSG_processing_purchase = null;
		public static String MSG_complete_purchase = null;
		public static String MSG_canceled_purchase = null;
		public static String MSG_already_purchased = null;
		public static String MSG_succ_restore = null;
		public static String MSG_fail_restore = null;
		public static String MSG_fail_network = null;
		public static String MSG_fail_maintenance = null;
		public static String MSG_fail_etc = null;
		public static String MSG_confirm_purchase = null;
		public static String MSG_not_support_item_type = null;
		public static String MSG_processing_consume = null;
		public static String MSG_naver_account_not_exist = null;
		public static String MSG_naver_account_not_login = null;
	}

	//////////////////
	// 환경 구성 값 //
	//////////////////
	public static class StoreConfig {

		@Deprecated
		public static final String GoogleVendorPublicKey_SmartBooks = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
		@Deprecated
		public static final String GoogleVendorPublicKey_Sysavan = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
		@Deprecated
		public static final String GoogleVendorPublicKey_SysavanAdult = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
		/**
		 * These values are read when requests are built and handled, so each must be set before
		 * the call that uses it.
		 */
		public static String SKTAppID = null;
		public static String OZAppID = null;
		public static String SamsungGroupID = null; // 삼성 인앱 결제 SDK에서 필요
		public static String AllehAppID = null;
		public static String NStoreID = null;
		public static String SSAPI_PURCHASE_KEY = "nstore_purchase_list";
		public static boolean TryRestoreWhenFirstPurchase = true; // 구매 처리 하려는데 아직 보유 상품 복원이 된 적이 없다면 자동으로 복원 로직을 선행 한다.

		// Debug
		public static boolean TstoreTestMode = false;
		public static boolean SamsungTestMode = false; // 삼성 인앱 결제 테스트 여부
		public static boolean AmazonTestMode = false; // 아마존앱스토어 일때 테스트 여부
		public static boolean SamsungUsePurchaseVerify = false; // 삼성앱 결제 response를 검증 할것인지.
		public static boolean NStoreTestMode = false;
		/**
		 * Read by the constructor, which then always uses DBForAlleh, and by startStoreActivity,
		 * which then launches TestStore; set it before initialize so both agree.
		 */
		public static boolean TestAlwasySuccessMode = false;
		public static String GoogleVendorPublicKey = null;
		/**
		 * When false, the purchase step goes straight to the store without the Yes/No dialog.
		 */
		public static boolean ConfirmBeforePurchase = true; // 구매 확인창 여부 default true
		/**
		 * When true, hasRestoreAllHistory also requires the SS server flag. Each full restore also
		 * queues one SS server step per id in AppIdsForRestoreFromSSServer, ahead of the market
		 * step.
		 */
		public static boolean RestoreFromSSServer = false; // SS의 서버를 이용해서 보유 아이템을 복원한다.

		/**
		 * 구매를 처리하기전에 셋팅해야한다.<br>
		 * SS 서버로부터 복원할 애플리케이션 ID들을 말한다. 서버에 저장된 uid 와 등록된 상품의 item_uid 가
		 * 일치해야 복원된다.
		 **/
		public final static HashSet<String> AppIdsForRestoreFromSSServer = new HashSet<String>();
	}

	/**
	 * SharedPreferences file and keys. They hold two boolean flags for finished restores and the
	 * JSON array of SS server items written by saveRestoreItemsOfSSServer.
	 */
	protected static final String DB_NAME = "ssiap";
	protected static final String DB_FIELD_RESTORE_FROM_MARKET_HISTORY = "restoreHistory";
	protected static final String DB_FIELD_RESTORE_FROM_SSSERVER_HISTORY = "restoreFromSSServerHistory";
	protected static final String DB_FIELD_PURCHASED_LIST = "purchasedList";
	protected static final String DB_FIELD_RESTORE_ITEMS_OF_SSSERVER = "restoreItemsFromSSServer";

	//////////////
	// Instance //
	//////////////
	private static PurchaseManager gInstance = null;
	/**
	 * Registered items by store_item_id; registering the same id again replaces the earlier entry.
	 */
	private HashMap<String, StoreItem> mStoreItemId2StoreItem = new HashMap<String, StoreItem>();
	/**
	 * The same items keyed by item_uid upper-cased in the default locale. SS server uids are
	 * upper-cased the same way before lookup.
	 */
	private HashMap<String, StoreItem> mItemUppercaseUID2StoreItem = new HashMap<String, PurchaseManager.StoreItem>();
	/**
	 * Item of the current or last purchase or single restore. fillStringFormat reads it, so later
	 * messages still use its name and price.
	 */
	private ProcessingStoreItem mProcessingStoreItem = null;
	/**
	 * Items given to the store activity for a consume; the consume listener receives them as the
	 * unsuccessful list and mCompletedConsumedItems as the successful one.
	 */
	Collection<UnconsumedPurchasedItem> mProcessingUnconsumedItems = null;
	Collection<UnconsumedPurchasedItem> mCompletedConsumedItems = null;
	private JSONObject mPurchasingEtcData = null;
	private JSONObject mProcessingExtraOutputData = null; // 주의! dev용으로만 세팅하도록 할것.
	/**
	 * Weak reference, so the manager does not keep the caller's activity alive. startStoreActivity
	 * needs it to still hold an activity whenever it must launch one.
	 */
	private WeakReference<Activity> mAct = new WeakReference<Activity>(null);
	private IStoreActivity mIStoreActivity = null;
	/**
	 * Ownership views. mRealPurchasedItemInfos merges SS server and database records with no
	 * expiry filter. mForcedPurchasedItemInfos holds entries added by the forcible methods.
	 * mPurchasedItemInfos is their union, keeping only unexpired records.
	 */
	private HashMap<String, PurchasedStoreItem> mPurchasedItemInfos = new HashMap<String, PurchasedStoreItem>();
	private HashMap<String, PurchasedStoreItem> mForcedPurchasedItemInfos = new HashMap<String, PurchasedStoreItem>();
	private HashMap<String, PurchasedStoreItem> mRealPurchasedItemInfos = new HashMap<String, PurchasedStoreItem>();
	private HashSet<String> mPurchasedItemUIDs = new HashSet<String>(); // 내부 사용용
																		// mPurchasedItemInfos 를 mStoreItemId2StoreItem 으로 매핑시킨 uid 집합
	private Handler mHandler = null;
	/**
	 * Set by startStoreActivity and reset to None only by onStoreActivityDestory.
	 * mCurrentRequestParam carries the app id of an SS server step.
	 */
	private RequestType mCurrentRequestType = RequestType.None;
	private Object mCurrentRequestParam = null;
	/**
	 * Makes onStoreActivityInitializeComplete dispatch each started step once; it is cleared for
	 * every new step.
	 */
	private boolean mStoreActivityInitialized = false;
	private Application mApp = null;
	private PublishingStore mPublishingStore = null;
	private DBBase mDB = null;
	private OnCompleteStoreProcessListener mOnCompleteStoreProcessListener = null;
	private OnCompleteConsumeItemListener mOnCompleteConsumeItemListener = null;
	/**
	 * Pending steps in order; startStoreActivity takes from the front. Example: a purchase with no
	 * restore history, RestoreFromSSServer on and one app id a gives [RestoreAllFromSSServer a,
	 * RestoreAllFromMarket, Purchase].
	 */
	private ArrayList<Pair<RequestType, Object>> mQueueRequest = new ArrayList<Pair<RequestType, Object>>();
	/**
	 * SS server items for all configured app ids, persisted in SharedPreferences.
	 */
	private HashSet<RestoredItemFromSSServer> mRestoredItemsFromSSServer = new HashSet<PurchaseManager.RestoredItemFromSSServer>();
	/**
	 * Names and prices from successful store queries, kept so that items registered later still
	 * receive them.
	 */
	private HashMap<String, StoreItemInfoFromStore> mStoreItemId2StoreItemInfoFromStore = new HashMap<String, PurchaseManager.StoreItemInfoFromStore>();
	private IOnInvalidatePurchasedItemList mOnInvalidatePurchasedItemListListener = null;

	/**
	 * Passed as the dialog callback, so dismissing the result dialog also closes the store
	 * activity.
	 */
	final Runnable mCloseActivityRunnable = new Runnable() {
		@Override
		public void run() {
			closeStoreActivity();
		}
	};

	/**
	 * Returns null until initialize has run.
	 */
	public static PurchaseManager inst() {
		return gInstance;
	}

	/**
	 * Only the first call builds the instance; later calls skip construction but still run the
	 * NStore check below. loadRestoreItemsOfSSServer runs after gInstance is assigned because it
	 * reads gInstance.mApp.
	 */
	public static void initialize(Application app, PublishingStore storeType) {
		if (gInstance == null) {
			gInstance = new PurchaseManager(app, storeType);
			initializeStringTable(app);
			gInstance.loadRestoreItemsOfSSServer();
		}

		// For NStore, with server restore on and the network available, initNaverMemberInfo runs.
		// SS server login then starts in SYNC mode only when that call returns true and restore
		// history exists.
		if (storeType == PublishingStore.NStore) {
			SSServerNStorePurchaseListAPI.setApplication(app);
			if (SSServerNStorePurchaseListAPI.RESTORE_FROM_SSSERVER) {
				// 네이버 계정 정보 확인 후 SS 서버에 로그인
				if (SSServerNStorePurchaseListAPI.isNetworkAvailable()) {
					if (SSServerNStorePurchaseListAPI.isExistNaverInfo() == false) {
						if (SSServerNStorePurchaseListAPI.initNaverMemberInfo() == true && gInstance.hasRestoreAllHistory()) {
							SSServerNStorePurchaseListAPI.PROCESS_TYPE = SSServerNStorePurchaseListAPI.ProcessType.SYNC;
							SSServerNStorePurchaseListAPI.loginToSSServer();
						}
					} else {
						if (SSServerNStorePurchaseListAPI.initNaverMemberInfo() == true && gInstance.hasRestoreAllHistory()) {
							SSServerNStorePurchaseListAPI.PROCESS_TYPE = SSServerNStorePurchaseListAPI.ProcessType.SYNC;
							SSServerNStorePurchaseListAPI.loginToSSServer();
						}
					}
				}
			}
		}
	}

	/**
	 * Fills only null entries, so texts set by the app before initialize are kept.
	 */
	private static void initializeStringTable(Application app) {
		if (StringTable.MSG_check_bought_history == null)
			StringTable.MSG_check_bought_history = app.getString(R.string.ssiap_check_bought_history);

		if (StringTable.MSG_processing_purchase == null)
			StringTable.MSG_processing_purchase = app.getString(R.string.ssiap_processing_purchase);

		if (StringTable.MSG_complete_purchase == null)
			StringTable.MSG_complete_purchase = app.getString(R.string.ssiap_complete_purchase);

		if (StringTable.MSG_canceled_purchase == null) {
			StringTable.MSG_canceled_purchase = app.getString(R.string.ssiap_canceled_purchase);
		}

		if (StringTable.MSG_already_purchased == null) {
			StringTable.MSG_already_purchased = app.getString(R.string.ssiap_already_purchased);
		}

		if (StringTable.MSG_succ_restore == null) {
			StringTable.MSG_succ_restore = app.getString(R.string.ssiap_succ_restore);
		}

		if (StringTable.MSG_fail_restore == null) {
			StringTable.MSG_fail_restore = app.getString(R.string.ssiap_fail_restore);
		}

		if (StringTable.MSG_fail_network == null) {
			StringTable.MSG_fail_network = app.getString(R.string.ssiap_fail_network);
		}

		if (StringTable.MSG_fail_maintenance == null) {
			StringTable.MSG_fail_maintenance = app.getString(R.string.ssiap_fail_maintenance);
		}

		if (StringTable.MSG_fail_etc == null) {
			StringTable.MSG_fail_etc = app.getString(R.string.ssiap_fail_etc);
		}

		if (StringTable.MSG_confirm_purchase == null) {
			StringTable.MSG_confirm_purchase = app.getString(R.string.ssiap_confirm_purchase);
		}

		if (StringTable.MSG_not_support_item_type == null) {
			StringTable.MSG_not_support_item_type = app.getString(R.string.ssiap_fail_not_support_item_type);
		}

		if (StringTable.MSG_processing_consume == null) {
			StringTable.MSG_processing_consume = app.getString(R.string.ssiap_processing_consume);
		}

		if (StringTable.MSG_naver_account_not_exist == null) {
			StringTable.MSG_naver_account_not_exist = app.getString(R.string.ssiap_naver_account_not_exist);
		}

		if (StringTable.MSG_naver_account_not_login == null) {
			StringTable.MSG_naver_account_not_login = app.getString(R.string.ssiap_naver_account_not_login);
		}
	}

	/**
	 * Clears the activity reference and closes the database. gInstance stays set, so inst() still
	 * returns this instance and a later initialize does not build a new one.
	 */
	public static void deinitialize() {
		if (gInstance != null)
			gInstance.close();
	}

	/**
	 * Parses the payload as a JSON object and returns its etcdata object. It returns null for a
	 * null payload, invalid JSON or a missing etcdata key, logging the parse error.
	 */
	public static JSONObject getEtcDataFromDeveloperPayload(String developer_payload) {
		JSONObject ret = null;

		if (developer_payload != null) {
			try {
				JSONObject jfields = new JSONObject(developer_payload);
				ret = jfields.getJSONObject("etcdata");
			} catch (Exception e) {
				SSLog.e(TAG, "getEtcData - parsing error", e);
			}
		}

		return ret;
	}

	/**
	 * Puts etcData under etcdata and returns the re-serialised payload. A null payload comes back
	 * as null, and a payload that fails to parse comes back unchanged. Example: {"a":1} with
	 * etcData {"x":2} gives an object holding both a and etcdata.
	 */
	public static String setEtcDataToDeveloperPayload(String developer_payload, JSONObject etcData) {
		if (developer_payload != null) {
			try {
				JSONObject jfields = new JSONObject(developer_payload);
				jfields.put("etcdata", etcData);
				developer_payload = jfields.toString();
			} catch (Exception e) {
				SSLog.e(TAG, "setEtcDataToDeveloperPayload - parsing error", e);
			}
		}

		return developer_payload;
	}

	/**
	 * Picks the database for the store, with test mode always using DBForAlleh, then loads
	 * ownership. At this point no items are registered and the SS server set is still empty, so SS
	 * server items loaded afterwards by initialize count only from the next loadPurchasedItemList
	 * call.
	 */
	private PurchaseManager(Application app, PublishingStore publishingStore) {
		mApp = app;
		mPublishingStore = publishingStore;
		mHandler = new Handler(Looper.getMainLooper());

		if (StoreConfig.TestAlwasySuccessMode) {
			mDB = new DBForAlleh(mApp);
		} else {
			switch (publishingStore) {
			case SKTStore:
			case OZStore:
				mDB = new DBForSktAndOz(mApp);
				break;
			case GoogleStore:
				mDB = DBForGoogle.inst(mApp);
				break;
			case SamsungStore:
				mDB = new DBForSamsung(mApp);
				break;
			case AllehStore:
				mDB = new DBForAlleh(mApp);
				break;
			case AmazonStore:
				mDB = new DBForAmazon(mApp);
				break;
			case GoogleStoreV3:
				mDB = DBForGoogleV3.inst(mApp);
				break;
			case NStore:
				mDB = new DBForNStore(mApp);
				break;
			}
		}

		loadPurchasedItemList();
	}

	public PublishingStore getPublishingStore() {
		return mPublishingStore;
	}

	private void close() {
		mAct.clear();

		if (mDB != null)
			mDB.close();
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	public DBBase getDatabase() {
		return mDB;
	}

	/**
	 * True when the market restore flag is set and, if RestoreFromSSServer is on, the SS server
	 * flag is set too. purchaseItem queues a full restore first when this is false.
	 */
	public boolean hasRestoreAllHistory() {
		boolean ret = hasRestoreFromMarketHistory();

		if (StoreConfig.RestoreFromSSServer) {
			ret &= hasRestoreFromSSServerHistory();
		}

		return ret;
	}

	/**
	 * Both flags are read through gInstance, so these methods need initialize to have run.
	 */
	public boolean hasRestoreFromMarketHistory() {
		SharedPreferences pref = gInstance.mApp.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);

		return pref.getBoolean(DB_FIELD_RESTORE_FROM_MARKET_HISTORY, false);
	}

	public boolean hasRestoreFromSSServerHistory() {
		SharedPreferences pref = gInstance.mApp.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);

		return pref.getBoolean(DB_FIELD_RESTORE_FROM_SSSERVER_HISTORY, false);
	}

	/**
	 * Always throws; callers must set the market flag and, if used, the SS server flag separately.
	 */
	@Deprecated
	public void markRestoreAllHistoryFlag(boolean bCheck) {
		// markRestoreFromMarketHistoryFlag 와 markRestoreFromSSServerHistoryFlag 를 조합해서 사용한다.
		throw new IllegalStateException("기존과 동일하게 하려면 markRestoreFromMarketHistoryFlag 를 사용해 주세요. 만약 restoreFromSSServer를 쓴다면 markRestoreFromSSServer도 사용해주세요.");
	}

	/**
	 * commit writes synchronously, so the flag is stored before the next queued step starts.
	 */
	public void markRestoreFromMarketHistoryFlag(boolean bCheck) {
		SharedPreferences pref = gInstance.mApp.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
		Editor edit = pref.edit();

		edit.putBoolean(DB_FIELD_RESTORE_FROM_MARKET_HISTORY, bCheck);
		edit.commit();
	}

	public void markRestoreFromSSServerHistoryFlag(boolean bCheck) {
		SharedPreferences pref = gInstance.mApp.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
		Editor edit = pref.edit();

		edit.putBoolean(DB_FIELD_RESTORE_FROM_SSSERVER_HISTORY, bCheck);
		edit.commit();
	}

	/**
	 * Writes each SS server item as an object with appid and stored_uid. The mapping fields are
	 * not saved because loadPurchasedItemList recomputes them from registered items. An item that
	 * fails to serialise is logged and left out.
	 */
	private void saveRestoreItemsOfSSServer() {
		SharedPreferences pref = gInstance.mApp.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
		Editor edit = pref.edit();

		JSONArray jarr = new JSONArray();
		for (RestoredItemFromSSServer item : mRestoredItemsFromSSServer)
		{
			JSONObject obj = new JSONObject();
			try {
				obj.put("appid", item.appid);
				obj.put("stored_uid", item.storedUID);
				jarr.put(obj);
			} catch (JSONException e) {
				Log.e(TAG, "", e);
			}
		}

		edit.putString(DB_FIELD_RESTORE_ITEMS_OF_SSSERVER, jarr.toString());
		edit.commit();
	}

	/**
	 * Rebuilds the set from the stored array, defaulting to an empty array. On a parse error, the
	 * items read before it are kept.
	 */
	private void loadRestoreItemsOfSSServer() {
		mRestoredItemsFromSSServer.clear();

		SharedPreferences pref = gInstance.mApp.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);

		String arrTxt = pref.getString(DB_FIELD_RESTORE_ITEMS_OF_SSSERVER, "[]");
		try {
			JSONArray jarr = new JSONArray(arrTxt);
			for (int i = 0; i < jarr.length(); i++)
			{
				RestoredItemFromSSServer item = new RestoredItemFromSSServer();
				JSONObject obj = jarr.getJSONObject(i);

				item.appid = obj.getString("appid");
				item.storedUID = obj.getString("stored_uid");
				mRestoredItemsFromSSServer.add(item);
			}
		} catch (JSONException e) {
			Log.e(TAG, "", e);
		}
	}

	protected void setCurrentIStoreActivity(IStoreActivity ifunc) {
		mIStoreActivity = ifunc;
	}

	public void setOnInvalidatePurchasedItemListListener(IOnInvalidatePurchasedItemList listener) {
		mOnInvalidatePurchasedItemListListener = listener;
	}

	/**
	 * Placeholders are filled before display; without a store activity the message is dropped.
	 */
	protected void showProgressBar(String message) {
		String s = fillStringFormat(message);
		if (mIStoreActivity != null)
			mIStoreActivity.showProgressBar(s);
	}

	protected boolean isShownProgressBar() {
		if (mIStoreActivity != null)
			return mIStoreActivity.isShownProgressBar();

		return false;
	}

	protected void hideProgressBar() {
		if (mIStoreActivity != null)
			mIStoreActivity.hideProgressBar();
	}

	/**
	 * Both the positive button and cancelling run afterRun, so either way of leaving closes the
	 * store activity when mCloseActivityRunnable is passed. With no store activity, neither the
	 * dialog nor afterRun runs.
	 */
	public void showConfirmAlertDlg(String message, final Runnable afterRun) {
		String s = fillStringFormat(message);

		if (mIStoreActivity != null) {
			final Activity act = mIStoreActivity.getOwnActivity();
			new AlertDialog.Builder(act).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (afterRun != null)
						afterRun.run();
				}
			}).setTitle(act.getString(R.string.ssiap_popup_title_confirm)).setMessage(s).setPositiveButton(act.getString(R.string.ssiap_btn_confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (afterRun != null)
						afterRun.run();
				}
			}).show();
		}
	}

	/**
	 * The uid set is refreshed afterwards, so purchased store ids no longer map to any uid.
	 */
	public void clearRegisteredStoreItems() {
		mStoreItemId2StoreItem.clear();
		mItemUppercaseUID2StoreItem.clear();
		refreshPurchasedItemMapping();
	}

	/**
	 * Ignores null items and empty ids; item_uid must be non-null for the upper-case key. Store
	 * name and price cached by an earlier query are copied in first. The uid set is rebuilt so
	 * that an item registered after ownership was loaded is reported as owned at once.
	 */
	public void registerStoreItem(StoreItem sitem) {
		if (sitem == null || sitem.store_item_id == null || sitem.store_item_id.equals("")) {
			return;
		}

		StoreItemInfoFromStore info = mStoreItemId2StoreItemInfoFromStore.get(sitem.store_item_id);
		if (info != null) {
			sitem.item_name_from_store = info.itemName;
			sitem.item_price_from_store = info.itemPrice;
		}
		mStoreItemId2StoreItem.put(sitem.store_item_id, sitem);
		mItemUppercaseUID2StoreItem.put(sitem.item_uid.toUpperCase(Locale.getDefault()), sitem);
		SSLog.d(TAG, "Register store_item_id: " + sitem.store_item_id + " uid: " + sitem.item_uid + " name: " + sitem.item_name + " price: " + sitem.item_price + " type: " + sitem.item_type);
		for (int k = 0; k < sitem.package_item_uids.size(); k++) {
			SSLog.d(TAG, "   - item_uid: " + sitem.package_item_uids.get(k));
		}

		refreshPurchasedItemMapping();
	}

	/**
	 * Works like the single-item version, but cached store names and prices are not copied, and
	 * the uid set is refreshed once after the whole batch.
	 */
	public void registerStoreItem(Collection<StoreItem> sitems) {
		for (StoreItem sitem : sitems) {
			if (sitem == null || sitem.store_item_id == null || sitem.store_item_id.equals("")) {
				continue;
			}

			mStoreItemId2StoreItem.put(sitem.store_item_id, sitem);
			mItemUppercaseUID2StoreItem.put(sitem.item_uid.toUpperCase(Locale.getDefault()), sitem);
			SSLog.d(TAG, "Register store_item_id: " + sitem.store_item_id + " item_uid: " + sitem.item_uid);
			for (int k = 0; k < sitem.package_item_uids.size(); k++) {
				SSLog.d(TAG, "   - item_uid: " + sitem.package_item_uids.get(k));
			}
		}

		refreshPurchasedItemMapping();
	}

	public StoreItem getStoreItem(String store_item_id) {
		return mStoreItemId2StoreItem.get(store_item_id);
	}

	/**
	 * Owned if the id has an unexpired record, or its own uid is owned through another purchased
	 * item, or every uid in its package list is owned. Example: package uids A and B, both bought
	 * as separate items, gives subcount 2 equal to size 2, so true. Only A bought gives false, and
	 * an empty package list gives false. An id without a record must be registered, since its item
	 * is read.
	 */
	public boolean isPurchasedItemByStoreItemID(String store_item_id) {
		boolean ret = mPurchasedItemInfos.containsKey(store_item_id);
		if (!ret) {
			StoreItem item = mStoreItemId2StoreItem.get(store_item_id);
			if (isPurchasedItemByItemUID(item.item_uid)) {
				ret = true;
			} else {
				int subcount = 0;
				for (String item_uid : item.package_item_uids) {
					if (isPurchasedItemByItemUID(item_uid))
						subcount++;
				}

				if (subcount > 0 && subcount == item.package_item_uids.size()) {
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * Exact, case-sensitive lookup in the set built by refreshPurchasedItemMapping.
	 */
	public boolean isPurchasedItemByItemUID(String item_uid) {
		return mPurchasedItemUIDs.contains(item_uid);
	}

	/**
	 * Returns copies, so callers cannot change the internal sets.
	 */
	public Set<String> getPurchasedItemUIDs() {
		return new HashSet<String>(mPurchasedItemUIDs);
	}

	public Set<String> getPurchasedStoreItemIds() {
		return new HashSet<String>(mPurchasedItemInfos.keySet());
	}

	public Set<PurchasedStoreItem> getPurchasedStoreItemInfos() {
		return new HashSet<PurchasedStoreItem>(mPurchasedItemInfos.values());
	}

	@Deprecated
	public Collection<PurchasedHistoryItem> getPurchasedHistoryItemList() {
		return mDB.getPurchasedHistoryList();
	}

	/**
	 * Unlike getPurchasedStoreItemIds, this leaves out ids present only as forced entries and
	 * keeps expired records.
	 */
	public Set<String> getRealPurchasedStoreItemIds() {
		return new HashSet<String>(mRealPurchasedItemInfos.keySet());
	}

	/* SS 서버 복원 목록, DB, 강제 추가 목록으로부터 만료되지 않은 구매 목록을 만든다 */
	protected void loadPurchasedItemList() {
		// Both derived maps are rebuilt from scratch on each call. The forced map is left as is,
		// so forced entries survive every reload.
		mPurchasedItemInfos.clear();
		mRealPurchasedItemInfos.clear();

		Collection<PurchasedStoreItem> dbItemList = mDB.getPurchasedItemList();

		// SS server uids that are not registered are skipped with a log and count once they are
		// registered. The first successful lookup caches the mapped uid and store id on the item.
		// Only permanent items become ownership records.
		for (RestoredItemFromSSServer item : mRestoredItemsFromSSServer)
		{
			String upperStoredUID = item.storedUID.toUpperCase(Locale.getDefault());
			StoreItem sitem = mItemUppercaseUID2StoreItem.get(upperStoredUID);
			if (sitem == null)
			{
				Log.e(TAG, "storedUID : " + upperStoredUID + " is not registered.");
				continue;
			}

			if (item.mappingUID == null)
			{
				item.mappingUID = sitem.item_uid;
				item.mappingStoreItemID = sitem.store_item_id;
			}

			if (sitem.item_type == StoreItemType.SINGLE_PERMANENCY_ITEM)
			{
				PurchasedStoreItem psitem = new PurchasedStoreItem(item.mappingStoreItemID, 1, DBBase.MAX_DATE);
				mRealPurchasedItemInfos.put(psitem.store_item_id, psitem);
			}
		}

		// Database records are put after SS server ones, so a database record with the same store
		// id replaces the restored one.
		for (PurchasedStoreItem item : dbItemList) {
			mRealPurchasedItemInfos.put(item.store_item_id, item);
		}

		// Forced entries are put last and win over real records with the same id.
		HashMap<String, PurchasedStoreItem> itemList = new HashMap<String, PurchasedStoreItem>();
		itemList.putAll(mRealPurchasedItemInfos);
		itemList.putAll(mForcedPurchasedItemInfos);

		// Expiry is checked once against the time of this call; a record whose expired_date equals
		// that time is left out.
		Date current = new Date();
		for (PurchasedStoreItem item : itemList.values()) {
			if (item.expired_date.after(current)) {
				mPurchasedItemInfos.put(item.store_item_id, item);
			}
		}

		// The uid set is updated before the listener hears, so the listener can query ownership
		// directly.
		refreshPurchasedItemMapping();

		if (mOnInvalidatePurchasedItemListListener != null)
			mOnInvalidatePurchasedItemListListener.onInvalidatePurchasedItemList();
	}

	/**
	 * Builds the uid set from unexpired purchased ids. Each registered item adds its own uid and
	 * all of its package uids; purchased ids that are not registered add nothing.
	 */
	protected void refreshPurchasedItemMapping() {
		mPurchasedItemUIDs.clear();
		for (String store_item_id : getPurchasedStoreItemIds()) {
			// 구매된 store_item_id에 따라 계산해서 채움
			StoreItem sitem = mStoreItemId2StoreItem.get(store_item_id);
			if (sitem != null) {
				if (sitem.item_uid != null)
					mPurchasedItemUIDs.add(sitem.item_uid);
				mPurchasedItemUIDs.addAll(sitem.package_item_uids);
			}
		}
	}

	protected boolean isProcessing() {
		return mCurrentRequestType != RequestType.None;
	}

	protected RequestType getCurrentRequestType() {
		return mCurrentRequestType;
	}

	/**
	 * The queue must not be empty. Takes the first step, makes it current and clears the
	 * initialized flag. A registered store activity receives the step directly. Otherwise the
	 * activity for the store is started from mAct with no transition animation, and dispatch waits
	 * for onStoreActivityInitializeComplete.
	 */
	protected void startStoreActivity() {
		Pair<RequestType, Object> rtype = mQueueRequest.get(0);

		mQueueRequest.remove(0);

		Intent intent = null;

		if (StoreConfig.TestAlwasySuccessMode) {
			intent = new Intent(mAct.get(), TestStore.class);
		} else {
			switch (mPublishingStore) {
			case SKTStore:
				intent = new Intent(mAct.get(), SKTStore.class);
				break;
			case OZStore:
				intent = new Intent(mAct.get(), OZStore.class);
				break;
			case GoogleStore:
				intent = new Intent(mAct.get(), GoogleStore.class);
				break;
			case SamsungStore:
				intent = new Intent(mAct.get(), SamsungStore.class);
				break;
			case AllehStore:
				intent = new Intent(mAct.get(), AllehStore.class);
				break;
			case AmazonStore:
				intent = new Intent(mAct.get(), AmazonStore.class);
				break;
			case GoogleStoreV3:
				intent = new Intent(mAct.get(), GoogleStoreV3.class);
				break;
			case NStore:
				intent = new Intent(mAct.get(), NStore.class);
				break;
			}
		}

		// Type and parameter are set before dispatch because onStoreActivityInitializeComplete and
		// the completion handler read them.
		mCurrentRequestType = rtype.first;
		mCurrentRequestParam = rtype.second;

		mStoreActivityInitialized = false;

		if (mIStoreActivity != null) // 일단은 기존 엑티비티가 있는지 부터 확인
		{
			onStoreActivityInitializeComplete();
		} else {
			mAct.get().startActivity(intent);
			mAct.get().overridePendingTransition(0, 0);
		}
	}

	/**
	 * Call with a live activity before any request that may have to start a store activity.
	 */
	public void setCurrentActivity(Activity fromActivity) {
		mAct = new WeakReference<Activity>(fromActivity);
	}

	public void restoreAllItems() {
		restoreAllItems(null);
	}

	/**
	 * Deferred by 200 ms while another request is active or when called off the main thread; the
	 * handler runs the retry on the main thread. The listener is replaced only when the request
	 * actually starts.
	 */
	public void restoreAllItems(final OnCompleteStoreProcessListener listener) {
		if (isProcessing() || !isMainThread()) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					restoreAllItems(listener);
				}
			}, 200);
		} else {
			mOnCompleteStoreProcessListener = listener;

			_enqueue_restoreAllItems();

			startStoreActivity();
		}
	}

	/**
	 * The market step goes last, so it runs after every SS server step and its success handling
	 * can report a combined result.
	 */
	private void _enqueue_restoreAllItems() {
		if (StoreConfig.RestoreFromSSServer) {
			// Each server step that answers replaces its app id's items (see RestoreAllFromSSServer
			// below), so items no longer on the server drop out and a failed step keeps the old ones.
			for (String appid : StoreConfig.AppIdsForRestoreFromSSServer) {
				mQueueRequest.add(new Pair<RequestType, Object>(RequestType.RestoreAllFromSSServer, appid));
			}
		}

		mQueueRequest.add(new Pair<RequestType, Object>(RequestType.RestoreAllFromMarket, null));
	}

	/**
	 * Queues only SS server steps. It throws when no app ids are configured; after a deferral,
	 * that throw happens inside the posted retry.
	 */
	public void restoreAllItemsFromSSServer(final OnCompleteStoreProcessListener listener) {
		if (isProcessing() || !isMainThread()) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					restoreAllItemsFromSSServer(listener);
				}
			}, 200);
		} else {
			mOnCompleteStoreProcessListener = listener;

			if (StoreConfig.AppIdsForRestoreFromSSServer.isEmpty()) {
				throw new IllegalStateException("StoreConfig.AppIdsForRestoreFromSSServer is empty!");
			}

			for (String appid : StoreConfig.AppIdsForRestoreFromSSServer) {
				mQueueRequest.add(new Pair<RequestType, Object>(RequestType.RestoreAllFromSSServer, appid));
			}

			startStoreActivity();
		}
	}

	@Deprecated
	public void restoreOneItem(String store_item_id) {
		restoreOneItem(store_item_id, null);
	}

	@Deprecated
	public void restoreOneItem(final String store_item_id, final OnCompleteStoreProcessListener listener) {
		if (isProcessing() || !isMainThread()) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					restoreOneItem(store_item_id, listener);
				}
			}, 200);
		} else {
			mOnCompleteStoreProcessListener = listener;

			StoreItem base = mStoreItemId2StoreItem.get(store_item_id);
			if (base == null) {
				throw new IllegalStateException("not registered store item");
			}

			mProcessingStoreItem = new ProcessingStoreItem(base);
			mQueueRequest.add(new Pair<RequestType, Object>(RequestType.RestoreOne, null));

			startStoreActivity();
		}
	}

	/**
	 * Forced entries live only in memory, with quantity 1 and no expiry. They are not passed to
	 * the database, and each call reloads the lists.
	 */
	public void addPurchasedItemForciblyByStoreItemId(String store_item_id) {
		PurchasedStoreItem item = new PurchasedStoreItem(store_item_id, 1, DBBase.MAX_DATE);
		mForcedPurchasedItemInfos.put(store_item_id, item);
		loadPurchasedItemList();
	}

	public void addPurchasedItemForciblyByStoreItemId(Collection<String> store_item_ids) {
		for (String store_item_id : store_item_ids) {
			PurchasedStoreItem item = new PurchasedStoreItem(store_item_id, 1, DBBase.MAX_DATE);
			mForcedPurchasedItemInfos.put(store_item_id, item);
		}
		loadPurchasedItemList();
	}

	public void purchaseItem(String store_item_id) {
		purchaseItem(store_item_id, null, null);
	}

	public void purchaseItem(String store_item_id, OnCompleteStoreProcessListener listener, JSONObject etcData) {
		purchaseItem(store_item_id, listener, etcData, null);
	}

	/**
	 * Registration is checked before the thread and busy tests, so an unregistered id throws at
	 * the caller even off the main thread. When restore history is missing and
	 * TryRestoreWhenFirstPurchase is on, restore steps are queued ahead of the purchase. The
	 * purchase then runs only if the market restore succeeds.
	 */
	public void purchaseItem(final String store_item_id, final OnCompleteStoreProcessListener listener, final JSONObject etcData, final JSONObject extraOutputData) {
		StoreItem base = mStoreItemId2StoreItem.get(store_item_id);
		if (base == null)
			throw new IllegalStateException("not registered store item");

		if (isProcessing() || !isMainThread()) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					purchaseItem(store_item_id, listener, etcData, extraOutputData);
				}
			}, 200);
		} else {
			SSLog.i(TAG, "purchaseItem() pid: " + store_item_id);
			mOnCompleteStoreProcessListener = listener;

			// - 구매시작
			mProcessingStoreItem = new ProcessingStoreItem(base);
			mPurchasingEtcData = etcData;
			mProcessingExtraOutputData = extraOutputData;

			// Shown before any activity starts, so it appears only when a store activity is
			// already registered.
			showProgressBar(StringTable.MSG_processing_purchase);

			if (!hasRestoreAllHistory() && StoreConfig.TryRestoreWhenFirstPurchase) {
				_enqueue_restoreAllItems();
			}

			mQueueRequest.add(new Pair<RequestType, Object>(RequestType.Purchase, null));
			startStoreActivity();
		}
	}

	/**
	 * Runs once per started step: it returns when idle or when this step was already dispatched.
	 * The dispatch is posted, so it runs after the current call returns.
	 */
	protected void onStoreActivityInitializeComplete() {
		if (mCurrentRequestType == RequestType.None)
			return;

		if (mStoreActivityInitialized) {
			return;
		}

		mStoreActivityInitialized = true;

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				switch (mCurrentRequestType) {
				case RestoreOne:
					mIStoreActivity.restoreOne(mProcessingStoreItem.store_item_id);
					break;
				case RestoreAllFromMarket:
					mIStoreActivity.restoreAll();
					break;
				case Purchase:
					hideProgressBar();
					// A non-countable item that is already owned is not bought again; countable
					// items can be bought repeatedly because they are consumed. The listener hears
					// ERROR_PURCHASED_ALREADY.
					if (mProcessingStoreItem.item_type != StoreItemType.COUNTABLE_ITEM && PurchaseManager.inst().isPurchasedItemByStoreItemID(mProcessingStoreItem.store_item_id)) {
						onStoreActivityProcessingComplete(ResultType.ERROR_PURCHASED_ALREADY, null);
					} else {
						// With confirmation on, Yes starts the store purchase. No and cancel only
						// log the event and close the store activity; neither calls
						// onStoreActivityProcessingComplete here.
						if (StoreConfig.ConfirmBeforePurchase) {
							String strMsg = fillStringFormat(StringTable.MSG_confirm_purchase);
							new AlertDialog.Builder(mIStoreActivity.getOwnActivity()).setTitle(R.string.ssiap_popup_title_confirm).setMessage(strMsg).setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									try {
										JSONObject jo = new JSONObject();
										jo.put("event", "pay_btn_cancel");
										jo.put("uid", mProcessingStoreItem.item_uid);
										jo.put("time", SSWebLog.getStringTime());
										SSWebLog.inst().addLog(jo.toString());
									} catch (JSONException e) {
										SSLog.e(TAG, "", e);
									}
									closeStoreActivity();
								}
							}).setNegativeButton(R.string.ssiap_btn_no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										JSONObject jo = new JSONObject();
										jo.put("event", "pay_btn_cancel");
										jo.put("uid", mProcessingStoreItem.item_uid);
										jo.put("time", SSWebLog.getStringTime());
										SSWebLog.inst().addLog(jo.toString());
									} catch (JSONException e) {
										SSLog.e(TAG, "", e);
									}
									closeStoreActivity();
								}
							}).setPositiveButton(R.string.ssiap_btn_yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										JSONObject jo = new JSONObject();
										jo.put("event", "pay_btn_ok");
										jo.put("uid", mProcessingStoreItem.item_uid);
										jo.put("time", SSWebLog.getStringTime());
										SSWebLog.inst().addLog(jo.toString());
									} catch (JSONException e) {
										SSLog.e(TAG, "", e);
									}
									mIStoreActivity.purchase(mProcessingStoreItem, mPurchasingEtcData);
								}
							}).show();
						} else {
							mIStoreActivity.purchase(mProcessingStoreItem, mPurchasingEtcData);
						}
					}
					break;
				case RestoreAllFromSSServer:
					// The SS server query is asynchronous, and its answer is posted back to the
					// main thread before shared state is touched. A null result means failure:
					// stored items are left unchanged and ERROR_SYSTEM_ERROR is reported.
					SSServerRestoreAPI.restoreFromSSServerAsync(new SSServerRestoreAPI.RestoreFromSSServerListener() {
						@Override
						public void onRestoreFromSSServerResult(final ArrayList<String> result) {
							final ArrayList<String> fResult = result;
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									ResultType resultType = ResultType.ERROR_SYSTEM_ERROR;
									if (fResult != null)
									{
										// In a full restore (its market step still queued) the answer replaces this app id's items.
										if (mQueueRequest.contains(new Pair<RequestType, Object>(RequestType.RestoreAllFromMarket, null))) {
											// Iterates over a copy so entries can be removed from
											// the set during the loop.
											for (RestoredItemFromSSServer old : new ArrayList<RestoredItemFromSSServer>(mRestoredItemsFromSSServer)) {
												if (old.appid.equals(mCurrentRequestParam))
													mRestoredItemsFromSSServer.remove(old);
											}
										}
										// New uids are stored under the app id of the current
										// step.
										for (String uid : fResult) {
											RestoredItemFromSSServer item = new RestoredItemFromSSServer();
											item.appid = (String) mCurrentRequestParam;
											item.storedUID = uid;
											mRestoredItemsFromSSServer.add(item);
										}

										// An empty answer becomes SUCCESS_BUT_NO_PURCHASED_ITEM,
										// which still sets the history flag and saves the items.
										if (fResult.size() == 0) {
											resultType = ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM;
										} else {
											resultType = ResultType.SUCCESS;
										}
									}

									onStoreActivityProcessingComplete(resultType, null);
								}
							});
						}
					}, false, (String) mCurrentRequestParam, SSWebLog.getUDID(mApp));
					break;
				case Consume: {
					mIStoreActivity.consume(mProcessingUnconsumedItems);
				}
					break;
				case None:
					break;
				}
			}
		});
	}

	/**
	 * Replaces each placeholder with the processing item's name and price, or with empty text when
	 * no item is set. Example: "Buy {itemname} for {itemprice}?" with name Gold and price 1000
	 * gives "Buy Gold for 1000?".
	 */
	protected String fillStringFormat(String formatString) {
		String itemname = "";
		String itemprice = "";
		if (mProcessingStoreItem != null) {
			itemname = mProcessingStoreItem.item_name;
			itemprice = mProcessingStoreItem.item_price;
		}

		return formatString.replace(STRING_FORMAT_FIELD_ITEMNAME, itemname).replace(STRING_FORMAT_FIELD_ITEMPRICE, itemprice);
	}

	/**
	 * Called when the current step finishes. Chained restore steps return early after starting the
	 * next step, so the listener and dialog run only at the end of a chain. A non-null confirmMsg
	 * replaces the default message.
	 */
	protected void onStoreActivityProcessingComplete(ResultType result, String confirmMsg) {
		boolean isSuccess = true;

		SSLog.d(TAG, "onStoreActivityProcessing(): " + result);

		switch (mCurrentRequestType) {
		case None:
			return;
		// A successful market restore starts the next step, such as a queued purchase. A failed
		// one falls through, and the queue clear below drops any steps still waiting.
		case RestoreAllFromMarket:
			if (ResultType.SUCCESS == result || ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM == result)
			{
				markRestoreFromMarketHistoryFlag(true);

				if (mQueueRequest.size() > 0)
				{
					startStoreActivity();
					return;
				}

				// Example: the market finds nothing (SUCCESS_BUT_NO_PURCHASED_ITEM) but two SS
				// server items are stored, so the result becomes SUCCESS and the restore success
				// message is shown.
				if (StoreConfig.RestoreFromSSServer && !mRestoredItemsFromSSServer.isEmpty())
				{
					//마켓의상태와 SS 서버의 상태를 함께 고려해야 한다.
					result = ResultType.SUCCESS;
				}

				hideProgressBar();
			} else
			{
				hideProgressBar();
			}

			break;
		// SS server items are saved and flagged only on success, but the chain moves to the next
		// step either way. Only after the last queued step are the lists reloaded here.
		case RestoreAllFromSSServer: {
			if (ResultType.SUCCESS == result || ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM == result) {
				markRestoreFromSSServerHistoryFlag(true);

				saveRestoreItemsOfSSServer();
			}

			if (mQueueRequest.size() > 0)
			{
				startStoreActivity();
				return;
			}

			loadPurchasedItemList();
			hideProgressBar();
		}
			break;
		case Purchase:
		case RestoreOne:
		case Consume:
			hideProgressBar();
			break;
		default:
			throw new IllegalStateException("not implemented for request type" + mCurrentRequestType);
		}

		// Leaves the queue empty, which onStoreActivityDestory checks before going idle.
		mQueueRequest.clear();

		boolean bProcessDefault = true;

		// A consume is successful only for SUCCESS. Each listener is cleared after one call, so a
		// later request cannot reach it. A listener that returns false suppresses both the dialog
		// and the close, leaving the caller to close the store activity.
		if (mCurrentRequestType == RequestType.Consume) {
			isSuccess = true;
			if (ResultType.SUCCESS != result) {
				isSuccess = false;
			}

			if (mOnCompleteConsumeItemListener != null) {
				bProcessDefault = mOnCompleteConsumeItemListener.OnCompleteConsumeItem(isSuccess, mCompletedConsumedItems, mProcessingUnconsumedItems);
				mOnCompleteConsumeItemListener = null;
			}
		} else {
			if (mOnCompleteStoreProcessListener != null) {
				bProcessDefault = mOnCompleteStoreProcessListener.OnCompleteStoreProcess(result);
				mOnCompleteStoreProcessListener = null;
			}
		}

		if (bProcessDefault) {
			if (result == ResultType.SUCCESS) {
				if (mCurrentRequestType == RequestType.Purchase) {
					if (confirmMsg == null)
						confirmMsg = StringTable.MSG_complete_purchase;
				} else if (mCurrentRequestType == RequestType.RestoreAllFromMarket || mCurrentRequestType == RequestType.RestoreOne || mCurrentRequestType == RequestType.RestoreAllFromSSServer)
				{
					if (confirmMsg == null)
						confirmMsg = StringTable.MSG_succ_restore;
				} else if (mCurrentRequestType == RequestType.Consume) {
					// do nothing
				} else {
					// Not reached: every request type that can end here is handled above.
					throw new IllegalStateException("No implemented! bug");
				}
			} else {
				String msg;

				switch (result) {
				case SUCCESS_BUT_NO_PURCHASED_ITEM:
					msg = StringTable.MSG_fail_restore;
					break;
				case ERROR_MAINTENANCE:
					msg = StringTable.MSG_fail_maintenance;
					break;
				case ERROR_TIMEOUT:
					msg = StringTable.MSG_fail_network;
					break;
				case ERROR_PURCHASE_CANCEL:
					msg = StringTable.MSG_canceled_purchase;
					break;
				case ERROR_NOT_SUPPORT_ITEM_TYPE:
					msg = StringTable.MSG_not_support_item_type;
					break;
				case ERROR_PURCHASED_ALREADY:
					// Reloads ownership before the user is told, so the item shows as owned
					// afterwards.
					loadPurchasedItemList();
					msg = StringTable.MSG_already_purchased;
					break;
				case ERROR_NAVER_ACCOUNT_NOT_EXIST:
					msg = StringTable.MSG_naver_account_not_exist;
					break;
				case ERROR_NAVER_ACCOUNT_NOT_LOGIN:
					msg = StringTable.MSG_naver_account_not_login;
					break;
				default:
					msg = StringTable.MSG_fail_etc;
					break;
				}
				if (confirmMsg == null)
					confirmMsg = msg;
			}

			// An empty message closes the store activity without a dialog; otherwise closing waits
			// until the user dismisses the dialog.
			if (confirmMsg != null && confirmMsg.length() > 0)
				showConfirmAlertDlg(confirmMsg, mCloseActivityRunnable);
			else
				closeStoreActivity();
		}
	}

	/**
	 * Ends a request, and only here does the manager become idle again, so deferred requests keep
	 * retrying until the store activity is destroyed. A non-empty queue at this point throws.
	 */
	protected void onStoreActivityDestory() {
		if (mQueueRequest.size() > 0) // sanity check
		{
			throw new IllegalStateException("bug");
		}

		mCurrentRequestType = RequestType.None;

		hideProgressBar();

		mStoreActivityInitialized = false;
		mIStoreActivity = null;
	}

	/**
	 * Posted so close runs on the main thread after the current callbacks. It does nothing if no
	 * store activity is registered when it runs.
	 */
	public void closeStoreActivity() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mIStoreActivity != null)
					mIStoreActivity.close();
			}
		});
	}

	@Deprecated
	public void updateEtcDataInPurchasedHistoryItem(PurchasedHistoryItem item) {
		mDB.updateEtcDataInPurchasedHistoryItem(item);
	}

	public ProcessingStoreItem getProcessingStoreItem() {
		return mProcessingStoreItem;
	}

	public JSONObject getProcessingExtraOutputData() {
		return mProcessingExtraOutputData;
	}

	// ///////////////////////////////////////////////
	public static class UnconsumedPurchasedItem extends PurchasedHistoryItem {
		public UnconsumedPurchasedItem(String transactionId, String storeItemId, String payloadData) {
			super(transactionId, storeItemId, payloadData);
		}

		public UnconsumedPurchasedItem(PurchasedHistoryItem r) {
			super(r.transaction_id, r.store_item_id, r.payload_data);
		}
	}

	public interface OnCompleteConsumeItemListener {
		// 리턴값이 true 면 디폴트 처리를 수행한다.
		public boolean OnCompleteConsumeItem(boolean bSucc, Collection<UnconsumedPurchasedItem> successList, Collection<UnconsumedPurchasedItem> unsuccessList);
	}

	// 스토어에 등록된 아이템을 컨슘한다. listener로 결과를 받는다.
	public void consumeItems(final Collection<UnconsumedPurchasedItem> items, final OnCompleteConsumeItemListener listener) {
		// Only GoogleStoreV3 and SamsungStore support consumes; every other store throws at once.
		// The items are copied, and the success list starts empty.
		if (mPublishingStore == PublishingStore.GoogleStoreV3 || mPublishingStore == PublishingStore.SamsungStore) {
			if (isProcessing() || !isMainThread()) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						consumeItems(items, listener);
					}
				}, 200);
			} else {
				SSLog.i(TAG, "consumeItems cnt:" + items.size());
				mOnCompleteConsumeItemListener = listener;
				mProcessingUnconsumedItems = new ArrayList<UnconsumedPurchasedItem>(items);
				mCompletedConsumedItems = new ArrayList<UnconsumedPurchasedItem>();

				mQueueRequest.add(new Pair<RequestType, Object>(RequestType.Consume, null));

				startStoreActivity();
			}
		} else {
			throw new IllegalStateException("consumePurchaseItem() is not support");
		}
	}

	public interface OnCompleteStoreProcessListener {
		// 리턴값이 true 면 디폴트 처리를 수행한다.
		public boolean OnCompleteStoreProcess(ResultType result);
	}

	public ArrayList<UnconsumedPurchasedItem> getUnconsumedPurchaseItem() {
		// Lists database history entries whose registered item is countable, skipping ids that are
		// not registered. Only GoogleStoreV3 and SamsungStore are supported.
		if (mPublishingStore == PublishingStore.GoogleStoreV3 || mPublishingStore == PublishingStore.SamsungStore) {
			ArrayList<UnconsumedPurchasedItem> ret = new ArrayList<UnconsumedPurchasedItem>();

			Collection<PurchasedHistoryItem> list = mDB.getPurchasedHistoryList();
			for (PurchasedHistoryItem hitem : list) {
				StoreItem sitem = getStoreItem(hitem.store_item_id);
				if (sitem != null && sitem.item_type == StoreItemType.COUNTABLE_ITEM) {
					ret.add(new UnconsumedPurchasedItem(hitem));
				}
			}

			return ret;
		} else {
			throw new IllegalStateException("GetUnconsumedPurchaseItem() is not support");
		}
	}

	public interface IOnInvalidatePurchasedItemList {
		void onInvalidatePurchasedItemList();
	}

	public static class RestoredItemFromSSServer {
		/**
		 * One uid restored from the SS server for one app id. The mapping fields are filled by
		 * loadPurchasedItemList and are not persisted.
		 */
		public String appid;
		public String storedUID;
		public String mappingUID;
		public String mappingStoreItemID;

		/**
		 * Hashes only storedUID, so storedUID must be set before the item enters a set.
		 */
		@Override
		public int hashCode() {
			return storedUID.hashCode();
		}

		/**
		 * Equal when identical, or when both app id and uid match ignoring case.
		 */
		@Override
		public boolean equals(Object o) {
			boolean ret = super.equals(o);

			if (!ret && o != null && o instanceof RestoredItemFromSSServer) {
				RestoredItemFromSSServer r = (RestoredItemFromSSServer) o;
				ret = appid.equalsIgnoreCase(r.appid) && storedUID.equalsIgnoreCase(r.storedUID);
			}

			return ret;
		}
	}

	public static class StoreItemInfoFromStore {

		/**
		 * Name and price strings as returned by the store query.
		 */
		public final String itemName;
		public final String itemPrice;

		public StoreItemInfoFromStore(String itemName, String itemPrice) {
			this.itemName = itemName;
			this.itemPrice = itemPrice;
		}

	}

	/**
	 * Queries every registered store id.
	 */
	public void queryStoreItemProductInfo(OnCompleteQueryStoreItemInfoListener listener) {
		queryStoreItemProductInfo(mStoreItemId2StoreItem.keySet(), listener);
	}

	/**
	 * Only the main-thread check applies here, not the busy check. On success, the wrapping
	 * listener caches the returned info and copies it onto registered items before the caller's
	 * listener runs. Only GoogleStoreV3 is queried; other stores report false with null at once.
	 */
	public void queryStoreItemProductInfo(final Collection<String> storeItemIds, final OnCompleteQueryStoreItemInfoListener listener) {
		if (isMainThread()) {
			final OnCompleteQueryStoreItemInfoListener defaultListener = new OnCompleteQueryStoreItemInfoListener() {
				@Override
				public void OnCompleteQueryStoreItemInfo(boolean success, Map<String, StoreItemInfoFromStore> storeItemId2Info) {
					if (success) {
						mStoreItemId2StoreItemInfoFromStore.putAll(storeItemId2Info);
						for (String storeItemId : storeItemId2Info.keySet()) {
							StoreItem si = mStoreItemId2StoreItem.get(storeItemId);
							StoreItemInfoFromStore info = storeItemId2Info.get(storeItemId);
							if (si != null && info != null) {
								si.item_name_from_store = info.itemName;
								si.item_price_from_store = info.itemPrice;
							}
						}
					}

					if (listener != null)
						listener.OnCompleteQueryStoreItemInfo(success, storeItemId2Info);
				}
			};

			switch (mPublishingStore) {
			case GoogleStoreV3:
				GoogleStoreV3.queryStoreItemInfo(mApp.getApplicationContext(), storeItemIds, defaultListener);
				break;
			default:
				Log.e(TAG, "Not supported yet");
				if (listener != null)
					listener.OnCompleteQueryStoreItemInfo(false, null);
			}
		} else {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					queryStoreItemProductInfo(storeItemIds, listener);
				}
			}, 200);
		}
	}

	public interface OnCompleteQueryStoreItemInfoListener {
		// 실패하거나 지원하지 않는 상점이면 success 는 false, storeItemId2Info 는 null 일 수 있다.
		public void OnCompleteQueryStoreItemInfo(boolean success, Map<String, StoreItemInfoFromStore> storeItemId2Info);
	}

	/**
	 * Compares loopers. On a thread without a looper, myLooper is null and the result is false.
	 */
	private static boolean isMainThread() {
		return Looper.getMainLooper().equals(Looper.myLooper());
	}

}
