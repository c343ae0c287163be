/*
 * Runs raw SQL on the bands, members and band_members tables through CacheDatabaseHelper. Reads go
 * through select, which gives the open cursor to a CursorHandlerTemplet and closes it afterwards,
 * or through the two methods that build their own results. Writes use execSQL with bound
 * arguments. Unix-second timestamps are stored via SQLite's datetime(?, 'unixepoch', 'localtime'),
 * so a delete that compares updated_at must convert its number the same way.
 */
package com.peldatia.android.bandsdk.cache;

import android.content.Context;
import android.database.Cursor;

import com.peldatia.android.bandsdk.exception.BandException;
import com.peldatia.android.bandsdk.util.BandLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class CacheDAO {
    static BandLogger logger = BandLogger.getLogger(CacheDAO.class);

    /**
     * Created once per DAO, with this DAO passed in, and used by every query below.
     */
    private CacheDatabaseHelper dbHelper;

    public CacheDAO(Context context) {
        dbHelper = new CacheDatabaseHelper(this, context);
    }

    /**
     * The cursor is closed in finally even when handle throws, so a handler must copy out
     * everything it needs and return nothing that still reads the cursor.
     */
    public final Object select(String query, String[] params, CacheDAO.CursorHandlerTemplet handler) throws JSONException {
        logger.d("selectResultModel query : %s", query);
        // Arguments are logged only when present; null params means the query has no placeholders.
        if (params != null && params.length > 0) {
            logger.d("selectResultModel query args : %s", Arrays.asList(params));
        }
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery(query, params);
            return handler.handle(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final void deleteAllBands() {
        String query = "	DELETE FROM bands;";
        logger.d("deleteAllBands query : %s", query);
        dbHelper.getReadableDatabase().execSQL(query);
    }

    /**
     * Removes every band whose stored updated_at differs from this time. If a sync writes each
     * band with the same updatedAt T, then any band left from an earlier sync stored with T0 not
     * equal to T is deleted.
     */
    public final void deleteBands(long updatedAt) {
        String query = "	DELETE FROM bands " +
                "	WHERE updated_at != datetime(?,'unixepoch', 'localtime');";
        logger.d("deleteBands query : %s", query);
        dbHelper.getReadableDatabase().execSQL(query, new Object[]{updatedAt});
    }

    public final void deleteBands(String bandKey) {
        String query = "	DELETE FROM bands " +
                "	WHERE band_key = ?;";
        logger.d("deleteBands query : %s", query);
        dbHelper.getReadableDatabase().execSQL(query, new Object[]{bandKey});
    }

    /**
     * This is the same sweep as deleteBands(long), limited to one band's memberships, so only rows
     * for bandKey not written with updatedAt are removed.
     */
    public final void deleteBandMembers(String bandKey, long updatedAt) {
        String query = "	DELETE FROM band_members " +
                "	WHERE  " +
                "		band_key = ? " +
                "		AND updated_at != datetime(?,'unixepoch', 'localtime');";
        logger.d("deleteBandMembers query : %s, %s", query, updatedAt);
        dbHelper.getReadableDatabase().execSQL(query, new Object[]{bandKey, updatedAt});
    }

    /**
     * When the insert conflicts with a unique key, SQLite deletes the old row and inserts this
     * one, so columns not listed here, such as expired_at, return to their defaults.
     */
    public final void replaceBand(String bandKey, String bandName, int isSchoolBand, int isGuildBand, int memberCount, String bandId, String json, long updatedAt) {
        String query = "INSERT OR REPLACE INTO bands " +
                "	(band_key, band_name, is_school_band, is_guild_band, member_count, band_id, json, updated_at) " +
                "	VALUES (?, ?, ?, ?, ?, ?, ?, datetime(?,'unixepoch', 'localtime'));";

        logger.d("replaceBand query : %s", query);
        dbHelper.getReadableDatabase().execSQL(query, new Object[]{bandKey, bandName, isSchoolBand, isGuildBand, memberCount, bandId, json, updatedAt});
    }

    /**
     * The column order must match the argument array, with updatedAt last for the datetime
     * conversion.
     */
    public final void replaceMember(String userKey, String userName, int isAppMember, int messageAllowed, String json, long updatedAt) {
        String query = "INSERT OR REPLACE INTO members " +
                "	(user_key, user_name ,is_app_member, message_allowed, json, updated_at) " +
                "	VALUES (?, ?, ?, ?, ?, datetime(?,'unixepoch', 'localtime'));";
        dbHelper.getReadableDatabase().execSQL(query, new Object[]{userKey, userName, isAppMember, messageAllowed, json, updatedAt});
    }

    /**
     * Records that userKey belongs to bandKey, stamped with updatedAt for the later sweep in
     * deleteBandMembers(String, long).
     */
    public final void replaceBandMember(String bandKey, String userKey, long updatedAt) {
        String query = "INSERT OR REPLACE INTO band_members " +
                "	(band_key, user_key, updated_at) " +
                "	VALUES (?, ?, datetime(?,'unixepoch', 'localtime'));";

        dbHelper.getReadableDatabase().execSQL(query, new Object[]{bandKey, userKey, updatedAt});
    }

    public final void deleteMembers(List entityKeys) {
        // An empty list returns early, since "IN ()" is not valid SQL.
        if (entityKeys.size() == 0) {
            return;
        }
        StringBuilder query = new StringBuilder();
        query.append("	DELETE ");
        query.append("	FROM members");
        query.append("	WHERE user_key IN (?");
        // The first ? is already written, so three keys give "IN (?,?,?)", one placeholder per key
        // bound from entityKeys.
        for (int i = 1; i < entityKeys.size(); i++) {
            query.append(',').append('?');
        }
        query.append(");");

        logger.d("deleteMembers param : %s", entityKeys);
        logger.d("deleteMembers query : %s", query);
        dbHelper.getReadableDatabase().execSQL(query.toString(), entityKeys.toArray());
    }

    public final void deleteAllBandMembers() {
        String query = "	DELETE FROM  band_members;";
        logger.d("deleteBandMembers query : %s", query);
        dbHelper.getReadableDatabase().execSQL(query);
    }

    public final void deleteBandMembers(String bandKey) {
        String query = "	DELETE " +
                "	FROM band_members" +
                "	WHERE band_key = ?;";
        logger.d("deleteBandMembers query : %s , %s", query, bandKey);
        dbHelper.getReadableDatabase().execSQL(query, new Object[]{bandKey});
    }

    public final void updateBandsExpiredAt(String bandKey, long expiredAt) {
        String query = "	UPDATE bands " +
                "	SET expired_at = datetime(?,'unixepoch', 'localtime')" +
                "	WHERE band_key = ?;";

        logger.d("updateBandsExpiredAt query : %s", query);
        // expiredAt is bound first because the SET placeholder comes before the WHERE one.
        dbHelper.getReadableDatabase().execSQL(query, new Object[]{expiredAt, bandKey});
    }

    /**
     * Returns an empty object when no row matches. Any failure, including unparsable JSON, is
     * rethrown as BandException.
     */
    public final JSONObject selectMemberProfile(String userKey) {
        String query = "	SELECT " +
                "		json" +
                "	FROM " +
                "		members " +
                "	WHERE " +
                "		user_key = ? " +
                "	LIMIT 1;";
        String[] params = {userKey};
        Cursor cursor = null;
        // It starts empty, so a missing user returns {}; because of LIMIT 1 the loop runs at most
        // once.
        JSONObject json = new JSONObject();
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery(query, params);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                json = new JSONObject(cursor.getString(0));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            throw new BandException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return json;
    }

    public final void deleteAllMembers() {
        String query = "	DELETE " +
                "	FROM members;";
        logger.d("deleteAllMembers query : %s", query);
        dbHelper.getReadableDatabase().execSQL(query);
    }

    /**
     * The LEFT OUTER JOIN leaves b.user_key NULL for members with no band_members row, so the list
     * holds the user_key strings of members who belong to no band.
     */
    public final List selectDanglingMembers() {
        String query = "	SELECT " +
                "		m.user_key" +
                "	FROM " +
                "		members m LEFT OUTER JOIN band_members b " +
                "		ON m.user_key = b.user_key " +
                "	WHERE " +
                "		b.user_key IS NULL;";
        logger.d("selectDanglingMembers query : %s", query);
        Cursor cursor = null;
        List list = null;
        try {
            list = new ArrayList();
            cursor = dbHelper.getReadableDatabase().rawQuery(query, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                list.add(cursor.getString(0));
                cursor.moveToNext();
            }
            logger.d("selectDanglingMembers reulst : %s", list.toString());
        } catch (Exception e) {
            throw new BandException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * handle gets the cursor straight from rawQuery, before its first row, and select returns
     * whatever handle returns; select closes the cursor afterwards.
     */
    public interface CursorHandlerTemplet {
        Object handle(Cursor cursor) throws JSONException;
    }
}
