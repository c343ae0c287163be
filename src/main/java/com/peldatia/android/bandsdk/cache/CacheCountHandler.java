/*
 * Turns rows of (type, value) pairs, where type 0 is the total and type 1 the cached count, into
 * {complete, total, cached}, and adjusts the numbers with the BandManager cache flags reached
 * through cacheBo.
 */
package com.peldatia.android.bandsdk.cache;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

final class CacheCountHandler implements CacheDAO.CursorHandlerTemplet {
    private CacheBO cacheBo;

    CacheCountHandler(CacheBO cacheBo) {
        this.cacheBo = cacheBo;
    }

    @Override
    public final Object handle(Cursor cursor) throws JSONException {
        boolean isCacheComplete = cacheBo.bandManager.isInitCacheComplete();
        JSONObject json = new JSONObject();
        json.put("complete", isCacheComplete);

        int total = 0;
        int cnt = 0;
        // Types other than 0 and 1 are ignored, and a later row of the same type overwrites an
        // earlier one.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                int type = cursor.getInt(0);
                int value = cursor.getInt(1);
                // 0: 전체 개수, 1: 캐시된 개수
                switch (type) {
                    case 0:
                        total = value;
                        break;
                    case 1:
                        cnt = value;
                        break;
                }
                cursor.moveToNext();
            }
        }
        // A total of zero is only reported once band caching is complete; before that, zero
        // becomes -1.
        if (total == 0) {
            if (!cacheBo.bandManager.isBandCacheComplete()) {
                total = -1;
            }
        }
        json.put("total", total);
        json.put("cached", cnt);

        // When every band is cached, both fields become the larger number: total 10 with cached 12
        // gives 12 and 12, and total -1 with cached 3 gives 3 and 3.
        if (cacheBo.bandManager.isAllBandCached()) {
            cnt = Math.max(total, cnt);
            json.put("total", cnt);
            json.put("cached", cnt);
        }
        return json;
    }
}
