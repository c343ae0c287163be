package kr.co.sysavan.ssboard;

public final class R
{
	public static final class array
	{
		public static final int ssboard_true_false = 2131034113;
	}

	public static final class drawable
	{
		public static final int ic_launcher = 2130837551;
		public static final int ssboard_btn_ok = 2130837555;
		public static final int ssboard_btn_retry = 2130837556;
		public static final int ssboard_check_connection = 2130837557;
		public static final int ssboard_frame = 2130837558;
		public static final int ssboard_title = 2130837559;
		public static final int ssboard_title_text = 2130837560;
	}

	public static final class id
	{
		public static final int btn_ok = 2131230761;
		public static final int btn_retry = 2131230760;
		public static final int wv_main = 2131230771;
		public static final int board_webview = 2131230759;
		public static final int et_url = 2131230762;
		public static final int et_app_id = 2131230763;
		public static final int et_player_key = 2131230764;
		public static final int et_board_set = 2131230765;
		public static final int et_board = 2131230766;
		public static final int et_board_title = 2131230767;
		public static final int cb_overviewmode = 2131230768;
		public static final int cb_overwriteuseragent = 2131230769;
		public static final int btn_test = 2131230770;
		public static final int rl_loading_failed = 2131230772;
		public static final int rl_loading_now = 2131230773;
	}

	public static final class layout
	{
		public static final int ssboard_error_connection = 2130903061;
		public static final int ssboard_dlg = 2130903060;
		public static final int ssboard_test_activity = 2130903062;
		public static final int ssboard_webview = 2130903063;
	}

	public static final class string
	{
		public static final int ssboard_app_name = 2130968603;
	}
}
