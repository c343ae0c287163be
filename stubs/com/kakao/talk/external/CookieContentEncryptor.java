package com.kakao.talk.external;

import android.util.Base64;

/**
 * Stand-in for the Kakao SDK 1.x cookie encryptor, whose scheme is KakaoTalk's own: the content is
 * kept as Base64 of its UTF-8 bytes, so what is written reads back.
 */
public class CookieContentEncryptor {
	public String encrypt(String text) throws Exception {
		return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
	}

	public String decrypt(String text) throws Exception {
		return new String(Base64.decode(text, Base64.DEFAULT), "UTF-8");
	}
}
