package kr.co.sysavan.ssgamelib;

public final class R {
    public static final class array {
        public static final int ssboard_true_false=0x7f050001;
        public static final int sscoupon_true_false=0x7f050000;
    }
    public static final class color {
        public static final int black=0x7f070002;
        public static final int transparent=0x7f070000;
        public static final int white=0x7f070001;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int game_alert=0x7f020021;
        public static final int game_bg=0x7f020022;
        public static final int game_button=0x7f020023;
        public static final int game_input=0x7f020024;
        public static final int game_input_bg=0x7f020025;
        public static final int game_input_temp=0x7f020026;
        public static final int game_lock2_all=0x7f020027;
        public static final int game_lock2_friends=0x7f020028;
        public static final int game_lock_all=0x7f020029;
        public static final int game_lock_friends=0x7f02002a;
        public static final int game_photo=0x7f02002b;
        public static final int game_top_bar_land=0x7f02002c;
        public static final int game_top_bar_port=0x7f02002d;
        public static final int game_top_button=0x7f02002e;
        public static final int ic_launcher=0x7f02002f;
        public static final int icon=0x7f020030;
        public static final int menu_balloon_none=0x7f020031;
        public static final int selector_permission=0x7f020032;
        public static final int ssboard_btn_ok=0x7f020033;
        public static final int ssboard_btn_retry=0x7f020034;
        public static final int ssboard_check_connection=0x7f020035;
        public static final int ssboard_frame=0x7f020036;
        public static final int ssboard_title=0x7f020037;
        public static final int ssboard_title_text=0x7f020038;
        public static final int sscoupon_btn_ok=0x7f020039;
        public static final int sscoupon_btn_retry=0x7f02003a;
        public static final int sscoupon_check_connection=0x7f02003b;
        public static final int sscoupon_frame=0x7f02003c;
        public static final int sscoupon_title=0x7f02003d;
        public static final int sscoupon_title_text=0x7f02003e;
    }
    public static final class id {
        public static final int ID_BT_NEXT_ACTION=0x7f08001b;
        public static final int ID_CB_PERMISSION=0x7f080025;
        public static final int ID_ET_CONTENT=0x7f080023;
        public static final int ID_IV_ICON=0x7f08003f;
        public static final int ID_IV_THUMBNAIL=0x7f08001e;
        public static final int ID_IV_THUMB_MASK=0x7f080024;
        public static final int ID_RL_CONTENT=0x7f080022;
        public static final int ID_RL_TITLE=0x7f080020;
        public static final int ID_RL_WRITEARTICLE=0x7f08001f;
        public static final int ID_SV_SCROLLVIEW=0x7f080021;
        public static final int ID_TV_NOTI=0x7f080040;
        public static final int ID_TV_TITLE=0x7f08001c;
        public static final int ID_VIEW_CUSTOM_TOAST=0x7f08003e;
        public static final int LAYOUT_THUMBNAIL_DETAIL_DIALOG=0x7f08001d;
        public static final int base_post_story_activity_btn_post=0x7f080004;
        public static final int base_post_story_activity_iv_thumbnail=0x7f080005;
        public static final int base_post_story_activity_tv_title=0x7f080003;
        public static final int board_webview=0x7f080027;
        public static final int btn_ok=0x7f080029;
        public static final int btn_purchase=0x7f08003b;
        public static final int btn_restore=0x7f08003c;
        public static final int btn_retry=0x7f080028;
        public static final int btn_test=0x7f080032;
        public static final int cb_overviewmode=0x7f080030;
        public static final int cb_overwriteuseragent=0x7f080031;
        public static final int coupon_webview=0x7f080036;
        public static final int et_app_id=0x7f08002b;
        public static final int et_board=0x7f08002e;
        public static final int et_board_set=0x7f08002d;
        public static final int et_board_title=0x7f08002f;
        public static final int et_coupon_code=0x7f080039;
        public static final int et_device_id=0x7f080037;
        public static final int et_partner=0x7f080038;
        public static final int et_player_key=0x7f08002c;
        public static final int et_url=0x7f08002a;
        public static final int editTextDialogUserInput=0x7f080026;
        public static final int rl_loading_failed=0x7f080034;
        public static final int rl_loading_now=0x7f080035;
        public static final int spin_view=0x7f08003a;
        public static final int txt_log=0x7f08003d;
        public static final int wv_main=0x7f080033;
    }
    public static final class layout {
        public static final int base_post_story_activity=0x7f030000;
        public static final int layout_header_subpage_with_button=0x7f03000f;
        public static final int layout_thumbnail_detail=0x7f030010;
        public static final int layout_write_article=0x7f030011;
        public static final int main=0x7f030012;
        public static final int msginputbox=0x7f030013;
        public static final int ssboard_dlg=0x7f030014;
        public static final int ssboard_error_connection=0x7f030015;
        public static final int ssboard_test_activity=0x7f030016;
        public static final int ssboard_webview=0x7f030017;
        public static final int sscoupon_dlg=0x7f030018;
        public static final int sscoupon_error_connection=0x7f030019;
        public static final int sscoupon_test_activity=0x7f03001a;
        public static final int sscoupon_webview=0x7f03001b;
        public static final int ssiaptest=0x7f03001c;
        public static final int view_custom_toast=0x7f03001d;
    }
    public static final class string {
        public static final int app_name=0x7f040025;
        public static final int hello=0x7f040000;
        public static final int ssboard_app_name=0x7f04001b;
        public static final int sscoupon_app_name=0x7f040002;
        public static final int ssiap_alert_title_info=0x7f040012;
        public static final int ssiap_already_purchased=0x7f04000c;
        public static final int ssiap_btn_cancel=0x7f040005;
        public static final int ssiap_btn_confirm=0x7f040007;
        public static final int ssiap_btn_no=0x7f040004;
        public static final int ssiap_btn_yes=0x7f040003;
        public static final int ssiap_canceled_purchase=0x7f04000b;
        public static final int ssiap_check_bought_history=0x7f040008;
        public static final int ssiap_complete_purchase=0x7f04000a;
        public static final int ssiap_confirm_purchase=0x7f040013;
        public static final int ssiap_fail_etc=0x7f040011;
        public static final int ssiap_fail_maintenance=0x7f040010;
        public static final int ssiap_fail_network=0x7f04000f;
        public static final int ssiap_fail_not_support_item_type=0x7f040014;
        public static final int ssiap_fail_restore=0x7f04000e;
        public static final int ssiap_msg_failed_to_initialize_iap=0x7f040019;
        public static final int ssiap_msg_iap_is_not_installed=0x7f04001a;
        public static final int ssiap_msg_iap_upgrade_is_requred=0x7f040018;
        public static final int ssiap_naver_account_not_exist=0x7f040016;
        public static final int ssiap_naver_account_not_login=0x7f040017;
        public static final int ssiap_popup_title_confirm=0x7f040006;
        public static final int ssiap_processing_consume=0x7f040015;
        public static final int ssiap_processing_purchase=0x7f040009;
        public static final int ssiap_succ_restore=0x7f04000d;
        public static final int ssutils_app_name=0x7f040001;
        public static final int story_dont_have_permission=0x7f040023;
        public static final int story_failed_to_upload=0x7f04001f;
        public static final int story_permission_friends=0x7f040022;
        public static final int story_permission_public=0x7f040021;
        public static final int story_tap_to_write_a_post=0x7f040020;
        public static final int story_thumbnail=0x7f040024;
        public static final int story_title=0x7f04001c;
        public static final int story_upload=0x7f04001d;
        public static final int story_uploading=0x7f04001e;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060004;
        public static final int AppTheme=0x7f060005;
        public static final int Theme_Transparent=0x7f060000;
        public static final int edit_content=0x7f060002;
        public static final int story_dialog=0x7f060003;
        public static final int story_title=0x7f060001;
    }
}
