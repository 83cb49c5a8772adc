/*
 * Abstract dialog preference that sends its persisted string through SecureSettingsUtils. Values
 * go through decrypt before they are stored and through encrypt when they are read back, so
 * subclasses only ever handle the encrypt form.
 */
package com.altaria.android.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import util.SecureSettingsUtils;

abstract public class SecureDialogPreference extends DialogPreference {
    public SecureDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecureDialogPreference(Context ctxt, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, defStyle);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return SecureSettingsUtils.encrypt(
                super.getPersistedString(
                        SecureSettingsUtils.decrypt(defaultReturnValue)
                )
        );
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // The default goes through encrypt first because getPersistedString runs decrypt on its
        // fallback argument; the result is then written back through persistString.
        persistString(getPersistedString(SecureSettingsUtils.encrypt((String) defaultValue)));
    }

    @Override
    protected boolean persistString(String value) {
        return super.persistString(SecureSettingsUtils.decrypt(value));
    }
}
