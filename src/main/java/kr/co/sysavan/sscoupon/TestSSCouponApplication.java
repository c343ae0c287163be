/*
 * Turns on coupon debug mode, which adds web view toasts, then initializes SSCouponManager at app
 * start.
 */
package kr.co.sysavan.sscoupon;

import android.app.Application;

public class TestSSCouponApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        SSCouponManager.DEBUG = true;
        SSCouponManager.initialize(this, "YOUR_APP_ID", "YOUR_APP_NAME");
    }
}
