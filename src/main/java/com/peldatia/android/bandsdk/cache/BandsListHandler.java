/*
 * Wraps every row of the cursor into {"bands": [...]}, parsing column 0 of each row as one JSON
 * object and keeping row order; CacheClient.listBands hands it to ReadWorker, which adds page and
 * cache info afterwards.
 */
package com.peldatia.android.bandsdk.cache;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BandsListHandler implements CacheDAO.CursorHandlerTemplet {

    BandsListHandler(CacheClient client) {
    }

    @Override
    public final Object handle(Cursor cursor) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray json = new JSONArray();
        result.put("bands", json);
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the result is
        // {"bands": []}.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String str = cursor.getString(0);
            // A row whose text is not valid JSON throws JSONException out of handle and fails the
            // whole read, unlike JsonArrayHandler, which skips such rows.
            json.put(new JSONObject(str));
            cursor.moveToNext();
        }
        return result;
    }
}
