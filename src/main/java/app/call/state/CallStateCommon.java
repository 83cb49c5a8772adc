/*
 * Holds the call steps that states reach through context.getCommon(): starting incoming and
 * outgoing calls, ringing, accepting, ending, and choosing how long the end screen stays. Outgoing
 * calls take two steps: startOutgoingCall builds and stores the callee URI, then outgoingCall
 * reads it back and creates the session on channel 0. Incoming calls put the handle on channel 0,
 * create a call record and are rejected when the context is busy. Screen changes go to the
 * activity when one is attached, and otherwise are stored as a pending screen.
 */
package app.call.state;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import app.agc.ContactsHelper;
import app.call.dialog.ImsActions;
import app.call.resolver.CallServiceResolver;
import app.zaldavan.CallControl;
import app.zaldavan.CallHandle;
import app.sdp.MaxSessionsException;
import bus.ConnectionStates;
import bus.TerminalState;
import callback.IoFailureException;
import com.altaria.android.ims.call.provider.CallLog2.CallRecord;
import net.dravelix.ConfigurationException;
import sip.Address;
import sip.SipRequest;
import sip.uri.SipUri;
import sip.uri.SipUri2;
import sip.uri.TelUri;
import util.DeviceProfile;
import util.Logger;

import java.io.IOException;

/**
 *  [Description]
 *		State共通処理
 *	[Relevant classes]
 *		- all state class
 */
public class CallStateCommon implements CallPermissions {

	private static final String TAG = "CallActivity#StateCommon";

	protected void sendRouteChange(CallContext context, int route) {
		context.sendMessage(6, route, context.getMessageObject());
	}

	/**
	 * Without an attached activity, the screen value is stored in the context rather than dropped.
	 * Values used here are 0 for outgoing, 1 for incoming, 2 for active and 3 for ended.
	 */
	public void setDisplayState(CallContext context, int state) {
		CallUi activity = context.getActivity();
		if (activity != null) {
			activity.updateScreen(state);
		} else {
			context.setPendingScreen(state);
		}
	}

	public void wakeupCpu(CallContext context, boolean sw) {
		Logger.debug(TAG, "wakeupCpu: " + sw);
		if (sw) context.getCpuWakeControl().start();
		else context.getCpuWakeControl().stop();
	}

	public void checkMicrophonePermission(CallContext context) {
		if (!((CallHandler) context.getHandler()).hasMicPermission()) {
			Logger.info(TAG, "Microphone(RECORD_AUDIO) Permission Denied.");
			((CallHandler) context.getHandler()).requestMicPermission();
		} else {
			Logger.info(TAG, "Microphone(RECORD_AUDIO) Permission Granted.");
		}
	}

	protected void onEnter(CallContext context) {}

	/**
	 * Creates a type-3 record, lets the resolver save the session from the caller and request
	 * statistics, and then keeps the record in the context.
	 */
	protected void onInvited(CallContext context, CallHandle handle) {
		CallRecord record = context.createCallRecord(3);
		Address caller = handle.getCallInfo();
		Logger.info(TAG, "onInvited: caller=[" + caller + "]");
		sendInvite(context, caller, record, handle.getStatistics());
		Logger.verbose(TAG, "onInvited: crecord=[" + record + "]");
		context.setCallRecord(record);
	}

	/**
	 * closeDelay picks one of three paths. A positive value shows the end screen, optionally sends
	 * the tone, schedules message 2 with the delay and waits in DisconnectingState. Zero releases
	 * the call and goes idle. A negative value shows the end screen and stays in EndCardState with
	 * nothing scheduled. For example, delay 2000 with tone 0 skips the tone and sends message 2
	 * with 2000.
	 */
	public void endCallAction(CallContext context, int targetCh, int closeDelay, int tone) {
		Logger.verbose(TAG, "endCallAction ch: " + targetCh + " delay: " + closeDelay + " busy: " + tone);
		CallHandle handle = context.getCall(targetCh);
		if (closeDelay > 0) {
			setDisplayState(context, 3);
			if (tone > 0) {
				handle.stopLocalTone();
				context.sendChannelMessage(1, targetCh, tone);
			}
			context.sendChannelMessage(2, targetCh, closeDelay);
			context.changeState(DisconnectingState.getInstance());
		} else if (closeDelay == 0) {
			if (DeviceProfile.isSdk29OrLater(context.getParent())) {
				finishCall(context);
			} else {
				context.releaseCall();
				context.changeState(IdleState.getInstance());
			}
		} else {
			setDisplayState(context, 3);
			if (tone > 0) {
				handle.stopLocalTone();
				context.sendChannelMessage(1, targetCh, tone);
			}
			context.changeState(EndCardState.getInstance());
		}
	}

