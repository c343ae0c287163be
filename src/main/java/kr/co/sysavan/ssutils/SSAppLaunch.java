package kr.co.sysavan.ssutils;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

/**
 * Finds, starts and opens the store page of other apps, through the application set in SSUtils.
 */
public class SSAppLaunch {
	private static final String TAG = "SSAppLaunch";
	/** Started from the game engine's thread with the application context: each start needs a new task. */
	private static boolean mGameEngineMode = false;

	public static void setGameEngineMode(boolean b) {
		mGameEngineMode = b;
	}

	private static Intent prepare(Intent intent) {
		if (mGameEngineMode) {
			// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK. This
			// static flag applies to every later start until it is reset.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	/**
	 * The installed package: pkgName if installed, else the package that handles urlScheme;
	 * "" if neither.
	 */
	public static String getProperPkgName(String pkgName, String urlScheme) {
		Application app = SSUtils.getApp();
		if (!TextUtils.isEmpty(pkgName)) {
			try {
				// Throws NameNotFoundException when pkgName is not installed; the scheme lookup
				// below is then tried.
				app.getPackageManager().getPackageInfo(pkgName, 0);
				return pkgName;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		if (!TextUtils.isEmpty(urlScheme)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme));
			List<ResolveInfo> l = app.getPackageManager().queryIntentActivities(intent, 0);
			if (!l.isEmpty()) {
				// When several apps handle the scheme, the first match the package manager returns
				// is taken.
				return l.get(0).activityInfo.packageName;
			}
		}
		return "";
	}

	public static boolean isInstalled(String pkgName, String urlScheme) {
		// True when either the package or a handler of the scheme is found.
		return getProperPkgName(pkgName, urlScheme).length() > 0;
	}

	/** Starts the package's launcher activity; false if it has none or the start fails. */
	public static boolean RunApp(String pkgName) {
		try {
			Application app = SSUtils.getApp();
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(pkgName);
			// getLaunchIntentForPackage gives null for a package with no launcher activity,
			// including one that is not installed.
			if (intent == null) {
				return false;
			}
			app.startActivity(prepare(intent));
			return true;
		} catch (Exception e) {
			Log.d(TAG, String.format("RunApp exception occured : %s", e.getMessage()));
		}
		return false;
	}

	public static boolean RunAppByUrl(String urlScheme) {
		try {
			// Nothing checks for a handler first; a scheme nothing handles throws and yields
			// false.
			SSUtils.getApp().startActivity(prepare(new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme))));
			return true;
		} catch (Exception e) {
			Log.d(TAG, String.format("RunAppByUrl exception occured : %s", e.getMessage()));
		}
		return false;
	}

	/** Opens appId's page in the store that market names (as in SSPatcher.moveToAppStore). */
	public static boolean ProcessInstall(String market, String appId) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Markets are matched by substring, in this order, and the first match wins.
		if (market.indexOf("tstore") >= 0) {
			intent = new Intent("COLLAB_ACTION");
			intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
			// getBytes() uses the platform's default charset.
			intent.putExtra("com.skt.skaf.COL.URI", ("PRODUCT_VIEW/" + appId + "/0").getBytes());
			intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
		} else if (market.indexOf("ozstore") >= 0) {
			intent = new Intent();
			intent.setClassName("android.lgt.appstore", "android.lgt.appstore.ExternalUpdate");
			intent.putExtra("PID", appId);
		} else if (market.indexOf("googlemarket") >= 0) {
			// The remaining stores keep ACTION_VIEW and differ only in the URI.
			intent.setData(Uri.parse("market://details?id=" + appId));
		} else if (market.indexOf("ssapps") >= 0) {
			intent.setData(Uri.parse("samsungapps://ProductDetail/" + appId));
		} else if (market.indexOf("amazon") >= 0) {
			intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appId));
		} else if (market.indexOf("nstore") >= 0) {
			intent.setData(Uri.parse("appstore://store?packageName=" + appId));
		} else {
			// An unknown market starts nothing.
			Log.d(TAG, "ProcessInstall unsupported market : " + market);
			return false;
		}
		try {
			SSUtils.getApp().startActivity(prepare(intent));
			return true;
		} catch (Exception e) {
			Log.d(TAG, String.format("ProcessInstall exception occured : %s", e.getMessage()));
		}
		return false;
	}
}
