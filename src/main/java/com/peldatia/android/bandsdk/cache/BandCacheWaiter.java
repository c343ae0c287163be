/*
 * Blocks the calling thread until the band manager reports either cache complete, then runs the
 * read worker on that same thread. If neither becomes complete while polling, it posts a
 * TimeoutNotifier to the main looper, so the listener's timeout error arrives on the UI thread.
 */
package com.peldatia.android.bandsdk.cache;

import android.os.Handler;
import android.os.Looper;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

final class BandCacheWaiter implements Runnable {
    private final BandJsonListener listener;
    private CacheClient client;
    private final ReadWorker worker;

    BandCacheWaiter(CacheClient client, ReadWorker worker, BandJsonListener listener) {
        this.client = client;
        this.worker = worker;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Polls once a second, up to five times, until the band cache is ready.
        for(int count = 0; count < 5; ++count) {
            // Either flag is enough. The worker then executes here, and nothing is posted.
            if(this.client.bandManager.isBandCacheComplete() || this.client.bandManager.isInitCacheComplete()) {
                this.worker.execute();
                return;
            }

            try {
                CacheClient.logger.d("listBands bandCache waiting %d", count);
                // Checks happen at roughly 0, 1, 2, 3 and 4 seconds. The loop ends after the fifth
                // sleep without checking again.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // An interrupt only cuts this sleep short, and polling continues.
                e.printStackTrace();
            }
        }

        // With a null listener, a timeout produces no callback.
        if(this.listener != null) {
            (new Handler(Looper.getMainLooper())).post(new TimeoutNotifier(this, this.listener));
        }

    }

}
