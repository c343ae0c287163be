/*
 * Business layer over the SQL band cache. It turns server JSON for bands and members into rows
 * through CacheDAO, reads them back with raw queries and cursor handlers, and prunes stale data. A
 * full sync stamps every band it writes with one timestamp in seconds, then deletes band rows and
 * band-member links whose stamp differs. Failed reads are logged and return empty or zeroed
 * results, except in selectObjectUsingCursorHandler, which rethrows as BandException.
 */
package com.peldatia.android.bandsdk.cache;

import android.content.Context;

import com.peldatia.android.bandsdk.ApiResult;
import com.peldatia.android.bandsdk.BandManager;
import com.peldatia.android.bandsdk.exception.BandException;
import com.peldatia.android.bandsdk.util.BandLogger;
import com.peldatia.android.bandsdk.util.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheBO {
    static final BandLogger LOGGER = BandLogger.getLogger(CacheBO.class);
    private CacheDAO dao;
    BandManager bandManager;

    public CacheBO(Context context, BandManager bandManager) {
        this.dao = new CacheDAO(context);
        this.bandManager = bandManager;
    }

    /**
     * Returns the band_key of every band whose updated_at differs from ts, which covers bands the
     * latest sync did not write. The test is inequality, so rows with a later stamp are selected
     * too. Any query failure yields an empty list.
     */
    private List selectStaleBandKeys(long ts) {
        List<String> selectedBandKeys;
        try {
            // ts is passed as text and read as seconds since the epoch in local time. A band is
            // kept only if its stored updated_at equals that formatted value exactly, for example
            // the stamp of sync 1700000000.
            String sql = "\tSELECT band_key \tFROM bands \tWHERE updated_at != datetime(?,'unixepoch', 'localtime');";
            String[] args = {"" + ts};
            selectedBandKeys = (List) this.dao.select(sql, args, new BandKeyCursorHandler(this));
        } catch (Exception ex) {
            LOGGER.e(ex);
            return new ArrayList<>();
        }
        LOGGER.d("deleteBands result : %s", selectedBandKeys.toString());
        return selectedBandKeys;
    }

    public void deleteAllData() {
        this.dao.deleteAllBands();
        this.dao.deleteAllBandMembers();
        this.dao.deleteAllMembers();
    }

    /**
     * Removes the band row and its member links. Member rows themselves are not touched here.
     */
    public void deleteBandAndBandMembers(String bandKey) {
        this.dao.deleteBands(bandKey);
        this.dao.deleteBandMembers(bandKey);
    }

    public void deleteBandMembers(String bandKey, long aliveAt) {
        this.dao.deleteBandMembers(bandKey, aliveAt);
    }

    /**
     * With 250 keys, the loop deletes subLists 0 to 100, 100 to 200 and 200 to 250, because
     * Math.min keeps the last end within size. An empty list runs no delete.
     */
    public void deleteDanglingMembers() {
        List<String> userKeys = this.dao.selectDanglingMembers();
        // Delete in batches of 100 keys
        int i = 0;
        while (i < userKeys.size()) {
            int end = Math.min(userKeys.size(), i + 100);
            this.dao.deleteMembers(userKeys.subList(i, end));
            i += 100;
        }
    }

    /**
     * Writes a placeholder row for a newly created guild band: guild, not school, one member, with
     * a fixed default cover image URL in its JSON. The positional replaceBand arguments mirror
     * that JSON: school 0, guild 1, member count 1.
     */
    public void insertGuildBand(String bandKey, String bandName, String bandId) {
        Map<String, Object> map = new HashMap<>();
        map.put("band_key", bandKey);
        map.put("name", bandName);
        map.put("is_guild_band", Boolean.valueOf(true));
        map.put("is_school_band", Boolean.valueOf(false));
        map.put("member_count", Integer.valueOf(1));
        map.put("cover_image_url", "http://band.phinf.peldatia.net/20140315_272/BAND_ADMIN_1394857524518FUnvX_JPEG/cover_1.jpg");
        // Timestamps here are in seconds, as in the sync in saveAndDeleteBandsAndMembers.
        this.dao.replaceBand(bandKey, bandName, 0, 1, 1, bandId, new JSONObject(map).toString(), System.currentTimeMillis() / 1000);
    }

    /**
     * Links the user to the band and rewrites the member row from the profile already cached for
     * that user. Missing fields fall back to an empty name, app member true and messages not
     * allowed. message_allowed defaults to false here, while replaceBandMembers defaults it to
     * true.
     */
    public void insertGuildBandMember(String bandKey, String userKey) {
        JSONObject cachedProfile = this.dao.selectMemberProfile(userKey);
        String userName = cachedProfile.optString("name", "");
        boolean isAppMember = cachedProfile.optBoolean("is_app_member", true);
        boolean messageAllowed = cachedProfile.optBoolean("message_allowed", false);
        this.dao.replaceBandMember(bandKey, userKey, System.currentTimeMillis() / 1000);
        // The cached profile is stored back as the member json, and both rows get the current time
        // in seconds.
        this.dao.replaceMember(userKey, userName, isAppMember ? 1 : 0, messageAllowed ? 1 : 0, cachedProfile.toString(), System.currentTimeMillis() / 1000);
    }

    /**
     * Upserts one server member: a band-member link plus the member row, both stamped with the
     * caller's updated_at. Flags are stored as 1 or 0, and absent flags count as true.
     */
    public void replaceBandMembers(String bandKey, JSONObject member, long updated_at) {
        String userKey = JSONUtils.getString(member, "user_key");
        String name = JSONUtils.getString(member, "name");
        int isAppMember = JSONUtils.getBoolean(member, "is_app_member", true) ? 1 : 0;
        int messageAllowed = JSONUtils.getBoolean(member, "message_allowed", true) ? 1 : 0;
        this.dao.replaceBandMember(bandKey, userKey, updated_at);
        this.dao.replaceMember(userKey, name, isAppMember, messageAllowed, member.toString(), updated_at);
    }

    /**
     * Full sync of the band list. Each band in the response is upserted with one shared stamp and
     * its member_count is added to the total. Then bands without that stamp lose their member
     * links and are removed. If a JSONException occurs part way, the sum so far is returned and
     * deletion is skipped. For example, if the third band fails to parse, the first two are
     * written and stale rows remain. If bands is missing, the result is 0.
     */
    public int saveAndDeleteBandsAndMembers(ApiResult response) {
        int memberCount = 0;
        try {
            JSONArray bandArray = response.getResultData().getJSONArray("bands");
            // A single value for the whole sync, because the stale-band query compares against
            // exactly this number and each written band must carry it.
            long updatedAt = System.currentTimeMillis() / 1000;
            for (int i = 0; i < bandArray.length(); i++) {
                JSONObject band = bandArray.getJSONObject(i);
                String bandKey = JSONUtils.getString(band, "band_key");
                String bandName = JSONUtils.getString(band, "name");
                int bandMemberCount = JSONUtils.getInt(band, "member_count");
                int isSchoolBand = JSONUtils.getBoolean(band, "is_school_band", true) ? 1 : 0;
                int isGuildBand = JSONUtils.getBoolean(band, "is_guild_band", true) ? 1 : 0;
                String guildBandId = JSONUtils.getString(band, "band_id", "");
                // A guild band keeps band_id in its own column and has it dropped from the stored
                // JSON. Other bands keep it in the JSON.
                if (isGuildBand == 1 && band.has("band_id")) {
                    band.remove("band_id");
                }
                this.dao.replaceBand(bandKey, bandName, isSchoolBand, isGuildBand, bandMemberCount, guildBandId, band.toString(), updatedAt);
                memberCount += bandMemberCount;
            }
            // Member links are deleted per stale key before deleteBands removes the bands, because
            // afterwards those keys could no longer be selected.
            List deleteBandKeyList = selectStaleBandKeys(updatedAt);
            LOGGER.d("saveAndDeleteBandsAndMembers deleteBandKeyList : %s", deleteBandKeyList.toString());
            Iterator iterator = deleteBandKeyList.iterator();
            while (iterator.hasNext()) {
                this.dao.deleteBandMembers((String) iterator.next());
            }
            this.dao.deleteBands(updatedAt);
            return memberCount;
        } catch (JSONException ex) {
            LOGGER.e(ex);
            return memberCount;
        }
    }

    /**
     * Collects, as one array, the stored JSON of bands that have members and whose expired_at is
     * earlier than the current local time. A query error yields an empty array.
     */
    public JSONArray selectCacheExpiredBandJsonArray() {
        String query = "\tSELECT json\tFROM bands\tWHERE member_count > 0 AND \texpired_at < DATETIME('now','localtime');";
        LOGGER.d("[BandDAO] query : %s", query);
        try {
            return (JSONArray) this.dao.select(query, null, new JsonArrayHandler(this));
        } catch (Exception ex) {
            LOGGER.e(ex);
            return new JSONArray();
        }
    }

    public JSONObject selectCacheInfo() {
        // Produces two rows: tag 0 with the sum of member_count over all bands, and tag 1 with the
        // count of band-member links. CacheCountHandler turns them into the result object.
        String query = "\tSELECT 0, SUM(member_count) \tFROM bands\tUNION ALL \tSELECT 1, COUNT(1) \tFROM band_members";
        LOGGER.d("[BandDAO] query : %s", query);
        try {
            return (JSONObject) this.dao.select(query, null, new CacheCountHandler(this));
        } catch (Exception ex) {
            LOGGER.e(ex);
            // The fallback reports zero counts but still reads the real completion flag from the
            // manager.
            Map<String, Object> cacheMap = new HashMap<>();
            cacheMap.put("cached", Integer.valueOf(0));
            cacheMap.put("total", Integer.valueOf(0));
            cacheMap.put("complete", Boolean.valueOf(this.bandManager.isInitCacheComplete()));
            return new JSONObject(cacheMap);
        }
    }

    /**
     * Unlike the other readers, this one does not swallow errors: the cause is rethrown wrapped in
     * BandException for the caller to handle.
     */
    public Object selectObjectUsingCursorHandler(String query, String[] args, CacheDAO.CursorHandlerTemplet cursorHandler) {
        try {
            return this.dao.select(query, args, cursorHandler);
        } catch (Exception ex) {
            LOGGER.e("result : %S", (Object) null);
            throw new BandException(ex);
        }
    }

    public void updateBandsExpiredAt(String bandKey, long expiredAt) {
        this.dao.updateBandsExpiredAt(bandKey, expiredAt);
    }
}
