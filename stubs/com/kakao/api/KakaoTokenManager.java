package com.kakao.api;

import android.text.TextUtils;

/**
 * Stand-in for the Kakao SDK 1.x token holder: the client id and the session's access and refresh
 * tokens. Each new {@link Kakao} client starts a new session. Tokens are only issued locally by
 * {@link Kakao#login}; every change is passed to the client's token listener.
 */
public class KakaoTokenManager {
	private static KakaoTokenManager instance = new KakaoTokenManager("");

	private final String clientId;
	private String accessToken = "";
	private String refreshToken = "";
	Kakao.KakaoTokenListener listener;

	KakaoTokenManager(String clientId) {
		this.clientId = clientId;
	}

	public static KakaoTokenManager getInstance() {
		return instance;
	}

	static KakaoTokenManager newSession(String clientId) {
		instance = new KakaoTokenManager(clientId);
		return instance;
	}

	public String getClientId() {
		return clientId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	String getRefreshToken() {
		return refreshToken;
	}

	boolean hasTokens() {
		return !TextUtils.isEmpty(accessToken) || !TextUtils.isEmpty(refreshToken);
	}

	void setTokens(String accessToken, String refreshToken, boolean notify) {
		this.accessToken = accessToken == null ? "" : accessToken;
		this.refreshToken = refreshToken == null ? "" : refreshToken;
		if (notify && listener != null) {
			listener.onSetTokens(this.accessToken, this.refreshToken);
		}
	}

	public void logout() {
		setTokens("", "", true);
	}
}
