/*
 * Builds URL query strings by appending encoded field=value pairs, and formats strings without
 * throwing.
 */
package com.peldatia.android.bandsdk.util;

import java.net.URLEncoder;

public class BandStringUtils {

    public final static StringBuffer addParam(StringBuffer sb, String field, Object param) {
        return addParam(sb, field, param, false);
    }

    public final static StringBuffer addParam(StringBuffer sb, String field, Object param, boolean isAlwaysAppend) {

        try {

            // Adds & only when the buffer is non-empty and does not already end in ? or &. Each
            // pair is written with a trailing &, e.g. "a=1&" plus (b, "x y") gives "a=1&b=x+y&".
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '?' && sb.charAt(sb.length() - 1) != '&') sb.append("&");

            if (isAlwaysAppend) {

                // With isAlwaysAppend, a null or empty value still writes "field=&"; otherwise
                // such pairs are skipped.
                String strParam = param != null ? param.toString() : "";
                sb.append(field + "=").append(URLEncoder.encode(strParam, "UTF-8")).append("&");

            } else if (param != null) {

                String strParam = param.toString();

                if (strParam.length() > 0) {
                    sb.append(field + "=").append(URLEncoder.encode(strParam, "UTF-8")).append("&");
                }
            }

        } catch (Exception ignore) {
        }

        return sb;
    }

    public final static String format(String format, Object... args) {

        try {
            // On a bad pattern or an argument mismatch, the unformatted pattern is returned.
            format = String.format(format, args);
        } catch (Exception ignore) {
        }

        return format;
    }
}
