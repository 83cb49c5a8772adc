/*
 * The getters never reread storage, so a change made through another SettingsHandler after
 * construction is not seen here. isConfigured, isLogRetained and isRecordRequested are three
 * readings of the single recording flag. The enabled and recording setters each have an alias with
 * the same effect.
 */
package app.prefs;

import android.content.Context;

import app.ims.SettingsHandler;
import app.logging.LogManager;
import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;

/**
 * The log-output settings under DEFAULT_KEY, the same keys LogParcelable saves: B_LOG_ENABLED
 * (logging switched on, with a timeout), B_LOG_RECORDING (logcat recording kept for upload),
 * L_LOG_ENABLED_MS (when it was switched on) and L_LOG_TIMEOUT_MS.
 * <p>
 * The values are read once, when the object is made. Every setter writes its value at once;
 * save() writes all four back.
 */
public class LogPrefs {

    /**
     * Kept only for clearLog, which needs it to reach the log files.
     */
    private final Context context;
    private final SettingsHandler settings;

    private boolean enabled;
    private boolean recording;
    private long startTime;
    private long timeoutMillis;

    /**
     * A fresh SettingsHandler is made for each instance, and the four values are read here and
     * nowhere else.
     */
    public LogPrefs(Context context) {
        this.context = context;
        this.settings = new SettingsHandler(context);
        enabled = settings.isEnabledSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.B_LOG_ENABLED);
        recording = settings.isEnabledSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.B_LOG_RECORDING);
        startTime = settings.getLongSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.L_LOG_ENABLED_MS);
        timeoutMillis = settings.getLongSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.L_LOG_TIMEOUT_MS);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isLogEnabled() {
        return enabled;
    }

    /**
     * The field changes first and storage second, so the getters agree with storage as soon as the
     * call returns.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        settings.setBooleanSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.B_LOG_ENABLED, enabled);
    }

    public void setLogEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
        settings.setBooleanSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.B_LOG_RECORDING, recording);
    }

    public void setLogRecording(boolean recording) {
        setRecording(recording);
    }

    /**
     * The log level stays as configured only while recording is on (as in
     * LogManager.persistLoggingState); otherwise ComApplication resets it to the mode default.
     */
    public boolean isConfigured() {
        // Same value as isLogRetained and isRecordRequested, so setRecording(false) turns all
        // three false together.
        return recording;
    }

    /**
     * A log kept for upload (recording on) survives the enable timeout; otherwise it is cleared.
     */
    public boolean isLogRetained() {
        return recording;
    }

    /**
     * Recording was asked for (and not stopped): a restarted service takes it up again.
     */
    public boolean isRecordRequested() {
        return recording;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
        settings.setLongSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.L_LOG_ENABLED_MS, startTime);
    }

    /**
     * There is no setter for the timeout: it keeps the value read at construction, and
     * getTimeoutMillis returns the same field.
     */
    public long getTimeout() {
        return timeoutMillis;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * Deletes the crash and logcat files and their zips.
     */
    public void clearLog() {
        // Removes files only; the four settings and the cached fields stay as they are.
        LogManager.deleteLogFiles(context, settings);
    }

    /**
     * Writes all four cached fields, including the timeout as it was read at construction, so it
     * also overwrites any timeout stored through another handler since then.
     */
    public void save() {
        settings.setBooleanSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.B_LOG_ENABLED, enabled);
        settings.setBooleanSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.B_LOG_RECORDING, recording);
        settings.setLongSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.L_LOG_ENABLED_MS, startTime);
        settings.setLongSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.L_LOG_TIMEOUT_MS, timeoutMillis);
    }
}
