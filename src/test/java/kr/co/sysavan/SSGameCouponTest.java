package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.sscoupon.R;
import kr.co.sysavan.sscoupon.SSCouponManager;
import kr.co.sysavan.sspatcher.SSWebLog;
import kr.co.sysavan.zombiebubble.googlemarket.GameRun;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SSGameCouponTest.ShadowSSGameCoupon.class)
public class SSGameCouponTest {
    /** Records the native callback into the game engine. */
    @Implements(SSGameCoupon.class)
    public static class ShadowSSGameCoupon {
        /**
         * Static, so it is cleared at the start of the test.
         */
        static final List<String> results = new ArrayList<String>();
        @Implementation
        protected static void onSSGameCouponRegister(boolean success, String itemId) { results.add(success + ":" + itemId); }
    }

    private WebView web;

    /**
     * Loads are posted to the main looper, so it is run before the last loaded URL is read.
     */
    private String navigate(String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, url);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void registeredCouponIsStoredAndReportedAndPageCommandsWork() throws Exception {
        Activity act = GameRun.start();
        ShadowSSGameCoupon.results.clear();

        // Only the stage/"12" pair reaches the page; condition holds exactly one key.
        SSGameCoupon.showRegisterPage("ignored", "stage", "12", "odd");
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        web = dlg.findViewById(R.id.coupon_webview).findViewById(R.id.wv_main);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("https://api.coupon.example/coupon/webview/v1/", page.getScheme() + "://" + page.getHost() + page.getPath());
        assertEquals("sysavan", page.getQueryParameter("partner"));
        assertEquals(SSWebLog.getUDID(act), page.getQueryParameter("device_id"));
        assertEquals("YOUR_APP_ID", page.getQueryParameter("app_id")); // GameActivity's app id
        assertEquals("auto", page.getQueryParameter("auto"));
        assertEquals("12", new JSONObject(page.getQueryParameter("condition")).getString("stage"));
        assertEquals(1, new JSONObject(page.getQueryParameter("condition")).length());

        // A successful registration is stored (encrypted) and reported; the page goes on to next_url.
        assertEquals("http://coupon.example/done",
                navigate("sscoupon://cmd?action=register&status=success&item_id=gem_pack&coupon_code=ab12-cd34&next_url=http://coupon.example/done"));
        // Codes are kept upper case without '-' or spaces: "ab12-cd34" and "ab12 cd34" both find
        // "AB12CD34".
        assertTrue(SSCouponManager.hasCoupon("AB12CD34"));
        assertEquals("gem_pack", SSCouponManager.getCoupon("ab12 cd34").itemID);
        SharedPreferences db = act.getSharedPreferences("sscoupondb", Context.MODE_PRIVATE);
        // Stored under "sscpn1_" plus the normalised code, and the item id does not appear in the
        // stored text.
        String stored = db.getString("sscpn1_AB12CD34", "");
        assertFalse(stored.isEmpty() || stored.contains("gem_pack"));
        // Any other status is a failure.
        navigate("sscoupon://cmd?action=register&status=already_used&item_id=gem_pack&coupon_code=XY99&next_url=http://coupon.example/used");
        assertFalse(SSCouponManager.hasCoupon("XY99"));
        // The register callbacks run on the GL thread, so it is idled before they are read.
        GameRun.glIdle();
        // A failed registration reports an empty item id, even though the page sent gem_pack.
        assertEquals("[true:gem_pack, false:]", ShadowSSGameCoupon.results.toString());

        // check_alreadyused looks in the coupon DB.
        assertEquals("http://coupon.example/yes",
                navigate("sscoupon://cmd?action=check_alreadyused&coupon_code=AB12-CD34&yes_next_url=http://coupon.example/yes&no_next_url=http://coupon.example/no"));
        // An unknown code, and the code is normalised here as well: "AB12-CD34" finds the stored
        // coupon.
        assertEquals("http://coupon.example/no",
                navigate("sscoupon://cmd?action=check_alreadyused&coupon_code=ZZZZ&yes_next_url=http://coupon.example/yes&no_next_url=http://coupon.example/no"));
        // set turns the back button off and loads load_url.
        assertEquals("http://coupon.example/form",
                navigate("sscoupon://cmd?action=set&enable_backbutton=false&load_url=http://coupon.example/form"));
        // The same command again at once (a double tap) is skipped, not loaded as a web address.
        assertEquals("http://coupon.example/form",
                navigate("sscoupon://cmd?action=set&enable_backbutton=false&load_url=http://coupon.example/form"));
        // Back is switched off by the set command above, so the dialog must stay open.
        dlg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dlg.isShowing());
        navigate("sscoupon://cmd?action=close");
        assertFalse(dlg.isShowing());
    }
}
