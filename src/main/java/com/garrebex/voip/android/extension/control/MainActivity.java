/*
 * Screen with two buttons that send events through ExtensionUtils. The primary button builds a
 * CallInfo in mode 4, named with the current time, and sends it as event 4. The secondary button
 * sends event 0 with no call.
 */
package com.garrebex.voip.android.extension.control;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.util.Date;

import app.call.extension.CallInfo;

import app.extension.ButtonIds;
import app.extension.ExtensionUtils;
import app.extension.LayoutIds;

public class MainActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.layoutId);
		findViewById(ButtonIds.primaryId).setOnClickListener(this);
		findViewById(ButtonIds.secondaryId).setOnClickListener(this);
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}


	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == ButtonIds.primaryId) {
	        // The current date string as the name gives each press a distinct title.
	        CallInfo call = new CallInfo();
	        Date nd = new Date(System.currentTimeMillis());
	        call.setName(nd.toString());
	        call.setMode(4);
	        ExtensionUtils.notifyEvent(this, 4, call);
		} else if (v.getId() == ButtonIds.secondaryId) {
			// Sends event 0 with a null call, in contrast to the primary button.
			ExtensionUtils.notifyEvent(this, 0, null);
		}

	}

}
