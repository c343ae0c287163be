package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import kr.co.sysavan.zombiebubble.googlemarket.GameRun;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SSGameLocalPushTest {

    @Test
    public void addedPushIsScheduledShownWhenItFiresAndRemovable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GameRun.start();
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // Rounded to whole seconds because the date string has second precision. For example,
        // 1234567 ms becomes (1234 + 60) * 1000 = 1294000.
        long at = (System.currentTimeMillis() / 1000 + 60) * 1000;
        String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(at));
        SSGameLocalPush.addLocalPush("daily", date, "Come back!", 1);
        // A date in the past is not scheduled, which is why exactly one alarm is expected.
        SSGameLocalPush.addLocalPush("past", "20000101000000", "Too late", 1);
        // Scheduling may happen after addLocalPush returns, so this waits rather than asserting at
        // once.
        GameRun.waitFor(() -> am.getScheduledAlarms().size() == 1);
        ShadowAlarmManager.ScheduledAlarm alarm = am.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(at, alarm.triggerAtTime);

        am.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Zombie Bubble", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Once fired, the push no longer remains in the "localpushdb" store.
        assertTrue(app.getSharedPreferences("localpushdb", Context.MODE_PRIVATE).getAll().isEmpty());
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the notification opens IntroActivity with the push as JSON in "localpushinfo".
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("kr.co.sysavan.zombiebubble.googlemarket.IntroActivity", opened.getComponent().getClassName());
        assertEquals("Come back!", new JSONObject(opened.getStringExtra("localpushinfo")).getString("msg"));

        // Three pushes share one time, so removing by name has to drop only "b" and keep the
        // others.
        SSGameLocalPush.addLocalPush("a", date, "A", 0);
        SSGameLocalPush.addLocalPush("b", date, "B", 0);
        SSGameLocalPush.addLocalPush("c", date, "C", 0);
        GameRun.waitFor(() -> am.getScheduledAlarms().size() == 3);
        SSGameLocalPush.removeLocalPush("b");
        List<ShadowAlarmManager.ScheduledAlarm> left = am.getScheduledAlarms();
        assertEquals(2, left.size());
        for (ShadowAlarmManager.ScheduledAlarm a : left) {
            String msg = new JSONObject(shadowOf(a.operation).getSavedIntent().getStringExtra("localpushinfo")).getString("msg");
            assertTrue(msg, msg.equals("A") || msg.equals("C"));
        }
        SSGameLocalPush.removeAllLocalPushes();
        // Removing all pushes cancels their alarms at once, with no wait needed.
        assertEquals(0, am.getScheduledAlarms().size());

        // An app with no launch intent can't show the push; the screen's wake lock is let go all the same.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, "kr.co.sysavan.zombiebubble.googlemarket.IntroActivity"));
        SSGameLocalPush.addLocalPush("d", date, "D", 0);
        GameRun.waitFor(() -> am.getScheduledAlarms().size() == 1);
        am.fireAlarm(am.getScheduledAlarms().get(0));
        // Six seconds lets any delayed wake-lock release run before the check, even though no
        // notification could be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse("wake lock held", ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
