/*
 * Provides the Spanish texts for the patcher. StringRes.getStrings picks this class when the
 * locale language starts with "es" and builds it reflectively. Each method overrides the English
 * base method of the same name.
 */
package kr.co.sysavan.sspatcher.strings;

class StringRes_es extends StringRes {
    /**
     * Must stay public and take no arguments, because getStrings calls getConstructor() and falls
     * back to English if that fails.
     */
    public StringRes_es() {}

    public String network_airplane() {
        return "No se puede actualizar en [Modo Avión].";
    }
    public String network_not_available() {
        return "La actualización no se puede llevar a cabo sin conexiones de red.";
    }
    public String network_timeout() {
        return "La actualización no se puede procesar cuando la conexión de red es inestable.";
    }
    public String network_file_not_downloaded() { return "No se pudo descargar el archivo."; }
    public String network_file_invalid() {
        return "No se encontraron los archivos para la actualización.";
    }
    public String check_update() {
        return "Comprobando actualizaciones";
    }
    public String patcher_updating_now() {
        return "Descargando configuración";
    }
    public String fatal_failed_to_connect_to_server() {
        return "La conexión con el servidor falló. La lista de archivos debe descargarse del servidor por lo menos una vez. Por favor comprueba la conexión a internet y ejecuta la app de nuevo.";
    }
    /**
     * The fatal and notice dialogs use the same title in this set.
     */
    public String fatal_dlg_title() {
        return "Aviso";
    }
    public String notice_dlg_title() {
        return "Aviso";
    }
    public String dlg_confirm() {
        return "OK";
    }
    /**
     * Label for the button that starts the update, next to dlg_cancel.
     */
    public String dlg_update() {
        return "Actualizar";
    }
    public String dlg_cancel() {
        return "Cancelar";
    }
}
