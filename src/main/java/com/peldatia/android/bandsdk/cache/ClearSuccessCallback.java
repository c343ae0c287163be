/*
 * Main-thread callback that reports a successful cache clear to the task's listener as a success
 * result carrying "success".
 */
package com.peldatia.android.bandsdk.cache;

import com.peldatia.android.bandsdk.ApiResult;

final class ClearSuccessCallback implements Runnable {
    private CacheClearTask task;

    ClearSuccessCallback(CacheClearTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        ApiResult result = ApiResult.createSuccess("success");
        this.task.listener.onSuccess(result.toJSONObject());
    }
}
