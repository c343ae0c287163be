/*
 * Delivers a prepared error JSON to the read worker's listener, intended to run as a posted
 * Runnable.
 */
package com.peldatia.android.bandsdk.cache;

import org.json.JSONObject;

final class ErrorNotifier implements Runnable {
    private ReadWorker worker;
    private final JSONObject error;

    ErrorNotifier(ReadWorker worker, JSONObject error) {
        this.worker = worker;
        this.error = error;
    }

    @Override
    public final void run() {
        this.worker.listener.onError(this.error);
    }
}