	/**
	 * If the activity allows callback and accept while idle, dialog 9 is shown and the delay is
	 * forced to -1, so the call ends in EndCardState.
	 */
	public void onEndCall(CallContext context, int targetCh, int closeDelay, int tone) {
		CallUi activity = context.getActivity();
		if (activity != null
			&& activity.canCallBack()
			&& activity.canAccept()
			&& activity.isCallIdle()) {
			activity.showDialog(9);
			closeDelay = -1;
		}
		endCallAction(context, targetCh, closeDelay, tone);
	}

	public void finishCall(CallContext context) {
		Logger.info(TAG, "finishCall");
		context.releaseCall();
		context.changeState(IdleState.getInstance());
	}

	/**
	 * Maps the result computed from the call status to a configured delay. Results 3 and 6 share
	 * one key, as do 4 and 5. Any other result yields -1, which endCallAction treats as staying on
	 * the end card.
	 */
	public int getCloseDelay(CallContext context, CallResult result) {
		Logger.debug(TAG, "getCloseDelay: result=" + result);
		CallControl control = context.getCallControl();
		int delay = -1;
		switch (result.computeResult(context.getCallStatus())) {
			case 1:
				delay = control.getConfigValue(1114115);
				break;
			case 2:
				delay = control.getConfigValue(1114116);
				break;
			case 3:
				delay = control.getConfigValue(1114118);
				break;
			case 4:
				delay = control.getConfigValue(1114117);
				break;
			case 5:
				delay = control.getConfigValue(1114117);
				break;
			case 6:
				delay = control.getConfigValue(1114118);
				break;
			default:
				break;
		}
		Logger.debug(TAG, "getCloseDelay: delay=" + delay);
		return delay;
	}

	/**
	 * Returns true only when extra.action equals the accept-call action. A null intent or a
	 * missing extra gives false.
	 */
	public boolean hasActionExtra(Intent intent) {
		String action = null;
		if (intent != null) action = intent.getStringExtra("extra.action");

		if (ImsActions.ACCEPT_CALL_ACTION.equals(action)) return true;
		return false;
	}

	public void incomingCall(CallContext context) {
		Logger.debug(TAG, "incomingCall");
		CallUi activity = context.getActivity();
		if (activity != null) {
			activity.dismissDialog(9);
			activity.dismissDialog(1);
			activity.dismissDialog(2);
			activity.dismissDialog(3);
			activity.dismissDialog(8);
			activity.dismissDialog(7);
			activity.dismissDialog(6);
		}
		setDisplayState(context, 1);
		if (activity != null) {
			// Before SDK 29 the accept button starts disabled, and onAnswer enables it once
			// ringing starts on those devices.
			if (!DeviceProfile.isSdk29OrLater(context.getParent())) {
				activity.setAcceptEnabled(false);
			}
		}
		context.showCallScreen();
		checkMicrophonePermission(context);
	}

