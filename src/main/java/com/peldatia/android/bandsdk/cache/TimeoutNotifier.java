/*
 * Reports a band cache timeout to the listener as a CONNECTION_TIMEOUT error.
 */
package com.peldatia.android.bandsdk.cache;

import com.peldatia.android.bandsdk.ApiResult;
import com.peldatia.android.bandsdk.BandConstants;
import com.peldatia.android.bandsdk.listener.BandJsonListener;

final class TimeoutNotifier implements Runnable {
    private final BandJsonListener listener;

    /**
     * The waiter argument is not stored; only the listener is kept.
     */
    TimeoutNotifier(BandCacheWaiter waiter, BandJsonListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.onError(ApiResult.createError(BandConstants.ResultCode.CONNECTION_TIMEOUT, "band cache timeout.").toJSONObject());
    }
}
