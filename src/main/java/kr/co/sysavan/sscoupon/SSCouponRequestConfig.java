package kr.co.sysavan.sscoupon;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONObject;

/**
 * SmartStudy로부터 Coupon을 등록,검증 받기 위해 SysaVanWebView가 요청할때 필요한 Property 를 담고 있는 HashMap 형태의 Class<br/>
 * autoRegister 가능 여부<br/>
 * 제공받은 COUPON_CODE<br/>
 * COUPON_CODE를 제공한 곳의 URL
 */
public class SSCouponRequestConfig extends HashMap<String, String> {

	/** autoRegister 가능 여부 */
	public static final String AUTO_KEY = "auto";

	/** SmartStudy로부터 제공받은 ID */
	public static final String APP_ID_KEY = "app_id";

	/** Coupon 을 제공한 곳의 구분자 */
	public static final String PARTNER_KEY = "partner";

	/** SmartStudy로부터 제공받은 COUPON CODE */
	public static final String COUPON_CODE_KEY = "coupon_code";

	/** Publisher 가 정의한 게임 상태 정보를 담는 데이터 */
	public static final String PLAYER_KEY = "player_key";

	/** COUPON_CODE를 제공한 곳의 URL */
	public static final String URL_KEY = "url";

	/** Device ID Key */
	public static final String DEVICE_ID_KEY = "device_id";

	/** App Version Key */
	public static final String APP_VER_KEY = "app_ver";

	/** Hidden으로 사용되는 Intent 할당되는 Value */
	public static final String OS_VALUE = "android";
	
	/** Hidden으로 사용되는 Intent 할당되는 KEY */
	public static final String OS_KEY = "os";

	/** Hidden으로 사용되는 Intent 할당되는 Value */
	private static final String OS_VER_VALUE = String.valueOf(android.os.Build.VERSION.SDK_INT);
	
	/** Hidden으로 사용되는 Intent 할당되는 KEY */
	public static final String OS_VER_KEY = "os_ver";

	public static final int COUPON_PROTOCOL_VER = 1;
	
	/** User Agent Key */
	public static final String USER_AGENT = "SSCoupon_aos";

	/** SysaVanCoupon WebView default URL */
	public static final String DEFAULT_URL = "https://coupon-api.example/coupon/webview/v1/";
	
	public static final String OVERVIEWMODE_KEY = "overview";
	
	public static final String OVERWRITEUSERAGENT_KEY = "overwriteuseragent";
	
	/**
	 * Coupon Manager 가 Register 해서 그 처리를 통과받을수 있는 Listener Class
	 */
	SSCouponRegisterResultListener mRegisterResultListener = null;
	
	/**
	 * Every config starts with the url key already present.
	 */
	public SSCouponRequestConfig() {
		setUrl(DEFAULT_URL);
	}
	
	/**
	 * Check no set value key of HashMap 
	 * @param key
	 */
	private void assertContains(String key) {
		if ( !containsKey(key) ) {
			throw new IllegalStateException(key + " is not set");
		}
	}
	
