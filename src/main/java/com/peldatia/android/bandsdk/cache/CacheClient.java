/*
 * Builds SQL for reading cached bands, members and band memberships, and hands each query to a
 * ReadWorker together with a cursor handler that shapes the rows. Each list call pairs its list
 * query with a count query that has the same joins and filter but no ordering or limit, so
 * ReadWorker can report the full total next to one page. ReadWorker runs on a new cached thread
 * pool and posts the result or error to the main looper, so every method here returns before any
 * query runs. An invalid ListOption is the one exception: it is reported at once on the calling
 * thread.
 */
package com.peldatia.android.bandsdk.cache;

import com.peldatia.android.bandsdk.ApiResult;
import com.peldatia.android.bandsdk.BandConstants.ResultCode;
import com.peldatia.android.bandsdk.BandManager;
import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.option.Domain;
import com.peldatia.android.bandsdk.option.ListOption;
import com.peldatia.android.bandsdk.option.ListOptionUtils;
import com.peldatia.android.bandsdk.util.BandLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Cache 사용하는 API를 제공하는 class.
 *
 */
public class CacheClient {
    /**
     * One logger is shared by every CacheClient instance.
     */
    static final BandLogger logger = BandLogger.getLogger(CacheClient.class);

    /**
     * Passed unchanged to every worker and clear task built here; it is the only route to the
     * database.
     */
    private CacheBO cacheBo;
    /**
     * Package-visible, unlike cacheBo, so other classes in this package can reach it.
     */
    BandManager bandManager;

    public CacheClient(BandManager bandManager, CacheBO cacheBo) {
        this.bandManager = bandManager;
        this.cacheBo = cacheBo;
    }

    /**
     * Each list method returns this before building any SQL when its option fails validate.
     */
    private static JSONObject invalidOptionError() {
        return ApiResult.createError(ResultCode.INVALID_LIST_OPTION_ERROR).toJSONObject();
    }

    /**
     * CacheClearTask does the clearing and calls the listener; this method only wires it to
     * cacheBo and a CacheDataClearer, and it calls clearAndNotify directly on the caller's thread.
     */
    public void deleteAllData(BandJsonListener listener) {
        CacheClearTask task = new CacheClearTask(cacheBo, listener, new CacheDataClearer(this));
        task.clearAndNotify();
    }

    /**
     * With a null option, validation is skipped and ReadWorker adds no page_info, because it needs
     * an option for that.
     */
    public void listBandMembers(final BandJsonListener listener) {
        listBandMembers(listener, null);
    }

    public void listBandMembers(final BandJsonListener listener, final ListOption listOption) {
        logger.d("listBandMembers listOption :", String.valueOf(listOption));
        // Both domains are allowed because the query joins bands and members, so filters and sorts
        // may name columns of either.
        if (listOption != null && !listOption.validate(Domain.BAND, Domain.MEMBER)) {
            listener.onError(invalidOptionError());
            return;
        }

        // One row per band and member pair; BandMembersGroupingHandler gets band_key, band json
        // and member json in columns 0 to 2.
        StringBuilder query = new StringBuilder();
        query.append("	SELECT ");
        query.append("		b.band_key, b.json, m.json ");
        query.append("	FROM ");
        query.append("		bands b JOIN band_members bm ON b.band_key = bm.band_key ");
        query.append("		JOIN members m ON bm.user_key = m.user_key ");

        List<String> whereParams = new ArrayList<String>();
        // The flag is true here, where no WHERE has been written yet; the single-band variant,
        // which already has one, passes false.
        ListOptionUtils.attachWhereClause(query, listOption, whereParams, true, Domain.BAND, Domain.MEMBER);

        // The clauses are attached in WHERE, ORDER BY, LIMIT order because SQL only accepts that
        // order.
        ListOptionUtils.attachOrderByClause(query, listOption, Domain.BAND, Domain.MEMBER);

        ListOptionUtils.attachLimitClause(query, listOption);

        // When no filter added parameters, null is passed rather than an empty array, and rawQuery
        // accepts null as no arguments.
        String[] params = null;
        if (whereParams.size() > 0) {
            params = whereParams.toArray(new String[]{});
        }

        // With no ORDER BY or LIMIT, this counts every matching row; for example, 45 matches with
        // page size 20 still give total 45.
        final StringBuilder cntQuery = new StringBuilder();
        cntQuery.append("	SELECT ");
        cntQuery.append("		COUNT(1) ");
        cntQuery.append("	FROM ");
        cntQuery.append("		bands b JOIN band_members bm ON b.band_key = bm.band_key ");
        cntQuery.append("		JOIN members m ON bm.user_key = m.user_key ");

        // The count query gets its own list because attachWhereClause fills the list it is given;
        // each list must match the placeholders of its own query.
        List<String> whereParamsForCntQuery = new ArrayList<String>();
        ListOptionUtils.attachWhereClause(cntQuery, listOption, whereParamsForCntQuery, true, Domain.BAND, Domain.MEMBER);

        String[] paramsForCntQuery = null;
        if (whereParamsForCntQuery.size() > 0) {
            paramsForCntQuery = whereParamsForCntQuery.toArray(new String[]{});
        }

        // ReadWorker clones listOption, so later changes to the caller's option do not alter the
        // page info it reports.
        ReadWorker task = new ReadWorker(cacheBo, query.toString(), params, cntQuery.toString(), paramsForCntQuery, listOption, listener, new BandMembersGroupingHandler(this));

        task.execute();

    }

