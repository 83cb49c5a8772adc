/*
 * Shows a ProgressDialog whose message and cancelability are kept in the fragment's arguments, so
 * they are still there when the fragment is re-created.
 */
package app.agc;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
    public static final String TAG = "p";

    /**
     * Use this factory rather than the constructor, since onCreateDialog reads both values from
     * the arguments and getArguments() is null when none were set.
     */
    public static ProgressDialogFragment newInstance(String message, boolean cancelable) {
        ProgressDialogFragment pdf = new ProgressDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putBoolean("cancelable", cancelable);
        pdf.setArguments(bundle);
        return pdf;
    }

    @Override // androidx.fragment.app.DialogFragment
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString("message"));
        // Cancelability is set on the fragment, and it defaults to true when the argument is
        // absent.
        setCancelable(getArguments().getBoolean("cancelable", true));
        return dialog;
    }
}
