package kr.co.sysavan.zombiebubble.googlemarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.sysavan.SSGameBoard;
import kr.co.sysavan.SSGameCoupon;
import kr.co.sysavan.SSGameIAP;
import kr.co.sysavan.SSGameIServiceAPI;
import kr.co.sysavan.SSGameKakao;
import kr.co.sysavan.SSGameMsgBox;
import kr.co.sysavan.sspatcher.SSApi;
import kr.co.sysavan.ssiap.googlemarketv3.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.GameServer;

/** The game starts as Android starts it, and each bridge answers native code's first call. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GameActivityTest.MsgBox.class, GameActivityTest.IAP.class, GameActivityTest.Kakao.class,
        GameActivityTest.Board.class, GameActivityTest.Player.class, GameActivityTest.Coupon.class})
public class GameActivityTest {
    /** The native side: each bridge's callback, as "bridge result", with the thread it came on. */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    // Set on the GL thread and read on whichever thread a callback comes.
    static volatile Thread gl;
    // The suffix marks any callback off the GL thread. answered matches whole strings, so such a
    // callback never satisfies it.
    static void call(String s) { calls.add(s + (Thread.currentThread() == gl ? "" : " (not on the GL thread)")); }

    @Implements(SSGameMsgBox.class) public static class MsgBox {
        @Implementation protected static void onSSGameMsgBoxResult(int tag, int idx) { call("msgbox " + tag + ":" + idx); }
    }
    @Implements(SSGameIAP.class) public static class IAP {
        @Implementation public static void SSGameIAP_ProductInfoResult(String id, String name, String price) { call("iap " + id + " " + price); }
    }
    @Implements(SSGameKakao.class) public static class Kakao {
        @Implementation protected static void onSSGameKakaoResponse(int pt, boolean ok, int err, String msg, String data) { call("kakao " + pt + " " + ok); }
    }
    @Implements(SSGameBoard.class) public static class Board {
        @Implementation protected static void onSSGameBoardViewClose() { call("board closed"); }
    }
    @Implements(SSGameIServiceAPI.class) public static class Player {
        @Implementation protected static void onPlayerRegisterToRealm(boolean ok, boolean isNew) { call("player " + ok + " " + isNew); }
    }
    @Implements(SSGameCoupon.class) public static class Coupon {
        @Implementation protected static void onSSGameCouponRegister(boolean ok, String item) { call("coupon " + ok + " " + item); }
    }

    static void answered(String s) throws Exception {
        // On timeout the message lists every call seen so far.
        try { GameRun.waitFor(() -> calls.contains(s)); } catch (AssertionError e) { throw new AssertionError(s + " not in " + calls); }
    }

    static WebView page(int id) {
        // The latest dialog holds the page's layout. The WebView is found inside the view with
        // that id.
        return ShadowDialog.getLatestDialog().findViewById(id).findViewById(kr.co.sysavan.ssboard.R.id.wv_main);
    }

    @Test
    public void launcherOpensIntroThenGameAndEveryBridgeAnswers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device: Play's billing service, and the game's servers on this machine.
        InAppBillingStandIn play = new InAppBillingStandIn(app);
        // This price must match the one expected back from requestProducts below.
        play.addProduct("gem_pack", "Gems", "₩1,000");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(IabHelper.BIND_ACTION).setPackage(IabHelper.BIND_PACKAGE),
                new ComponentName(IabHelper.BIND_PACKAGE, "InAppBillingService"), play);
        GameServer gs = GameServer.start();
        SSApi.inst().setTestUrl(true);
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            assertEquals(IntroActivity.class.getName(), launch.getComponent().getClassName());
            GameRun.start("push_title", "Come back");
            // The intro starts the game and finishes itself.
            assertEquals("launcher -> IntroActivity (finished) -> GameActivity resumed", GameRun.ran);
            assertEquals("Come back", GameRun.game.getIntent().getStringExtra("push_title"));
            // Records the GL thread, so call can tell which callbacks come on it.
            GameRun.game.runOnGLThread(() -> gl = Thread.currentThread());

            // One button after a reset, so the tap answers index 0 with tag 7.
            SSGameMsgBox.reset();
            SSGameMsgBox.addBtn("OK");
            SSGameMsgBox.showMsgBox("Quit", "Leave the game?", 7);
            GameRun.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            answered("msgbox 7:0");

            SSGameIAP.requestProducts("[\"gem_pack\"]");
            answered("iap gem_pack ₩1,000");

            SSGameKakao.init("client-id", "client-secret", "kakaoclient-id://exec");
            SSGameKakao.request(1, null); // Login, as native code numbers it
            // Request type 1, ok true.
            answered("kakao 1 true");

            SSGameBoard.showBoardPage("jellyking", "hellgate2", "HELLGATE 2", "Zed", "Captain", "");
            // The board is shown from the GL thread, then as a dialog on the main looper. glIdle
            // waits for both before the dialog is read.
            GameRun.glIdle();
            WebView board = page(kr.co.sysavan.ssboard.R.id.board_webview);
            // The page asks to close by loading this URL. The client is called as the WebView
            // would call it.
            shadowOf(board).getWebViewClient().shouldOverrideUrlLoading(board, "ssboard://cmd?action=close");
            answered("board closed");

            SSGameIServiceAPI.playerRegisterToRealm("zombie");
            answered("player true true");

            SSGameCoupon.showRegisterPage("", "stage", "12", "");
            GameRun.glIdle();
            WebView coupon = page(kr.co.sysavan.sscoupon.R.id.coupon_webview);
            shadowOf(coupon).getWebViewClient().shouldOverrideUrlLoading(coupon,
                    "sscoupon://cmd?action=register&status=success&item_id=gem_pack&coupon_code=AB12&next_url=http://coupon.example/done");
            answered("coupon true gem_pack");
            // The code from that URL is kept.
            assertTrue(kr.co.sysavan.sscoupon.SSCouponManager.hasCoupon("AB12"));

            System.out.println(GameRun.ran + "; bridges answering on the GL thread: " + calls);
        } finally {
            // Stops the server even when an assertion failed.
            gs.stop();
        }
    }
}
