/*
 * Looks up the key store path and password in system properties on every call. Changing either
 * property therefore takes effect on the next call, with no caching.
 */
package net.dravelix;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The JKS key store of the TLS acceptor: the file and password named by the standard JSSE
 * properties javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword.
 */
public final class KeyStoreResource {

	private KeyStoreResource() {
	}

	public static InputStream openKeyStream() throws IOException {
		String path = System.getProperty("javax.net.ssl.keyStore");
		if (path == null) {
			// An unset path fails here with IOException, so openKeyStream never returns null.
			throw new IOException("No key store (javax.net.ssl.keyStore)");
		}
		return new FileInputStream(path);
	}

	public static char[] getPassword() {
		String password = System.getProperty("javax.net.ssl.keyStorePassword");
		// An unset property gives null, not an empty array.
		return password == null ? null : password.toCharArray();
	}
}
