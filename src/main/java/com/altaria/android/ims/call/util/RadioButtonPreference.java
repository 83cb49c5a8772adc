/*
 * A preference row with a radio button, where all instances share one static selected key and
 * button. Binding checks the row whose key matches the stored key. A user check unchecks the
 * previously selected button, and dependents are disabled while a row is unchecked. Constructing
 * any instance clears the shared selection.
 */
package com.altaria.android.ims.call.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.altaria.android.ims.call.ImsTypeHolder;

import util.Logger;

import app.carrier.ResourceIds;

public class RadioButtonPreference extends Preference implements CompoundButton.OnCheckedChangeListener {

	private RadioButton radioButton;
	private boolean suppressListener = false;
	private boolean selectable = true;
	
	private static String selectedKey;
	private static CompoundButton selectedButton;
	
	public RadioButtonPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initLayoutAndState();
	}
	
	public RadioButtonPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.preferenceStyle);
	
	}

	public RadioButtonPreference(Context context) {
		this(context, null);
	}

	private void initLayoutAndState() {

		setLayoutResource(ResourceIds.resourceId);
		setWidgetLayoutResource(ImsTypeHolder.CallLayouts.radioButtonWidget());
		
		// Clearing the static fields here means each new instance drops any selection made through
		// earlier ones, so select() has to come after all rows are constructed.
		selectedButton = null;
		selectedKey = null;
	}
	
	public void select() {

		if (radioButton != null) {
			radioButton.setChecked(true);
		}
		else {
			// The row is not bound yet, so only the key is recorded; the next onBindViewHolder
			// checks the button because the keys then match.
			selectedKey = getKey();
		}
	}
	
	public boolean isChecked() {
		
		String key = getKey();
		
		return key.equals(selectedKey);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {

		super.onBindViewHolder(holder);

		View view = holder.itemView.findViewById(ImsTypeHolder.CallControlIds.radioButton());

		if (view != null && view instanceof RadioButton) {
			
			radioButton = (RadioButton)view;

			if (selectable) {

				radioButton.setOnCheckedChangeListener(this);
				
				boolean checked = getKey().equals(selectedKey);

				if (checked) {
				
					selectedButton = radioButton;
					selectedKey = getKey();
				}
				
				// The listener is already attached, so this flag makes onCheckedChanged return
				// right after logging instead of treating the restored state as a user change.
				suppressListener = true;
				
				radioButton.setChecked(checked);
				
				suppressListener = false;
			}
			else {
				
				radioButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		Logger.info("RadioButtonPreference", "ID: "+getKey()+ " :"+isChecked);
		
		if (suppressListener) {
			
			return;
		}
		
		if (isChecked) {
			// Unchecking the old button runs that preference's onCheckedChanged with false, which
			// nulls the shared fields; the next two lines then set them to this button and key.
			if (selectedButton != null) {
				selectedButton.setChecked(false);
			}

			selectedButton = buttonView;
			selectedKey = getKey();
		}
		else {
			
			selectedButton = null;
			selectedKey = null;
		}
		
		callChangeListener(isChecked);

		notifyDependencyChange(shouldDisableDependents());
		
		notifyChanged();
	}

	@Override
	public void setSelectable(boolean selectable) {
		
		this.selectable = selectable;
	}
	
	@Override
	public boolean shouldDisableDependents() {

		boolean shouldDisable = !isChecked();

		return shouldDisable;
	}
}
