/*
 * Image button that serves as an end-call control, reporting each click to an end-call callback.
 */
package com.garrebex.voip.android.client;

import app.dialer.ActionCallback;
import app.dialer.CallControl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class NormalEndCallButton extends ImageButton 
	implements CallControl {
	private ActionCallback endCallListener;
	@Override
	public void endCall() {
		// Ending the call programmatically goes through `performClick`, so click listeners and the
		// callback both fire.
		performClick();
	}

	@Override
	public boolean performClick() {
		// The callback runs after normal click handling, whether or not a click listener consumed
		// the click.
		boolean consumed = super.performClick();
		if (endCallListener != null) {
			endCallListener.onEndCall();
		}
		return consumed;
	}

	@Override
	public void setOnEndCallListener(ActionCallback listener) {
		endCallListener = listener;		
	}

	public NormalEndCallButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NormalEndCallButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
