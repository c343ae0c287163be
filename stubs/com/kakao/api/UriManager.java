package com.kakao.api;

/**
 * Stand-in for the Kakao SDK 1.x URL builder of the billing calls. The path is composed first, then
 * put under the billing base; no request leaves this machine (see {@link KakaoTask}).
 */
public class UriManager {
	static final String BILLING_BASE = "https://billing.kakao.example";

	public static String getKakaoIndonesiaBillingtUrl(String name) {
		return "/indonesia/game/" + name;
	}

	public static String getKakaoBillingUrl(String path) {
		return BILLING_BASE + path;
	}
}
