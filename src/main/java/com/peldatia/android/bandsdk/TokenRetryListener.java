/*
 * Finishes a token check that needed a refresh. On success it reports a result whose data holds
 * only access_token, read from the manager after the refresh. This has the same shape
 * TokenCheckListener reports when no refresh was needed. A failed refresh goes to the caller.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class TokenRetryListener implements BandJsonListener {
    private TokenCheckListener tokenCheckListener;
    private final BandJsonListener listener;

    TokenRetryListener(TokenCheckListener tokenCheckListener, BandJsonListener listener) {
        this.tokenCheckListener = tokenCheckListener;
        this.listener = listener;
    }

    @Override
    public final void onError(JSONObject result) {
        this.listener.onError(result);
    }

    @Override
    public final void onSuccess(JSONObject result) {
        Map<String, Object> resultMap = new HashMap<>();
        // The manager is reached through the token check listener, the same manager instance that
        // ran the refresh.
        resultMap.put("access_token", this.tokenCheckListener.bandManager.getAccessToken());
        ApiResult r = ApiResult.createSuccess(new JSONObject(resultMap));
        this.listener.onSuccess(r.toJSONObject());
    }
}
