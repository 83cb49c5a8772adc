package app.call.state;

import app.call.dialog.LeadingRtp;
import util.Logger;

/**
 * 상대방 단말의 응답을 기다리는 대기 상태.
 *
 */
public class OutgoingWaitAnswerState extends OutgoingSessionStartingState {
    /**
     * Inherits ending, routing and key handling from OutgoingSessionStartingState. Only failure
     * and timer-clear handling differ.
     */
    private static final String TAG = "CallActivity#State0230";

    private static OutgoingWaitAnswerState instance3;

    /**
     * 상대방 단말의 응답을 기다리는 대기 상태 객체를 반환한다.
     * 
     * @return 상대방 단말의 응답을 기다리는 대기 상태 객체
     */
    public static CallState getInstance() {
        if (instance3 == null) {
            instance3 = new OutgoingWaitAnswerState();
            Logger.debug(TAG, "create");
        }
        return instance3;
    }

    /**
     * 호출에 실패하면 호출된다.
     * <br>현재 상태에서는 처리하지 않는다.
     * @param context 통화 컨텍스트 객체
     * @param event 이벤트 구분값
     */
    @Override
    public void onCallFailed(CallContext context, int event, int data0, String data1) {
        // Failure reports arriving after the move into this state are ignored.
        Logger.warn(getStateTag(), "do nothing");
    }

    /**
     * 호출 상태 코드를 반환한다.
     * 
     * @return 상태 코드
     */
    @Override
    public String getStateCode() {
        return "0230";
    }

    /**
     * 디버깅을 위한 상태 설명을 반환한다.
     * 
     * @return 상태 설명
     */
    @Override
    public String getStateDescription() {
        return "Outgoing - Waiting answer";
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
     * 타이머 타임아웃이 되면 호출된다.
     * 
     * @param context 통화 컨텍스트 객체
     * @param event 타이머 구분값
     */
    @Override
    public void onTimerCleared(CallContext context, int event) {
        // Same as the parent but without the SDT timer stop and routing restore. onCallFailed
        // already ran both before moving here.
        LeadingRtp leadingRtp = context.getLeadingRtp();

        context.getLeadingRtp().stopLeadingRtp();

        if (leadingRtp.getIntervalB() > 0) {
            context.startTimer(4, event, leadingRtp.getIntervalB());

            context.setState(OutgoingWaitOnlineState.getInstance());
        } else {
            context.getStateCommon().acceptCall(context, event);
        }
    }
}
