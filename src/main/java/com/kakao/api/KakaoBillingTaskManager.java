/*
 * Sends a billing API call for a caller and relays its lifecycle to the caller's handler as
 * Android messages. When no access token is held, it hands the call to refreshAccessToken instead.
 * Otherwise it wraps the caller's handler in a KakaoResponseHandler, builds a GET or POST task for
 * the billing URL and queues it on execAPI.
 */
package com.kakao.api;

import android.os.Message;
import android.text.TextUtils;

import com.kakao.api.KakaoTask.HttpMethod;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class KakaoBillingTaskManager extends KakaoTaskManager {

	public static void request(final HttpMethod httpMethod, final String method, final KakaoResponseHandler responseHandler, final ArrayList<NameValuePair> paramList,
		final boolean isRetry) {

		// On this path no task is built; the same arguments go to refreshAccessToken unchanged.
		if (TextUtils.isEmpty(KakaoTokenManager.getInstance().getAccessToken())) {
			refreshAccessToken(httpMethod, method, responseHandler, paramList);
		} else {
			Logger.getInstance().d("--- requstBillingApi(" + httpMethod + "): " + method);
			// The wrapper turns callbacks into messages on the caller's handler: what is 0 for
			// start, 1 for complete and 2 for error, with arg1 the HTTP status, arg2 the API
			// status and obj the JSON result.
			KakaoResponseHandler kakaoResponseHandler = new KakaoResponseHandler(responseHandler.getContext()) {

				@Override protected void onStart() {
					super.onStart();
					// 0: start
					responseHandler.sendMessage(Message.obtain(responseHandler, 0));
				}

				@Override protected void onError(int httpStatus, int status, JSONObject result) {
					// A 401 on a first attempt goes to refreshAccessToken. On a retry (isRetry
					// true) the token manager logs out and an error message is delivered instead
					// of refreshing again.
					if (httpStatus == 401) {
						if (!isRetry) {
							KakaoTaskManager.refreshAccessToken(httpMethod, method, responseHandler, paramList);
						} else {
							KakaoTokenManager.getInstance().logout();
							// 2: error
							responseHandler.sendMessage(Message.obtain(responseHandler, 2, httpStatus, status, result));
						}
					} else {
						responseHandler.sendMessage(Message.obtain(responseHandler, 2, httpStatus, status, result));
					}
				}

				@Override protected void onComplete(int httpStatus, int status, JSONObject result) {
					// 1: complete
					responseHandler.sendMessage(Message.obtain(responseHandler, 1, httpStatus, status, result));
				}
			};

			KakaoTask apiTask;
			if (httpMethod == HttpMethod.Get) {
				apiTask = new KakaoGetTask(kakaoResponseHandler);
			} else {
				apiTask = new KakaoPostTask(kakaoResponseHandler);
			}

			apiTask.setUrl(UriManager.getKakaoBillingUrl(method));

			// A null parameter list sends the request with no parameters.
			if (paramList != null) {
				for (NameValuePair valuePair : paramList) {
					apiTask.putParam(valuePair.getName(), valuePair.getValue());
				}
			}

			execAPI.execute(apiTask);
		}
	}
}
