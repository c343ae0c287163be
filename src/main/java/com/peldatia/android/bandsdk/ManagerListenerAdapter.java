package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

/**
 * Wraps a client listener to apply the server's extra settings to the manager before passing the
 * profile result on.
 */
final class ManagerListenerAdapter implements BandJsonListener {

    private ProfileRetryListener holder;
    private final BandJsonListener listener;

    ManagerListenerAdapter(ProfileRetryListener holder, BandJsonListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public final void onError(JSONObject result) {
        listener.onError(result);
    }

    @Override
    public final void onSuccess(JSONObject json) {
        // The manager is reached through the holder chain, so apiMode and loggable are set on the
        // same instance that issued the profile call.
        holder.profileFetchListener.bandManager.handleProfileResult(listener, json);
    }

}
