package app.call.state;

import util.Logger;

/**
 * 호출 미디어 설정 종료를 기다리는 상태.
 *
 */
public class OutgoingWaitOnlineState extends OutgoingSessionStartingState {
    /**
     * Inherits onTimerCleared, so another clear here either restarts timer 4 or accepts directly.
     */
    private static final String TAG = "CallActivity#State0235";

    private static OutgoingWaitOnlineState instance8;

    /**
     * 호출 미디어 설정 종료를 기다리는 상태 객체를 반환한다.
     * 
     * @return 호출 미디어 설정 종료를 기다리는 상태 객체
     */
    public static CallState getInstance() {
        if (instance8 == null) {
            instance8 = new OutgoingWaitOnlineState();
            Logger.debug(TAG, "create");
        }
        return instance8;
    }

    /**
     * 호출에 실패하면 호출된다.
     * <br>현재 상태에서는 처리하지 않는다.
     * @param context 통화 컨텍스트 객체
     * @param event 이벤트 구분값
     */
    @Override
    public void onCallFailed(CallContext context, int event, int data0, String data1) {
        // Failure reports are ignored while waiting for timer 4.
        Logger.warn(getStateTag(), "do nothing");
    }

    /**
     * 타이머 타임아웃이 되면 호출된다.
     * <br>타이머에 따라 호출을 수락한다.
     * 
     * @param context 통화 컨텍스트 객체
     * @param event 타이머 구분값
     * @param data 타이머 데이터
     */
    @Override
    public void onTimerFired(CallContext context, int event, int data) {
        // Only timer 4 counts. Its data is the event id stored by onTimerCleared, and it becomes
        // acceptCall's argument.
        if (event == 4) {
            context.getStateCommon().acceptCall(context, data);
        }
    }

    /**
     * 호출 상태 코드를 반환한다.
     * 
     * @return 상태 코드
     */
    @Override
    public String getStateCode() {
        return "0235";
    }

    /**
     * 디버깅을 위한 상태 설명을 반환한다.
     * 
     * @return 상태 설명
     */
    @Override
    public String getStateDescription() {
        return "Outgoing - Waiting online";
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
}
