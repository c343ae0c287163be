/*
 * Passes the result of exchanging an authorization code for a token on to the login listener.
 * Errors become onFail with the raw result. Success calls onSuccess and then sends an empty
 * message 0 to the manager's handler.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.listener.BandLoginListener;

import org.json.JSONObject;

final class TokenExchangeListener implements BandJsonListener {
    private BandManager bandManager;
    private final BandLoginListener loginListener;

    TokenExchangeListener(BandManager manager, BandLoginListener bandLoginListener) {
        bandManager = manager;
        loginListener = bandLoginListener;
    }

    @Override
    public final void onError(JSONObject jsonObject) {
        BandManager.logger.d("getTokenFromCode.onError() result(%s)", jsonObject);
        this.loginListener.onFail(jsonObject);
    }

    @Override
    public final void onSuccess(JSONObject jsonObect) {
        BandManager.logger.d("onActivityResult Success : %s", jsonObect.toString());
        this.loginListener.onSuccess();
        // The message is queued after the login callback has returned, so the handler processes it
        // only after the caller has been told of the login.
        this.bandManager.handler.sendEmptyMessage(0);
    }
}
