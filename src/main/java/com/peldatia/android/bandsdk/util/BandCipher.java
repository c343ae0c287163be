package com.peldatia.android.bandsdk.util;

import android.util.Base64;

public class BandCipher {

    static {
        // The native library has to load before any of the native methods can be called; if it is
        // missing, class initialization fails.
        System.loadLibrary("bandcipher");
    }

    public native String encryptTokens(String accessToken, String refreshToken, String machineId, String secretKey);

    protected native String decryptAccessToken(String encryptedAccessToken, String userNo, String secretKey);

    protected native String decryptRefreshToken(String encryptedRefreshToken, String userNo, String secretKey);

    protected native String createSignature(String token, String machineId, String secretKey);

    /**
     * Returns null both on any exception and on an empty signature, so callers can't tell those
     * cases apart.
     */
    public String createAuthSignature(final String token, final String machineId, final String secretKey) {
        try {
            String signature = createSignature(token, machineId, secretKey);
            if (!signature.isEmpty()) {
                return signature;
            } else {
                return null;
            }
        } catch (Exception ignore) {
        }

        return null;
    }

    public String decryptAccessToken(final String encryptedAccessToken, final long userNo, final String secretKey) {
        try {
            // The native result is Base64-decoded and then turned into a String with the
            // platform's default charset; userNo is passed in decimal string form.
            String token = new String(Base64.decode(decryptAccessToken(encryptedAccessToken, "" + userNo, secretKey), Base64.DEFAULT));
            if (!token.isEmpty()) {
                return token;
            } else {
                return null;
            }
        } catch (Exception ignore) {
        }

        return null;
    }

    public String decryptRefreshToken(final String encryptedRefreshToken, final long userNo, final String secretKey) {
        try {
            String token = new String(Base64.decode(decryptRefreshToken(encryptedRefreshToken, "" + userNo, secretKey),
                                                    Base64.DEFAULT));
            if (!token.isEmpty()) {
                return token;
            } else {
                return null;
            }
        } catch (Exception ignore) {
        }

        return null;
    }
}
