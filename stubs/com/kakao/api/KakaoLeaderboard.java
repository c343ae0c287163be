package com.kakao.api;

import static com.kakao.api.KakaoPlatform.json;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Kakao SDK 1.x leaderboard (game info, the player's record and hearts, friends'
 * scores, game messages with hearts). Answered on this device from {@link KakaoPlatform}, like
 * {@link Kakao}; every call needs a signed-in user.
 */
public class KakaoLeaderboard {
	private static final KakaoLeaderboard instance = new KakaoLeaderboard();

	public static KakaoLeaderboard getInstance() {
		return instance;
	}

	private interface Call {
		JSONObject run(long me, JSONObject game) throws JSONException;
	}

	/** Runs the call on the signed-in user's game record and answers with its result. */
	private static void call(KakaoResponseHandler h, Call c) {
		long me = KakaoPlatform.session(h);
		if (me != 0) {
			try {
				JSONObject result = c.run(me, KakaoPlatform.game(me));
				if (!result.has("status")) {
					result.put("status", 0);
				}
				h.answer(result.getInt("status") == 0 ? 200 : 400, result);
			} catch (JSONException | RuntimeException e) {
				h.answer(400, json("status", -500, "message", e.toString()));
			}
		}
	}

	public void loadGameInfo(KakaoResponseHandler h) {
		call(h, (me, g) -> json("max_heart", KakaoPlatform.MAX_HEART, "rechargeable_heart", KakaoPlatform.RECHARGEABLE_HEART,
				"heart_regen_interval", KakaoPlatform.HEART_REGEN_INTERVAL));
	}

	public void loadGameMe(KakaoResponseHandler h) {
		call(h, (me, g) -> new JSONObject(g.toString()).put("server_time", KakaoPlatform.now())
				.put("message_count", KakaoPlatform.mailbox(me).length()));
	}

	public void loadGamefriends(KakaoResponseHandler h) {
		call(h, (me, g) -> {
			JSONArray app = new JSONArray(), others = new JSONArray();
			for (JSONObject f : KakaoPlatform.friends) {
				long id = f.getLong("user_id");
				if (f.optBoolean("app")) {
					Long sentAt = KakaoPlatform.lastMessageSentAt.get(id);
					app.put(json("user_id", id, "nickname", f.optString("nickname"), "best_score", score(id),
							"last_message_sent_at", sentAt == null ? 0L : sentAt));
				} else {
					others.put(json("user_id", id, "nickname", f.optString("nickname")));
				}
			}
			return json("app_friends", app, "friends", others);
		});
	}

	private static int score(long userId) {
		JSONObject g = KakaoPlatform.games.get(userId);
		return g == null ? 0 : g.optInt("best_score");
	}

	/** The player and the friends who play, best score first, with their ranks. */
	public void loadLeaderboard(KakaoResponseHandler h, String key) {
		call(h, (me, g) -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			rows.add(json("user_id", me, "best_score", g.getInt("best_score")));
			for (JSONObject f : KakaoPlatform.friends) {
				if (f.optBoolean("app")) {
					rows.add(json("user_id", f.getLong("user_id"), "nickname", f.optString("nickname"), "best_score", score(f.getLong("user_id"))));
				}
			}
			Collections.sort(rows, (a, b) -> b.optInt("best_score") - a.optInt("best_score"));
			JSONArray ja = new JSONArray();
			for (JSONObject r : rows) {
				ja.put(r.put("rank", ja.length() + 1));
			}
			return json("leaderboard_key", key, "app_friends", ja);
		});
	}

	public void updateResult(KakaoResponseHandler h, String key, int score, int exp, byte[] publicData, byte[] privateData) {
		call(h, (me, g) -> {
			g.put("best_score", Math.max(score, g.getInt("best_score")));
			g.put("exp", g.getInt("exp") + exp);
			return json("best_score", g.getInt("best_score"), "exp", g.getInt("exp"));
		});
	}

	public void updateMe(KakaoResponseHandler h, int heart, int currentHeart, byte[] publicData, byte[] privateData) {
		call(h, (me, g) -> {
			KakaoPlatform.setHeart(g, heart, g.getLong("heart_regen_starts_at"));
			return json("heart", g.getInt("heart"));
		});
	}

	public void useHeart(KakaoResponseHandler h, int count) {
		call(h, (me, g) -> {
			if (count <= 0 || g.getInt("heart") < count) {
				return json("status", -12, "message", "not enough hearts", "heart", g.getInt("heart"));
			}
			KakaoPlatform.setHeart(g, g.getInt("heart") - count, g.getLong("heart_regen_starts_at"));
			return json("heart", g.getInt("heart"));
		});
	}

	/** Puts a game message, with the hearts it carries, into the receiver's mailbox. */
	public void sendGameMessage(Activity activity, KakaoResponseHandler h, String receiverId, boolean flag, String talkMessage,
			String gameMessage, int heart, byte[] publicData, ArrayList<Map<String, String>> metaInfo) {
		call(h, (me, g) -> {
			long to = Long.parseLong(receiverId);
			long now = KakaoPlatform.now();
			KakaoPlatform.mailbox(to).put(json("message_id", KakaoPlatform.nextMessageId++, "sender_id", me,
					"message", gameMessage, "heart", heart, "sent_at", now));
			KakaoPlatform.lastMessageSentAt.put(to, now);
			KakaoPlatform.sent.add(json("kind", "game", "sender_id", me, "receiver_id", to, "message", talkMessage,
					"metainfo", new JSONArray(metaInfo).toString()));
			return json("receiver_id", to);
		});
	}

	public void loadMessages(KakaoResponseHandler h) {
		call(h, (me, g) -> json("messages", new JSONArray(KakaoPlatform.mailbox(me).toString())));
	}

	/** Takes the message (all when id is null) out of the mailbox and adds its hearts. */
	private static void accept(KakaoResponseHandler h, String id) {
		call(h, (me, g) -> {
			JSONArray box = KakaoPlatform.mailbox(me);
			int accepted = 0;
			for (int i = box.length() - 1; i >= 0; i--) {
				JSONObject m = box.getJSONObject(i);
				if (id == null || id.equals(m.getString("message_id"))) {
					KakaoPlatform.setHeart(g, g.getInt("heart") + m.getInt("heart"), g.getLong("heart_regen_starts_at"));
					box.remove(i);
					accepted++;
				}
			}
			if (id != null && accepted == 0) {
				return json("status", -10, "message", "no such message: " + id);
			}
			return json("heart", g.getInt("heart"), "accepted", accepted);
		});
	}

	public void acceptMessage(KakaoResponseHandler h, String id) {
		accept(h, id);
	}

	public void acceptAllMessages(KakaoResponseHandler h) {
		accept(h, null);
	}

	public void blockMessage(KakaoResponseHandler h, boolean block) {
		call(h, (me, g) -> json("message_blocked", g.put("message_blocked", block).getBoolean("message_blocked")));
	}

	public void sendInviteMessage(Activity activity, KakaoResponseHandler h, String receiverId, boolean flag, String message,
			ArrayList<Map<String, String>> metaInfo) {
		Kakao.send(h, "invite", receiverId, message, new JSONArray(metaInfo).toString(), true);
	}

	public void deleteMe(KakaoResponseHandler h) {
		call(h, (me, g) -> {
			KakaoPlatform.games.remove(me);
			KakaoPlatform.mailboxes.remove(me);
			return json();
		});
	}
}
