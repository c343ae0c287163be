package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kr.co.sysavan.sspatcher.SSNetworkThreadExecutor;
import kr.co.sysavan.sspush.SSPushReceiver;
import kr.co.sysavan.zombiebubble.googlemarket.GameRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import standin.GameServer;
import standin.PushServer;

/**
 * Each test gets a new Robolectric application, its own GameServer and a started game, so
 * registrations and notifications never carry over from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class SSGamePushTest {
    /**
     * This is the class that notification taps and badge broadcasts are expected to name.
     */
    static final String INTRO = "kr.co.sysavan.zombiebubble.googlemarket.IntroActivity";
    Application app;
    GameServer gs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        gs = GameServer.start();
        GameRun.start();
    }

    @After
    public void tearDown() {
        gs.stop();
    }

    /** Waits until the network thread has run what was queued before. */
    static void drainNetwork() throws Exception {
        // The task is empty, so get() returns only after every task queued before it has run.
        // Idling the main looper then runs the callbacks those tasks posted. The 10 s limit makes
        // a stuck network thread fail the test instead of hanging it.
        SSNetworkThreadExecutor.inst().submit(() -> {}).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers a GCM intent to the receiver, as GCM would. */
    void gcm(String action, String... extras) {
        Intent i = new Intent("com.google.android.c2dm.intent." + action);
        // Extras are read as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        // The receiver is called directly instead of through a broadcast, so it runs on this
        // thread. Idling afterwards runs whatever it posted to the main looper.
        new SSPushReceiver().onReceive(app, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Taps the notification and returns the activity intent it starts. */
    Intent tap(Notification n) throws Exception {
        // send() fires the PendingIntent as a tap would. The started activity is only recorded
        // once the main looper has idled.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent from the queue, so each tap's result can be
        // read once, in order.
        return shadowOf(app).getNextStartedActivity();
    }

    void assertShown(int id, String title, String text) {
        Notification n = notification(id);
        assertNotNull("notification " + id, n);
        // A missing title or text makes toString() throw, so the test errors rather than failing
        // an assertion.
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    List<GameServer.Request> posts() {
        // Only the registration posts count. Any other requests gs records are ignored.
        return gs.requests.stream().filter(r -> r.path.equals("/c2dm.php")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void registrationIdIsPostedToThePushServerOncePerToken() throws Exception {
        // Starting the game already asked GCM for a registration. The test expects that request to
        // be the next started service.
        Intent reg = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", reg.getAction());
        assertEquals("YOUR_PUSH_SENDER_ID", reg.getStringExtra("sender"));

        gcm("REGISTRATION", "registration_id", "token-1");
        // The post is made on the network thread, so the test waits for it instead of checking at
        // once.
        GameRun.waitFor(() -> posts().size() == 1);
        Map<String, String> form = PushServer.parseForm(posts().get(0).body);
        assertTrue("sent over HTTPS", posts().get(0).https);
        assertEquals("register", form.get("task"));
        assertEquals("token-1", form.get("devicetoken"));
        assertEquals("YOUR_CMS_ID", form.get("appname")); // GameActivity's CMS id
        assertEquals("1.0", form.get("appversion"));
        for (String f : new String[]{"deviceuid", "devicemodel", "deviceversion", "language", "timezone", "country"}) {
            // These values depend on the device, so only non-empty is checked. A missing field
            // throws on isEmpty().
            assertFalse(f, form.get(f).isEmpty());
        }

        // The first post is allowed to finish before the repeat, so the count below sees only what
        // the repeat adds.
        drainNetwork();
        // The same token a second time must not post again. Draining first gives any queued post
        // the chance to show up in the count.
        gcm("REGISTRATION", "registration_id", "token-1");
        drainNetwork();
        assertEquals(1, posts().size());
        // A changed token is posted again.
        gcm("REGISTRATION", "registration_id", "token-2");
        GameRun.waitFor(() -> posts().size() == 2);
        assertEquals("token-2", PushServer.parseForm(posts().get(1).body).get("devicetoken"));
    }

    @Test
    public void eachStyleShowsItsTextAndOpensIntroWithThePush() throws Exception {
        // This is an 8x8 PNG served as /pic.png, for the bigpic push to download.
        Bitmap bm = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, png);
        gs.files.put("/pic.png", png.toByteArray());

        gcm("RECEIVE", "msg_id", "11", "msg", "Plain message");
        // With extjson, the title and text come from the JSON. The top-level msg ("ignored") is
        // not shown.
        gcm("RECEIVE", "msg_id", "12", "msg", "ignored", "extjson",
                "{\"style\":\"bigtxt\",\"title\":\"Big news\",\"msg\":\"Short\",\"big_msg\":\"A longer text\"}");
        gcm("RECEIVE", "msg_id", "13", "msg", "ignored", "extjson",
                "{\"style\":\"bigpic\",\"title\":\"Look\",\"msg\":\"A picture\",\"img\":\"http://push.vendor.example/pic.png\"}");
        // The test waits on 13 because its picture has to be fetched before it can show.
        GameRun.waitFor(() -> notification(13) != null);

        assertShown(11, "Zombie Bubble", "Plain message");
        assertShown(12, "Big news", "Short");
        assertShown(13, "Look", "A picture");
        assertNotNull(notification(13).extras.getParcelable(Notification.EXTRA_PICTURE));

        // These are the values the intro receives on a tap. For bigtxt, push_msg is big_msg ("A
        // longer text"), not the short text shown. For the other styles it is the plain msg.
        String[][] expect = {{"Zombie Bubble", "Plain message"}, {"Big news", "A longer text"}, {"Look", "A picture"}};
        for (int k = 0; k < 3; k++) {
            // Ids 11 to 13 match rows 0 to 2 of expect.
            Intent opened = tap(notification(11 + k));
            assertEquals(INTRO, opened.getComponent().getClassName());
            assertEquals(expect[k][0], opened.getStringExtra("push_title"));
            assertEquals(expect[k][1], opened.getStringExtra("push_msg"));
            Bundle infos = opened.getBundleExtra("push_infos");
            assertEquals(expect[k][1], infos.getString("big_msg"));
        }
    }

    @Test
    public void runAppAndMarketTouchEventsOpenTheAppOrItsStorePage() throws Exception {
        // Adds com.example.other with a launcher activity for run_app to open.
        install("com.example.other");
        gcm("RECEIVE", "msg_id", "21", "msg", "m", "extjson", "{\"touch_evt\":\"run_app\",\"touch_evt_data\":\"com.example.other\"}");
        gcm("RECEIVE", "msg_id", "22", "msg", "m", "extjson", "{\"touch_evt\":\"market\",\"touch_evt_data\":\"com.example.other\"}");
        // run_app for a package that is not installed is expected to open its store page instead.
        gcm("RECEIVE", "msg_id", "23", "msg", "m", "extjson", "{\"touch_evt\":\"run_app\",\"touch_evt_data\":\"com.example.missing\"}");
        // A touch event this version does not know still shows the push; a tap opens nothing.
        gcm("RECEIVE", "msg_id", "24", "msg", "m", "extjson", "{\"touch_evt\":\"coupon\"}");
        assertShown(24, "Zombie Bubble", "m");
        assertNull(tap(notification(24)).getComponent());

        // run_app starts the launcher activity that install() registered.
        assertEquals(new ComponentName("com.example.other", "com.example.other.Main"), tap(notification(21)).getComponent());
        assertEquals("market://details?id=com.example.other", tap(notification(22)).getDataString());
        assertEquals("market://details?id=com.example.missing", tap(notification(23)).getDataString());
    }

    /**
     * Registers the package plus a MAIN/LAUNCHER activity named pkg.Main. The run_app tap is
     * expected to start that activity.
     */
    void install(String pkg) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, f);
    }

    @Test
    public void filtersPauseAndBadge() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's clock is set to the host's real time, so expired_date 2001 is in the past.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the device's clock
        // The app version is 1.0, so a minimum of 1.5 drops this push and a minimum of 1.0 lets
        // the next one through.
        gcm("RECEIVE", "msg_id", "31", "msg", "too new", "extjson", "{\"minimum_appversion\":\"1.5\"}");
        // With wake_on false, no wake lock is taken. Push 38 leaves it out and does get one.
        gcm("RECEIVE", "msg_id", "32", "msg", "old enough", "wake_on", "false", "extjson", "{\"minimum_appversion\":\"1.0\"}");
        assertNull(ShadowPowerManager.getLatestWakeLock());
        gcm("RECEIVE", "msg_id", "33", "msg", "expired", "extjson", "{\"expired_date\":\"2001\"}");
        // A country list that leaves out the device's country drops the push.
        gcm("RECEIVE", "msg_id", "34", "msg", "elsewhere", "extjson", "{\"include_countries\":\"zz\"}");
        // The second push with the same uid and ignore_if_equal is dropped.
        gcm("RECEIVE", "msg_id", "35", "msg", "once", "extjson", "{\"uid\":\"u1\",\"ignore_if_equal\":true}");
        gcm("RECEIVE", "msg_id", "36", "msg", "twice", "extjson", "{\"uid\":\"u1\",\"ignore_if_equal\":true}");
        // While unregistered, pushes are dropped. After registerPush they show again.
        SSGamePush.unregisterPush();
        gcm("RECEIVE", "msg_id", "37", "msg", "paused");
        SSGamePush.registerPush();
        gcm("RECEIVE", "msg_id", "38", "msg", "again", "badge", "5");

        assertNull(notification(31));
        assertShown(32, "Zombie Bubble", "old enough");
        assertNull(notification(33));
        assertNull(notification(34));
        assertShown(35, "Zombie Bubble", "once");
        assertNull(notification(36));
        assertNull(notification(37));
        assertShown(38, "Zombie Bubble", "again");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The start's reset to 0, the push with badge 5, then the game's own setBadgeCnt.
        SSGamePush.setBadgeCnt(0);
        // The badge broadcasts are listed in the order they were sent.
        List<Intent> badges = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()))
                .collect(java.util.stream.Collectors.toList());
        assertEquals(3, badges.size());
        assertEquals(0, badges.get(0).getIntExtra("badge_count", -1));
        assertEquals(5, badges.get(1).getIntExtra("badge_count", -1));
        assertEquals(0, badges.get(2).getIntExtra("badge_count", -1));
        // Only the last broadcast, from setBadgeCnt, is checked for the package and launcher
        // class.
        assertEquals(app.getPackageName(), badges.get(2).getStringExtra("badge_count_package_name"));
        assertEquals(INTRO, badges.get(2).getStringExtra("badge_count_class_name"));
    }
}
