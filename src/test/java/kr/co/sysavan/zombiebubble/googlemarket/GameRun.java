package kr.co.sysavan.zombiebubble.googlemarket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kr.co.sysavan.ssiap.PurchaseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the game as Android does (the launcher intent, the activity it names, then the activity
 * that one starts, created and resumed), and waits for the GL thread the bridges answer on.
 */
public class GameRun {
    /** What the last start ran, for the start test to show. */
    public static String ran;
    /**
     * Set by start. glIdle and holdGL need it, so they work only after a start.
     */
    public static GameActivity game;

    /** extras: name, value, ... put into the launch intent, as a push notification's intent carries them. */
    public static GameActivity start(String... extras) throws Exception {
        // A new process: the purchase manager an earlier start left goes with it.
        PurchaseManager.deinitialize();
        // deinitialize is followed by clearing the instance, so a later initialize makes a new
        // manager.
        Field pm = PurchaseManager.class.getDeclaredField("gInstance");
        pm.setAccessible(true);
        pm.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Extras go in name, value pairs. An odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int k = 0; k < extras.length; k += 2) launch.putExtra(extras[k], extras[k + 1]);
        Activity first = run(launch);
        Intent next = shadowOf(app).getNextStartedActivity();
        // The launcher activity starts the game. The cast fails if it started anything else first.
        game = (GameActivity) run(next);
        ran = "launcher -> " + first.getLocalClassName() + (first.isFinishing() ? " (finished)" : "")
                + " -> " + game.getLocalClassName() + " resumed";
        return game;
    }

    @SuppressWarnings("unchecked")
    private static Activity run(Intent i) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        // setup runs create, start and resume.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Idles the main looper until c holds, while the GL thread and the network run. */
    public static void waitFor(BooleanSupplier c) throws Exception {
        // Counted in polls: System.currentTimeMillis is Robolectric's paused clock here.
        for (int polls = 0; !c.getAsBoolean(); polls++, Thread.sleep(10)) {
            // Gives up after 1000 polls, each at least 10 ms apart.
            assertTrue("timed out", polls < 1000);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles the main looper, waits until the GL thread has run what was queued on it, idles again. */
    public static void glIdle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        game.runOnGLThread(done::countDown);
        // The wait is in real time, so the paused clock does not hold it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps the GL thread busy until the returned latch is counted down. */
    public static CountDownLatch holdGL() {
        CountDownLatch go = new CountDownLatch(1);
        // The GL thread waits here until go is counted down, and meanwhile glIdle times out. An
        // interrupt lets it go on.
        game.runOnGLThread(() -> { try { go.await(); } catch (InterruptedException e) { } });
        return go;
    }
}