	/**
	 * A session is created on channel 0 only when both the codec-mode and primary-config queries
	 * return 1. If either differs, NotConnectedException is thrown. Every other exception is
	 * logged and rethrown unchanged.
	 */
	protected void makeCall(CallContext context, SipUri2 calleeUri, boolean anonymous)
			throws IoFailureException, IOException, MaxSessionsException, NotConnectedException {
		CallControl control = context.getCallControl();
		try {
			Logger.debug(TAG, "makeCall uri=[" + calleeUri + "], isAnonymous=[" + anonymous + "]");
			int state;
			try {
				state = control.getCodecMode();
				Logger.debug(TAG, "terminal state=[" + TerminalState.describeState(state) + "]");
				if (state != 1) {
					Logger.info(TAG, "No active registration.");
					state = 3;
				} else {
					state = 0;
				}
				int connect = control.getPrimaryConfig();
				Logger.debug(TAG, "connection state=[" + ConnectionStates.describeConnection(connect) + "]");
				if (connect != 1) {
					Logger.info(TAG, "Terminal is not connected.");
					state = 3;
				}
			} catch (Exception iex) {
				Logger.info(TAG, "IMS service is not ready");
				Logger.errorThrowable(TAG, "Internal bus error", iex);
				throw iex;
			}
			if (state == 0) {
				context.setCall(control.makeCall(calleeUri, anonymous, context.getCallOptions().sessionListener), 0);
			} else {
				Logger.warn(TAG, "makeCall screen=" + state);
				throw new NotConnectedException("not connected");
			}
		} catch (IoFailureException iex) {
			Logger.warnThrowable(TAG, "failed to connect beagle", iex);
			throw iex;
		} catch (IOException iex) {
			Logger.warnThrowable(TAG, "failed to send INVITE", iex);
			throw iex;
		} catch (MaxSessionsException iex) {
			throw iex;
		} catch (RuntimeException iex) {
			Logger.warnThrowable(TAG, "failed to send INVITE", iex);
			throw iex;
		}
	}

	public void onHoldStateChanged(CallContext context, boolean hold) {
		Logger.verbose(TAG, "onHoldStateChanged isHold: " + hold);
	}

	/**
	 * Resumes only channel 0, and only for a local hold. A missing handle is ignored.
	 */
	public void onResumeCall(CallContext context, boolean localHold) {
		if (localHold) {
			CallHandle handle = context.getCall(0);
			if (handle != null) {
				handle.resumeCall();
			}
		}
	}

	/**
	 * Makes targetCh active, applies the context's mute flag, and sets routing 2 when the speaker
	 * flag is on, which is the value startIncomingCall reads back as speaker. It then switches to
	 * the active screen and ActiveState. If microphone permission is still missing, the handler is
	 * flagged to resume and onExit runs after the state change.
	 */
	public void acceptCall(CallContext context, int targetCh) {
		context.setActiveChannel(targetCh);
		CallUi activity = context.getActivity();
		CallHandle selectedCall = context.getCall(targetCh);
		CallControl control = context.getCallControl();
		CallHandler handler = (CallHandler) context.getHandler();
		CallStateCommon common = context.getCommon();
		if (activity != null) activity.stopSdtTimer(targetCh);

		selectedCall.setSpeakerMuted(context.isMuted());
		if (context.isSpeakerOn()) {
			control.setRouting(2);
		}
		if (activity != null) activity.setVoiceCallStream();

		setDisplayState(context, 2);
		stopRingtone(context);
		context.changeState(ActiveState.getInstance());
		if (!handler.hasMicPermission()) {
			handler.pendingResume = true;
			common.onExit(context);
		}
	}

	/**
	 * Second outgoing step. Anonymity is decided before the resolver's policy update. Each failure
	 * returns false with its own dialog: 8 for IoFailureException or any other throwable, 7 for
	 * IOException, 6 for not connected, and none for too many sessions.
	 */
	public boolean outgoingCall(CallContext context) {
		Logger.debug(TAG, "outgoingCall");
		CallUi activity = context.getActivity();
		SipUri2 calleeUri = context.getCalleeUri();
		boolean anonymous = isAnonymous(context, calleeUri);
		resolveCallee(calleeUri);
		try {
			context.getResolver().onCallPolicyChanged(context.getParent(), calleeUri);
			makeCall(context, calleeUri, anonymous);
		} catch (MaxSessionsException ex) {
			Logger.warnThrowable(TAG, "failed to create call session", ex);
			return false;
		} catch (IoFailureException ex) {
			Logger.warnThrowable(TAG, "failed to create call session", ex);
			if (activity != null) activity.showDialog(8);
			return false;
		} catch (IOException ex) {
			Logger.warnThrowable(TAG, "failed to create call session", ex);
			if (activity != null) activity.showDialog(7);
			return false;
		} catch (NotConnectedException ex) {
			Logger.warnThrowable(TAG, "failed to create call session", ex);
			if (activity != null) activity.showDialog(6);
			return false;
		} catch (Throwable ex) {
			Logger.warnThrowable(TAG, "failed to create call session", ex);
			if (activity != null) activity.showDialog(8);
			return false;
		}
		if (activity != null) {
			activity.wakeupScreen(true);
			activity.wakeupCpu(true);
			activity.setVoiceCallStream();
			activity.startSdtTimer(0);
		}
		return true;
	}

