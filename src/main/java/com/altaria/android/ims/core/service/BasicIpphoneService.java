/*
 * Runs the VoIP service on top of ImsService. It keeps a foreground notification, reacts to
 * network, registration and call-state events, and decides how and when a failed registration is
 * retried. Foreground is entered on each start command and later dropped by a delayed task unless
 * a push call or pending start work keeps it, so scheduleStopForeground is re-armed after every
 * start step. Settings and the retry controller are set up in onCreateProcess, and the controller
 * is shared statically until onDestroy releases it. Recovery plans combine the controller's
 * remaining timer, the error code, an optional Retry-After header and the retry policy's verdict
 * on the SIP status.
 */
package com.altaria.android.ims.core.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.garrebex.voip.android.client.push.call.PushCallHelper;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.provider.CallLog2;
import com.altaria.android.ims.settings.ImsSettingsUtils;
import com.altaria.android.ims.settings.SettingsContract;

import app.call.dialog.ImsActions;

import app.analytics.FaEventLogger;

import bus.CallStateEvent;
import bus.ErrorInfo;
import bus.FailureNotice;
import bus.FrameworkCore;
import bus.KeyedException;

import ims.core.ServiceEvent;
import app.ims.recovery.ImsEnablerControl;

import ims.ImsEvent;

import app.flags.VoipSettings;

import sip.header.RetryAfter;

import app.ims.Notice;
import app.ims.SettingsHandler;

import app.locator.SessionCache;

import app.network.NetworkInfoBase;

import app.notification.DelaySource;
import app.notification.NotificationFactory;
import app.notification.RetryTimer;
import app.notification.ServiceLocator;

import app.agc.NotificationUtil;

import ims.core.RetryPolicy;

import app.call.resolver.CallServiceResolver;

import sip.SipResponse;

import events.BootEvent;

import util.ConcurrentUtils;
import util.Logger;
import util.SdkCompat;

import app.voip.settings.DefaultKeys;
import app.voip.settings.ScreenHelper;
import app.voip.settings.VoipConfig;

import java.util.ArrayList;
import java.util.Random;

public class BasicIpphoneService extends ImsService implements DefaultKeys, DelaySource {
	static {
		Logger.init("VoIPService");
		Logger.setLevel(10);
	}

	public enum RejectCause {
		DEVICE_BUSY,
	}

	/**
	 * Seeded with the start time and used only by nextDelay to pick a random delay.
	 */
	private Random random = new Random(System.currentTimeMillis());
	/**
	 * Fetched lazily from SessionCache slot 13 on the first isRecoverableError call and reused
	 * after that.
	 */
	private RetryPolicy errorPolicy;
	SettingsHandler settingsStore = new SettingsHandler(this);
	protected ScreenHelper configLoader;
	/**
	 * Set by a state-2 call event so that a later state-0 event can tell a dialog really ended;
	 * see handleRegistrationState.
	 */
	private boolean pushDialogActive = false;
	protected VoipConfig settings;
	private SettingsObserver settingsObserver2;
	/**
	 * Makes the smart-PBX missed-call restore in onStartProcess run only on the first start of
	 * this service instance.
	 */
	private boolean firstStart2 = true;
	/**
	 * Static so that getRetryController can reach it; it is null until onCreateProcess assigns it
	 * and is released in onDestroy.
	 */
	private static RetryTimer retryController;
	/**
	 * Posted by scheduleStopForeground one second after each start step; it removes the foreground
	 * notification only when canStopForeground returns false.
	 */
	private Runnable stopForegroundTask = new Runnable() {
		@Override
		public void run() {
			if (!canStopForeground()) {
				stopForegroundNotice();

				stopForeground(STOP_FOREGROUND_REMOVE);
				Logger.notice("BasicIpphoneService","stopForegroundCompat().");
			}
		}
	};

