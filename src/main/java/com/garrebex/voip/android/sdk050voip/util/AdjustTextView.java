package com.garrebex.voip.android.sdk050voip.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Custom view of TextView scaling. This view can shrink TextView text to fit view more easily.
 */
public class AdjustTextView extends TextView {

    /**
     * Preferred text size in pixels; the paint may hold a smaller, shrunk size.
     */
    private float adjustedTextSize;

    public AdjustTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int[] ATTR_TEXT_SIZE = new int[]{ android.R.attr.textSize };
        TypedArray array = context.obtainStyledAttributes(attrs, ATTR_TEXT_SIZE);
        // Falls back to the field's current value of 0 when textSize is not set, and
        // fitTextToWidth then uses the paint size.
        adjustedTextSize = array.getDimension(0, adjustedTextSize);
        array.recycle();
    }

    /**
     * Reports the preferred size, not the possibly shrunk size on the paint.
     */
    @Override
    public float getTextSize() {
        return adjustedTextSize;
    }

    /**
     * Converts the size to pixels with the display metrics, e.g. 14sp at a scaled density of 2
     * gives 28px, then refits the text.
     */
    @Override
    public void setTextSize(int unit, float size) {
        Context context = this.getContext();
        Resources r;
        if (context == null) {
            r = Resources.getSystem();
        } else {
            r = context.getResources();
        }
        // Save preferred text size
        adjustedTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        // Refresh the text label to fit it in its width
        setText(getText());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Refresh the text label to fit it in its width
        setText(getText());
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // To prevent the text label from exceeding the width.
        fitTextToWidth(text);
        super.setText(text, type);
    }

    private void fitTextToWidth(CharSequence text) {
        // Set first to default size
        if (adjustedTextSize <= 0)
            adjustedTextSize = getPaint().getTextSize();

        Paint tempPaint = getPaint();
        float tempTextSize = adjustedTextSize;
        tempPaint.setTextSize(tempTextSize);

        // Compute the available width
        int widthLimit = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();

        // Set the text to fit in the given view bounds
        if (!TextUtils.isEmpty(text) && widthLimit > 0) {
            // Iterate until get a size that fits
            while (tempPaint.measureText(text, 0, text.length()) > widthLimit) {
                // Shrinks by 10% per pass, e.g. 20px becomes 18px and then 16.2px;
                // adjustedTextSize itself stays unchanged.
                tempTextSize *= 0.9f;
                tempPaint.setTextSize(tempTextSize);
            }
        }
    }
}
