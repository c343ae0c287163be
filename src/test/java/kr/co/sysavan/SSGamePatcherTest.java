package kr.co.sysavan;

import static kr.co.sysavan.Bridges.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.co.sysavan.ssgamelib.unity.SSUnityGamePatcher;
import kr.co.sysavan.sspatcher.SSPatcher;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Bridges.NativePatcher.class})
public class SSGamePatcherTest {
    GameServer server;
    Activity act;

    @Before public void setUp() throws Exception {
        server = GameServer.start();
        act = startGame();
    }

    @After public void tearDown() throws Exception {
        // Lets pending network work finish before the server stops, so requests in flight are not
        // cut off.
        drainNetworkThread();
        server.stop();
        // Unity mode is static state, so it is reset for the tests that run in native mode.
        SSGamePatcher.setUnityMode(false);
    }

    @Test public void startupPatchDownloadsThePickedFilesAndFindsThem() throws Exception {
        serveRelease(server, false);
        // The checks below also pin the call order: first-install notice, then the file list, and
        // last the 2/2 status just before completion.
        runPatch();

        // The version file, which holds the list file's checksum, comes over HTTPS.
        assertEquals("https://zb.gamecdn.example/version/" + CMS_ID + "_gals", SSPatcher.inst().getVersionUrl());
        String listData = SSGamePatcher.getListConfig();
        // The list keeps FILE_B second.
        assertEquals(FILE_B, new org.json.JSONArray(listData).getJSONObject(1).getString("url"));
        assertEquals("onFirstTimeAppInstall", calls.get(0));
        assertEquals("onCheckToBeUpdatedFile " + listData, calls.get(1));
        assertEquals("onNotiDownloadStatus 2/2", calls.get(calls.size() - 2));
        assertEquals("onPatchComplete", calls.get(calls.size() - 1));

        assertTrue(SSGamePatcher.isPatchFileExist(FILE_A));
        assertEquals("{\"stage\":1}", SSGamePatcher.getTextDataFromUrl(FILE_A));
        String pathB = SSGamePatcher.getPatchFilePath(FILE_B);
        assertEquals(new File(act.getFilesDir(), "res_b.png").getPath(), pathB);
        byte[] b = Files.readAllBytes(new File(pathB).toPath());
        assertEquals(md5(b), SSGamePatcher.calcMD5(pathB));
        // A missing file gives an empty checksum rather than an exception.
        assertEquals("", SSGamePatcher.calcMD5(pathB + ".missing"));
    }

    @Test public void badChecksumIsDroppedAndNextStartReusesSavedVersionAndList() throws Exception {
        // true serves FILE_B with a checksum that does not match, so only FILE_A may be kept.
        serveRelease(server, true);
        runPatch();
        assertTrue(SSGamePatcher.isPatchFileExist(FILE_A));
        assertFalse(SSGamePatcher.isPatchFileExist(FILE_B));

        // Second start: not a first install, the saved list is used and a good file not fetched again.
        calls.clear();
        server.requests.clear();
        runPatch();
        assertFalse(calls.toString(), calls.contains("onFirstTimeAppInstall"));
        // The saved list and the good FILE_A are reused. Only FILE_B, dropped last time, is
        // fetched again.
        for (GameServer.Request r : server.requests) {
            assertFalse(r.path, r.path.equals("/list/zb_list.json") || r.path.equals("/res/stage/a.json"));
        }
        assertTrue(server.requests.stream().anyMatch(r -> r.path.equals("/res/b.png")));
    }

    @Test public void eventPopupClosingReachesNativeCode() throws Exception {
        serveRelease(server, false);
        // First an image event whose image is not on the server yet: it is passed over.
        String version = "/version/" + CMS_ID + "_gals";
        // Prepends an image event whose image URL the server does not serve. It is skipped, and
        // the text event after it is the one shown.
        server.files.put(version, utf8(new String(server.files.get(version), "UTF-8").replace("\"event\":[",
                "\"event\":[{\"event_id\":\"img1\",\"start_date\":\"20000101000000\",\"end_date\":\"29991231235959\","
                + "\"dialog\":{\"type\":\"image\",\"image\":{\"url\":\"http://gamecdn.example/ev/img1.png\",\"checksum\":\"" + md5(new byte[1])
                + "\",\"localpath\":\"ev_img1.png\"},\"close_rect\":[0,0,10,10]},\"expose\":{\"type\":\"times\",\"value\":3}},")));
        runPatch();
        ViewGroup content = act.findViewById(android.R.id.content);
        int views = content.getChildCount();

        SSGamePatcher.showEvents();
        // The popup appears asynchronously, so this waits for it.
        waitFor("event popup", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Double coins", shadowOf(dlg).getMessage().toString());
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Closing through the negative button reports false to native code.
        waitFor("onEventPopupClosed", () -> calls.contains("onEventPopupClosed false"));
        // Closing leaves no extra view behind in the content.
        assertEquals(views, content.getChildCount());
    }

    @Test public void threePartVersionNameReachesPatchEnd() throws Exception {
        // A three-part versionName must still get the patch through to its end.
        shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).versionName = "1.0.3";
        serveRelease(server, false);
        runPatch();
        assertTrue(SSGamePatcher.isPatchFileExist(FILE_B));
    }

    @Test public void unityHostPicksFilesAndGetsPatchComplete() throws Exception {
        serveRelease(server, false);
        SSUnityGamePatcher unity = SSUnityGamePatcher.sharedInstance();
        unity.setUnityListener("PatchListener");
        // Unity callbacks are recorded as "listener.method param".
        unity.setUnityCBHandler((listener, method, param) -> calls.add(listener + "." + method + " " + param));
        unity.initPatcher("{\"cmsId\":\"" + CMS_ID + "\",\"appId\":\"kr.co.sysavan.zb\",\"dnsPrefix\":\"zb\"}");
        waitFor("list", () -> calls.stream().anyMatch(c -> c.startsWith("PatchListener.onSSPatcherCheckToBeUpdatedFileUnity [")));

        // Unity picks only FILE_A, so FILE_B must not be downloaded.
        unity.resumeCheckToBeUpdatedFile("[{\"url\":\"" + FILE_A + "\",\"checksum\":\"" + md5(utf8("{\"stage\":1}")) + "\"}]");
        waitFor("complete", () -> calls.contains("PatchListener.onSSPatcherPatchComplete "));
        // Unity receives progress as a percentage, 100.0 when done.
        assertTrue(calls.contains("PatchListener.onSSPatcherDownloadStatus 100.0"));
        assertTrue(unity.isPatchFileExist(FILE_A));
        assertFalse(unity.isPatchFileExist(FILE_B));
        assertEquals(SSGamePatcher.getListConfig(), unity.getListConfig());
    }
}
