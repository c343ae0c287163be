/*
 * Defers exchanging an authorization code for a token. When run, it hands the code and listener to
 * the manager's API worker, so the exchange happens on whichever thread executes this task.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

final class TokenFromCodeTask implements Runnable {
    private BandManager bandManager;
    private final String code;
    private final BandJsonListener listener;

    TokenFromCodeTask(BandManager bandManager, String code, BandJsonListener listener) {
        this.bandManager = bandManager;
        this.code = code;
        this.listener = listener;
    }

    @Override
    public final void run() {
        bandManager.apiWorker.getTokenFromCode(code, listener);
    }
}
