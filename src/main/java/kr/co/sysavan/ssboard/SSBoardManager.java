/*
 * Entry points for showing the board: initialize stores the application context and app id,
 * startSSBoardActivity passes a config as a JSON string extra to SSBoardActivity, and
 * startSSBoardDialog shows an SSBoardDialog. It also turns an incoming deep-link intent into a
 * config, pinning its target URL to the default board's scheme and host.
 */
package kr.co.sysavan.ssboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SSBoardManager {
	
	static Context gAppContext = null;
	static String gAppID = null;
	private static String gCryptoKey = null;
	public static boolean DEBUG = false;

	
	//////////////////////////////////////////////////////////////////////////////
	//
	//	Public functions...
	//
	//////////////////////////////////////////////////////////////////////////////
	
	public static void initialize(Context _applicationContext, String _appID) {
		// Stores the application context rather than the one passed, so a passed activity is not
		// retained by this static.
		gAppContext = _applicationContext.getApplicationContext();
		gAppID = _appID;
	}

	public static void startSSBoardActivity(Activity act, int requestCode, SSBoardRequestConfig config) {
		Intent intent = new Intent(act, SSBoardActivity.class); 
		// Only map entries travel in the extra; the result listener does not.
		intent.putExtra("config", config.toJSONString());
		act.startActivityForResult(intent, requestCode);
	}
	
	public static SSBoardDialog startSSBoardDialog(Context context, SSBoardRequestConfig config) {
		SSBoardDialog dlg = new SSBoardDialog(context, config);
		dlg.show();
		
		return dlg;
	}
	
	
	//////////////////////////////////////////////////////////////////////////////
	//
	//	Utility...
	//
	//////////////////////////////////////////////////////////////////////////////
	
	public static SSBoardRequestConfig getBoardRequestConfigFromIntent(Intent intent) {
		// Stays null unless the intent's data URI has act=board in any letter case; then every
		// query parameter is copied, act included.
		SSBoardRequestConfig ret = null;
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				String act = uri.getQueryParameter("act");
				if (act != null && "board".equalsIgnoreCase(act)) {
					ret = new SSBoardRequestConfig();
					ret.put(uri);
					// A url parameter that is absent or has another scheme or host is replaced by
					// DEFAULT_URL.
					if (!isBoardUrl(ret.get(SSBoardRequestConfig.URL_KEY))) {
						ret.setUrl(SSBoardRequestConfig.DEFAULT_URL);
					}
				}
			}
		}
		return ret;
	}
	
	private static boolean isBoardUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri base = Uri.parse(SSBoardRequestConfig.DEFAULT_URL);
		Uri target = Uri.parse(url);
		// A relative URL has no scheme and equalsIgnoreCase(null) is false, so it is rejected.
		return base.getScheme().equalsIgnoreCase(target.getScheme())
				&& base.getHost().equalsIgnoreCase(target.getHost());
	}
}
