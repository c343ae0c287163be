/*
 * Builds and refreshes a local cache of the user's bands and their members on a HandlerThread,
 * calling the band API through BandApiRest and writing through CacheBO. makeInitCache fetches the
 * band list, groups bands into units of at most 200 members and pulls each unit's members with a
 * pause between calls; remakeExpiredCache does the same only for bands whose cache has expired. An
 * invalid-token response posts a renewal to the AccessTokenRenewThread and aborts the job with an
 * exception. The volatile running flag, cleared by halt() from another thread, is checked before
 * the list call, before each unit and before each member write.
 */
package com.peldatia.android.bandsdk;

import android.os.Handler;
import android.os.HandlerThread;

import com.peldatia.android.bandsdk.cache.CacheBO;
import com.peldatia.android.bandsdk.exception.BandException;
import com.peldatia.android.bandsdk.network.BandApiRest;
import com.peldatia.android.bandsdk.network.BandProtocols;
import com.peldatia.android.bandsdk.util.BandLogger;
import com.peldatia.android.bandsdk.util.JSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BandCacheThread extends HandlerThread
{

    private static final BandLogger logger = BandLogger.getLogger(BandCacheThread.class);
    /**
     * Incremented once per band saved by saveBandMembers, not once per unit, and compared with
     * totalBandCount to set finished.
     */
    private int successUnitCount = 0;
    /**
     * Bands the current job expects: taken from the fetched band list, or from the expired-band
     * array in remakeExpiredCache.
     */
    private int totalBandCount = 0;
    /**
     * Set only at the end of a job, true when the two counters match, and cleared by halt().
     */
    private boolean finished = false;
    /**
     * Only makeInitCache sets this back to true, so remakeExpiredCache after a halt makes no band
     * API calls.
     */
    private volatile boolean running = true;

    private PreferenceStore expiryStore;
    private CacheBO cacheStore;
    /**
     * Package-private because RenewAccessTokenRunnable reads bandManager and tokenRenewer from
     * this thread.
     */
    BandManager bandManager;
    AccessTokenRenewThread tokenRenewer;


    BandCacheThread(BandManager bandManager, PreferenceStore expiryStore, CacheBO cacheStore, AccessTokenRenewThread tokenRenewer)
    {
        super(BandCacheThread.class.getName());
        logger.d("init");
        this.bandManager = bandManager;
        this.expiryStore = expiryStore;
        this.cacheStore = cacheStore;
        this.tokenRenewer = tokenRenewer;
    }

    /*
     * 성공 unit 수와 전체 밴드 수 카운트를 초기화
     */
    private void resetCounters()
    {
        successUnitCount = 0;
        totalBandCount = 0;
    }

    /*
     * task가 모두 끝났나 판단하는 변수 업데이트용 메서드
     */
    private void updateFinished()
    {
        finished = successUnitCount == totalBandCount;
    }

    /**
     * Token Renew 를 위해 AC Thread로 현재 access token 갱신 요청을 보내고,
     * 진행 중이던 캐시 작업은 exception으로 중단한다.
     */
    private void renewTokenAndAbort(){
        // The renewer thread must already be started so getLooper() returns its looper; the
        // runnable reads the access token only when it runs there.
        new Handler(tokenRenewer.getLooper()).post(new RenewAccessTokenRunnable(this));
        // The throw unwinds the job out of fetchBandList or saveMemberCache into the catch of
        // makeInitCache or remakeExpiredCache, skipping the remaining units.
        throw new IllegalStateException("access token expired.");
    }


    /**
     * 해당 유저의 밴드 리스트를 불러오고, 밴드 멤버 리스트를 call-per-second를 고려하여 0.5초 딜레이를 주며
     * 불러와 DB에 동기화해놓는 로직
     */
    public final void makeInitCache()
    {
        resetCounters();
        logger.d("===============================================");
        logger.d("makeInitCache Start!!");
        long tBegin = System.currentTimeMillis();

        try
        {
            boolean result = false;
            // Re-enables work after an earlier halt(); without it every call below would be
            // skipped.
            running = true;
            // Null when the thread is not running or the call failed with a non-token error; then
            // no member calls are made.
            ApiResult bandListResult = fetchBandList(3);
            if (bandListResult != null)
            {
                List bands = parseBandUnits(bandListResult.getResultData());
                result = saveMemberCache(bands, 500L);
            }

            logger.d("makeInitCache finish! cacheSuccessBandCount : %d , isSuccess" + result, successUnitCount);
        }
        catch (Exception e)
        {
            logger.e(e);
        } finally {
            // Done in finally, so an exception or a failed list call still marks the initial cache
            // as complete.
            expiryStore.markInitCacheComplete(true);
        }
        logger.d("makeInitCache finish. Execute Seconds : %d", (System.currentTimeMillis() - tBegin) / 1000);
        logger.d("===============================================");
        // When nothing was fetched both counters stay 0, so finished becomes true.
        updateFinished();
    }

    /**
     * 밴드 리스트가 만료되었으면 새로 불러오고,
     * 캐시가 만료된 밴드의 멤버 리스트를 5초 간격으로 새로고침하기 위한 로직
     */
    public final void remakeExpiredCache()
    {
        resetCounters();
        logger.d("===============================================");
        logger.d("runExpiredCacheJob Start!!");

        long tBegin = System.currentTimeMillis();
        try
        {
            logger.d("runExpiredCacheJob bandListExpredAt : %d", expiryStore.getBandListExpireTime());
            // The band list is refetched first so saved bands are current before the expired bands
            // are selected below.
            if (expiryStore.isBandListExpired())
            {
                fetchBandList(3);
                logger.d("runExpiredCacheJob finish! cacheSuccessBandCount : %d", successUnitCount);
            }

            JSONArray bandJsonArray = cacheStore.selectCacheExpiredBandJsonArray();
            // Overwrites the count set by fetchBandList: only the expired bands are expected here.
            totalBandCount = bandJsonArray.length();

            saveMemberCache(splitAsBandCacheUnits(bandJsonArray), 5000L);

            logger.d("recache some %d bands, successUnitCount : %d", bandJsonArray.length(), successUnitCount);
        }
        catch (Exception e)
        {
            logger.e(e);
        }
        logger.d("remakeExpiredCache finish. Execute Seconds : %d", (System.currentTimeMillis() - tBegin) / 1000);
        logger.d("===============================================");
        updateFinished();
    }

    /**
     * BandApiRest를 이용하여 로그인 유저의 가입 밴드 리스트를 불러와 저장하는 메서드.
     *
     * @param remainTryTime 호출 측이 넘기는 시도 횟수 (사용되지 않음)
     * @return 성공 시 ApiResult 객체, 실패 시 null
     */
    private ApiResult fetchBandList(int remainTryTime)
    {
        // manual call에 대한 보호를 위해
        ApiResult result = null;
        if (running)
        {
            BandApiRest bandListRest = new BandApiRest(BandProtocols.listBands(bandManager.getAccessToken()));
            ApiResult bandListApiResult = bandListRest.doWork();

            if (bandListApiResult.isSuccess())
            {
                result = bandListApiResult;
                JSONArray bandArray;
                try
                {
                    bandArray = result.getResultData().getJSONArray("bands");
                    totalBandCount = bandArray.length(); // 전체 Band Array Count

                    cacheStore.saveAndDeleteBandsAndMembers(result);
                    // getExpiredIn() is taken as seconds and turned into an absolute millisecond
                    // time; for 3600 it is now plus 3,600,000 ms.
                    long expAt = bandListApiResult.getExpiredIn() * 1000L + System.currentTimeMillis();
                    expiryStore.setBandListExpireTime(expAt);
                }
                catch (JSONException e)
                {
                    // BandException is thrown without a throws clause, so it is unchecked and
                    // reaches the caller's catch block.
                    throw new BandException(e);
                }

            }
            else
            {
                logger.d("run onError : %s", bandListApiResult.toString());
                // Only invalid-token errors trigger renewal; any other failure just returns null.
                if (bandListApiResult.isInvalidTokenError())
                {
                    renewTokenAndAbort();
                }
            }
        }
        return result;
    }

    /**
     * band_key들을 멤버 수 합계가 최대 200명이 되도록 unit으로 묶는다. 200명을 넘는 밴드는 단독 unit이 된다.
     * 결과는 band_key가 많은 unit 먼저, 같으면 멤버 수가 적은 unit 먼저 정렬된다.
     *
     * @param bandArray band_key와 member_count를 가진 밴드 배열
     * @return BandCacheUnit 리스트
     */
    private List splitAsBandCacheUnits(JSONArray bandArray)
    {
        List bandUnitList = new ArrayList();
        List creatingUnits = new ArrayList();
        try
        {
            for (int i = 0; i < bandArray.length(); i++)
            {
                JSONObject bandObject = bandArray.getJSONObject(i);
                String band_key = JSONUtils.getString(bandObject, "band_key");
                int member_count = JSONUtils.getInt(bandObject, "member_count");
                BandCacheUnit tempUnit = new BandCacheUnit(this);
                tempUnit.bandKeys.add(band_key);
                tempUnit.memberCount = member_count;
                // A band above 200 members fits no unit, so it goes alone and is marked full.
                if (member_count > 200)
                {
                    tempUnit.isFull = true;
                    bandUnitList.add(tempUnit);
                }
                else
                {
                    creatingUnits.add(tempUnit);
                }
			}

            // Ascending order lets each unit look for a partner from the largest end first.
            Collections.sort(creatingUnits, new MemberCountComparator(this));
            // Greedy merge: unit i joins the largest later unit that still fits in 200 and its
            // slot becomes null. For 30, 80, 150, 190: 30 fits only with 150 (180), 80 and 190
            // stay alone.
            for (int i = 0; i < creatingUnits.size(); i++)
            {
                BandCacheUnit creatingUnit = (BandCacheUnit) creatingUnits.get(i);
                // Merged units grow in place, so a unit that received bands can merge again when
                // its own turn comes.
                for (int j = creatingUnits.size() - 1; j > i; j--)
                {
                    BandCacheUnit insertCandidate = (BandCacheUnit) creatingUnits
                            .get(j);
                    if (creatingUnit.memberCount + insertCandidate.memberCount > 200)
                    {
                        continue;
                    }
                    else
                    { // merge unit
                        creatingUnits.set(i, null);
                        insertCandidate.bandKeys.addAll(creatingUnit.bandKeys);
                        insertCandidate.memberCount += creatingUnit.memberCount;
                        break;
                    }
                }
            }
            for (BandCacheUnit unit : (List<BandCacheUnit>) creatingUnits)
            {
                if (unit != null)
                {
                    bandUnitList.add(unit);
                }
            }

            // More band keys first, then fewer members; the example above ends as 180 (two keys),
            // 80, 190.
            Collections.sort(bandUnitList, new BandUnitComparator(this));
        }
        catch (Exception e)
        {
            // Only units already moved into bandUnitList are returned; a failure in the first loop
            // leaves just the full units.
            logger.e(e);
			logger.e("json : %s", bandArray.toString());
        }
        logger.d("splitAsBandCacheUnit %s", bandUnitList);
        return bandUnitList;
    }

    /**
     * list로 들어온 밴드 unit들에 대해
     * BandProtocols.listBandMembers를 불러 멤버를 저장한다
     * @param bandUnitList BandCacheUnit 리스트
     * @param delay unit 사이의 대기 시간(ms)
     * @return 모든 unit을 처리했으면 true, 중단되었으면 false
     */

    private boolean saveMemberCache(List bandUnitList, long delay)
    {
        boolean result = false;
        logger.d("saveMemberCache total bandBunch : %d", bandUnitList.size());
        int idx = 0;
        for (Object unitObject : bandUnitList)
        {
            BandCacheUnit unit = (BandCacheUnit) unitObject;
            // Halt checkpoint before each unit call; a halt returns false and skips the
            // dangling-member cleanup.
            if (running)
            {
                logger.d("--------------------------------------------");
                logger.d("makeMemberCache idx : %d / %d ", ++idx, bandUnitList.size());
                logger.d("--------------------------------------------");
                BandApiRest bandMembersRest = new BandApiRest(BandProtocols.listBandMembers(unit.bandKeys, bandManager.getAccessToken()));
                ApiResult apiResult = bandMembersRest.doWork();
                if (apiResult.isSuccess())
                {
                    // saveBandMembers returns false only when a halt interrupts it mid-band.
                    boolean isSaved = saveBandMembers(apiResult.getResultData());
                    if (!isSaved)
                    {
                        return result;
                    }
                }
                else
                {
                    logger.e("makeMemberCache error : %s", apiResult.toString());
                    if (apiResult.isInvalidTokenError())
                    {
                        renewTokenAndAbort();
                    }
                    else if (apiResult.getResultCode() == BandConstants.ResultCode.INVALID_BAND_KEY.getNo() || apiResult.getResultCode() == BandConstants.ResultCode.NOT_BAND_MEMBER.getNo())
                    {
                        // Bands the server rejects as invalid or not joined are removed locally
                        // with their members; other errors are only logged and the loop goes on.
                        for (String band_key : (List<String>) unit.bandKeys)
                        {
                            cacheStore.deleteBandAndBandMembers(band_key);
                        }
                    }
                }
            }
            else
            {
                return result;
            }

            try
            {
                // Pauses after every unit, including the last: 500 ms from makeInitCache, 5000 ms
                // from remakeExpiredCache.
                Thread.sleep(delay);
            }
            catch (InterruptedException e)
            {
                // An interrupt is only printed; the loop continues with the next unit.
                e.printStackTrace();
            }
        }
        // Runs only when at least one unit was processed without a halt or abort.
        if (bandUnitList.size() > 0)
        {
            cacheStore.deleteDanglingMembers();
        }

        result = true;
        return result;
    }

    /**
     * apiResult의 object 구조를 parsing - DB 저장
     * 멤버 수에 따라 밴드 캐시 만료 시각을 10분/20분/30분 뒤로 설정한다
     *
     * @param resultData members_of_bands 배열을 가진 결과 데이터
     */
    private boolean saveBandMembers(JSONObject resultData)
    {
        try
        {
            JSONArray jsonArray = resultData.getJSONArray("members_of_bands");
            // Seconds, unlike the millisecond band-list expiry; every member row and the band
            // expiry share this one value.
            long now = System.currentTimeMillis() / 1000;
            long newExpAt;
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject currentObject = jsonArray.getJSONObject(i);
                String currentBand_key = currentObject.getString("band_key");
                JSONArray userArray = currentObject.getJSONArray("members");
                for (int j = 0; j < userArray.length(); j++)
                {
                    // Returning false here leaves this band's expiry and the success count
                    // unchanged.
                    if (!running)
                    {
                        return false;
                    }
                    JSONObject userObj = userArray.getJSONObject(j);
                    cacheStore.replaceBandMembers(currentBand_key, userObj, now);
                }

                // Runs only after every member of this band was written with the same now value.
                cacheStore.deleteBandMembers(currentBand_key, now);

                // Under 50 members gives 600 s, 50 to 99 gives 1200 s, 100 or more gives 1800 s; a
                // band of 75 expires at now + 1200.
                long expireInterval = 600L;
                if (50 <= userArray.length() && userArray.length() < 100)
                {
                    expireInterval = 1200L;
                }
                else if (100 <= userArray.length())
                {
                    expireInterval = 1800L;
                }
                newExpAt = expireInterval + now;
                cacheStore.updateBandsExpiredAt(currentBand_key, newExpAt);
                successUnitCount++;
            }
        }
        catch (Exception e)
        {
            // A parse or store error is logged and true is still returned, so saveMemberCache goes
            // on to the next unit.
            logger.e(e);
        }
        return true;
    }

    private List parseBandUnits(JSONObject resultData)
    {
        List bandUnits;
        try
        {
            // When bands cannot be read as an array the list is empty, so saveMemberCache makes no
            // calls and returns true.
            bandUnits = splitAsBandCacheUnits(resultData.getJSONArray("bands"));
        }
        catch (Exception e)
        {
            try
            {
                logger.e(resultData.toString(3));
            }
            catch (JSONException e1)
            {
                logger.e(resultData.toString());
            }
            logger.e(e);
            bandUnits = new ArrayList();
        }
        return bandUnits;
    }


    /**
     * Caching Thread가 종료되어야할 때 halt를 실행하여, 실행중이던 작업은 다음 확인 지점에서 중단된다.
     */
    final void halt()
    {
        // Running work stops at its next checkpoint; isFinished reports false until a job
        // completes again.
        running = false;
        finished = false;
    }

    public final boolean isFinished()
    {
        return finished;
    }

}
