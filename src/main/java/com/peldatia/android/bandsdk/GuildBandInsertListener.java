/*
 * After the server creates a guild band, stores that band in the local cache under the
 * caller-supplied name, with the current user as its member. It then forwards the response.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class GuildBandInsertListener implements BandJsonListener {
    private BandManager bandManager;
    private final BandJsonListener listener;
    private final String bandName;

    GuildBandInsertListener(BandManager bandManager, String bandName, BandJsonListener listener) {
        this.bandManager = bandManager;
        this.bandName = bandName;
        this.listener = listener;
    }

    @Override
    public final void onError(JSONObject err) {
        listener.onError(err);
    }

    @Override
    public final void onSuccess(JSONObject msg) {
        try {
            final String bandKey = ApiResult.parseResultData(msg).getString("band_key");
            final String bandId = ApiResult.parseResultData(msg).getString("band_id");
            // band_id is removed only after both keys have been read, because getString on a
            // missing band_id would throw.
            ApiResult.parseResultData(msg).remove("band_id");
            bandManager.cache.insertGuildBand(bandKey, bandName, bandId);
            bandManager.cache.insertGuildBandMember(bandKey, bandManager.tokenStore.getUserKey());
        } catch (Exception ex) {
            BandManager.logger.e(ex);
        }
        this.listener.onSuccess(msg);
    }
}
