/*
 * Acts as the client for a remote player service: it registers or logs in a player, keeps the
 * returned public and private keys in memory and in a private SharedPreferences file, and then
 * uses those keys to read and write player metadata, counters and events. Each public request
 * method first checks connectivity through getNetworkMode. It then builds a URL from the base mUrl
 * and, for POST calls, a list of form fields, and passes them to an HttpRequestTask run on
 * SSNetworkThreadExecutor. The task performs the HTTP exchange and calls a _ResponseHandler, which
 * parses the body and calls the caller's listener. setApplication must be called before any
 * network method.
 */
package kr.co.sysavan.sspatcher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import kr.co.sysavan.sspatcher.SSWebLog.NetworkMode;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reach this through inst(). An instance built directly with the public constructor has its own
 * in-memory key fields. It still reads and writes the same preference file, because the file name
 * is static.
 */
public class SSApi {
	
	/**
	 * Created lazily by inst() and kept for the life of the process.
	 */
	private static SSApi sInst = null;
	private static String LOG_TAG = "ssapi";
	/**
	 * Name of the single private SharedPreferences file that holds every SSAPI_* key read or
	 * written here.
	 */
	private static String DefaultPrefConf = "SSApiPreference";
	/**
	 * Filled from the preference cache or from a register or login response. It is null before
	 * that and again after playerLogout. GET requests put the public key in the query string, and
	 * POST requests put the private key in the form.
	 */
	private String mPublicKey = null;
	private String mPrivateKey = null;
	/**
	 * Written by the register and login handlers, by playerGetInfo, and by a successful
	 * playerSetInfo. The register and login paths also persist it as SSAPI_PLAYER_INFO_NAME.
	 */
	private String mPlayerName = null;
	/**
	 * Set only by playerGetInfo and playerSetInfo, and held in memory only; no preference key
	 * stores it.
	 */
	private String mPlayerEmail = null;
	private String mRealm = null;
	private Application mApp = null;
	private Handler mHandler = null;
	/**
	 * Base address that every request URL is formatted from. URLs are built when each method runs,
	 * so a setTestUrl switch affects only requests started after it.
	 */
	private String mUrl = null;
	
	public SSApi()
	{
		// new Handler() binds to the calling thread's Looper. The first inst() call must therefore
		// come from a thread that has a Looper, such as the main thread, or this constructor
		// throws.
		mHandler = new Handler();
		mUrl = "https://api.service.example";
	}
	
	/**
	 * The first call creates the instance, and every later call returns that same object.
	 */
	public static SSApi inst() 
	{
		if (sInst == null) {
			sInst = new SSApi();
		}
		return sInst;
	}

	public void setApplication(Application app) 
	{
		// getNetworkMode and device-id creation dereference mApp directly, so network methods fail
		// with a NullPointerException until this has been called. The preference helpers instead
		// fall back to defaults or do nothing while it is null.
		mApp = app;
	}
	
	/**
	 * 로그아웃상태로 메모리에 SSApi키를 삭제함 
	 */
	public void playerLogout()
	{
		// Memory is cleared first, then the persisted copies, so the next register call finds no
		// cached keys and contacts the server. SSAPI_DEVICE_ID is not removed, so the same device
		// id survives a logout.
		mPublicKey = null;
		mPrivateKey = null;
		mPlayerName = null;
		mPlayerEmail = null;
		mRealm		= null;
		clearPref("SSAPI_PUBLIC_KEY");
		clearPref("SSAPI_PRIVATE_KEY"); 
		clearPref("SSAPI_REALM");		
		clearPref("SSAPI_PLAYER_INFO_NAME");
		clearPref("SSAPI_KAKAO_USERID");
		clearPref("SSAPI_FACEBOOK_USERID");
	}
	
	/**
	 * 만약 플레이어가 등록되었다면 플레이어의 public key를 리턴하고, 그렇지 않다면 null를 리턴함 
	 */
	public String getPublicKey()
	{
		return mPublicKey;
	}
	
	/**
	 * 만약 플레이어가 등록되었다면 플레이어의 private key를 리턴하고, 그렇지 않다면 null를 리턴함 
	 */
	public String getPrivateKey()
	{
		return mPrivateKey;
	}
	
	/**
	 * httpOk is true together with the body text when the exchange completed. It is false with a
	 * null body when any exception was thrown, including a connection failure, a timeout or, for
	 * POST, any status other than 200.
	 */
	public interface _ResponseHandler
	{
		void handleResponse(boolean httpOk, String reponse);
	}
	
	/**
	 * 플레이어를 등록함
	 * @param realm 서비스의 realm
	 * @param userId 사용자의 facebook user id
	 * @param accToken 사용자의 facebook access token
	 * @param clientId facebook의 client id
	 * @param listener 등록결과리스너
	 */
	public void playerRegisterToFacebook(String realm, String userId, String accToken,
			String clientId,
			final OnSSApiPlayerRegisterListener listener)
	{
		// Cache path: when the public key, private key, realm and a saved Facebook user id are all
		// present in preferences, they are loaded into memory and the listener reports success
		// with isNew false, with no network call.
		String pubKey = getPrefString("SSAPI_PUBLIC_KEY", null);
		String priKey = getPrefString("SSAPI_PRIVATE_KEY", null); 
		String r = getPrefString("SSAPI_REALM", null);		
		String savedUserId = getPrefString("SSAPI_FACEBOOK_USERID", null);
		
		if (pubKey != null &&
			priKey != null &&
			r != null &&
			savedUserId != null) {
			mPublicKey = pubKey;
			mPrivateKey = priKey;
			mRealm = r;
			mPlayerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);
			SSLog.d(LOG_TAG, "Already registered. Call listener with local data, user_id=" + mPlayerName);
			listener.onSSApiPlayerRegistered(true, false);
			return;
		}

		NetworkMode networkMode;
		networkMode = getNetworkMode();
		// Without a usable connection, the listener is told of the failure synchronously, before
		// this method returns.
		if (networkMode == NetworkMode.None || networkMode == NetworkMode.Airplane) {
			SSLog.d(LOG_TAG, "network is not activated.");
			listener.onSSApiPlayerRegistered(false, false);
			return;
		}
		
		// Creates and persists a device id on first use, so later calls and the other register or
		// login methods reuse the same value.
		String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
		if (deviceId == null) {
			deviceId = SSWebLog.getUDID(mApp.getApplicationContext());
			setPrefString("SSAPI_DEVICE_ID", deviceId);
		}
		SSLog.d(LOG_TAG, String.format("device id = %s", deviceId));

