/*
 * Turns raw key and IV bytes into JCA key specs, checking AES lengths first, and encrypts or
 * decrypts strings. A new Cipher is made on every call, so no cipher state is shared between
 * callers. AES runs both ways; DES only decrypts.
 */
package app.util2;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher helpers for stored settings: AES/CBC/PKCS5Padding with a key and IV, and the legacy
 * DES/ECB/PKCS5Padding. Cipher text travels as Base64 (no line wrap) of the UTF-8 text.
 */
public final class Crypto {

    /**
     * With PKCS5 padding the output length is the UTF-8 length rounded up to the next 16-byte
     * block, so a 5-byte text gives 16 bytes and a 16-byte text gives 32.
     */
    private static final String AES = "AES/CBC/PKCS5Padding";
    private static final String DES = "DES/ECB/PKCS5Padding";

    private Crypto() {
    }

    /**
     * AES takes a 16, 24 or 32 byte key; any other length throws, and the callers then keep their
     * earlier key.
     */
    public static SecretKey aesKeyFromBytes(byte[] key) throws InvalidKeyException {
        // Checked here so that a 20-byte key fails at once with a clear message rather than at
        // cipher init.
        if (key.length != 16 && key.length != 24 && key.length != 32) {
            throw new InvalidKeyException("AES key must be 16, 24 or 32 bytes, got " + key.length);
        }
        return new SecretKeySpec(key, "AES");
    }

    /**
     * The CBC IV is one AES block, 16 bytes; any other length throws.
     */
    public static IvParameterSpec ivFromBytes(byte[] iv) throws InvalidAlgorithmParameterException {
        if (iv.length != 16) {
            throw new InvalidAlgorithmParameterException("IV must be 16 bytes, got " + iv.length);
        }
        return new IvParameterSpec(iv);
    }

    /**
     * DES key from the first 8 bytes; fewer than 8 throws.
     */
    public static SecretKey desKeyFromBytes(byte[] key) throws GeneralSecurityException {
        // DESKeySpec reads only the first 8 bytes, so any bytes past them do not change the key.
        return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key));
    }

    public static String encryptAesToBase64(String text, SecretKey key, IvParameterSpec iv)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        // NO_WRAP keeps the Base64 on one line, with no newline every 76 characters.
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String encryptAesToString(String text, SecretKey key, IvParameterSpec iv)
            throws GeneralSecurityException {
        return encryptAesToBase64(text, key, iv);
    }

    /**
     * Reverses encryptAesToString. Text that is not Base64 throws IllegalArgumentException.
     */
    public static String decryptAesToString(String base64, SecretKey key, IvParameterSpec iv)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        // Base64.DEFAULT on decode also accepts wrapped input. A wrong key usually fails the
        // padding check and throws BadPaddingException, which is a GeneralSecurityException.
        return new String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    public static String decryptDesToString(String base64, SecretKey key) throws GeneralSecurityException {
        // ECB takes no IV, so init is given the key alone.
        Cipher cipher = Cipher.getInstance(DES);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
