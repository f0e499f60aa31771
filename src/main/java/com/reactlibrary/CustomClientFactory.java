/*
 * Builds the OkHttpClient that React Native's network module uses. With trustAllCertificates false
 * it is a default client. With it true, a TLS context is set up with a trust manager whose checks
 * throw nothing and which lists no issuers, and every hostname is accepted.
 */
package com.reactlibrary;

import com.facebook.react.modules.network.OkHttpClientFactory;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Makes React Native's HTTP client. With trustAllCertificates it accepts the self-signed
 * certificates that local devices (terminals, printers) present.
 */
public class CustomClientFactory implements OkHttpClientFactory {

    /**
     * Fixed at construction, so every client this factory builds has the same TLS setup.
     */
    private final boolean trustAllCertificates;

    public CustomClientFactory(boolean trustAllCertificates) {
        this.trustAllCertificates = trustAllCertificates;
    }

    @Override
    public OkHttpClient createNewNetworkModuleClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (trustAllCertificates) {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
                builder.sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                        .hostnameVerifier((hostname, session) -> true);
            } catch (Exception e) {
                // A failure to build the TLS context ends client creation with an unchecked
                // exception instead of falling back to a default client.
                throw new IllegalStateException("Could not set up the TLS context", e);
            }
        }
        return builder.build();
    }
}
