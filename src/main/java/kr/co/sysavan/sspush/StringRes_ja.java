package kr.co.sysavan.sspush;

class StringRes_ja extends StringRes {

	protected StringRes_ja() {
	}

	public String failsafe_app_name() {
		return "Smartbooks";
	}
	
	@Override
	public String confirm() {
		return "確認";
	}
	
	@Override
	public String menu_option_push_to_on() {
		return "알림 켜기";
	}

	public String menu_option_push_to_off() {
		return "알림 끄기";
	}

	public String menu_option_push_on_noti() {
		return "알림이 켜졌습니다.";
	}

	public String menu_option_push_off_noti() {
		return "알림이 꺼졌습니다.";
	}
	
}
