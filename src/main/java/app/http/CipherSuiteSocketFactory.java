/*
 * An SSLSocketFactory over a given trust store that keeps its own copy of a configured
 * cipher-suite list. enableCipherSuites rewrites a socket's enabled suites so that the configured
 * suites the application supports come first, each once, followed by the suites that were already
 * enabled. The logging helpers print only while debug is set.
 */
package app.http;

import com.altaria.android.ims.call.BaseComApplication;

import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

import util.Logger;

public abstract class CipherSuiteSocketFactory extends SSLSocketFactory {
    private static final String TAG = "ComSslSocketFactory";
    private boolean debug = false;
    private List<String> cipherSuites = null;

    public CipherSuiteSocketFactory(KeyStore truststore, List<String> list) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super(truststore);
        // Copying the list means later changes to the caller's list do not affect sockets made
        // afterwards; a null list disables reordering.
        if (list != null) {
            this.cipherSuites = new ArrayList(list);
        } else {
            this.cipherSuites = null;
        }
    }

    private void logCipherSuites(List<String> list) {
        if (this.debug) {
            for (String cipherSuite : list) {
                Logger.debug(TAG, cipherSuite);
            }
        }
    }

    private void logEnabledCipherSuites(List<String> list) {
        if (this.debug) {
            Logger.debug(TAG, "printEnabledCipherSuites");
            logCipherSuites(list);
        }
    }

    // Puts the supported configured suites first, followed by the remaining enabled ones.
    protected void enableCipherSuites(Socket socket) {
        if (isSecure(socket) && (socket instanceof SSLSocket)) {
            List<String> suites = this.cipherSuites;
            // With no configured suites, the socket's enabled suites are left as they are.
            if (suites == null || suites.size() == 0) {
                Logger.warn(TAG, "getAdditionalCipherSuites returns null.");
                return;
            }
            SSLSocket s = (SSLSocket) socket;
            String[] enabled = s.getEnabledCipherSuites();
            ArrayList enabledList = new ArrayList(enabled.length);
            for (String suite : enabled) {
                enabledList.add(suite);
            }
            logEnabledCipherSuites(enabledList);
            ArrayList orderedList = new ArrayList();
            boolean needUpdate = false;
            for (String name : this.cipherSuites) {
                // Each configured name is mapped before the support check, and the mapped name is
                // the one enabled; unsupported names are only logged.
                String mapped = BaseComApplication.mapLegacyCipherSuite(name);
                if (BaseComApplication.isSupportedCipherSuite(mapped)) {
                    orderedList.add(mapped);
                    // Taking the suite out of the enabled list keeps it from appearing twice once
                    // the rest are appended. For example, enabled [A, B, C] with configured [C,
                    // X], where X is unsupported, becomes [C, A, B].
                    if (enabledList.contains(mapped)) {
                        enabledList.remove(mapped);
                    }
                    needUpdate = true;
                } else {
                    Logger.warn(TAG, mapped + " is NOT supported.");
                }
            }
            // If no configured suite was supported, the socket is left untouched.
            if (needUpdate) {
                orderedList.addAll(enabledList);
                s.setEnabledCipherSuites((String[]) orderedList.toArray(new String[0]));
                logEnabledCipherSuites(orderedList);
            }
        }
    }
}
