/*
 * Runnable that SimpleJsonWorker posts to the main looper when a call fails; run hands the result,
 * converted to JSON, to the listener's onError.
 */
package com.peldatia.android.bandsdk.network;

import com.peldatia.android.bandsdk.ApiResult;

final class ErrorNotifier implements Runnable {

    private SimpleJsonWorker worker;
    private final ApiResult result;

    ErrorNotifier(SimpleJsonWorker worker, ApiResult apiResult) {
        this.worker = worker;
        result = apiResult;
    }

    @Override
    public final void run() {

        worker.listener.onError(result.toJSONObject());
    }

}
