/*
 * Creates HTTPS connections to a remote endpoint whose sockets come from TlsSocketFactory.
 */
package com.raltatia;

import androidx.annotation.NonNull;

import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

public final class SslHttpUrlConnection extends HttpUrlConnectionProvider {
    public SslHttpUrlConnection(@NonNull RemoteEndpoint remoteEndPoint) {
        super(remoteEndPoint);
    }

    @Override
    public final HttpURLConnection createConnection() {
        // The cast needs the base class to return an HTTPS connection, since a plain HTTP one
        // would throw ClassCastException; if the factory cannot be built, the connection keeps its
        // default socket factory.
        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) super.createConnection();
        try {
            httpsURLConnection.setSSLSocketFactory(new TlsSocketFactory());
        } catch (KeyManagementException ignored) {
        } catch (NoSuchAlgorithmException ignored) {
        }
        return httpsURLConnection;
    }
}
