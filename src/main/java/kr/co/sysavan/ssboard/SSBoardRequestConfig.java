/*
 * Board request parameters kept as a string map whose put override trims each key and value, so
 * setters, putAll and the Uri and JSON loaders all store trimmed text. The constructor seeds the
 * default URL, makeURLParameters turns the map into a query string, and toJSONString with
 * put(JSONObject) carries the map between SSBoardManager and SSBoardActivity.
 */
package kr.co.sysavan.ssboard;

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

import org.json.JSONObject;

public class SSBoardRequestConfig extends HashMap<String, String> {
	
	public static final String APP_ID_KEY = "app_id";
	public static final String URL_KEY = "url";
	public static final String OS_KEY = "os";
	public static final String OS_VALUE = "android";
	public static final String OS_VER_KEY = "os_ver";
	/**
	 * Platform API level, fixed when the class loads.
	 */
	private static final String OS_VER_VALUE = String.valueOf(android.os.Build.VERSION.SDK_INT);
	public static final String APP_VER_KEY = "app_ver";
	public static final String PLAYER_KEY = "player_key";
	public static final String BOARD_TITLE_KEY = "board_title";
	public static final String USER_NAME_KEY = "name";
	public static final String USER_TITLE_KEY = "title";
	public static final String USER_PROFILE_IMAGE_URL_KEY = "image_url";
	public static final String OVERVIEWMODE_KEY = "overview";
	public static final String OVERWRITEUSERAGENT_KEY = "overwriteuseragent";
	public static final String USER_AGENT = "SSBoard_aos";

	public static final int BOARD_PROTOCOL_VER = 1;
	public static final String DEFAULT_URL = "http://board.test.example/";
	
	/**
	 * A field, not a map entry, so it is neither encoded into URLs nor serialized.
	 */
	SSBoardResultListener mResultListener = null;

	public SSBoardRequestConfig() {
		setUrl(DEFAULT_URL);
	}

	/**
	 * Throws when the key is absent.
	 */
	private void assertContains(String key) {
		if (!this.containsKey(key)) {
			throw new IllegalStateException(key + " is not set");
		}
	}

