/*
 * Provides the German texts for the patcher. StringRes.getStrings selects this class when the
 * locale language starts with "de" and creates it reflectively. Each method overrides its English
 * counterpart in the base class, so calls on the returned object yield German text.
 */
package kr.co.sysavan.sspatcher.strings;

class StringRes_de extends StringRes {
    /**
     * Must stay public and take no arguments: getStrings creates the class through
     * getConstructor(), and a failure there silently falls back to English.
     */
    public StringRes_de() {}

    public String network_airplane() {
        return "Update ist im [Flugmodus] nicht möglich.";
    }
    public String network_not_available() {
        return "Update ist ohne Netzwerkverbindung nicht möglich.";
    }
    public String network_timeout() {
        return "Update ist bei instabiler Netzwerkverbindung nicht möglich.";
    }
    public String network_file_not_downloaded() { return "Datei kann nicht heruntergeladen werden."; }
    public String network_file_invalid() {
        return "Update-Dateien wurden nicht gefunden.";
    }
    public String check_update() {
        return "Update-Liste wird geprüft.";
    }
    public String patcher_updating_now() {
        return "Download für die Installation";
    }
    public String fatal_failed_to_connect_to_server() {
        return "Verbindung zum Server ist fehlgeschlagen. Die Dateiliste muss vom Server mind. einmal heruntergeladen werden. Bitte die Internetverbindung prüfen und App neu starten.";
    }
    /**
     * The fatal and notice dialogs share one title here, unlike the Korean and Japanese sets.
     */
    public String fatal_dlg_title() {
        return "Hinweis";
    }
    public String notice_dlg_title() {
        return "Hinweis";
    }
    public String dlg_confirm() {
        return "OK";
    }
    public String dlg_update() {
        return "Update";
    }
    public String dlg_cancel() {
        return "Abbrechen";
    }
}
