/*
 * Text-entry preference that keeps its text in the parent in decrypt form and hands it out in
 * encrypt form, since setText runs decrypt on incoming text and getText runs encrypt on outgoing
 * text. It also applies an inputType read from the layout attributes to the dialog's EditText
 * through a bind listener.
 */
package com.altaria.android.util;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;

import util.SecureSettingsUtils;

public class SecureEditTextPreference extends EditTextPreference {

    /**
     * Stays zero until an inputType attribute is read; a later applyInputFilters call still passes
     * the current value to the EditText.
     */
    private int inputType = 0x00;

    public SecureEditTextPreference(Context context) {
        super(context);
    }

    public SecureEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readInputTypeAttribute(attrs);
    }

    public SecureEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readInputTypeAttribute(attrs);
    }

    public SecureEditTextPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        readInputTypeAttribute(attrs);
    }

    private void readInputTypeAttribute(AttributeSet attrs) {
        if (attrs != null) {
            final int countAttributes = attrs.getAttributeCount();
            for (int index = 0; index < countAttributes; ++index) {
                // Only the first attribute named inputType is used, because the loop stops there.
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

    public void applyInputFilters(final InputFilter[] inputFilters) {
        setOnBindEditTextListener(new OnBindEditTextListener() {
            public void onBindEditText(@NonNull EditText editText) {
                if (inputFilters != null) {
                    editText.setFilters(inputFilters);
                }
                // inputType is read each time an EditText is bound, not when the listener is
                // created, so later changes to the field take effect.
                editText.setInputType(inputType);
            }
        });
    }

    @Override
    public String getText() {
        return SecureSettingsUtils.encrypt(super.getText());
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // The stored text, or the given default, goes through encrypt here and then through
        // decrypt in setText before it reaches the parent.
        setText(SecureSettingsUtils.encrypt(getPersistedString((String) defaultValue)));
    }

    @Override
    public void setText(String text) {
        super.setText(SecureSettingsUtils.decrypt(text));
    }
}
