package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SSGameAppLaunchTest {

    @Test
    public void detectsRunsAndInstallsOtherApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As GameActivity.initGameLibs sets it up; the queue stands for the GL thread.
        SSGameAppLaunch.setApplication(app);
        SSGameAppLaunch.setQueueMessage(new SSGameAppLaunch.SSGameAppLaunchQueueMessage() {
            @Override
            public void run(Runnable r) {
                new android.os.Handler(Looper.getMainLooper()).post(r);
            }
        });
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.other";
        pm.installPackage(pi);
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        IntentFilter scheme = new IntentFilter(Intent.ACTION_VIEW);
        scheme.addCategory(Intent.CATEGORY_DEFAULT);
        scheme.addDataScheme("otherapp");
        pm.addIntentFilterForActivity(main, scheme);

        assertTrue(SSGameAppLaunch.isInstalled("com.example.other", ""));
        assertTrue(SSGameAppLaunch.isInstalled("", "otherapp://open"));
        assertFalse(SSGameAppLaunch.isInstalled("com.example.missing", "missingapp://open"));
        assertEquals("com.example.other", SSGameAppLaunch.getProperPkgName("com.example.renamed", "otherapp://open"));
        assertEquals("", SSGameAppLaunch.getProperPkgName("com.example.missing", null));

        assertTrue(SSGameAppLaunch.runApp("com.example.other", "otherapp://open"));
        assertTrue(SSGameAppLaunch.runApp("com.example.missing", "otherapp://fallback"));
        assertTrue(SSGameAppLaunch.installApp("googlemarket", "com.example.other"));
        assertNull(shadowOf(app).getNextStartedActivity()); // nothing before the queue runs
        shadowOf(Looper.getMainLooper()).idle();

        // Started activities come back newest first.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.other", store.getDataString());
        assertEquals("otherapp://fallback", shadowOf(app).getNextStartedActivity().getDataString());
        Intent run = shadowOf(app).getNextStartedActivity();
        assertEquals(main, run.getComponent());
        assertTrue((run.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
