package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kr.co.sysavan.sspatcher.SSApi;
import kr.co.sysavan.zombiebubble.googlemarket.GameRun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SSGameIServiceAPITest.NativeCallbacks.class)
public class SSGameIServiceAPITest {

    /** Records the native callbacks as "name arg arg ...". */
    @Implements(SSGameIServiceAPI.class)
    public static class NativeCallbacks {
        /**
         * Callbacks come from network and GL threads, so a blocking queue is used and read with a
         * timeout.
         */
        static final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<String>();
        static void add(Object... a){
            StringBuilder b = new StringBuilder();
            // Puts a space only between items; a null argument prints as "null".
            for(Object o : a){ b.append(b.length() == 0 ? "" : " ").append(o); }
            calls.add(b.toString());
        }
        @Implementation protected static void onPlayerRegisterToFacebook(boolean s, boolean n){ add("facebook", s, n); }
        @Implementation protected static void onPlayerRegisterToKakao(boolean s, boolean n){ add("kakao", s, n); }
        @Implementation protected static void onPlayerRegisterToRealm(boolean s, boolean n){ add("realm", s, n); }
        @Implementation protected static void onPlayerGetMetaByKey(boolean s, String v){ add("getMeta", s, v); }
        @Implementation protected static void onPlayerSetMetaByKey(boolean s){ add("setMeta", s); }
        @Implementation protected static void onPlayerSetMetaExtensionByKey(boolean s, String j, String t){ add("setMetaExt", s, j, t); }
        @Implementation protected static void onPlayerClearMetaByKey(boolean s, String t){ add("clearMeta", s, t); }
        @Implementation protected static void onSendPaymentToKakao(boolean s){ add("payment", s); }
        @Implementation protected static void onCounter(boolean s, String k, int v){ add("counter", s, k, v); }
        @Implementation protected static void onPlayerGetMetaByFacebookId(boolean s, String j, String t){ add("facebookMeta", s, j, t); }
        @Implementation protected static void onPlayerGetMetaByKakaoId(boolean s, String j, String t){ add("kakaoMeta", s, j, t); }
        @Implementation protected static void onEventList(boolean s, String j){ add("eventList", s, j); }
        @Implementation protected static void onEventApply(boolean s, int id, int n){ add("eventApply", s, id, n); }
    }

    GameServer gs;

    @Before
    public void setUp() throws Exception {
        NativeCallbacks.calls.clear();
        gs = GameServer.start();
        GameRun.start();
        SSApi.inst().setTestUrl(true);
    }

    @After
    public void tearDown(){
        // Null when a test has stopped the server itself, so it is not stopped twice.
        if(gs != null){ gs.stop(); }
    }

