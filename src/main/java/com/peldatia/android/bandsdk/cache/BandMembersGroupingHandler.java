/*
 * Turns cursor rows of (band key, band JSON, member JSON) into {"members_of_bands": [...]}, where
 * each band object gets a "members" array holding its members. A new band object is built from
 * column 1 whenever the band key differs from the previous row's key, so rows must arrive grouped
 * by band key.
 */
package com.peldatia.android.bandsdk.cache;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BandMembersGroupingHandler implements CacheDAO.CursorHandlerTemplet {
    BandMembersGroupingHandler(CacheClient client) {
    }

    @Override
    public final Object handle(Cursor cursor) throws JSONException {
        JSONObject result = new JSONObject();
        cursor.moveToFirst();
        Map bandMap = new HashMap();
        String bandKeyOfMember = null;

        while(!cursor.isAfterLast()) {
            String bandKey = cursor.getString(0);
            String bandJsonOfMember = cursor.getString(1);
            String memberJsonOfMember = cursor.getString(2);
            JSONObject memberJSONObject = new JSONObject(memberJsonOfMember);
            JSONObject bandJSONObject;
            // If a key reappears after another key, its band is rebuilt and the earlier members
            // for it are replaced.
            if(!bandKey.equals(bandKeyOfMember)) {
                bandJSONObject = new JSONObject(bandJsonOfMember);
                bandMap.put(bandKey, bandJSONObject.put("members", (new JSONArray()).put(memberJSONObject)));
            } else if(bandMap.containsKey(bandKey)) {
                bandJSONObject = (JSONObject)bandMap.get(bandKey);
                bandJSONObject.getJSONArray("members").put(memberJSONObject);
            } else {
                CacheClient.logger.d("listBandMembers member json doesn\'t have parent band json : %s", memberJSONObject.toString());
            }

            bandKeyOfMember = bandKey;
            cursor.moveToNext();
        }

        // Rows (A,a,m1), (A,a,m2), (B,b,m3) give A with [m1,m2] and B with [m3]. HashMap order
        // decides the array order. An empty cursor gives an empty array.
        result.put("members_of_bands", new JSONArray(bandMap.values()));
        return result;
    }
}
