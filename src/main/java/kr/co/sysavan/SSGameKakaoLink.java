/*
 * Static bridge that shares app links through the KakaoLink and StoryLink helpers and recovers
 * data passed back when the app is launched from such a link. Callers must set the activity first,
 * since every link call reads it, and addMetaData entries describe per-platform install and
 * execute URLs. When a link is sent, the app-data key is saved as a property and appended as a
 * query parameter to each execute URL. On a later launch, checkAppLaunchData reads that saved key
 * back to pull the value from the launch URI. The message-box variant posts to a handler so that
 * the dialog is built on the handler's looper thread.
 */
package kr.co.sysavan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.KakaoLink;
import kr.co.sysavan.ssgamelib.StoryLink;
import kr.co.sysavan.ssutils.SSUtils;

@SuppressLint("HandlerLeak") 
public class SSGameKakaoLink {
	public interface SSGameKakaoLinkQueueMessage extends CommonGLQueueMessage {
		
	}

	/**
	 * Property name under which the most recent app-data key is stored, tying a sent link to the
	 * next launch.
	 */
	private static final String LatestAppDataKey = "ssgamekakaolink_appdata";
	
	private static Activity mAct = null;
	/**
	 * Per-platform metadata entries in insertion order; passed as they are when no app data is
	 * attached.
	 */
	private static ArrayList<Map<String, String>> mMetaInfoArray = new ArrayList<Map<String, String>>();
	private static Map<String, Object> mStoryUrlInfoAndroid = new Hashtable<String, Object>(1);
	private static String mAppLaunchData = "";
	
	public static void setActivity(Activity act) {
		mAct = act;
	}
	
	public static void clearMetaDatas() {
		mMetaInfoArray.clear();
	}
	
	/**
	 * Hashtable rejects null values, so all four arguments must be non-null or put throws
	 * NullPointerException.
	 */
	public static void addMetaData(String os, String deviceType, String installUrl, String executeUrl) {
		Map<String, String> metaInfo = new Hashtable<String, String>(1);
		metaInfo.put("os", os);
		metaInfo.put("devicetype", deviceType);
		metaInfo.put("installurl", installUrl);
		metaInfo.put("executeurl", executeUrl);
		mMetaInfoArray.add(metaInfo);
	}
	
	public static void checkAppLaunchData(String data) {
		if (!SSUtils.isEmptyString(data)) {
			Uri u = Uri.parse(data);
			String k = SSGameProperty.getString(LatestAppDataKey, "");
			if (SSUtils.isEmptyString(k)) {
				mAppLaunchData = "";
			} else {
				mAppLaunchData = u.getQueryParameter(k);
			}
		}
	}
	
	public static String getAppLaunchData() {
		return mAppLaunchData;
	}
	
	/**
	 * Clears both the saved key and the cached value so that a stale key is not matched against a
	 * later launch.
	 */
	public static void clearAppLaunchData() {
		SSGameProperty.setString(LatestAppDataKey, "");
		mAppLaunchData = "";
	}
	
	public static boolean getIsInstalled() {
		KakaoLink kakaoLink = KakaoLink.getLink(mAct.getApplicationContext());
		return kakaoLink.isAvailableIntent();
	}
	
