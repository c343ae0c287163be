/*
 * Returns column 0 of a query result as an int count.
 */
package com.peldatia.android.bandsdk.cache;

import android.database.Cursor;

final class CountHandler implements CacheDAO.CursorHandlerTemplet {
    CountHandler(ReadWorker worker) {
    }

    @Override
    public final Object handle(Cursor cursor) {
        int count = 0;
        if(cursor.moveToFirst()) {
            // Each row overwrites the count, so the last row's value wins. An empty cursor yields
            // 0.
            while(!cursor.isAfterLast()) {
                count = cursor.getInt(0);
                cursor.moveToNext();
            }
        }

        return count;
    }
}
