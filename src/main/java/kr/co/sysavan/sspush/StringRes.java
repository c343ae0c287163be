/*
 * Supplies the library's user-facing strings by language. getStrings picks one shared instance
 * from the resources' locale language: Japanese and Korean subclasses override each text, and any
 * other language gets the base English set.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.res.Configuration;

class StringRes {

	static StringRes _default = new StringRes();
	static StringRes _ja = new StringRes_ja();
	static StringRes _ko = new StringRes_ko();	
	
	public static StringRes getStrings(Context context) {
		Configuration conf = context.getResources().getConfiguration();
		// Reads the resource configuration locale rather than Locale.getDefault.
		String lang = conf.locale.getLanguage();
		
		StringRes ret = _default;
		if("ja".equalsIgnoreCase(lang)) {
			ret = _ja;
		} else if("ko".equalsIgnoreCase(lang)) {
			ret = _ko;
		}
		
		return ret;
	}
	
	protected StringRes() {}

	public String failsafe_app_name() {
		return "SmartBooks";
	}

	public String confirm() {
		return "confirm";
	}
	
	public String menu_option_push_to_on() {
		return "Notice On";
	}

	public String menu_option_push_to_off() {
		return "Notice Off";
	}

	public String menu_option_push_on_noti() {
		return "Now Notice is On";
	}

	public String menu_option_push_off_noti() {
		return "Now Notice is Off";
	}
	
}
