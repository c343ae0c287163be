package com.peldatia.android.bandsdk.listener;

import org.json.JSONObject;

/**
 * Callback pair for one JSON request; exactly one of these runs per request made through the
 * client.
 */
public interface BandJsonListener {

	/**
	 * 성공시 호출 됩니다
	 * 
	 * @param result
	 *            {@link JSONObject} 형태로 요청에 대한 결과를 받습니다.
	 */
	public void onSuccess(JSONObject result);

	/**
	 * 서버 접속 실패나 정의되지 않은 실패가 발생시 호출 됩니다
	 * 
	 * @param result
	 *            {@link JSONObject} 형태로 요청에 대한 결과를 받습니다.
	 */
	public void onError(JSONObject result);
}