	/**
	 * Nothing happens unless the KakaoLink intent is available, and only then is the app-data key
	 * saved through getMetaDataWithAppData. If the package lookup fails, the stack trace is
	 * printed and nothing is sent.
	 */
	public static void openAppLink(String title, String msg, String appDataKey, String appDataVal) {
		KakaoLink kakaoLink = KakaoLink.getLink(mAct.getApplicationContext());
		if (kakaoLink.isAvailableIntent()) {
			ArrayList<Map<String, String>> miList = getMetaDataWithAppData(appDataKey, appDataVal);
			try {
				String pkgName = mAct.getPackageName();
				String versionName = mAct.getPackageManager().getPackageInfo(mAct.getPackageName(), 0).versionName;
				String url = "http://link.kakao.com";
				kakaoLink.openKakaoAppLink(mAct, url, msg, pkgName, versionName, title, "UTF-8", miList);
				
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Ordinals travel in Message.what and are mapped back with values(), so this order must stay
	 * in step between sender and handler.
	 */
	enum Msg {
		OpenAppLink,
		OpenAppLinkWithMsgBox
	}
	
	/**
	 * Created with no Looper argument, so it is bound to the thread that initializes this class;
	 * openAppLinkWithMsgBox posts here so that the dialog is built on that thread.
	 */
	static Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			Msg ssmsg = Msg.values()[msg.what];
			switch (ssmsg) {
			case OpenAppLinkWithMsgBox:
				Bundle bd = msg.getData();
				openAppLinkWithMsgBoxInternal(bd.getString("title"), bd.getString("msg"), bd.getString("appDataKey"), bd.getString("appDataVal"),
					bd.getString("msgBoxTitle"), bd.getString("msgBoxMsg"), bd.getString("msgBoxOkBtn"), bd.getString("msgBoxCancelBtn"));
				break;
			default:
				break;
			}
		}
	};

	private static void openAppLinkWithMsgBoxInternal(String title, String msg, String appDataKey, String appDataVal, String msgBoxTitle,
			String msgBoxMsg, String msgBoxOkBtn, String msgBoxCancelBtn) {
		KakaoLink kakaoLink = KakaoLink.getLink(mAct.getApplicationContext());
		if (kakaoLink.isAvailableIntent()) {
			// Final copies let the click listener capture them. The OK button calls openAppLink,
			// which checks availability again, while the cancel button has no listener and only
			// closes the dialog.
			final String fTitle = title;
			final String fMsg = msg;
			final String fAppDataKey = appDataKey;
			final String fAppDataVal = appDataVal;
			DialogInterface.OnClickListener listenerConfirm = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openAppLink(fTitle, fMsg, fAppDataKey, fAppDataVal);
				}
			};
			new AlertDialog.Builder(mAct)
					.setTitle(msgBoxTitle)
					.setMessage(msgBoxMsg)
					.setPositiveButton(msgBoxOkBtn, listenerConfirm)
					.setNegativeButton(msgBoxCancelBtn, null)
					.show();
		}
	}
	
	public static void openAppLinkWithMsgBox(String title, String msg, String appDataKey, String appDataVal, String msgBoxTitle,
			String msgBoxMsg, String msgBoxOkBtn, String msgBoxCancelBtn) {
		Message m = new Message();
		m.what = Msg.OpenAppLinkWithMsgBox.ordinal();
		Bundle bd = new Bundle();
		bd.putString("title", title);
		bd.putString("msg", msg);
		bd.putString("appDataKey", appDataKey);
		bd.putString("appDataVal", appDataVal);
		bd.putString("msgBoxTitle", msgBoxTitle);
		bd.putString("msgBoxMsg", msgBoxMsg);
		bd.putString("msgBoxOkBtn", msgBoxOkBtn);
		bd.putString("msgBoxCancelBtn", msgBoxCancelBtn);
		m.setData(bd);
		mHandler.sendMessage(m);
	}
	
	private static ArrayList<Map<String, String>> getMetaDataWithAppData(String appDataKey, String appDataVal) {
		SSGameProperty.setString(LatestAppDataKey, appDataKey);
		
		ArrayList<Map<String, String>> miList = null;
		if (SSUtils.isEmptyString(appDataKey)) {
			miList = mMetaInfoArray;
		} else if (mMetaInfoArray.isEmpty()) {
			miList = mMetaInfoArray;
		} else {
			miList = new ArrayList<Map<String,String>>();
			for (Map<String, String> mi : mMetaInfoArray) {
				Map<String, String> metaInfo = new Hashtable<String, String>(1);
				metaInfo.put("os", mi.get("os"));
				metaInfo.put("devicetype", mi.get("devicetype"));
				metaInfo.put("installurl", mi.get("installurl"));
				metaInfo.put("executeurl", (mi.get("executeurl") + (mi.get("executeurl").contains("?") ? "&" : "?") + Uri.encode(appDataKey)) + "=" + Uri.encode(appDataVal));
				miList.add(metaInfo);
			}
		}
		return miList;
	}
	
	// story
	
	public static boolean getIsStoryInstalled() {
		StoryLink sl = StoryLink.getLink(mAct.getApplicationContext());
		return sl.isAvailableIntent();
	}
	
	public static void setStoryUrlInfo(String title, String desc, String imageUrl, String type) {
		mStoryUrlInfoAndroid.clear();
		mStoryUrlInfoAndroid.put("title", title);
		mStoryUrlInfoAndroid.put("desc", desc);
		// The image URL is stored as a one-element array, the only non-string value here; each
		// call overwrites the map that openStoryLink reads.
		mStoryUrlInfoAndroid.put("imageurl", new String[] {imageUrl});
		mStoryUrlInfoAndroid.put("type", type);
	}
	
	/**
	 * Uses the story info from the last setStoryUrlInfo call; if the package info lookup fails,
	 * nothing is opened and nothing is reported.
	 */
	public static void openStoryLink(String post, String appName) {
		StoryLink storyLink = StoryLink.getLink(mAct.getApplicationContext());
		if (storyLink.isAvailableIntent()) {
			try {
				storyLink.openKakaoLink(mAct, post, mAct.getPackageName(), mAct.getPackageManager().getPackageInfo(mAct.getPackageName(),  0).versionName,
					appName, "UTF-8", mStoryUrlInfoAndroid);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
	}
}
