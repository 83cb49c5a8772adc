/*
 * Singleton call state for an incoming call that is waiting to be answered. Entering prepares the
 * incoming call; accepting stops the leading RTP, sets up audio and moves to
 * IncomingAnswerConfirmState, and an IOException during that setup ends the call instead. Back,
 * resume, destroy, channel events and messages share one pattern: record a cause on the
 * CallResult, run releaseResources, then call CallStateCommon.endCallAction with a delay from
 * getCloseDelay. Subclasses reuse releaseResources and this exit pattern, and a reject only
 * adjusts the context's hold and ringing routing flags.
 */
package app.call.state;

import android.content.Intent;
import android.view.KeyEvent;

import app.call.resolver.SettingsHelper;
import app.zaldavan.CallControl;
import app.zaldavan.CallHandle;
import bus.SpecTable;
import com.altaria.android.ims.call.provider.CallLog2;
import util.Logger;

import java.io.IOException;

/**
 * CallActivity State: Incoming - Answer waiting<br>
 */
public class IncomingAnswerWaitingState extends CallState {
	private static final String TAG = "CallActivity#State0410";
	
	/**
	 * Built on the first getInstance call and shared by all contexts; the state keeps no per-call
	 * data.
	 */
	private static IncomingAnswerWaitingState instance;
	public static CallState getInstance() {
		if (instance == null) {
			instance = new IncomingAnswerWaitingState();
			Logger.debug(TAG, "create");
		}
		return instance;
	}
	
	@Override
    public void onEnter(CallContext context) {
		context.prepareIncoming();
	}
	
	@Override
    public void onAcceptCall(CallContext context) {
		// The leading RTP is stopped before any audio setup, so it is not still running when
		// ringback starts.
		context.getLeadingRtp().stopLeadingRtp();
		
		CallHandle ch = context.getCallHandle(0);
		CallControl cc = context.getCallControl();
		// If any of these four calls throws IOException, the later ones and the state change are
		// skipped and the call is ended with cause -2.
		try {
			ch.enableNoiseSuppress();
			
			cc.setRouting(1);
			
			cc.startRingback();
			
			ch.checkRecordPermission();
			
			// move on to the answer confirm state
			context.changeState(IncomingAnswerConfirmState.getInstance());

		} catch (IOException e) {
			CallResult cr = context.getCallResult();
			cr.setCause(-2);
			cr.setReason(e.getMessage());
			
			releaseResources(context);
			CallStateCommon next = context.getStateCommon();
			next.endCallAction(context,
					0,
					next.getCloseDelay(context, cr),
					0);
		}
	}
	
	@Override
    public void onChannelEvent(CallContext context, int type, int cause) {
		CallResult cr = context.getCallResult();
		
		// The channel's cause is stored as given, and its type is forwarded to endCallAction where
		// the other exits pass 0.
		cr.setCause(cause);
		
		releaseResources(context);
		
		CallStateCommon next = context.getStateCommon();
		next.endCallAction(context,
				type,
				next.getCloseDelay(context, cr),
				0);
	}

	@Override
    public void onCallRejected(CallContext context, int routing) {
        // Routing 1 clears both flags, 3 sets only ringing, 2 sets only hold; any other value
        // leaves both flags as they were and logs a warning.
        switch (routing) {
            case 1:
                context.setHoldRouting(false);
                context.setRingingRouting(false);
                break;
            case 3:
                context.setHoldRouting(false);
                context.setRingingRouting(true);
                break;
            case 2:
                context.setHoldRouting(true);
                context.setRingingRouting(false);
                break;
            default:
            	Logger.warn(getStateTag(), "Unknown Routing type");
                break;
        }
    }
    
	@Override
    public void onBackPressed(CallContext context) {
		CallResult cr = context.getCallResult();
		CallLog2.CallRecord cl = context.getCallRecord();
		CallHandle ch = context.getCallHandle(0);
		
		// Cause 480 holds unless hold, setType or startTimer throws IOException, which records -2
		// and the message instead; note this state holds the call while IncomingAnswerConfirmState
		// unholds it.
		cr.setCause(480);
		
		try {
			ch.holdCall();
			
			cl.setType(1);
			
			cl.startTimer();
		} catch (IOException e) {
			cr.setCause(-2);
			cr.setReason(e.getMessage());
		}
		
		releaseResources(context);
		
		CallStateCommon next = context.getStateCommon();
		next.endCallAction(context,
				0,
				next.getCloseDelay(context, cr),
				0);
	}
	
