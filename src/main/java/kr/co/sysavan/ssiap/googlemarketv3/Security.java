package kr.co.sysavan.ssiap.googlemarketv3;

import android.text.TextUtils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import kr.co.sysavan.ssiap.googlemarket.Base64;
import kr.co.sysavan.sspatcher.SSLog;

/**
 * Checks that purchase data was signed by the billing service: a SHA1withRSA signature over the
 * purchase JSON, verified with the app's Base64 X.509 public key
 * (StoreConfig.GoogleVendorPublicKey). Anything that can't be checked fails.
 */
public class Security {
	private static final String TAG = "IABUtil/Security";

	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// A null or empty key, data or signature fails at once, before any key parsing.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
			SSLog.e(TAG, "Purchase verification failed: missing data.");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature is over these UTF-8 bytes. Encoding the text any other way would fail
			// verification.
			sig.update(signedData.getBytes("UTF-8"));
			if (!sig.verify(Base64.decode(signature))) {
				SSLog.e(TAG, "Signature verification failed.");
				return false;
			}
			return true;
		} catch (Exception e) {
			SSLog.e(TAG, "Purchase verification failed: " + e);
			return false;
		}
	}
}
