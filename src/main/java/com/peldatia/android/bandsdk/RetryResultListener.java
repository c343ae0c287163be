package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

/**
 * Passes the result to the listener after renewal; on success it also queues an expired-cache
 * refresh.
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
        listener.onSuccess(jresult);
        parent.fallback.manager.handler.sendEmptyMessage(1);
    }
}
