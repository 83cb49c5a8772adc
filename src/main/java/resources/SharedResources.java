/*
 * Returns the custom HTTPS cipher-suite string id by calling defvalHttpsCipherSuites on
 * ImsTypeHolder.mediaStats anew on every call.
 */
package resources;

import com.altaria.android.ims.call.ImsTypeHolder;

/** String ids shared by the TLS admin screens, read from the provider groups in ImsTypeHolder. */
public final class SharedResources {

    public static final class Strings {
        public static int customCipherSuites() { return ImsTypeHolder.mediaStats.defvalHttpsCipherSuites(); }
    }
}
