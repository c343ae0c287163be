package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.sysavan.SimpleCrypto;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SysaVan Coupon 을 관리하는 Class<br/>
 * 스마트스터디 서버로 부터 발급된 Coupon 을 등록 & 보관하고 <br/>
 * 스마트스터디 Coupon 을 사용할수 있는 Activity 또는 Dialog 를 실행
 * 
 */
public class SSCouponManager {
	/** Application Context */
	static Context gAppContext = null;
	
	/** Coupon 을 보관하는 SharedPreferences */
	private static SharedPreferences gPref = null;
	
	/** SharedPreferences 에 Key 값의 Prefix */
	private static final String PREF_KEY_PREFIX = "sscpn1_";
	/** SharedPreferneces 파일 이름 */
	private static final String PREF_NAME = "sscoupondb";
	

	/** 외부 스토리지에서 Coupon 을 읽어오기 위한 helper directory */
	private static File gExternalCouponFolderPath = null;

	/** Hashmap 으로 구현된 Coupon 정보 */
	private static final ConcurrentHashMap<String, SSCoupon> gKey2Coupon = new ConcurrentHashMap<String, SSCoupon>();
	
	/** SysaVan 에서 제공한 AppID */
	static String gAppID = null;
	
	/** Coupon 정보를 스크램을때 사용할 암호화 키 */
	private static String gCryptoKey = null;

	/** 외부 스토리지에서 Coupon 을 읽어오기 위한 helper directory의 절대경로를 Parent Path */
	private static final String COUPON_SAVE_BASE_PATH = "sysavan/.sscoupon";
	
	/** 디버깅 메시지 출력 활성화 */
	public static boolean DEBUG = false;

	/**
	 * SSCouponManager 초기화 함수(반드시 호출 필요)
	 * 
	 * @param context
	 *            App 의 Context
	 * @param appID
	 *            SysaVan 에서 제공한 App ID
	 * @param externalFolderName
	 *            외부 스토리지 사용시 sd 카드에서 사용할 경로이름
	 */
	public static void initialize(Context context, String appID, String externalFolderName) {
		// Holding the application context statically avoids keeping an Activity alive.
		gAppContext = context.getApplicationContext();
		gPref = gAppContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		if ( externalFolderName != null ) {
			// Example: with externalFolderName "game1" this is <external
			// storage>/sysavan/.sscoupon/game1.
			gExternalCouponFolderPath = new File(new StringBuilder()
					.append(Environment.getExternalStorageDirectory()
							.getAbsolutePath()).append("/")
					.append(COUPON_SAVE_BASE_PATH).append("/")
					.append(externalFolderName).toString());
            // The mkdirs result is ignored; if it fails, loading finds no files and file writes
            // fail silently.
            gExternalCouponFolderPath.mkdirs();
		}

		gAppID = appID;
		// The crypto key must be set before loadCoupons, because decode uses it to read the stored
		// entries.
		gCryptoKey = SSWebLog.getUDID(context);

		loadCoupons();
	}
	
	/**
	 * Normalizes coupon codes for keys by dropping whitespace and '-' and upper-casing, so " ab-12
	 * cd " gives "AB12CD"; null gives "".
	 */
	private static String convertSafeCouponCode(String code) {
		if ( code == null ) {
			return "";
		}
		return code.replaceAll("\\s", "").replace("-", "").toUpperCase();
	}
	
