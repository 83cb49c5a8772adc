/*
 * Gives HttpClientFactory a TlsSocketFactory built from getKeyStore and the additional cipher
 * suites passed to the constructor, or null when the no-argument constructor is used. getKeyStore
 * returns null here, and a subclass can override it to supply its own trust store.
 */
package app.http;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class DefaultSocketFactoryProvider extends HttpClientFactory {
    public DefaultSocketFactoryProvider() {
        this(null);
    }

    public DefaultSocketFactoryProvider(List<String> additionalCipherSuites) {
        super(additionalCipherSuites);
    }

    @Override
    protected SSLSocketFactory createSocketFactory() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        return new TlsSocketFactory(getKeyStore(), getAdditionalCipherSuites());
    }

    protected KeyStore getKeyStore() {
        return null;
    }
}