    public void listBandMembers(final String bandKey, final BandJsonListener listener) {
        listBandMembers(bandKey, listener, null);
    }

    /**
     * Same as the all-bands variant, but filtered to one bandKey, and the rows are grouped by
     * SingleBandMembersGroupingHandler.
     */
    public void listBandMembers(final String bandKey, final BandJsonListener listener, final ListOption listOption) {
        if (listOption != null && !listOption.validate(Domain.BAND, Domain.MEMBER)) {
            listener.onError(invalidOptionError());
            return;
        }

        StringBuilder query = new StringBuilder();
        query.append("	SELECT ");
        query.append("		b.band_key, b.json, m.json ");
        query.append("	FROM ");
        query.append("		bands b JOIN band_members bm ON b.band_key = bm.band_key ");
        query.append("		JOIN members m ON bm.user_key = m.user_key ");
        query.append("  WHERE b.band_key = ? ");

        List<String> whereParams = new ArrayList<String>();
        // bandKey must go in first because placeholders bind by position, and its ? comes before
        // any that the option adds.
        whereParams.add(bandKey);
        ListOptionUtils.attachWhereClause(query, listOption, whereParams, false, Domain.BAND, Domain.MEMBER);

        ListOptionUtils.attachOrderByClause(query, listOption, Domain.BAND, Domain.MEMBER);

        ListOptionUtils.attachLimitClause(query, listOption);

        // Here the list always holds bandKey, so params is never null.
        String[] params = null;
        if (whereParams.size() > 0) {
            params = whereParams.toArray(new String[]{});
        }

        final StringBuilder cntQuery = new StringBuilder();
        cntQuery.append("	SELECT ");
        cntQuery.append("		COUNT(1) ");
        cntQuery.append("	FROM ");
        cntQuery.append("		bands b JOIN band_members bm ON b.band_key = bm.band_key ");
        cntQuery.append("		JOIN members m ON bm.user_key = m.user_key ");
        cntQuery.append("  WHERE b.band_key = ? ");

        List<String> whereParamsForCntQuery = new ArrayList<String>();
        // As above, the count query's bandKey placeholder comes first and must be bound first.
        whereParamsForCntQuery.add(bandKey);
        ListOptionUtils.attachWhereClause(cntQuery, listOption, whereParamsForCntQuery, false, Domain.BAND, Domain.MEMBER);

        String[] paramsForCntQuery = null;
        if (whereParamsForCntQuery.size() > 0) {
            paramsForCntQuery = whereParamsForCntQuery.toArray(new String[]{});
        }

        // Uses SingleBandMembersGroupingHandler, where the all-bands variant uses
        // BandMembersGroupingHandler.
        ReadWorker task = new ReadWorker(cacheBo, query.toString(), params, cntQuery.toString(), paramsForCntQuery, listOption, listener, new SingleBandMembersGroupingHandler(this));

        task.execute();

    }

    public void listBands(final BandJsonListener listener) {
        listBands(listener, null);
    }

