/*
 * Builds TLS settings for an OkHttpClient from the platform defaults. getSslParams creates a trust
 * manager from the system key store and an SSLContext around it, returning the socket factory
 * together with that trust manager, since OkHttp's sslSocketFactory setter takes both.
 * hostnameVerifier exposes OkHttp's own verifier.
 */
package com.elrevex.enterprisehouse100.http.okgo.https;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * HTTPS 配置：使用系统信任的证书和标准的主机名校验
 */
public class SslConfig {
    public static final HostnameVerifier hostnameVerifier = OkHostnameVerifier.INSTANCE;

    public static class SslParams {
        public SSLSocketFactory sslSocketFactory;
        public X509TrustManager trustManager;
    }

    public static SslParams getSslParams() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            factory.init((KeyStore) null);
            // The first trust manager is cast to X509TrustManager; standard providers return just
            // this one.
            X509TrustManager trustManager = (X509TrustManager) factory.getTrustManagers()[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is presented; a null SecureRandom uses
            // the default source.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            SslParams params = new SslParams();
            params.trustManager = trustManager;
            params.sslSocketFactory = sslContext.getSocketFactory();
            return params;
        } catch (GeneralSecurityException e) {
            // Checked setup failures are rethrown unchecked, so callers need no try block and a
            // failure surfaces as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
