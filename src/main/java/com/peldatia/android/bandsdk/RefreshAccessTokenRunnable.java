/*
 * Packages a token renewal as a Runnable so it can run on whatever thread executes it. It asks the
 * manager's API worker to renew the current access token and report to the given listener.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

final class RefreshAccessTokenRunnable implements Runnable {
    private BandManager bandManager;
    private final BandJsonListener listener;

    RefreshAccessTokenRunnable(BandManager bandManager, BandJsonListener listener) {
        this.bandManager = bandManager;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // The access token is read at run time, not at construction.
        this.bandManager.apiWorker.renewAccessTokenThen(this.bandManager.getAccessToken(), this.listener);
    }
}
