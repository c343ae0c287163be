package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import kr.co.sysavan.ssboard.TestSSBoardActivity;
import kr.co.sysavan.ssboard.TestSSBoardApplication;
import kr.co.sysavan.sscoupon.TestSSCouponActivity;
import kr.co.sysavan.sscoupon.TestSSCouponApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the two demo apps as a user would (README: "Board and coupon pages"): start, edit the form,
 * press the test button, then DO! on the summary; the page dialog opens. Prints what it saw.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoAppsTest {

    /** Fills field, presses btn_test and DO!, and returns the web view of the dialog that opened. */
    private static WebView pressTestAndDo(Class<? extends Activity> demo, int field, String value, int btnTest, int dialogView, int webView) {
        Activity act = Robolectric.buildActivity(demo).setup().get();
        System.out.println(demo.getSimpleName() + " started, " + act.getApplication().getClass().getSimpleName());
        ((EditText) act.findViewById(field)).setText(value);
        act.findViewById(btnTest).performClick();
        // Lets the click's posted work run so the summary dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();
        // The summary must be an AlertDialog, or the cast fails.
        AlertDialog summary = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("summary: " + shadowOf(summary).getMessage());
        summary.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog page = ShadowDialog.getLatestDialog();
        // DO! must open a new dialog, not leave the summary as the latest.
        assertTrue(page != summary && page.isShowing());
        // The web view is looked up inside the dialog's content, not the activity.
        WebView web = page.findViewById(dialogView).findViewById(webView);
        System.out.println("DO! opened " + page.getClass().getSimpleName() + " on " + shadowOf(web).getLastLoadedUrl());
        // The form was saved: a new start shows the edited value.
        Activity again = Robolectric.buildActivity(demo).setup().get();
        assertEquals(value, ((EditText) again.findViewById(field)).getText().toString());
        return web;
    }

    @Test
    @Config(application = TestSSBoardApplication.class)
    public void boardDemo() {
        WebView web = pressTestAndDo(TestSSBoardActivity.class, kr.co.sysavan.ssboard.R.id.et_board, "lobby",
                kr.co.sysavan.ssboard.R.id.btn_test, kr.co.sysavan.ssboard.R.id.board_webview, kr.co.sysavan.ssboard.R.id.wv_main);
        String url = shadowOf(web).getLastLoadedUrl();
        // The edited value appears as a path segment; board_title is checked as one fixed query
        // parameter.
        assertTrue(url, url.startsWith("http://board.example/jellyking/lobby/?") && url.contains("board_title=HELLGATE-2"));
    }

    @Test
    @Config(application = TestSSCouponApplication.class)
    public void couponDemo() {
        WebView web = pressTestAndDo(TestSSCouponActivity.class, kr.co.sysavan.sscoupon.R.id.et_partner, "mypartner",
                kr.co.sysavan.sscoupon.R.id.btn_test, kr.co.sysavan.sscoupon.R.id.coupon_webview, kr.co.sysavan.sscoupon.R.id.wv_main);
        String url = shadowOf(web).getLastLoadedUrl();
        // The edited partner appears as a query parameter, next to fixed auto and coupon_code
        // values.
        assertTrue(url, url.startsWith("http://api.coupon-service.example/coupon/webview/v1/?") && url.contains("partner=mypartner")
                && url.contains("auto=true") && url.contains("coupon_code=A234B223C322D111"));
    }
}
