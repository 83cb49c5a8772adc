package app.call.state;

import android.content.Intent;
import app.call.dialog.ImsActions;
import util.DeviceProfile;
import util.Logger;

/**
 * 백그라운드에서 착신 처리를 기다리는 상태.
 *
 */
public class IncomingWaitSessionState extends IncomingAnswerWaitingState {
    /**
     * Entered from IncomingBindWaitState when intervalC is positive, and left when timer 3 fires.
     * All other handling comes from IncomingAnswerWaitingState.
     */
    private static final String TAG = "CallActivity#State0405";

    private static IncomingWaitSessionState instance9;

    /**
     * 백그라운드에서 착신 처리를 기다리는 상태 객체를 반환한다.
     *
     * @return 백그라운드에서 착신 처리를 기다리는 상태 객체
     */
    public static CallState getInstance() {
        if (instance9 == null) {
            instance9 = new IncomingWaitSessionState();
            Logger.debug(TAG, "create");
        }
        return instance9;
    }

    /**
     * 타이머 타임아웃이 되면 호출된다.
     * <br>타이머에 따라 다음 상태로 이동한다.
     *
     * @param context 통화 컨텍스트 객체
     * @param data0 타이머 구분값
     * @param data1 채널 정보
     */
    @Override
    public void onTimerFired(CallContext context, int data0, int data1) {
        if (data1 != 0) {
            Logger.warn(TAG, "Invalid channel");
            return;
        }

        // Timer 3 ends the binding wait. On SDK 29 or later, the accept button is re-enabled only
        // when the pending intent has no action extra, and the pending intent is then deferred.
        // Older SDKs answer at once on channel 0.
        if (data0 == 3) {
            if (DeviceProfile.isSdk29OrLater(context.getParent())) {
                CallUi callUi = context.getCallUi();

                if (callUi != null && !context.getStateCommon().hasActionExtra(context.getPendingIntent())) {
                    callUi.setAcceptEnabled(true);
                }

                context.setState(IncomingAnswerWaitingState.getInstance());

                context.deferIntent(context.getPendingIntent());
            } else {
                context.getStateCommon().onAnswer(context, data1);

                context.setState(IncomingAnswerWaitingState.getInstance());
            }
        }
    }

    /**
     * 호출이 취소되거나 종료되면 리소스를 해제한다.
     *
     * @param context 통화 컨텍스트 객체
     */
    @Override
    protected void releaseResources(CallContext context) {
        /* 속성 설정값을 초기화한다. */
        context.setCallStage(3);

        super.releaseResources(context);
    }

    /**
     * 호출 상태 코드를 반환한다.
     *
     * @return 상태 코드
     */
    @Override
    public String getStateCode() {
        return "0405";
    }

    /**
     * 디버깅을 위한 상태 설명을 반환한다.
     *
     * @return 상태 설명
     */
    @Override
    public String getStateDescription() {
        return "Incoming - Waiting to start session";
    }

    /**
     * 상태를 구분하기 위한 태그 정보를 반환한다.
     *
     * @return 상태 구분 태그
     */
    @Override
    public String getStateTag() {
        return TAG;
    }

    /**
     * Called when the user accepts the call.
     * @param context 통화 컨텍스트 객체
     */
    @Override
    public void onAcceptCall(CallContext context) {
        // Accepting launches an accept-call intent and disables the accept button, if a UI exists.
        context.launchIntent(new Intent().putExtra("extra.action", ImsActions.ACCEPT_CALL_ACTION));

        CallUi callUi = context.getCallUi();

        if (callUi != null) {
            callUi.setAcceptEnabled(false);
        }
    }
}
