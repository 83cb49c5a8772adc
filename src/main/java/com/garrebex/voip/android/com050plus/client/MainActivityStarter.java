/*
 * Launch screen that decides when MainActivity may be shown. onCreate leaves at once if a call or
 * test-call activity is already in front. If the IMS service is already available, it starts the
 * service and forwards straight away. Otherwise it shows a splash, runs settings setup and the
 * service start on a worker, and waits for two events: a READY_ACTION broadcast and a 2-second
 * timer. Whichever of the two comes second calls startMainActivity, so the splash stays for at
 * least two seconds and until the app is ready.
 */
package com.garrebex.voip.android.com050plus.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.garrebex.voip.android.client.push.call.PushCallHelper;
import com.garrebex.voip.android.com050plus.setting.NonMemberTestCallActivity;
import com.garrebex.voip.android.com050plus.setting.TestCallActivity;
import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.ComApplication;
import com.altaria.android.ims.call.SpitzApplication;

import app.call.dialog.ImsActions;
import app.call.resolver.CallServiceResolver;
import app.connectivity.AddCodeManager;
import app.ims.ServiceResolver;
import app.ims.SettingsHandler;
import app.locator.AppConfig;
import recovery.ServiceRecovery;

import util.ConcurrentUtils;
import util.LogLevel;
import util.Logger;

public class MainActivityStarter extends BaseActivity {

	static {
		// Runs once per class load, before any instance code, so logging works from the first
		// onCreate. loadLogLevel later replaces this level with the stored setting.
		Logger.loadNativeLibrary("sdk050Client");
		Logger.setLevel(10);
	}

	/**
	 * The receiver is registered with RECEIVER_NOT_EXPORTED, so only broadcasts with this action
	 * from inside this app reach it.
	 */
	public static final String READY_ACTION =
			AppConfig.apiKey + "READY_TO_START";

	// True while this activity is in the foreground
	private boolean resumed;

	// only for race condition
	private boolean readyReceived;
	/**
	 * readyReceived and timedOut are each set by one of the two events. Both the receiver and the
	 * handler run on the main thread, so the flags are never touched at the same time.
	 */
	private boolean timedOut;
	private Handler handler;
	private TimeoutRunnable timeoutTask;

	private CallServiceResolver callManager;
	private ServiceResolver imsManager;

	private ReadyReceiver readyReceiver;

	private Context context;

	/**
	 * Reads the extra from this activity's own launch intent and copies only LOG_ACTION onto the
	 * forwarded intent. Any other value leaves the action as ACTION_MAIN.
	 */
	private void applyLaunchAction(Intent intent)
	{		 
		Intent i = getIntent();
		if(intent == null) { return; }

		String action = i.getStringExtra("EXTRA_LAUNCH_ACTION");

		if(ImsActions.LOG_ACTION.equals(action)) {
			intent.setAction(ImsActions.LOG_ACTION);
		}
	}

	/**
	 * Called from the main thread on the fast path and from the worker thread in
	 * InitialTaskCallback. After the start it binds to the IMS service and schedules the recovery
	 * alarm. All of this happens only when the resolver returns a start intent.
	 */
	private void startImsService() {
		Logger.debug("MainActivityStarter", "startImsService");

		Intent intent = imsManager.createStartIntent(this);
		if (intent != null) {
			if (PushCallHelper.isPushCallEnabled(this)) {
				intent.putExtra("cause", "boot_only");
			}
			// A plain startService is used only while the activity is in the foreground. Otherwise
			// the start goes through the foreground-service helper, because newer Android
			// restricts service starts from the background.
			if (resumed) {
				startService(intent);
			} else {
				 imsManager.startForegroundServiceCompat(this, intent);
			}

			((SpitzApplication)getApplication()).bindIms();

			ServiceRecovery.scheduleAlarm(this);
		}
	}