	/**
	 * Ringback is stopped first. On SDK 29 or later the context rings, and without an activity the
	 * CPU wake timer is started. Before SDK 29 everything goes through the activity, and without
	 * one this method does nothing more.
	 */
	public void onAnswer(CallContext context, int targetCh) {
		context.getCallControl().stopRingback();
		CallUi activity = context.getActivity();
		if (DeviceProfile.isSdk29OrLater(context.getParent())) {
			if (activity != null) {
				activity.setRingStream();
				activity.wakeupScreen(true);
			} else {
				wakeupCpu(context, true);
			}
			context.startRinging(targetCh);
		} else {
			if (activity != null) {
				activity.setRingStream();
				activity.wakeupScreen(true);
				activity.wakeupCpu(true);
				activity.shouldPlayRingtone(targetCh);
				activity.setAcceptEnabled(true);
			}
		}
	}

	/**
	 * Returns null when no number resolves or the data fails to parse. A SIP URI is used as given,
	 * while any other form is normalized and rebuilt into a SIP URI by CallControl. The record
	 * keeps the number as it was before normalization.
	 */
	protected SipUri2 buildCalleeUri(CallContext context, String data, CallRecord record) {
		CallControl control = context.getCallControl();
		String number = resolveNumber(context, data);
		if (number == null || number.length() == 0) {
			Logger.error(TAG, "Failed to resolve URI.");
			return null;
		}

		Logger.verbose(TAG, "number=[" + number + "]");
		record.setNumber(number);

		SipUri2 calleeUri;
		try {
			calleeUri = SipUri2.parse(data);
		} catch (Exception iex) {
			Logger.warnThrowable(TAG, "failed to parse URI. data=[" + data + "]", iex);
			return null;
		}
		if (calleeUri.isSipUri()) {
			Logger.verbose(TAG, "use callee uri=[" + calleeUri + "]");
		} else {
			number = normalizePhoneNumber(context, number);
			if (number == null || number.length() == 0) {
				Logger.warn(TAG, "Illegal phone number.");
				return null;
			}
			calleeUri = control.createSipUri(number);
			Logger.verbose(TAG, "create callee uri=[" + calleeUri + "]");
		}
		return calleeUri;
	}

	protected void resolveCallee(SipUri2 calleeUri) {
		Logger.debug(TAG, "resolveCallee do nothing");
	}

	protected void sendInvite(CallContext context, Address caller, CallRecord record, SipRequest statistics) {
		CallServiceResolver resolver = context.getResolver();
		CallControl control = context.getCallControl();
		resolver.saveCallSession(context.getParent(), control, caller, record, statistics);
	}

	/**
	 * Decodes %2B and %23, strips runs of - . ( ) and then classifies the result. Local strings
	 * (digits, *, # or hex letters) and global ones (+ then digits) go to resolveDisplayName, and
	 * anything else goes to getNormalizedKey. For example, %2B81(3)-1234 becomes +8131234, which
	 * counts as global.
	 */
	protected String normalizePhoneNumber(CallContext context, String number) {
		CallServiceResolver resolver = context.getResolver();
		String ret;
		number = number.replace("%2B", "+");
		number = number.replace("%23", "#");
		ret = number.replaceAll("[-.()]+", "");
		Logger.verbose(TAG, "Removed visual-separator [" + ret + "]");
		if (ret.matches("[*#0-9a-fA-F]+")) {
			// ローカル番号
			Logger.verbose(TAG, "Phone number is local");
		} else if (ret.matches("^[+][0-9]+")) {
			Logger.verbose(TAG, "Phone number is global");
			// グローバル番号
		} else {
			Logger.verbose(TAG, "Phone number is illegal");
			return resolver.getNormalizedKey(ret);
		}
		return resolver.resolveDisplayName(ret);
	}

	public boolean isAnonymous(CallContext context, SipUri2 sipUri) {
		return context
			.getResolver()
			.isCallHandled(sipUri, context.getCallControl().getBoolConfig(131073));
	}

