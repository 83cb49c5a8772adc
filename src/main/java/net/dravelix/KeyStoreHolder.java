/*
 * Android-side front for the key store: both static methods pass straight to KeyStoreResource, so
 * both platforms read the same system properties at call time.
 */
package net.dravelix;

import java.io.IOException;
import java.io.InputStream;

/**
 * The BKS key store of the TLS acceptor on Android; it is found the same way as
 * KeyStoreResource's, through javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword.
 */
public final class KeyStoreHolder {

	/**
	 * Private constructor: the class is used only through its static methods.
	 */
	private KeyStoreHolder() {
	}

	public static InputStream openKeyStore() throws IOException {
		return KeyStoreResource.openKeyStream();
	}

	public static char[] getPassword() {
		return KeyStoreResource.getPassword();
	}
}
