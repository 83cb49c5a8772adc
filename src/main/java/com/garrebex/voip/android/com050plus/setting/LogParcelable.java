/*
 * Carries a snapshot of the logging settings (log text, enabled and recording flags, start time
 * and timeout) between processes as a Parcel and to and from a SettingsHandler store. The Parcel
 * constructor and writeToParcel must keep the same field order, and writeToStore and readFromStore
 * use the same keys as each other.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.os.Parcel;
import android.os.Parcelable;

import app.ims.SettingsHandler;
import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;

public class LogParcelable implements Parcelable {
    private boolean enabled;
    private boolean uploadEnabled;
    private String content;
    private long startTime;
    private long timeoutMillis;

    public LogParcelable() {
    }

    public static final Parcelable.Creator<LogParcelable> CREATOR = new Parcelable.Creator<LogParcelable>() {
        @Override
        public LogParcelable createFromParcel(Parcel source) {
            return new LogParcelable(source);
        }

        @Override
        public LogParcelable[] newArray(int size) {
            return new LogParcelable[size];
        }
    };

    public LogParcelable(Parcel in) {
        // The read order must match writeToParcel exactly: content, enabled, uploadEnabled,
        // startTime, then timeoutMillis. Booleans travel as ints, and only 1 reads back as true.
        content = in.readString();
        enabled = in.readInt() == 1 ? true : false;
        uploadEnabled = in.readInt() == 1 ? true : false;
        startTime = in.readLong();
        timeoutMillis = in.readLong();
    }

    public void writeToStore(SettingsHandler set) {
        // The log text is stored under its own section and key, apart from the DEFAULT_KEY flags.
        // uploadEnabled is stored under the recording key.
        set.setStringSetting("beagle", 1114113, content);
        set.setBooleanSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.B_LOG_ENABLED, enabled);
        set.setBooleanSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.B_LOG_RECORDING, uploadEnabled);

        set.setLongSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.L_LOG_ENABLED_MS, startTime);
        set.setLongSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.L_LOG_TIMEOUT_MS, timeoutMillis);
    }

    public void readFromStore(SettingsHandler set) {
        // This is the exact inverse of writeToStore, so a write followed by a read restores all
        // five fields.
        content = set.getStringSettingValue("beagle", 1114113);
        enabled = set.isEnabledSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.B_LOG_ENABLED);
        uploadEnabled = set.isEnabledSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.B_LOG_RECORDING);

        startTime = set.getLongSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.L_LOG_ENABLED_MS);
        timeoutMillis = set.getLongSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.L_LOG_TIMEOUT_MS);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(uploadEnabled ? 1 : 0);
        dest.writeLong(startTime);
        dest.writeLong(timeoutMillis);
    }

}
