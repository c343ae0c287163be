/*
 * Bridges SSGamePatcher to Unity through a lazily created singleton. On first use it registers a
 * handler on SSGamePatcher that turns each patch event into a CallFunc, passing the stored
 * listener name, a callback method name and a string argument. Events that arrive before
 * setUnityCBHandler is called are dropped. The remaining methods pass straight through to
 * SSGamePatcher's static methods.
 */
package kr.co.sysavan.ssgamelib.unity;

import kr.co.sysavan.SSGamePatcher;

import org.json.JSONException;
import org.json.JSONObject;

public class SSUnityGamePatcher {
	private static SSUnityGamePatcher mInst = null;
	private String mUnityListener = null;
	private SSUnityCBHandler mUnityCBHandler = null;
	
	/**
	 * The first call creates the instance and registers the event handler; later calls return the
	 * same instance.
	 */
	public static SSUnityGamePatcher sharedInstance() {
		if( mInst == null ) {
			mInst = new SSUnityGamePatcher();
			mInst.initHandler();
		}
		return mInst;
	}
	
	void initHandler() {
		SSGamePatcher.setUnityMode(true);
		SSGamePatcher.setUnityHandler(new SSGamePatcher.SSGamePatcherUnityHandler() {
			@Override
			public void onUnityPatchComplete() {
				if( mUnityCBHandler != null ) {
					// A final status of "100" is sent before completion, so the Unity side sees
					// the download reach full before the completion call.
					mUnityCBHandler.CallFunc(mUnityListener, "onSSPatcherDownloadStatus", "100");
				}
				if( mUnityCBHandler != null ) {
					mUnityCBHandler.CallFunc(mUnityListener, "onSSPatcherPatchComplete", "");
				}
			}
			@Override
			public void onUnityNotiDownloadStatus(int currCnt, int totalCnt) {
				// For example, 3 of 4 gives 75.0, sent as "75.0". A total of zero or less is
				// treated as 1, so 5 of 0 gives "500.0".
				float percentage = ((float) currCnt / (totalCnt <= 0? 1: totalCnt)) * 100.0f;
				
				String msg = String.valueOf(percentage);
				if( mUnityCBHandler != null ) {
					mUnityCBHandler.CallFunc(mUnityListener, "onSSPatcherDownloadStatus", msg);
				}
			}
			@Override
			public void onUnityFirstTimeAppInstall() {
				if( mUnityCBHandler != null ) {
					mUnityCBHandler.CallFunc(mUnityListener, "onSSPatcherFirstTimeAppInstall", "" );
				}
			}

			@Override
			public void onUnityEventPopupClosed(boolean willBeLaunchOtherApp) {
				// The boolean is sent to Unity as the string "1" or "0".
				String msg = willBeLaunchOtherApp ? "1" : "0";
				if( mUnityCBHandler != null ) {
					mUnityCBHandler.CallFunc(mUnityListener, "onSSPatcherEventPopupClosed", msg );
				}
			}

			@Override
			public void onUnityCheckToBeUpdatedFileUnity(String jsonStr) {
				if(mUnityCBHandler != null) {
					mUnityCBHandler.CallFunc(mUnityListener, "onSSPatcherCheckToBeUpdatedFileUnity", jsonStr);
				}
			}


		});
	}
	public void setUnityCBHandler( SSUnityCBHandler h) {
		mUnityCBHandler = h;
	}
	public void setUnityListener(String l) {
		mUnityListener = l;
	}
	/**
	 * Missing keys default to empty strings. Malformed JSON is swallowed, so the patcher is not
	 * initialized and Unity mode is not set again.
	 */
	public void initPatcher(String str) {
		try {
			JSONObject jo = new JSONObject(str);
		    String cmsId = jo.optString("cmsId", "");
		    String appId = jo.optString("appId", "");
		    String dnsPrefix = jo.optString("dnsPrefix", "");
		    SSGamePatcher.initPatcher(cmsId, appId, dnsPrefix);
		    SSGamePatcher.setUnityMode(true);
		} catch (JSONException e) {
		}
	}
	public boolean isPatchFileExist(String fileFullName) {
		return SSGamePatcher.isPatchFileExist(fileFullName);
	}
	public String getPatchFilePath(String fileFullName) {
		return SSGamePatcher.getPatchFilePath(fileFullName);
	}
	/**
	 * Receives the listener name, the callback method name and a single string parameter for each
	 * forwarded event.
	 */
	public interface SSUnityCBHandler {
		public void CallFunc( String listener, String method, String param);
	}
	public String getTextDataFromUrl(String fileFullName) {
		return SSGamePatcher.getTextDataFromUrl(fileFullName);
	}
	public String getListConfig() {
		return SSGamePatcher.getListConfig();
	}
	public void showEvents() {
		SSGamePatcher.showEvents();
	}
	public String calcMD5(String fileUrl) {
		return SSGamePatcher.calcMD5(fileUrl);
	}
	public void setUnityMode(boolean mode) {
		SSGamePatcher.setUnityMode(mode);
	}

	public void resumeCheckToBeUpdatedFile(String filteredJsonStr) {
		SSGamePatcher.resumeCheckToBeUpdatedFile(filteredJsonStr);
	}

}
