/*
 * Builds a static AES key, an IV and a second key from strings through Crypto, and passes setting
 * values through Crypto with the AES key and IV. Until both setSecretKey and setIvParameter have
 * succeeded, encrypt and decrypt return their input unchanged, so the setters must run first.
 */
package util;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import app.util2.Crypto;

public class SecureSettingsUtils {

    private static SecretKey secretKey = null;
    private static IvParameterSpec ivParameter = null;
    private static SecretKey fallbackKey = null;

    /**
     * Null or empty input gives "". A Crypto exception is logged and gives null, not the input.
     */
    public static String encrypt(String value) {
        if (value == null || "".equals(value)) return "";
        String encrypted = null;
        if (secretKey != null && ivParameter != null) {
            try {
                encrypted = Crypto.decryptAesToString(value, secretKey, ivParameter);
            } catch (Exception e) {
                Logger.error("SecureSettingsUtils", e.toString());
                e.printStackTrace();
            }
        } else {
            encrypted = value;
        }
        return encrypted;
    }

    /**
     * Same rules as encrypt: "" for null or empty input, the input itself without key and IV, and
     * null after an exception.
     */
    public static String decrypt(String value) {
        if (value == null || "".equals(value)) return "";
        String decrypted = null;
        if (secretKey != null && ivParameter != null) {
            try {
                decrypted = Crypto.encryptAesToString(value, secretKey, ivParameter);
            } catch (Exception e) {
                Logger.error("SecureSettingsUtils", e.toString());
                e.printStackTrace();
            }
        } else {
            decrypted = value;
        }
        return decrypted;
    }

    /**
     * A failure, including a null value, is only logged and leaves the previous key in place.
     */
    public static void setSecretKey(String value) {
        try {
            secretKey = Crypto.aesKeyFromBytes(value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.errorWithCause("SecureSettingsUtils", "failed to generate secret key.", e);
        }
    }

    /**
     * A failure, including a null value, is only logged and leaves the previous IV in place.
     */
    public static void setIvParameter(String value) {
        try {
            ivParameter = Crypto.ivFromBytes(value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.errorWithCause("SecureSettingsUtils", "failed to get IV.", e);
        }
    }

    /**
     * Uses the platform default charset where the other setters use UTF-8; a failure is logged and
     * leaves the field unchanged.
     */
    public static void setFallbackKey(String value) {
        try {
            fallbackKey = Crypto.desKeyFromBytes(value.getBytes());
        } catch (Exception e) {
            Logger.errorWithCause("SecureSettingsUtils", "failed to generate secret key.", e);
        }
    }
}
