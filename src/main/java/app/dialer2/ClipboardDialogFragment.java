/*
 * Shows a two-item copy/paste list for the dialer's number: copy puts the listener's current
 * number on the clipboard as plain text, and paste hands the text of the clipboard's last item
 * back through the listener. The listener is set from outside and is not saved with the fragment,
 * so without one both actions do nothing.
 */
package app.dialer2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.altaria.android.ims.call.ImsTypeHolder;

public class ClipboardDialogFragment extends DialogFragment {
    private ClipboardListener listener;

    private ClipboardListener getListener() {
        return listener;
    }

    public void setListener(ClipboardListener listener) {
        this.listener = listener;
    }

    private void copyToClipboard(ClipboardManager manager) {
        ClipboardListener actionListener = getListener();
        if (actionListener != null) {
            // Copies whatever getNumber returns; for the dialer that is the formatted display
            // text.
            ClipData clip = ClipData.newPlainText("copy_data_tag", actionListener.getNumber());
            manager.setPrimaryClip(clip);
        }
    }

    private void pasteFromClipboard(ClipboardManager manager) {
        ClipboardListener actionListener = getListener();
        if (actionListener != null) {
            ClipData clipData = manager.getPrimaryClip();
            CharSequence text = "";
            // Falls back to an empty string when the clip is missing, has no items or its last
            // item has no text, so setNumber never gets null.
            if (clipData != null && clipData.getItemCount() > 0 && clipData.getItemAt(clipData.getItemCount() - 1).getText() != null) {
                text = clipData.getItemAt(clipData.getItemCount() - 1).getText();
            }
            actionListener.setNumber(text.toString());
        }
    }

    protected Dialog createClipboardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Item order matters: index 0 is copy and index 1 paste, matching the checks in the click
        // handler.
        CharSequence[] items = { getString(ImsTypeHolder.StringIds.copyLabel()), getString(ImsTypeHolder.StringIds.pasteLabel())};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClipboardManager manager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                if (which == 0) {
                    copyToClipboard(manager);
                } else if (which == 1) {
                    pasteFromClipboard(manager);
                }
            }
        });
        return builder.create();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createClipboardDialog();
    }

    public interface ClipboardListener {
        void setNumber(String number);

        String getNumber();
    }
}