	/**
	 * Coupon 정보를 SharedPreferences 와 외부 스토리지로부터 읽어오는 함수
	 */
	private static void loadCoupons() {
		// A reload fully replaces the in-memory map.
		gKey2Coupon.clear();
		
		HashMap<String, SSCoupon> prefOnlyKey2Coupon = new HashMap<String, SSCoupon>();
		
		//set Key2Coupon
		Set<String> keys = new HashSet<String>(gPref.getAll().keySet());
		// Iterates a copy of the key set, since addCoupon below can write to the same preferences.
		for ( String key : keys ) {
			if ( key.startsWith(PREF_KEY_PREFIX) ) {
				String data = gPref.getString(key, null);
				if ( data != null ) {
					try {
						JSONObject jobj = new JSONObject(decode(data));
						SSCoupon cpn = new SSCoupon(jobj);
						// Entries without an item id or coupon number, or that fail to decode or
						// parse, are skipped.
						if ( cpn.itemID != null && cpn.couponNumber != null && cpn.couponNumber.length() > 0 && cpn.itemID.length() > 0 ) {
							// The key is rebuilt from the normalized coupon number, so an entry
							// stored under a differently formed key still lands on the canonical
							// key.
							key = PREF_KEY_PREFIX + convertSafeCouponCode(cpn.couponNumber); 
							gKey2Coupon.put(key, cpn);
							prefOnlyKey2Coupon.put(key, cpn);
						}
					} catch (Exception e) {
						SSLog.e("sscoupon", "", e);
					}
				}
			}
		}
		
		// Coupons found only on external storage go into memory alone and are not copied back into
		// preferences.
		if ( gExternalCouponFolderPath != null ) {
			File[] files = gExternalCouponFolderPath.listFiles();
			if ( files != null ) {
				for ( File file : files ) {
					if ( file.canRead() && file.isFile() ) {
						FileInputStream fis = null;
						try {
							// Files of 1 MiB or more are skipped, which also keeps the int cast
							// below within range.
							if ( file.length() < 1024 * 1024 ) {
								fis = new FileInputStream(file);
								byte[] buf = new byte[(int)file.length()];
								fis.read(buf);
								String data = new String(buf, "utf-8");
								JSONObject jobj = new JSONObject(decode(data));
								SSCoupon cpn = new SSCoupon(jobj);
								if ( cpn.itemID != null && cpn.couponNumber != null && cpn.couponNumber.length() > 0 && cpn.itemID.length() > 0 ) {
									//check sp coupon
									String key = PREF_KEY_PREFIX + convertSafeCouponCode(cpn.couponNumber); 
									// When a coupon exists in both places, the preferences copy
									// wins.
									if ( !gKey2Coupon.containsKey(key) ) {
										gKey2Coupon.put(key, cpn);
									}
									// Whatever remains in prefOnlyKey2Coupon after this loop has
									// no file yet.
									prefOnlyKey2Coupon.remove(key);
								}
							}
						} catch (Exception e) {
							SSLog.e("sscoupon", "", e);
						} finally {
							if ( fis != null ) {
								try {
									fis.close();
								} catch (IOException e) { }
							}
						}
					}
				}
			}
			// SharedPreferences 에만 있는 Coupon 을 외부 스토리지에도 저장
			Collection<SSCoupon> onlyInLocalSet = prefOnlyKey2Coupon.values();
			// addCoupon writes the missing file and rewrites the preferences entry with the same
			// data.
			for ( SSCoupon coupon : onlyInLocalSet ) {
				addCoupon(coupon);
			}
		}
	}
	
