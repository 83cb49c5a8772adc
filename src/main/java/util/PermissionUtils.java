/*
 * Static helpers that check runtime permissions, the overlay permission and location settings,
 * logging what they find. Most checks return false for a null context or array and skip null
 * permission names; isLocationEnabled returns true for a null context.
 * sendPermissionChangedBroadcast sends PERMISSION_CHANGED_ACTION only to this app's own package.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Map;

import app.locator.AppConfig;

public class PermissionUtils {

    /**
     * Built from AppConfig.apiKey plus a fixed suffix; receivers must filter on this exact string.
     */
    public static final String PERMISSION_CHANGED_ACTION = AppConfig.apiKey + "check.permission.changed";

    /**
     * オーバーレイアプリ表示権限
     */
    public static boolean isOverlayPermissionGranted(Context context) {
        boolean isGranted = Settings.canDrawOverlays(context);
        Logger.debug("PermissionUtils", "OverlayAppsPermission isGranted: " + isGranted);
        return isGranted;
    }

    private static final String TAG = "PermissionUtils";

    public static void logPermissionStatus(@NonNull Context context, String[] permissions) {
        if (context == null || permissions == null || permissions.length <= 0) return;
        for (String perm: permissions) {
            if (perm == null) continue;
            boolean isGranted = ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED;
            Logger.debug(TAG, perm + " isGranted: " + isGranted);
        }
    }

    /**
     * False for a null context or a null or empty array. Otherwise it is true unless some non-null
     * name is denied, so an array holding only nulls gives true.
     */
    public static boolean arePermissionsGranted(Context context, String[] permissions) {
        if (context == null || permissions == null || permissions.length <= 0) return false;
        for (String perm: permissions) {
            if (perm == null) continue;
            if (ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only if every value is a non-null true. A null value returns false at once, and an
     * empty map gives true.
     */
    public static boolean allPermissionsGranted(Map<String, Boolean> result) {
        if (result == null) return false;
        boolean ok = true;
        for (Boolean isGranted: result.values()) {
            if (isGranted != null) {
                ok &= isGranted;
            } else {
                return false;
            }
        }
        return ok;
    }

    /**
     * True if any non-null permission needs a rationale; a null activity or array gives false.
     */
    public static boolean shouldShowPermissionRationale(Activity activity, String[] permissions) {
        boolean show = false;
        if (activity == null || permissions == null) return false;
        for (String p : permissions) {
            if (p == null) continue;
            boolean s = ActivityCompat.shouldShowRequestPermissionRationale(activity, p);
            if (s) {
                show = true;
            }
        }
        return show;
    }

    /**
     * False only when both the GPS and the network provider are off.
     */
    public static boolean isLocationEnabled(Context context) {
        if (context!= null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean wifiEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Logger.debug(TAG, "isDeviceLocationGranted: gpsEnabled = [" + gpsEnabled + "], wifiEnabled = [" + wifiEnabled + "]");
            if (!(gpsEnabled || wifiEnabled)) {
                return false;
            }
        }
        return true;
    }

    /**
     * setPackage limits delivery to receivers in this app; a null context sends nothing.
     */
    public static void sendPermissionChangedBroadcast(@NonNull Context context) {
        if (context != null) {
            Logger.debug(TAG, "sendActionCheckPermissionChanged");
            context.sendBroadcast(new Intent(PERMISSION_CHANGED_ACTION)
                    .setPackage(context.getPackageName()));
        }
    }
}
