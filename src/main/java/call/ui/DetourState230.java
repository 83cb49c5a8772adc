/*
 * A shared outgoing wait-for-answer state. When a channel event or message arrives with status
 * 484, it asks the call UI for dialog 100, and the superclass then handles the event unchanged.
 */
package call.ui;

import app.call.state.CallContext;
import app.call.state.CallPermissions;
import app.call.state.CallState;
import app.call.state.OutgoingWaitAnswerState;

import util.Logger;

/**
 * 対向通話待ち状態
 *
 *  {@link OutgoingWaitAnswerState}を拡張して生成クラスを実装した。
 */
public class DetourState230 extends OutgoingWaitAnswerState implements CallPermissions {
    /**
     * Built on the first getInstance call and reused for all calls after that.
     */
    private static DetourState230 instance4 = null;

    /**
     * インスタンスを返す
     *
     * @return クラスインスタンス(singleton)
     */
    public static CallState getInstance() {
        if (null == instance4) {
            instance4 = new DetourState230();
            Logger.debug("CallActivity#State0230", "create");
        }
        return instance4;
    }

    @Override
    public void onChannelEvent(CallContext callContext, int event, int status) {
        // The dialog request does not replace normal handling, because the superclass still
        // receives every event.
        if (status == 484) {
            // コード484を受信した場合、Detourダイアログを表示
            showDetourDialog(callContext);
        }
        super.onChannelEvent(callContext, event, status);
    }

    /**
     * Detourダイアログを表示する.
     *
     * @param callContext コンテキスト
     */
    protected void showDetourDialog(CallContext callContext) {
        Logger.debug("CallActivity#State0230", "Receive 484, show Detour Dialog");
        callContext.getCallUi().showDialog(100);
    }

    @Override
    public void onMessage(CallContext callContext, int event, int status, String reason) {
        // Mirrors onChannelEvent for messages; any status other than 484 goes straight to the
        // superclass.
        if (status == 484) {
            // コード484を受信した場合、Detourダイアログを表示
            showDetourDialog(callContext);
        }
        super.onMessage(callContext, event, status, reason);
    }
}
