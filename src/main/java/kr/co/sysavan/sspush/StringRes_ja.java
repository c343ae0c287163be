/*
 * Japanese strings returned by StringRes.getStrings when the configured language is "ja"; each
 * method overrides its base English text.
 */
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
		return "通知オン";
	}

	public String menu_option_push_to_off() {
		return "通知オフ";
	}

	public String menu_option_push_on_noti() {
		return "通知がオンになりました。";
	}

	public String menu_option_push_off_noti() {
		return "通知がオフになりました。";
	}
	
}
