/*
 * Singleton state entered from IncomingAnswerConfirmState when the leading RTP's interval D is
 * positive; it waits for timer type 4 before accepting the call. When that timer fires it rewrites
 * record type 3 to 1, writes the record and accepts through CallStateCommon on the timer's
 * channel. Accept, resume and destroy are inherited from the confirm state, and clearing a timer
 * here only logs.
 */
package app.call.state;

import android.view.KeyEvent;

import app.call.resolver.SettingsHelper;
import app.locator.SessionCache;
import bus.SpecTable;
import com.altaria.android.ims.call.provider.CallLog2;
import com.altaria.android.ims.call.provider.CallRecordWriter;
import util.Logger;

/**
 * CallActivity State: Incoming - Waiting online<br>
 */
public class IncomingWaitingOnlineState extends IncomingAnswerConfirmState {
	/**
	 * 状態コード<br>
	 * static変数，不可変----<br>
	 */
	private static final String TAG = "CallActivity#State0425";
	
	/**
	 * Created on first use and shared, like the other state singletons.
	 */
	private static IncomingWaitingOnlineState instance11;
	public static CallState getInstance() {
		if (instance11 == null) {
			instance11 = new IncomingWaitingOnlineState();
			Logger.debug(TAG, "create");
		}
		return instance11;
	}
	
	@Override
    public void onTimerFired(CallContext context, int type, int channel) {
		switch(type) {
		// Only timer type 4 does anything; other types fall out of the switch silently.
		case 4:
			CallLog2.CallRecord cl = context.getCallRecord();
			if (cl.getType()==3) {
				cl.setType(1);
			}
			CallRecordWriter crw = (CallRecordWriter)SessionCache.getEntry(8);
			crw.update(context.getParent(), cl);
			CallStateCommon next = context.getStateCommon();
			// The channel given by the timer becomes the accept's second argument.
			next.acceptCall(context, channel);
			break;
		}
	}
	@Override
    public void onTimerCleared(CallContext context, int type) {
		// Overrides the confirm state's onTimerCleared, so a clear in this state never starts a
		// timer or accepts; type 0 and every other type only log.
		switch(type) {
		case 0:
			Logger.warn(getStateTag(), "do nothing");
		break;
		default:
			Logger.warn("CallActivity#State0425", "Invalid channel");
		}
	}
	/**
	 * ステータス名取得メソッド<br>
	 */
	@Override
    public String getStateDescription() {
		return "Incoming - Waiting online";
	}
	
	/**
	 * 状態コード取得<br>
	 */
	@Override
    public String getStateCode() {
		return "0425";
	}
	
	/**
	 * ステータス識別用TAG名取得メソッド<br>
	 */
	@Override
    public String getStateTag() {
		return TAG;
	}
	@Override
    public boolean onKeyDown(CallContext context, KeyEvent event) {
		int ks = event.getKeyCode();
		switch (ks) {
		// Back is always consumed in this state; search follows the NcomFmc setting as in the
		// parent.
		case KeyEvent.KEYCODE_BACK:
			return true;
			
		case KeyEvent.KEYCODE_SEARCH:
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
