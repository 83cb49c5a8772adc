/*
 * Constant arrays of Android runtime permission names, grouped by feature. Aliases such as
 * MIC_PERMISSIONS and CONTACT_PERMISSIONS are assigned the same array object, so writing an
 * element through one name shows through every alias. STORAGE_PERMISSIONS is chosen once, when the
 * interface is initialised, from the running SDK level: READ_MEDIA_AUDIO from API 33,
 * READ_EXTERNAL_STORAGE below it. STARTUP_PERMISSIONS lists its nine names itself rather than
 * joining the other arrays, so it does not change when they do.
 */
package app.carrier;

import android.Manifest;
import android.os.Build;

/**
 * Runtime permission groups the screens check and request. Several groups are held under more
 * than one name, the names their readers use.
 */
public interface ActivityHost {

    /** Placing a mobile call (ACTION_CALL). */
    String[] CALL_PERMISSIONS = { Manifest.permission.CALL_PHONE };

    /** VoIP calls; only entry 0 is requested. */
    String[] MICROPHONE_PERMISSIONS = { Manifest.permission.RECORD_AUDIO };
    /**
     * This is the same array object as MICROPHONE_PERMISSIONS, and so is MIC_PERMISSIONS below.
     */
    String[] microphonePermissions = MICROPHONE_PERMISSIONS;
    String[] MIC_PERMISSIONS = MICROPHONE_PERMISSIONS;

    /** Contacts: readers index entries 0 to 2. */
    String[] CONTACTS_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS };
    /**
     * Alias of CONTACTS_PERMISSIONS, as is requiredPermissions below; all three names reach the
     * same three-entry array.
     */
    String[] CONTACT_PERMISSIONS = CONTACTS_PERMISSIONS;
    String[] requiredPermissions = CONTACTS_PERMISSIONS;

    /** The phone's call log: readers index entries 0 and 1. */
    String[] CALL_LOG_PERMISSIONS = {
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG };
    /**
     * This is the same two-entry array as CALL_LOG_PERMISSIONS.
     */
    String[] callLogPermissions = CALL_LOG_PERMISSIONS;

    /** Phone state, watched for mobile calls. */
    String[] READ_PHONE_STATE_PERMISSIONS = { Manifest.permission.READ_PHONE_STATE };

    /** Answering calls; only entry 0 is requested at start-up. */
    String[] answerCallPermissions = { Manifest.permission.ANSWER_PHONE_CALLS };

    /** Picking a ringtone from the device's audio files; only entry 0 is checked. */
    String[] STORAGE_PERMISSIONS = Build.VERSION.SDK_INT >= 33
            ? new String[] { Manifest.permission.READ_MEDIA_AUDIO }
            : new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
    /**
     * It shares the one-entry array picked by the SDK check above.
     */
    String[] storagePermissions = STORAGE_PERMISSIONS;

    /** Notifications, a runtime permission from API 33; only entry 0 is checked. */
    String[] notificationPermissions = { Manifest.permission.POST_NOTIFICATIONS };

    /** Foreground location, asked before background location. */
    String[] foregroundLocationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * This is the same array as foregroundLocationPermissions, which PERMISSIONS also reuses.
     */
    String[] locationPermissions = foregroundLocationPermissions;

    /** Background location, asked on its own from API 30. */
    String[] backgroundLocationPermissions = { Manifest.permission.ACCESS_BACKGROUND_LOCATION };

    /** What the IMS service needs to run in the foreground (with device location on). */
    String[] PERMISSIONS = foregroundLocationPermissions;

    /** Logged at start-up: the runtime permissions asked for on the permission screen. */
    String[] STARTUP_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.RECORD_AUDIO };
}
