package com.peldatia.android.bandsdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.peldatia.android.bandsdk.cache.CacheBO;
import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.network.BandApiRest;
import com.peldatia.android.bandsdk.network.BandProtocols;
import com.peldatia.android.bandsdk.util.BandLogger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class AccessTokenRenewThread extends HandlerThread
{

    private static final BandLogger logger = BandLogger.getLogger(AccessTokenRenewThread.class);

    private BandManager bandManager;
    private String lastRequestedToken;
    private PreferenceStore tokenStore;
    private List scopes;
    private CacheBO cacheStore;

    private String appKey;
    private String clientSecret;


    AccessTokenRenewThread(BandManager bandManager, PreferenceStore tokenStore, CacheBO cacheStore, String appKey, String clientSecret, List scopes)
    {
        super(AccessTokenRenewThread.class.getName());
        this.bandManager = bandManager;
        this.tokenStore = tokenStore;
        this.scopes = scopes;
        this.cacheStore = cacheStore;
        this.appKey = appKey;
        this.clientSecret = clientSecret;

    }

    private void notifySuccess(BandJsonListener listener, JSONObject jsonResult)
    {
        if (listener != null)
        {
            // Callbacks are posted to the main looper, so listeners never run on this thread. A
            // null listener gets nothing.
            new Handler(Looper.getMainLooper()).post(new SuccessCallbackRunnable(this, listener, jsonResult));
        }
    }

    private void notifyError(BandJsonListener listener, JSONObject jsonResult)
    {
        if (listener != null)
        {
            new Handler(Looper.getMainLooper()).post(new ErrorCallbackRunnable(this, listener, jsonResult));
        }
    }

    /**
     * 넘어온 jsonResult 값을 파싱하여 access token, refresh token, 만료 시간, 발급시각을 저장한다.
     *
     * @param jsonResult 넘어온 jsonResult 값
     * @throws JSONException access_token, expires_in 또는 refresh_token 파싱이 실패했을 때
     */
    private void saveTokenResult(JSONObject jsonResult) throws JSONException
    {
        JSONObject resultData = ApiResult.parseResultData(jsonResult);
        String accessToken = resultData.getString("access_token");
        // expires_in is stored in seconds, while issuedAt is in milliseconds, and
        // renewIfNearExpiry converts between them.
        int expiresIn = resultData.getInt("expires_in");
        tokenStore.setExpiresIn(expiresIn);
        String refreshToken = resultData.getString("refresh_token");
        long issuedAt = System.currentTimeMillis();
        tokenStore.saveTokens(clientSecret, accessToken, refreshToken, issuedAt);
    }

    /**
     * access token의 만료까지 10분 이내로 남았으면 access token을 갱신한다.
     */
    final void renewIfNearExpiry()
    {
        boolean expired = false;
        long issuedAt = tokenStore.getIssueTime();
        int expiresIn = tokenStore.getExpiresIn();
        logger.d("isClosedToAccessTokenExpired() issueTime(%s), expiresIn(%s)", issuedAt, expiresIn);

        // A 0 for either value means no token was saved, so nothing is renewed.
        if (issuedAt != 0 && expiresIn != 0)
        {
            long currentMillis = System.currentTimeMillis();
            // expiresIn * 1000L is long arithmetic, so lifetimes past 24.8 days do not overflow.
            // For example, 3600 s gives 3,600,000 ms.
            long expiredAt = (issuedAt + expiresIn * 1000L);
            final long REFRESH_TIME_MILLIS = 600000L;
            // Renews only in the last 10 minutes before expiry. A token that has already expired
            // is not renewed here.
            if ((expiredAt - REFRESH_TIME_MILLIS) < currentMillis && currentMillis < expiredAt)
            {
                expired = true;
            }
        }
        if (expired)
        {
            String accessToken = tokenStore.getAccessToken(clientSecret);
            // A null listener means the result is only stored, and no one is notified.
            renewAccessTokenThen(accessToken, null);
        }
    }

    /**
     * Access Token의 갱신 작업을 수행한다. refresh token을 기반으로 새로운 access token을 갱신하고
     * BandManager에 준비 완료를 알린다.
     * 마지막 인증 token 과 현재 인증 token 이 동일한 경우 refresh 작업을 수행하지 않는다.
     *
     * @param accessToken renewal 수행여부를 판단하기 위한 token
     */
    public final void renewAccessToken(String accessToken)
    {
        // A token that was already renewed is not sent again. The manager is still told it is
        // ready, so waiting work continues.
        if (lastRequestedToken != null  && lastRequestedToken.equals(accessToken))
        {
            logger.d("renewAccessTokenThenRunCacheManager : %s is already requested AC", accessToken);
            bandManager.sendReadyMessage();
            return;
        }
        String refreshToken = tokenStore.getRefreshToken(clientSecret);

        String tokenFromRefreshProto = BandProtocols.getTokenFromRefreshV2(appKey, clientSecret, refreshToken);
        BandApiRest tokenFromRefreshApiRest = new BandApiRest(tokenFromRefreshProto, true);

        ApiResult apiResult = tokenFromRefreshApiRest.doWork();
        JSONObject jsonResult = apiResult.toJSONObject();
        if (apiResult.isSuccess())
        {
            // Recorded before saving, so a later save failure still blocks a retry with the same
            // token.
            lastRequestedToken = accessToken;
            try
            {
                saveTokenResult(jsonResult);
                bandManager.sendReadyMessage();
            }
            catch (Exception e)
            {
                logger.e(e);
                return;
            }
            // The refresh token just replaced is sent to invalidateRefreshToken. Its response is
            // only logged.
            if (refreshToken != null)
            {
                String invalidateRefreshTokenProto = BandProtocols.invalidateRefreshToken(refreshToken);
                BandApiRest invalidateRefreshTokenBandApiRest = new BandApiRest(invalidateRefreshTokenProto, true);
                logger.d("invalidateRefreshTokenBandApiRest : %s", invalidateRefreshTokenBandApiRest.doWork().toJSONObject());
            }
        }
        else
        {
            logger.e("renewAccessTokenThenRunCacheManager fail : ", jsonResult);
        }
    }

    /**
     * Access Token의 갱신 작업을 수행한다. refresh token을 기반으로 새로운 access token을 갱신하고
     * 결과를 listener에 전달한다.
     * 마지막 인증 token 과 현재 인증 token 이 동일한 경우 refresh 작업을 수행하지 않고 성공을 전달한다.
     *
     * @param accessToken renewal 수행여부를 판단하기 위한 token
     * @param listener    결과를 전달 받을 {@link BandJsonListener}
     */
    final void renewAccessTokenThen(String accessToken, BandJsonListener listener)
    {
        // Here a repeated token reports success without any network call.
        if (lastRequestedToken != null  && lastRequestedToken.equals(accessToken))
        {
            logger.d("renewAccessTokenThenRunCacheManager : %s is already requested AC", accessToken);
            notifySuccess(listener, ApiResult.createSuccess("success").toJSONObject());
        }
        else
        {
            String refreshToken = tokenStore.getRefreshToken(clientSecret);

            String tokenFromRefreshProto = BandProtocols.getTokenFromRefreshV2(appKey, clientSecret, refreshToken);
            BandApiRest tokenFromRefreshApiRest = new BandApiRest(tokenFromRefreshProto, true);

            ApiResult apiResult = tokenFromRefreshApiRest.doWork();
            JSONObject jsonResult = apiResult.toJSONObject();
            if (apiResult.isSuccess())
            {
                lastRequestedToken = accessToken;
                try
                {
                    saveTokenResult(jsonResult);
                    notifySuccess(listener, jsonResult);
                }
                catch (Exception e)
                {
                    notifyError(listener, jsonResult);
                    return;
                }
                if (refreshToken != null)
                {
                    String invalidateRefreshTokenProto = BandProtocols.invalidateRefreshToken(refreshToken);
                    BandApiRest invalidateRefreshTokenBandApiRest = new BandApiRest(invalidateRefreshTokenProto, true);
                    logger.d("invalidateRefreshTokenBandApiRest : %s", invalidateRefreshTokenBandApiRest.doWork().toJSONObject());
                }
            }
            else
            {
                notifyError(listener, jsonResult);
            }
        }
    }

    /**
     * redirect_url 호출시 반환받은 code 값을 통하여 access_token, refresh_token 값을 얻어오고
     * access token 값으로 획득한 사용자 정보를 refresh token 값과 함께 받아  registery에 저장한다.
     *
     * @param code     redirect_url 호출시 반환받은 code 값
     * @param listener 밴드 서버로 부터 응답받은 결과를 전달받기 위한 인터페이스
     *                 {@link BandJsonListener#onError}로 반환되는 값은 프로필 조회 결과 json
     *                 {@link BandJsonListener#onSuccess}로 반환되는 값은 타겟 (log user) 사용자 정보를 포함한 json
     */
    final void getTokenFromCode(String code, BandJsonListener listener)
    {
        String scopeString = null;
        // A null or empty scope list sends no scope string.
        if (scopes != null && scopes.size() > 0)
        {
            scopeString = BandAuthScope.listToString(scopes);
        }
        String tokenFromCodeProto = BandProtocols.getTokenFromCodeV2(this.appKey, clientSecret, code, scopeString);
        BandApiRest tokenFromCodeApiRest = new BandApiRest(tokenFromCodeProto, true);

        ApiResult apiResult = tokenFromCodeApiRest.doWork();
        JSONObject jResult = apiResult.toJSONObject();
        if (apiResult.isSuccess())
        {
            logger.d("getTokenFromCode result(%s)", jResult);
            JSONObject resultData = ApiResult.parseResultData(jResult);
            String accessToken = resultData.optString("access_token", null);
            String profileProto = BandProtocols.profile(accessToken);
            BandApiRest profileApiRest = new BandApiRest(profileProto);

            ApiResult profileResult = profileApiRest.doWork();
            JSONObject profileJresult = profileResult.toJSONObject();
            if (profileResult.isSuccess())
            {
                String user_key_before = tokenStore.getUserKey();
                String user_key = profileResult.getResultData().optString("user_key", null);
                // The user key is stored before the tokens are saved, so it changes even if
                // saveTokenResult fails below.
                tokenStore.setUserKey(user_key);
                // When the profile user differs from the one stored, all cached data is wiped.
                // Nothing is wiped when no user was stored before.
                if (user_key_before != null)
                {
                    if (!user_key_before.equals(user_key))
                    {
                        cacheStore.deleteAllData();
                    }
                }
                try
                {
                    saveTokenResult(jResult);
                    logger.d("getTokenFromCode Success : %s", profileJresult.toString());
                    notifySuccess(listener, profileJresult);
                    return;
                }
                catch (JSONException e)
                {
                    logger.e(e);
                }

            }
            // Reached when the profile request fails or the token save throws; the listener gets
            // the profile result.
            notifyError(listener, profileJresult);
        }
        else
        {
            notifyError(listener, jResult);
        }
    }

}
