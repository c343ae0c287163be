/*
 * Parses column 0 of the first row as one JSONObject and ignores any later rows; text that is not
 * valid JSON throws JSONException to the caller.
 */
package com.peldatia.android.bandsdk.cache;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonObjectHandler implements CacheDAO.CursorHandlerTemplet {

    JsonObjectHandler(CacheClient cacheClient) {
    }

    @Override
    public final Object handle(Cursor cursor) throws JSONException {
        return toJsonObject(cursor);
    }

    private static JSONObject toJsonObject(Cursor cursor) throws JSONException {
        cursor.moveToFirst();
        return new JSONObject(cursor.getString(0));
    }
}
