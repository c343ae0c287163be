package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

/**
 * Exchanges the held code for a token on whatever thread runs this task.
 */
final class TokenFromCodeTask implements Runnable {
    private BandManager bandManager;
    private final String code;
    private final BandJsonListener listener;

    TokenFromCodeTask(BandManager bm, String code, BandJsonListener l) {
        bandManager = bm;
        this.code = code;
        listener = l;
    }

    @Override
    public final void run() {
        bandManager.apiWorker.getTokenFromCode(code, listener);
    }
}
