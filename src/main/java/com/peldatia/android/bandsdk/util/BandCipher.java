package com.peldatia.android.bandsdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Token storage encryption in Java, in place of the missing native library "bandcipher": AES-GCM
 * keyed by SHA-256 of the client secret and the issue time. Callers pass (clientSecret,
 * issuedAt, ...); failures give "".
 */
public class BandCipher {

    private static Cipher cipher(int mode, String clientSecret, String issuedAt, byte[] iv) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest((clientSecret + ":" + issuedAt).getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return c;
    }

    /**
     * Both tokens in one blob: Base64 of a 12-byte IV followed by the sealed "access\nrefresh".
     */
    public String encryptTokens(String clientSecret, String issuedAt, String accessToken, String refreshToken) {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, clientSecret, issuedAt, iv)
                    .doFinal((accessToken + "\n" + refreshToken).getBytes(StandardCharsets.UTF_8));
            byte[] blob = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, blob, 0, iv.length);
            System.arraycopy(sealed, 0, blob, iv.length, sealed.length);
            return Base64.encodeToString(blob, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns Base64 of one token of the blob (part 0 access, 1 refresh), which the wrappers below
     * decode; a wrong secret or issue time gives "".
     */
    private static String decryptPart(String clientSecret, String issuedAt, String blob, int part) {
        try {
            byte[] bytes = Base64.decode(blob, Base64.NO_WRAP);
            byte[] iv = new byte[12];
            System.arraycopy(bytes, 0, iv, 0, iv.length);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, clientSecret, issuedAt, iv).doFinal(bytes, iv.length, bytes.length - iv.length);
            String token = new String(plain, StandardCharsets.UTF_8).split("\n", 2)[part];
            return Base64.encodeToString(token.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    protected String decryptAccessToken(String clientSecret, String issuedAt, String blob) {
        return decryptPart(clientSecret, issuedAt, blob, 0);
    }

    protected String decryptRefreshToken(String clientSecret, String issuedAt, String blob) {
        return decryptPart(clientSecret, issuedAt, blob, 1);
    }

    /**
     * Base64 of HMAC-SHA256 over token and machineId, keyed by secretKey.
     */
    protected String createSignature(String token, String machineId, String secretKey) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal((token + machineId).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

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

    public String decryptAccessToken(final String clientSecret, final long issuedAt, final String encryptedTokens) {
        try {
            // The inner result is Base64-decoded and then turned into a String with the
            // platform's default charset; issuedAt is passed in decimal string form.
            String token = new String(Base64.decode(decryptAccessToken(clientSecret, "" + issuedAt, encryptedTokens), Base64.DEFAULT));
            if (!token.isEmpty()) {
                return token;
            } else {
                return null;
            }
        } catch (Exception ignore) {
        }

        return null;
    }

    public String decryptRefreshToken(final String clientSecret, final long issuedAt, final String encryptedTokens) {
        try {
            String token = new String(Base64.decode(decryptRefreshToken(clientSecret, "" + issuedAt, encryptedTokens),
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
