package com.kakao.api;

/** Stand-in for the Kakao SDK 1.x POST task (see {@link KakaoTask}). */
public class KakaoPostTask extends KakaoTask {
	public KakaoPostTask(KakaoResponseHandler handler) {
		super(handler, HttpMethod.Post);
	}
}
