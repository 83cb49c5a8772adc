/*
 * A secure dialog preference that uses the sipPasswordDialog layout and reads and writes its text
 * directly as the preference's persisted string.
 */
package com.altaria.android.ims.call.util;

import android.content.Context;
import android.util.AttributeSet;

import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.util.SecureDialogPreference;

public class SipPasswordPreference extends SecureDialogPreference {

	public SipPasswordPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initLayout();
	}

	public SipPasswordPreference(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		initLayout();
	}
	
	private void initLayout() {
		
		setDialogLayoutResource(ImsTypeHolder.CallLayouts.sipPasswordDialog());
	}

	public String getText() {
		
		// Returns null when nothing has been persisted for this preference.
		return getPersistedString( null );
	}

	public void setText(String text) {
		
		// If the preference is not persistent, persistString returns false and nothing is saved.
		persistString(text);
	}
}
