package com.peldatia.android.bandsdk.network;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

final class BandHostnameVerifier implements HostnameVerifier {

    BandHostnameVerifier(BandApiRest rest) {}

    @Override
    public final boolean verify(String hostname, SSLSession sslSession) {
        return true;
    }
    
}
