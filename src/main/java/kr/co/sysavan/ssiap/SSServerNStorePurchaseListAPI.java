/*
 * Keeps a player's purchase list in step between the local purchase database and a remote
 * player-metadata store reached through SSApi. All state lives in static fields. setApplication
 * must run first, because the preference, account and network calls use the stored Application.
 * PROCESS_TYPE decides what loginToSSServer does after a successful login. A failed login leads to
 * device registration, then to setting player info, then back to login. Restore reads the stored
 * list and merges it locally, while purchase and sync read, merge and then write the local history
 * back. Only the restore and purchase paths call a listener.
 */
package kr.co.sysavan.ssiap;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Date;

import kr.co.sysavan.ssiap.db.DBForNStore;
import kr.co.sysavan.sspatcher.SSApi;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSServerNStorePurchaseListAPI {
	
	/**
	 * Must be set through setApplication before getPrefString, setPrefString, initNaverMemberInfo
	 * or isNetworkAvailable is called, since each dereferences it.
	 */
	private static Application mApp = null;
	private static AccountManager mAccountManager;
	
	private static String PREF_CONF = "NAVER_INFO";
	private static String PREF_NAVER_ID = "NAVER_ID";
	private static String PREF_NAVER_EMAIL = "NAVER_EMAIL";
	/**
	 * Filled by initNaverMemberInfo from the first matching device account and then kept for the
	 * life of the process.
	 */
	private static String PLAYER_ID = null;
	private static String PLAYER_EMAIL = null;
	private static String PLAYER_PASSWORD = "PLAYER_PASSWORD_PLACEHOLDER";
	private static String SSAPI_REALM = "sysavan_nstore";
	/**
	 * Metadata key the list is stored under. Every server call fills it lazily from
	 * PurchaseManager.StoreConfig.NStoreID when it is still null.
	 */
	public static String SSAPI_PURCHASE_KEY = null;
	/**
	 * One counter is shared by the read and write phases and reset to 0 before each phase. Because
	 * the check runs before the increment, a phase can be tried up to four times with a maximum of
	 * 3.
	 */
	private static int UPDATE_TRY_COUNT = 0;
	private static int UPDATE_TRY_COUNT_MAX = 3;
	private static boolean LOGIN_SUCCESS = false;
	public static boolean RESTORE_FROM_SSSERVER = false;
	
	public static ProcessType PROCESS_TYPE = ProcessType.NONE;
	
	private static DBForNStore mDB = null;
	/**
	 * Holds the string last read from the server or built for upload. The restore callback checks
	 * it to decide whether the stored list is empty.
	 */
	private static String mPurchaseStringData = null;
	
	private static onRestoreFromSSServerListener mRestoreFromSSServerListener = null;
	private static onUpdatePurchaseToSSServerListener mUpdatePurchaseToSSServerListener = null;
	
	public enum ProcessType {
		NONE, RESTORE, PURCHASE, SYNC
	}
	
	public static void setApplication(Application app) {
		mApp = app;
	}
	
	public static String getPrefString(String key, String defVal) {
		SharedPreferences pref = mApp.getSharedPreferences(PREF_CONF, 0);
		return pref.getString(key, defVal);
	}
	
	public static void setPrefString(String key, String value) {
		SharedPreferences pref = mApp.getSharedPreferences(PREF_CONF, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static boolean isExistNaverInfo() {
		boolean isExist = false;
		String naver_id = getPrefString(PREF_NAVER_ID, null);
		String naver_email = getPrefString(PREF_NAVER_EMAIL, null);
		// Both values must be stored; one alone counts as missing.
		if (naver_id != null && naver_email != null) {
			isExist = true;
		}
		return isExist;
	}
	
	public static boolean initNaverMemberInfo() {
		boolean success = false;
		mAccountManager = AccountManager.get(mApp.getApplicationContext());
		mAccountManager.getAccounts();
		// Only accounts of this one type are considered. With none, the loop does nothing and the
		// method returns false.
		Account[] accounts = mAccountManager.getAccountsByType("com.nhn.android.naveraccount");
		
		for(Account account : accounts) {
			// Once the first account fills PLAYER_ID, this test fails for every later account, so
			// only the first is used. A call made after the fields are already set returns false.
			if(PLAYER_ID == null && PLAYER_EMAIL == null) {
				PLAYER_ID = account.name;
				PLAYER_EMAIL = PLAYER_ID + "@naver.com";
				// The password field is replaced by the SHA-256 hex digest of its current value.
				PLAYER_PASSWORD = createHash(PLAYER_PASSWORD);
				
				setPrefString(PREF_NAVER_ID, PLAYER_ID);
				setPrefString(PREF_NAVER_EMAIL, PLAYER_EMAIL);
				success = true;
			}
		}
		
		return success;
	}
	
	private static String bytesToHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF turns a negative byte into 0–255; for example, byte 0x0A gives
			// "a", which is padded to "0a" so each byte takes two characters.
			String hex = Integer.toHexString(0xFF & bytes[i]);
			if(hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}
	
	private static String createHash(String string) {
		MessageDigest digest=null;
		String result = null;
		
		try {
			// SHA-256 yields 32 bytes, so the result is 64 hex characters. If the algorithm is
			// missing, the method returns null. getBytes uses the platform default charset.
			digest = MessageDigest.getInstance("SHA-256");
			digest.update(string.getBytes());
			result = bytesToHexString(digest.digest()); 
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static boolean isNetworkAvailable() {
		boolean result = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
		
		if (connectivityManager == null || tm == null) {
			return result;
		}
		
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		if (ni != null) {
			int networkType = ni.getType();
			int networkSubType = ni.getSubtype();
			
			// Wi-Fi always counts. Mobile counts only with a known subtype, so a mobile link
			// reporting NETWORK_TYPE_UNKNOWN, or any other network type, gives false.
			if ((networkType == ConnectivityManager.TYPE_MOBILE && (networkSubType != TelephonyManager.NETWORK_TYPE_UNKNOWN)) || (networkType == ConnectivityManager.TYPE_WIFI)) {
				result = true;
			}
		}
		
		return result;
	}
	
	public static void loginToSSServer() {
		if (SSAPI_PURCHASE_KEY == null) {
			SSAPI_PURCHASE_KEY = PurchaseManager.StoreConfig.NStoreID;
		}
		
		if(PLAYER_EMAIL == null || PLAYER_PASSWORD != null) {
			initNaverMemberInfo();
		}
		
		// Login is attempted only when both an email and a password exist after the account
		// lookup.
		if(PLAYER_EMAIL != null && PLAYER_PASSWORD != null) {
			SSApi.inst().playerLogin(SSAPI_REALM, PLAYER_EMAIL, PLAYER_PASSWORD, new SSApi.OnSSApiPlayerLoginListener() {

				@Override
				public void onSSApiPlayerLoggedin(boolean isSuccess) {
					// A successful login runs the step chosen by PROCESS_TYPE; NONE does nothing
					// further. The retry counter is zeroed so the read phase starts fresh.
					if(isSuccess) {
						LOGIN_SUCCESS = true;
						
						if(PROCESS_TYPE == ProcessType.RESTORE) {
							getPurchaseListFromSSServerAndRestore();
						} else if(PROCESS_TYPE == ProcessType.PURCHASE) {
							UPDATE_TRY_COUNT = 0;
							updatePurchaseListFromSSServerForUpdate();
						} else if(PROCESS_TYPE == ProcessType.SYNC) {
							UPDATE_TRY_COUNT = 0;
							updatePurchaseListFromSSServerForSync();
						}
					} else {
						// A failed login moves on to registration, which sets player info and then
						// calls loginToSSServer again.
						registerDeviceToSSServer();
					}
				}
			});
		} else {
			// Without credentials, restore reports failure with isPurchaseEmpty true and purchase
			// reports completion. SYNC and NONE fall through to device registration instead.
			if(PROCESS_TYPE == ProcessType.RESTORE) {
				PROCESS_TYPE = ProcessType.NONE;
				mRestoreFromSSServerListener.onRestoreFinish(false, true);
			} else if(PROCESS_TYPE == ProcessType.PURCHASE) {
				PROCESS_TYPE = ProcessType.NONE;
				mUpdatePurchaseToSSServerListener.onUpdateFinish();
			} else {
				registerDeviceToSSServer();
			}
		}
	}
	
	public static void registerDeviceToSSServer() {
		SSApi.inst().playerRegister(SSAPI_REALM, new SSApi.OnSSApiPlayerRegisterListener() {

			@Override
			public void onSSApiPlayerRegistered(boolean isSuccess, boolean isNewPlayer) {
				// On failure for SYNC or NONE, nothing is reported and PROCESS_TYPE is left as it
				// was.
				if(isSuccess) {
					registerUserToSSServer();
				} else {
					if(PROCESS_TYPE == ProcessType.RESTORE) {
						PROCESS_TYPE = ProcessType.NONE;
						mRestoreFromSSServerListener.onRestoreFinish(false, true);
					} else if(PROCESS_TYPE == ProcessType.PURCHASE) {
						PROCESS_TYPE = ProcessType.NONE;
						mUpdatePurchaseToSSServerListener.onUpdateFinish();
					}
				}
			}
		});
	}
	
	public static void registerUserToSSServer() {
		SSApi.inst().playerSetInfo(PLAYER_ID, PLAYER_EMAIL, PLAYER_PASSWORD, null, new SSApi.OnSSApiPlayerSetInfoListener() {
			
			@Override
			public void onSSApiPlayerSetInfo(boolean isSuccess, String errorMsg) {
				if(isSuccess) {
					loginToSSServer();
				} else {
					if(PROCESS_TYPE == ProcessType.RESTORE) {
						PROCESS_TYPE = ProcessType.NONE;
						mRestoreFromSSServerListener.onRestoreFinish(false, true);
					} else if(PROCESS_TYPE == ProcessType.PURCHASE) {
						PROCESS_TYPE = ProcessType.NONE;
						mUpdatePurchaseToSSServerListener.onUpdateFinish();
					}
				}
			}
		});
	}
	
	public static void getPurchaseListFromSSServerAndRestore() {
		if (SSAPI_PURCHASE_KEY == null) {
			SSAPI_PURCHASE_KEY = PurchaseManager.StoreConfig.NStoreID;
		}
		
		SSApi.inst().playerGetMeta(SSAPI_PURCHASE_KEY, new SSApi.OnSSApiPlayerGetMetaListener() {
			
			@Override
			public void onSSApiPlayerGetMeta(boolean isSuccess, Object value) {
				if(isSuccess) {
					// The metadata value is cast to String, and any records it holds are merged
					// into the local database before the result is judged.
					mPurchaseStringData = (String)value;
					updateLocalPurchase(mPurchaseStringData);

					// Any value shorter than 3 characters counts as empty. For example, "[]" gives
					// onRestoreFinish(true, true), while a list holding one record gives
					// onRestoreFinish(true, false).
					if((mPurchaseStringData == null) 
							|| (mPurchaseStringData.equalsIgnoreCase("{}")) || mPurchaseStringData.equalsIgnoreCase("\"\"") || (mPurchaseStringData.length()) < 3) {
						PROCESS_TYPE = ProcessType.NONE;
						mRestoreFromSSServerListener.onRestoreFinish(true, true);
					} else {
						PROCESS_TYPE = ProcessType.NONE;
						mRestoreFromSSServerListener.onRestoreFinish(true, false);
					}
				} else {
					// A failed read is reported once, with no retry.
					PROCESS_TYPE = ProcessType.NONE;
					mRestoreFromSSServerListener.onRestoreFinish(false, true);
				}
			}
		});
	}
	
	public static void updatePurchaseListFromSSServerForUpdate() {
		if (SSAPI_PURCHASE_KEY == null) {
			SSAPI_PURCHASE_KEY = PurchaseManager.StoreConfig.NStoreID;
		}
		
		SSApi.inst().playerGetMeta(SSAPI_PURCHASE_KEY, new SSApi.OnSSApiPlayerGetMetaListener() {
			
			@Override
			public void onSSApiPlayerGetMeta(boolean isSuccess, Object value) {
				if(isSuccess) {
					mPurchaseStringData = (String)value;
					updateLocalPurchase(mPurchaseStringData);
					
					// The counter is zeroed again so the write phase gets its own retries.
					UPDATE_TRY_COUNT = 0;
					setPurchaseListToSSServerOnPurchase();
				} else {
					// For example, starting from 0, failures at counts 0, 1 and 2 each trigger
					// another read. A failure at count 3 ends the run and calls onUpdateFinish.
					if (UPDATE_TRY_COUNT < UPDATE_TRY_COUNT_MAX) {
						updatePurchaseListFromSSServerForUpdate();
						UPDATE_TRY_COUNT++;
					} else {
						PROCESS_TYPE = ProcessType.NONE;
						mUpdatePurchaseToSSServerListener.onUpdateFinish();
					}
				}
			}
		});
	}
	
	public static void setPurchaseListToSSServerOnPurchase() {
		if (SSAPI_PURCHASE_KEY == null) {
			SSAPI_PURCHASE_KEY = PurchaseManager.StoreConfig.NStoreID;
		}
		
		if(mPurchaseStringData != null) {
			mPurchaseStringData = null;
		}
		
		// The upload is rebuilt from the local history, which updateLocalPurchase has just been
		// given the server's records, so the written list covers both.
		mPurchaseStringData = createPurchaseListToString();
		
		SSApi.inst().playerSetMeta(SSAPI_PURCHASE_KEY, mPurchaseStringData, new SSApi.OnSSApiPlayerSetMetaListener() {
		
			@Override
			public void onSSApiPlayerSetMeta(boolean isSuccess) {
				if(isSuccess) {
					PROCESS_TYPE = ProcessType.NONE;
					mUpdatePurchaseToSSServerListener.onUpdateFinish();
				} else {
					if (UPDATE_TRY_COUNT < UPDATE_TRY_COUNT_MAX) {
						setPurchaseListToSSServerOnPurchase();
						UPDATE_TRY_COUNT++;
					} else {
						PROCESS_TYPE = ProcessType.NONE;
						mUpdatePurchaseToSSServerListener.onUpdateFinish();
					}
				}
			}
		});
	}
	
	/**
	 * Follows the same read, merge and write order as the purchase path, but no listener is called
	 * at any step; a final failure only resets PROCESS_TYPE.
	 */
	public static void updatePurchaseListFromSSServerForSync() {
		if (SSAPI_PURCHASE_KEY == null) {
			SSAPI_PURCHASE_KEY = PurchaseManager.StoreConfig.NStoreID;
		}
		
		SSApi.inst().playerGetMeta(SSAPI_PURCHASE_KEY, new SSApi.OnSSApiPlayerGetMetaListener() {
			
			@Override
			public void onSSApiPlayerGetMeta(boolean isSuccess, Object value) {
				if(isSuccess) {
					mPurchaseStringData = (String)value;
					updateLocalPurchase(mPurchaseStringData);
					
					UPDATE_TRY_COUNT = 0;
					setPurchaseListToSSServerOnSync();
				} else {
					if (UPDATE_TRY_COUNT < UPDATE_TRY_COUNT_MAX) {
						updatePurchaseListFromSSServerForSync();
						UPDATE_TRY_COUNT++;
					} else {
						PROCESS_TYPE = ProcessType.NONE;
					}
				}
			}
		});
	}
	
	public static void setPurchaseListToSSServerOnSync() {
		if (SSAPI_PURCHASE_KEY == null) {
			SSAPI_PURCHASE_KEY = PurchaseManager.StoreConfig.NStoreID;
		}
		
		if(mPurchaseStringData != null) {
			mPurchaseStringData = null;
		}
		
		mPurchaseStringData = createPurchaseListToString();
		
		SSApi.inst().playerSetMeta(SSAPI_PURCHASE_KEY, mPurchaseStringData, new SSApi.OnSSApiPlayerSetMetaListener() {
		
			@Override
			public void onSSApiPlayerSetMeta(boolean isSuccess) {
				if(isSuccess) {
					PROCESS_TYPE = ProcessType.NONE;
				} else {
					if (UPDATE_TRY_COUNT < UPDATE_TRY_COUNT_MAX) {
						setPurchaseListToSSServerOnSync();
						UPDATE_TRY_COUNT++;
					} else {
						PROCESS_TYPE = ProcessType.NONE;
					}
				}
			}
		});
	}
	
	public static String createPurchaseListToString() {
		JSONArray purchaseJsonArrayData = new JSONArray();
		
		// The database is fetched lazily from PurchaseManager and cached in mDB, which
		// updateLocalPurchase shares.
		if (mDB == null)
			mDB = (DBForNStore) PurchaseManager.inst().getDatabase();
		
		Collection<PurchaseManager.PurchasedHistoryItem> purchasedHistory = mDB.getPurchasedHistoryList();
		if (purchasedHistory != null) {
			for (final PurchaseManager.PurchasedHistoryItem item : purchasedHistory) {
				try {
					JSONObject jsonData = new JSONObject();
					jsonData.put("tid", item.transaction_id);
					jsonData.put("pid", item.store_item_id);
					// An item whose fields cannot be put into the JSON object is left out of the
					// array; the rest still go in.
					purchaseJsonArrayData.put(jsonData);
				} catch(Exception e) {}
			}
		}
		
		// For example, two history items give [{"tid":"t1","pid":"p1"},{"tid":"t2","pid":"p2"}].
		// An empty or null history gives "[]".
		return purchaseJsonArrayData.toString();
	}
	
	public static void updateLocalPurchase(String data) {
		String transaction_id = null;
		String store_item_id = null;
		// Every restored item is written with a count of 1 and the MAX_DATE timestamp.
		Date timestamp = DBForNStore.MAX_DATE;

		if (mDB == null)
			mDB = (DBForNStore) PurchaseManager.inst().getDatabase();
		
		try {
			// If the data does not parse as a JSON array, the outer catch leaves the database
			// untouched.
			JSONArray jArray = new JSONArray(data);
			
			for(int i = 0; i < jArray.length(); ++i)
			{
				try {	// a malformed record is skipped; the records after it are still read
					JSONObject jsonObject = jArray.getJSONObject(i);
					transaction_id = jsonObject.getString("tid");
					store_item_id = jsonObject.getString("pid");
					
					mDB.updatePurchaseItem(store_item_id, 1, timestamp);
					// The history row is written with a null third argument.
					mDB.updatePurchaseHistory(transaction_id, store_item_id, null);
				} catch(Exception e) {
				}
			}
		} catch(Exception e) {
		}
	}
	
	/**
	 * Must be set before a RESTORE run, since the restore callbacks call it without a null check.
	 */
	public static void setOnRestoreFromSSServerListener(onRestoreFromSSServerListener listener) {
		mRestoreFromSSServerListener = listener;
	}
	
	/**
	 * Must be set before a PURCHASE run, for the same reason.
	 */
	public static void setOnUpdatePurchaseToSSServerListener(onUpdatePurchaseToSSServerListener listener) {
		mUpdatePurchaseToSSServerListener = listener;
	}

	public interface onRestoreFromSSServerListener {
		/**
		 * Every failure path passes restoreSuccess false with isPurchaseEmpty true.
		 */
		void onRestoreFinish(boolean restoreSuccess, boolean isPurchaseEmpty);
	}
	
	public interface onUpdatePurchaseToSSServerListener {
		void onUpdateFinish();
	}
}
