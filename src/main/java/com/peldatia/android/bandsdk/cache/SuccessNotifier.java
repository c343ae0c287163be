/*
 * Delivers a finished result JSON to the read worker's listener's onSuccess, intended to run as a
 * posted Runnable.
 */
package com.peldatia.android.bandsdk.cache;

import org.json.JSONObject;

final class SuccessNotifier implements Runnable {
    private ReadWorker worker;
    private final JSONObject result;

    SuccessNotifier(ReadWorker worker, JSONObject jsonObject) {
        this.worker = worker;
        this.result = jsonObject;
    }

    @Override
    public final void run() {
        this.worker.listener.onSuccess(this.result);
    }
}
