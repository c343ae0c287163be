package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.network.BandApiClient;

import org.json.JSONObject;

/**
 * After renewal, asks for the profile again and passes that result to the listener; on success it
 * also queues an expired-cache refresh.
 */
final class RetryResultListener implements BandJsonListener
{
    private final BandJsonListener listener;
    private InvalidTokenRetryListener parent;

    RetryResultListener(InvalidTokenRetryListener parent, BandJsonListener listener)
    {
        this.parent = parent;
        this.listener = listener;
    }

    @Override
    public final void onError(JSONObject jresult)
    {
        listener.onError(jresult);
    }

    @Override
    public final void onSuccess(JSONObject jresult)
    {
        // jresult holds the renewed tokens; the profile is asked again with the new access token.
        BandApiClient.profile(parent.fallback.manager.getAccessToken(), parent.fallback.profileKey, listener);
        parent.fallback.manager.handler.sendEmptyMessage(1);
    }
}
