/*
 * A SecureEditTextPreference that passes all three standard constructor forms straight to its
 * parent and adds no behavior, so it is declared and created exactly like the parent.
 */
package com.altaria.android.ims.call.util;

import android.content.Context;
import android.util.AttributeSet;

import com.altaria.android.util.SecureEditTextPreference;

public class CustomizeSecureEditTextPreference extends SecureEditTextPreference {

	public CustomizeSecureEditTextPreference(Context context) {
		super(context);
	}

	public CustomizeSecureEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomizeSecureEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// Include special processing here if necessary.
}
