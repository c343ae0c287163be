package kr.co.sysavan.ssiap.googlemarket;

/**
 * Base64 in the standard alphabet, on top of android.util.Base64: encode gives one line with no
 * wrapping.
 */
public class Base64 {
	public static String encode(byte[] source) {
		// NO_WRAP keeps the output on one line; DEFAULT would add a line break every 76
		// characters.
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/** @throws IllegalArgumentException for text that is not Base64 */
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
