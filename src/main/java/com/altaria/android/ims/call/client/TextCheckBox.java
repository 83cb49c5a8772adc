/*
 * A CheckBox that keeps its current label across state restore: the text read before
 * super.onRestoreInstanceState is set back afterward, replacing any restored text.
 */
package com.altaria.android.ims.call.client;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class TextCheckBox extends CheckBox {

    public TextCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        CharSequence text = getText();
        super.onRestoreInstanceState(state);

        setText(text);
    }
}
