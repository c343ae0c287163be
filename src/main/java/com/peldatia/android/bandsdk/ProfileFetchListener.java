/*
 * First listener of a profile request. Success hands the response and the caller's listener to the
 * manager's profile handling. An invalid-token error refreshes the token and retries through
 * ProfileRetryListener, and other errors go to the caller unchanged.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class ProfileFetchListener implements BandJsonListener {
    /**
     * Package-visible so ProfileRetryListener can reach the manager and read the renewed token.
     */
    final BandManager bandManager;
    private final BandJsonListener listener;

    ProfileFetchListener(BandManager bandManager, BandJsonListener listener) {
        this.bandManager = bandManager;
        this.listener = listener;
    }

    @Override
    public final void onError(JSONObject jsonObject) {
        BandManager.logger.d("getProfile onError reslut : %s", jsonObject.toString());
        if (ApiResult.isInvalidTokenError(jsonObject)) {
            BandManager.logger.d("getProfile onError Token error ");
            // Refresh the token, then retry the profile request
            this.bandManager.refreshAccessToken(new ProfileRetryListener(this, this.listener));
            return;
        }
        this.listener.onError(jsonObject);
    }

    @Override
    public final void onSuccess(JSONObject jsonObect) {
        this.bandManager.handleProfileResult(this.listener, jsonObect);
    }
}
