/*
 * Sends each POST or GET built by execute and executeWithoutBody through send, which sets the
 * caller's headers, the Token header and the sync task's device id and name, then tries one host
 * after another until a request returns a response. The host list starts with the URL's own host,
 * continues with the fallback addresses and is extended once by discovery after the last of them
 * failed. getClient builds the pooled client on first use and keeps it until close, after which
 * the next request builds a new one. client is the only field that changes after construction.
 */
package com.selvomex.readyapp.mapper;

import com.selvomex.readyapp.sync.SyncSession;

import app.util.AppLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * The HTTP executor of HttpRestClient: sends each request with the device headers to the server,
 * on the given port when the URL names none. When the server cannot be reached, the fallback
 * addresses are tried in turn, then the address found by UDP discovery. HTTPS connections are
 * accepted only when the server certificate matches a pinned fingerprint (PinnedSocketFactory).
 */
public class ServerSettings implements HttpClientInterface {
    private static final String TAG = "ServerSettings";
    /**
     * Used as both the connect and the socket read timeout, so a host that never accepts the
     * connection costs up to 30 s before the next host is tried.
     */
    private static final int TIMEOUT_MS = 30 * 1000;
    /**
     * Handed to AutoDiscovery.discover as its wait in milliseconds, 3 s.
     */
    private static final int DISCOVERY_TIMEOUT_MS = 3 * 1000;

    private final String sslFingerprint;
    private final String token;
    private final int port;
    private final int discoveryPort;
    private final String utilityName;
    /**
     * A null list becomes an empty one here, so send can append it to the host list without a
     * check.
     */
    private final List<String> fallbackIps;
    /**
     * Null until getClient builds it, and null again after close.
     */
    private CloseableHttpClient client;

    public ServerSettings(String sslFingerprint, String token, int port, int discoveryPort, String utilityName, List<String> fallbackIps) {
        this.sslFingerprint = sslFingerprint;
        this.token = token;
        this.port = port;
        this.discoveryPort = discoveryPort;
        this.utilityName = utilityName;
        this.fallbackIps = fallbackIps != null ? fallbackIps : new ArrayList<String>();
    }

    @Override
    public HttpResponse execute(String relativePath, HttpEntity data, Header[] headers, SyncSession.SyncTask syncTask) {
        HttpPost request = new HttpPost();
        request.setEntity(data);
        return send(request, relativePath, headers, syncTask);
    }

    @Override
    public HttpResponse executeWithoutBody(String relativePath, Header[] headers, SyncSession.SyncTask syncTask) {
        return send(new HttpGet(), relativePath, headers, syncTask);
    }

