package com.peldatia.android.bandsdk.network;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Adds no rule of its own: a host passes exactly when the platform default verifier accepts it.
 */
final class BandHostnameVerifier implements HostnameVerifier {

    BandHostnameVerifier(BandApiRest rest) {}

    @Override
    public final boolean verify(String hostname, SSLSession sslSession) {
        // The platform's own check: the name must be one the server's certificate carries.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
    }
    
}