	String makeURLParameters(Context context) {
		// Works on a copy so the config is unchanged; os and os_ver always override stored values,
		// while app_ver is filled from package info only when absent.
		HashMap<String,String> forURLEncoding = new HashMap<String, String>(this);
		
		forURLEncoding.put(OS_KEY, OS_VALUE);
		forURLEncoding.put(OS_VER_KEY, OS_VER_VALUE);
		if (!forURLEncoding.containsKey(APP_VER_KEY)) {
			try {
				forURLEncoding.put(APP_VER_KEY, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			}
			catch (Exception e) {
				Log.e("ssboard", "", e);
			}
		}
		
		StringBuilder builder = new StringBuilder();
		for (Entry<String, String> entry : forURLEncoding.entrySet()) {
			// The url, overview and overwriteuseragent keys are left out in any letter case.
			if (!URL_KEY.equalsIgnoreCase(entry.getKey()) && 
				!OVERVIEWMODE_KEY.equalsIgnoreCase(entry.getKey()) && 
				!OVERWRITEUSERAGENT_KEY.equalsIgnoreCase(entry.getKey())) {
				try {
					builder.append(String.format("&%s=%s", URLEncoder.encode(entry.getKey(), "utf-8"), URLEncoder.encode(entry.getValue(), "utf-8")));
				}
				catch (Exception e) {
					// An entry whose encoding throws is logged and dropped.
					Log.e("ssboard", "", e);
				}
			}
		}
		
		String ret = builder.toString();
		// Each pair was prefixed with '&', so the first one is stripped; e.g. {a=1, b=2} yields
		// a=1&b=2, in the copy's HashMap iteration order.
		if (ret.startsWith("&")) {
			ret = ret.substring(1);
		}
		
		return ret;
	}
				
	public SSBoardRequestConfig setAppId(String cmsid) {
		put(APP_ID_KEY, cmsid);
		return this;
	}

	public SSBoardRequestConfig setBoardTitle(String title) {
		put(BOARD_TITLE_KEY, title);
		return this;
	}

	public SSBoardRequestConfig setUserName(String name) {
		put(USER_NAME_KEY, name);
		return this;
	}
	
	public SSBoardRequestConfig setUserTitle(String title) {
		put(USER_TITLE_KEY, title);
		return this;
	}
	
	public SSBoardRequestConfig setUserProfileImageUrl(String url) {
		put(USER_PROFILE_IMAGE_URL_KEY, url);
		return this;
	}
	
	public SSBoardRequestConfig setUrl(String url) {
		put(URL_KEY, url);
		return this;
	}
	
	public SSBoardRequestConfig setAppVer(String appver) {
		put(APP_VER_KEY, appver);
		return this;
	}
	
	public SSBoardRequestConfig setPlayerKey(String playerKey) {
		put(PLAYER_KEY, playerKey);
		return this;
	}
	
	public SSBoardRequestConfig setRegisterResultListener(SSBoardResultListener resultListener) {
		mResultListener = resultListener;
		return this;
	}

	public String toJSONString() {
		// Every value is a String, so the JSON has only string members.
		return new JSONObject(this).toString();
	}
	
	// Fallback for API levels below 11, where Uri.getQueryParameterNames() is not available
	private static Set<String> getQueryParameterNames(Uri uri) 
	{
    	   // Walks the encoded query pair by pair; e.g. a=1&b&a=2 reads a from start 0, b from
    	   // start 4 (its '=' search lands past end 5, so it is clamped), a again from start 6,
    	   // and the set keeps a, b in first-seen order.
    	   Set<String> ret = new LinkedHashSet<String>();
    	   if (uri.isOpaque()) return ret;

    	   String query = uri.getEncodedQuery();
    	   if (query == null) return ret;

    	   Set<String> names = new LinkedHashSet<String>();
    	   int start = 0;
    	   do 
    	   {
    	       int next = query.indexOf('&', start);
    	       int end = (next == -1) ? query.length() : next;

    	       int separator = query.indexOf('=', start);
    	       // An '=' beyond this pair's end belongs to a later pair, so the name runs to end.
    	       if (separator > end || separator == -1) 
    	       {
    	           separator = end;
    	       }

    	       String name = query.substring(start, separator);
			try {
				// URLDecoder turns '+' into a space as well as decoding %XX escapes.
				names.add(URLDecoder.decode(name, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

    	       // Move start to end of name.
    	       start = end + 1;
    	    } while (start < query.length());

    	    ret.addAll(names);

    	    return ret;
	}
	
	public void put(Uri uri) {
		if (uri != null) {
			Set<String> keys;
			// Uri.getQueryParameterNames exists only from API 11, hence the manual parser below
			// that.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				keys = uri.getQueryParameterNames();
			}
			else {
				keys = SSBoardRequestConfig.getQueryParameterNames(uri);
			}
			for (String key : keys) {
				// For a repeated name this gets only its first value.
				String val = uri.getQueryParameter(key);
				if (val != null) {
					put(key, val);
				}
			}
		}
	}
	
	public void put(JSONObject obj) {
		for (Iterator<String> iter = obj.keys(); iter.hasNext(); ) {
			String key = iter.next();
			// Numbers and booleans are stored as their text.
			String val = obj.optString(key, null);
			if (val != null) {
				put(key, val);
			}
		}
	}

	@Override
	public String put(String key, String value) {
		// The key must be non-null because trim is called on it; null values are stored as null,
		// and e.g. " a " becomes "a".
		return super.put(key.trim(), value != null ? value.trim() : value);
	}
	
	@Override
	public void putAll(Map<? extends String, ? extends String> map) {
		// Routes each entry through put so copied keys and values are trimmed too.
		for (Entry<? extends String, ? extends String> entry : map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}
}
