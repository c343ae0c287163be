/*
 * Delivers an error result to a BandJsonListener when run; AccessTokenRenewThread posts it to the
 * main looper, so onError runs there.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class ErrorCallbackRunnable implements Runnable
{
    private final BandJsonListener listener;
    private final JSONObject result;

    ErrorCallbackRunnable(AccessTokenRenewThread owner, BandJsonListener listener, JSONObject result)
    {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public final void run()
    {
        listener.onError(result);
    }
}
