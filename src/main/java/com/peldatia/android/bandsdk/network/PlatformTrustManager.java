/*
 * Hands every X509TrustManager check to the platform's default trust manager, created once per
 * instance when its field initializes, so certificate chains are accepted or rejected just as the
 * system would.
 */
package com.peldatia.android.bandsdk.network;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class PlatformTrustManager implements X509TrustManager {

	// The platform's default trust manager, which every check is handed to
	private final X509TrustManager platform = platformTrustManager();

	private static X509TrustManager platformTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the system's default trusted certificates.
			factory.init((KeyStore) null);
			// The first trust manager is cast to X509TrustManager; any GeneralSecurityException
			// above becomes an IllegalStateException that fails construction.
			return (X509TrustManager) factory.getTrustManagers()[0];
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platform.checkClientTrusted(chain, authType);
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platform.checkServerTrusted(chain, authType);
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return platform.getAcceptedIssuers();
	}

}
