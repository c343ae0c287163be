package com.peldatia.android.bandsdk.cache;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

final class BandIdHandler implements CacheDAO.CursorHandlerTemplet {
    BandIdHandler(CacheClient client) {
    }

    @Override
    public final Object handle(Cursor cursor) {
        return readBandId(cursor);
    }

    /**
     * Reads band_id from column 0 of the first row only. With no row (no such guild band) the
     * result has no band_id. The checked JSONException leaves handle() undeclared through
     * rethrowUnchecked.
     */
    private static JSONObject readBandId(Cursor cursor) {
        JSONObject result = null;

        try {
            String bandId = cursor.moveToFirst() ? cursor.getString(0) : null;

            try {
                result = (new JSONObject()).put("band_id", bandId);
            } catch (JSONException e) {
                throw e;
            }

            return result;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