		String url = "";
		List<NameValuePair> data = null;
		try {
			url = String.format("%s/player/connect/facebook/register/", mUrl);
			data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("realm", realm));
			data.add(new BasicNameValuePair("user_id", userId));
			data.add(new BasicNameValuePair("access_token", accToken));
			data.add(new BasicNameValuePair("client_id", clientId));
		} catch (Exception e) {
		}
		
		// The request is a form POST because data is non-null. The anonymous handler runs later
		// from the task, after this method has returned.
		HttpRequestTask up = new HttpRequestTask();
		up.setParam(url, data, new _ResponseHandler() {
			
			@Override
			public void handleResponse(boolean httpOk, String reponse) 
			{
				// org.json's optString returns "" for a missing field, so a body such as
				// {"public_key":"p"} still counts as success and stores empty strings for the
				// other values. Only a body that is not a JSON object ends in failure. isNew comes
				// from "new" and is false when that field is absent.
				if (httpOk && reponse != null) {
					JSONObject obj = null;
					boolean isNew = false;
					try {
						obj = new JSONObject(reponse);
						mPublicKey = obj.optString("public_key");
						mPrivateKey = obj.optString("private_key");
						mPlayerName = obj.optString("name");
						mRealm = obj.optString("realm");
						isNew = obj.optBoolean("new");
					} catch (JSONException e) {
						obj = null;
						e.printStackTrace();
					}
					if (obj != null) {
						setPrefString("SSAPI_PUBLIC_KEY", mPublicKey);
						setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey); 
						setPrefString("SSAPI_REALM", mRealm);		
						setPrefString("SSAPI_PLAYER_INFO_NAME", mPlayerName);
						// Saving the Facebook user id here is what lets the next
						// playerRegisterToFacebook call take the cache path.
						setPrefString("SSAPI_FACEBOOK_USERID", userId);
						listener.onSSApiPlayerRegistered(true, isNew);
						return;
					}
				}
				
				// Reached when the request failed or when the body could not be parsed as a JSON
				// object.
				listener.onSSApiPlayerRegistered(false, false);				
			}
		});
		up.execute(SSNetworkThreadExecutor.inst());		
	}
	
	/**
	 * 플레이어를 등록함
	 * @param realm 서비스의 realm
	 * @param userId 사용자의 kakao user id
	 * @param accToken 사용자의 kakao access token
	 * @param clientId kakao sdk의 client id
	 * @param sdkVer kakao sdk 버전
	 * @param listener 등록결과리스너
	 */
	public void playerRegisterToKakao(String realm, String userId, String accToken,
			String clientId,
			String sdkVer,
			final OnSSApiPlayerRegisterListener listener)
	{
		// Same cache rule as the Facebook variant, but keyed on the saved Kakao user id. Both
		// providers write the same key and realm slots, so keys stored by either provider satisfy
		// the key part of this check.
		String pubKey = getPrefString("SSAPI_PUBLIC_KEY", null);
		String priKey = getPrefString("SSAPI_PRIVATE_KEY", null); 
		String r = getPrefString("SSAPI_REALM", null);		
		String savedUserId = getPrefString("SSAPI_KAKAO_USERID", null);
		
		if (pubKey != null &&
			priKey != null &&
			r != null &&
			savedUserId != null) {
			mPublicKey = pubKey;
			mPrivateKey = priKey;
			mRealm = r;
			mPlayerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);
			SSLog.d(LOG_TAG, "Already registered. Call listener with local data, user_id=" + mPlayerName);
			listener.onSSApiPlayerRegistered(true, false);
			return;
		}
		NetworkMode networkMode;
		networkMode = getNetworkMode();
		if (networkMode == NetworkMode.None || networkMode == NetworkMode.Airplane) {
			listener.onSSApiPlayerRegistered(false, false);
			return;
		}
		
		String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
		if (deviceId == null) {
			deviceId = SSWebLog.getUDID(mApp.getApplicationContext());
			setPrefString("SSAPI_DEVICE_ID", deviceId);
		}
		
		String url = "";
		List<NameValuePair> data = null;
		try {
			// Same form as the Facebook request, plus the SDK version sent as "sdkver".
			url = String.format("%s/player/connect/kakao/register/", mUrl);
			data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("realm", realm));
			data.add(new BasicNameValuePair("user_id", userId));
			data.add(new BasicNameValuePair("access_token", accToken));			
			data.add(new BasicNameValuePair("client_id", clientId));
			data.add(new BasicNameValuePair("sdkver", sdkVer));
		} catch (Exception e) {
		}

		HttpRequestTask up = new HttpRequestTask();
		up.setParam(url, data, new _ResponseHandler() {
			
			@Override
			public void handleResponse(boolean httpOk, String reponse) {
				if (httpOk && reponse != null) {
					JSONObject obj = null;
					boolean isNew = false;
					try {
						obj = new JSONObject(reponse);
						mPublicKey = obj.optString("public_key");
						mPrivateKey = obj.optString("private_key");
						mPlayerName = obj.optString("name");
						mRealm = obj.optString("realm");
						isNew = obj.optBoolean("new");
					} catch (JSONException e) {
						obj = null;
						e.printStackTrace();
					}
					if (obj != null) {
						setPrefString("SSAPI_PUBLIC_KEY", mPublicKey);
						setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey); 
						setPrefString("SSAPI_REALM", mRealm);		
						setPrefString("SSAPI_PLAYER_INFO_NAME", mPlayerName);
						// Only the Kakao user id is stored here, which is what the Kakao cache
						// check at the top of this method looks for.
						setPrefString("SSAPI_KAKAO_USERID", userId);
						listener.onSSApiPlayerRegistered(true, isNew);
						return;
					}
				}
				
				// Failure covers both a transport error and an unparsable body.
				listener.onSSApiPlayerRegistered(false, false);				
			}
		});
		up.execute(SSNetworkThreadExecutor.inst());		
	}
	
	/**
	 * 데이터저장소에서 조회함
	 */
	public String getPrefString(String key, String defVal)
	{
		// Returns defVal when no Application is set, so before setApplication every cached lookup
		// looks empty.
		if (mApp != null) {
			SharedPreferences pref = mApp.getSharedPreferences(DefaultPrefConf, Activity.MODE_PRIVATE);
			if (pref != null) {
				return pref.getString(key, defVal);
			}
		}
		return defVal;
	}
	
	/**
	 * 데이터저장소에서 삭제함
	 */
	public void clearPref(String key)
	{
		if (mApp != null) {
			SharedPreferences pref = mApp.getSharedPreferences(DefaultPrefConf, Activity.MODE_PRIVATE);
			// The write is skipped when the key is absent. commit() stores the change
			// synchronously before returning.
			if (pref != null && pref.contains(key)) {
				final SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					edit.remove(key);
					edit.commit();
				}
			}
		}
	}
	
	public void setPrefString(String key, String val)
	{
		if (mApp != null) {
			SharedPreferences pref = mApp.getSharedPreferences(DefaultPrefConf, Activity.MODE_PRIVATE);
			if (pref != null) {
				final SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					// A null val, as playerUnRegister passes, removes the key, because
					// SharedPreferences treats putString(key, null) as a removal.
					edit.putString(key, val);
					edit.commit();
				}
			}
		}		
	}
	
	/**
	 * 플레이어를 등록함
	 * @param realm 서비스의 realm
	 * @param listener 등록결과리스너
	 */
	public void playerRegister(String realm, final OnSSApiPlayerRegisterListener listener)
	{
		// The cache hit needs only the keys and the realm. A player who registered through
		// Facebook or Kakao therefore also satisfies this check and gets success with isNew false.
		String pubKey = getPrefString("SSAPI_PUBLIC_KEY", null);
		String priKey = getPrefString("SSAPI_PRIVATE_KEY", null); 
		String r = getPrefString("SSAPI_REALM", null);		
		if (pubKey != null &&
			priKey != null &&
			r != null) {
			mPublicKey = pubKey;
			mPrivateKey = priKey;
			mRealm = r;
			mPlayerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);
			SSLog.d(LOG_TAG, "Already registered. Call listener with local data, user_id=" + mPlayerName);
			listener.onSSApiPlayerRegistered(true, false);
			return;
		}
		
		// The do/while(false) lets each failed precondition break to the single failure call after
		// the loop. The success path returns right after scheduling the request.
		do {
			NetworkMode networkMode = getNetworkMode();
			if(networkMode == NetworkMode.None || networkMode == NetworkMode.Airplane)
			{
				break;
			}
			String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
			if (deviceId == null) {
				deviceId = SSWebLog.getUDID(mApp.getApplicationContext());
				setPrefString("SSAPI_DEVICE_ID", deviceId);
			}
			
			String url = "";
			List<NameValuePair> data = null;
			try {
				// Unlike the Facebook and Kakao variants, this form sends the device id, so the
				// device is what identifies the player to the server.
				url = String.format("%s/player/register/", mUrl);
				data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("realm", realm));
				data.add(new BasicNameValuePair("device_id", deviceId));
			} catch (Exception e) {
			}

			HttpRequestTask up = new HttpRequestTask();
			up.setParam(url, data, new _ResponseHandler() {
				
				@Override
				public void handleResponse(boolean httpOk, String reponse) {
					// Each break falls through to the failure callback. Only a body that parses as
					// a JSON object reaches the persist-and-succeed steps.
					do {
						if (!httpOk || reponse == null) {
							break;
						}
						JSONObject obj = null;
						boolean isNew = false;
						try {
							obj = new JSONObject(reponse);
							mPublicKey = obj.optString("public_key");
							mPrivateKey = obj.optString("private_key");
							mPlayerName = obj.optString("name");
							mRealm = obj.optString("realm");
							isNew = obj.optBoolean("new");
						} catch (JSONException e) {
							obj = null;
							e.printStackTrace();
						}
						if (obj == null) {
							break;
						}
						// No provider user id is written, so the Facebook and Kakao cache checks
						// still need ids stored by their own register calls.
						setPrefString("SSAPI_PUBLIC_KEY", mPublicKey);
						setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey); 
						setPrefString("SSAPI_REALM", mRealm);		
						setPrefString("SSAPI_PLAYER_INFO_NAME", mPlayerName);
						
						listener.onSSApiPlayerRegistered(true, isNew);
						return;						
					} while(false);

					listener.onSSApiPlayerRegistered(false, false);
				}
			});
			up.execute(SSNetworkThreadExecutor.inst());
			// Skips the failure call below; from here on, the listener is called by the task.
			return;
		} while(false);
		
		listener.onSSApiPlayerRegistered(false, false);
	}
	
	///// player register
	public interface OnSSApiPlayerRegisterListener
	{
		/**
		 * 등록 결과
		 * @param success 등록성공여부
		 * @param isNew 새로 등록된 플레이어인지 여부
		 */
		public void onSSApiPlayerRegistered(boolean success, boolean isNew);
	}
	
	///// player unregister
	public interface OnSSApiPlayerUnRegisterListener
	{
		/**
		 * 등록해제 결과
		 * @param success 등록해제성공여부
		 */
		public void onSSApiPlayerUnRegistered(boolean success);
	}
	/**
	 * 현재등록된 플레이어의 등록해제를 진행함
	 * @param realm 서비스의 realm
	 * @param listener 등록해제결과리스너
	 */
	public void playerUnRegister(String realm, final OnSSApiPlayerUnRegisterListener listener)
	{
		do {
			// No cache or registration check runs first. The form carries whatever mPrivateKey
			// holds at call time, which may be null if nothing was restored or returned yet.
			NetworkMode networkMode = getNetworkMode();			
			if(networkMode == NetworkMode.None || networkMode == NetworkMode.Airplane)
			{
				break;
			}
			String url = "";
			List<NameValuePair> data = null;
			try {
				url = String.format("%s/player/unregister/", mUrl);
			
				String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
				if (deviceId == null) {
					deviceId = SSWebLog.getUDID(mApp.getApplicationContext());
					setPrefString("SSAPI_DEVICE_ID", deviceId);
				}				
				
				data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("private_key", mPrivateKey));
				data.add(new BasicNameValuePair("device_id", deviceId));
			} catch (Exception e) {
				// An exception while building the form sends control to the failure callback
				// instead of sending the request.
				break;
			}

			HttpRequestTask up = new HttpRequestTask();
			up.setParam(url, data, new _ResponseHandler() {
				
				@Override
				public void handleResponse(boolean httpOk, String reponse) {
					// Success depends only on the transport, not on the body. On success, the four
					// persisted key, realm and name entries are removed, while the in-memory
					// fields keep their values.
					if (httpOk) {
						setPrefString("SSAPI_PUBLIC_KEY", null);
						setPrefString("SSAPI_PRIVATE_KEY", null); 
						setPrefString("SSAPI_REALM", null);		
						setPrefString("SSAPI_PLAYER_INFO_NAME", null);
					
						listener.onSSApiPlayerUnRegistered(true);
					}
					else {
						listener.onSSApiPlayerUnRegistered(false);
					}
				}
			});
			up.execute(SSNetworkThreadExecutor.inst());
			return;
		} while(false);

		listener.onSSApiPlayerUnRegistered(false);
	}
	
	///// player clear meta
	public interface OnSSApiPlayerClearMetaListener
	{
		/**
		 * 플레이어 메타정보삭제 결과
		 * @param success 삭제성공여부
		 * @param tag 메타정보 삭제시 설정된 태그
		 */
		public void onSSApiPlayerClearMeta(boolean success, String tag); 
	}
	/**
	 * 현재등록된 플레이어의 메타 정보를 삭제함. 
	 * @param key 요청하는 키
	 * @param tag 요청시 고유하게 설정하는 태그로서 차후 onSSApiPlayerClearMeta에 전달됨
	 * @param listener 플레이어메타정보삭제결과리스너
	 */
	public void playerClearMeta(String key, final String tag, final OnSSApiPlayerClearMetaListener listener)
	{
		do {
			NetworkMode networkMode = getNetworkMode();
			if (networkMode == NetworkMode.None || networkMode == NetworkMode.Airplane) {
				break;
			}
			
			// The form uses the private key held in memory, so a register or login must have
			// filled it first.
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("private_key", mPrivateKey));
			data.add(new BasicNameValuePair("key", key));
			// _tag is sent only when tag has non-whitespace text; for example, "  " is left out.
			// The callback receives the caller's tag unchanged on every path.
			if (tag != null && tag.trim().length() > 0) {
				data.add(new BasicNameValuePair("_tag", tag));
			}
			
			String url = String.format("%s/player/clear_meta/", mUrl);
			
			HttpRequestTask up = new HttpRequestTask();
			up.setParam(url, data, new _ResponseHandler() {
				@Override
				public void handleResponse(boolean httpOk, String reponse) {
					do {
						if (!httpOk || reponse == null) {
							break;
						}
						// Any non-null body counts as success; its content is not examined.
						listener.onSSApiPlayerClearMeta(true, tag);
						return;
					} while(false);
					
					listener.onSSApiPlayerClearMeta(false, tag);
				}
			});
			up.execute(SSNetworkThreadExecutor.inst());
			
			return;
		} while(false);
		
		listener.onSSApiPlayerClearMeta(false, tag);
	}

	///// player get meta
	public interface OnSSApiPlayerGetMetaListener
	{
		/**
		 * 플레이어 메타정보조회 결과
		 * @param success 조회성공여부
		 * @param meta 조회된 플레이어의 메타정보
		 */
		public void onSSApiPlayerGetMeta(boolean success, Object meta); 
	}
	/**
	 * 현재등록된 플레이어의 메타 정보를 조회함. 
	 * @param key 요청하는 키
	 * @param listener 플레이어메타정보조회결과리스너
	 */
	public void playerGetMeta(String key, final OnSSApiPlayerGetMetaListener listener)
	{
		do {
			NetworkMode networkMode = getNetworkMode();
			if (networkMode == NetworkMode.None || networkMode == NetworkMode.Airplane) {
				break;
			}

			// GET, because data is null below. String.format inserts the values into the query
			// exactly as given, and a null mPublicKey appears as the text null.
			String url = String.format("%s/player/get_meta?public_key=%s&key=%s", mUrl, mPublicKey, key);

			HttpRequestTask up = new HttpRequestTask();
			up.setParam(url, null, new _ResponseHandler() {
				@Override
				public void handleResponse(boolean httpOk, String reponse) {
					do {
						if (!httpOk || reponse == null) {
							break;
						}
						
						// The raw body string is passed as the meta Object.
						listener.onSSApiPlayerGetMeta(true, reponse);
						return;
					} while(false);
					
					listener.onSSApiPlayerGetMeta(false, null);
				}
			});
			up.execute(SSNetworkThreadExecutor.inst());

			return;
		} while(false);
		
		listener.onSSApiPlayerGetMeta(false, null);
	}
	
	///// playerGetMetaByKakaoId
	public interface OnSSApiPlayerGetMetaByConnectIdListener
	{
		/**
		 * 플레이어의 연동 유져아이디로 메타정보조회 결과
		 * @param success 성공여부
		 * @param meta 성공인 경우 조회한 정보. 요청을 참조하세요.
		 * @param tag 요청시 설정한 태그
		 */
		public void onSSApiPlayerGetMetaByConnectId(boolean success, Object meta, String tag);
	}
	/**
	 * 현재등록된 플레이어의 메타 정보를 조회함. 
	 * @param userId 카카오의 유져아이디 
	 * @param clientId kakao sdk의 client id
	 * @param key 요청하는 키
	 * @param tag 요청마다 설정하는 태그, onSSApiPlayerGetMetaByConnectId에 전달됨
	 * @param listener 카카오유져아이디로 플레이어 메타정보조회결과리스너
	 */
	public void playerGetMetaByKakaoId(String userId, final String clientId, final String key, final String tag,
			final OnSSApiPlayerGetMetaByConnectIdListener listener)
	{
		do {
			NetworkMode networkMode = getNetworkMode();
			if (networkMode == NetworkMode.None || networkMode == NetworkMode.Airplane) {
				break;
			}

			String url = null;
			List<NameValuePair> data = null;
			try {
				// Builds a POST to the Kakao meta endpoint. The form has key, user_id and
				// client_id, plus _tag only when tag has non-whitespace text.
				url = String.format("%s/player/connect/kakao/meta/", mUrl);
				data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("key", key));				
				data.add(new BasicNameValuePair("user_id", userId));
				data.add(new BasicNameValuePair("client_id", clientId));
				if (tag != null && tag.trim().length() > 0) {
					data.add(new BasicNameValuePair("_tag", tag));
				}
			} catch (Exception e) {
				break;
			}
			// Captured so the failure path can report the caller's tag.
			final String fTag = tag;
			HttpRequestTask up = new HttpRequestTask();
			up.setParam(url, data, new _ResponseHandler() {
				@Override
				public void handleResponse(boolean httpOk, String reponse) {
					do {
						if (!httpOk || reponse == null) {
							break;
						}
						
						try {
							JSONObject res = new JSONObject(reponse);
							// On success, the tag comes from the response's "_tag" field and
							// defaults to "". For example, a call with tag "t1" whose response
							// lacks "_tag" reports "", while a failed call reports "t1".
							String tag = res.optString("_tag", "");
							// res.toString() passes a re-serialized copy of the parsed object, not
							// the raw body text.
							listener.onSSApiPlayerGetMetaByConnectId(true, res.toString(), tag);
							return;
						} catch(Exception e) {
						}
					} while(false);
					
					listener.onSSApiPlayerGetMetaByConnectId(false, null, fTag);
				}
			});
			up.execute(SSNetworkThreadExecutor.inst());

			return;
		} while(false);
		
		listener.onSSApiPlayerGetMetaByConnectId(false, null, tag);
	}
	///// playerGetMetaByFacebookId
	/**
	 * 현재등록된 플레이어의 메타 정보를 조회함. 
	 * @param userId 페이스북 유져아이디
	 * @param clientId facebook의 client id
	 * @param key 요청하는 키
	 * @param tag 요청마다 설정하는 태그, onSSApiPlayerGetMetaByConnectId에 전달됨
	 * @param listener 페이스북유져아이디로 플레이어 메타정보조회결과리스너
	 */
	public void playerGetMetaByFacebookId(String userId, final String clientId, final String key, final String tag,
			final OnSSApiPlayerGetMetaByConnectIdListener listener)
	{
		do {
			NetworkMode networkMode = getNetworkMode();
			if (networkMode == NetworkMode.None || networkMode == NetworkMode.Airplane) {
				break;
			}

			String url = null;
			List<NameValuePair> data = null;
			try {
				// Same form and the same tag handling as playerGetMetaByKakaoId, sent to the
				// Facebook meta endpoint.
				url = String.format("%s/player/connect/facebook/meta/", mUrl);
				data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("key", key));				
				data.add(new BasicNameValuePair("user_id", userId));
				data.add(new BasicNameValuePair("client_id", clientId));
				if (tag != null && tag.trim().length() > 0) {
					data.add(new BasicNameValuePair("_tag", tag));
				}
			} catch (Exception e) {
				break;
			}
			final String fTag = tag;
			HttpRequestTask up = new HttpRequestTask();
			up.setParam(url, data, new _ResponseHandler() {
				@Override
				public void handleResponse(boolean httpOk, String reponse) {
					do {
						if (!httpOk || reponse == null) {
							break;
						}
						
						try {
							JSONObject res = new JSONObject(reponse);
							// As in the Kakao variant, the success tag is taken from the response
							// and falls back to "".
							String tag = res.optString("_tag", "");
							listener.onSSApiPlayerGetMetaByConnectId(true, res.toString(), tag);
							return;
						} catch(Exception e) {
						}
					} while(false);
					
					listener.onSSApiPlayerGetMetaByConnectId(false, null, fTag);
				}
			});
			up.execute(SSNetworkThreadExecutor.inst());

			return;
		} while(false);
		
		listener.onSSApiPlayerGetMetaByConnectId(false, null, tag);
	}

	///// player set meta extension
	public interface OnSSApiPlayerSetMetaExtensionListener
	{
		/**
		 * 플레이어 메타정보생성/변환/삭제 결과
		 * @param success 생성/변환/삭제 성공여부
		 * @param returnVal 서버로부터 돌아온 meta map
		 * @param tag 요청시 설정한 태그
		 */
		public void onSSApiPlayerSetMetaExtension(boolean success, Object returnVal, String tag); 
	}
	/**
	 * 현재등록된 플레이어의 메타 정보를 생성/변경/삭제함. 
	 * @param key 요청하는 키
	 * @param value 변경시키려는 값
	 * @param tag 요청시 고유하게 설정하는 태그로서 차후 콜백함수에 전달해줌
	 * @param getKey 돌아오는 meta map 중에서 가져올 key, 비어있으면 key를 사용함
	 * @param oper 메타정보변환/생성/삭제시에 사용하는 오퍼레이터
	 * @param listener 플레이어메타정보변경결과리스너
	 */
	public void playerSetMetaExtension(String key, String value, String tag, String getKey, String oper, final OnSSApiPlayerSetMetaExtensionListener listener)
	{
		do {
			NetworkMode networkMode = getNetworkMode();
			if (networkMode == NetworkMode.None || networkMode == NetworkMode.Airplane) {
				break;
			}
			
			String url = null;
			List<NameValuePair> data = null;
			// Declared final and assigned exactly once inside the try, so the anonymous handler
			// can capture it.
			final String fRealGetKey;
			try {
				url = String.format("%s/player/set_meta/", mUrl);
				data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("value", value));
				data.add(new BasicNameValuePair("private_key", mPrivateKey));
				data.add(new BasicNameValuePair("key", key));
				if (tag != null && tag.trim().length() > 0) {
					data.add(new BasicNameValuePair("_tag", tag));
				}
				// A non-blank getKey overrides key: with key "gold" and getKey "" the result is
				// "gold", and with getKey "gems" it is "gems". The chosen name is sent as "getkey"
				// and is also used to pick the result object out of the response.
				String realGetKey = key;
				if (getKey != null && getKey.trim().length() > 0) {
					realGetKey = getKey;
				}
				fRealGetKey = realGetKey; 
				// The operator field is sent only when it has non-whitespace text; otherwise the
				// form carries only value, key, private key and getkey, plus the optional tag.
				if (oper != null && oper.trim().length() > 0) {
					data.add(new BasicNameValuePair("operator", oper));
				}				
				data.add(new BasicNameValuePair("getkey", fRealGetKey));
			} catch (Exception e) {
				break;
			}			
			final String fTag = tag;
			HttpRequestTask up = new HttpRequestTask();
			up.setParam(url, data, new _ResponseHandler() {
				@Override
				public void handleResponse(boolean httpOk, String reponse) {
					do {
						if (!httpOk || reponse == null) {
							break;
						}
						
						try {
							JSONObject res = new JSONObject(reponse);
							// Requires "success" to be true and an object stored under
							// fRealGetKey. getJSONObject throws when that entry is missing or is
							// not an object, which lands in the failure callback.
							if (res.optBoolean("success", false) == true) {								
								JSONObject r = res.getJSONObject(fRealGetKey);
								String tag = res.optString("_tag", "");
								// The listener receives the selected sub-object as a string, not
								// the whole response.
								listener.onSSApiPlayerSetMetaExtension(true, r.toString(), tag);
								return;
							}
						} catch (Exception e) {
						}
					} while(false);
					
					listener.onSSApiPlayerSetMetaExtension(false, null, fTag);
				}
			});
			up.execute(SSNetworkThreadExecutor.inst());

			return;
		} while(false);
		
		listener.onSSApiPlayerSetMetaExtension(false, null, tag);
	}	
	
	///// player set meta
	public interface OnSSApiPlayerSetMetaListener
	{
		/**
		 * 플레이어 메타정보변경 결과
		 * @param success 변경성공여부
		 */
		public void onSSApiPlayerSetMeta(boolean success); 
	}
	/**
	 * 현재등록된 플레이어의 메타 정보를 변경함. 
	 * @param key 요청하는 키
	 * @param value 요청하는 값
	 * @param listener 플레이어메타정보변경결과리스너
	 */
	public void playerSetMeta(String key, String value, final OnSSApiPlayerSetMetaListener listener)
	{
		do {
			NetworkMode networkMode = getNetworkMode();
			if (networkMode == NetworkMode.None || networkMode == NetworkMode.Airplane) {
				break;
			}
			
			String url = null;
			List<NameValuePair> data = null;
			try {
				// Same endpoint as playerSetMetaExtension, but without the tag, operator or getkey
				// fields.
				url = String.format("%s/player/set_meta/", mUrl);
				data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("value", value));
				data.add(new BasicNameValuePair("private_key", mPrivateKey));
				data.add(new BasicNameValuePair("key", key));
			} catch (Exception e) {
				break;
			}			

			HttpRequestTask up = new HttpRequestTask();
			up.setParam(url, data, new _ResponseHandler() {
				@Override
				public void handleResponse(boolean httpOk, String reponse) {
					do {
						if (!httpOk || reponse == null) {
							break;
						}
						
						try {
							JSONObject res = new JSONObject(reponse);
							// A body without a true "success" field counts as a failure, even with
							// a 200 response.
							if (res.optBoolean("success", false) == true) {
								listener.onSSApiPlayerSetMeta(true);
								return;
							}
						} catch (Exception e) {
						}
					} while(false);
					
					listener.onSSApiPlayerSetMeta(false);
				}
			});
			up.execute(SSNetworkThreadExecutor.inst());

			return;
		} while(false);
		
		listener.onSSApiPlayerSetMeta(false);
	}

	/**
	 * 로그인시도 응답
	 */
	public interface OnSSApiPlayerLoginListener
	{
		/**
		 * 로그인 결과
		 * @param success 로그인 성공여부
		 */
		public void onSSApiPlayerLoggedin(boolean success);		
	}
	/**
	 * 플레이어 이메일로 로그인함
	 * @param realm 서비스 realm
	 * @param email 사용자의 이메일 어카운트
	 * @param password 사용자의 비밀번호
	 * @param listener 로그인결과리스너
	 */
	public void playerLogin(String realm, String email, String password, final OnSSApiPlayerLoginListener listener)
	{
		do {
			NetworkMode networkMode = getNetworkMode();
			if(networkMode == NetworkMode.None || networkMode == NetworkMode.Airplane)
			{
				break;
			}
			
			// Makes sure a device id exists so it can go into the login form together with the
			// credentials.
			String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
			if (deviceId == null) {
				deviceId = SSWebLog.getUDID(mApp.getApplicationContext());
				setPrefString("SSAPI_DEVICE_ID", deviceId);
			}			
			
			String url = null;
			List<NameValuePair> data = null;
			try {
				url = String.format("%s/player/login/", mUrl);
				data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("realm", realm));
				data.add(new BasicNameValuePair("email", email));
				data.add(new BasicNameValuePair("password", password));
				data.add(new BasicNameValuePair("device_id", deviceId));
			} catch (Exception e) {
				break;
			}

			HttpRequestTask up = new HttpRequestTask();
			up.setParam(url, data, new _ResponseHandler() {
				
				@Override
				public void handleResponse(boolean httpOk, String reponse) {
					do {
						if (!httpOk || reponse == null) {
							break;
						}
						
						try {
							JSONObject res = new JSONObject(reponse);
							// optBoolean returns false when "success" is absent, so such a body
							// falls into the failure branch.
							boolean succ = res.optBoolean("success");
							if ( succ ) {
							
								// On success, the returned keys replace both the in-memory values
								// and the persisted ones, so a later register call takes its cache
								// path.
								mPublicKey = res.optString("public_key");
								mPrivateKey = res.optString("private_key");
								mRealm = res.optString("realm");
								mPlayerName = res.optString("name");
								
								setPrefString("SSAPI_PUBLIC_KEY", mPublicKey);
								setPrefString("SSAPI_PRIVATE_KEY", mPrivateKey); 
								setPrefString("SSAPI_REALM", mRealm);		
								setPrefString("SSAPI_PLAYER_INFO_NAME", mPlayerName);
								
								listener.onSSApiPlayerLoggedin(true);
								return;
							}
							else {
								// The server message is only logged. The listener still receives a
								// plain false with no text.
								String message = res.optString("message");
								SSLog.e("SSAPI", message);								
							}							
						} catch (Exception e) {
						}
					} while(false);

					listener.onSSApiPlayerLoggedin(false);					
				}
			});
			up.execute(SSNetworkThreadExecutor.inst());

			return;
		} while(false);
		
		listener.onSSApiPlayerLoggedin(false);
	}
	
	///// connectKakaoSendPayment
	public interface OnSSApiConnectKakaoSendPaymentListener
	{
		/**
		 * 카카오에 결제통계 저장 결과
		 * @param success 저장성공여부  
		 */
		public void onSSApiConnectkakaoSendPayment(boolean success); 
	}
	/**
	 * 카카오에 결제통계를 저장시킴.
	 * @param userId 카카오 유져아이디
	 * @param clientId 카카오 클라이언트 아이디
	 * @param platform 결제를 시도한 플랫폼이름. ios, android, paypal, naver등등
	 * @param os iOS, android, paypal등등
	 * @param price 결제금액
	 * @param currency 결제화폐단위. KRW, USD등등
	 * @param contryIso 결제국가의 ISO 3166코드
	 * @param listener 카카오통계저장결과리스너
	 */
	public void connectKakaoSendPayment(String userId, String clientId, String platform, String os, String price, String currency, String contryIso, final OnSSApiConnectKakaoSendPaymentListener listener)
	{
		do {
			NetworkMode networkMode = getNetworkMode();
			if(networkMode == NetworkMode.None || networkMode == NetworkMode.Airplane)
			{
				break; 
			}
			
			String url = null;
			List<NameValuePair> data = null;
			try {
				// Every argument, including price, is sent as the given string with no conversion
				// or checking.
				url = String.format("%s/player/connect/kakao/payment/", mUrl);
				data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("user_id", userId));
				data.add(new BasicNameValuePair("client_id", clientId));
				data.add(new BasicNameValuePair("platform", platform));
				data.add(new BasicNameValuePair("os", os));
				data.add(new BasicNameValuePair("price", price));
				data.add(new BasicNameValuePair("currency", currency));
				data.add(new BasicNameValuePair("country_iso", contryIso));
			} catch (Exception e) {
				break;
			}
			
			HttpRequestTask up = new HttpRequestTask();
			up.setParam(url, data, new _ResponseHandler() {
				@Override
				public void handleResponse(boolean httpOk, String reponse) {
					do {
						if (!httpOk || reponse == null) {
							break;
						}
						
						try {
							JSONObject res = new JSONObject(reponse);
							// Needs an explicit true "success" in the body; otherwise, or on a
							// parse error, the result is false.
							if (res.optBoolean("success", false) == true) {
								listener.onSSApiConnectkakaoSendPayment(true);
								return;
							}
						} catch (Exception e) {
						}
					} while(false);
					
					listener.onSSApiConnectkakaoSendPayment(false);
				}
			});
			up.execute(SSNetworkThreadExecutor.inst());
			return;
		} while(false);
		
		listener.onSSApiConnectkakaoSendPayment(false);
	}	
	
	///// playerGetInfo
	public interface OnSSApiPlayerGetInfoListener
	{
		/**
		 * 플레이어 정보조회 결과
		 * @param success 성공여부
		 * @param info 플레이어 정보
		 */
		public void onSSApiPlayerGetInfo(boolean success, Object info);
	}
	/**
	 * 현재등록된 플레이어에 대해서 정보를 조회함
	 * @param listener 플레이어정보조회결과리스너
	 */
	public void playerGetInfo(final OnSSApiPlayerGetInfoListener listener)
	{
		do {
			NetworkMode networkMode = getNetworkMode();
			if (networkMode == NetworkMode.None || networkMode == NetworkMode.Airplane) {
				break;
			}

			// Identifies the player by the in-memory public key in the query string.
			String url = String.format("%s/player/get_info?public_key=%s", mUrl, mPublicKey);

			HttpRequestTask up = new HttpRequestTask();
			up.setParam(url, null, new _ResponseHandler() {
				@Override
				public void handleResponse(boolean httpOk, String reponse) {
					do {
						if (!httpOk || reponse == null) {
							break;
						}
					
						try {
							JSONObject res = new JSONObject(reponse);
							// Refreshes the cached name and email; either becomes "" when missing
							// from the body. The listener receives the raw body text, not the
							// parsed object.
							mPlayerName = res.optString("name");
							mPlayerEmail = res.optString("email");
							listener.onSSApiPlayerGetInfo(true, reponse);
							return;
						} catch (Exception e) {
						}
					} while(false);

					listener.onSSApiPlayerGetInfo(false, null);					
				}
			});
			up.execute(SSNetworkThreadExecutor.inst());

			return;
		} while(false);
		
		listener.onSSApiPlayerGetInfo(false, null);
	}		

	///// player set info
	public interface OnSSApiPlayerSetInfoListener
	{
		/**
		 * 플레이어 정보변경 결과
		 * @param success 변경성공여부
		 * @param message 실패 사용자 메시지
		 */
		public void onSSApiPlayerSetInfo(boolean success, String message); 
	}
	/**
	 * 현재등록된 플레이어의 상세정보를 변경함.
	 * @param name 새로운 플레이어의 이름, null일경우 변경되지 않음
	 * @param email 새로운 email, null일경우는 변경하지 않겠다는 의미
	 * @param pw 새로운 비밀번호, null일경우 변경하지 않겠다는 의미
	 * @param oldpw 기존의 비밀번호
	 * @param listener 플레이어정보변경결과리스너
	 */
	public void playerSetInfo(final String name, final String email, final String pw, String oldpw, final OnSSApiPlayerSetInfoListener listener)
	{
		do {
			NetworkMode networkMode = getNetworkMode();
			if (networkMode == NetworkMode.None || networkMode == NetworkMode.Airplane) {
				break;
			}
			String url = String.format("%s/player/set_info/", mUrl);
			
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("private_key", mPrivateKey));
			// A null argument is left out of the form, so the server keeps that field unchanged.
			// An empty string is sent as an empty value.
			if (name != null) {
				data.add(new BasicNameValuePair("name", name));
			}
			if (email != null) {
				data.add(new BasicNameValuePair("email", email));
			}
			if (pw != null) {
				data.add(new BasicNameValuePair("password", pw));
			}
			if (oldpw != null) {
				data.add(new BasicNameValuePair("old_password", oldpw));
			}
			HttpRequestTask up = new HttpRequestTask();
			up.setParam(url, data, new _ResponseHandler() {
				@Override
				public void handleResponse(boolean httpOk,
						String reponse) {
					do {
						if (!httpOk || reponse == null) {
							break;
						}
						
						try {
							JSONObject res = new JSONObject(reponse);
							boolean succ = res.optBoolean("success", false);
							if (succ) {
								// The local cache is updated only for the fields that were
								// actually sent.
								if (name != null) {
									mPlayerName = name;
								}
								if (email != null) {
									mPlayerEmail = email;
								}
								listener.onSSApiPlayerSetInfo(true, null);
								return;
							}
							// Passes the server's message when present and non-null. Otherwise
							// control falls through to the generic "error" result.
							if (res.isNull("message") == false) {
								String message = res.getString("message");
								listener.onSSApiPlayerSetInfo(false, message);
								return;
							}
						} catch(Exception e) {
						}
					} while(false);
					listener.onSSApiPlayerSetInfo(false, String.format("error"));
				}
			});
			up.execute(SSNetworkThreadExecutor.inst());
			return;
		} while(false);
		
		// "network error" lets callers tell a missing connection apart from a failed request,
		// which reports "error" or the server message.
		listener.onSSApiPlayerSetInfo(false, "network error");
	}
	
	// getCounterDetail
	public interface OnSSApiCounterDetailGetListener
	{
		public void onSSApiCounterDetailGet(boolean success, String key, Object response); 
	}
	/**
	 * 서버에 저장된 카운터 정보를 조회함.
	 * @param key 카운터의 아이디
	 * @param listener 카운터조회결과리스너
	 */
	public void counterDetailGet(final String key, final OnSSApiCounterDetailGetListener listener)
	{
		do {
			NetworkMode networkMode = getNetworkMode();
			if (networkMode == NetworkMode.None || networkMode == NetworkMode.Airplane) {
				break;
			}
			
			// key becomes a path segment; for example, "daily" gives the base followed by
			// "/counter/daily". This method GETs that address, and counterDetailSet POSTs to it.
			String url = String.format("%s/counter/%s", mUrl, key);
			
			HttpRequestTask up = new HttpRequestTask();
			up.setParam(url, null, new _ResponseHandler() {
				@Override
				public void handleResponse(boolean httpOk,
						String reponse) {
					do {
						if (httpOk && reponse != null) {
							// Passes the raw body and echoes the requested key back to the caller.
							listener.onSSApiCounterDetailGet(true, key, reponse);
							return;
						}
					} while(false);
					listener.onSSApiCounterDetailGet(false, key, null);
				}
			});
			up.execute(SSNetworkThreadExecutor.inst());
			return;
		} while(false);
		listener.onSSApiCounterDetailGet(false, key, null);
	}
	
	public interface OnSSApiCounterDetailSetListener
	{
		public void onSSApiCounterDetailSet(boolean success, String key, Object response);
	}
	/**
	 * 서버에 저장된 카운터 정보를 변경함.
	 * @param key 카운터의 아이디
	 * @param value 카운터에 설정할 값
	 * @param title 카운터에 설정할 타이틀 값
	 * @param password 카운터에 설정할 패스워드
	 * @param listener 카운터변경결과리스너
	 */
	public void counterDetailSet(String key, int value, String title, String password, final OnSSApiCounterDetailSetListener listener) 
	{
		do {
			NetworkMode networkMode = getNetworkMode();
			if (networkMode == NetworkMode.None || networkMode == NetworkMode.Airplane) {
				break;
			}
			String url = String.format("%s/counter/%s", mUrl, key);
			
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			// The value is sent in decimal form; for example, 42 becomes "42" and -1 becomes "-1".
			data.add(new BasicNameValuePair("value", String.format("%d", value)));
			if (title != null) {
				data.add(new BasicNameValuePair("title", title));
			}
			if (password != null) {
				data.add(new BasicNameValuePair("password", password));
			}
			HttpRequestTask up = new HttpRequestTask();
			// Captured so the handler can echo the key back on both paths.
			final String fKey = key;
			up.setParam(url, data, new _ResponseHandler() {
				@Override
				public void handleResponse(boolean httpOk,
						String reponse) {
					do {
						if (httpOk && reponse != null) {
							listener.onSSApiCounterDetailSet(true, fKey, reponse);
							return;
						}
					} while(false);
					listener.onSSApiCounterDetailSet(false, fKey, null);
				}
			});
			up.execute(SSNetworkThreadExecutor.inst());
			return;
		} while(false);
		listener.onSSApiCounterDetailSet(false, key, null);		
	}
	
	public interface OnSSApiEventCheckListener
	{
		public void onSSApiEventCheck(boolean success, int count);
	}
	/**
	 * 이벤트의 지원자수를 조회함.
	 * @param eventId 이벤트 아이디
	 * @param listener 조회결과리스너
	 */
	public void eventCheck(final int eventId, final OnSSApiEventCheckListener listener)
	{
		do {
			NetworkMode networkMode = getNetworkMode();
			if (networkMode == NetworkMode.None || networkMode == NetworkMode.Airplane) {
				break;
			}

			// The event id is placed in the path and the private key in the query string, so the
			// request is a GET.
			String url = String.format("%s/event/check/%d/?private_key=%s", mUrl, eventId, mPrivateKey);

			HttpRequestTask up = new HttpRequestTask();
			up.setParam(url, null, new _ResponseHandler() {
				@Override
				public void handleResponse(boolean httpOk,
						String reponse) {
					do {
						if (!httpOk || reponse == null) {
							break;
						}
						
						try {
							JSONObject res = new JSONObject(reponse);
							if (res.optBoolean("success", false)) {
								// optInt returns 0 when "count" is missing, so the listener sees
								// success with a count of 0.
								int count = res.optInt("count");
								listener.onSSApiEventCheck(true, count);
								return;
							}
						} catch(Exception e) {
						}
					} while(false);
					
					listener.onSSApiEventCheck(false, 0);
				}
			});
			up.execute(SSNetworkThreadExecutor.inst());
			return;
		} while(false);
		listener.onSSApiEventCheck(false, 0);
	}
	
	public interface OnSSApiEventApplyListener
	{
		public void onSSApiEventApplied(boolean success, int count);
	}
	/**
	 * 이벤트에 지원함.
	 * @param eventId 이벤트 아이디
	 * @param for_public_key 추천받을려는 대상의 public key. null이면 전송하지 않음
	 * @param for_name_key 추천받을려는 대상의 name key. null이면 전송하지 않음
	 * @param listener 결과리스너
	 */
	public void recommendEventApply(int eventId, String for_public_key, String for_name_key, final OnSSApiEventApplyListener listener)
	{
		do {
			NetworkMode networkMode = getNetworkMode();
			if (networkMode == NetworkMode.None || networkMode == NetworkMode.Airplane) {
				break;
			}
			// POST form variant of applying. eventApplyByEventId sends the same core fields as a
			// GET query, but without the recommendation targets.
			String url = String.format("%s/event/apply/", mUrl);
			
			List<NameValuePair> data = new ArrayList<NameValuePair>();

			TimeZone tz = TimeZone.getDefault();
			// Raw offset in seconds, not counting daylight saving. For example, UTC+9 gives 32400,
			// sent as "+32400", and UTC-5 gives -18000, sent as "-18000".
			int seconds = tz.getRawOffset() / 1000;
			String tz_offset = String.format("%+d", seconds);
			data.add(new BasicNameValuePair("tz_offset", tz_offset));
			data.add(new BasicNameValuePair("private_key", mPrivateKey));
			data.add(new BasicNameValuePair("event_id", String.format("%d", eventId)));

			// Either target is sent only when it is non-null; an empty string is still sent.
			if (for_public_key != null) {
				data.add(new BasicNameValuePair("for_public_key", for_public_key));
			}
			if (for_name_key != null) {
				data.add(new BasicNameValuePair("for_name_key", for_name_key));
			}
			
			HttpRequestTask up = new HttpRequestTask();
			up.setParam(url, data, new _ResponseHandler() {
				@Override
				public void handleResponse(boolean httpOk,
						String reponse) {
					do {
						if (!httpOk || reponse == null) {
							break;
						}
						
						try {
							JSONObject res = new JSONObject(reponse);
							// The count is read only when "success" is true; every other outcome
							// reports false and 0.
							if (res.optBoolean("success", false)) {
								int count = res.optInt("count");
								listener.onSSApiEventApplied(true, count);
								return;
							}
						} catch(Exception e) {
						}
					} while(false);
					
					listener.onSSApiEventApplied(false, 0);
				}
			});
			up.execute(SSNetworkThreadExecutor.inst());
			return;
		} while(false);
		listener.onSSApiEventApplied(false, 0);
	}
	
	public interface OnSSApiEventListListener
	{
		public void onSSApiEventList(boolean success, Object events);
	}
	/**
	 * 현재 서비스에 지원할 수 있는 리스트를 가져옴
	 * @param showAll 전체보기여부
	 * @param listener 결과리스너
	 */
	public void eventList(boolean showAll, final OnSSApiEventListListener listener)
	{
		do {
			NetworkMode networkMode = getNetworkMode();
			if (networkMode == NetworkMode.None || networkMode == NetworkMode.Airplane) {
				break;
			}
			// Same raw-offset computation as recommendEventApply, placed in the query string here.
			TimeZone tz = TimeZone.getDefault();
			int seconds = tz.getRawOffset() / 1000;
			String tz_offset = String.format("%+d", seconds);

			// String.valueOf turns showAll into "true" or "false" for the all parameter.
			String url = String.format("%s/event/?public_key=%s&realm=%s&tz_offset=%s&all=%s", mUrl, mPublicKey, mRealm, tz_offset, String.valueOf(showAll));
			
			HttpRequestTask up = new HttpRequestTask();
			up.setParam(url, null, new _ResponseHandler() {
				@Override
				public void handleResponse(boolean httpOk,
						String reponse) {
					do {
						if (!httpOk || reponse == null) {
							break;
						}
						
						try {
							// The body must be a JSON array. An object body makes the constructor
							// throw, which ends in the failure callback.
							JSONArray eventList = new JSONArray(reponse);
							JSONArray newEventList = new JSONArray();
							if (eventList != null) {
								for (int i = 0; i < eventList.length(); i++) {
									JSONObject event = eventList.optJSONObject(i);
									if (event != null) {
										// Keeps an event when multiple applications are allowed or
										// when the player has not applied yet. For example,
										// allow_multiple false with applied_count 2 is dropped,
										// applied_count 0 is kept, and entries that are not
										// objects are skipped.
										if (event.optBoolean("allow_multiple", false) || event.optInt("applied_count", 0) == 0) {
											newEventList.put(event);
										}
									}
								}
								// Unlike most listeners here, this one receives a JSONArray object
								// rather than a string.
								listener.onSSApiEventList(true, newEventList);
								return;
							}
						} catch(Exception e) {
						}
					} while(false);
					
					listener.onSSApiEventList(false, null);
				}
			});
			
			up.execute(SSNetworkThreadExecutor.inst());
			return;
		} while(false);
		listener.onSSApiEventList(false, null);
	}
	
	public void eventApplyByEventId(int eventId, final OnSSApiEventApplyListener listener)
	{
		do {
			NetworkMode networkMode = getNetworkMode();
			if (networkMode == NetworkMode.None || networkMode == NetworkMode.Airplane) {
				break;
			}
			TimeZone tz = TimeZone.getDefault();
			int seconds = tz.getRawOffset() / 1000;
			String tz_offset = String.format("%+d", seconds);

			// Same success and count handling as recommendEventApply, but every field travels in
			// the query of a GET.
			String url = String.format("%s/event/apply/?private_key=%s&event_id=%d&tz_offset=%s", mUrl, mPrivateKey, eventId, tz_offset);
			
			HttpRequestTask up = new HttpRequestTask();
			up.setParam(url, null, new _ResponseHandler() {
				@Override
				public void handleResponse(boolean httpOk,
						String reponse) {
					do {
						if (!httpOk || reponse == null) {
							break;
						}
						
						try {
							JSONObject res = new JSONObject(reponse);
							if (res.optBoolean("success", false)) {
								int count = res.optInt("count");
								listener.onSSApiEventApplied(true, count);
								return;
							}
						} catch(Exception e) {
						}
					} while(false);
					
					listener.onSSApiEventApplied(false, 0);
				}
			});
			
			up.execute(SSNetworkThreadExecutor.inst());
			return;
		} while(false);
		listener.onSSApiEventApplied(false, 0);
	}

	/**
	 * One task per request: setParam must run before execute, because doInBackground reads mData,
	 * mUrl and mRes. Inside the task, mUrl is the full request address and hides the outer base
	 * URL.
	 */
	class HttpRequestTask extends SSAsyncTask<Long, Long, Long> {
		private List<NameValuePair> mData = null;
		private String mUrl = "";
		private _ResponseHandler mRes = null;

		public void setParam(String url, List<NameValuePair> data, _ResponseHandler res) {
			mData = data;
			mUrl = url;
			mRes = res;
		}
		
		@Override
		protected Long doInBackground(Long... params) {
			try {
				// Uses the shared default pool so that connections can be reused across tasks, and
				// limits connection setup to 10 seconds.
				ConnectionPool pool = ConnectionPool.getDefault();			
				client.setConnectionPool(pool);
				client.setConnectTimeout(10, TimeUnit.SECONDS);
				
				URL url = new URL(mUrl);
				// no data means GET, otherwise a form-encoded POST
				if (mData == null)
				{
					// handleResponse runs inside doInBackground, so each listener is called on the
					// task's thread rather than from a completion step.
					mRes.handleResponse(true, get(url));
				}
				else
				{
					mRes.handleResponse(true, post(url, new UrlEncodedFormEntity(mData, "UTF-8")));
				}
			} catch (Exception e) {
				// Any exception, whether from building the URL, the request or the handler itself,
				// ends up here.
				SSLog.d("ssapi", String.format("httpRequest exception : %s",
						e.getMessage()));
				// The nested try stops an exception thrown by the handler's failure path from
				// escaping doInBackground.
				try {
					mRes.handleResponse(false, null);
				}
				catch (Exception ex) {
				}
			}
			// The Long result is always null; results reach callers only through mRes.
			return null;
		}
		
		/**
		 * Created with each task, while the pool it uses is the shared default.
		 */
		OkHttpClient client = new OkHttpClient();
		 
		String get(URL url) throws IOException 
		{
			 // Reads the whole body and decodes it as UTF-8. The stream is closed in finally even
			 // when reading throws.
			 HttpURLConnection connection = client.open(url);
			 InputStream in = null;
			 try {
			  // Read the response.
			  in = connection.getInputStream();
			  byte[] response = readFully(in);
			  return new String(response, "UTF-8");
			 } finally {
			  if (in != null) in.close();
			 }
		}

		String post(URL url, UrlEncodedFormEntity entity) throws IOException 
		{
			 HttpURLConnection connection = client.open(url);
			 OutputStream out = null;
			 InputStream in = null;
			 try {
			  // Write the request.
			  connection.setRequestMethod("POST");
			  out = connection.getOutputStream();
			  entity.writeTo(out);
			  out.close();
			 
			  int responseCode = connection.getResponseCode();
			  // Only status 200 is accepted. A 201 or 204, for example, throws an IOException,
			  // which doInBackground turns into handleResponse(false, null).
			  if (responseCode != HttpURLConnection.HTTP_OK) {
			   throw new IOException("Unexpected HTTP response: "
			     + responseCode + " " + connection.getResponseMessage());
			  }
			 
			  // Read the response.
			  in = connection.getInputStream();
			  byte[] response = readFully(in);
			  return new String(response, "UTF-8");
			 } finally {
			  if (out != null) out.close();
			  if (in != null) in.close();
			 }
		}

		/**
		 * Copies the stream in chunks of at most 1024 bytes until read returns -1. A 2500-byte
		 * body might arrive as 1024, 1024 and 452 bytes, and an empty stream yields a zero-length
		 * array, which decodes to "".
		 */
		byte[] readFully(InputStream in) throws IOException {
			 ByteArrayOutputStream out = new ByteArrayOutputStream();
			 byte[] buffer = new byte[1024];
			 for (int count; (count = in.read(buffer)) != -1; ) {
			  out.write(buffer, 0, count);
			 }
			 return out.toByteArray();
		}
		
	}
	
	public SSWebLog.NetworkMode getNetworkMode()
	{
		// The result is Wifi for an active Wi-Fi network and ThreeG for an active mobile network
		// whose subtype is known. Everything else stays None: no active network, other network
		// types, or a missing system service.
		ConnectivityManager connectivityManager = (ConnectivityManager)mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager teleManager = (TelephonyManager)mApp.getSystemService(Context.TELEPHONY_SERVICE);
		SSWebLog.NetworkMode mode = NetworkMode.None;
		do {
			if (connectivityManager == null || teleManager == null) {
				break;
			}
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info == null) {
				break;
			}
			
			int netType = info.getType();
			int netSubtype = info.getSubtype();

			if (netType == ConnectivityManager.TYPE_WIFI){
				mode = NetworkMode.Wifi;
				break;
			}
			if (netType == ConnectivityManager.TYPE_MOBILE){
				// A mobile network reporting NETWORK_TYPE_UNKNOWN falls through and stays None, so
				// requests are refused on it.
				if (netSubtype != TelephonyManager.NETWORK_TYPE_UNKNOWN){
					mode = NetworkMode.ThreeG;
					break;
				}
			}
		} while(false);
		
		return mode;		
	}
	public void setTestUrl(boolean status)
	{
		// true switches to plain http on the same host, and false restores the https default that
		// the constructor sets.
		if (status == true) {
			mUrl = "http://api.service.example";
		}
		else {
			mUrl = "https://api.service.example";
		}
	}
}
