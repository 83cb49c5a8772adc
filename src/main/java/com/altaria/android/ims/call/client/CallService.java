/*
 * Android service that passes its lifecycle callbacks to a CallHandler. In onCreate it fetches a
 * CallServiceResolver from SpitzApplication's service objects at index 2 and gets the handler from
 * it, so every later callback relies on that setup. Clients binding with BIND_ACTION receive a
 * CallBinder exposing the handler; other bind intents receive null.
 */
package com.altaria.android.ims.call.client;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.altaria.android.ims.call.SpitzApplication;

import app.call.dialog.ImsActions;
import app.call.resolver.CallServiceResolver;
import app.call.state.CallHandler;

import util.Logger;

public class CallService extends Service implements ImsActions {

	public static final String TAG = "CallActivity#" + CallService.class.getSimpleName();

	private CallHandler controller;
	private CallServiceResolver component;
	private CallBinder binder;

	@Override
	public IBinder onBind(Intent intent) {
		Logger.log(TAG, "onBind");
		// The handler is notified for every bind intent, including ones that are then refused with
		// null.
		controller.bindActivity(intent);
		if (BIND_ACTION.equals(intent.getAction())) {
			return binder;
		} else {
			return null;
		}
	}

	@Override
	public void onCreate() {
		Logger.log(TAG, "onCreate");
		component = (CallServiceResolver) SpitzApplication.getServiceObject(2);
		controller = component.getServiceBinder(this);
		binder = new CallBinder();
	}

	@Override
	public void onDestroy() {
		Logger.log(TAG, "onDestroy");
		controller.destroy();
		controller = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.log(TAG, "onStartCommand:Intent=" + intent);
		controller.onStartCommand(intent, flags, startId);
		// START_NOT_STICKY keeps the system from recreating the service after its process is
		// killed.
		return START_NOT_STICKY;
	}

	// タスク削除時に呼ばれる
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Logger.log(TAG, "onTaskRemoved");
		controller.stopCall();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.log(TAG, "onUnbind");
		// Returning false means onRebind is never called for later bindings.
		return false;
	}

	public class CallBinder extends Binder {
		public CallHandler getController() {
			// Reads the field on each call, so it returns null after onDestroy has cleared it.
			return controller;
		}
	}

}
