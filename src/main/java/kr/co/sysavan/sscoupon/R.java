package kr.co.sysavan.sscoupon;

public final class R {
    public static final class array {
        public static final int sscoupon_true_false=0x7f050000;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f02002f;
        public static final int sscoupon_btn_ok=0x7f020039;
        public static final int sscoupon_btn_retry=0x7f02003a;
        public static final int sscoupon_check_connection=0x7f02003b;
        public static final int sscoupon_frame=0x7f02003c;
        public static final int sscoupon_title=0x7f02003d;
        public static final int sscoupon_title_text=0x7f02003e;
    }
    public static final class id {
        public static final int btn_ok=0x7f080029;
        public static final int btn_retry=0x7f080028;
        public static final int btn_test=0x7f080032;
        public static final int cb_overviewmode=0x7f080030;
        public static final int cb_overwriteuseragent=0x7f080031;
        public static final int coupon_webview=0x7f080036;
        public static final int et_app_id=0x7f08002b;
        public static final int et_coupon_code=0x7f080039;
        public static final int et_device_id=0x7f080037;
        public static final int et_partner=0x7f080038;
        public static final int et_url=0x7f08002a;
        public static final int rl_loading_failed=0x7f080034;
        public static final int rl_loading_now=0x7f080035;
        public static final int spin_view=0x7f08003a;
        public static final int wv_main=0x7f080033;
    }
    public static final class layout {
        public static final int sscoupon_dlg=0x7f030018;
        public static final int sscoupon_error_connection=0x7f030019;
        public static final int sscoupon_test_activity=0x7f03001a;
        public static final int sscoupon_webview=0x7f03001b;
    }
    public static final class string {
        public static final int sscoupon_app_name=0x7f040002;
    }
}
