/*
 * Apache HttpClient socket factory whose sockets come from its own TLS context built around a
 * FingerprintTrustManager, not from the parent's truststore-based setup.
 */
package com.selvomex.readyapp.mapper;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class PinnedSocketFactory extends SSLSocketFactory {
    /**
     * SSLContext.getInstance in this initializer may throw NoSuchAlgorithmException, hence the
     * constructor's throws clause.
     */
    private SSLContext sslContext = SSLContext.getInstance("TLS");

    public PinnedSocketFactory(KeyStore truststore, final String fingerprints) throws KeyManagementException,
            NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        // Sockets are created from this context, which trusts only the configured fingerprints.
        final FingerprintTrustManager myTm = new FingerprintTrustManager(fingerprints);
        // Null key managers and SecureRandom let the provider use its defaults.
        sslContext.init(null, new TrustManager[]{myTm}, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket, for example one tunnelled through a proxy.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
