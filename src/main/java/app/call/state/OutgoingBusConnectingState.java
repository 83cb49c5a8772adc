package app.call.state;

import android.view.KeyEvent;
import app.call.dialog.LeadingRtp;
import app.call.resolver.SettingsHelper;
import bus.SpecTable;
import util.Logger;

/**
 * 발신 과정 중 버스 연결을 기다리는 상태.
 *
 */
public class OutgoingBusConnectingState extends CallState {
    private static final String TAG = "CallActivity#State0210";

    private static OutgoingBusConnectingState instance;

    /**
     * 발신 과정 중 버스 연결을 기다리는 상태 객체를 반환한다.
     * 
     * @return 버스 연결을 기다리는 상태 객체
     */
    public static CallState getInstance() {
        if (instance == null) {
            instance = new OutgoingBusConnectingState();
            Logger.debug(TAG, "create");
        }
        return instance;
    }

    /**
     * Returning true consumes the key. Back is always consumed in this state. Search is consumed
     * only when SpecTable.isFmc accepts the setting value; otherwise it is passed on.
     */
    @Override
    public boolean onKeyDown(CallContext context, KeyEvent event) {
        int keyCode = event.getKeyCode();

        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                /* 검색 키는 설정값에 따라 처리 여부가 결정된다. */
                if (SpecTable.isNcomFmc(SettingsHelper.getSettingValue(context.getParent()))) {
                    return true;
                }

                return false;

            case KeyEvent.KEYCODE_BACK:
                return true;

            default:
                return false;
        }
    }

    /**
     * 호출 상태 코드를 반환한다.
     * 
     * @return 상태 코드
     */
    @Override
    public String getStateCode() {
        return "0210";
    }

    /**
     * 디버깅을 위한 상태 설명을 반환한다.
     * 
     * @return 상태 설명
     */
    @Override
    public String getStateDescription() {
        return "Outgoing - Bus connecting";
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
     * IMS CS 통화 구분 값이 수신되면 호출된다.
     * 
     * @param context 통화 컨텍스트 객체
     * @param uri IMS CS 통화 구분 값
     */
    @Override
    public void onUriReceived(CallContext context, String uri) {
        /* 발신 호를 시작한다. */
        if (context.getStateCommon().startOutgoingCall(context, uri)) {
            // This is the same sequence as OutgoingBindWaitState.onCallIdChanged, but without the
            // keyguard step. Leading RTP gets true here, while the incoming side passes false.
            LeadingRtp leadingRtp = context.getLeadingRtp();

            leadingRtp.startLeadingRtp(true, context.getNetworkHelper().getLocalAddress(context.getParent()));

            // With a positive intervalA, timer 3 waits for binding and OutgoingWaitSessionState
            // places the call when it fires. Otherwise the call is placed right away.
            if (leadingRtp.getIntervalA() > 0) {
                /* 바인딩 타이머 시작 */
                context.startTimer(3, 0, context.getLeadingRtp().getIntervalA());

                context.setState(OutgoingWaitSessionState.getInstance());
            } else {
                if (context.getStateCommon().outgoingCall(context)) {
                    context.setSessionActive(false);
                    context.setState(OutgoingSessionStartingState.getInstance());
                } else {
                    Logger.warn(TAG, "failed to outgoing call");

                    leadingRtp.stopLeadingRtp();

                    /* 세션 상태를 초기화한다. */
                    context.setSessionActive(false);

                    /* 종료 상태로 전환한다. */
                    context.setState(EndCardState.getInstance());
                }
            }
        } else {
            // startOutgoingCall failed, so no leading RTP or timer was started. Only the session
            // flag needs clearing.
            Logger.warn(TAG, "failed to outgoing call");

            /* 세션 상태를 초기화한다. */
            context.setSessionActive(false);

            /* 종료 상태로 전환한다. */
            context.setState(EndCardState.getInstance());
        }
    }
}