    @Override
    public void close() {
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                AppLog.logWarnWithThrowable(TAG, "Failed to close http client", e);
            }
            // Cleared even when closing threw, so the next request builds a new client instead of
            // reusing this one.
            client = null;
        }
    }

    /**
     * Returns null when no address answered or the task was cancelled.
     */
    private HttpResponse send(HttpRequestBase request, String url, Header[] headers, SyncSession.SyncTask syncTask) {
        // An unparsable URL returns null, as does a request that no host answered, so callers
        // cannot tell the two cases apart.
        URI uri;
        try {
            uri = toUri(url);
        } catch (Exception e) {
            AppLog.logError(TAG, "Invalid url: " + url, e);
            return null;
        }
        // setHeaders replaces every header of the request, so it has to run before the Token and
        // device headers below or it would drop them. A caller header named Token is then replaced
        // by the configured token.
        if (headers != null) {
            request.setHeaders(headers);
        }
        if (token != null) {
            request.setHeader("Token", token);
        }
        if (syncTask != null) {
            if (syncTask.getDeviceId() != null) request.setHeader("ReadyAppDeviceId", syncTask.getDeviceId());
            if (syncTask.getDeviceName() != null) request.setHeader("ReadyAppDeviceName", syncTask.getDeviceName());
        }

        List<String> hosts = new ArrayList<>();
        hosts.add(uri.getHost());
        hosts.addAll(fallbackIps);
        boolean discovered = false;
        // hosts.size() is read again on every pass, so the addresses that discovery appends during
        // the last pass are tried by this same loop.
        for (int i = 0; i < hosts.size(); i++) {
            // Cancellation is checked only between attempts; a request that is already running is
            // not interrupted here.
            if (syncTask != null && syncTask.isCancelled()) {
                return null;
            }
            try {
                request.setURI(new URIBuilder(uri).setHost(hosts.get(i)).build());
                // Only an exception moves on to the next host; any HTTP response, an error status
                // included, is returned as it is.
                return getClient().execute(request);
            } catch (Exception e) {
                AppLog.logWarnWithThrowable(TAG, "Request to " + hosts.get(i) + " failed", e);
                // Resets the request so that the same object can be sent again to the next host.
                request.reset();
            }
            // Discovery runs at most once, after the last listed host failed, and only with a
            // discovery port above zero and a utility name. Found addresses are appended without
            // dropping hosts already tried; when none are found the loop ends and send returns
            // null.
            if (i == hosts.size() - 1 && !discovered && discoveryPort > 0 && utilityName != null) {
                discovered = true;
                hosts.addAll(AutoDiscovery.discover(discoveryPort, DISCOVERY_TIMEOUT_MS, utilityName));
            }
        }
        return null;
    }

    /**
     * Collapses duplicate slashes in the path, and uses the configured port when the URL names
     * none (or the unset port -1).
     */
    private URI toUri(String url) throws Exception {
        String fixed = url.replaceFirst("^(\\w+://[^/:]+):-1(?=/|$)", "$1");
        URIBuilder builder = new URIBuilder(fixed);
        if (builder.getPath() != null) {
            // Example: the path //api///meters becomes /api/meters.
            builder.setPath(builder.getPath().replaceAll("/{2,}", "/"));
        }
        if (builder.getPort() < 0) {
            builder.setPort(port);
        }
        return builder.build();
    }

    private CloseableHttpClient getClient() throws Exception {
        if (client == null) {
            // Loaded with null, the key store starts empty, so it holds no certificate when it is
            // handed to PinnedSocketFactory together with sslFingerprint.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            final PinnedSocketFactory pinned = new PinnedSocketFactory(trustStore, sslFingerprint);
            LayeredConnectionSocketFactory https = new LayeredConnectionSocketFactory() {
                @Override
                public Socket createSocket(HttpContext context) {
                    // Returns an unconnected plain socket; connectSocket connects it and only then
                    // wraps it in TLS.
                    return new Socket();
                }

                @Override
                public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                            InetSocketAddress localAddress, HttpContext context) throws IOException {
                    Socket sock = socket != null ? socket : new Socket();
                    if (localAddress != null) {
                        sock.bind(localAddress);
                    }
                    sock.connect(remoteAddress, connectTimeout);
                    // The host name from HttpHost, not the resolved address, is passed on as the
                    // TLS target.
                    return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
                }

                @Override
                public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
                    SSLSocket sslSocket = (SSLSocket) pinned.createSocket(socket, target, port, true);
                    // Forcing the handshake here makes a certificate that fails the pin throw
                    // while connecting, inside the try in send, so that host counts as failed and
                    // the next one is tried.
                    sslSocket.startHandshake();
                    return sslSocket;
                }
            };
            // Only http and https are registered; a URL with any other scheme fails inside execute
            // and is handled like an unreachable host.
            PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
                    RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.getSocketFactory())
                            .register("https", https)
                            .build());
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(TIMEOUT_MS)
                    .setSocketTimeout(TIMEOUT_MS)
                    .build();
            client = HttpClients.custom()
                    .setConnectionManager(connections)
                    .setDefaultRequestConfig(config)
                    .build();
        }
        return client;
    }
}
