/*
 * Opens a band in an external app once the band lookup succeeds. On success it reads band_id from
 * the result data, builds a band deep-link URI from it and starts a VIEW intent from the held
 * activity, then reports a success result to the wrapped listener. Every failure path reaches the
 * wrapped listener as an error result instead.
 */
package com.peldatia.android.bandsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class BandOpenListener implements BandJsonListener {
    private final Activity activity;
    private final BandJsonListener listener;

    BandOpenListener(BandManager bandManager, BandJsonListener bandJsonListener, Activity activity) {
        this.listener = bandJsonListener;
        this.activity = activity;
    }

    @Override
    public final void onError(JSONObject jsonObject) {
        // The incoming error details are dropped, so the caller always receives the generic
        // UNKNOWN_SDK_ERROR code.
        this.listener.onError(ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR).toJSONObject());
    }

    @Override
    public final void onSuccess(JSONObject jsonObect) {
        String bandId = ApiResult.parseResultData(jsonObect).optString("band_id", null);
        // optString with a null fallback returns null when band_id is absent, so a missing id and
        // an empty id are both reported as NOT_GUILD_BAND_ERROR, and no intent is started.
        if (bandId == null || bandId.isEmpty()) {
            this.listener.onError(ApiResult.createError(BandConstants.ResultCode.NOT_GUILD_BAND_ERROR).toJSONObject());
            return;
        }
        try {
            Uri uri = Uri.parse("bandapp://band/" + bandId);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(uri);
            this.activity.startActivity(intent);
            this.listener.onSuccess(ApiResult.createSuccess("success").toJSONObject());
        } catch (Exception e) {
            BandManager.logger.e(e);
            this.listener.onError(ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR).toJSONObject());
        }
    }
}
