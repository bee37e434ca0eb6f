package com.ibm.cloud.torrotix.sync.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS settings for the HTTP clients: trusts the JVM's trust store, or the one named by
 * javax.net.ssl.trustStore when that is set.
 */
public class SslHelperObject {

    private final X509TrustManager trustManager;

    private final SSLSocketFactory sslSocketFactory;

    public SslHelperObject() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory load the default trust store.
            factory.init((KeyStore) null);
            X509TrustManager x509 = null;
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    x509 = (X509TrustManager) manager;
                }
            }
            if (x509 == null) {
                throw new GeneralSecurityException("No X509 trust manager");
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { x509 }, null);
            trustManager = x509;
            sslSocketFactory = context.getSocketFactory();
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not set up TLS", e);
        }
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }
}
