package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;

import kr.co.sysavan.ssboard.R;
import kr.co.sysavan.zombiebubble.googlemarket.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SSGameBoardTest.ShadowSSGameBoard.class)
public class SSGameBoardTest {
    /** Records the native callback into the game engine. */
    @Implements(SSGameBoard.class)
    public static class ShadowSSGameBoard {
        /**
         * Static, so it outlives a test; it is reset at the start of the test.
         */
        static int closed;
        @Implementation
        protected static void onSSGameBoardViewClose() { closed++; }
    }

    @Test
    public void boardPageOpensWithItsParametersAndReportsItsClosing() throws Exception {
        GameRun.start();
        ShadowSSGameBoard.closed = 0;

        SSGameBoard.showBoardPage("jellyking", "hellgate2", "HELLGATE 2", "Zed", "Captain", "http://img.example/z.png");
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        WebView web = dlg.findViewById(R.id.board_webview).findViewById(R.id.wv_main);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // The first two arguments become path segments under the board host, in that order.
        assertEquals("https://board.service.test.example/jellyking/hellgate2/", page.getScheme() + "://" + page.getHost() + page.getPath());
        assertEquals("HELLGATE 2", page.getQueryParameter("board_title"));
        assertEquals("Zed", page.getQueryParameter("name"));
        assertEquals("Captain", page.getQueryParameter("title"));
        assertEquals("http://img.example/z.png", page.getQueryParameter("image_url"));
        assertEquals("android", page.getQueryParameter("os"));
        // No overview parameter is added for these six arguments.
        assertFalse(page.getQueryParameterNames().contains("overview"));

        // Another action does nothing, also when the page sends it twice; the page's close link closes the dialog.
        String shown = shadowOf(web).getLastLoadedUrl();
        // Sending the same command twice must neither close the dialog nor reload the page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ssboard://cmd?action=refresh");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ssboard://cmd?action=refresh");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dlg.isShowing());
        assertEquals(shown, shadowOf(web).getLastLoadedUrl());
        // The close callback is queued to the GL thread. While the thread is held the count stays
        // 0, which shows it is not called on the main thread.
        CountDownLatch gl = GameRun.holdGL();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ssboard://cmd?action=close");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dlg.isShowing());

        assertEquals(0, ShadowSSGameBoard.closed);
        gl.countDown();
        GameRun.glIdle();
        assertEquals(1, ShadowSSGameBoard.closed);
    }
}
