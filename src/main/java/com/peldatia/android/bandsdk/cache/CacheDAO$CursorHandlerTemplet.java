package com.peldatia.android.bandsdk.cache;

import android.database.Cursor;

import org.json.JSONException;

/**
 * Turns an open cursor into a result. The caller closes the cursor once handle returns.
 */
public interface CacheDAO$CursorHandlerTemplet {
    Object handle(Cursor cursor) throws JSONException;
}
