/*
 * Starts the IMS service on boot or after this app's package is replaced, when the auto-start
 * setting allows it, and asks the service to shut down quickly on device shutdown. All starts and
 * stops go through the ServiceResolver taken from SessionCache when the receiver is created.
 */
package com.altaria.android.ims.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ims.ServiceActions;
import app.ims.ServiceResolver;
import app.ims.SettingsHandler;
import app.locator.SessionCache;
import util.Logger;

public class ImsServiceStarter extends BroadcastReceiver implements ServiceActions {

	ServiceResolver serviceController = (ServiceResolver)SessionCache.get(1);

	/**
	 * If the auto-start setting cannot be read, the start is skipped with a warning.
	 */
	protected void startIfEnabled(Context context) {
		SettingsHandler settings = new SettingsHandler(context);

		boolean autoStart = false;
		try {
			autoStart = settings.isEnabledSetting("framework.core", 131076);
		} catch (Exception ex) {
			Logger.warn("ImsServiceStarter", "Settings has not been initialized");
			return;
		}

		startOrSkip(context, autoStart);
	}

	protected void startOrSkip(Context context, boolean start) {
		if (start) {
			Logger.debug("ImsServiceStarter", "start IMS service");
			// The start intent is marked with cause "auto" and started as a foreground service.
			Intent intent = serviceController.createStartIntent(context);
			intent.putExtra("cause", "auto");
			serviceController.startForegroundServiceCompat(context, intent);
		} else {
			Logger.debug("ImsServiceStarter", "skip start IMS service on boot");
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			Logger.info("ImsServiceStarter", "Received " + Intent.ACTION_BOOT_COMPLETED);
			startIfEnabled(context);
		} else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
			Logger.debug("ImsServiceStarter", "Received " + Intent.ACTION_MY_PACKAGE_REPLACED);
			startIfEnabled(context);
			// The resolver's onPrepare runs after the start attempt, whether or not the service
			// was started.
			serviceController.onPrepare(context);
		} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			String packageName = "package:" + context.getPackageName();
			Logger.debug("ImsServiceStarter","PackageName:"+packageName);
			Logger.debug("ImsServiceStarter","DataString:"+intent.getDataString());

			// The generic replace broadcast covers every package, so the receiver acts only on a
			// data string of "package:" plus this app's package name.
			if (packageName.equals(intent.getDataString())) {
				startIfEnabled(context);
				serviceController.onPrepare(context);
			}
		} else if (Intent.ACTION_SHUTDOWN.equals(action)) {
			Logger.debug("ImsServiceStarter", "quit IMS service");

			// Nothing is sent when the service is not available; otherwise a quick-down intent
			// with a delay of 300 is started.
			if (!serviceController.isAvailable(context)) {
				Logger.warn("ImsServiceStarter", "IMS service is stopped");
				return;
			}

			Intent quickDown = serviceController.createQuickDownIntent(context);
			quickDown.putExtra("delay", 300L);
			serviceController.startForegroundServiceCompat(context, quickDown);
		}

	}

}