	/**
	 * Logs a "tls_close" network error with the current domain for codes -9, -8 and -2, but only
	 * while VoIP is connected and a dialog is active; other codes and a null error only reach the
	 * superclass.
	 */
	@Override
	protected void onReceiveErrorHook(ErrorInfo error) {
		super.onReceiveErrorHook(error);

		if (isVoipConnected() && hasActiveDialogs() && error != null) {
			switch (error.getCode()) {
			case -9 :
			case -8 :
			case -2 :
				FrameworkCore framework = getFrameworkInstance();
				CallServiceResolver callService = (CallServiceResolver)SessionCache.get(2);
				Object addon = getApplicationContext();
				FaEventLogger callManager = ((BaseComApplication)addon).getCallManager();
				String onDomain = callService.getDomain(framework);
				callManager.logNetworkError("tls_close", onDomain);
				break;
			}
		}
	}
	
	@Override
	protected void onStateReceived(Context context, Intent intent) {
		super.onStateReceived(context, intent);

		// A null intent gives a null action, which matches none of the branches below.
		String action;
		if (intent != null)
			action = intent.getAction();
		else
			action = null;

		if (VoipSettings.ACTION_STATE_CHANGED.equals(action)) {
			Notification notification = SdkCompat.getParcelableExtra(intent, "notification", Notification.class);
			// The current foreground notification is removed first, then foreground is restarted
			// under the service's usual id with the notification carried by the broadcast.
			stopForeground(STOP_FOREGROUND_REMOVE);
			startForegroundCompat(getNotificationId(), notification);
		} else if (ImsActions.INCOMING_NOTIFICATION_ACTION.equals(action)) {
			startIncomingForeground(
					SdkCompat.getParcelableExtra(intent, "extra.incoming_notification", Notification.class));
		} else if (ImsActions.CANCEL_INCOMING_NOTIFICATION_ACTION.equals(action)) {
			onCallEnded();
		}
	}

	/**
	 * With push enabled the incoming notification becomes the foreground notification under id
	 * 4102. Otherwise it is only posted, through the superclass, so this class's notifyNotice
	 * filtering is bypassed.
	 */
	private void startIncomingForeground(Notification notification) {
		if (isPushEnabled()) {
			startForegroundCompat(4102, notification);
			Logger.notice("BasicIpphoneService","startForeground(Incoming)");
		} else {
			super.notifyNotice(4102, notification);
		}
	}

	/**
	 * Records a "disconnected" network error with the network's type name when the network drops
	 * during a connected call with an active dialog.
	 */
	@Override
	protected void onNetDisconnected(NetworkInfoBase networkInfo) {
		super.onNetDisconnected(networkInfo);
		if (isVoipConnected() && hasActiveDialogs() && networkInfo != null) {
			Object cell = getApplicationContext();
			FaEventLogger callManager = ((BaseComApplication)cell).getCallManager();
			String typeName = networkInfo.getStringExtra("type-name");
			callManager.logNetworkError("disconnected", typeName);
		}
	}

	/**
	 * Same check as onNetDisconnected, but logged as a "handover" because the network came back
	 * while a dialog is still active.
	 */
	@Override
	protected void onNetConnected(NetworkInfoBase networkInfo) {
		super.onNetConnected(networkInfo);

		if (isVoipConnected() && hasActiveDialogs() && networkInfo != null) {
			Object cell = getApplicationContext();
			FaEventLogger callManager = ((BaseComApplication)cell).getCallManager();
			String typeName = networkInfo.getStringExtra("type-name");
			callManager.logNetworkError("handover", typeName);
		}
	}

	/**
	 * Called by the settings observer; it does nothing until a framework instance exists, then
	 * copies one boolean setting into the framework.
	 */
	private void syncFrameworkConfig() {
		if (getFrameworkInstance() == null) return;

		setBoolConfig("framework", 131095);
	}

