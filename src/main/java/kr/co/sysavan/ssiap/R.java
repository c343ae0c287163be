package kr.co.sysavan.ssiap;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f02002f;
    }
    public static final class id {
        public static final int btn_purchase=0x7f08003b;
        public static final int btn_restore=0x7f08003c;
        public static final int txt_log=0x7f08003d;
    }
    public static final class layout {
        public static final int ssiaptest=0x7f03001c;
    }
    public static final class string {
    	public static final int ssiap_check_bought_history=0x7f040008;
    	public static final int ssiap_confirm_purchase=0x7f040013;
    	public static final int ssiap_succ_restore=0x7f04000d;
    	public static final int ssiap_fail_restore=0x7f04000e;
    	public static final int ssiap_fail_network=0x7f04000f;
    	public static final int ssiap_fail_maintenance=0x7f040010;
    	public static final int ssiap_fail_etc=0x7f040011;
    	public static final int ssiap_alert_title_info=0x7f040012;
    	public static final int ssiap_processing_consume=0x7f040015;
    	public static final int ssiap_fail_not_support_item_type=0x7f040014;
    	public static final int ssiap_processing_purchase=0x7f040009;
    	public static final int ssiap_complete_purchase=0x7f04000a;
    	public static final int ssiap_canceled_purchase=0x7f04000b;
    	public static final int ssiap_already_purchased=0x7f04000c;
        public static final int ssiap_btn_yes=0x7f040003;
        public static final int ssiap_btn_no=0x7f040004;
        public static final int ssiap_btn_cancel=0x7f040005;
        public static final int ssiap_popup_title_confirm=0x7f040006;
        public static final int ssiap_btn_confirm=0x7f040007;
        public static final int ssiap_msg_failed_to_initialize_iap=0x7f040019;
        public static final int ssiap_msg_iap_upgrade_is_requred=0x7f040018;
        public static final int ssiap_msg_iap_is_not_installed=0x7f04001a;
        public static final int ssiap_naver_account_not_exist=0x7f040016;
        public static final int ssiap_naver_account_not_login=0x7f040017;
    }
    public static final class style {
        public static final int Theme_Transparent=0x7f060000;
    }
}
