package com.kakao.api;

/** Stand-in for the Kakao SDK 1.x GET task (see {@link KakaoTask}). */
public class KakaoGetTask extends KakaoTask {
	public KakaoGetTask(KakaoResponseHandler handler) {
		super(handler, HttpMethod.Get);
	}
}
