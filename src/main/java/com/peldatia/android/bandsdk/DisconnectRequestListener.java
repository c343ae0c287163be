/*
 * Continues a disconnect after a token refresh. When the refresh succeeds, it repeats the
 * disconnect API call with a DisconnectCompleteListener, which finishes with logout. A failed
 * refresh is reported to the caller unchanged.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.network.BandApiClient;

import org.json.JSONObject;

final class DisconnectRequestListener implements BandJsonListener {
    final DisconnectListener disconnectListener;
    private final BandJsonListener listener;

    DisconnectRequestListener(DisconnectListener disconnectListener, BandJsonListener bandJsonListener) {
        this.disconnectListener = disconnectListener;
        this.listener = bandJsonListener;
    }

    @Override
    public final void onError(JSONObject jsonObject) {
        this.listener.onError(jsonObject);
    }

    @Override
    public final void onSuccess(JSONObject jsonObect) {
        // The access token is read here, after the refresh, so the retry carries the renewed token
        // and not the one that was rejected.
        BandApiClient.disconnect(this.disconnectListener.bandManager.getAccessToken(), new DisconnectCompleteListener(this, this.listener));
    }
}
