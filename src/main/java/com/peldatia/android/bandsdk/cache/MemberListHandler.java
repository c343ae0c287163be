/*
 * Collects the member JSON from column 1 of each row into {"members": [...]}, keeping the cursor's
 * row order.
 */
package com.peldatia.android.bandsdk.cache;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MemberListHandler implements CacheDAO.CursorHandlerTemplet {
    MemberListHandler(CacheClient client) {
    }

    @Override
    public final Object handle(Cursor cursor) throws JSONException {
        JSONArray memberJSONArray = new JSONArray();
        String memberJsonOfMember = "";
        cursor.moveToFirst();

        while(!cursor.isAfterLast()) {
            memberJsonOfMember = cursor.getString(1);
            // A malformed row throws JSONException and aborts the whole result. An empty cursor
            // yields {"members": []}.
            JSONObject memberJSONObject = new JSONObject(memberJsonOfMember);
            memberJSONArray.put(memberJSONObject);
            cursor.moveToNext();
        }
        JSONObject jsonObject = new JSONObject().put("members", memberJSONArray);

        return jsonObject;
    }
}
