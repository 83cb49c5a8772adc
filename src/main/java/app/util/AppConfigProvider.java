/*
 * Supplies the log recorder's settings by reading them through SettingsHandler, either as settings
 * under DEFAULT_KEY or as resources whose ids come from ImsTypeHolder.strings. The getters re-read
 * on every call, except the flush threshold, which is kept in a field once positive. The log
 * directory is resolved under the storage directory of the AppConfig held in SessionCache, and
 * recording start or stop shows a short toast.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.altaria.android.ims.call.ImsTypeHolder;

import app.log.RecorderConfig;
import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import app.ims.SettingsHandler;
import app.locator.AppConfig;
import app.locator.SessionCache;

import util.LogLevel;

import util.SdkCompat;

public class AppConfigProvider implements RecorderConfig, DefaultKeys {

    private SettingsHandler preferences;
    private int cachedMaxItems;
    private Context context;

    public AppConfigProvider(Context context) {
        this.context = context;
        this.preferences = new SettingsHandler(context);
    }

    @Override
    public String getFileSuffix() {
        return preferences.getStringResource(ImsTypeHolder.strings.logFileSuffixId());
    }

    @Override
    public String getFilePrefix() {
        return preferences.getStringResource(ImsTypeHolder.strings.logFilePrefixId());
    }

    @Override
    public String[] getFilterTags() {
        final String tags = preferences.getStringSettingValue(DEFAULT_KEY, VoipConfig.S_LOGCAT_FILTER_TAGS);
        if(TextUtils.isEmpty(tags)) {
            return null;
        }

        // Splits on commas and semicolons, trims and drops blanks; the HashSet removes duplicates
        // and loses order, so "a, b;a;;" gives the two tags "a" and "b" in no fixed order. An
        // empty setting returns null rather than an empty array.
        final Set<String> tagSet = new HashSet<>();
        final StringTokenizer tokenizer = new StringTokenizer(tags, ",;");
        while (tokenizer.hasMoreTokens()) {
            final String value = tokenizer.nextToken().trim();
            if(value.length() > 0) {
                tagSet.add(value);
            }
        }
        return tagSet.toArray(new String[0]);
    }

    @Override
    public int getLogLevel() {
        final String level = preferences.getStringSettingValue(DEFAULT_KEY, VoipConfig.I_LOGCAT_FILTER_LEVEL);
        return LogLevel.parseLogLevel(level);
    }

    @Override
    public int getMaxFileSize() {
        return preferences.getIntSettingValue(DEFAULT_KEY, VoipConfig.I_LOGCAT_MAX_SIZE);
    }

    @Override
    public PackageInfo getPackageInfo() {
        // Returns null when the package manager cannot find this app's own package name.
        try {
            return SdkCompat.getPackageInfo(context.getPackageManager(), context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public int getFlushThreshold() {
        // A result of 0 or less is not kept, so the resource is looked up again on the next call;
        // 500 is used when the resource gives no value.
        if(cachedMaxItems <= 0) {
            cachedMaxItems = preferences.getIntResourceOrDefault(ImsTypeHolder.strings.logFlushThresholdId(), 500);
        }
        return cachedMaxItems;
    }

    @Override
    public File getLogDirectory() {
        final String path = preferences.getStringResource(ImsTypeHolder.strings.logDirectoryId());
        // The SessionCache entry must hold an AppConfig or the cast fails; the resource path is
        // taken relative to its storage directory.
        final AppConfig config = (AppConfig) SessionCache.getEntry(10);
        return new File(config.getStorageDir(context), path);
    }

    @Override
    public void onRecordingStateChanged(int state) {
        // State 0 shows the started message and 1 the stopped message; any other value does
        // nothing.
        switch (state) {
            case 0:
                Toast.makeText(context, ImsTypeHolder.strings.recordingStartedMessageId(), Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Toast.makeText(context, ImsTypeHolder.strings.recordingStoppedMessageId(), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public int getFileIndex() {
        return preferences.getIntSettingValue(DEFAULT_KEY, VoipConfig.I_LOGCAT_MAX_FILES);
    }

}
