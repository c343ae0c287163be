package kr.co.sysavan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import kr.co.sysavan.sspatcher.SSNetworkThreadExecutor;
import kr.co.sysavan.zombiebubble.googlemarket.GameRun;
import standin.GameServer;

/** Test support: the game started, and the native side recorded. */
public class Bridges {
    /** Native callbacks as received, e.g. "onNotiDownloadStatus 1/2". */
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    /**
     * Robolectric replaces these native methods with these bodies; each records its call in calls.
     */
    @Implements(SSGamePatcher.class)
    public static class NativePatcher {
        @Implementation protected static void onPatchComplete(){ calls.add("onPatchComplete"); }
        @Implementation protected static void onFirstTimeAppInstall(){ calls.add("onFirstTimeAppInstall"); }
        /**
         * Returning the list unchanged selects every file.
         */
        @Implementation protected static String onCheckToBeUpdatedFile(String json){ calls.add("onCheckToBeUpdatedFile " + json); return json; } // picks every file
        @Implementation protected static void onNotiDownloadStatus(int cur, int total){ calls.add("onNotiDownloadStatus " + cur + "/" + total); }
        @Implementation protected static void onEventPopupClosed(boolean other){ calls.add("onEventPopupClosed " + other); }
    }

    @Implements(SSGameContentProxy.class)
    public static class NativeContent {
        @Implementation protected static void onSSGameContentProxyDownloadState(String url, long read, long total, int state){
            calls.add("download " + url + " " + read + "/" + total + " " + state);
        }
    }

    @Implements(SSGameMediaPlayer.class)
    public static class NativeMedia {
        @Implementation protected static void onSSGameMediaPlayerPlayState(int state){ calls.add("playState " + state); }
    }

    /** The game started as Android starts it: GameActivity.initGameLibs sets the bridges up. */
    public static Activity startGame() throws Exception {
        // Cleared so each start sees only its own native calls.
        calls.clear();
        return GameRun.start();
    }

    public static void waitFor(String what, BooleanSupplier done) throws Exception {
        // A timeout becomes a failure that lists the native calls seen so far.
        try { GameRun.waitFor(done); } catch (AssertionError e) { fail("timed out waiting for " + what + "; native calls: " + calls); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the shared network thread has run everything queued on it so far. */
    public static void drainNetworkThread() throws Exception {
        // get() blocks until the empty task has run; a failing task would surface as
        // ExecutionException.
        SSNetworkThreadExecutor.inst().submit(() -> {}).get();
    }

    public static String md5(byte[] b) throws Exception {
        // Signum 1 reads the digest as non-negative, and %032x keeps leading zeros. A digest
        // starting with byte 0x0f gives "0f…", not "f…".
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
    }

    public static byte[] utf8(String s){ return s.getBytes(StandardCharsets.UTF_8); }

    static final String CMS_ID = "zb_googlemarket";
    static final String LIST_URL = "http://gamecdn.example/list/zb_list.json";
    static final String FILE_A = "http://gamecdn.example/res/stage/a.json";
    static final String FILE_B = "http://gamecdn.example/res/b.png";

    /**
     * Puts a version file (with an alert event running now), its list file and two patch files on
     * the stand-in server; FILE_B's list checksum is wrong when badB is set.
     */
    public static void serveRelease(GameServer gs, boolean badB) throws Exception {
        byte[] a = utf8("{\"stage\":1}"), b = new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        gs.files.put("/res/stage/a.json", a);
        gs.files.put("/res/b.png", b);
        String list = "{\"version\":3,\"data\":[{\"url\":\"" + FILE_A + "\",\"checksum\":\"" + md5(a) + "\"},"
                + "{\"url\":\"" + FILE_B + "\",\"checksum\":\"" + (badB ? md5(a) : md5(b)) + "\"}]}";
        gs.files.put("/list/zb_list.json", utf8(list));
        // The list's checksum is taken over the exact bytes served. The event runs from
        // 20000101000000 to 29991231235959, so it is active whenever the test runs.
        String version = "{\"version\":7,\"notice\":\"\","
                + "\"listdata\":{\"url\":\"" + LIST_URL + "\",\"checksum\":\"" + md5(utf8(list)) + "\",\"localpath\":\"zb_list.json\"},"
                + "\"app_info\":{\"version\":1.0,\"force_update\":0,\"update_url\":\"\",\"notice\":\"\",\"action_log_cnt_per_once\":1},"
                + "\"event\":[{\"event_id\":\"ev1\",\"start_date\":\"20000101000000\",\"end_date\":\"29991231235959\",\"url\":\"http://gamecdn.example/ev1\","
                + "\"dialog\":{\"type\":\"alert\",\"title\":\"Event\",\"message\":\"Double coins\",\"ok_btn\":\"Go\",\"close_btn\":\"Close\"},"
                + "\"expose\":{\"type\":\"times\",\"value\":3}}]}";
        // Served under CMS_ID, the same id runPatch passes to initPatcher.
        gs.files.put("/version/" + CMS_ID + "_gals", utf8(version));
    }

    /** The game's start: native code runs the patch and waits for onPatchComplete. */
    public static void runPatch() throws Exception {
        SSGamePatcher.initPatcher(CMS_ID, "kr.co.sysavan.zombiebubble.googlemarket", "zb");
        // The patch runs off the test thread; only onPatchComplete marks its end.
        waitFor("onPatchComplete", () -> calls.contains("onPatchComplete"));
    }
}
