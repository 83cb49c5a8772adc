/*
 * Button that keeps a checked state from CompoundButton and uses the platform button style by
 * default when inflated from XML.
 */
package com.garrebex.voip.android.com050plus.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 選択ボタン
 */
public class SelectButton extends CompoundButton {

    public SelectButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SelectButton(Context context, AttributeSet attrs) {
        // android.R.attr.buttonStyle is the default style attribute, so unstyled instances look
        // like regular buttons.
        this(context, attrs, android.R.attr.buttonStyle);
    }
}
