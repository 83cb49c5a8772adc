/*
 * Reports whether every contacts permission is granted, and gives false for a null context without
 * checking.
 */
package app.call.dialog;

import android.content.Context;

import app.carrier.ActivityHost;
import util.PermissionUtils;

/**
 * Whether the app may read the contacts.
 */
public class ContactsAccess {

    public static boolean isGranted(Context context) {
        return context != null && PermissionUtils.arePermissionsGranted(context, ActivityHost.CONTACTS_PERMISSIONS);
    }
}
