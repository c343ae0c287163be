/*
 * Provides the Italian texts for the patcher. StringRes.getStrings selects this class when the
 * locale language starts with "it" and creates it through reflection. Each method overrides the
 * English base method of the same name.
 */
package kr.co.sysavan.sspatcher.strings;

class StringRes_it extends StringRes {
    /**
     * Must stay public and take no arguments, because getStrings obtains it with getConstructor();
     * otherwise the exception is logged and English is shown.
     */
    public StringRes_it() {}

    public String network_airplane() {
        return "Impossibile proseguire il processo di aggiornamento [Modalità Aereo].";
    }
    public String network_not_available() {
        return "Impossibile proseguire il processo di aggiornamento senza connessioni di rete.";
    }
    public String network_timeout() {
        return "Impossibile proseguire il processo di aggiornamento con connessione di rete instabile.";
    }
    public String network_file_not_downloaded() { return "Impossibile scaricare il file."; }
    public String network_file_invalid() {
        return "Nessun file di aggiornamento trovato.";
    }
    public String check_update() {
        return "Controllo elenco di aggiornamento in corso.";
    }
    public String patcher_updating_now() {
        return "Scarica per impostare";
    }
    public String fatal_failed_to_connect_to_server() {
        return "Connessione al server non riuscita. L'elenco di file deve essere scaricato dal server almeno una volta. Verificare la connessione a Internet ed eseguire di nuovo questa applicazione.";
    }
    /**
     * The fatal and notice dialogs share one title in this set, unlike the Korean and Japanese
     * sets.
     */
    public String fatal_dlg_title() {
        return "Avviso";
    }
    public String notice_dlg_title() {
        return "Avviso";
    }
    public String dlg_confirm() {
        return "OK";
    }
    /**
     * Label for the button that starts the update, next to dlg_cancel.
     */
    public String dlg_update() {
        return "Aggiorna";
    }
    public String dlg_cancel() {
        return "Annulla";
    }
}
