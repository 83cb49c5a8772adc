/*
 * setConfig copies seven strings into public statics, and three of them are written to two or
 * three alias fields each. The aliases agree only as long as every write goes through setConfig.
 * The instance methods build intents with EnablerActions actions, create a high-performance
 * WifiLock, and give the storage folder and the version name. Each instance also holds two
 * volatile object slots that other components set and read across threads.
 */
package app.locator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import java.io.File;

import app.enabler.EnablerActions;

/**
 * Names the application builds its actions, authorities and storage folder from, set once by
 * setConfig before any of them is read (ComApplication's static block). Several fields hold the
 * same value under the names their readers use. The instance kept in SessionCache slot 10 builds
 * the framework's bus intents and carries the bus managers to the manifest receivers from API 34.
 */
public class AppConfig {

    /** Application package name. */
    public static String PACKAGE_NAME;
    /**
     * Holds the same value as PACKAGE_NAME once setConfig has run.
     */
    public static String baseUrl;

    /** Prefix of every intent action, e.g. apiKey + "START_SERVICE". */
    public static String apiKey;
    /**
     * ACTION_PREFIX and actionPrefix are written together with apiKey in setConfig and hold the
     * same string.
     */
    public static String ACTION_PREFIX;
    public static String actionPrefix;

    /** Prefix of the content provider authorities, e.g. userAgent + "settings". */
    public static String userAgent;
    public static String USER_AGENT;

    /** Permission name prefix. */
    public static String permissionBase;

    /** Authority of the app data provider (call log, favorites). */
    public static String loginPath;

    /** Authority of the FileProvider that shares log files. */
    public static String logoutPath;

    /** Name of the storage folder (see getStorageDir). */
    public static String cacheDir;

    /**
     * Volatile, so a manager set on one thread is seen by a receiver that reads it on another;
     * both slots start as null.
     */
    private volatile Object payload;
    private volatile Object extra;

    public static void setConfig(String packageName, String actionBase, String providerBase,
            String permissionPrefix, String appDataAuthority, String fileProviderAuthority,
            String storageDirName) {
        PACKAGE_NAME = packageName;
        baseUrl = packageName;
        apiKey = actionBase;
        ACTION_PREFIX = actionBase;
        actionPrefix = actionBase;
        userAgent = providerBase;
        USER_AGENT = providerBase;
        permissionBase = permissionPrefix;
        loginPath = appDataAuthority;
        logoutPath = fileProviderAuthority;
        cacheDir = storageDirName;
    }

    public static WifiManager.WifiLock createWifiLock(Context context, String tag) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // The lock is returned unheld; the caller acquires it and releases it.
        return wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, tag);
    }

    /**
     * Text shown when an activity cannot be started and the caller gave no message. The base
     * gives the application's version name; subclasses give their own text.
     */
    public String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives null, so callers must handle a null message.
            return null;
        }
    }

    /** Intent a slave binds to the master bus with; subclasses set the IMS service class. */
    public Intent createLoginIntent(Context context) {
        return new Intent(EnablerActions.MASTER_BUS_ACTION);
    }

    /** Intent the master starts an enabler's service with; subclasses set the service class. */
    public Intent createLogoutIntent(Context context) {
        return new Intent(EnablerActions.START_ENABLER_ACTION);
    }

    /** Folder for logs and other files on the app's external storage. */
    public File getStorageDir(Context context) {
        // Builds the File without creating the folder. If getExternalFilesDir returns null, the
        // name is taken as a path relative to the working directory.
        return new File(context.getExternalFilesDir(null), cacheDir);
    }

    /** The master bus manager of this process while it is started (read by ImsEventReceiverForService). */
    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    /** The slave bus manager of this process while it is started (read by ImsEventReceiverForUI). */
    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }
}