    /**
     * Only BAND is accepted, since this query reads the bands table alone.
     */
    public void listBands(final BandJsonListener listener, final ListOption option) {
        if (option != null && !option.validate(Domain.BAND)) {
            listener.onError(invalidOptionError());
            return;
        }

        /** bands 를 읽어오는 쿼리 생성 */
        StringBuilder query = new StringBuilder();
        // Only the json column is selected because BandsListHandler reads column 0 of each row.
        query.append("	SELECT ");
        query.append("		json ");
        query.append("	FROM ");
        query.append("		bands");

        List<String> whereParams = new ArrayList<String>();
        ListOptionUtils.attachWhereClause(query, option, whereParams, true, Domain.BAND);

        ListOptionUtils.attachOrderByClause(query, option, Domain.BAND);

        ListOptionUtils.attachLimitClause(query, option);

        String[] params = null;
        if (whereParams.size() > 0) {
            params = whereParams.toArray(new String[]{});
        }

        /** bands 의 count 를 읽어오는 쿼리 생성 */
        StringBuilder cntQuery = new StringBuilder();
        cntQuery.append("	SELECT ");
        cntQuery.append("		COUNT(1) ");
        cntQuery.append("	FROM ");
        cntQuery.append("		bands");

        List<String> whereParamsForCntQuery = new ArrayList<String>();
        ListOptionUtils.attachWhereClause(cntQuery, option, whereParamsForCntQuery, true, Domain.BAND);

        String[] paramsForCntQuery = null;
        if (whereParamsForCntQuery.size() > 0) {
            paramsForCntQuery = whereParamsForCntQuery.toArray(new String[]{});
        }

        //DB Read Worker
        ReadWorker readWorker = new ReadWorker(cacheBo, query.toString(), params, cntQuery.toString(), paramsForCntQuery, option, listener, new BandsListHandler(this));

        //캐시정보 확인 Worker
        BandCacheWaiter task = new BandCacheWaiter(this, readWorker, listener);
        // Unlike the other list methods, the read worker is not started here: it is handed to
        // BandCacheWaiter, which is itself run on a new cached thread pool.
        Executors.newCachedThreadPool().execute(task);

    }

    public void listMembers(final BandJsonListener listener) {
        listMembers(listener, null);
    }

    /**
     * Only MEMBER is accepted, because this query reads the members table alone.
     */
    public void listMembers(final BandJsonListener listener, ListOption listOption) {
        if (listOption != null && !listOption.validate(Domain.MEMBER)) {
            listener.onError(invalidOptionError());
            return;
        }

        StringBuilder query = new StringBuilder();
        // user_key and json are selected in that order for MemberListHandler.
        query.append("	SELECT user_key, json ");
        query.append("	FROM members ");

        List<String> whereParams = new ArrayList<String>();
        ListOptionUtils.attachWhereClause(query, listOption, whereParams, true, Domain.MEMBER);

        ListOptionUtils.attachOrderByClause(query, listOption, Domain.MEMBER);

        ListOptionUtils.attachLimitClause(query, listOption);

        String[] params = null;
        if (whereParams.size() > 0) {
            params = whereParams.toArray(new String[]{});
        }

        StringBuilder cntQuery = new StringBuilder();
        cntQuery.append("	SELECT COUNT(1) ");
        cntQuery.append("	FROM members ");

        List<String> whereParamsForCntQuery = new ArrayList<String>();
        ListOptionUtils.attachWhereClause(cntQuery, listOption, whereParamsForCntQuery, true, Domain.MEMBER);

        String[] paramsForCntQuery = null;
        if (whereParamsForCntQuery.size() > 0) {
            paramsForCntQuery = whereParamsForCntQuery.toArray(new String[]{});
        }

        ReadWorker readWorker = new ReadWorker(cacheBo, query.toString(), params, cntQuery.toString(), paramsForCntQuery, listOption, listener, new MemberListHandler(this));

        readWorker.execute();
    }

    /**
     * No count query or option is given, so the worker adds cache_info but no page_info.
     * JsonObjectHandler parses column 0 of the first row.
     */
    public void profile(final String userKey, final BandJsonListener listener) {

        String query = "	SELECT 		json	FROM 		members 	WHERE 		user_key = ?;";
        String[] params = {userKey};

        // If userKey has no row, the cursor is empty and reading column 0 throws; ReadWorker
        // catches it and reports UNKNOWN_SDK_ERROR.
        final ReadWorker task = new ReadWorker(cacheBo, query, params, listener, new JsonObjectHandler(this));
        task.execute();
    }

    /**
     * Only a band flagged is_guild_band = 1 matches, and at most one row is read; BandIdHandler
     * shapes the band_id result.
     */
    public void selectGuildBandId(final String bandKey, final BandJsonListener listener) {

        String query = "	SELECT " +
                "		band_id " +
                "	FROM " +
                "		bands " +
                "	WHERE " +
                "		band_key = ? AND is_guild_band = 1 " +
                "	LIMIT 1;";
        String[] params = {bandKey};

        final ReadWorker task = new ReadWorker(cacheBo, query, params, listener, new BandIdHandler(this));
        task.execute();
    }
}
