/*
 * Builds its sockets from the platform's default HTTPS SSL socket factory rather than the
 * inherited one, and applies the configured cipher-suite order to each socket before returning it.
 * Sockets layered over an existing connection are also checked against the expected host name.
 */
package app.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

public class TlsSocketFactory extends CipherSuiteSocketFactory {
    @Override
    public Socket createSocket() throws IOException {
        Socket socket = HttpsURLConnection.getDefaultSSLSocketFactory().createSocket();
        enableCipherSuites(socket);
        return socket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        Socket layered = HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, host, port, autoClose);
        enableCipherSuites(layered);
        // The cast requires the default factory to return an SSLSocket. The host check comes after
        // the suites are set, and a mismatch throws, so the socket is never returned.
        getHostnameVerifier().verify(host, (SSLSocket) layered);
        return layered;
    }

    public TlsSocketFactory(KeyStore truststore, List<String> list) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super(truststore, list);
    }
}
