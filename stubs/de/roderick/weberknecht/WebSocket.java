package de.roderick.weberknecht;

import com.selvomex.readyapp.mapper.FingerprintTrustManager;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;

/**
 * Stand-in for the router's WebSocket library (a weberknecht fork): the WebSocket client with
 * weberknecht's API (WebSocket(URI, protocol, headers), setEventHandler, connect, send, close)
 * and its fork's certificate pin setSslFingerprint. It hands on to
 * Java-WebSocket (org.java_websocket). For wss the server certificate is accepted only when its
 * SHA-1 fingerprint is among the pinned ones (FingerprintTrustManager).
 */
public class WebSocket {
    private static final int CONNECT_TIMEOUT_SECONDS = 10;

    private final URI uri;
    private final Map<String, String> headers;
    private String sslFingerprint;
    private WebSocketEventHandler handler;
    private org.java_websocket.client.WebSocketClient client;

    public WebSocket(URI uri, String protocol, Map<String, String> headers) {
        this.uri = uri;
        this.headers = headers;
    }

    /** Sets the pinned certificate fingerprints (comma separated SHA-1 hex). */
    public void setSslFingerprint(String sslFingerprint) {
        this.sslFingerprint = sslFingerprint;
    }

    /** Sets the event handler. */
    public void setEventHandler(WebSocketEventHandler handler) {
        this.handler = handler;
    }

    /** Connects and waits for the handshake. */
    public void connect() throws WebSocketException {
        closeClient();
        client = new org.java_websocket.client.WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                if (current()) handler.onOpen();
            }

            @Override
            public void onMessage(String message) {
                if (current()) handler.onMessage(new WebSocketMessage(message.getBytes(StandardCharsets.UTF_8)));
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                if (current()) handler.onBinaryMessage(new WebSocketMessage(data));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (current()) handler.onClose();
            }

            @Override
            public void onError(Exception ex) {
                if (current()) handler.onError(-1, String.valueOf(ex.getMessage()));
            }

            // Events of a client that was closed or replaced are not handed on.
            private boolean current() {
                return WebSocket.this.client == this && handler != null;
            }

            @Override
            protected void onSetSSLParameters(SSLParameters sslParameters) {
                // The pinned fingerprint is the trust; host names are not checked.
            }
        };
        try {
            if ("wss".equalsIgnoreCase(uri.getScheme())) {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{new FingerprintTrustManager(sslFingerprint)}, null);
                client.setSocketFactory(context.getSocketFactory());
            }
            if (!client.connectBlocking(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new WebSocketException("Could not connect to " + uri, -1, null);
            }
        } catch (WebSocketException e) {
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new WebSocketException("Connect interrupted", -1, e);
        } catch (Exception e) {
            throw new WebSocketException(e.getMessage(), -1, e);
        }
    }

    /** Sends one binary message. */
    public void send(byte[] data) {
        client.send(data);
    }

    /** Closes the connection. */
    public void close() {
        closeClient();
    }

    private void closeClient() {
        org.java_websocket.client.WebSocketClient old = client;
        client = null;
        if (old != null) {
            old.close();
        }
    }
}
