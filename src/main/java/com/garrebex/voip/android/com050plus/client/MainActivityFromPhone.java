/*
 * Forwards its launch URI as ACTION_MAIN to the class that service slot 2 supplies, in a new task
 * with activities above it cleared, then finishes at once.
 */
package com.garrebex.voip.android.com050plus.client;

import android.content.Intent;
import android.os.Bundle;

import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.SpitzApplication;

import app.call.resolver.CallServiceResolver;

import util.Logger;

public class MainActivityFromPhone extends BaseActivity {

	@Override
	public void onCreate(Bundle bundle) {
		Logger.info("MainActivityFromPhone", "onCreate");
		super.onCreate(bundle);

		Logger.info("MainActivityFromPhone", "intent: " + getIntent().toUri(0).toString());
		CallServiceResolver appEntry = (CallServiceResolver) SpitzApplication.getServiceObject(2);

		Intent intent = new Intent(Intent.ACTION_MAIN, getIntent().getData(), getApplicationContext(), appEntry.getServiceClass());
		// The two flags are separate bits, so adding them gives the same value as OR-ing them.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		finish();
	}

}
