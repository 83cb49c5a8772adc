/*
 * Static helpers for app-wide defaults: re-saving several settings through SettingsHandler,
 * checking that account settings exist, and reading boolean flags from string resources. A
 * process-wide AES key and IV, set separately by setSecretKey and setIvParameterSpec, are used by
 * decrypt to turn a string into Base64 AES output through Crypto. Until both are set, decrypt
 * returns its input unchanged. AddCodeManager builds resource names from decrypt's output, so the
 * key and IV must be set before codes are looked up for names to match.
 */
package app.connectivity;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.garrebex.voip.android.sdk050voip.R;

import app.agc.SettingsUtil;
import app.ims.SettingsHandler;
import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;
import app.util2.Crypto;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import util.Logger;

public class WhiteLabelUtils {
    private static final String TAG = "WhiteLabelUtils";
    /**
     * Null until setSecretKey succeeds; a failed call logs the error and keeps the previous value.
     * The IV below works the same way.
     */
    private static SecretKey secretKey;
    private static IvParameterSpec ivParameterSpec;

    /**
     * Applies the default settings.
     */
    public static void applyDefaults(final @NonNull Context context) {
        applyDefaultSettings(context, false);
    }

    /**
     * Each setting is read and immediately written back under the same key and id, so the stored
     * value becomes whatever getStringSetting currently returns. The fourth pair is rewritten only
     * when includeOptional is true; applyDefaults passes false.
     */
    public static void applyDefaultSettings(final @NonNull Context context, boolean includeOptional){
        final SettingsHandler settings = new SettingsHandler(context);
        final String key = DefaultKeys.DEFAULT_KEY;

        final String telNo = settings.getStringSetting( key, VoipConfig.S_TELNO);
        settings.setStringSetting( key, VoipConfig.S_TELNO, telNo );

        settings.setStringSetting("framework.core", 327681, settings.getStringSetting("framework.core", 327681));

        final String nickname = settings.getStringSetting( key, VoipConfig.S_NICKNAME);
        settings.setStringSetting( key, VoipConfig.S_NICKNAME, nickname );

        settings.setStringSetting("framework", 196615, settings.getStringSetting("framework", 196615));

        settings.setStringSetting("beagle", 1245186, settings.getStringSetting("beagle", 1245186));

        if(includeOptional){
            settings.setStringSetting("framework", 262147, settings.getStringSetting("framework", 262147));
        }

    }

    /**
     * Sets the secret key built from the given string.
     *
     * @param s the key material.
     */
    public static void setSecretKey(String s) {
        try {
            // The string's UTF-8 bytes are the key material, so any non-ASCII character
            // contributes more than one byte.
            secretKey = Crypto.aesKeyFromBytes(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.error(TAG, "failed to generate secret key.", e);
        }
    }

    /**
     * Sets the IV parameter spec built from the given string.
     *
     * @param s the IV in string form.
     */
    public static void setIvParameterSpec(String s) {
        try {
            ivParameterSpec = Crypto.ivFromBytes(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.error(TAG, "failed to get IV.", e);
        }
    }

    /**
     * Null or empty input returns "" without using the key or IV.
     */
    public static String decrypt(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        // Without key and IV the input is returned unchanged; on failure null is returned.
        String encryptStr = str;
        if (secretKey != null && ivParameterSpec != null) {
            try {
                // The result is Crypto's Base64 text of the AES output under the stored key and
                // IV.
                encryptStr = Crypto.encryptAesToBase64(str, secretKey, ivParameterSpec);
            } catch (Exception e) {
                Logger.warn(TAG, e.toString());
                e.printStackTrace();
                encryptStr = null;
            }
        }
        return encryptStr;
    }

    /**
     * True only when the default key, framework and beagle settings are all non-empty. An
     * IllegalArgumentException from SettingsUtil counts as missing settings.
     */
    public static boolean hasAccountSettings(final @NonNull Context context) {
        boolean result;
        try {
            final String key   = SettingsUtil.getStringSettingForDefaultKey(context);
            final String fw    = SettingsUtil.getFrameworkStringSetting(context);
            final String beagl = SettingsUtil.getBeagleStringSetting(context);
            result = !TextUtils.isEmpty( key ) && !TextUtils.isEmpty( fw ) && !TextUtils.isEmpty( beagl );
        } catch ( IllegalArgumentException e ) {
            Logger.warn(TAG, "failed to load account settings", e);
            result = false;
        }
        return result;
    }

    /**
     * Boolean.valueOf yields true only for "true" in any letter case; any other resource text,
     * including empty, yields false. The three methods below work the same way on their own
     * resources.
     */
    public static boolean isFreeCallGroupDisabled(final @NonNull Context context){
        return Boolean.valueOf( context.getString( R.string.defval_disable_free_call_group ) );
    }

    public static boolean isIntroduceDisabled(final @NonNull Context context){
        return Boolean.valueOf( context.getString( R.string.defval_disable_introduce ) );
    }

    public static boolean isOssDisabled(final @NonNull Context context){
        return Boolean.valueOf( context.getString( R.string.defval_disable_oss ) );
    }

    public static boolean isOtokuDisabled(final @NonNull Context context){
        return Boolean.valueOf( context.getString( R.string.defval_disable_otoku ) );
    }
} // end WhiteLabelUtils
