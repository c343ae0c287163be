/*
 * Runnable that SimpleJsonWorker posts to the main looper after a successful call; run hands the
 * result, converted to JSON, to the listener's onSuccess.
 */
package com.peldatia.android.bandsdk.network;

import com.peldatia.android.bandsdk.ApiResult;

final class SuccessNotifier implements Runnable {

    private SimpleJsonWorker worker;
    private final ApiResult result;

    SuccessNotifier(SimpleJsonWorker worker, ApiResult apiResult) {
        this.worker = worker;
        result = apiResult;
    }

    @Override
    public final void run() {

        worker.listener.onSuccess(result.toJSONObject());
    }

}