	/**
	 * 스마트스터디 Coupon 을 메모리, SharedPreferences, 외부 스토리지에 저장하는 함수
	 * 
	 * @param cpn
	 *            등록할 스마트스터티 쿠폰
	 */
	static synchronized void addCoupon(SSCoupon cpn) {
		// null is ignored. Write order is memory, then preferences with a synchronous commit, then
		// the file; file errors are swallowed.
		if ( cpn != null ) {
			String key = PREF_KEY_PREFIX + convertSafeCouponCode(cpn.couponNumber); 
			gKey2Coupon.put(key, cpn);
			String data = encode(cpn.toString());
			SharedPreferences.Editor edit = gPref.edit();
			edit.putString(key, data);
			edit.commit();
			if ( gExternalCouponFolderPath != null ) {
				// The file name equals the preferences key, for example "sscpn1_AB12CD".
				File file = new File(gExternalCouponFolderPath, key);
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
					fos.write(data.getBytes("utf-8"));
				} catch (Exception e) {
				} finally {
					if ( fos != null ) {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
	}
	
	/**
	 * 스마트스터디 Coupon 을 반환하는 함수
	 * 
	 * @param cpnnum
	 *            가져올 스마트스터디 Coupon 이름
	 * @return 스마트스터디 Coupon
	 */
	public static SSCoupon getCoupon(String cpnnum) {
		// Input is normalized the same way, so "ab12-cd" finds the coupon stored as "AB12CD".
		String key = PREF_KEY_PREFIX + convertSafeCouponCode(cpnnum); 
		return gKey2Coupon.get(key);
	}

	/**
	 * 스마트스터디 Coupon 의 中 입력한 항목을 가진 스마트스터디 Coupon 이 있는지 유무
	 * 
	 * @param cpnnum
	 *            가져올 스마트스터디 Coupon 이름
	 * @return 스마트스터디 Coupon 이 있는경우 true, 없는 경우 false
	 */
	public synchronized static boolean hasCoupon(String cpnnum) {
		return getCoupon(cpnnum) != null;
	}

	/**
	 * Coupon 정보가 Map 형태로 들어있는 KEY2COUPON 을 List 형태로 반환해주는 함수
	 * 
	 * @return List 형태의 SSCoupon 정보
	 */
	public synchronized static List<SSCoupon> getCoupons() {
		// Returns a copy; changing the list does not touch the store.
		return new ArrayList<SSCoupon>(gKey2Coupon.values());
	}

	/**
	 * Coupon 정보를 SharedPreferences, Disk Cache 에 저장할때 Encoding 하게 해주는 함수
	 * 
	 * @param txt
	 * @return Coupon 정보가 encoding 된 String 변수
	 */
	private static String encode(String txt) {
		// Without a key, or when encryption throws, the plain JSON text is stored.
		String ret = txt;
		if (gCryptoKey != null) {
			try {
				ret = SimpleCrypto.encrypt(gCryptoKey, txt);
			} catch (Exception e) {
				Log.e("sscoupon", "", e);
			}
		}
		return ret;
	}

	/**
	 * Coupon 정보를 SharedPreferences, Disk Cache 로 부터 Decoding 할때 사용하는 함수
	 * 
	 * @param txt
	 * @return Coupon 정보가 decoding 된 String 변수
	 */
	private static String decode(String txt) {
		// Without a key, or when decryption throws, the input is returned as it is, and the JSON
		// parse in loadCoupons decides whether it is usable.
		String ret = txt;
		if (gCryptoKey != null) {
			try {
				ret = SimpleCrypto.decrypt(gCryptoKey, txt);
			} catch (Exception e) {
				Log.e("sscoupon", "", e);
			}
		}
		return ret;
	}

	
	/**
	 * SSCouponActivity를 실행 시키는 함수
	 * 
	 * @param act
	 * @param requestCode
	 * @param config
	 */
	public static void startSSCouponActivity(Activity act, int requestCode, SSCouponRequestConfig config) {
		Intent intent = new Intent(act, SSCouponActivity.class);
		// Only map entries go into the JSON, so a register listener set on the config does not
		// reach the activity.
		intent.putExtra("config", config.toJSONString());
		act.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * SSCouponDialog를 실행 시키는 함수
	 * SSCouponRequestConfig의 setRegisterResultListener(...)를 이용하여 register 결고를 listener로 통지 받을 수 있습니다.
	 * @param context
	 * @param config
	 * @return
	 */
	public static SSCouponDialog startSSCouponDialog(Context context, SSCouponRequestConfig config) {
		// The constructor may create the shared Handler, so the first dialog must be made on a
		// thread with a Looper.
		SSCouponDialog dlg = new SSCouponDialog(context, config);
		dlg.show();
		return dlg;
	}
	
	/**
	 * Intent 에서 SSCoupon Config 를 가져오는 함수
	 * 
	 * @param intent
	 * @return
	 */
	public static SSCouponRequestConfig getCouponRequestConfigFromIntent(Intent intent) {
		SSCouponRequestConfig ret = null;
		if (intent != null) {
			Uri uri = intent.getData();
			if ( uri != null ) {
				String act = uri.getQueryParameter("act");
				// Only URIs carrying act=coupon, in any letter case, yield a config; anything else
				// returns null.
				if ( act != null && "coupon".equalsIgnoreCase(act) ) {
					ret = new SSCouponRequestConfig();
					ret.put(uri);
					// Set after put(uri), so a "url" query parameter cannot override the default
					// page.
					ret.setUrl(SSCouponRequestConfig.DEFAULT_URL);
				}
			}
		}
		return ret;
		
	}
	
	/**
	 * 스마트스터디 Coupon Class
	 * 
	 * <Pre class="prettyprint"> {*			
	 * *		고객님께서 갖고 계신 스마트스터디 Coupon 정보<br/>
	 * *			사용구매할 수 있는 스마트스터디 Coupon 정보<br/>
	 * *		- itemID<br>
	 * *			SysaVan 상품 이름 eg) com.sysavan.shortstory.fairytale01<br>
	 * *		- couponNumber<br>
	 * *			Coupon Code, 스마트스터디 Coupon을 구분하는 번호입니다.
	 * *		- addedtime<br>
	 * *			Coupon이 등록된 등록 시간<br>
	 * *	}</Pre>
	 * 
	 */
	public static class SSCoupon {
		/** CouponCode key 고정값 */ 
		private final String COUPONCODE = "coupon_code";
		/** ItemID key 고정값 */
		private final String ITEMID = "item_id";
		/** AddedTime key 고정값 */
		private final String ADDEDTIME = "addedtime";
		
		/** 스마트스터디 Coupon의 구분번호 */
		public final String couponNumber;
		/** 스마트스터디 상품의 ID */
		public final String itemID;
		/** 스마트스터디 Coupon 등록 될 당시의 시간 */
		public final long addedTime;

		/**
		 * SSCoupon Constructor Function
		 *  
		 * @param coupon_code
		 * @param item_id
		 * @param addedtime
		 */
		public SSCoupon(String coupon_code, String item_id, long addedtime) {
			// Coupon numbers are always kept normalized, so they match the keys built by
			// SSCouponManager.
			this.couponNumber = convertSafeCouponCode(coupon_code);
			this.itemID = item_id;
			this.addedTime = addedtime;
		}
		
		/**
		 * SSCoupon Constructor JSONObject 를 SSCoupon Class 로 사용할수 있게 해주는 함수
		 * 
		 * @param jobj
		 * @throws JSONException
		 */
		public SSCoupon(JSONObject jobj) throws JSONException {
			// getString and getLong throw when a field is missing; loadCoupons catches that and
			// skips the entry.
			this.couponNumber = convertSafeCouponCode(jobj.getString(COUPONCODE));
			this.itemID = jobj.getString(ITEMID);
			this.addedTime = jobj.getLong(ADDEDTIME);
		}
		
		/**
		 * SS Coupon 을 JSONString 형태로 반환하는 함수
		 */
		public String toString() {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put(COUPONCODE, convertSafeCouponCode(couponNumber));
				jobj.put(ITEMID, itemID);
				jobj.put(ADDEDTIME, addedTime);
			} catch (JSONException e) {
			}
			return jobj.toString();
		}
	}

}
