/*
 * Supplies the patcher's user-facing messages, with English as the default. getStrings reads the
 * device locale's language, takes its first two letters in lowercase and looks them up in a static
 * map of language subclasses. A match is instantiated through its public no-argument constructor,
 * and that instance's overridden methods return localized text. Any other language, or any failure
 * while loading, yields the shared English instance.
 */
package kr.co.sysavan.sspatcher.strings;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class StringRes {

    /**
     * Shared English instance that getStrings returns for unmapped or empty languages and after a
     * failed load; every such caller gets this same object.
     */
    static StringRes _default = new StringRes();
    /**
     * Keys must be lowercase two-letter codes, because getStrings lowercases and truncates the
     * language to two characters before the lookup.
     */
    static HashMap<String,Class<?>> sLangToClass = new HashMap<String, Class<?>>();
    static {
        sLangToClass.put("ja", StringRes_ja.class);
        sLangToClass.put("ko", StringRes_ko.class);
        sLangToClass.put("zh", StringRes_zh.class);
        sLangToClass.put("de", StringRes_de.class);
        sLangToClass.put("fr", StringRes_fr.class);
        sLangToClass.put("it", StringRes_it.class);
        sLangToClass.put("ru", StringRes_ru.class);
        sLangToClass.put("es", StringRes_es.class);
    }

    /**
     * Creates a new subclass instance on each matching call, for example "de" gives a fresh
     * StringRes_de. Reads only the first locale in the configuration, with no region or script.
     */
    static public StringRes getStrings(Context context) {
        StringRes ret = _default;

        Configuration conf = context.getResources().getConfiguration();
        String lang = conf.locale.getLanguage();
        // An empty language skips the lookup entirely and keeps the English default.
        if ( !TextUtils.isEmpty(lang) ) {
            try {
                // A one-character language makes substring throw; the catch below logs it and
                // leaves ret as the English default.
                lang = lang.toLowerCase().substring(0, 2);
                Class<?> clazz = sLangToClass.get(lang);
                if ( clazz != null ) {
                    // Needs a public no-argument constructor on the subclass; without one
                    // getConstructor throws and English is used.
                    Constructor<?> ctor = clazz.getConstructor();
                    ret = (StringRes)ctor.newInstance();
                }
            }
            catch ( Exception e ) {
                // Logs the failure under the tag "SSPatcher" and returns English rather than
                // propagating the exception.
                Log.e("SSPatcher", "Language load failed", e);
            }
        }

        return ret;
    }

    /**
     * English base texts; each language subclass overrides these so that callers of getStrings get
     * localized text through the same methods.
     */
    public String network_airplane() {
        return "Update cannot process on [Airplane Mode].";
    }

    public String network_not_available() {
        return "Update cannot process without network connections.";
    }

    public String network_timeout() {
        return "Update cannot process while the network connection is unstable.";
    }

    public String network_file_not_downloaded() { return "Cannot download the file."; }

    public String network_file_invalid() {
        return "Update files are not found.";
    }

    public String check_update() {
        return "Checking the update list.";
    }

    public String patcher_updating_now() {
        return "Downloading for set up";
    }

    public String fatal_failed_to_connect_to_server() {
        return "Connection to server failed. Downloading file list at least once after initial installing is required. Please check internet connection before running this app again.";
    }

    public String fatal_dlg_title() {
        return "Notice";
    }

    public String notice_dlg_title() {
        return "Notice";
    }

    public String dlg_confirm() {
        return "Ok";
    }

    public String dlg_update() {
        return "Update";
    }

    public String dlg_cancel() {
        return "Cancel";
    }
}
