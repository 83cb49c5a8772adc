/*
 * Builds a JCE AES/ECB/NoPadding cipher in setKey and runs it in encrypt. Both methods share the
 * one Cipher field and are synchronized, so a key change never lands midway through an encryption.
 */
package aka;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The block cipher of Milenage (3GPP TS 35.206): AES-128 on one 16-byte block, keyed by setKey.
 */
public class AesCipher {

	private Cipher cipher;

	public synchronized void setKey(byte[] key) {
		try {
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			// A key that is not 16, 24 or 32 bytes fails here and surfaces as
			// IllegalStateException.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES not available", e);
		}
	}

	public synchronized byte[] encrypt(byte[] block) {
		if (cipher == null) {
			throw new IllegalStateException("no key set");
		}
		try {
			// Only bytes 0 to 15 are encrypted, and any further bytes are ignored.
			return cipher.doFinal(block, 0, 16);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
