/*
 * Collects column 0 of every row into a JSONArray, parsing each as a JSONObject; a row that fails
 * to parse is logged and skipped, so the array can be shorter than the cursor.
 */
package com.peldatia.android.bandsdk.cache;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JsonArrayHandler implements CacheDAO.CursorHandlerTemplet {

    JsonArrayHandler(CacheBO cacheBO) {
    }

    @Override
    public final Object handle(Cursor cursor) {
        return toJsonArray(cursor);
    }

    private static JSONArray toJsonArray(Cursor cursor) {
        JSONArray json = new JSONArray();
        // An empty cursor fails moveToFirst, so the result is [].
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String str = cursor.getString(0);
                try {
                    json.put(new JSONObject(str));
                } catch (JSONException e) {
                    CacheBO.LOGGER.e(e);
                }
                cursor.moveToNext();
            }
        }
        return json;
    }
}
