/*
 * Runs cache jobs on the looper passed in: message 0 starts makeInitCache and message 1 starts
 * remakeExpiredCache on the manager's bandSyncWorker, so jobs run one after another on that
 * looper's thread.
 */
package com.peldatia.android.bandsdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class CacheMessageHandler extends Handler
{

    private BandManager manager;

    CacheMessageHandler(BandManager bandManager, Looper cacheLooper)
    {
        super(cacheLooper);
        this.manager = bandManager;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 0:
            {
                BandManager.logger.d("handleMessage INIT_CACHE_MESSAGE");
                manager.bandSyncWorker.makeInitCache();
                break;
            }
            case 1:
            {
                BandManager.logger.d("handleMessage RECACHE_MESSAGE");
                manager.bandSyncWorker.remakeExpiredCache();
                break;
            }
        }
    }
}
