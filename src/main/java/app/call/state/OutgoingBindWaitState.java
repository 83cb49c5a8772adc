package app.call.state;

import app.call.dialog.LeadingRtp;
import util.Logger;

/**
 * 착신 측 미디어 경로 설정을 기다리는 상태.
 *
 */
public class OutgoingBindWaitState extends OutgoingBindState {
    private static final String TAG = "CallActivity#State0201";

    private static OutgoingBindWaitState instance6;

    /**
     * 호출 경로 상태 정보 객체를 반환한다.
     * 
     * @return 호출 경로 상태 정보 객체
     */
    public static CallState getInstance() {
        // Created on first request and then shared. The state holds no per-call fields, and all
        // call data comes in through CallContext, so one object serves every call.
        if (instance6 == null) {
            instance6 = new OutgoingBindWaitState();
            Logger.debug(TAG, "create");
        }
        return instance6;
    }

    /**
     * 호출 상태 코드를 반환한다.
     * 
     * @return 상태 코드
     */
    @Override
    public String getStateCode() {
        return "0201";
    }

    /**
     * 디버깅을 위한 상태 설명을 반환한다.
     * 
     * @return 상태 설명
     */
    @Override
    public String getStateDescription() {
        return "Outgoing - BindWating with Bus connected";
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
     * 다른 상태로부터 진입시 호출된다.
     * 
     * @param context 통화 컨텍스트 객체
     */
    @Override
    public void onEnter(CallContext context) {
        // Entry does not stay here. Control passes at once to BusConnectedState.
        context.setState(BusConnectedState.getInstance());
    }

    /**
     * 버스가 연결되었을 때 호출된다.
     * 
     * @param context 통화 컨텍스트 객체
     * @param uri IMS CS 통화 구분 값
     */
    @Override
    public void onCallIdChanged(CallContext context, String uri) {
        LeadingRtp leadingRtp = context.getLeadingRtp();

        // The keyguard is taken before the call starts. OutgoingWaitSessionState and
        // OutgoingSessionStartingState release it in onInitialize.
        context.getCallUi().acquireKeyGuard();

        /* 발신 호를 시작한다. */
        if (context.getStateCommon().startOutgoingCall(context, uri)) {
            leadingRtp.startLeadingRtp(true, context.getNetworkHelper().getLocalAddress(context.getParent()));

            // A positive intervalA means the media binding gets time first. Timer 3 runs that
            // long, and OutgoingWaitSessionState places the call when it fires. Zero or less
            // places the call at once.
            if (leadingRtp.getIntervalA() > 0) {
                /* 바인딩 타이머 시작 */
                context.startTimer(3, 0, context.getLeadingRtp().getIntervalA());

                context.setState(OutgoingWaitSessionState.getInstance());
            } else {
                // Every failure path clears the session flag before moving to EndCardState.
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
            Logger.warn(TAG, "failed to outgoing call");

            /* 세션 상태를 초기화한다. */
            context.setSessionActive(false);

            /* 종료 상태로 전환한다. */
            context.setState(EndCardState.getInstance());
        }
    }
}
