/*
 * Supplies app configuration by taking the base class's login and logout intents and pointing each
 * at a concrete service class. Starting either intent then reaches that service.
 */
package app.screen;

import android.content.Context;
import android.content.Intent;

import com.garrebex.voip.android.com050plus.service.IpphoneService;
import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.client.CallService;

import app.locator.AppConfig;

public class ServiceIntentProvider extends AppConfig {
	@Override
	public String getVersionName(Context context) {
		return context.getString(R.string.common_application_not_found);
	}

	@Override
	public Intent createLoginIntent(Context context) {
		Intent intent = super.createLoginIntent(context);
        // setClass replaces only the target component, so the action and extras set by the base
        // class are kept.
        intent.setClass(context, IpphoneService.class);
        return intent;
	}

	@Override
	public Intent createLogoutIntent(Context context) {
		Intent intent = super.createLogoutIntent(context);
        intent.setClass(context, CallService.class);
        return intent;
	}
}
