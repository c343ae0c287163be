package kr.co.sysavan;

import static kr.co.sysavan.Bridges.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import kr.co.sysavan.sspatcher.SSNetworkThreadExecutor;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Bridges.NativePatcher.class, Bridges.NativeContent.class})
public class SSGameContentProxyTest {
    static final String URL = "http://gamecdn.example/content/pack1.bin";
    GameServer server;
    byte[] pack = new byte[20000];

    @Before public void setUp() throws Exception {
        server = GameServer.start();
        startGame();
        // A device with its storage mounted and free space on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        // A repeating non-zero pattern, wrapping at 256, so a lost, doubled or shifted byte
        // changes the md5.
        for (int i = 0; i < pack.length; i++) pack[i] = (byte) (i * 31);
        server.files.put("/content/pack1.bin", pack);
        serveRelease(server, false);
        runPatch();
    }

    @After public void tearDown() throws Exception {
        // Let queued downloads run out before the server stops, so none carries over into the next
        // test.
        drainNetworkThread();
        server.stop();
    }

    // Matches "download <url> <done>/<total> <state>". As used here, 2 is finished, 3 already
    // present, 4 cancelled, 5 failed and 6 wrong checksum.
    static String state(String url, int state){ return "download " + url + " .* " + state; }

    static void waitState(String url, int state) throws Exception {
        // Looks through every call recorded so far. Before waiting again on a state that was
        // already reached, clear calls.
        waitFor("state " + state, () -> calls.stream().anyMatch(c -> c.matches(state(url, state))));
    }

    @Test public void contentDownloadsAndWrongChecksumIsReportedInvalid() throws Exception {
        assertTrue(SSGameContentProxy.download(URL, md5(pack), true));
        waitState(URL, 2);
        assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.equals("download " + URL + " 20000/20000 1")));
        assertTrue(calls.contains("download " + URL + " 20000/20000 2"));
        File f = new File(SSGameContentProxy.getFilePathFromUrl(URL));
        assertEquals(md5(pack), md5(Files.readAllBytes(f.toPath())));
        assertEquals(20000, SSGameContentProxy.getContentSize(URL));

        // Asking again for a file that is complete and matches reports 3 instead of downloading
        // it.
        SSGameContentProxy.download(URL, md5(pack), true);
        waitState(URL, 3);

        assertTrue(SSGameContentProxy.deleteFile(URL));
        assertFalse(f.exists());
        // A checksum that cannot match the pack: state 6, the file is removed and its size reads
        // 0.
        SSGameContentProxy.download(URL, md5(new byte[1]), true);
        waitState(URL, 6);
        assertFalse(f.exists());
        assertEquals(0, SSGameContentProxy.getContentSize(URL));
    }

    @Test public void resumeFromAServerThatIgnoresRangeAndAChunkedReplyBothFinish() throws Exception {
        // A download cut off after 5000 bytes; the server answers the resume with the whole file.
        File f = new File(SSGameContentProxy.getFilePathFromUrl(URL));
        f.getParentFile().mkdirs();
        // A 5000-byte partial file of the 20000, as a cut-off download would leave.
        Files.write(f.toPath(), Arrays.copyOf(pack, 5000));
        SSGameContentProxy.download(URL, md5(pack), true);
        waitState(URL, 2);
        assertEquals(md5(pack), md5(Files.readAllBytes(f.toPath())));

        // Sent chunked, with no length: no progress below zero, and it ends finished.
        assertTrue(SSGameContentProxy.deleteFile(URL));
        calls.clear();
        server.chunked.add("/content/pack1.bin");
        SSGameContentProxy.download(URL, md5(pack), false);
        waitState(URL, 2);
        assertTrue(calls.toString(), calls.contains("download " + URL + " 20000/20000 2"));
        // An unknown length would show up as a negative total, such as "20000/-1".
        assertFalse(calls.toString(), calls.stream().anyMatch(c -> c.contains("/-")));
        assertEquals(md5(pack), md5(Files.readAllBytes(f.toPath())));
    }

    @Test public void failedDownloadIsReportedAsError() throws Exception {
        String missing = "http://gamecdn.example/content/missing.bin";
        SSGameContentProxy.download(missing, md5(pack), false);
        // Waits for either end, so a download that wrongly finishes ends the wait too and fails
        // the next line.
        waitFor("the end", () -> calls.stream().anyMatch(c -> c.matches(state(missing, 5)) || c.matches(state(missing, 2))));
        assertFalse(calls.toString(), calls.stream().anyMatch(c -> c.matches(state(missing, 2))));
    }

    @Test public void cancelledDownloadIsReported() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the network executor so the download is still queued when it is cancelled.
        // cancelDownload returns false here, yet state 4 follows once the queue runs and 2 never
        // does.
        SSNetworkThreadExecutor.inst().execute(() -> { try { hold.await(); } catch (InterruptedException e) {} });
        SSGameContentProxy.download(URL, md5(pack), true);
        assertFalse(SSGameContentProxy.cancelDownload(URL));
        hold.countDown();
        waitState(URL, 4);
        assertFalse(calls.toString(), calls.stream().anyMatch(c -> c.matches(state(URL, 2))));
    }
}
