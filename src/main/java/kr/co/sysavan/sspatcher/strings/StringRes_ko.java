/*
 * Provides the Korean texts for the patcher. StringRes.getStrings selects this class when the
 * locale language starts with "ko" and builds it reflectively. Each method overrides the English
 * base method of the same name.
 */
package kr.co.sysavan.sspatcher.strings;

class StringRes_ko extends StringRes {
    /**
     * Must stay public and take no arguments, because getStrings finds it with getConstructor()
     * and falls back to English on failure.
     */
    public StringRes_ko() {}

    public String network_airplane() {
        return "현재 [비행기 탑승 모드]를 사용하고 있어 업데이트를 진행할 수 없습니다.";
    }
    public String network_not_available() {
        return "현재 네트워크에 연결되어 있지 않습니다. 업데이트를 진행할 수 없습니다.";
    }
    public String network_timeout() {
        return "현재 네트워크 연결이 불안정합니다. 업데이트를 진행할 수 없습니다.";
    }
    public String network_file_not_downloaded() { return "파일을 다운로드할 수 없습니다."; }
    public String network_file_invalid() {
        return "업데이트 파일 인식에 실패했습니다.";
    }
    public String check_update() {
        return "업데이트 목록을 확인 중입니다.";
    }
    public String patcher_updating_now() {
        return "로딩 중입니다.";
    }
    public String fatal_failed_to_connect_to_server() {
        return "서버에 접속하지 못했습니다. 앱 설치 후 최소한 한번은 서버에 접속해 목록을 받아와야 합니다. 인터넷 연결을 확인하신 뒤에 다시 앱을 실행해주세요.";
    }
    /**
     * Differs from notice_dlg_title here, so the two dialog kinds get distinct titles.
     */
    public String fatal_dlg_title() {
        return "알림";
    }
    /**
     * Title for notice dialogs; it is kept separate from the fatal-dialog title.
     */
    public String notice_dlg_title() {
        return "공지사항";
    }
    public String dlg_confirm() {
        return "확인";
    }
    public String dlg_update() {
        return "업데이트";
    }
    public String dlg_cancel() {
        return "취소";
    }
}
