package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SSApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        static final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<String>();
        static void add(Object... a){
            StringBuilder b = new StringBuilder();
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
        // As GameActivity sets up the other bridges: the activity, and a queue that runs the runnable.
        SSGameIServiceAPI.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        SSGameIServiceAPI.setQueueMessage(new CommonGLQueueMessage() {
            public void run(Runnable r){ r.run(); }
        });
        SSApi.inst().setTestUrl(true);
    }

    @After
    public void tearDown(){
        if(gs != null){ gs.stop(); }
    }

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
        assertEquals("realm true true", next());
        assertTrue(SSGameIServiceAPI.isLoggedIn());
        SSGameIServiceAPI.playerRegisterToRealm("zombie");
        assertEquals("realm true false", next());
        // After a logout the server still knows this device.
        SSGameIServiceAPI.playerLogout();
        assertFalse(SSGameIServiceAPI.isLoggedIn());
        SSGameIServiceAPI.playerRegisterToRealm("zombie");
        assertEquals("realm true false", next());
        assertEquals(1, gs.player.players.size());
    }
}
