/*
 * Creates SSL sockets from its own TLS SSLContext, not from the key store handed to the parent
 * constructor. It applies the inherited enableCipherSuites to every socket and checks the host
 * name on layered sockets. Both createSocket methods dereference sslContext, so the constructor
 * must finish before either runs.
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

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

public class NonValidationSslSocketFactory extends CipherSuiteSocketFactory {

    private SSLContext sslContext = null;

    /**
     * Socket Connection を初期化するメソッド。
     *
     * @return SSLSocket
     * @throws IOException
     */
    @Override
    public Socket createSocket() throws IOException {
        Socket socket = sslContext.getSocketFactory().createSocket();
        enableCipherSuites(socket);
        return socket;
    }

    /**
     * Socket Connection を初期化するメソッド。
     *
     * @return SSLSocket
     * @throws IOException
     */
    @Override
    public Socket createSocket(final Socket socket, final String host, final int port,
                               final boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket. Cipher suites are enabled before the host
        // name is checked against the server certificate. If the host name does not match, verify
        // throws and no socket is returned.
        Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port,
                autoClose);

        enableCipherSuites(sslSocket);

        // HostnameVerifier:ホスト名の検証
        getHostnameVerifier().verify(host, (SSLSocket) sslSocket);

        return sslSocket;
    }

    /**
     * @param truststore truststore
     * @param cipherSuites 暗号強度
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws KeyManagementException KeyManagementException
     * @throws KeyStoreException KeyStoreException
     * @throws UnrecoverableKeyException UnrecoverableKeyException
     */
    public NonValidationSslSocketFactory(KeyStore truststore, List<String> cipherSuites )
            throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException {
        super(truststore,cipherSuites);

        setHostnameVerifier(new BrowserCompatHostnameVerifier());

        // Passing nulls to init makes the context use the platform's default key managers, trust
        // managers and random source, so the truststore argument does not feed this context.
        sslContext = SSLContext.getInstance("TLS");
        initSslContext(sslContext);
    }

    private void initSslContext(SSLContext context) throws KeyManagementException{
        context.init(null, null, null);
    }
}
