/*
 * Singleton call state reached from IncomingAnswerWaitingState once an accept has set up audio; it
 * inherits that state's handlers but turns a repeated accept into a no-op. When a timer is cleared
 * it either starts timer type 4 for the leading RTP's interval D and moves to
 * IncomingWaitingOnlineState, or fixes up and writes the call record and accepts at once through
 * CallStateCommon. Resume and destroy both unhold handle 0, set record type 1, start the record
 * timer, release resources and end the call; they differ only in the cause they record and the
 * last delay they pass.
 */
package app.call.state;

import android.view.KeyEvent;

import app.call.dialog.LeadingRtp;
import app.call.resolver.SettingsHelper;
import app.zaldavan.CallHandle;
import app.locator.SessionCache;
import bus.SpecTable;
import com.altaria.android.ims.call.provider.CallLog2;
import com.altaria.android.ims.call.provider.CallRecordWriter;
import util.Logger;

import java.io.IOException;

/**
 * CallActivity State: Incoming - Answer confirm<br>
 */
public class IncomingAnswerConfirmState extends IncomingAnswerWaitingState {
	private static final String TAG = "CallActivity#State0420";
	
	/**
	 * Created on the first getInstance call and then reused; the class has no instance fields, so
	 * the one object serves every CallContext.
	 */
	private static IncomingAnswerConfirmState instance10;
	public static CallState getInstance() {
		if (instance10 == null) {
			instance10 = new IncomingAnswerConfirmState();
			Logger.debug(TAG, "create");
		}
		return instance10;
	}

	/**
	 * Overridden so that accepting in this state does not repeat the parent's audio setup and its
	 * change into this same state.
	 */
	@Override
    public void onAcceptCall(CallContext context) {
		// do nothing.
		Logger.warn(getStateTag(), "do nothing");
	}
	
	@Override
    public void onMicPermissionChanged(CallContext context, boolean isPermitted) {
		// The common helper decides how to resume, using the permission flag as given.
		CallStateCommon next = context.getStateCommon();
		next.onResumeCall(context, isPermitted);
	}
	
	@Override
    public void onTimerCleared(CallContext context, int type) {
		final LeadingRtp lr = context.getLeadingRtp();
		if (context.getCallUi() != null) {
			// KeyGuardの無効化（画面のロックを無効にする）
			context.getCallUi().acquireKeyGuard();
		}
		// A positive interval D defers the accept: timer type 4 is the case
		// IncomingWaitingOnlineState.onTimerFired acts on, and this call's type goes in as the
		// timer's second argument; zero or negative accepts right away.
		if(lr.getIntervalD()>0) {
			context.startTimer(4, type, lr.getIntervalD());
			context.changeState(IncomingWaitingOnlineState.getInstance());
		} else {
			CallLog2.CallRecord cl = context.getCallRecord();
			// Only record type 3 is rewritten to 1 before the writer update; any other type is
			// written unchanged.
			if (cl.getType()==3) {
				cl.setType(1);
			}
			CallRecordWriter crw = (CallRecordWriter)SessionCache.getEntry(8);
			crw.update(context.getParent(), cl);
			CallStateCommon next = context.getStateCommon();
			
			next.acceptCall(context, type);
		}
	}
	@Override
    public void onResume(CallContext context) {
		CallResult cr = context.getCallResult();
		CallLog2.CallRecord cl = context.getCallRecord();
		CallHandle ch = context.getCallHandle(0);
		
		// Cause -3 stands unless unhold, setType or startTimer throws IOException, which skips the
		// remaining steps and records -2 with the exception message.
		cr.setCause(-3);
		
		try {
			ch.unholdCall();
			cl.setType(1);
			cl.startTimer();
		} catch (IOException e) {
			cr.setCause(-2);
			cr.setReason(e.getMessage());
		}
		
		// Runs whether or not the try block failed, so the UI and the call are released before
		// endCallAction.
		releaseResources(context);
		
		CallStateCommon next = context.getStateCommon();
		// The same close delay goes in as both the third and the fourth argument, while onDestroy
		// passes 0 as the fourth.
		int closeDelay = next.getCloseDelay(context, cr);
		next.endCallAction(context,
				0,
				closeDelay,
				closeDelay);
	}
	    
	@Override
    public void onDestroy(CallContext context) {
		CallResult cr = context.getCallResult();
		CallLog2.CallRecord cl = context.getCallRecord();
		CallHandle ch = context.getCallHandle(0);
		
		// Destroy records cause 480 rather than resume's -3; the IOException path replaces it with
		// -2 the same way.
		cr.setCause(480);
		
		try {
			ch.unholdCall();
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
    public String getStateDescription() {
		return "Incoming - Answer confirm";
	}
	
	@Override
    public String getStateCode() {
		return "0420";
	}
	
	@Override
    public String getStateTag() {
		return TAG;
	}
	
	@Override
    public boolean onKeyDown(CallContext context, KeyEvent event) {
		
		int ks = event.getKeyCode();
		switch (ks) {
		// Back is always consumed here, whereas the parent consumes it only under the IMS spec.
		case KeyEvent.KEYCODE_BACK:
			return true;
			
		case KeyEvent.KEYCODE_SEARCH:
			// Search is consumed only when the stored setting counts as NcomFmc in SpecTable.
			if (SpecTable.isNcomFmc(SettingsHelper.getSettingValue(context.getParent()))) {
				return true;
			} else {
				return false;
			}
			
		default:
			return false;
		}
    }
	
}
