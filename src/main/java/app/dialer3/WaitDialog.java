/*
 * Progress dialog showing the common wait text that also makes its owning DialogFragment
 * non-cancelable; Builder creates it at once and build returns that instance.
 */
package app.dialer3;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.fragment.app.DialogFragment;

import com.garrebex.voip.android.sdk050voip.R;

public class WaitDialog extends ProgressDialog {
    public static class Builder {
        private final WaitDialog dialog;

        public Builder(Context context, DialogFragment fragment) {
            dialog = new WaitDialog(context, fragment);
        }

        public WaitDialog build() {
            return dialog;
        }
    }

    public WaitDialog(Context context, DialogFragment fragment) {
        super(context);
        setMessage(context.getString(R.string.com0000_common_wait));
        // Uses ProgressDialog's determinate mode.
        setIndeterminate(false);
        fragment.setCancelable(false);
    }

}
