/*
 * Wraps a BandJsonListener: errors pass straight through, and each success is passed on and then
 * followed by empty message 1 on manager.handler, the value CacheMessageHandler maps to
 * remakeExpiredCache.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class BandsUpdateTriggerListener implements BandJsonListener
{
    private BandManager manager;
    private final BandJsonListener listener;

    BandsUpdateTriggerListener(BandManager manager, BandJsonListener listener)
    {
        this.manager = manager;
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
        // Sent only after the wrapped listener returns, never on error.
        manager.handler.sendEmptyMessage(1);
    }
}
