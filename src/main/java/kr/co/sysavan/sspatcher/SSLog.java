package kr.co.sysavan.sspatcher;

import android.util.Log;

/**
 * Log wrapper for the sysavan libraries. Debug and verbose lines are written only when DEBUG is on.
 */
public class SSLog {
    /**
     * Public and mutable, so it can be switched at run time. Info, warnings and errors are logged
     * regardless.
     */
    public static boolean DEBUG = false;

    /**
     * String.valueOf logs a null message as "null" instead of passing null to Log.
     */
    public static void d(String tag, String msg){ if(DEBUG){ Log.d(tag, String.valueOf(msg)); } }
    public static void v(String tag, String msg){ if(DEBUG){ Log.v(tag, String.valueOf(msg)); } }
    public static void i(String tag, String msg){ Log.i(tag, String.valueOf(msg)); }
    public static void w(String tag, String msg){ Log.w(tag, String.valueOf(msg)); }
    public static void e(String tag, String msg){ Log.e(tag, String.valueOf(msg)); }
    public static void e(String tag, String msg, Throwable tr){ Log.e(tag, String.valueOf(msg), tr); }
}
