/*
 * Wraps a caller's listener so that a successful call first clears the manager's token store and
 * then passes the same result through. Errors pass through unchanged, and nothing is cleared.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class DataClearListener implements BandJsonListener {
    private BandManager bandManager;
    private final BandJsonListener listener;

    DataClearListener(BandManager manager, BandJsonListener bandJsonListener) {
        bandManager = manager;
        listener = bandJsonListener;
    }

    @Override
    public final void onError(JSONObject err) {
        listener.onError(err);
    }

    @Override
    public final void onSuccess(JSONObject msg) {
        // Clearing runs before the callback, so the caller is told of success only after the
        // tokens are gone.
        this.bandManager.tokenStore.clear();
        this.listener.onSuccess(msg);
    }
}
