package kr.co.sysavan;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the seed's bytes as the key (16 or 32 characters), Base64 text out. The same seed and
 * text always give the same result, so an encrypted key can name a preference. Null stays null.
 */
public class SimpleCrypto {
    public static String encrypt(String seed, String cleartext) throws Exception {
        if(cleartext == null){ return null; }
        // ECB takes no IV, which is why the same seed and text repeat the same output.
        byte[] result = cipher(seed, Cipher.ENCRYPT_MODE).doFinal(cleartext.getBytes("UTF-8"));
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public static String decrypt(String seed, String encrypted) throws Exception {
        if(encrypted == null){ return null; }
        // DEFAULT decoding accepts wrapped or unwrapped Base64. A wrong seed usually fails the
        // padding check and throws.
        byte[] result = cipher(seed, Cipher.DECRYPT_MODE).doFinal(Base64.decode(encrypted, Base64.DEFAULT));
        return new String(result, "UTF-8");
    }

    private static Cipher cipher(String seed, int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key length is the seed's UTF-8 byte count, so only 16, 24 or 32 bytes pass init;
        // non-ASCII characters take more than one byte.
        cipher.init(mode, new SecretKeySpec(seed.getBytes("UTF-8"), "AES"));
        return cipher;
    }
}
