/*
 * Holds the display and delivery options of one push notification. parse fills it from a JSON
 * payload and convertToBundle flattens it into an Android Bundle. Every field starts at a default,
 * so an instance stays usable when parsing fails. parse reads snake_case JSON keys, and
 * convertToBundle writes the same keys back with small_icon_resid added. The Style and Option
 * constants supply the literal values used as defaults for style, img, sound, vibrate, light and
 * touch_evt.
 */
package kr.co.sysavan.sspush;

import android.os.Build;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class PushExtInfo {
	public class Style {
		public static final String txt = "txt";
		public static final String bigTxt = "bigtxt";
		public static final String bigPic = "bigpic";
	}

	public class Option {
		public static final String none = "none";
		public static final String def = "def";
		public static final String sys = "sys";
		public static final String custom = "custom";
		public static final String market = "market";
		public static final String web = "web";
		public static final String run_app = "run_app";
	}
	
	/**
	 * Stays -1 until parse stores the resource id passed in by the caller.
	 */
	public int smallIconResId = -1;
	public String style = Style.txt;
	public String img = Option.def;
	public String ticker = "";
	public String title = "";
	public String msg = "";
	public String bigTitle = "";
	public String bigMsg = "";
	public String sound = Option.sys;
	public String vibrate = Option.sys;
	public String vibratePatterns = "";
	public String light = Option.sys;
	public String uid = "";
	public boolean ignoreIfEqual = false;
	public String expiredDate = "";
	public String includeCountries = "";
	public String excludeCountries = "";
	public String meta = "";
	public String touchEvt = Option.def;
	public String touchEvtData = "";
	public String minimumAppVersion = "";
	
	
	public PushExtInfo() {
	}
	
	/**
	 * Each field goes into a fresh Bundle under its snake_case key, so the Bundle can travel in an
	 * Intent and be read back key by key.
	 */
	public Bundle convertToBundle() {
		Bundle ret = new Bundle();
		
		ret.putInt("small_icon_resid", smallIconResId);
		ret.putString("style", style);
		ret.putString("img", img);
		ret.putString("ticker", ticker);
		ret.putString("title", title);
		ret.putString("msg", msg);
		ret.putString("big_title", bigTitle);
		ret.putString("big_msg", bigMsg);
		ret.putString("sound", sound);
		ret.putString("vibrate", vibrate);
		ret.putString("vibrate_patterns", vibratePatterns);
		ret.putString("light", light);
		
		ret.putString("uid", uid);
		ret.putBoolean("ignore_if_equal", ignoreIfEqual);
		ret.putString("expired_date", expiredDate);
		ret.putString("include_countries", includeCountries);
		ret.putString("exclude_countries", excludeCountries);
		ret.putString("meta", meta);
		ret.putString("touch_evt", touchEvt);
		ret.putString("touch_evt_data", touchEvtData);
		ret.putString("minimum_appversion", minimumAppVersion);
		
		return ret;
	}
	
	/**
	 * Returns true only when jsonStr is non-null and valid JSON. Absent keys fall back to
	 * defaults, and several defaults reuse fields assigned just above, so the order of assignments
	 * matters. With defTitle "T", defMessage "M" and jsonStr {"title":"A"}, the result is title
	 * "A", msg "M", ticker "M", bigTitle "A" and bigMsg "M".
	 */
	public boolean parse(String jsonStr, 
			String defTitle, String defMessage, int smallIconResId) {
		boolean ret = false; // true if parsing correctly
		
		try {
			if (jsonStr != null) {
				JSONObject jobj = new JSONObject(jsonStr);
				
				this.smallIconResId = smallIconResId;
				style = jobj.optString("style", Style.txt).trim();
				img = jobj.optString("img", Option.def).trim();
				title = jobj.optString("title", defTitle).trim();
				msg = jobj.optString("msg", defMessage).trim();
				ticker = jobj.optString("ticker", msg).trim();
				bigTitle = jobj.optString("big_title", title).trim();
				bigMsg = jobj.optString("big_msg", msg).trim();
				sound = jobj.optString("sound", Option.sys).trim();
				vibrate = jobj.optString("vibrate", Option.sys).trim();
				vibratePatterns = jobj.optString("vibrate_patterns", "").trim();
				light = jobj.optString("light", Option.sys).trim();
				uid = jobj.optString("uid", "").trim();
				ignoreIfEqual = jobj.optBoolean("ignore_if_equal", false);
				expiredDate = jobj.optString("expired_date", "").trim();
				includeCountries = jobj.optString("include_countries", "").trim();
				excludeCountries = jobj.optString("exclude_countries", "").trim();
				meta = jobj.optString("meta", "").trim();
				// These last three are stored as read, without trim.
				touchEvt = jobj.optString("touch_evt", Option.def);
				touchEvtData = jobj.optString("touch_evt_data", "");
				minimumAppVersion = jobj.optString("minimum_appversion", "");
				
				ret = true;
			}
		} catch (JSONException e) {
			
		}
		
		// On null or malformed input, only the icon, style and text fields are reset to the
		// caller's defaults. The other fields keep whatever values the instance already held.
		if (!ret) {
			this.smallIconResId = smallIconResId;
			style = Style.txt;
			title = defTitle;
			msg = defMessage;
			ticker = msg;
			bigTitle = title;
			bigMsg = msg;
		}
		
		// The big text and big picture notification styles need API 16, so older devices get plain
		// text whether or not parsing succeeded.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			style = Style.txt;
		}
		
		return ret;
	}
}