	/**
	 * Writes the framework flag only when it differs from the stored setting, so an unchanged
	 * setting causes no write; key and null failures are logged and swallowed.
	 */
	private void setBoolConfig(String category, int key) {
		try {
			boolean newValue = settingsStore.isEnabledSetting(category, key);
			boolean oldValue = getFrameworkInstance().isFlagSet(category, key);

			if (newValue != oldValue)
				getFrameworkInstance().setFlag(category, key, newValue);
		} catch (KeyedException e) {
			Logger.error("BasicIpphoneService", "Failed to set bool config", e);
		} catch (NullPointerException ex) {
			Logger.error("BasicIpphoneService", "Failed to set bool config", ex);
		}
	}
	
	/**
	 * Empty hook that onFailure calls when a REGISTER gets a 403.
	 */
	protected void onRegisterForbidden() {}

	// no hook in ImsService calls this; kept empty as it stands
	protected void onEnablerEvent(ServiceEvent event) {}

	/**
	 * Cancels the incoming notification that startIncomingForeground posts under id 4102; with
	 * push enabled and a dialog still active, onPushDone switches the foreground to the call
	 * notification.
	 */
	protected void onCallEnded() {
		cancelNotification(4102);
		if (isPushEnabled() && hasActiveDialogs()) {
			onPushDone();
		}
	}

