/*
 * Short-lived service that watches the phone's call state. It stops itself when a call it saw
 * start has ended, or when a cancel alarm fires. Each start command moves the alarm cancelTimeout
 * ms ahead. The alarm sends cancelAction, which cancelReceiver turns into finishService. onDestroy
 * clears the call-by-app flag and removes both listeners.
 */
package com.garrebex.voip.android.com050plus.client.outgoing;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.TelephonyManager;


import com.garrebex.voip.android.sdk050voip.R;

import app.ims.SettingsHandler;
import app.locator.AppConfig;
import app.prefs.OutgoingCallUtils;

import util.AlarmManagerWrapper;
import util.AlarmUtils;
import util.TelephonyUtils;
import util.Logger;

public class OutgoingCallService extends Service {

	private AlarmManager alarmManager;
	private AlarmManagerWrapper alarmScheduler;
	/**
	 * An IDLE state reported before any OFFHOOK does not stop the service; only a call that was
	 * seen to start can end it.
	 */
	private boolean callStarted = false;
	/**
	 * Last reported state, seeded in onCreate so the first callback can be compared with it.
	 */
	private int callState;
	private int cancelTimeout;

	private static final String cancelAction = AppConfig.baseUrl +
			".action.OUTGOING_CANCEL_TIMEOUT";

	private TelephonyUtils.CallStateCallback callStateListener =
		new TelephonyUtils.CallStateCallback() {
		@Override
		public void onCallStateChanged2(int state, String number) {
			Logger.debug("OutgoingCallService", "onCallStateChanged: " + state);

			// Changes are found by comparing with the previous state. That is why setCallState
			// runs last; updated earlier, both checks would see the new state and never fire.
			if (state == TelephonyManager.CALL_STATE_OFFHOOK
					&& getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
				Logger.debug("OutgoingCallService", "Call start");
				callStarted = true;
			}
			if (state == TelephonyManager.CALL_STATE_IDLE
					&& getCallState() != TelephonyManager.CALL_STATE_IDLE
					&& callStarted) {
				Logger.debug("OutgoingCallService", "Call end");
				finishService();
			}
			setCallState(state);
		}
	};

	private void startCancelTimer() {
		Logger.debug("OutgoingCallService", "Start cancel timer");
		// ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device
		// when the alarm is due.
		alarmScheduler.set(
				AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + cancelTimeout,
				createCancelIntent());
	}

	private void cancelCancelTimer() {
		Logger.debug("OutgoingCallService", "Stop cancel timer");
		// createCancelIntent builds a PendingIntent with the same request code and intent as the
		// one scheduled, so it matches that alarm and cancels it.
		alarmManager.cancel(createCancelIntent());
	}

	private PendingIntent createCancelIntent() {
		return PendingIntent.getBroadcast(
				this, 0,
				new Intent(cancelAction).setPackage(getPackageName()),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			Logger.debug("OutgoingCallService", "onReceive: " + i);
			if (cancelAction.equals(i.getAction())) {
				Logger.debug("OutgoingCallService", "time is up");
				finishService();
			}
		}
	};

	/**
	 * The alarm is cancelled before stopSelf, so an end of call that comes first does not leave a
	 * pending alarm that would fire later.
	 */
	private void finishService() {
		Logger.debug("OutgoingCallService", "finish");
		cancelCancelTimer();
		stopSelf();
	}

	private int getCallState() {
		return callState;
	}

	private void setCallState(int state) {
		callState = state;
		Logger.debug("OutgoingCallService", "CallState: " + callState);
	}

	@Override
	public void onCreate() {
		Logger.debug("OutgoingCallService", "onCreate");
		super.onCreate();

		setCallState(TelephonyUtils.getCallStateCompat(this));
		TelephonyUtils.registerCallStateListener(this, callStateListener);

		alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarmScheduler = AlarmUtils.createAlarmWrapper(alarmManager);
		this.registerReceiver(cancelReceiver, new IntentFilter(cancelAction), Context.RECEIVER_EXPORTED);

		// The value is in seconds and is turned into milliseconds. With the default of 10 this
		// gives 10000 ms.
		cancelTimeout = new SettingsHandler(this).getIntResourceOrDefault(
				R.string.defval_call_by_app_cancel_timeout,
				10) * 1000;
		Logger.debug("OutgoingCallService", "mCancelTimeout: " + cancelTimeout);

		// Asked for after the listener is registered, so the current state reaches the callback.
		TelephonyUtils.requestCallState(this, callStateListener);
	}

	@Override
	public void onDestroy() {
		Logger.debug("OutgoingCallService", "onDestroy");
		OutgoingCallUtils.setActionCallByApp(this, false);

		super.onDestroy();
		TelephonyUtils.unregisterCallStateListener(this, callStateListener);
		unregisterReceiver(cancelReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.debug("OutgoingCallService", "onStartCommand");

		// Cancel and then set: each new start pushes the deadline back to a full cancelTimeout
		// from now.
		cancelCancelTimer();
		startCancelTimer();

		// START_STICKY lets the system recreate the service after it is killed. The intent passed
		// to this method is not read, so a null one does no harm.
		return START_STICKY;
	}
}
