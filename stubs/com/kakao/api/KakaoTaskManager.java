package com.kakao.api;

import android.text.TextUtils;

import com.kakao.api.KakaoTask.HttpMethod;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Stand-in for the Kakao SDK 1.x task runner: tasks run on a background executor. A token refresh
 * is granted locally while the session holds a refresh token, and the call is made again once;
 * without one it answers 401.
 */
public class KakaoTaskManager {
	protected static final Executor execAPI = Executors.newCachedThreadPool();

	protected static void refreshAccessToken(HttpMethod httpMethod, String method, KakaoResponseHandler responseHandler, ArrayList<NameValuePair> paramList) {
		KakaoTokenManager tokens = KakaoTokenManager.getInstance();
		if (TextUtils.isEmpty(tokens.getRefreshToken())) {
			responseHandler.answer(401, KakaoPlatform.json("status", -1000, "message", "not authorized"));
		} else {
			tokens.setTokens(KakaoPlatform.newToken(KakaoPlatform.userId(tokens.getRefreshToken())), tokens.getRefreshToken(), true);
			KakaoBillingTaskManager.request(httpMethod, method, responseHandler, paramList, true);
		}
	}
}
