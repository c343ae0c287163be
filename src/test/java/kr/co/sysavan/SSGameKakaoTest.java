package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.kakao.api.Kakao;
import com.kakao.api.KakaoLocalBilling;
import com.kakao.api.KakaoResponseHandler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kr.co.sysavan.SSGameKakao.SSGameKakaoProtocol.PT;
import kr.co.sysavan.ssgamelib.KakaoManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SSGameKakaoTest.ShadowSSGameKakao.class)
public class SSGameKakaoTest {
    private Activity act;

    /** Records what SSGameKakao hands to the native game code. */
    @Implements(SSGameKakao.class)
    public static class ShadowSSGameKakao {
        static final List<Object[]> responses = new ArrayList<Object[]>();

        @Implementation
        protected static void onSSGameKakaoResponse(int pt, boolean succ, int errCode, String errMsg, String resData) {
            responses.add(new Object[]{pt, succ, errCode, errMsg, resData});
        }
    }

    @Before
    public void startApp() throws Exception {
        // A new process: the cached client is gone; the Kakao platform keeps its accounts.
        Field f = KakaoManager.class.getDeclaredField("kakao");
        f.setAccessible(true);
        f.set(null, null);
        SSGameKakao.mKakao = null;
        SSGameKakao.mProgressLogin = false;
        SSGameKakao.mHeartInfo = new SSGameKakao.SSGameKakaoHeartInfo();
        ShadowSSGameKakao.responses.clear();

        // As GameActivity sets up the libraries, the GL queue running the callback at once.
        act = Robolectric.buildActivity(Activity.class).setup().get();
        SSGameProperty.setApplication(RuntimeEnvironment.getApplication());
        SSGameProperty.setEncryptMode(true);
        SSGameKakao.setActivity(act);
        SSGameKakao.setQueueMessage(r -> r.run());
        SSGameKakao.init("client-id", "client-secret", "kakaoclient-id://exec");
    }

    /** Sends the request as native code does and returns the answer given for pt. */
    private static Object[] request(PT req, String params, PT pt) {
        ShadowSSGameKakao.responses.clear();
        SSGameKakao.request(req.ordinal(), params);
        shadowOf(Looper.getMainLooper()).idle();
        for (Object[] r : ShadowSSGameKakao.responses) {
            if ((Integer) r[0] == pt.ordinal()) return r;
        }
        throw new AssertionError("no answer to " + req);
    }

    private static JSONObject succeeds(PT pt, String params) throws Exception {
        Object[] r = request(pt, params, pt == PT.CleanLogin ? PT.Login : pt);
        assertTrue(pt + " " + r[4], (Boolean) r[1]);
        JSONObject jo = new JSONObject((String) r[4]);
        assertIdsAreStrings(pt, jo);
        return jo;
    }

