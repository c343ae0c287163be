/*
 * Provides the Russian texts for the patcher. StringRes.getStrings selects this class when the
 * locale language starts with "ru" and creates it reflectively. Each method overrides the English
 * base method of the same name.
 */
package kr.co.sysavan.sspatcher.strings;

class StringRes_ru extends StringRes {
    /**
     * Must stay public and take no arguments; getStrings uses getConstructor(), and any failure
     * there shows English instead.
     */
    public StringRes_ru() {}

    public String network_airplane() {
        return "Обновление невозможно выполнить в [Режиме полета].";
    }
    public String network_not_available() {
        return "Обновление невозможно выполнить без подключения к сети.";
    }
    public String network_timeout() {
        return "Обновление невозможно выполнить, если подключение к сети нестабильно.";
    }
    public String network_file_not_downloaded() { return "Не удается загрузить файл."; }
    public String network_file_invalid() {
        return "Файлы обновления не найдены.";
    }
    public String check_update() {
        return "Проверка списка обновлений.";
    }
    public String patcher_updating_now() {
        return "Загрузка файлов настройки";
    }
    public String fatal_failed_to_connect_to_server() {
        return "Соединение с сервером не удалось. Необходимо хотя бы один раз загрузить список файлов с сервера. Проверьте, пожалуйста, подключение к интернету и запустите приложение еще раз.";
    }
    /**
     * The fatal and notice dialogs share one title in this set.
     */
    public String fatal_dlg_title() {
        return "Уведомление";
    }
    public String notice_dlg_title() {
        return "Уведомление";
    }
    public String dlg_confirm() {
        return "\u041e\u041a";
    }
    public String dlg_update() {
        return "Обновить";
    }
    public String dlg_cancel() {
        return "Отмена";
    }
}
