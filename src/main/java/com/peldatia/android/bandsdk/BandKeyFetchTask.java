package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

/**
 * Exchanges the held code for a token on whatever thread runs this task.
 */
final class BandKeyFetchTask implements Runnable {
    private BandManager bandManager;
    private final String bandKey;
    private final BandJsonListener listener;

    BandKeyFetchTask(BandManager bm, String csKey, BandJsonListener l) {
        bandManager = bm;
        bandKey = csKey;
        listener = l;
    }

    @Override
    public final void run() {
        bandManager.apiWorker.getTokenFromCode(bandKey, listener);
    }
}
