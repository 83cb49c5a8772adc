/*
 * EditText that reads four input settings from its XML attributes once, at construction, and
 * exposes them through getters.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import app.settings.CharTypeLookup;

public class OssEditText extends EditText {

    private int minLength;
    private boolean required;
    private CharTypeLookup.CharType charType;
    private boolean ignoreLineSeparator;

    public OssEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are looked up with a null namespace. Absent ones default to 0 and false, and
        // an absent charType passes null to CharTypeLookup.fromCode.
        minLength = attrs.getAttributeIntValue(null, "minLength", 0);
        required = attrs.getAttributeBooleanValue(null, "required", false);
        charType = CharTypeLookup.fromCode(
            attrs.getAttributeValue(null, "charType"));
        ignoreLineSeparator = attrs.getAttributeBooleanValue(
            null,
            "ignoreLineSeparator",
            false);
    }

    public boolean isIgnoreLineSeparator() {
        return ignoreLineSeparator;
    }

    public boolean isRequired() {
        return required;
    }

    public CharTypeLookup.CharType getCharType() {
        return charType;
    }

    public int getMinLength() {
        return minLength;
    }
}
