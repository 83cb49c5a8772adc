/*
 * Button-like TextView that shows a main text on the first line and a smaller sub text on the
 * second. Each setter stores its value and rebuilds the whole spannable through applyText. The
 * second line is scaled by the ratio of sub size to main size. The sub size starts at half the
 * size from the view's attributes.
 */
package com.garrebex.voip.android.com050plus.client.fragment;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class SkinButton extends TextView {
	
	private SpannableStringBuilder textBuilder = new SpannableStringBuilder();
	private RelativeSizeSpan sizeSpan; 
	
	private float mainTextSize;
	private float subTextSize;
	
	private CharSequence mainText;
	private CharSequence subText;	
	
	public SkinButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}
	
	public SkinButton(Context context, AttributeSet attrs, int defStyle) {		
		super(context, attrs, defStyle);
		
		setClickable(true);
		setFocusable(true);
		setGravity(Gravity.CENTER);
		// Set margins of top or bottom to zero.
		setIncludeFontPadding(false);				
		mainTextSize = getTextSize();
		subTextSize = mainTextSize / 2;
	}
	
	private void applyText() {
		// The ratio is relative to the view's text size. Example: main 20 and sub 10 give 0.5.
		sizeSpan = new RelativeSizeSpan(subTextSize / mainTextSize); 
		int newLinePos = 0;
		textBuilder.clear();
		textBuilder.clearSpans();
		if (mainText != null) {
			textBuilder.append(mainText);
			newLinePos = mainText.length();
		}		
		// The newline is always added, and an empty sub text is replaced by a space, so the span
		// range is never empty and the second line always exists.
		textBuilder.append("\n");
		if (!TextUtils.isEmpty(subText)) {
			textBuilder.append(subText);	
		} else {
			textBuilder.append(" ");
		}
		// Example: main "OK" and sub "abc" give "OK\nabc" with the span on 3..6. With no main text
		// the span starts at 1, just after the newline.
		textBuilder.setSpan(sizeSpan, newLinePos + 1, textBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setText(textBuilder);
	}
	
	/**
	 * Only the ratio of the two sizes is used for the span, so the unit applies only to the main
	 * size passed to setTextSize.
	 */
	public void setTextSizes(int unit, float mainTextSize, float subTextSize) {
		setTextSize(unit, mainTextSize);
		this.mainTextSize = mainTextSize;
		this.subTextSize = subTextSize;		
		applyText();
	}
	
	public CharSequence getMainText() {
		return mainText;
	}
	
	public CharSequence getSubText() {
		return subText;
	}
	
	public void setAlpha(int percent) {
		if (percent < 0) {
			percent = 0;
		}
		if (percent > 100) {
			percent = 100;
		}		
		// percent means transparency: 0 gives 255 (opaque), 50 gives 255 - 127 = 128, and 100
		// gives 0. Only the background drawable changes; the text keeps its alpha.
		int alpha = 0xff - 0xff * percent / 100;
		getBackground().setAlpha(alpha);
		invalidate();		
	}
	
	public void setMainText (CharSequence mainText) {
		this.mainText = mainText;
		applyText();
	}

	public void setSubText (CharSequence subText) {
		this.subText = subText;
		applyText();
	}
}
