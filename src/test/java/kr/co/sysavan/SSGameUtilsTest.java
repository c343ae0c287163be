package kr.co.sysavan;

import static kr.co.sysavan.Bridges.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Bridges.NativePatcher.class})
public class SSGameUtilsTest {
    GameServer server;
    Activity act;

    @Before public void setUp() throws Exception {
        server = GameServer.start();
        act = startGame();
        serveRelease(server, false);
        runPatch();
    }

    @After public void tearDown() throws Exception {
        // Draining first means no queued network task is still running when the server stops.
        drainNetworkThread();
        server.stop();
    }

    @Test public void helpersAnswerForThisDeviceAndOpenMailAndWebPage() {
        // Times use the yyyyMMddHHmmss format. 12:00:00 minus 60 s is 11:59:00. Input in any other
        // format yields "".
        assertEquals("20240101115900", SSGameUtils.getTimeWithDelta("20240101120000", -60));
        assertEquals("", SSGameUtils.getTimeWithDelta("2024-01-01", -60));
        // 2024 is a leap year, so noon on Feb 29 to noon on Mar 1 is exactly one day, 86400 s.
        assertEquals(86400, SSGameUtils.getElapsedTimeInSec("20240229120000", "20240301120000"));
        assertEquals(SSGameUtils.getLocalTimeWithDelta(0), SSGameUtils.convertTimeFrom1970Time(SSGameUtils.timeFrom1970()));
        assertEquals(90, SSGameUtils.getElapsedTimeInSec(SSGameUtils.getLocalTimeWithDelta(0), SSGameUtils.getLocalTimeWithDelta(90)));

        // Registers 1000 blocks in total, 500 free and 250 available. getFreeSpace counts only the
        // 250 available blocks times the block size.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 250);
        long free = SSGameUtils.getFreeSpace();
        assertEquals(250L * new android.os.StatFs(Environment.getExternalStorageDirectory().getPath()).getBlockSize(), free);
        // checkFreeSpace is true only when the space available is strictly more than the amount
        // asked for.
        assertTrue(SSGameUtils.checkFreeSpace(free - 1));
        assertFalse(SSGameUtils.checkFreeSpace(free));

        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(SSGameUtils.SSGameNetworkState.SSGameNetworkStateWifi.ordinal(), SSGameUtils.getNetworkState());
        // With no active network, the state is None.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(SSGameUtils.SSGameNetworkState.SSGameNetworkStateNone.ordinal(), SSGameUtils.getNetworkState());

        assertEquals("1.0", SSGameUtils.getAppVersion());
        assertEquals(Build.DEVICE, SSGameUtils.getDevice());
        assertEquals(Build.VERSION.RELEASE, SSGameUtils.getOSVersion());

        // The first two arguments are empty, yet the mail still goes to the support address, with
        // the app label as subject.
        assertTrue(SSGameUtils.sendCSEmail("", "", "I lost my coins", true));
        Intent mail = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(act.getString(act.getApplicationInfo().labelRes), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body starts with the user's text. NoNetwork appears because the active network was
        // cleared above.
        assertTrue(body, body.startsWith("I lost my coins\n") && body.contains("Version: 1.0") && body.contains("NetworkState: NoNetwork"));

        SSGameUtils.openWebPage("http://gamecdn.example/cs");
        Intent web = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://gamecdn.example/cs", web.getDataString());
    }
}
