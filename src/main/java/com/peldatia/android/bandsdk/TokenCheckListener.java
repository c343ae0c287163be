package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reports the current access token once the token check proves it valid, refreshing first when the
 * server says it is invalid.
 */
final class TokenCheckListener implements BandJsonListener {
    final BandManager bandManager;
    private final BandJsonListener listener;

    TokenCheckListener(BandManager bandManager, BandJsonListener listener) {
        this.bandManager = bandManager;
        this.listener = listener;
    }

    @Override
    public final void onError(JSONObject result) {
        // Only invalid-token errors lead to a refresh; every other error reaches the listener
        // unchanged.
        if (ApiResult.isInvalidTokenError(result)) {
            BandManager.logger.d("getProfile onError Token error ");
            // Refresh the token, then report the new one
            this.bandManager.refreshAccessToken(new TokenRetryListener(this, this.listener));
        } else {
            this.listener.onError(result);
        }
    }

    @Override
    public final void onSuccess(JSONObject result) {
        Map<String, Object> resultMap = new HashMap<>();
        // Reports the manager's current token; the profile response itself is not used.
        resultMap.put("access_token", this.bandManager.getAccessToken());
        // The listener gets ApiResult's success JSON with a single access_token key, not the
        // server's response.
        ApiResult r = ApiResult.createSuccess(new JSONObject(resultMap));
        this.listener.onSuccess(r.toJSONObject());
    }
}
