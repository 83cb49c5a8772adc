package com.altaria.android.util;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.function.IntSupplier;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;

import util.Logger;

/**
 * The extended preference class those input value is integer.
 */
public class EditIntegerPreference extends EditTextPreference {
    /**
     * The constant for Logger.
     */
    static final private String CLASS = "EditIntegerPreference";

    private int inputType = 0x00;

    /**
     * This constructor reads no attributes, so inputType stays 0 and no bind listener is
     * installed.
     */
    public EditIntegerPreference(Context context) {
        super(context);
    }

    public EditIntegerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readInputTypeAttribute(attrs);
    }

    public EditIntegerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readInputTypeAttribute(attrs);
    }

    public EditIntegerPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        readInputTypeAttribute(attrs);
    }

    /**
     * Only the first attribute named "inputType" is used, matched by name alone. A value of 0 or
     * below installs no bind listener.
     */
    private void readInputTypeAttribute(AttributeSet attrs) {
        if (attrs != null) {
            final int countAttributes = attrs.getAttributeCount();
            for (int index = 0; index < countAttributes; ++index) {
                if ("inputType".equals(attrs.getAttributeName(index))) {
                    this.inputType = attrs.getAttributeIntValue(index, 0x00);
                    if (this.inputType > 0x00) {
                        applyInputFilters(null);
                    }
                    break;
                }
            }
        }
    }

    /**
     * This replaces any bind listener set earlier. A null array keeps the field's current filters.
     * inputType is applied again on every bind.
     */
    public void applyInputFilters(final InputFilter[] inputFilters) {
        setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            public void onBindEditText(@NonNull EditText editText) {
                if (inputFilters != null) {
                    editText.setFilters(inputFilters);
                }
                editText.setInputType(inputType);
            }
        });
    }

    /**
     * Converts a legacy integer value stored under this key to a string value
     * before the parent sets the initial value.
     *
     * @param shouldPersist
     */
    @Override
    protected void onSetInitialValue(Object shouldPersist) {
        // check if a value of this key exists in the shared preferences
        boolean hasIntegerValue = true;
        int integerValue = 0x00;

        // If the key is absent, the parent applies the default directly.
        if (true == getSharedPreferences().contains(this.getKey())) {
            // extract legacy value from shared preferences
            try {
                // getInt throws when the stored value is not an int, such as a string that was
                // already converted. The value is then left for the parent.
                integerValue = getSharedPreferences().getInt(this.getKey(), 0x00);
            } catch (Exception e) {
                // shared preferences value is not integer value
                hasIntegerValue = false;
            }

            // extracted integer value? (value conversion from integer to string)
            if (true == hasIntegerValue) {
                // remove converted integer value from shared preferences
                Logger.log(CLASS, "convert Integer-value to String-value of key: " + this.getKey());
                // Removal must come before setText, because setText persists the string under this
                // same key. For example, a stored int 5 becomes the string "5", which the parent
                // then reads.
                getSharedPreferences().edit().remove(this.getKey()).commit();

                // store integer value with text format
                this.setText(String.valueOf(integerValue));
            }
        }

        // execute  parent method
        super.onSetInitialValue(shouldPersist);
    }

    /**
     * The number in the field. Text that is not a decimal int (a cleared field, for example) is
     * replaced in the field by the stored number, which is returned instead.
     */
    public static int intOrStored(EditTextPreference pref, IntSupplier stored) {
        try {
            return Integer.valueOf(pref.getText());
        } catch (NumberFormatException e) {
            int value = stored.getAsInt();
            pref.setText(Integer.toString(value));
            return value;
        }
    }
}
