/*
 * Builds an HttpClientFactory whose socket factory is a NonValidationSslSocketFactory. That socket
 * factory gets a newly created, empty key store of the platform default type and the cipher-suite
 * list passed to the constructor.
 */
package app.http;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import org.apache.http.conn.ssl.SSLSocketFactory;

import util.Logger;

public class NonValidationHttpClientFactory extends HttpClientFactory{

    /**
     * @param cipherSuites 暗号強度レベルリスト
     */
    public NonValidationHttpClientFactory( List<String> cipherSuites ){
        super( cipherSuites );
    }

    @Override
    protected SSLSocketFactory createSocketFactory() throws KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException{

        // If the key store cannot be created or loaded, loadEmptyKeyStore logs the error and
        // returns null, and that null is handed on as the trust store.
        KeyStore keyStore = loadEmptyKeyStore();
        NonValidationSslSocketFactory sf = new NonValidationSslSocketFactory(keyStore,getCipherSuites());
        return sf;
    }

    protected KeyStore loadEmptyKeyStore(){
        KeyStore keyStore = null;
        //インスタンス生成
        try{
            // Loading with a null stream and a null password initialises the store as empty, which
            // KeyStore requires before it can be used.
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            //初期化
            keyStore.load(null, null);
        }catch (Exception e){
            Logger.e("NonValidationHttpClientFactory", "Failed to get keystore or initialize keystore. ", e);
            return null;
        }
        return keyStore;
    }
}
