/*
 * Receives the first disconnect response. Success triggers logout with the caller's listener. An
 * invalid-token error starts a token refresh whose listener repeats the disconnect, and any other
 * error goes straight to the caller.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class DisconnectListener implements BandJsonListener {
    /**
     * Package-visible so the retry listeners built from this one can reach the manager.
     */
    final BandManager bandManager;
    private final BandJsonListener listener;

    DisconnectListener(BandManager bandManager, BandJsonListener bandJsonListener) {
        this.bandManager = bandManager;
        this.listener = bandJsonListener;
    }

    @Override
    public final void onError(JSONObject jsonObject) {
        BandManager.logger.d("disconnect onError reslut : %s", jsonObject.toString());
        if (ApiResult.isInvalidTokenError(jsonObject)) {
            BandManager.logger.d("getProfile onError Token error ");
            // Refresh the token, then retry the disconnect
            this.bandManager.refreshAccessToken(new DisconnectRequestListener(this, this.listener));
            return;
        }
        this.listener.onError(jsonObject);
    }

    @Override
    public final void onSuccess(JSONObject jsonObect) {
        this.bandManager.logout(this.listener);
    }
}
