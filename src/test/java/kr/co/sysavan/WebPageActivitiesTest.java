package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import kr.co.sysavan.ssboard.SSBoardActivity;
import kr.co.sysavan.ssboard.SSBoardManager;
import kr.co.sysavan.ssboard.SSBoardRequestConfig;
import kr.co.sysavan.sscoupon.SSCouponActivity;
import kr.co.sysavan.sscoupon.SSCouponManager;
import kr.co.sysavan.sscoupon.SSCouponRequestConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The libraries' activity form: started from the manager, closed or fed by the page. */
@RunWith(RobolectricTestRunner.class)
public class WebPageActivitiesTest {

    /**
     * Feeds a URL to the page's WebViewClient as if the page had navigated there. It then idles so
     * the activity's response runs. The coupon page is also looked up by the ssboard wv_main id.
     */
    private static WebView navigate(Activity page, int webViewId, String url) {
        WebView web = page.findViewById(webViewId).findViewById(kr.co.sysavan.ssboard.R.id.wv_main);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        shadowOf(Looper.getMainLooper()).idle();
        return web;
    }

    @Test
    public void boardActivityShowsTheConfiguredPageAndFinishesOnClose() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The 7 is the request code of startActivityForResult. The config travels in the started
        // intent.
        SSBoardManager.startSSBoardActivity(host, 7,
                new SSBoardRequestConfig().setUrl("http://board.example/set/b/").setBoardTitle("Hall").setAppId("app1"));
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        // Building from the manager's intent is what hands the config to the board.
        Activity board = Robolectric.buildActivity(SSBoardActivity.class, started).setup().get();

        // action=none changes nothing. It is used to reach the WebView and read what the board
        // loaded when it started.
        WebView web = navigate(board, kr.co.sysavan.ssboard.R.id.board_webview, "ssboard://cmd?action=none");
        String url = shadowOf(web).getLastLoadedUrl();
        // The configured URL is loaded with a query built from the config's title and app id.
        assertTrue(url, url.startsWith("http://board.example/set/b/?"));
        assertTrue(url, url.contains("board_title=Hall") && url.contains("app_id=app1"));
        assertFalse(board.isFinishing());
        navigate(board, kr.co.sysavan.ssboard.R.id.board_webview, "ssboard://cmd?action=close");
        assertTrue(board.isFinishing());
    }

    @Test
    public void couponActivityStoresCouponsThatOutliveARestart() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // initialize comes before the start and is called again below to simulate a restart.
        SSCouponManager.initialize(host, "app1", "activity_form");
        SSCouponManager.startSSCouponActivity(host, 8, new SSCouponRequestConfig().setPublisher("p"));
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        Activity coupon = Robolectric.buildActivity(SSCouponActivity.class, started).setup().get();

        String url = shadowOf(navigate(coupon, kr.co.sysavan.sscoupon.R.id.coupon_webview, "sscoupon://cmd?action=none")).getLastLoadedUrl();
        // The publisher set in the config is sent as the partner parameter.
        assertTrue(url, url.startsWith("https://coupon-api.example/coupon/webview/v1/?") && url.contains("partner=p"));
        // A successful register command stores the coupon. Codes are looked up uppercase without
        // the dash, so q1-w2 is found as Q1W2.
        navigate(coupon, kr.co.sysavan.sscoupon.R.id.coupon_webview,
                "sscoupon://cmd?action=register&status=success&item_id=hat&coupon_code=q1-w2&next_url=http://coupon.example/ok");
        navigate(coupon, kr.co.sysavan.sscoupon.R.id.coupon_webview,
                "sscoupon://cmd?action=register&status=success&item_id=cap&coupon_code=e3r4&next_url=http://coupon.example/ok");
        // A new start reads them back from the encrypted store.
        SSCouponManager.initialize(host, "app1", "activity_form");
        // Both codes came back, so the second register did not replace the first.
        assertEquals(2, SSCouponManager.getCoupons().size());
        assertEquals("hat", SSCouponManager.getCoupon("Q1W2").itemID);
        assertTrue(SSCouponManager.hasCoupon("E3R4"));
        assertFalse(SSCouponManager.hasCoupon("NOPE"));
        navigate(coupon, kr.co.sysavan.sscoupon.R.id.coupon_webview, "sscoupon://cmd?action=close");
        assertTrue(coupon.isFinishing());
    }
}
