package app.agc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Every method ignores its arguments and returns at once, so callers get no dialog shown or
 * dismissed.
 */
public class DialogHelper {
    public static void showErrorDialog(Context context, Dialog owner) {
        // intentionally does nothing
    }

    public static void showDialog(Context context, Dialog dialog) {
        // intentionally does nothing
    }

    public static void dismissAlertDialog(Context context, AlertDialog dialog) {
        // intentionally does nothing
    }

    public static void dismissDialog(Context context, Dialog dialog) {
        // intentionally does nothing
    }
}
