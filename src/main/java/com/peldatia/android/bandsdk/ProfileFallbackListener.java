package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.network.BandApiClient;

import org.json.JSONObject;

/**
 * 성공한 결과는 그대로 전달하고 재캐시를 요청하며,
 * 실패한 경우 BandApiClient.profile로 프로필을 조회해 그 결과를 전달하는 리스너
 */
final class ProfileFallbackListener implements BandJsonListener
{
    private final BandJsonListener listener;
    final String profileKey;
    final BandManager manager;
    ProfileFallbackListener(BandManager bandManager, BandJsonListener listener, String profileKey)
    {
        this.manager = bandManager;
        this.listener = listener;
        this.profileKey = profileKey;
    }

    /**
     * 실패 시 프로필을 조회하고, 그 결과가 invalid token 에러이면 access token 갱신을 요청한다.
     *
     * @param jresult 서버가 반환한 결과
     */
    @Override
    public final void onError(JSONObject jresult)
    {
        final String accessToken = manager.getAccessToken();
        BandApiClient.profile(accessToken, profileKey, new InvalidTokenRetryListener(this, listener));
    }

    @Override
    public final void onSuccess(JSONObject jresult)
    {
        listener.onSuccess(jresult);
        // Message 1 queues remakeExpiredCache on the cache thread.
        manager.handler.sendEmptyMessage(1);
    }
}