	/**
	 * Hash Value를 GET URL 형식으로 만들어주는 함수 <br/>
	 * ex) url, overview, overwriteuseragent 를 제외한 "key=value&key=value"
	 * 
	 * @param context
	 * @return Hash Value 를 GET URL 형태로 변환시켜주는 String 형태의 변수
	 */
	String makeURLParameters(Context context) {
		
		// Works on a copy, so the defaults added below never change this config.
		HashMap<String, String> forURLEncoding = new HashMap<String, String>(this);
		// os and os_ver always replace any caller value.
		forURLEncoding.put("os", OS_VALUE);
		forURLEncoding.put("os_ver", OS_VER_VALUE);
		
		// Values the caller set take precedence over these defaults.
		if ( !forURLEncoding.containsKey(APP_VER_KEY) ) {
			try {
				forURLEncoding.put(APP_VER_KEY, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			} catch (Exception e) {
				Log.e("sscoupon", "", e);
			}
		}
		
		if ( !forURLEncoding.containsKey(DEVICE_ID_KEY) ) {
			forURLEncoding.put(DEVICE_ID_KEY, SSWebLog.getUDID(context));
		}
		
		if ( !forURLEncoding.containsKey(APP_ID_KEY) ) {
			// gAppID stays null until initialize runs; a null value makes encoding throw, and the
			// catch below drops that pair.
			forURLEncoding.put(APP_ID_KEY, SSCouponManager.gAppID);
		}
		StringBuilder buf = new StringBuilder();
		for ( Map.Entry<String, String> entry : forURLEncoding.entrySet() ) {
			// url, overview and overwriteuseragent are left out of the query, compared without
			// case.
			if ( URL_KEY.equalsIgnoreCase(entry.getKey()) == false && OVERVIEWMODE_KEY.equalsIgnoreCase(entry.getKey()) == false &&
					OVERWRITEUSERAGENT_KEY.equalsIgnoreCase(entry.getKey()) == false ) {
				try {
					// Example: {a=1, b="x y"} gives "a=1&b=x+y"; pair order follows HashMap
					// iteration and is not fixed.
					buf.append(String.format("&%s=%s", URLEncoder.encode(entry.getKey(), "utf-8"), URLEncoder.encode(entry.getValue(), "utf-8")));
				} catch (Exception e) {
					Log.e("sscoupon", "", e);
				}
			}
		}
		String ret = buf.toString();
		// Removes the '&' added before the first pair.
		if ( ret.startsWith("&") ) {
			ret = ret.substring(1);
		}
		return ret;
	}
	
	/**
	 * 스마트스터디 제공한 Coupon이 자동 등록 될 수 있는지 유무를 설정
	 * 
	 * @param auto
	 * 				자동 등록 여부
	 * @return SSCouponRequestConfig 반환합니다.
	 */
	public SSCouponRequestConfig setAutoRegister(boolean auto) {
		// Stored as the strings "true" or "false", because the map holds only strings.
		put(AUTO_KEY, auto ? "true" : "false");
		return this;
	}

	/**
	 * SysaVanWebView를 사용하기 위해 발급받은 App ID 설정
	 * 
	 * @param cmsid
	 * @return SSCouponRequestConfig 반환합니다.
	 */
	public SSCouponRequestConfig setAppId(String cmsid) {
		put(APP_ID_KEY, cmsid);
		return this;
	}
	
	/**
	 * Coupon 을 분배한 채널이름을 넣는 함수
	 * 
	 * @param pub
	 *            Coupon 을 분배한 채널이름
	 * @return SSCouponRequestConfig 반환합니다.
	 */
	public SSCouponRequestConfig setPublisher(String pub) {
		put(PARTNER_KEY, pub);
		return this;
	}
	
	/**
	 * SysaVanWebView를 사용하기 위해 발급받은 COUPON CODE
	 * 
	 * @param cpnnum
	 * @return SSCouponRequestConfig 반환합니다.
	 */
	public SSCouponRequestConfig setCouponNumber(String cpnnum) {
		put(COUPON_CODE_KEY, cpnnum);
		return this;
	}

	/**
	 * SysaVanWebView 가 여는 URL
	 * 
	 * @param url
	 * @return SSCouponRequestConfig 반환합니다.
	 */
	public SSCouponRequestConfig setUrl(String url) {
		put(URL_KEY, url);
		return this;
	}

	/**
	 * Device Id 를 넣는 함수
	 * 
	 * @param deviceId
	 * @return SSCouponRequestConfig 반환합니다.
	 */
	public SSCouponRequestConfig setDeviceId(String deviceId) {
		put(DEVICE_ID_KEY, deviceId);
		return this;
	}

	/**
	 * Application 의 Version String 을 넣는 함수
	 * 
	 * @param appver
	 *            Application Version
	 * @return SSCouponRequestConfig 반환합니다.
	 */
	public SSCouponRequestConfig setAppVer(String appver) {
		put(APP_VER_KEY, appver);
		return this;
	}
	
	/**
	 * Publisher 가 정의한 게임 상태 정보를 담는 데이터
	 * 
	 * @param playerKey
	 *            Publisher 의 게임 상태 정보
	 * @return SSCouponRequestConfig 반환합니다.
	 */
	public SSCouponRequestConfig setPlayerKey(String playerKey) {
		put(PLAYER_KEY, playerKey);
		return this;
	}

	/**
	 * Coupon Manager 가 Register 해서 그 처리를 통과받을수 있는 Listener Class 입니다. 설정하지 않으면 쿠폰등록과 관련한 메시지를 받을 수 없습니다.
	 * 
	 * @param registerResultListener
	 * @return
	 */
	public SSCouponRequestConfig setRegisterResultListener(SSCouponRegisterResultListener registerResultListener) {
		mRegisterResultListener = registerResultListener;
		return this;
	}
	
	/**
	 * Utility Function
	 * 
	 * @return JSON 형태의 String 변수
	 */
	public String toJSONString() {
		// Only map entries are serialized; the listener field is left out.
		return new JSONObject(this).toString();
	}
	
	/**
	 * Query name parser for platforms older than Honeycomb. Example: "a=1&b&c=" gives a, b, c;
	 * repeated names collapse and first-seen order is kept.
	 */
	private static Set<String> getQueryParameterNames(Uri uri) {
        
        Set<String> ret = new LinkedHashSet<String>();
        
        if (!uri.isOpaque()) {
            String query = uri.getEncodedQuery();
            if (query == null) {
                return ret;
            }

            int start = 0;
            Set<String> names = new LinkedHashSet<String>();
            do {
                int next = query.indexOf('&', start);
                int end = (next == -1) ? query.length() : next;

                int separator = query.indexOf('=', start);
                // An '=' found after the next '&' belongs to a later pair, so the name runs to the
                // end of this segment.
                if (separator > end || separator == -1) {
                    separator = end;
                }

                String name = query.substring(start, separator);
                try {
					names.add(URLDecoder.decode(name, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
                
                // Move start to the next parameter.
                start = end + 1;
            } while (start < query.length());
            ret.addAll(names);
        } 
        
        return ret;
    }
	
	public void put(Uri uri) {
		if ( uri != null ) {
			Set<String> set = null;
			if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ) {
				set = uri.getQueryParameterNames();
			} else {
				set = getQueryParameterNames(uri);
			}
			for ( String key : set ) {
				// For a repeated name this takes the value of the first occurrence.
				String val = uri.getQueryParameter(key);
				if ( val != null ) {
					put(key, val);
				}
			}
		}
	}
	
	public void put(JSONObject jobj) {
		Iterator<String> iter = jobj.keys();
		while ( iter.hasNext() ) {
			String key = iter.next();
			// Non-string values such as numbers and booleans are stored in their string form.
			String val = jobj.optString(key, null);
			if ( val != null ) {
				put(key, val);
			}
		}
	}
	
	/**
	 * key, value 값을 trim()을 이용하여 공백이 제거한후 값을 설정한다. 
	 */
	@Override
	public String put(String key, String value) {
		// Both key and value are trimmed; a null key throws here, while a null value is stored as
		// null.
		return super.put(key.trim(), value != null ? value.trim() : value);
	}
	
	@Override
	public void putAll(Map<? extends String, ? extends String> map) {
		// Routed through put so copied entries are trimmed too.
		Iterator<? extends Entry<? extends String, ? extends String>> i = map.entrySet().iterator();
		while ( i.hasNext()) {
			Entry<? extends String, ? extends String> e = i.next();
			put(e.getKey(), e.getValue());
		}
	}
}