	// Returns false when the foreground notification may be dropped.
	protected boolean canStopForeground() {
		// Dropping is allowed only when push is enabled, no push call is in progress, and no
		// ON_START_COMMAND message is queued or being handled; every other case keeps the
		// foreground.
		if (isPushEnabled() && !isOnPushCall()) {
			if (!messageHandler.hasMessages(ImsEvent.ON_START_COMMAND)
					&& !messageHandler.isHandlingMessage(ImsEvent.ON_START_COMMAND)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * DEVICE_BUSY is the only cause; with push enabled it reports the call end to the push-call
	 * settings service, otherwise it is only logged.
	 */
	public void onCallRejected(RejectCause cause) {
		if (Logger.isDebugEnabled())
			Logger.debug("BasicIpphoneService", "onCallRejected,cause=[" + cause + "]");
		switch (cause) {
		case DEVICE_BUSY :
			if (isPushEnabled()) {
				Logger.debug("BasicIpphoneService", "Push call dialog ended: onCallRejected,cause=[DEVICE_BUSY]");
				sendCallEndedBroadcast();
			}
			break;
		}
	}

	public void onDialogEnded() {
	}

	/**
	 * State 2 marks a dialog as begun. A later state 0 ends it once, reporting the end when push
	 * is enabled and then calling onDialogEnded; a state 0 with no prior 2, or a repeated 0, does
	 * nothing because the flag is already clear.
	 */
	private void handleRegistrationState(CallStateEvent stateEvent) {
		int receivedState = stateEvent.getState();
		if (2 == receivedState) {
			pushDialogActive = true;
		} else if (0 == receivedState) {
			if (pushDialogActive) {
				pushDialogActive = false;
				if (isPushEnabled()) {
					Logger.debug("BasicIpphoneService", "Push call dialog ended");
					sendCallEndedBroadcast();
				}
				onDialogEnded();
			}
		}
	}
	/**
	 * Starts the push-call settings service with the CALL_ENDED event name.
	 */
	protected void sendCallEndedBroadcast() {
		PushCallHelper.startSendPushCallSettingService(this, BootEvent.CALL_ENDED.name());
	}
	@Override
	public void onFailure(FailureNotice message) {
		super.onFailure(message);

		// Only failure types 2 and 3 are examined; a SIP response (code -1) with status 403
		// triggers onRegisterForbidden.
		int type2 = message.getType2();

		if (type2 == 2 || type2 == 3) {
			ErrorInfo errorInfo = message.getCause();
			if (errorInfo != null) {
				if (errorInfo.getCode() == -1) {
					SipResponse response = errorInfo.getCause();
					if (403 == response.getStatusCode3()) {
						if (Logger.isDebugEnabled())
							Logger.debug("BasicIpphoneService", "403/REGISTER received,error=[" + errorInfo + "]");
						onRegisterForbidden();
					}
				}
			}
		}
	}
	
	/**
	 * Acts when push is enabled, no dialog is active, a push reason is recorded and no restart is
	 * pending; the failure is then counted against that reason and the foreground is dropped.
	 */
	@Override
	protected void onPushProcessTimeout() {	
		super.onPushProcessTimeout();
	
		if (isPushEnabled()) {
			if (!hasActiveDialogs() && hasPushProcessReason() && !isRestartPending()) {
				Logger.info("BasicIpphoneService", "onPushCallTimerExpired: no register");
				handleRegisterFailure(getPushProcessReason());
			}
		}
	}

	/**
	 * Timer 1 is the invite wait timer (see getRecoveryTaskName); other ids are ignored here.
	 */
	@Override
	protected void onIdleTimeout(int timerId) {
		if (timerId == 1) {
			if (Logger.isDebugEnabled()) {
				Logger.debug("BasicIpphoneService", "invite_wait_timer expired");
			}
			if (isPushEnabled()) {
				// In smart-PBX mode the missed-call notifications are rebuilt on a background
				// task; otherwise a missed-call notification is shown directly.
				if (isSmartPbxMode()) {
					ConcurrentUtils.submit(() -> restoreMissedNotifications());
				} else {
					NotificationUtil.onMissedCall(this);
				}
				if (hasPushProcessReason()) {
					handleRegisterFailure("push");
				}
			}
		}
	}

	private void restoreMissedNotifications() {
		NotificationUtil.restoreMissedNotifications(this, null);
	}

	@Override
	protected String getRecoveryTaskName(int timerId) {
		if (timerId == 1) {
			return "invite_wait_timer";
		}
		return super.getRecoveryTaskName(timerId);
	}
	
	/**
	 * Counts a failed incoming call for cause "push" and a failed outgoing call for "user" against
	 * the current domain, and counts nothing for any other cause. In every case the foreground
	 * notification is then removed.
	 */
	private void handleRegisterFailure(String cause) {
		Logger.info("BasicIpphoneService", "onFailedToRegisterOnPush");
		FrameworkCore framework = getFrameworkInstance();
		CallServiceResolver callService = (CallServiceResolver)SessionCache.get(2);
		Object addon = getApplicationContext();
		FaEventLogger callManager = ((BaseComApplication)addon).getCallManager();
		if ("push".equals(cause)) { 
			callManager.logIncomingCountDefault(false, callService.getDomain(framework));
		} else if ("user".equals(cause)) {
			callManager.logOutgoingCountDefault(false, callService.getDomain(framework));
		}

		stopForegroundNotice();
		stopForeground(STOP_FOREGROUND_REMOVE);
		Logger.notice("BasicIpphoneService","stopForeground(onFailedToReceiveInviteAfterPush)");
	}

	/**
	 * Switches the foreground to the call notification built by the resolver, under id 4097.
	 */
	@Override
	protected void onPushDone() {
		Notification notification = ((CallServiceResolver)SessionCache.get(2)).buildCallNotification(this, null, null);
		startForegroundCompat(4097, notification);
		Logger.notice("BasicIpphoneService","startForeground(OnOnline)");
	}

	@Override
	protected void onInviteStarted() {
		removeSlaveBus("spitz.call");
	}

	/**
	 * When sending to the "spitz.call" bus fails, leftover dialogs are cleared and an idle phone
	 * state is broadcast; when it succeeds nothing changes.
	 */
	@Override
	protected void onInviteEnded() {
		boolean connected = isVoipConnected();
		boolean alive = sendToSlaveBus("spitz.call");
		boolean exists = hasActiveDialogs();
		Logger.debug("BasicIpphoneService", "onInviteTransactionEnd isVoipEnablerConnected: "
		+ connected + " isAliveVoipEnabler: " + alive + " existsActiveDialog: " + exists);

		if (!alive && exists) {
			clearActiveDialogs();
		}

		if (!alive) {
			((CallServiceResolver) SessionCache.get(2)).broadcastPhoneState(this, false);
		}
	}

	@Override
	public boolean isBlocked(String cipherSuite) {
		return BaseComApplication.isSupportedCipherSuite(cipherSuite);
	}

	@Override
	public String getHomeDomain(String cipherSuite) {
		return BaseComApplication.mapLegacyCipherSuite(cipherSuite);
	}

	/**
	 * Registration-state tracking runs before the idle broadcast, so on state 0 a push call end is
	 * reported before the phone state is set to idle.
	 */
	@Override
	public void onEvent(CallStateEvent stateEvent) {
		super.onEvent(stateEvent);
		handleRegistrationState(stateEvent);
		if (stateEvent.getState() == 0) {
			((CallServiceResolver) SessionCache.get(2)).broadcastPhoneState(this, false);
		}
	}

	@Override
	public void onCreate() {
		Logger.info("BasicIpphoneService", "onCreate");
		super.onCreate();
	}

	/**
	 * Settings and the screen helper are taken from SessionCache before the superclass step; the
	 * framework instance is first used only after super.onCreateProcess returns.
	 */
	@Override
	public void onCreateProcess() {
		Logger.debug("BasicIpphoneService", "onCreateProcess: start");
		// 設定データ設定
		settings = (VoipConfig) SessionCache.get(11);
		configLoader = (ScreenHelper) SessionCache.get(12);

		// スーパークラスに処理を委譲
		super.onCreateProcess();
		
		getFrameworkInstance().setLocal(DefaultKeys.DEFAULT_KEY, settings);
		configLoader.stop();

		// 設定監視処理追加
		settingsObserver2 = new SettingsObserver(new Handler(Looper.myLooper()));
		ImsSettingsUtils.registerObserver(this, SettingsContract.CONTENT_URI, settingsObserver2);
		
		// Replaces the static retry controller on each service creation, binding it to the new
		// framework and to this service as its delay source.
		retryController = new RetryTimer(getFrameworkInstance(), this);
		if (!isSmartPbxMode()) {
			NotificationUtil.showMissedCallNotification(this);
		}

		if (isPushEnabled()) {
			if (isInvisibleNotificationEnabled()) {
				Logger.debug("BasicIpphoneService", "Invisible notification");
			}
		}

		// Arms the delayed foreground drop so that the foreground entered at start does not linger
		// after creation.
		scheduleStopForeground();
		Logger.debug("BasicIpphoneService", "onCreateProcess: end");
	}
	
	/**
	 * Foreground is entered before the superclass handles the command, and the drop task is
	 * re-armed afterwards.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForegroundOnStart();

		int resultCode = super.onStartCommand(intent, flags, startId);
		scheduleStopForeground();
		return resultCode;
	}
	
	@Override
	public int onStartProcess(Intent intent, int flags, int startId) {
		Logger.notice("BasicIpphoneService","onStartProcess isOnPushCall: " + isOnPushCall());
		// On the first start in smart-PBX mode the missed-call notifications are restored. A push
		// start with a positive push_time passes the records excluding that time; anything else
		// passes null (for example cause "push" with push_time 0).
		if (isSmartPbxMode() && firstStart2) {
			ArrayList<CallLog2.CallRecord> records = null;
			if (intent != null) {
				String cause = intent.getStringExtra("cause");
				long t = intent.getLongExtra("push_time", 0L);
				if ("push".equals(cause) && t > 0L)
					records = NotificationUtil.getMissedCallRecordsExcluding(this, t);
			}

			NotificationUtil.restoreMissedNotifications(this, records);

			this.firstStart2 = false;
		}

		int resultCode = super.onStartProcess(intent, flags, startId);
		scheduleStopForeground();
		return resultCode;
	}


	/**
	 * The initial request notice is shown when there is no last notice, or when the network state
	 * is 1, push is enabled and the last notice uses the primary or secondary icon; otherwise the
	 * last notice is reused.
	 */
	protected void startForegroundOnStart() {
		Notice notice = getLastNotice();
		boolean needInitialNotification = true;

		if (notice != null) {
			boolean initialNotice = (notice.getIconId() == ServiceLocator.Icon.primary())
					|| (notice.getIconId() == ServiceLocator.Icon.secondary());
			boolean online = getNetworkState() == 1;
			boolean pushEnabled = isPushEnabled();
			needInitialNotification = online && initialNotice && pushEnabled;
		}

		if (needInitialNotification) {
			notice = getServiceResolver().getRequest();
		}

		Logger.notice("BasicIpphoneService","startForeground(onStartCommand) ticker: " + notice.getTicker()
				+ " useInitialNotification: " + needInitialNotification);
		Notification notification = createNotification(notice);
		startForegroundCompat(getNotificationId(), notification);
	}
	/**
	 * Removing the task first makes repeated calls collapse, so the stop task runs once, one
	 * second after the latest call.
	 */
	protected void scheduleStopForeground() {
		handler.removeCallbacks(stopForegroundTask);
		handler.postDelayed(stopForegroundTask, 1000L);
	}
	/**
	 * Returns true for a SIP response whose status the retry policy rejects, or for error code -6;
	 * createRecoveryPlan then returns a plan with no retry.
	 */
	private boolean shouldUseRecoveryTimer(ErrorInfo error) {
		if (error == null) {
			return false;
		}

		if (error.getCode() == -1) {
			SipResponse response = error.getCause();

			if (!isRecoverableError(response.getStatusCode3())) {
				Logger.debug("BasicIpphoneService", "use recovery timer=[-1] for "
						+ response.getStatusCode3() + " error");
				return true;
			}
		} else {
			if (error.getCode() == -6) {
				Logger.debug("BasicIpphoneService", "use recovery timer=[-1] for fatal error");
				return true;
			}
		}

		return false;
	}

	/**
	 * Synchronized because it reads and updates the shared retry controller.
	 */
	@Override
	public synchronized ImsService.RecoveryPlan createRecoveryPlan(ErrorInfo error, boolean useRetryAfter) {
		if (shouldUseRecoveryTimer(error)) {
			return new ImsService.RecoveryPlan(0, -1L);
		}
		
		int timerMode = retryController.getMode();
		long retryAt = retryController.getRetryAt();
		long now = System.currentTimeMillis();
		// A retry timer still running from an earlier failure is resumed, not restarted. For
		// example, mode 2 with retryAt 5000 ms ahead yields a mode-2 plan at that same retryAt.
		if ((retryAt > now) && (timerMode != 0)) {
			Logger.info("BasicIpphoneService", "start remaining retry timer. mode=[" + timerMode + "]" + ", duration=[" + (retryAt - now) + "](msec)");
			return new ImsService.RecoveryPlan(timerMode, retryAt);
		}

		// A null error is treated as code -99, which falls into the mode-2 retry below.
		if (error == null) {
			error = new ErrorInfo(null, -99);
		}
		
		retryController.updateTimerMode(error);

		switch (error.getCode()) {
		case -99:
		case -8:
		case -7:
		case -5:
		case -4:
		case -3:
		case -2:
			retryController.scheduleRetry(2, -1L);
			return new ImsService.RecoveryPlan(2, retryController.getRetryAt());
		case -1:
			SipResponse response = error.getCause();
			// With useRetryAfter and a positive Retry-After header, for example 120 seconds,
			// scheduleRetry(1, 120) is used; a missing or zero header falls through to the policy
			// check.
			if (useRetryAfter) {
				RetryAfter retryAfter = (RetryAfter) response.getHeader(65605);
				if (retryAfter != null) {
					long waitTime = retryAfter.getSeconds();
					if (waitTime > 0L) {
						Logger.debug("BasicIpphoneService", "use recovery timer=[" + waitTime + "](sec) of retry-after");
						retryController.scheduleRetry(1, waitTime);
						return new ImsService.RecoveryPlan(1, retryController.getRetryAt());
					}
				}
			}

			// Statuses the policy retries get mode 2; the rest get mode 0 with -1, the same as the
			// default branch for unknown codes.
			if (isRecoverableError(response.getStatusCode3())) {
				retryController.scheduleRetry(2, -1L);
				return new ImsService.RecoveryPlan(2, retryController.getRetryAt());
			}
			return new ImsService.RecoveryPlan(0, -1L);
		default:
			Logger.debug("BasicIpphoneService", "use recovery timer=[-1] for fatal error");
			return new ImsService.RecoveryPlan(0, -1L);
		}
	}

	/**
	 * The policy is bound to the framework once, on first use; later calls only query it.
	 */
	private boolean isRecoverableError(int statusCode) {
		if (errorPolicy == null) {
			errorPolicy =(RetryPolicy)SessionCache.get(13);
			errorPolicy.setSettings(getFrameworkInstance());
		}
		return errorPolicy.shouldRetry(statusCode);
	}
	
	/**
	 * Re-syncs the framework flag when the settings content URI changes, except for self-made
	 * changes or while the service is finishing.
	 */
	private class SettingsObserver extends ContentObserver {
		public SettingsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			if (selfChange) {
				return;
			}

			// 設定内容を更新
			if (isFinishing()) {
				Logger.info("BasicIpphoneService",	"ContentObserver: IMS service is finishing");
			} else {
				syncFrameworkConfig();
			}
		}
	}
	/**
	 * Reads I_TIMER_X2_1 from settings; together with getMaxDelay it bounds the random delay in
	 * nextDelay.
	 */
	public int getMinDelay() {
		return settings.getInt(VoipConfig.I_TIMER_X2_1);
	}

	private int getMaxDelay() {
		return settings.getInt(VoipConfig.I_TIMER_X2_2);
	}
	private int getFixedDelay() {
		return settings.getInt(VoipConfig.I_TIMER_X1);
	}
	/**
	 * Any exception, including a missing framework, is logged and the result is false.
	 */
	public boolean isSmartPbxMode() {
		boolean isResult = false;
		try {
			FrameworkCore framework = getFrameworkInstance();
			isResult = framework.isLocalFlag(131078);
		} catch (Exception e) {
			Logger.debug("BasicIpphoneService", "failed to get smart-pbx mode");
		}
		return isResult;
	}

	/**
	 * In smart-PBX mode with foreground enabled, all notifications are cancelled; without
	 * foreground, each active notification is cancelled by its tag and id. Outside smart-PBX mode
	 * the superclass handles it.
	 */
	@Override
	protected void cancelNotifications() {
		if (isSmartPbxMode()) {
			if (notificationManager != null) {
				if (isForegroundEnabled()) {
					notificationManager.cancelAll();
				} else {
					StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
					if (activeNotifications != null) {
						for (StatusBarNotification statusBarNotification : activeNotifications) {
							if (statusBarNotification != null) {
								// missed-call notifications stay visible
								String tag = statusBarNotification.getTag();
								if (!"missed_incoming".equals(tag)) {
									notificationManager.cancel(tag, statusBarNotification.getId());
								}
							}
						}
					}
				}
			}
		} else {
			super.cancelNotifications();
		}
	}
	
	/**
	 * With push enabled, a notice is posted only during a push call with no active dialog.
	 * Otherwise the registering state is derived from the notice's icon; when it changes, the
	 * stored flag is updated and a broadcast carries the notification and the new state. The
	 * notice is then always posted.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void notifyNotice(int id, Notification notification) {
		if (Logger.isDebugEnabled()) {
			Logger.debug("BasicIpphoneService", "ticker=[" + notification.tickerText + "]");
		}
		
		if (isPushEnabled()) {
			isInvisibleNotificationEnabled();
			
			if (isOnPushCall() && !hasActiveDialogs()) {
				super.notifyNotice(id, notification);
			}
		} else {
			boolean currentEnabled = isNoticeSuppressedFlag();
			boolean enabled = isRegisteringNotification(notification);
			
			Logger.debug("BasicIpphoneService", "showNotification:: preRegistering=["
					+ currentEnabled + "], registering=[" + enabled + "]");
			if (currentEnabled != enabled) {
				setNoticesSuppressed(enabled);
				
				Intent intent =
						new Intent(VoipSettings.ACTION_NOTIFICATION_CHANGED);
				intent.putExtra("notification", notification);
				intent.putExtra("registering", enabled);

				// Limits the broadcast to this app's own receivers.
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
				
			}
			
			super.notifyNotice(id, notification);
		}
	}

	private boolean isInvisibleNotificationEnabled() {
		boolean isResult = settingsStore.isEnabledSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.B_INVISIBLE_NOTIFICATION);
		return isResult;
	}

	private boolean isRegisteringNotification(Notification notification) {
		// A notification counts as registering when its small icon matches getNotificationChannel(0).
		boolean isResult = getNotificationChannel(0) == notification.getSmallIcon().getResId();
		return isResult;
	}

	/**
	 * Adds the three actions that onStateReceived handles.
	 */
	@Override
	protected void registerExtraFilters(IntentFilter intentFilter) {
		super.registerExtraFilters(intentFilter);
		intentFilter.addAction(VoipSettings.ACTION_STATE_CHANGED);
		intentFilter.addAction(ImsActions.INCOMING_NOTIFICATION_ACTION);
		intentFilter.addAction(ImsActions.CANCEL_INCOMING_NOTIFICATION_ACTION);
	}
	
	/**
	 * A null notice falls back to the factory's default notification instead of the superclass.
	 */
	@Override
	protected Notification createNotification(Notice notice) {
		Notification notification = null;
		
		if (notice != null) {
		notification = super.createNotification(notice);
		} else {
			notification = NotificationFactory.createDefaultNotification(this);	
		}
		
		return notification;
	}

	public static RetryTimer getRetryController() {
		return retryController;
	}


	@Override
	protected int computeRecoveryDelay(int timerMode) {
		int delay;
		switch(timerMode) {
		// Mode 10000 reads the retry-interval resource, defaulting to 3; other modes use the
		// superclass delay.
		case 10000 : {
			delay = new SettingsHandler(this).getIntResourceOrDefault(ServiceLocator.ServiceKey.retryInterval(), 3);
			break;
		}
		default: {
			delay = super.computeRecoveryDelay(timerMode);
			break;
		}
		}
		
		return delay;
	}

	/**
	 * While "spitz.call" is registered the fixed delay is used; otherwise the delay is random in
	 * [min, max). For example, min 30 and max 90 give var 60 and a delay from 30 to 89, and a max
	 * at or below min returns min.
	 */
	@Override
	public long nextDelay() {
		int delay;
		if (((ImsEnablerControl) getFrameworkInstance().getBus()).isRegistered("spitz.call")) {
			delay = getFixedDelay();
		} else {
			int min = getMinDelay();
			int var = getMaxDelay() - min;
			if (var <= 0)
				return min;
			delay = min + random.nextInt(var);
		}
		return delay;
	}

	/**
	 * The superclass is torn down first, then the shared retry controller is released and the
	 * settings observer is unregistered.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		retryController.release();
		ImsSettingsUtils.unregisterObserver(this, settingsObserver2);
	}
}
