/*
 * Last step of the disconnect retry chain. Once the repeated disconnect call succeeds, it reaches
 * the manager through the request listener and its disconnect listener and logs out. The caller's
 * listener is handed on, so the logout reports the final result. Errors go straight to the caller.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class DisconnectCompleteListener implements BandJsonListener {
    private DisconnectRequestListener disconnectRequestListener;
    private final BandJsonListener listener;

    DisconnectCompleteListener(DisconnectRequestListener disconnectRequestListener, BandJsonListener bandJsonListener) {
        this.disconnectRequestListener = disconnectRequestListener;
        this.listener = bandJsonListener;
    }

    @Override
    public final void onError(JSONObject jsonObject) {
        this.listener.onError(jsonObject);
    }

    @Override
    public final void onSuccess(JSONObject jsonObect) {
        this.disconnectRequestListener.disconnectListener.bandManager.logout(this.listener);
    }
}
