/*
 * Lets the user edit the SIP password preference in a dialog. onCreateDialogView records whether
 * the buttons should be compact, onBindDialogView wires the password field and the show-password
 * check box, and onStart sizes the buttons, disables OK and shows the keyboard. OK is enabled only
 * while the field holds text, the field goes through an AsciiInputFilter, and from API level 33
 * copy, cut and share are removed from its selection menu. onDialogClosed saves the text only on a
 * positive result.
 */
package app.agc;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.client.TextCheckBox;
import com.altaria.android.ims.call.util.SipPasswordPreference;
import common.AsciiInputFilter;

import util.DeviceProfile;
import util.Logger;

/// A [PreferenceDialogFragmentCompat] for [SipPasswordPreference].
///
/// @see [SipPasswordPreference]
public class SipPasswordPreferenceDialog extends PreferenceDialogFragmentCompat {
    /**
     * Set in onCreateDialogView, which runs before onStart reads it.
     */
    private boolean compactButtons = false;
    private EditText passwordField;

    private EditText getPasswordField() {
        return this.passwordField;
    }

    private Button getPositiveButton() {
        // -1 is DialogInterface.BUTTON_POSITIVE, and -2 below is BUTTON_NEGATIVE.
        return ((AlertDialog) getDialog()).getButton(-1);
    }

    public static SipPasswordPreferenceDialog newInstance(String key) {
        SipPasswordPreferenceDialog fragment = new SipPasswordPreferenceDialog();
        Bundle args = new Bundle(1);
        // PreferenceDialogFragmentCompat reads the "key" argument to find its preference.
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        final TextCheckBox b =  view.findViewById(ImsTypeHolder.CallControlIds.showPasswordCheckBoxId());
        EditText et = (EditText) view.findViewById(ImsTypeHolder.CallControlIds.passwordEditTextId());
        this.passwordField = et;
        // Replaces any filters from the layout with AsciiInputFilter alone.
        et.setFilters(new InputFilter[]{new AsciiInputFilter()});
        this.passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the field disables OK again, e.g. deleting its last character.
                SipPasswordPreferenceDialog.this.getPositiveButton().setEnabled(s.length() != 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        if (Build.VERSION.SDK_INT >= 33) {
            this.passwordField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    if (menu != null) {
                        menu.removeItem(android.R.id.copy);
                        menu.removeItem(android.R.id.cut);
                        menu.removeItem(android.R.id.shareText);
                    }
                    // Returning true still shows the selection menu with its other items; false
                    // would cancel the action mode.
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            });
        }
        b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // b is true only for events from some other button, so the input type changes only
                // for the show-password box.
                boolean b = buttonView.getId() != ImsTypeHolder.CallControlIds.showPasswordCheckBoxId();
                Logger.debug("SipPasswordPreferenceDialog", "onCheckedChanged: b=[" + b + "], isChecked=[" + isChecked + "]");
                if (!b) {
                    int i = SipPasswordPreferenceDialog.this.passwordField.getSelectionEnd();
                    // 1 is TYPE_CLASS_TEXT, 144 TYPE_TEXT_VARIATION_VISIBLE_PASSWORD and 128
                    // TYPE_TEXT_VARIATION_PASSWORD. Changing the input type can move the cursor,
                    // so the selection end is saved first and restored afterwards.
                    SipPasswordPreferenceDialog.this.passwordField.setInputType((isChecked ? 144 : 128) | 1);
                    SipPasswordPreferenceDialog.this.passwordField.setSelection(i);
                }
            }
        });
    }

    @Override
    protected View onCreateDialogView(Context context) {
        this.compactButtons = DeviceProfile.isDialogButtonCollapsed(context);
        return super.onCreateDialogView(context);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            ((SipPasswordPreference) getPreference()).setText(getPasswordField().getText().toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.compactButtons) {
            ((AlertDialog) getDialog()).getButton(-1).setWidth(1);
            ((AlertDialog) getDialog()).getButton(-2).setWidth(1);
        }
        // OK starts disabled whatever the field holds; the watcher enables it only after an edit
        // leaves text in the field.
        getPositiveButton().setEnabled(false);
        // 5 is SOFT_INPUT_STATE_ALWAYS_VISIBLE, so the keyboard is shown when the dialog window
        // gets focus.
        getDialog().getWindow().setSoftInputMode(5);
    }
}
