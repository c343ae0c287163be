/*
 * Wraps the platform log with a per-class tag. Every message is dropped unless the SDK manager
 * singleton exists and reports itself loggable. That check runs on each call, so a change to the
 * setting takes effect at once. Printf-style arguments are formatted only when present, and a
 * failed format logs the raw pattern.
 */
package com.peldatia.android.bandsdk.util;

import android.util.Log;

import com.peldatia.android.bandsdk.BandManager;

public class BandLogger {

    private String tag;

    private static boolean isLoggingEnabled() {
        // A missing manager instance counts as logging disabled, so anything logged before the
        // manager exists is silently dropped.
        return BandManager.getInstance() == null ? false : BandManager.getInstance().isLoggable();
    }

    public static BandLogger getLogger(final Class clazz) {
        // Tag example: a class named Foo gets the tag "[BAND-SDK]Foo".
        return getLogger("[BAND-SDK]" + clazz.getSimpleName());
    }

    public static BandLogger getLogger(final String tag) {
        BandLogger logger = new BandLogger();
        logger.setTag(tag);
        return logger;
    }

    public void d(final String format, final Object... args) {
        if (isLoggingEnabled()) {
            // Formatting is skipped when there are no args, so a lone message containing % is
            // logged as written.
            String message = args != null && args.length > 0 ? BandStringUtils.format(format, args) : format;
            Log.d(tag, message);
        }
    }

    public void e(String message) {

        if (isLoggingEnabled()) {
            Log.e(tag, message);
        }
    }

    public void e(String message, Throwable e) {

        if (isLoggingEnabled()) {
            Log.e(tag, message, e);
        }
    }

    public void e(String format, Object... args) {

        if (isLoggingEnabled()) {
            String message = args != null && args.length > 0 ? BandStringUtils.format(format, args) : format;
            Log.e(tag, message);
        }
    }

    public void e(Throwable e) {

        if (isLoggingEnabled()) {
            // The throwable's toString becomes the message, and the stack trace is attached.
            Log.e(tag, e.toString(), e);
        }
    }

    public String getTag() {

        return tag;
    }

    public void i(final String format, final Object... args) {
        if (isLoggingEnabled()) {
            String message = args != null && args.length > 0 ? BandStringUtils.format(format, args) : format;
            Log.i(tag, message);
        }
    }

    public void setTag(final String tag) {
        this.tag = tag;
    }

    public void w(final String format, final Object... args) {
        if (isLoggingEnabled()) {
            String message = args != null && args.length > 0 ? BandStringUtils.format(format, args) : format;
            Log.w(tag, message);
        }
    }
}
