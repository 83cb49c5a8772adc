/*
 * Alert dialog that shows its message in its own padded TextView inside a vertical layout, with a
 * neutral close button. The constructor also makes the owning DialogFragment non-cancelable.
 * Builder creates the dialog at once; setCloseListener only swaps the close button's listener, and
 * build returns that same instance.
 */
package app.dialer3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garrebex.voip.android.sdk050voip.R;

public class MessageDialog extends AlertDialog {
    public static class Builder {
        private Context context;
        private final MessageDialog dialog;

        public Builder(Context context, DialogFragment fragment) {
            this.context = context;
            dialog = new MessageDialog(context, fragment);
        }

        public MessageDialog build() {
            return dialog;
        }

        public Builder setCloseListener(DialogInterface.OnClickListener listener) {
            dialog.setCloseButton(listener);
            return this;
        }
    }

    private TextView messageView;
    private Context context;

    public MessageDialog(Context context, DialogFragment fragment) {
        super(context);
        this.context = context;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        messageView = new TextView(context);
        // Padding values are raw pixels, not density-scaled.
        messageView.setPadding(5, 5, 5, 5);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        messageView.setLayoutParams(linearLayoutParams);

        layout.addView(messageView);
        setView(layout);
        // Starts with a close button that has no listener; a later setCloseButton call overwrites
        // the same neutral slot.
        setCloseButton(null);
        fragment.setCancelable(false);
    }

    public void setCloseButton(DialogInterface.OnClickListener listener) {
        setButton(BUTTON_NEUTRAL, context.getText(R.string.common_close), listener);
    }

    /**
     * Overridden so the text lands in messageView rather than in AlertDialog's built-in message
     * area.
     */
    @Override
    public void setMessage(CharSequence sequence) {
        messageView.setText(sequence);
    }

    /**
     * resId must name a text resource that the dialog's context can resolve.
     */
    public void setMessageRes(int resId) {
        setMessage(context.getText(resId));
    }
}
