package com.kakao.api;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the Kakao SDK 1.x stand-in: the Kakao platform (sign-in, friends, leaderboard) is not
 * rebuilt, this keeps the little of it that the calls imply, in memory: the user's id (carried in
 * the access token), friends, each user's game record (hearts, score), mailboxes and the messages
 * sent. Times are in seconds.
 */
final class KakaoPlatform {
	static final int MAX_HEART = 99;
	static final int RECHARGEABLE_HEART = 5;
	static final int HEART_REGEN_INTERVAL = 600;

	static long lastUser = 0;
	static final List<JSONObject> friends = new ArrayList<JSONObject>();
	static final Map<Long, JSONObject> games = new HashMap<Long, JSONObject>();
	static final Map<Long, JSONArray> mailboxes = new HashMap<Long, JSONArray>();
	static final Map<Long, Long> lastMessageSentAt = new HashMap<Long, Long>();
	static final List<JSONObject> sent = new ArrayList<JSONObject>();
	static long nextMessageId = 1;
	private static final Random random = new Random();

	static JSONObject json(Object... kv) {
		JSONObject j = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2) {
				j.put((String) kv[i], kv[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return j;
	}

	private static final long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();

	/** Server time in seconds, counted on the device's monotonic clock. */
	static long now() {
		return (bootTime + SystemClock.elapsedRealtime()) / 1000;
	}

	static String newToken(long userId) {
		return userId + "." + Long.toHexString(random.nextLong());
	}

	static long newUserId() {
		return (random.nextLong() & 0x3fffffffffffffL) + 1;
	}

	/** The signed-in user, read from the session's access token; 0 when signed out. */
	static long userId() {
		return userId(KakaoTokenManager.getInstance().getAccessToken());
	}

	static long userId(String token) {
		try {
			return Long.parseLong(token.substring(0, token.indexOf('.')));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** Answers 401 and returns 0 when no user is signed in. */
	static long session(KakaoResponseHandler h) {
		long me = userId();
		if (me == 0) {
			h.answer(401, json("status", -1000, "message", "not logged in"));
		}
		return me;
	}

	/** A number id from a request, or 0 (after answering the error) when it isn't one. */
	static long id(KakaoResponseHandler h, String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			h.answer(400, json("status", -12, "message", "invalid id: " + s));
			return 0;
		}
	}

	static JSONObject friend(long userId) {
		for (JSONObject f : friends) {
			if (f.optLong("user_id") == userId) {
				return f;
			}
		}
		return null;
	}

	static JSONArray mailbox(long userId) {
		JSONArray box = mailboxes.get(userId);
		if (box == null) {
			box = new JSONArray();
			mailboxes.put(userId, box);
		}
		return box;
	}

	/** The user's game record, new when missing; hearts regenerate up to the rechargeable count. */
	static JSONObject game(long userId) throws JSONException {
		JSONObject g = games.get(userId);
		if (g == null) {
			g = json("user_id", userId, "heart", RECHARGEABLE_HEART, "heart_regen_starts_at", 0L,
					"best_score", 0, "exp", 0, "message_blocked", false);
			games.put(userId, g);
		}
		int heart = g.getInt("heart");
		long start = g.getLong("heart_regen_starts_at");
		if (heart < RECHARGEABLE_HEART && start > 0) {
			long n = Math.min((now() - start) / HEART_REGEN_INTERVAL, RECHARGEABLE_HEART - heart);
			setHeart(g, heart + (int) n, start + n * HEART_REGEN_INTERVAL);
		}
		return g;
	}

	/** Sets the hearts; regeneration runs from regenStart (or from now) while below the cap. */
	static void setHeart(JSONObject g, int heart, long regenStart) throws JSONException {
		g.put("heart", Math.max(0, Math.min(heart, MAX_HEART)));
		g.put("heart_regen_starts_at", heart >= RECHARGEABLE_HEART ? 0 : regenStart > 0 ? regenStart : now());
	}
}
