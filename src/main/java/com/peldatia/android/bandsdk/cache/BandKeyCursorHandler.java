package com.peldatia.android.bandsdk.cache;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

final class BandKeyCursorHandler implements CacheDAO.CursorHandlerTemplet {

    /**
     * The argument is not kept.
     */
    BandKeyCursorHandler(CacheBO cacheBO) {
    }

    /**
     * Reads column 0 of each row as a band key. An empty cursor gives an empty list.
     */
    @Override
    public final Object handle(Cursor cursor) {
        List<String> keys = new ArrayList<>();
        // An empty cursor fails moveToFirst and gives an empty list. The cursor is left open for
        // the caller to close.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                keys.add(cursor.getString(0));
                cursor.moveToNext();
            }
        }
        return keys;
    }
}