	/**
	 * dataから電話番号を取り出す
	 *
	 * @param context 呼制御コンテキスト
	 * @param data URI文字列
	 * @return 電話番号
	 */
	protected String resolveNumber(CallContext context, String data) {
		// A tel URI gives its number and a SIP URI gives its user part. content: data is queried
		// for the contacts number column, and the first row is used. Parse failures, other
		// schemes, a null cursor or an empty cursor give null.
		String number = null;
		SipUri2 sipUri;
		Context owner = context.getParent();
		try {
			sipUri = SipUri2.parse(data);
		} catch (IllegalArgumentException iex) {
			Logger.warnThrowable(TAG, "failed to parse URI. data=[" + data + "]", iex);
			return null;
		} catch (ConfigurationException cex) {
			Logger.warnThrowable(TAG, "failed to parse URI. data=[" + data + "]", cex);
			return null;
		}

		if (sipUri.isTelUri()) {
			number = ((TelUri) sipUri).getNumber();
		} else if (sipUri.isSipUri()) {
			number = ((SipUri) sipUri).getUser();
		} else if (data.startsWith("content:")) {
			Cursor cursor = owner.getContentResolver().query(Uri.parse(data),
															 new String[]{ ContactsHelper.NUMBER_COLUMN },
															 null, null, null
			);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					number = cursor.getString(0);
				}
				cursor.close();
			}
		}
		return number;
	}

	public void onStart(CallContext context) {}

	protected void onExit(CallContext context) {}

	/**
	 * Runs when a call is accepted. It starts the activity's duration count-up, or resets the
	 * stored duration to zero when no activity is attached.
	 */
	public void stopRingtone(CallContext context) {
		CallUi activity = context.getActivity();
		if (activity != null) activity.startCountUp();
		else context.getCallStatus().setDuration(0L);
	}

	/**
	 * Hold and speaker state are copied from the handle, and onInvited creates the record before
	 * the busy check, so a record exists even for a rejected call. When busy, cause 480 is set,
	 * the busy notice is sent, the call is held with mode 486 and then released. A failed hold is
	 * only logged.
	 */
	public boolean startIncomingCall(CallContext context, CallHandle handle) {
		Logger.debug(TAG, "startIncomingCall");
		context.setCall(handle, 0);
		CallControl control = context.getCallControl();
		handle.enableNoiseSuppress();
		context.setLocalHeld(handle.isLocalHeld());

		if (control.getRouting() == 2) {
			context.setSpeakerOn(true);
		} else {
			context.setSpeakerOn(false);
		}
		onInvited(context, handle);
		if (context.isBusy()) {
			// 着信をbusyで拒否
			Logger.info(TAG, "onInvited: Calling state is busy. Terminate call.");
			context.getEndReason().setCause(480);
			context.notifyBusy();
			try {
				handle.holdCallWithMode(486);
			} catch (IOException iex) {
				Logger.verbose(TAG, "onInvited: " + iex);
			}
			context.releaseCall();
			return false;
		}
		control.connectImsService(handle);
		Logger.verbose(TAG, "onInvited: end");
		return true;
	}

	/**
	 * First outgoing step. It refuses when call state is above 0 and builds the URI into a type-2
	 * record. A blocked number shows dialog 3, and a null URI or a cancelled context shows dialog
	 * 2. No session is created here; outgoingCall does that from the stored URI.
	 */
	public boolean startOutgoingCall(CallContext context, String data) {
		Logger.debug(TAG, "outgoingCall: " + data);

		CallControl control = context.getCallControl();
		CallUi activity = context.getActivity();
		CallServiceResolver resolver = context.getResolver();
		Service owner = context.getParent();

		if (control.getCallState() > 0) {
			Logger.warn(TAG, "Max sessions are already online");
			return false;
		}

		CallRecord record = context.createCallRecord(2);
		SipUri2 calleeUri = buildCalleeUri(context, data, record);
		context.setCalleeUri(calleeUri);
		Logger.info(TAG, "outgoing call. callee=[" + calleeUri + "]");

		if (calleeUri != null && !context.isCancelled()) {
			if (resolver.isBlockedNumber(owner, record.getNumber())) {
				Logger.warn(TAG, "Detour number");
				activity.showDialog(3);
				return false;
			}

			context.setCallRecord(record);
			control.startRingback();
			setDisplayState(context, 0);
			context.showCallScreen();

			return true;
		}

		Logger.warn(TAG, "Failed to outgoing call.");
		if (activity != null) activity.showDialog(2);
		return false;
	}

}
