/*
 * A shared outgoing session-starting state that reacts to status 484 on either a channel event or
 * a message. In that case it asks the call UI to show dialog 100, and then lets the superclass
 * handle the same event as usual.
 */
package call.ui;

import app.call.state.CallContext;
import app.call.state.CallPermissions;
import app.call.state.CallState;
import app.call.state.OutgoingSessionStartingState;

import util.Logger;

/**
 * 対向者情報取得状態
 *
 *  {@link OutgoingSessionStartingState}を拡張して生成クラスを実装した。
 */
public class DetourState220 extends OutgoingSessionStartingState implements CallPermissions {
    /**
     * Created lazily by getInstance and then returned to every later caller.
     */
    private static DetourState220 instance2 = null;

    /**
     * インスタンスを返す
     *
     * @return クラスインスタンス(singleton)
     */
    public static CallState getInstance() {
        if (null == instance2) {
            instance2 = new DetourState220();
            Logger.debug("CallActivity#State0220", "create");
        }
        return instance2;
    }

   @Override
    public void onChannelEvent(CallContext callContext, int event, int status) {
        // The dialog request comes first and does not consume the event; super.onChannelEvent runs
        // for every status.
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
        Logger.debug("CallActivity#State0220", "Receive 484, show Detour Dialog");
        callContext.getCallUi().showDialog(100);
    }

    @Override
    public void onMessage(CallContext callContext, int event, int status, String reason) {
        // Same rule as onChannelEvent, applied to messages; the reason text is passed through
        // unchanged.
        if (status == 484) {
            // コード484を受信した場合、Detourダイアログを表示
            showDetourDialog(callContext);
        }
        super.onMessage(callContext, event, status, reason);
    }
}
