/*
 * Wraps the platform's default X509 trust manager, built from the given key store, and hands
 * client checks, server checks and the accepted-issuer list to it.
 */
package com.zenlavan.utils;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class EasyX509TrustManager implements X509TrustManager {
    private X509TrustManager standardTrustManager  = null;

    public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {

        // Passing a null keystore to init makes the factory use the system default trust store.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

        factory.init(keystore);
        TrustManager[] trustmanagers = factory.getTrustManagers();

        if (trustmanagers.length == 0){
            throw new NoSuchAlgorithmException("No trust manager found");
        }

        // Only the first manager is kept, and the cast requires the default algorithm to yield an
        // X509TrustManager.
        this.standardTrustManager = (X509TrustManager) trustmanagers[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        standardTrustManager.checkClientTrusted(x509Certificates,s);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        // The validity-only branch needs a null delegate; otherwise the chain and auth type go to
        // the wrapped manager, which throws CertificateException on rejection.
        if (x509Certificates != null && x509Certificates.length == 1 && standardTrustManager == null){
            x509Certificates[0].checkValidity();
        }else {
            standardTrustManager.checkServerTrusted(x509Certificates,s);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return standardTrustManager.getAcceptedIssuers();
    }
}
