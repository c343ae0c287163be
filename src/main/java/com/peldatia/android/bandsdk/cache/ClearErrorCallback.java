/*
 * Main-thread callback that reports a failed cache clear to the task's listener as an
 * UNKNOWN_SDK_ERROR result.
 */
package com.peldatia.android.bandsdk.cache;

import com.peldatia.android.bandsdk.ApiResult;
import com.peldatia.android.bandsdk.BandConstants;

final class ClearErrorCallback implements Runnable {
    private CacheClearTask task;
    private final Exception exception;

    ClearErrorCallback(CacheClearTask task, Exception exception) {
        this.task = task;
        this.exception = exception;
    }

    @Override
    public final void run() {
        // getMessage() can be null, for example for an exception thrown without a message, and it
        // is passed on unchanged.
        ApiResult result = ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR, this.exception.getMessage());
        this.task.listener.onError(result.toJSONObject());
    }
}
