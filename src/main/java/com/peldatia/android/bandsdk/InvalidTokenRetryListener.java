/*
 * Passes results through, except an invalid-token error, which asks the manager to refresh the
 * access token and hands the outcome to a RetryResultListener that retries the profile call.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class InvalidTokenRetryListener implements BandJsonListener
{
    /**
     * Package-private because RetryResultListener reads the manager and profile key through it.
     */
    final ProfileFallbackListener fallback;
    private final BandJsonListener listener;

    InvalidTokenRetryListener(ProfileFallbackListener fallback, BandJsonListener listener)
    {
        this.fallback = fallback;
        this.listener = listener;
    }

    @Override
    public final void onError(JSONObject jresult)
    {
        boolean isInvalidToken = ApiResult.isInvalidTokenError(jresult);
        if (isInvalidToken)
        {
            // The original error is dropped; the caller hears only the retry's result.
            fallback.manager.refreshAccessToken(new RetryResultListener(this, listener));
        }
        else
        {
            listener.onError(jresult);
        }
    }

    @Override
    public final void onSuccess(JSONObject jresult)
    {
        listener.onSuccess(jresult);
    }
}
