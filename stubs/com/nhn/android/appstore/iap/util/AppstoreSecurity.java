package com.nhn.android.appstore.iap.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Stand-in for the N store SDK's signature check (see NIAPActivity): SHA1withRSA over the data,
 * with the Base64 X.509 public key and Base64 signature. Anything that does not verify is false.
 */
public class AppstoreSecurity {
	public static boolean verify(String base64PublicKey, String data, String base64Signature) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(data.getBytes("UTF-8"));
			return sig.verify(Base64.decode(base64Signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
