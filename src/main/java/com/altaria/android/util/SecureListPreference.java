/*
 * List preference whose entry values go through SecureSettingsUtils.decrypt once, in every
 * constructor, so the parent stores and matches values in decrypt form. getDecodedValue and
 * setEncodedValue convert between that form and the encrypt form, while getValue and setValue pass
 * the parent's value through unchanged.
 */
package com.altaria.android.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import util.SecureSettingsUtils;

public class SecureListPreference extends ListPreference {
    public SecureListPreference(Context context) {
        super(context);
        encodeEntryValues();
    }

    public SecureListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        encodeEntryValues();
    }

    public SecureListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        encodeEntryValues();
    }

    public SecureListPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        encodeEntryValues();
    }

    private void encodeEntryValues() {
        // get entry values
        CharSequence[] encodedValues = super.getEntryValues();
        // Without entry values there is nothing to convert.
        if (encodedValues == null) {
            return;
        }

        // convert entry values
        for (int position = 0; position < encodedValues.length; position++) {
            // Elements are replaced inside the array that getEntryValues returned, and
            // setEntryValues then stores that same array.
            encodedValues[position] = SecureSettingsUtils.decrypt(encodedValues[position].toString());
        }

        // set converted entry values
        setEntryValues(encodedValues);
    }

    public String getDecodedValue() {
        String encodedValue = super.getValue();

        // Returns the parent's stored value after it goes through encrypt.
        return SecureSettingsUtils.encrypt(encodedValue);
    }

    public void setEncodedValue(String encodedValue) {
        String decodedValue = SecureSettingsUtils.decrypt(encodedValue);

        // The value is stored after decrypt so that it matches the decrypt form already applied to
        // the entry values.
        setValue(decodedValue);
    }

    @Override
    public String getValue() {
        return super.getValue();
    }

    @Override
    public void setValue(String decodedValue) {
        super.setValue(decodedValue);
    }
}
