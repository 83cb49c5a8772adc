package com.altaria.android.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.MultiSelectListPreference;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import util.Logger;

public class MultiCheckListPreference extends MultiSelectListPreference {
    /**
     * The constant for Logger.
     */
    static final private String CLASS = "MultiCheckListPreference";

    /**
     * The constructor is same as MultiSelectListPreference.
     * Refer Android SDK document for details.
     */
    public MultiCheckListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The method returns the value in string format.
     */
    public String getValue() {
        // Values are joined with commas in set iteration order, which is not fixed. An empty set
        // gives "". A value containing a comma will not come back intact through setValue.
        Set<String> values = getValues();
        StringBuilder buffer = new StringBuilder();
        for (String value : values) {
            if (0 < buffer.length()) {
                buffer.append(",");
            }

            buffer.append(value);
        }

        return buffer.toString();
    }

    /**
     * The method provides the implementation of value getter.
     * Refer Android SDK document for details.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // No default is taken from XML, so the parent always receives null.
        return null;
    }

    /**
     * The method converts a legacy string value of this key to a set value.
     *
     * @param defaultValue is passed to the parent method.
     */
    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // check if a value of this key exists in the shared preferences
        boolean hasSetInitialValue = true;
        String integerValue = null;

        if (true == getSharedPreferences().contains(this.getKey())) {
            // extract legacy value from shared preferences
            try {
                // getString throws when the stored value is already a set, which leaves that value
                // for the parent. The "" default is never returned, because the key is known to
                // exist.
                integerValue = getSharedPreferences().getString(this.getKey(), "");
            } catch (Exception e) {
                // shared preferences value is not String value
                hasSetInitialValue = false;
            }

            // extracted string value? (value conversion from String to Set<String>)
            if (true == hasSetInitialValue) {
                // remove converted String value from shared preferences
                Logger.log(CLASS, "convert String value to Set<String> value of key: " + this.getKey());
                // The legacy string is removed first, then setValue stores it as a string set
                // under the same key.
                getSharedPreferences().edit().remove(this.getKey()).commit();

                // set converted value
                this.setValue(integerValue);
            }
        }

        // execute  parent method
        super.onSetInitialValue(defaultValue);
    }

    /**
     * The method sets entries.
     *
     * @param entries is the value to be registered.
     */
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
    }

    /**
     * The method to set a comma-separated value.
     * Note: be aware that the encoding method for this value must be the
     * same with one in getValue().
     *
     * @param value in csv format
     */
    public void setValue(String value) {
        Set<String> contents = new HashSet<String>();

        if (!TextUtils.isEmpty(value)) {
            // Tokens are trimmed, empty tokens are skipped and duplicates collapse, so "a, b,,a"
            // gives {"a", "b"}. A null or "" value gives an empty set.
            StringTokenizer tokens = new StringTokenizer(value, ",");
            while (tokens.hasMoreTokens()) {
                contents.add(tokens.nextToken().trim());
            }
        }

        // set value
        setValues(contents);
    }
}
