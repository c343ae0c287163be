/*
 * Exposes a native routine named decode from the ssxxtea library, loaded when the class
 * initializes, and a one-argument form that passes the four DefaultKey words.
 */
package kr.co.sysavan.sspatcher.cipher;

public class SSXXTea {
    static {
        // Runs once on first use of the class; if the library cannot be found, this throws and the
        // class cannot be used.
        System.loadLibrary("ssxxtea");
    }

    public static native int decode (byte buf[], int key0, int key1, int key2, int key3);

    final static public int[] DefaultKey = {0x00000000, 0x00000000, 0x00000000, 0x00000000};

    /**
     * Fills in all four key words from DefaultKey and returns the native call's int result
     * unchanged.
     */
    public static int decode ( byte buf[] ) {
        return decode(buf, DefaultKey[0], DefaultKey[1], DefaultKey[2], DefaultKey[3]);
    }
}