	/**
	 * Ready half of the handshake: it records readiness and forwards only if the timer has already
	 * run.
	 */
	private class ReadyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (READY_ACTION.equals(intent.getAction())) {
				Logger.info("MainActivityStarter", "Ready to start");
				readyReceived = true;
				if (timedOut) {
					startMainActivity();
				}
			}
		}
	}

	/**
	 * Timer half of the handshake: it forwards only if the ready broadcast has already arrived.
	 */
	private class TimeoutRunnable implements Runnable {
		@Override
		public void run() {
			Logger.info("MainActivityStarter", "Timeout to start");
			timedOut = true;
			if (readyReceived) {
				startMainActivity();
			}
		}
	}

	/**
	 * Runs on a ConcurrentUtils worker. initSettings finishes before startImsService is called,
	 * since perform runs the two in sequence.
	 */
	private class InitialTaskCallback implements ConcurrentUtils.Action {
		@Override
		public void perform() {
			Logger.info("MainActivityStarter", "InitialTask start");

			// this may take long time
			ComApplication.initSettings("MainActivityStarter", MainActivityStarter.this);

			startImsService();

			Logger.info("MainActivityStarter", "InitialTask end");
		}
	}

	/**
	 * Reached once per launch, from the fast path or from the second event of the handshake. The
	 * stored log level is loaded first.
	 */
	private void startMainActivity() {
		loadLogLevel();

		Logger.info("MainActivityStarter", "startMainAcitivty");
		Uri uri = getIntent().getData();
		boolean isFromHistory = (getIntent().getFlags()
				& Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0;
		boolean isInitSetup = MainActivityFromUri.isInitSetupUri(uri);
		// When the app is reopened from recents, the init-setup URI of the first launch is dropped
		// so setup does not run again.
		if (isFromHistory && isInitSetup) {
			uri = null;
		}

		// With nothing to open and MainActivity already alive, the existing instance is left as it
		// is.
		if (uri == null && MainActivity.isAlive) {
			finish();
			return;
		}

		Intent intent = new Intent(Intent.ACTION_MAIN, uri);

		applyLaunchAction(intent);

		intent.setClass(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void loadLogLevel() {
		try {
			SettingsHandler settings = new SettingsHandler(this);
			String strLevel = settings.getStringSettingValue("beagle", 1114113);
			int level = LogLevel.parseLogLevel(strLevel);
			Logger.setLevel(level);

		} catch (Exception e) {
			Logger.error("sdk050Client", "failed to load log level", e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.info("MainActivityStarter", "onCreate");

		super.onCreate(savedInstanceState);

		// ignore BackKey
		OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
			@Override
			public void handleOnBackPressed() {
				Logger.info("MainActivityStarter", "Ignore back key");
			}
		};
		getOnBackPressedDispatcher().addCallback(callback);

		// Set here because the fast path calls startImsService before onResume runs.
		resumed = true;

		callManager = (CallServiceResolver)SpitzApplication.getServiceObject(2);

		Boolean activity = (Boolean)SpitzApplication.getServiceObject(3);

		if (activity) {
			Logger.debug("MainActivityStarter", "CallActivity is active");
			finish();
			return;
		}

		// If the resolver brings a call activity to the front, this launch ends.
		if (callManager.ensureCallActivityStarted(this)) {
			finish();
			return;
		}

		if(TestCallActivity.active || NonMemberTestCallActivity.running)
		{
			Logger.debug("MainActivityStarter", "(NonMembar)TestCallActivity is active");
			finish();
			return;
		}

		// Set only after the early exits. startMainActivity and onDestroy use it.
		context = this;

		imsManager = (ServiceResolver)SpitzApplication.getServiceObject(1);

		// Fast path: no splash, receiver or timer is set up, so readyReceiver stays null and
		// onDestroy skips the unregister.
		if (imsManager.isAvailable(this)) {
			Logger.info("MainActivityStarter", "IMS service is running");

			startImsService();

			startMainActivity();

			return;
		}

		setContentView(R.layout.d_splash);

		// The splash message is replaced only when the manager supplies non-empty text.
		AddCodeManager mgr = AddCodeManager.getInstance();
		String text = mgr.getItemAt7();
		if (!TextUtils.isEmpty(text)) {
			TextView splashMessage = (TextView)findViewById(R.id.d_splash_message);
			splashMessage.setText(text);
		}

		readyReceived = false;
		timedOut = false;

		handler = new Handler(Looper.getMainLooper());
		timeoutTask = new TimeoutRunnable();

		readyReceiver = new ReadyReceiver();
		// Registered before the timer is posted and before the worker is submitted, so a ready
		// broadcast sent during the background start is not missed.
		registerReceiver(readyReceiver, new IntentFilter(READY_ACTION), Context.RECEIVER_NOT_EXPORTED);

		handler.postDelayed(timeoutTask, 2000L);

		ConcurrentUtils.submit(new InitialTaskCallback());
	}

	@Override
	protected void onDestroy() {
		Logger.info("MainActivityStarter", "onDestroy");

		super.onDestroy();

		// Resetting the flags and removing the pending timer stop a late event from forwarding
		// after the activity is gone.
		readyReceived = false;
		timedOut = false;

		callManager = null;

		if (readyReceiver != null) {
			context.unregisterReceiver(readyReceiver);
			readyReceiver = null;
		}

		if (handler != null) {
			if (timeoutTask != null) {
				handler.removeCallbacks(timeoutTask);
				timeoutTask = null;
			}
			handler = null;
		}

		context = null;
	}

	@Override
	protected void onPause() {
		// From here on, startImsService uses the foreground-service start.
		resumed = false;
		super.onPause();
		Logger.debug("MainActivityStarter", "onPause");
	}

	@Override
	protected void onResume() {
		resumed = true;
		super.onResume();
		Logger.debug("MainActivityStarter", "onResume");
	}

}
