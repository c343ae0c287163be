package com.peldatia.android.bandsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.peldatia.android.bandsdk.cache.CacheBO;
import com.peldatia.android.bandsdk.cache.CacheClient;
import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.listener.BandLoginListener;
import com.peldatia.android.bandsdk.network.BandApiClient;
import com.peldatia.android.bandsdk.option.ListOption;
import com.peldatia.android.bandsdk.util.BandLogger;
import com.peldatia.android.bandsdk.util.BandPackageUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton; init must run before any other call, or the stores, workers and handler
 * are null.
 */
public class BandManager {
    /**
     * volatile is required for the double-checked locking in getInstance to publish a fully built
     * object.
     */
    private static volatile BandManager instance;
    static BandLogger logger = BandLogger.getLogger(BandManager.class);

    private CacheClient cacheClient;
    private Context context;
    private String clientId;
    private String clientSecret;
    private List scopes;
    PreferenceStore tokenStore;
    CacheBO cache;

    BandCacheThread bandSyncWorker;
    AccessTokenRenewThread apiWorker;
    Handler handler;
    Looper looper;

    boolean loggable = false;
    BandConstants.ApiMode apiMode = BandConstants.ApiMode.REAL;

    private BandManager() {
    }

    /**
     * A null map gives a fixed JSON with empty ios, android and text; a given map is changed in
     * place with empty ios and android added.
     */
    static String toExtraJson(Map param) {
        String extra = null;
        if (param == null) {
            extra = "{\"ios\":\"\",\"android\":\"\",\"text\":\"\"}";
        } else {
            if (!param.containsKey("ios")) {
                param.put("ios", "");
            }
            if (!param.containsKey("android")) {
                param.put("android", "");
            }
            JSONObject obj = new JSONObject(param);
            extra = obj.toString();
        }
        return extra;
    }

    public static BandManager getInstance() {
        if (instance == null) {
            synchronized (BandManager.class) {
                if (instance == null)
                    instance = new BandManager();
            }
        }
        return instance;
    }

    final void sendReadyMessage() {
        // Message 1 is the ready signal to CacheMessageHandler on the cache thread.
        handler.sendEmptyMessage(1);
    }

    /**
     * Applies the server's extra settings (api_mode, loggable) to this manager, passes the own
     * profile on, stores its user key and queues the cache refresh and the token renewal check.
     */
    final void handleProfileResult(BandJsonListener listener, JSONObject json) {
        try {
            if (json.has("extra")) {
                JSONObject extraObj = json.getJSONObject("extra");
                String apiMode = extraObj.optString("api_mode", BandConstants.ApiMode.REAL.name());
                boolean loggable = extraObj.optBoolean("loggable", false);
                // valueOf throws IllegalArgumentException for a name outside DEV, STG and REAL;
                // only JSONException is caught here.
                this.apiMode = BandConstants.ApiMode.valueOf(apiMode);
                this.loggable = loggable;

                // Removed so the client listener never sees the extra block.
                json.remove("extra");
            } else {
                this.apiMode = BandConstants.ApiMode.REAL;
                this.loggable = false;
            }
        } catch (JSONException e) {
            logger.e(e);
            this.apiMode = BandConstants.ApiMode.REAL;
            this.loggable = false;
        }

        // BandManager내 loggable, apiMode 멤버변수 셋팅 후 최초에 받은 클라이언트 리스너에 전달
        listener.onSuccess(json);

        // Throws BandException when result_data is missing, after the client listener has already
        // been called.
        JSONObject resultData = ApiResult.parseResultData(json);
        this.tokenStore.setUserKey(resultData.optString("user_key", null));

        // Ready is signalled only after the user key is stored, so the cache handler can rely on
        // it.
        this.sendReadyMessage();

        // post the renewal check to the api worker looper
        new Handler(this.looper).post(new RenewIfNearExpiryRunnable(this));
    }

