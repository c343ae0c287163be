/*
 * Provides the French texts for the patcher. StringRes.getStrings selects this class when the
 * locale language starts with "fr" and instantiates it reflectively. Each method replaces the
 * English base text of the same name.
 */
package kr.co.sysavan.sspatcher.strings;

class StringRes_fr extends StringRes {
    /**
     * Must stay public and take no arguments; getStrings looks it up with getConstructor(), and
     * any failure there leaves the user with English.
     */
    public StringRes_fr() {}

    public String network_airplane() {
        return "La mise à jour ne peut être exécutée en [Mode avion].";
    }
    public String network_not_available() {
        return "La mise à jour ne peut être exécutée sans connexion réseau.";
    }
    public String network_timeout() {
        return "La mise à jour ne peut être exécutée en cas d'instabilité de la connexion réseau.";
    }
    public String network_file_not_downloaded() { return "Vous ne pouvez pas télécharger le fichier."; }
    public String network_file_invalid() {
        return "Les fichiers de mise à jour sont introuvables.";
    }
    public String check_update() {
        return "Vérification de la liste de mise à jour.";
    }
    public String patcher_updating_now() {
        return "Téléchargement pour configuration";
    }
    public String fatal_failed_to_connect_to_server() {
        return "La connexion au serveur a échoué. La liste des fichiers doit être téléchargée au moins une fois à partir du serveur. Veuillez vérifier la connexion Internet et relancez l'application.";
    }
    /**
     * The fatal and notice dialogs share one title here, unlike the Korean and Japanese sets.
     */
    public String fatal_dlg_title() {
        return "Avis";
    }
    public String notice_dlg_title() {
        return "Avis";
    }
    public String dlg_confirm() {
        return "OK";
    }
    /**
     * Text of the button that starts the update; it pairs with dlg_cancel.
     */
    public String dlg_update() {
        return "Mettre à jour";
    }
    public String dlg_cancel() {
        return "Annuler";
    }
}
