/*
 * A plain Preference that uses the layout from ResourceIds.resourceId. The two-argument
 * constructor passes dialogPreferenceStyle as the default style attribute, so instances inflated
 * from XML take that theme style.
 */
package com.altaria.android.ims.call.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import app.carrier.ResourceIds;

public class MorePreference extends Preference {

	public MorePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle );
		
		initLayout();
	}

	public MorePreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	private void initLayout() {

		setLayoutResource(ResourceIds.resourceId);
	}
}