    public void approveMember(String band_key, String user_key, BandJsonListener listener) 
	{
		try {
	        // Only exceptions thrown while starting the request land here; server errors go to the
	        // listener itself.
	        BandApiClient.inviteBand(getAccessToken(), band_key, user_key, listener);
	    } catch (Exception e) {
	    	logger.e(e);
	        listener.onError(ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
	    }
	}

	public void createGuildBand(String name, BandJsonListener listener) {
		try {
	        BandApiClient.createBand(getAccessToken(), name, new GuildBandInsertListener(this, name, listener));
	    } catch (Exception e) {
	    	logger.e(e);
	        listener.onError(ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
	    }
	}

    public void disconnect(BandJsonListener listener) {
        try {
            BandApiClient.disconnect(getAccessToken(), new DisconnectListener(this, listener));
        } catch (Exception e) {
        	logger.e(e);
            listener.onError(ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
        }
    }

    public String getAccessToken() {
    	// Decrypts with the client secret from init; returns null when no token is stored.
    	return tokenStore.getAccessToken(clientSecret);
    }

    public void getAccessToken(final BandJsonListener listener) {
        // Unlike the other calls, exceptions are not caught here and reach the caller.
        BandApiClient.checkAccessToken(getAccessToken(), new TokenCheckListener(this, listener));
    }

    public BandConstants.ApiMode getApiMode() {
        return apiMode;
    }

	/**
	 * Renews the access token on the renew looper; the listener hears the renewal's result.
	 */
	final void refreshAccessToken(BandJsonListener listener) {
		new Handler(looper).post(new RefreshAccessTokenRunnable(this, listener));
	}

	public void getProfile(final BandJsonListener listener) {
		try {
	        BandApiClient.profile(getAccessToken(), new ProfileFetchListener(this, listener));
	    } catch (Exception e) {
	    	logger.e(e);
	        listener.onError(ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
	    }
	}

    public void getProfile(String user_key, BandJsonListener listener)
    {
    	cacheClient.profile(user_key, new ProfileFallbackListener(this, listener, user_key));
    }

    public String getUserKey() {
		return tokenStore.getUserKey();
	}

	public boolean hasAccessToken() {
        String accessToken = getAccessToken();
        boolean hasToken = accessToken != null && !accessToken.isEmpty();
        logger.d("hasAccessToken() hasToken(%s)", hasToken);
        return hasToken;
    }
	
	public void init(Context context, String clientId, String clientKey) {
        this.init(context, clientId, clientKey, null);
    }

    public void init(Context context, String clientId, String clientKey, List scopes) {
        this.context = context;
        this.clientId = clientId;
        this.clientSecret = clientKey;
        this.scopes = scopes;
        this.cache = new CacheBO(context, this);
        this.tokenStore = new PreferenceStore(context);
        this.cacheClient = new CacheClient(this, cache);

        // Passes the static instance, so init must be called on the object getInstance returned.
        this.apiWorker = new AccessTokenRenewThread(instance, this.tokenStore, cache, clientId, clientKey, scopes);
        this.apiWorker.start();

        // The renew thread must be started first, so its looper exists.
        this.looper = apiWorker.getLooper();

        // The cache worker needs the renew thread, so it is built second.
        this.bandSyncWorker = new BandCacheThread(instance, tokenStore, cache, apiWorker);
        bandSyncWorker.start();

        // The handler runs on the cache thread; sendReadyMessage is only valid after this line.
        this.handler = new CacheMessageHandler(this, bandSyncWorker.getLooper());
    }

	public boolean isAllBandCached() {
		return this.bandSyncWorker.isFinished();
	}

	public boolean isBandCacheComplete() {
		// A zero expiry means the band list was never cached.
		return tokenStore.getBandListExpireTime() != 0;
	}
	
	public boolean isInitCacheComplete()
	{
		return tokenStore.isInitCacheComplete();
	}

	public boolean isLoggable() {
        return loggable;
    }

    public void listBandMembers(BandJsonListener listener) {
        // Wrapped twice in CacheCompleteListener through the overload, which sets the same flag
        // again.
        listBandMembers(new CacheCompleteListener(this, listener), new ListOption());
    }

    public void listBandMembers(BandJsonListener listener, ListOption options)
    {
    	cacheClient.listBandMembers(new CacheCompleteListener(this, new BandMembersUpdateTriggerListener(this, listener)), options);
    }

    public void listBandMembers(String band_key, BandJsonListener listener) {
    	listBandMembers(band_key, new CacheCompleteListener(this, listener), new ListOption());
    }
    
    public void listBandMembers(String band_key, BandJsonListener listener, ListOption options)
    {
    	cacheClient.listBandMembers(band_key, new CacheCompleteListener(this, new UpdateTriggerListener(this, listener)), options);
    }

	public void listBands(BandJsonListener listener) {
		listBands(new CacheCompleteListener(this, listener), new ListOption());
	}

	public void listBands(BandJsonListener listener, ListOption options) {
		cacheClient.listBands(new CacheCompleteListener(this, new BandsUpdateTriggerListener(this, listener)), options);
	}

	public void listMembers(BandJsonListener listener) {
		listMembers(new CacheCompleteListener(this, listener), new ListOption());
	}

	public void listMembers(BandJsonListener listener, ListOption options)
	{
		cacheClient.listMembers(new CacheCompleteListener(this, new MembersUpdateTriggerListener(this, listener)), options);		
	}
	
	public void login(Activity activity, BandLoginListener listener) {
        // Without the Band app the install flow is opened and the login is reported as cancelled,
        // not failed.
        if (!BandPackageUtils.isBandInstalled(context)) {
            BandPackageUtils.installBand(activity);
            listener.onCancel();
        } else {
            try {
                Intent intent = new Intent("com.nhn.android.band.THIRDPARTY_AUTH");
                intent.setPackage("com.nhn.android.band");
                intent.putExtra(BandConstants.PARAM_CLIENT_ID, clientId);
                intent.putExtra(BandConstants.PARAM_RESPONSE_TYPE, BandConstants.RESPONSE_TYPE_CODE);
                // Scope is left out when empty, so the Band app uses its default.
                if (this.scopes != null && this.scopes.size() > 0)
                    intent.putExtra(BandConstants.PARAM_SCOPE, BandAuthScope.listToString(this.scopes));

                activity.startActivityForResult(intent, BandConstants.REQUEST_AUTH);
            } catch (ActivityNotFoundException ex) {
                listener.onFail(ApiResult.createError(BandConstants.ResultCode.CANNOT_FIND_BAND_AUTH_ACTIVITY, ex.getMessage()).toJSONObject());
            }
        }
    }

	public void logout() {
        // The sync worker is halted first so it cannot refill the cache after it is cleared.
        bandSyncWorker.halt();
        tokenStore.clear();
        cache.deleteAllData();
    }

	public void logout(BandJsonListener listener) 
	{
		bandSyncWorker.halt();
		// The token store is not cleared here; DataClearListener wraps the listener for the clear
		// step.
		listener = new DataClearListener(this, listener);
		cacheClient.deleteAllData(listener);
	}

	public void moveToGuildBand(Activity activity, String band_key, BandJsonListener listener) {
		if (BandPackageUtils.isBandInstalled(context)) {
			listener = new BandOpenListener(this, listener, activity);
			cacheClient.selectGuildBandId(band_key, listener);
        } else {
            listener.onError(ApiResult.createError(BandConstants.ResultCode.BAND_APP_NOT_INSTALLED).toJSONObject());
        }
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, BandLoginListener listener) {
        if (requestCode == BandConstants.REQUEST_AUTH) {
            // Other result codes are ignored and the listener is never called.
            switch (resultCode) {
                case BandConstants.RESULT_AUTH_SUCCESS:
                    String responseCode = data.getStringExtra(BandConstants.PARAM_CODE);
                    TokenExchangeListener tokenExchanger = new TokenExchangeListener(this, listener);
                    // The code exchange runs on the renew looper, off the UI thread.
                    new Handler(looper).post(new TokenFromCodeTask(this, responseCode, tokenExchanger));
                    break;
                case BandConstants.RESULT_AUTH_CANCEL:
                    listener.onCancel();
                    break;
                case BandConstants.RESULT_AUTH_FAIL:
                    listener.onFail(ApiResult.createError(BandConstants.ResultCode.BAND_APP_AUTH_FAILURE, "auth result code :" + resultCode).toJSONObject());
                    break;
            }
        }
    }

	public void requestJoining(String band_key, BandJsonListener listener) {
		try {
	        BandApiClient.requestJoingBand(getAccessToken(), band_key, listener);
	    } catch (Exception e) {
	    	logger.e(e);
	        listener.onError(ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
	    }
	}

	public void sendInvitation(String band_key, String user_key, String mms_text, String photo_url, Map extra_info, BandJsonListener listener) {
		// The profile lookup for the user runs first; the invitation is sent from its listener.
		getProfile(user_key, new InvitationSendListener(this, band_key, user_key, mms_text, photo_url, extra_info, listener));
	}

	public void sendMessage(String band_key, String user_key, String mms_text, String photo_url, Map extra_info, BandJsonListener listener) {
		getProfile(user_key, new MessageSendListener(this, band_key, user_key, mms_text, photo_url, extra_info, listener));
	}

	public void writePost(String band_key, String text, String photo_url, String video_url, String media_url, Map extra_info, BandJsonListener listener) {
		try {
	        // extra_info is given empty ios and android keys in place before sending.
	        BandApiClient.writePost(getAccessToken(), band_key, text, photo_url, video_url, media_url, toExtraJson(extra_info), listener);
	    } catch (Exception e) {
	        listener.onError(ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
	    }
	}

}
