package com.peldatia.android.bandsdk.listener;

import org.json.JSONObject;

/**
 * Login outcome callbacks; a closed login screen reports cancel, not fail.
 */
public interface BandLoginListener {

	/**
	 * 로그인이 성공했을때 호출 됩니다.
	 */
	public void onSuccess();

	/**
	 * 로그인이 실패했을때 호출 됩니다.
	 * 
	 * @param result
	 *            {@link JSONObject} 형태로 API 호출에 대한 결과를 받습니다.
	 */
	public void onFail(JSONObject result);

	/**
	 * 로그인 과정 중 로그인 화면을 닫았을때 호출 됩니다.
	 */
	public void onCancel();
}
