package com.kakao.api;

import static com.kakao.api.KakaoPlatform.json;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Kakao SDK 1.x client (com.kakao.api.Kakao; the SDK is served by no registry).
 * Kakao's sign-in and social service is not rebuilt: each call is answered on this device through
 * its response handler (start, then complete or error, on the main thread, JSON with "status"),
 * from the state kept in {@link KakaoPlatform}. Sign-in is granted at once, without KakaoTalk.
 */
public class Kakao {
	public enum LogLevel { Debug, Release }

	public interface KakaoTokenListener {
		void onSetTokens(String accessToken, String refreshToken);
	}

	private final KakaoTokenManager tokens;
	private final Uri executeUri;

	public Kakao(Context context, String clientId, String clientSecret, String redirectUri) {
		tokens = KakaoTokenManager.newSession(clientId);
		executeUri = TextUtils.isEmpty(redirectUri) ? null : Uri.parse(redirectUri);
	}

	/** For tests: a KakaoTalk friend of the local user; appUser tells whether the friend plays too. */
	public static void addFriend(long userId, String nickname, boolean appUser) {
		KakaoPlatform.friends.add(json("user_id", userId, "nickname", nickname, "app", appUser));
	}

	public void setLogLevel(LogLevel level) {
		Logger.getInstance().level = level;
	}

	public void setTokenListener(KakaoTokenListener listener) {
		tokens.listener = listener;
	}

	public void setTokens(String accessToken, String refreshToken) {
		tokens.setTokens(accessToken, refreshToken, false);
	}

	public boolean hasTokens() {
		return tokens.hasTokens();
	}

	public Uri getExcuteUri() {
		return executeUri;
	}

	public void login(Activity activity, KakaoResponseHandler h) {
		long me = KakaoPlatform.userId();
		if (me == 0) {
			me = KakaoPlatform.lastUser != 0 ? KakaoPlatform.lastUser : KakaoPlatform.newUserId();
		}
		KakaoPlatform.lastUser = me;
		tokens.setTokens(KakaoPlatform.newToken(me), KakaoPlatform.newToken(me), true);
		h.answer(200, json("status", 0));
	}

	/** The stand-in's sign-in never leaves the app, so no result comes back here. */
	public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity, KakaoResponseHandler h) {
	}

	public void logout(KakaoResponseHandler h) {
		if (KakaoPlatform.session(h) != 0) {
			tokens.logout();
			h.answer(200, json("status", 0));
		}
	}

	public void unregister(KakaoResponseHandler h) {
		long me = KakaoPlatform.session(h);
		if (me != 0) {
			KakaoPlatform.games.remove(me);
			KakaoPlatform.mailboxes.remove(me);
			KakaoPlatform.lastUser = 0;
			tokens.logout();
			h.answer(200, json("status", 0));
		}
	}

	public void localUser(KakaoResponseHandler h) {
		long me = KakaoPlatform.session(h);
		if (me != 0) {
			h.answer(200, json("status", 0, "user_id", me));
		}
	}

	public void friends(KakaoResponseHandler h) {
		if (KakaoPlatform.session(h) != 0) {
			JSONArray app = new JSONArray(), others = new JSONArray();
			for (JSONObject f : KakaoPlatform.friends) {
				(f.optBoolean("app") ? app : others).put(json("user_id", f.optLong("user_id"), "nickname", f.optString("nickname")));
			}
			h.answer(200, json("status", 0, "app_friends_info", app, "friends_info", others));
		}
	}

	public void sendMessage(Activity activity, KakaoResponseHandler h, String receiverId, boolean flag, String message, ArrayList<Map<String, String>> metaInfo) {
		send(h, "talk", receiverId, message, new JSONArray(metaInfo).toString(), false);
	}

	public void sendInviteLinkMessage(Activity activity, KakaoResponseHandler h, String receiverId, String templateId, Map<String, Object> metaInfo) {
		send(h, "invite_link:" + templateId, receiverId, null, new JSONObject(metaInfo).toString(), false);
	}

	/** Records a KakaoTalk message to a friend; the leaderboard's invite answers with the receiver. */
	static void send(KakaoResponseHandler h, String kind, String receiverId, String message, String metaInfo, boolean withReceiver) {
		long me = KakaoPlatform.session(h);
		long to = me == 0 ? 0 : KakaoPlatform.id(h, receiverId);
		if (to != 0) {
			KakaoPlatform.sent.add(json("kind", kind, "sender_id", me, "receiver_id", to, "message", message, "metainfo", metaInfo));
			h.answer(200, withReceiver ? json("status", 0, "receiver_id", to) : json("status", 0));
		}
	}
}
