/*
 * Deletes all cache data through the given CacheBO, always returning null.
 */
package com.peldatia.android.bandsdk.cache;

class CacheDataClearer {
    CacheDataClearer(CacheClient client) {
    }

    public Object clearData(CacheBO cacheBo) {
        cacheBo.deleteAllData();
        return null;
    }
}
