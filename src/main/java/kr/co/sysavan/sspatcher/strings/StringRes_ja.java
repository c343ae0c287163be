/*
 * Provides the Japanese texts for the patcher. StringRes.getStrings picks this class when the
 * locale language starts with "ja" and creates it reflectively. Each method overrides the English
 * base method of the same name.
 */
package kr.co.sysavan.sspatcher.strings;

class StringRes_ja extends StringRes {
    /**
     * Must stay public and take no arguments for the getConstructor() call in getStrings;
     * otherwise English is used.
     */
    public StringRes_ja() {}

    public String network_airplane() {
        return "現在、「機内モード」で、アップデートを実行できません。";
    }
    public String network_not_available() {
        return "現在、ネットワークに接続されていません。アップデートを実行できません。";
    }
    public String network_timeout() {
        return "現在、ネットワーク接続が不安定です。アップデートを実行できません。";
    }
    public String network_file_not_downloaded() { return "ファイルのダウンロードに失敗しました。"; }
    public String network_file_invalid() {
        return "アップデートファイルの認識に失敗しました。";
    }
    public String check_update() {
        return "アップデートのリストを確認中です。";
    }
    public String patcher_updating_now() {
        return "読み込み中です。";
    }
    public String fatal_failed_to_connect_to_server() {
        return "サーバーへ接続しませんでした。アプリをインストールした後、最小一回はサーバーへ接続してリストをダウンロードしなければなりません。インターネット連結を確認したあと、アプリを再実行してください。";
    }
    /**
     * Differs from notice_dlg_title in this set, so using the wrong getter shows a different
     * title.
     */
    public String fatal_dlg_title() {
        return "おしらせ";
    }
    /**
     * Title for notice dialogs; it is separate from the fatal-dialog title above.
     */
    public String notice_dlg_title() {
        return "公知事項";
    }
    public String dlg_confirm() {
        return "確認";
    }
    public String dlg_update() {
        return "アップデート";
    }
    public String dlg_cancel() {
        return "キャンセル";
    }
}
