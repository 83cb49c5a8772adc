/*
 * Keeps the push-related settings and turns push registration error codes into display text. The
 * getters and setters read and write four keys through PrefsStore, each with the "_push" argument,
 * so a value written by a setter here is what the matching getter returns: registration_id and
 * past_registration_id as strings, is_push_confirm_done and push_enabled as booleans. Error texts
 * and the push-supported flag come from string resources looked up through
 * ImsTypeHolder.ImsStringIds.
 */
package app.boot;

import android.content.Context;

import com.altaria.android.ims.call.ImsTypeHolder;

import app.agc.PrefsStore;

import app.locator.AppConfig;

public class PushRegistration {

    /**
     * Broadcast action: push registration result.
     */
    public static final String REGISTRATION_RESULT_ACTION = AppConfig.apiKey
            + "REGISTRATION_RESULT";

    /**
     * Broadcast action: push notification received.
     */
    public static final String PUSH_NOTIFICATION_ACTION = AppConfig.apiKey
            + "PUSH_NOTIFICATION";

    /**
     * Returns the message for a push registration error code.
     */
    public static String getErrorMessage(Context context, String val) {

        // Each code is compared with the constant on the left, so a null val matches nothing and
        // falls through to the errorOther text, as does any code not listed here; matching is
        // exact and case-sensitive.
        if ("SERVICE_NOT_AVAILABLE".equals(val)) {
            return context.getString(ImsTypeHolder.ImsStringIds.errorServiceNotAvailable());
        } else if ("ACCOUNT_MISSING".equals(val)) {
            return context.getString(ImsTypeHolder.ImsStringIds.errorAccountMissing());
        } else if ("AUTHENTICATION_FAILED".equals(val)) {
            return context.getString(ImsTypeHolder.ImsStringIds.errorAuthenticationFailed());
        } else if ("INVALID_SENDER".equals(val)) {
            return context.getString(ImsTypeHolder.ImsStringIds.errorInvalidSender());
        } else if ("PHONE_REGISTRATION_ERROR".equals(val)) {
            return context.getString(ImsTypeHolder.ImsStringIds.errorPhoneRegistration());
        } else if ("INVALID_PARAMETERS".equals(val)) {
            return context.getString(ImsTypeHolder.ImsStringIds.errorInvalidParameters());
        } else if ("REGISTRATION_TIMEOUT".equals(val)) {
            return context.getString(ImsTypeHolder.ImsStringIds.errorRegistrationTimeout());
        } else {
            // Other failure.
            return context.getString(ImsTypeHolder.ImsStringIds.errorOther());
        }
    }

    /**
     * @param context context
     * @return PUSH registration ID
     */
    public static String getRegistrationId(Context context) {
        // Returns the empty string when no ID has been stored yet; setRegistrationId writes the
        // same key.
        return PrefsStore.getPreference(context, "registration_id", "", "_push");
    }

    public static boolean isPushConfirmDone(Context context) {
        // Defaults to false until setPushConfirmDone has written the key.
        return PrefsStore.readPreference(context, "is_push_confirm_done", false, "_push").booleanValue();
    }

    /**
     * @param context context
     * @return true:ON、false:OFF
     */
    public static boolean isPushEnabled(Context context) {
        // Push counts as off until setPushEnabled stores true.
        return PrefsStore.readPreference(context, "push_enabled", false, "_push").booleanValue();
    }

    /**
     * Stores the previous PUSH registration ID.
     *
     * @param context
     * @param pastRegistrationId previous registration ID
     */
    public static void setPastRegistrationId(Context context, String pastRegistrationId) {
        // Written only; no method here reads past_registration_id back.
        PrefsStore.setPreference(context, "past_registration_id", pastRegistrationId, "_push");
    }

    public static void setPushConfirmDone(Context context, boolean isDone) {
        PrefsStore.writePreference(context, "is_push_confirm_done", isDone, "_push");
    }

    /**
     * PUSH ON/OFF
     *
     * @param context
     * @param pushEnabled true:ON、false:OFF
     */
    public static void setPushEnabled(Context context, boolean pushEnabled) {
        PrefsStore.writePreference(context, "push_enabled", pushEnabled, "_push");
    }

    public static void setRegistrationId(Context context, String regId) {
        PrefsStore.setPreference(context, "registration_id", regId, "_push");
    }



    public static boolean isPushAvailable(Context context) {
        // Boolean.parseBoolean gives true only for the text "true" in any letter case, so any
        // other resource value means push is unavailable.
        return Boolean.parseBoolean(context.getString(ImsTypeHolder.ImsStringIds.pushSupported()));
    }

}
