package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a client listener to apply the server's extra settings to the manager before passing the
 * profile result on.
 */
final class ManagerListenerAdapter implements BandJsonListener {

    private ProfileRetryListener holder;
    private final BandJsonListener listener;

    ManagerListenerAdapter(ProfileRetryListener holder, BandJsonListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public final void onError(JSONObject result) {
        listener.onError(result);
    }

    @Override
    public final void onSuccess(JSONObject json) {
        // The manager is reached through the holder chain, so apiMode and loggable are set on the
        // same instance that issued the profile call.
        BandManager manager = holder.profileFetchListener.bandManager;
        try {
            if (json.has("extra")) {
                JSONObject extraObj = json.getJSONObject("extra");
                String apiMode = extraObj.optString("api_mode", BandConstants$ApiMode.REAL.name());
                boolean loggable = extraObj.optBoolean("loggable", false);
                // valueOf throws IllegalArgumentException for a name outside DEV, STG and REAL;
                // only JSONException is caught here.
                manager.apiMode = BandConstants$ApiMode.valueOf(apiMode);
                manager.loggable = loggable;

                // Removed so the client listener never sees the extra block.
                json.remove("extra");
            } else {
                manager.apiMode = BandConstants$ApiMode.REAL;
                manager.loggable = false;
            }
        } catch (JSONException e) {
            ((BandManager.logger)).e(e);
            manager.apiMode = BandConstants$ApiMode.REAL;
            manager.loggable = false;
        }

        // BandManager내 loggable, apiMode 멤버변수 셋팅 후 최초에 받은 클라이언트 리스너에 전달
        listener.onSuccess(json);

        // Throws BandException when result_data is missing, after the client listener has already
        // been called.
        JSONObject resultData = ApiResult.parseResultData(json);
        manager.tokenStore.setUserKey(resultData.optString("user_key", null));

        // Ready is signalled only after the user key is stored, so the cache handler can rely on
        // it.
        manager.sendReadyMessage();

        // post the renewal check to the api worker looper
        new Handler(manager.looper).post(new ActivityRefreshRunnable(manager));
    }

}
