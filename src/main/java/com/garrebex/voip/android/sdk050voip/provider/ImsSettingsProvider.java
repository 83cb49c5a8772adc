/*
 * Extends the shared settings provider so that, after the parent's database migration, string
 * preferences in the app's default SharedPreferences are decrypted and encrypted again as well.
 * migrateData runs the parent step first. updatePreferenceValues then walks a fixed list of
 * preference keys, pairing each key with a default string from resources. updatePreferenceValue
 * rewrites a key only when it holds a stored, non-empty value that differs from that default.
 */
package com.garrebex.voip.android.sdk050voip.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import util.Logger;

/**
 * ContentProvider for IMS settings database
 */
public class ImsSettingsProvider extends com.garrebex.voip.android.com050plus.service.ImsSettingsProvider {

    /**
     * Returns null for a null context or a non-positive resource id, which makes
     * updatePreferenceValue skip that key.
     */
    private String resolveStringResource(Context context, int resourceId) {
        if (context == null) {
            return null;
        }

        return resourceId > 0 ? context.getString(resourceId) : null;
    }


    /**
     * Converts one stored preference in place; every early return leaves the stored entry
     * untouched.
     */
    private void updatePreferenceValue(SharedPreferences preferences, boolean desToAes, String prefKey, String defaultValue) {
        if (preferences == null) {
            return;
        }

        if (defaultValue == null) {
            return;
        }

        // Keys that were never written are skipped, so no encoded copy of the default is created
        // for them.
        if (!preferences.contains(prefKey)) {
            return;
        }

        String value = preferences.getString(prefKey, defaultValue);
        if (value == null || value.isEmpty()) {
            return;
        }

		// Skip saving if the stored value is the same as the default value
        if (value.equals(defaultValue)) {
            return;
        }

        Logger.info("ImsSettingsProvider", "updatePreferenceValue prefKey: " + prefKey);

        // With desToAes true, the value is read with decryptLegacyValue, otherwise with
        // decryptValue; either way the plain text goes back through encryptValue and replaces the
        // old entry through an asynchronous apply().
        String targetValue = ImsSettingsUtils.encryptValue(desToAes ? ImsSettingsUtils.decryptLegacyValue(value) : ImsSettingsUtils.decryptValue(value));
        preferences.edit().putString(prefKey, targetValue).apply();
    }

    /**
     * Does nothing without a context; each key below is handled on its own, so one skipped key
     * does not affect the others.
     */
    private void updatePreferenceValues(boolean desToAes) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Logger.debug("ImsSettingsProvider", "updatePreferenceValues desToAes: " + desToAes);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            // The first two defaults come straight from getString rather than
            // resolveStringResource, so they are never null once a context exists.
            updatePreferenceValue(preferences, desToAes, "pref_mail_addr", context.getString(R.string.defval_mail_addr));
            updatePreferenceValue(preferences, desToAes, "pref_mail_password", context.getString(R.string.defval_mail_zip_passwd));
            updatePreferenceValue(preferences, desToAes, "pref_oss_server_addr", resolveStringResource(context, R.string.defval_oss_server_addr));
            updatePreferenceValue(preferences, desToAes, "pref_oss_server_port", resolveStringResource(context, R.string.defval_oss_server_port));
            updatePreferenceValue(preferences, desToAes, "pref_ap_version", resolveStringResource(context, R.string.defval_ap_version));
            updatePreferenceValue(preferences, desToAes, "pref_if_version", resolveStringResource(context, R.string.defval_if_version));
            updatePreferenceValue(preferences, desToAes, "pref_timer_y", resolveStringResource(context, R.string.defval_timer_y));
            updatePreferenceValue(preferences, desToAes, "pref_customer_control_url", resolveStringResource(context, R.string.defval_customer_control_url));
            updatePreferenceValue(preferences, desToAes, "pref_http_request_timeout", resolveStringResource(context, R.string.defval_http_req_timeout));
            updatePreferenceValue(preferences, desToAes, "pref_http_retry_interval", resolveStringResource(context, R.string.defval_http_retry_interval));
            updatePreferenceValue(preferences, desToAes, "pref_confirm_state_timer", resolveStringResource(context, R.string.defval_confirm_state_timer));
            updatePreferenceValue(preferences, desToAes, "pref_urilink_secret_key", resolveStringResource(context, R.string.defval_urilink_secret_key));
            updatePreferenceValue(preferences, desToAes, "pref_application_url", resolveStringResource(context, R.string.defval_application_url));
            updatePreferenceValue(preferences, desToAes, "pref_initset_urilink_timeout", resolveStringResource(context, R.string.defval_initset_urilink_timeout));
        }
    }

    @Override
    protected void migrateData(SQLiteDatabase db, boolean desToAes) {
        // The parent migration runs before the preferences are updated, and the same desToAes flag
        // is passed to both steps.
        super.migrateData(db, desToAes);

        updatePreferenceValues(desToAes);
    }
}
