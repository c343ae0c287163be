package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

/**
 * Adds cache_info.complete from the stored init flag before passing results on.
 */
final class CacheCompleteListener implements BandJsonListener {

    private BandManager manager;
    private BandJsonListener listener;

    CacheCompleteListener(BandManager manager, BandJsonListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onError(JSONObject json) {
        listener.onError(json);
    }

    @Override
    public final void onSuccess(JSONObject json) {
        // Throws BandException if result_data is missing, so the client listener is not reached.
        ApiResult.setCacheComplete(json, manager.tokenStore.isInitCacheComplete());
        listener.onSuccess(json);
    }
}
