/*
 * Builds the Intents that drive the IMS service, one per action string from ServiceActions, and
 * wraps how they are sent, either as broadcasts or as foreground-service starts. Most other
 * methods return fixed defaults such as null, -1, true or false, which a subclass can override.
 * The framework setting, read through SettingsHandler, decides whether an automatic start carries
 * the boot-only cause. The foreground permission check combines the result of getPermissions with
 * the device location switch.
 */
package app.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import app.enabler.EnablerInfoStore;
import app.network.NetworkInfoBase;

import bus.CallStateEvent;
import bus.ConfigManager;
import bus.ErrorInfo;
import bus.FrameworkCore;
import bus.Setting;

import com.altaria.android.ims.settings.ImsSettingsItem;

import util.Logger;
import util.PermissionUtils;

public class ServiceResolver {

    /**
     * Used only by createLauncher; the other methods use the Context passed to them.
     */
    private final Context context;

    public ServiceResolver(Context context) {
        this.context = context;
    }

    /**
     * The packageContext argument is unused; the intent names only an action and no component.
     */
    public Intent createShutdownIntent(Context packageContext) {
        return new Intent(ServiceActions.SHUTDOWN_SERVICE_ACTION);
    }

    public Intent createStartIntent(Context packageContext) {
        return new Intent(ServiceActions.START_SERVICE_ACTION);
    }

    public Intent createBootStartIntent(Context packageContext) {
        // Same action as createStartIntent; the cause extra set to "boot_only" is the only
        // difference a receiver can see.
        final Intent intent = new Intent(ServiceActions.START_SERVICE_ACTION);
        intent.putExtra("cause", "boot_only");
        return intent;
    }

    public Intent createStartIntentAuto(Context context) {
        // For example, when the framework item is enabled, the result is the boot-only start
        // intent; when it is disabled or cannot be loaded, it is the plain start intent.
        return isFrameworkAvailable(context) ? createBootStartIntent(context) : createStartIntent(context);
    }

    public Intent createStopIntent(Context packageContext) {
        return new Intent(ServiceActions.STOP_SERVICE_ACTION);
    }

    public Intent createUserInterfaceIntent(Context packageContext) {
        return new Intent(ServiceActions.IUSER_INTERFACE_ACTION);
    }

    public void sendBroadcastCompat(Context packageContext, Intent intent) {
        if (packageContext != null && intent != null) {
            // Only set the class name for U or later
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From API 34 on, the intent is made explicit by pointing it at the class from
                // getReceiverClass; on earlier levels it is sent as an implicit broadcast, matched
                // by action alone.
                intent.setClass(packageContext, getReceiverClass());
            }
            packageContext.sendBroadcast(intent);
        }
    }

    public void startForegroundServiceCompat(Context packageContext, Intent intent) {
        final String TAG = "ImsServiceResolver";
        Logger.info(TAG, "startForegroundServiceCompat: APILevel=["
                + Build.VERSION.SDK_INT + "]");
        packageContext.startForegroundService(intent);
    }

    public Notice createConfig() {
        return null;
    }

    public Notice createRequestHandler(Context packageContext, CallStateEvent event) {
        return null;
    }

    public Notice createRequest() {
        return null;
    }

    public Notice getServiceHandler(ErrorInfo errorInfo) {
        return null;
    }

    /**
     * Creates a new EnablerInfoStore on every call, bound to the constructor's context, and
     * returns it as a ConfigManager.
     */
    public ConfigManager createLauncher() {
        return new EnablerInfoStore(context);
    }

    public boolean handleSettingChange(int key, ImsSettingsItem item, FrameworkCore imsCore) {
        return false;
    }

    public Intent createBeagleIntent(Context packageContext) {
        return new Intent(ServiceActions.IBEAGLE_ACTION);
    }

    public Intent createQuickDownIntent(Context packageContext) {
        return new Intent(ServiceActions.QUICK_DOWN_SERVICE_ACTION);
    }

    public Intent createQuickStartIntent(Context packageContext) {
        return new Intent(ServiceActions.QUICK_START_SERVICE_ACTION);
    }

    public Intent createRestartIntent(Context packageContext) {
        return new Intent(ServiceActions.RESTART_SERVICE_ACTION);
    }

    public int getRetryCount() {
        return -1;
    }

    public int getMaxRetries() {
        return -1;
    }

    public int getServiceType() {
        return -1;
    }

    public int getMinApiLevel() {
        return -1;
    }

    public void onRegistrationChanged(NetworkInfoBase networkState, FrameworkCore frameworkCore) {
    }

    public boolean isAvailable(Context context) {
        return true;
    }

    public int getDefaultApiLevel() {
        return 8;
    }

    public Notice getRequest() {
        return null;
    }

    public Setting[] getServiceFeatures() {
        return null;
    }

    public String[] getPermissions() {
        return null;
    }

    public String getServiceKey(ErrorInfo info) {
        return null;
    }

    public Intent getDefaultIntent() {
        return null;
    }

    /** Notice icons; -1 leaves the service's own icon. */
    public int getAvailableIcon() {
        return -1;
    }

    public int getConnectingIcon() {
        return -1;
    }

    public int getFailedIcon() {
        return -1;
    }

    public int getOfflineIcon() {
        return -1;
    }

    /** The foreground service type the manifest declares for the service. */
    public int getForegroundType() {
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
    }

    public Class<? extends BroadcastReceiver> getReceiverClass() {
        return null;
    }

    public boolean isAllowed() {
        return true;
    }

    public boolean isSupported() {
        return false;
    }

    public boolean isFrameworkAvailable(Context context) {
        // Reads the boolean item under namespace "framework" and key 131098;
        // SettingsHandler.isEnabled returns false when the item cannot be loaded.
        return SettingsHandler.isEnabled(context, "framework", 131098);
    }

    public boolean isForegroundPermissionGranted(Context context) {
        String[] serviceForegroundPermArray = getPermissions();
        final String TAG = "ImsServiceResolver";
        // Both checks run before they are combined, so the log below shows each result even when
        // the first one already fails.
        final boolean isPermissionForServiceGranted = PermissionUtils.arePermissionsGranted(context, serviceForegroundPermArray);
        final boolean isDeviceLocationGranted = PermissionUtils.isLocationEnabled(context);
        // True only when the permissions from getPermissions are granted and device location is
        // enabled; either one being false makes the result false.
        final boolean isForgroundPermissionGranted = isPermissionForServiceGranted && isDeviceLocationGranted;
        Logger.info(TAG, "isForgroundPermissionGranted: " + isForgroundPermissionGranted
                + " isPermissionForServiceGranted: " + isPermissionForServiceGranted
                + " isDeviceLocationGranted: " + isDeviceLocationGranted
                + " APILevel=[" + Build.VERSION.SDK_INT + "]");
        return isForgroundPermissionGranted;
    }

    public void onPrepare(Context context) {
    }
}
