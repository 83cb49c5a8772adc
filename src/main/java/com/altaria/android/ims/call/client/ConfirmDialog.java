/*
 * Builds a confirm/cancel alert dialog for an activity. The positive button calls onConfirm, and
 * both the negative button and cancelling through the fragment call onCancel2. Each call happens
 * only when the activity implements ConfirmListener; otherwise the buttons just close the dialog.
 */
package com.altaria.android.ims.call.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.altaria.android.ims.call.ImsTypeHolder.StringIds;

import util.CommonDialogFragment;

public class ConfirmDialog {
  public interface ConfirmListener {
    void onConfirm();
    void onCancel2();
  }

  public AlertDialog createDialog(final Activity activity, CommonDialogFragment fragment) {
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(StringIds.confirmTitle()).setMessage(StringIds.confirmMessage()).setPositiveButton(StringIds.confirmButton(), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (activity instanceof ConfirmListener) {
          ((ConfirmListener) activity).onConfirm();
        }
      }
    }).setNegativeButton(StringIds.cancelButton(), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (activity instanceof ConfirmListener) {
          ((ConfirmListener) activity).onCancel2();
        }
      }
    }).create();

    // Cancelling without a button, such as back or a touch outside, reaches the activity only
    // through this fragment listener; the dialog itself gets no cancel listener.
    fragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        if (activity instanceof ConfirmListener) {
          ((ConfirmListener) activity).onCancel2();
        }
      }
    });

    return dialog;
  }
}
