/*
 * Shows dialogs whose content is built by the hosting Fragment or FragmentActivity, which must
 * implement CommonDialogFragmentListener. Each dialog is tagged with the host class's simple name
 * plus an int id, so showing the same id twice reuses the fragment already added, and the dismiss
 * calls find it by that tag. The id and the caller's arguments are stored in the fragment
 * arguments; onCreateDialog asks the listener for a Dialog, and onStart reports the shown dialog
 * back to it. Cancel and dismiss events go to optional listeners before the base handling runs.
 */
package util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class CommonDialogFragment extends DialogFragment {
    private CommonDialogFragmentListener listener;
    private DialogInterface.OnDismissListener dismissListener;
    private DialogInterface.OnCancelListener cancelListener;

    /**
     * Searches the host's child fragment manager, where showFromFragment adds the dialog; does
     * nothing when no dialog with that id is present. Dismissing with state loss allowed lets this
     * run after the host has saved its state.
     */
    public static void dismissByFragment(@NonNull Fragment fragment, int which) {
        String tag = buildTag(fragment.getClass(), which);
        CommonDialogFragment dialog = (CommonDialogFragment) fragment.getChildFragmentManager().findFragmentByTag(tag);
        if (null != dialog) {
            dialog.dismissAllowingStateLoss();
        }
    }

    public static void dismissByActivity(@NonNull FragmentActivity fragmentActivity, int which) {
        String tag = buildTag(fragmentActivity.getClass(), which);
        CommonDialogFragment dialog = (CommonDialogFragment) fragmentActivity.getSupportFragmentManager().findFragmentByTag(tag);
        if (null != dialog) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * A host class MainActivity with which 3 gives the tag MainActivity:dialog:3.
     */
    private static String buildTag(@NonNull Class<?> fragmentActivityClass, int which) {
        return fragmentActivityClass.getSimpleName() + ":dialog:" + which;
    }

    /**
     * Caller args are copied first, so the dialog_fragment_tag and dialog_id keys override entries
     * of the same name in args.
     */
    private static CommonDialogFragment newInstance(@NonNull String tag, int which, @Nullable Bundle args) {
        CommonDialogFragment dialogFragment = new CommonDialogFragment();
        Bundle arguments = new Bundle();
        if (null != args) {
            arguments.putAll(args);
        }
        arguments.putString("dialog_fragment_tag", tag);
        arguments.putInt("dialog_id", which);
        dialogFragment.setArguments(arguments);
        return dialogFragment;
    }

    /**
     * Throws IllegalArgumentException unless the fragment is itself the listener. If a dialog with
     * this tag already exists, it is returned as is, without the new args or listener.
     */
    public static CommonDialogFragment showFromFragment(@NonNull Fragment fragment, int which, @Nullable Bundle args) {
        CommonDialogFragmentListener listener;
        if (fragment instanceof CommonDialogFragmentListener) {
            listener = (CommonDialogFragmentListener) fragment;
        } else {
            throw new IllegalArgumentException("Argument fragmentActivity must implement CommonDialogFragmentListener");
        }

        String tag = buildTag(fragment.getClass(), which);

        CommonDialogFragment dialogFragment = (CommonDialogFragment) fragment.getChildFragmentManager().findFragmentByTag(tag);

        if (null == dialogFragment) {
            dialogFragment = newInstance(tag, which, args);
            dialogFragment.setListener(listener);
            dialogFragment.show(fragment.getChildFragmentManager(), tag);
        }
        return dialogFragment;
    }

    public static CommonDialogFragment showFromActivity(@NonNull FragmentActivity fragmentActivity, int which, @Nullable Bundle args) {
        CommonDialogFragmentListener listener;
        if (fragmentActivity instanceof CommonDialogFragmentListener) {
            listener = (CommonDialogFragmentListener) fragmentActivity;
        } else {
            throw new IllegalArgumentException("Argument fragmentActivity must implement CommonDialogFragmentListener");
        }

        String tag = buildTag(fragmentActivity.getClass(), which);

        CommonDialogFragment dialogFragment = (CommonDialogFragment) fragmentActivity.getSupportFragmentManager().findFragmentByTag(tag);

        if (null == dialogFragment) {
            dialogFragment = newInstance(tag, which, args);
            dialogFragment.setListener(listener);
            dialogFragment.show(fragmentActivity.getSupportFragmentManager(), tag);
        }
        return dialogFragment;
    }

    public void setListener(@Nullable CommonDialogFragmentListener listener) {
        this.listener = listener;
    }

    public interface CommonDialogFragmentListener {
        Dialog createDialog(int which, @Nullable Bundle args, CommonDialogFragment dialogFragment);

        void onDialogStart(int which, Dialog dialogInterface, @Nullable Bundle args, CommonDialogFragment dialogFragment);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialogInterface) {
        Logger.verbose("CommonDialogFragment", "onCancel tag:" + getTag());
        if (null != cancelListener) {
            cancelListener.onCancel(dialogInterface);
        }
        super.onCancel(dialogInterface);
    }

    /**
     * Saved state is merged into the arguments before the listener builds the dialog, so restored
     * values override the originals; if the listener returns null, the base DialogFragment dialog
     * is used.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.verbose("CommonDialogFragment", "onCreateDialog tag:" + getTag());
        Bundle args = getArguments();
        int which = args.getInt("dialog_id");
        if (null != savedInstanceState) {
            args.putAll(savedInstanceState);
        }
        Dialog onCreateDialog = listener.createDialog(which, args, this);
        return onCreateDialog == null ? super.onCreateDialog(savedInstanceState) : onCreateDialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialogInterface) {
        Logger.verbose("CommonDialogFragment", "onDismiss tag:" + getTag());
        if (dismissListener != null) {
            dismissListener.onDismiss(dialogInterface);
        }
        super.onDismiss(dialogInterface);
    }

    /**
     * Runs after super.onStart has shown the dialog, so the listener receives the live Dialog
     * together with the id and arguments.
     */
    @Override
    public void onStart() {
        Logger.verbose("CommonDialogFragment", "onStart tag:" + getTag());
        super.onStart();
        Bundle args = getArguments();
        int which = args.getInt("dialog_id");
        listener.onDialogStart(which, getDialog(), args, CommonDialogFragment.this);
    }

    /**
     * Merges saved state into the arguments again, so later onStart calls see the restored values.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Bundle args = getArguments();
        if (null != savedInstanceState) {
            args.putAll(savedInstanceState);
        }
    }

    /**
     * Each setter holds a single listener in a field, and a later call replaces the earlier one.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }
}
