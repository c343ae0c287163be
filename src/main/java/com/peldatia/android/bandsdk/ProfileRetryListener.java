/*
 * Runs after a token refresh started by ProfileFetchListener. On success it issues the profile
 * request again, wrapping the caller's listener in a ManagerListenerAdapter. A failed refresh goes
 * straight to the caller.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.network.BandApiClient;

import org.json.JSONObject;

final class ProfileRetryListener implements BandJsonListener {
    final ProfileFetchListener profileFetchListener;
    private final BandJsonListener listener;

    ProfileRetryListener(ProfileFetchListener profileFetchListener, BandJsonListener bandJsonListener) {
        this.profileFetchListener = profileFetchListener;
        this.listener = bandJsonListener;
    }

    @Override
    public final void onError(JSONObject jsonObject) {
        this.listener.onError(jsonObject);
    }

    @Override
    public final void onSuccess(JSONObject jsonObect) {
        BandManager.logger.d("getProfile retry");
        // The token is read when the refresh completes, not when this listener was built, so the
        // retry uses the renewed value.
        BandApiClient.profile(this.profileFetchListener.bandManager.getAccessToken(), new ManagerListenerAdapter(this, this.listener));
    }
}
