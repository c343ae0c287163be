/*
 * Deletes all cached data on the calling thread, then reports the outcome through the listener on
 * the main looper.
 */
package com.peldatia.android.bandsdk.cache;

import android.os.Handler;
import android.os.Looper;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

final class CacheClearTask {
    private CacheBO cacheBo;
    private CacheDataClearer clearer;
    /**
     * Package-visible so the posted callbacks can reach the listener.
     */
    BandJsonListener listener;

    CacheClearTask(CacheBO cacheBo, BandJsonListener listener, CacheDataClearer clearer) {
        this.cacheBo = cacheBo;
        this.clearer = clearer;
        this.listener = listener;
    }

    final void clearAndNotify() {
        try {
            // Any exception from the delete is caught and posted as an error, so the success
            // callback runs only when clearing returned normally.
            this.clearer.clearData(this.cacheBo);
            (new Handler(Looper.getMainLooper())).post(new ClearSuccessCallback(this));
        } catch (Exception e) {
            e.printStackTrace();
            (new Handler(Looper.getMainLooper())).post(new ClearErrorCallback(this, e));
        }

    }
}