    private static void assertIdsAreStrings(PT pt, Object o) throws Exception {
        if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++) assertIdsAreStrings(pt, ((JSONArray) o).get(i));
        } else if (o instanceof JSONObject) {
            JSONObject jo = (JSONObject) o;
            for (Iterator<String> it = jo.keys(); it.hasNext(); ) {
                String k = it.next();
                if (k.endsWith("_id")) assertTrue(pt + " " + k + " in " + jo, jo.get(k) instanceof String);
                assertIdsAreStrings(pt, jo.get(k));
            }
        }
    }

    @Test
    public void eachRequestAnswersNativeAfterLoginOnly() throws Exception {
        Object[] before = request(PT.LocalUser, null, PT.LocalUser);
        assertFalse((Boolean) before[1]);
        assertEquals(-1000, before[2]);

        Kakao.addFriend(9007199254740993L, "Playing friend", true);
        Kakao.addFriend(9007199254740995L, "Other friend", false);
        succeeds(PT.Login, null);
        assertTrue(SSGameKakao.isLoggedIn());
        String me = succeeds(PT.LocalUser, null).getString("user_id");
        JSONObject friends = succeeds(PT.Friends, null);
        assertEquals("9007199254740993", friends.getJSONArray("app_friends_info").getJSONObject(0).get("user_id"));
        succeeds(PT.SendMessage, "{\"user_id\":\"9007199254740995\",\"send_msg\":\"hi\",\"execute_url\":\"kakaoclient-id://exec\"}");
        succeeds(PT.SendInviteLinkMessage, "{\"receiver_id\":\"9007199254740995\",\"msg\":\"join\",\"template_id\":\"7\",\"sender_nick\":\"me\"}");
        assertEquals(99, succeeds(PT.LBLoadGameInfo, null).getInt("max_heart"));
        assertEquals(me, succeeds(PT.LBLoadGameMe, null).get("user_id"));
        succeeds(PT.LBUpdateResult, "{\"score\":1200,\"exp\":30}");
        JSONArray board = succeeds(PT.LBLoadLeaderBoard, null).getJSONArray("app_friends");
        assertEquals(me, board.getJSONObject(0).get("user_id"));
        assertEquals(1200, board.getJSONObject(0).getInt("best_score"));
        succeeds(PT.LBUpdateMe, "{\"heart\":3,\"current_heart\":5}");
        succeeds(PT.LBSendGameMessage, "{\"receiver_id\":\"9007199254740993\",\"msg\":\"a heart\",\"heart\":1}");
        assertTrue(succeeds(PT.LBLoadGameFriends, null).getJSONArray("app_friends").getJSONObject(0).getDouble("last_message_sent_at") > 0);
        succeeds(PT.LBSendGameMessage, "{\"receiver_id\":\"" + me + "\",\"game_msg\":\"for me\",\"heart\":2}");
        succeeds(PT.LBSendGameMessage, "{\"receiver_id\":\"" + me + "\",\"game_msg\":\"again\",\"heart\":1}");
        JSONArray msgs = succeeds(PT.LBLoadGameMessages, null).getJSONArray("messages");
        assertEquals(2, msgs.length());
        assertEquals(me, msgs.getJSONObject(0).get("sender_id"));
        succeeds(PT.LBAcceptMessage, "{\"ids[]\":\"" + msgs.getJSONObject(0).get("message_id") + "\"}");
        succeeds(PT.LBAcceptAllMessages, null);
        assertEquals(6, new JSONObject(SSGameKakao.getHeartInfo()).getInt("currHeart"));
        succeeds(PT.LBUseHeart, "{\"heart_count\":1}");
        succeeds(PT.LBMessageBlock, "{\"block\":1}");
        succeeds(PT.LBSendInviteMessage, "{\"receiver_id\":\"9007199254740995\",\"msg\":\"join\"}");
        succeeds(PT.LBDeleteMe, null);
        succeeds(PT.Unregister, null);
        assertFalse(SSGameKakao.isLoggedIn());
        succeeds(PT.CleanLogin, null);
        succeeds(PT.Logout, null);
        assertFalse(SSGameKakao.isLoggedIn());
    }

    @Test
    public void useHeartLowersTheHeartsReported() throws Exception {
        succeeds(PT.Login, null);
        succeeds(PT.LBLoadGameInfo, null);
        succeeds(PT.LBLoadGameMe, null);
        int hearts = new JSONObject(SSGameKakao.getHeartInfo()).getInt("currHeart");
        assertTrue(hearts > 0);

        succeeds(PT.LBUseHeart, "{\"heart_count\":1}");
        JSONObject info = new JSONObject(SSGameKakao.getHeartInfo());
        assertEquals(hearts - 1, info.getInt("currHeart"));
        assertEquals(600, info.getInt("heartRegenDuration"));
        assertTrue(info.getDouble("heartRegenStartTime") > 0);
        assertEquals(hearts - 1, new JSONObject(SSGameKakao.getInfo(PT.LBLoadGameMe.ordinal())).getInt("heart"));

        // The regeneration timer gives the heart back after the interval, and the server agrees.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(info.getInt("heartRegenLeftTime") + 2));
        info = new JSONObject(SSGameKakao.getHeartInfo());
        assertEquals(hearts, info.getInt("currHeart"));
        assertEquals(0, info.getInt("heartRegenStartTime"));
    }

    @Test
    public void savedTokensKeepTheLoginAfterRestart() throws Exception {
        assertFalse(SSGameKakao.isLoggedIn());
        succeeds(PT.Login, null);
        String token = SSGameKakao.getAccToken();
        assertFalse(token.isEmpty());

        startApp();
        assertTrue(SSGameKakao.isLoggedIn());
        assertEquals(token, SSGameKakao.getAccToken());
        assertNotNull(succeeds(PT.LocalUser, null).getString("user_id"));
    }

    @Test
    public void carrierBillingReportsUnavailable() throws Exception {
        succeeds(PT.Login, null);
        final List<String> got = new ArrayList<String>();
        KakaoResponseHandler h = new KakaoResponseHandler(act) {
            @Override protected void onStart() { got.add("start"); }
            @Override protected void onComplete(int httpStatus, int status, JSONObject result) { got.add("complete " + status); }
            @Override protected void onError(int httpStatus, int status, JSONObject result) { got.add("error " + httpStatus + " " + status); }
        };
        KakaoLocalBilling billing = KakaoLocalBilling.getInstance();
        billing.setEnableTest(true);
        billing.purchaseItem(h, "player-1", "gem_10", 1);
        for (long end = System.currentTimeMillis() + 5000; got.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[start, error 503 -500]", got.toString());
    }
}
