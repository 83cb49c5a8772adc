/*
 * A RadioButton that keeps its current label across state restore: the text captured before
 * super.onRestoreInstanceState is set back afterward, replacing whatever text was restored.
 */
package com.altaria.android.ims.call.client;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class TextRadioButton extends RadioButton {

    public TextRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        CharSequence text = getText();
        super.onRestoreInstanceState(state);

        setText(text);
    }
}
