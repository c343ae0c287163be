package com.peldatia.android.bandsdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of UTF-8 text; with lineBreaks false the result is one line, as an HTTP header needs.
 */
public class Base64Utility {
    private final int flags;

    public Base64Utility(boolean lineBreaks) {
        // DEFAULT breaks lines every 76 characters and ends with a newline; NO_WRAP keeps
        // everything on one line.
        flags = lineBreaks ? Base64.DEFAULT : Base64.NO_WRAP;
    }

    public String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), flags);
    }
}
