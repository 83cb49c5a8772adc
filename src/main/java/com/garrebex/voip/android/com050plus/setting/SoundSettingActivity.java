/*
 * Shows the sound settings preferences from pref_com0610 and routes the two keys: pref_ringtone
 * opens RingtoneSettingActivity and pref_sound opens the system sound settings.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.preference.Preference;

import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.setting.RingtoneSettingActivity;

import util.AppUtils;

public class SoundSettingActivity extends BasePreferenceActivity implements Preference.OnPreferenceClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceFragment(R.xml.pref_com0610);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPreferencesReady() {
        // Listeners are attached in this callback, after the base class reports the preferences
        // ready, instead of in onCreate.
        Preference pref;
        pref = findPreference("pref_ringtone");
        pref.setOnPreferenceClickListener(this);
        pref = findPreference("pref_sound");
        pref.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if ("pref_ringtone".equals(preference.getKey())) {
            Intent intent = new Intent(this, RingtoneSettingActivity.class);
            startActivity(intent);
        } else if ("pref_sound".equals(preference.getKey())) {
            Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
            AppUtils.startActivitySafely(this, intent);
        }
        // Returning false marks the click as not consumed, so any default handling the preference
        // has, such as an attached intent, still runs.
        return false;
    }
}