	@Override
    public void onResume(CallContext context) {
		CallResult cr = context.getCallResult();
		CallLog2.CallRecord cl = context.getCallRecord();
		CallHandle ch = context.getCallHandle(0);
		
		// The ringtone is stopped first, then cause -3 is recorded; the close delay is passed
		// twice below, as in the confirm state's onResume.
		context.stopRingtone();
		
		cr.setCause(-3);
		
		try {
			ch.holdCall();
			
			cl.setType(1);
			
			cl.startTimer();
		} catch (IOException e) {
			cr.setCause(-2);
			cr.setReason(e.getMessage());
		}
		
		releaseResources(context);
		
		CallStateCommon next = context.getStateCommon();
		int closeDelay = next.getCloseDelay(context, cr);
		next.endCallAction(context,
				0,
				closeDelay,
				closeDelay);
	}
	
	@Override
    public void onServiceBound(CallContext context, Intent cause) {
		// Start operation 5 is recorded before the intent is examined.
		context.setStartOperation(5);
		
		// The bound intent is handled only when it carries an action extra.
		if (context.getStateCommon().hasActionExtra(cause)) {
			context.handleActionIntent(cause);
		}
		
		CallUi ui = context.getCallUi();
		if (ui != null) {
			ui.syncCurrentScreen();
			
			// Accept is disabled when routing 3 is active or the waiting intent carries an action
			// extra; nothing here turns it back on.
			if (context.isRouting(3)) {
				ui.setAcceptEnabled(false);
			}
			Intent waiting = context.getWaitingIntent();
			if (context.getStateCommon().hasActionExtra(waiting)) {
				ui.setAcceptEnabled(false);
			}
		}
	}
	
	@Override
    public void onDestroy(CallContext context) {
		// Stops the ringtone, then takes the back path, so destroy ends the call with cause 480
		// after holding it.
		context.stopRingtone();
		onBackPressed(context);
	}
	
	@Override
    public void onBluetoothConnected(CallContext context, boolean isConnected) {
		// The flag is stored on the context before the parent runs its own handling.
		context.setBluetoothConnected(isConnected);
		super.onBluetoothConnected(context, isConnected);
	}
	
    /**
     * Order matters: stop the leading RTP, mark the duration end only for inbound records, persist
     * the record, then, if a UI exists, show the cause and drop the screen and CPU wake, release
     * the call, and last enable AGC on handle 0.
     */
    protected void releaseResources(CallContext context) {
		context.getLeadingRtp().stopLeadingRtp();
		
		CallUi ui = context.getCallUi();
		
		if (context.getCallRecord().isInbound()) {
			context.getCallRecord().markDurationEnd();
		}
		context.updateCallRecord(context.getCallRecord());
		
		if (ui != null) {
			ui.updateCauseText(context.getCallResult(), context.getCallRecord());
			ui.wakeupScreen(false);
			ui.wakeupCpu(false);
		}
		
		context.releaseCall();
		
		context.getCallHandle(0).enableAgc();
	}
	
	@Override
    public String getStateDescription() {
		return "Incoming - Answer waiting";
	}
	
	@Override
    public String getStateCode() {
		return "0410";
	}
	
	@Override
    public String getStateTag() {
		return TAG;
	}
	
	@Override
    public boolean onKeyDown(CallContext context, KeyEvent event) {
		
		int ks = event.getKeyCode();
		switch (ks) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Volume keys are always consumed; noise suppression is enabled only when handle 0
			// exists.
			CallHandle ch = context.getCallHandle(0);
			if (ch != null) {
				ch.enableNoiseSuppress();
			}
			return true;
			
		case KeyEvent.KEYCODE_SEARCH:
			if (SpecTable.isNcomFmc(SettingsHelper.getSettingValue(context.getParent()))) {
				return true;
			} else {
				return false;
			}
		case KeyEvent.KEYCODE_BACK:
			// Back is consumed only under the IMS spec; otherwise false lets the key go on.
			if (SpecTable.isIms(SettingsHelper.getSettingValue(context.getParent()))) {
				return true;
			} else {
				return false;
			}
			
		default:
			return false;
		}
    }

	@Override
    public void onMessage(CallContext context, int route, int messageStatus, String reason) {
		CallResult cr = context.getCallResult();
		cr.setCause(messageStatus);
		cr.setReason(reason);
		
        // Only status 487 stops the ringtone here; any status is stored as the cause with the
        // reason text.
        if (messageStatus == 487) {
        	context.stopRingtone();
        }
		
		releaseResources(context);
		CallStateCommon next = context.getStateCommon();
		// The message's route goes through as endCallAction's second argument.
		next.endCallAction(context,
				route,
				next.getCloseDelay(context, cr),
				0);
	}
	
}