    /**
     * Up to 200 polls of 50 ms, about 10 seconds in all. The main looper is idled between polls so
     * callbacks posted to it can run.
     */
    static String next() throws InterruptedException {
        for(int i = 0; i < 200; i++){
            String c = NativeCallbacks.calls.poll(50, TimeUnit.MILLISECONDS);
            if(c != null){ return c; }
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no native callback");
    }

    @Test
    public void registerToRealmIsNewOnlyTheFirstTime() throws Exception {
        SSGameIServiceAPI.playerLogout();
        assertFalse(SSGameIServiceAPI.isLoggedIn());
        SSGameIServiceAPI.playerRegisterToRealm("zombie");
        // The arguments are success and then whether the player is new.
        assertEquals("realm true true", next());
        assertTrue(SSGameIServiceAPI.isLoggedIn());
        SSGameIServiceAPI.playerRegisterToRealm("zombie");
        assertEquals("realm true false", next());
        // After a logout the server still knows this device.
        SSGameIServiceAPI.playerLogout();
        assertFalse(SSGameIServiceAPI.isLoggedIn());
        SSGameIServiceAPI.playerRegisterToRealm("zombie");
        assertEquals("realm true false", next());
        // Registering again after a logout reuses the same player, so the server holds only one.
        assertEquals(1, gs.player.players.size());
    }

    @Test
    public void registerToKakaoAndFacebookAreNewOnlyTheFirstTime() throws Exception {
        SSGameIServiceAPI.playerRegisterToKakao("zombie", "k1", "token", "client", "1.0");
        assertEquals("kakao true true", next());
        SSGameIServiceAPI.playerRegisterToKakao("zombie", "k1", "token", "client", "1.0");
        assertEquals("kakao true false", next());
        SSGameIServiceAPI.playerRegisterToFacebook("zombie", "f1", "token", "client");
        assertEquals("facebook true true", next());
        SSGameIServiceAPI.playerLogout();
        SSGameIServiceAPI.playerRegisterToFacebook("zombie", "f1", "token", "client");
        assertEquals("facebook true false", next());
        assertTrue(SSGameIServiceAPI.isLoggedIn());
    }

    @Test
    public void setMetaThenGetMetaReturnsItAndKeepsItLocally() throws Exception {
        SSGameIServiceAPI.playerRegisterToRealm("zombie");
        next();
        SSGameIServiceAPI.playerSetMetaByKey("stage", "{\"best\":12}");
        assertEquals("setMeta true", next());
        SSGameIServiceAPI.playerGetMetaByKey("stage");
        assertEquals("getMeta true {\"best\":12}", next());
        assertEquals("{\"best\":12}", SSGameIServiceAPI.playerGetLocalMetaByKey("stage"));
        SSGameIServiceAPI.clearLocalMeta();
        // A key with no local value reads as "", not null.
        assertEquals("", SSGameIServiceAPI.playerGetLocalMetaByKey("stage"));
    }

    @Test
    public void setMetaExtensionReturnsAndKeepsTheReadBackKeyAndClearMetaRemovesIt() throws Exception {
        SSGameIServiceAPI.playerRegisterToRealm("zombie");
        next();
        // The callback echoes the stored JSON and the tag; the last two arguments are empty here.
        SSGameIServiceAPI.playerSetMetaExtensionByKey("items", "{\"bomb\":3}", "t1", "", "");
        assertEquals("setMetaExt true {\"bomb\":3} t1", next());
        assertEquals("{\"bomb\":3}", SSGameIServiceAPI.playerGetLocalMetaByKey("items"));
        SSGameIServiceAPI.playerClearMetaByKey("items", "t2");
        assertEquals("clearMeta true t2", next());
        SSGameIServiceAPI.playerGetMetaByKey("items");
        // After a clear, reading the key gives "{}".
        assertEquals("getMeta true {}", next());
    }

    @Test
    public void metaByKakaoAndFacebookIdReadsThatPlayersMeta() throws Exception {
        SSGameIServiceAPI.playerRegisterToKakao("zombie", "k2", "token", "client", "1.0");
        next();
        SSGameIServiceAPI.playerSetMetaByKey("stage", "{\"best\":5}");
        next();
        SSGameIServiceAPI.playerGetMetaByKakaoId("k2", "client", "stage", "t");
        JSONObject o = new JSONObject(next().substring("kakaoMeta true ".length()));
        assertEquals(5, o.getJSONObject("stage").getInt("best"));
        SSGameIServiceAPI.playerGetMetaByFacebookId("k2", "client", "stage", "t");
        // The Kakao id used as a Facebook id finds no meta, so only the tag comes back inside the
        // JSON.
        assertEquals("facebookMeta true {\"_tag\":\"t\"} t", next());
    }

    @Test
    public void sendPaymentToKakaoIsRecorded() throws Exception {
        SSGameIServiceAPI.sendPaymentToKakao("k3", "client", "google", "android", "1100", "KRW", "KR");
        assertEquals("payment true", next());
        // The price arrives at the server as the same string.
        assertEquals("1100", gs.player.payments.get(0).get("price"));
    }

    @Test
    public void counterCountsUp() throws Exception {
        // false reads the counter and true adds one. Either way the callback carries the value
        // after the call.
        SSGameIServiceAPI.counter("visits", false);
        assertEquals("counter true visits 0", next());
        SSGameIServiceAPI.counter("visits", true);
        assertEquals("counter true visits 1", next());
        SSGameIServiceAPI.counter("visits", true);
        assertEquals("counter true visits 2", next());
        SSGameIServiceAPI.counter("visits", false);
        assertEquals("counter true visits 2", next());
    }

    @Test
    public void eventListHoldsTheEventsAndApplyReturnsTheCount() throws Exception {
        gs.player.events.put(1, new JSONObject("{\"event_id\":1,\"title\":\"once\"}"));
        gs.player.events.put(2, new JSONObject("{\"event_id\":2,\"title\":\"daily\",\"allow_multiple\":true}"));
        SSGameIServiceAPI.playerRegisterToRealm("zombie");
        next();
        SSGameIServiceAPI.eventList(true);
        String c = next();
        assertTrue(c, c.startsWith("eventList true "));
        assertEquals(2, new JSONArray(c.substring("eventList true ".length())).length());
        SSGameIServiceAPI.eventApply(1);
        // Callback arguments are success, event id and the times applied so far.
        assertEquals("eventApply true 1 1", next());
        SSGameIServiceAPI.eventApply(2);
        assertEquals("eventApply true 2 1", next());
        SSGameIServiceAPI.eventApply(2);
        assertEquals("eventApply true 2 2", next());
        SSGameIServiceAPI.eventApply(1);
        // Event 1 has no allow_multiple, so a second apply fails with count 0.
        assertEquals("eventApply false 1 0", next());
        // An event applied once, that allows no more, leaves the list.
        SSGameIServiceAPI.eventList(false);
        JSONArray a = new JSONArray(next().substring("eventList true ".length()));
        assertEquals(1, a.length());
        assertEquals(2, a.getJSONObject(0).getInt("event_id"));
    }

    @Test
    public void eventCallsWestOfUtcSendTheOffsetWithOneSign() throws Exception {
        gs.player.events.put(1, new JSONObject("{\"event_id\":1,\"title\":\"once\"}"));
        TimeZone tz = TimeZone.getDefault();
        // GMT-05:00 is -5 × 3600 = -18000 seconds. The check below requires exactly "-18000", with
        // no doubled or mixed sign.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        try {
            SSGameIServiceAPI.playerRegisterToRealm("zombie");
            next();
            SSGameIServiceAPI.eventList(true);
            assertTrue(next().startsWith("eventList true "));
            SSGameIServiceAPI.eventApply(1);
            assertEquals("eventApply true 1 1", next());
        } finally {
            // The default time zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(tz);
        }
        for(String path : new String[]{"/event/", "/event/apply/"}){
            // Only the first request to each path is checked.
            GameServer.Request r = gs.requests.stream().filter(q -> q.path.equals(path)).findFirst().get();
            assertTrue(r.query, r.query.matches(".*tz_offset=-18000(&.*)?"));
        }
    }

