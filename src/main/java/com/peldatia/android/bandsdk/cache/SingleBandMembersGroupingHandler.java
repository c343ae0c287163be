/*
 * Groups member rows under their band, reading (band key, band JSON, member JSON) per row, and
 * returns {"members_of_bands": [...]} with a "members" array inside each band object. Grouping
 * relies on rows for one band being consecutive.
 */
package com.peldatia.android.bandsdk.cache;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SingleBandMembersGroupingHandler implements CacheDAO.CursorHandlerTemplet {
    SingleBandMembersGroupingHandler(CacheClient client) {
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
            // A change of key starts a fresh band object from column 1. If a key returns after a
            // different one, its earlier entry is overwritten.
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

        // Rows (K,b,m1), (K,b,m2) give one band object with members [m1,m2]. Band order follows
        // HashMap iteration, not cursor order.
        result.put("members_of_bands", new JSONArray(bandMap.values()));
        return result;
    }
}
