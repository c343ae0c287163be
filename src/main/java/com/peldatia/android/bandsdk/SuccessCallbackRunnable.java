/*
 * Delivers a success result to a BandJsonListener when run; AccessTokenRenewThread posts it to the
 * main looper, so onSuccess runs there.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class SuccessCallbackRunnable implements Runnable
{
    private final BandJsonListener listener;
    private final JSONObject result;

    SuccessCallbackRunnable(AccessTokenRenewThread owner, BandJsonListener listener, JSONObject result)
    {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public final void run()
    {
        listener.onSuccess(result);
    }
}