    @Test
    public void withTheServerDownEachCallReportsFailure() throws Exception {
        // With nothing listening, every call must still report exactly once, with success false.
        // JSON results come back as "{}", ids and tags are echoed, and counters read 0.
        gs.stop();
        gs = null;
        SSGameIServiceAPI.playerRegisterToRealm("zombie");
        assertEquals("realm false false", next());
        SSGameIServiceAPI.playerRegisterToKakao("zombie", "k1", "token", "client", "1.0");
        assertEquals("kakao false false", next());
        SSGameIServiceAPI.playerRegisterToFacebook("zombie", "f1", "token", "client");
        assertEquals("facebook false false", next());
        SSGameIServiceAPI.playerGetMetaByKey("stage");
        assertEquals("getMeta false {}", next());
        SSGameIServiceAPI.playerSetMetaByKey("stage", "1");
        assertEquals("setMeta false", next());
        SSGameIServiceAPI.playerSetMetaExtensionByKey("stage", "1", "t", "stage", "");
        assertEquals("setMetaExt false {} t", next());
        SSGameIServiceAPI.playerClearMetaByKey("stage", "t");
        assertEquals("clearMeta false t", next());
        SSGameIServiceAPI.playerGetMetaByKakaoId("k1", "client", "stage", "t");
        assertEquals("kakaoMeta false {} t", next());
        SSGameIServiceAPI.playerGetMetaByFacebookId("f1", "client", "stage", "t");
        assertEquals("facebookMeta false {} t", next());
        SSGameIServiceAPI.sendPaymentToKakao("k1", "client", "google", "android", "1100", "KRW", "KR");
        assertEquals("payment false", next());
        SSGameIServiceAPI.counter("visits", false);
        assertEquals("counter false visits 0", next());
        SSGameIServiceAPI.counter("visits", true);
        // A failed increment is not counted locally either.
        assertEquals("counter false visits 0", next());
        SSGameIServiceAPI.eventList(true);
        assertEquals("eventList false {}", next());
        SSGameIServiceAPI.eventApply(1);
        assertEquals("eventApply false 1 0", next());
    }
}
