package kr.co.sysavan.sspush;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import java.util.Locale;
import java.util.TimeZone;

import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSWebLog;

/**
 * GCM push settings. Every value is kept in the preferences file "sspush", so that a receiver
 * started in a fresh process (SSPushReceiver, SSLocalPush) still finds what initPush stored.
 */
public class SSPush {
	private static final String TAG = "SSPush";
	private static final String PrefName = "sspush";

	public interface OnNotificationListener {
		/** false drops the push before any filter runs. */
		boolean onNotificationRecved(Bundle pushInfo);
		/** false drops the push after the filters passed. */
		boolean onNotificationChecked(Bundle pushInfo);
		/** An intent to open on touch, or null for the one the push asks for. */
		Intent onMakeCustomIntent(Bundle pushInfo);
		void onNotificationShowed(Bundle pushInfo);
	}

	/**
	 * Held only in a static field, so unlike the preferences it is lost when the process restarts.
	 * A receiver started in a fresh process sees null.
	 */
	private static OnNotificationListener mListener = null;

	public static void setNotificationListener(OnNotificationListener l) {
		mListener = l;
	}

	public static OnNotificationListener getNotificationListener() {
		return mListener;
	}

	/**
	 * Stores the device's details that the registration post sends, then asks GCM for a
	 * registration id; it comes back to SSPushReceiver as a REGISTRATION intent.
	 */
	public static void initPush(Context context, String senderId, String cmsId) {
		Locale locale = Locale.getDefault();
		String appVersion = "";
		// If the version cannot be read, it is stored as "".
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		setPref(context, "sender_id", senderId);
		setPref(context, "app_name", cmsId);
		setPref(context, "device_uid", SSWebLog.getUDID(context));
		setPref(context, "app_version", appVersion);
		setPref(context, "device_name", Build.DEVICE);
		setPref(context, "device_model", Build.MODEL);
		setPref(context, "device_version", Build.VERSION.RELEASE);
		// The key is spelled "langugage". Anything reading it must use the same spelling.
		setPref(context, "langugage", locale.getLanguage());
		setPref(context, "timezone", TimeZone.getDefault().getID());
		setPref(context, "country", locale.getCountry());

		// Must come after the preferences are written, because registerPush reads sender_id from
		// them.
		registerPush(context);
	}

	public static void registerPush(Context context) {
		try {
			Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
			intent.setPackage("com.google.android.gsf");
			// GCM reads the requesting app from this PendingIntent. The empty Intent only gives it
			// something to wrap.
			intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			// This is "" if initPush never ran.
			intent.putExtra("sender", getPref(context, "sender_id"));
			context.startService(intent);
		} catch (Exception e) {
			// Failures to start the service are logged, not rethrown.
			SSLog.e(TAG, "registerPush", e);
		}
	}

	/** Sets the launcher's badge through the BADGE_COUNT_UPDATE broadcast, when enabled. */
	public static void setBadgeCount(Context context, int count, String pkgName, String clsName) {
		// Off by default. Nothing is sent until setBadgeEnabled(true) is called.
		if (!getPrefBool(context, "badge_enabled")) return;

		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", pkgName);
		intent.putExtra("badge_count_class_name", clsName);
		context.sendBroadcast(intent);
	}

	public static void setBadgeCount(Context context, int count) {
		// Uses the stored intent class, which is "" until setIntentClass runs.
		setBadgeCount(context, count, context.getPackageName(), getIntentClass(context));
	}

	public static void setBadgeEnabled(Context context, boolean enabled) {
		setPrefBool(context, "badge_enabled", enabled);
	}

	public static boolean getPausePushNoti(Context context) {
		return getPrefBool(context, "pause_push_noti");
	}

	public static void setPausePushNoti(Context context, boolean pause) {
		setPrefBool(context, "pause_push_noti", pause);
	}

	/** Class name of the activity a notification opens; "" if unset. */
	public static String getIntentClass(Context context) {
		return getPref(context, "intent_class");
	}

	public static void setIntentClass(Context context, String clsName) {
		setPref(context, "intent_class", clsName);
	}

	/** The notification's default title; "" if unset. */
	public static String getAppName(Context context) {
		return getPref(context, "app_title");
	}

	public static void setAppName(Context context, String appName) {
		setPref(context, "app_title", appName);
	}

	/** The notification's small icon; -1 if unset. */
	public static int getIconResVal(Context context) {
		return pref(context).getInt("icon_res", -1);
	}

	public static void setIconResVal(Context context, int resId) {
		setPrefInt(context, "icon_res", resId);
	}

	/** The picture of a bigpic push whose img is "def"; 0 if unset. */
	public static int getBigPicResVal(Context context) {
		return getPrefInt(context, "bigpic_res");
	}

	private static SharedPreferences pref(Context context) {
		// Every key lives in this one private file, shared by all these accessors.
		return context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
	}

	public static String getPref(Context context, String key) {
		// Missing keys read as "".
		return pref(context).getString(key, "");
	}

	public static void setPref(Context context, String key, String val) {
		// commit writes to disk before returning, so the value is in place for a receiver in
		// another process. It blocks the calling thread while doing so.
		pref(context).edit().putString(key, val).commit();
	}

	public static boolean getPrefBool(Context context, String key) {
		return pref(context).getBoolean(key, false);
	}

	public static void setPrefBool(Context context, String key, boolean val) {
		pref(context).edit().putBoolean(key, val).commit();
	}

	public static int getPrefInt(Context context, String key) {
		// Missing keys read as 0.
		return pref(context).getInt(key, 0);
	}

	public static void setPrefInt(Context context, String key, int val) {
		pref(context).edit().putInt(key, val).commit();
	}
}
