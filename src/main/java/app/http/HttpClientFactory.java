/*
 * Subclasses supply createSocketFactory. create registers its result for https on port 443 and the
 * plain factory for http on port 80. It then builds a DefaultHttpClient over a
 * ThreadSafeClientConnManager, and both share one BasicHttpParams. Each call builds a new client
 * and a new connection manager. createClient is a plain alias of create.
 */
package app.http;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

import util.Logger;

/**
 * Builds an HttpClient whose https scheme uses the SSL socket factory a subclass supplies
 * (with the given additional cipher suites); http uses the plain socket factory.
 */
public abstract class HttpClientFactory {
    private static final String TAG = "HttpClientFactory";
    private final List<String> cipherSuites;

    protected HttpClientFactory(List<String> cipherSuites) {
        this.cipherSuites = cipherSuites;
    }

    /**
     * Both getters return the list reference the constructor received; this class neither filters
     * it nor copies it.
     */
    protected List<String> getAdditionalCipherSuites() {
        return cipherSuites;
    }

    protected List<String> getCipherSuites() {
        return cipherSuites;
    }

    protected abstract SSLSocketFactory createSocketFactory() throws KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException;

    /**
     * A client over a thread-safe connection manager. If the SSL factory can't be made, https
     * falls back to the platform's default SSL socket factory.
     */
    public HttpClient create() {
        SSLSocketFactory sslFactory;
        try {
            sslFactory = createSocketFactory();
        } catch (Exception e) {
            Logger.e(TAG, "Failed to create the SSL socket factory.", e);
            sslFactory = SSLSocketFactory.getSocketFactory();
        }
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sslFactory, 443));
        HttpParams params = new BasicHttpParams();
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
    }

    public HttpClient createClient() {
        return create();
    }
}
