/*
 * Builds a dialog that explains a refused permission and, on OK, opens the system app-details
 * settings page for this package. newInstance puts the permission tag and message resource into
 * the fragment arguments, and onCreateDialog reads the message back from there when the dialog is
 * built.
 */
package app.call.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Shown after a runtime permission was refused: explains why the permission is needed and offers
 * the app's system settings page, where it can still be granted. The tag names the permission
 * (e.g. "MicrophonePermission").
 */
public class PermissionRationaleDialog extends DialogFragment {

    private static final String ARG_TAG = "permission_tag";
    private static final String ARG_MESSAGE = "message_id";

    /**
     * The values go in the argument bundle rather than in fields, so they survive the fragment
     * being recreated by the system.
     */
    public static PermissionRationaleDialog newInstance(String permissionTag, int messageId) {
        PermissionRationaleDialog dialog = new PermissionRationaleDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TAG, permissionTag);
        args.putInt(ARG_MESSAGE, messageId);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int messageId = requireArguments().getInt(ARG_MESSAGE);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Zero, which getInt also returns when the argument is absent, leaves a dialog with only
        // its buttons.
        if (messageId != 0) {
            builder.setMessage(messageId);
        }
        // The "package" URI names this app's own details page; cancel only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", requireActivity().getPackageName(), null));
            startActivity(intent);
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
