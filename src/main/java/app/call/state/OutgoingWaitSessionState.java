package app.call.state;

import app.zaldavan.CallControl;
import util.Logger;

/**
 * 호출 미디어 설정을 기다리는 상태.
 *
 */
public class OutgoingWaitSessionState extends OutgoingBusConnectingState {
    /**
     * Inherits key handling from OutgoingBusConnectingState. onUriReceived is overridden below so
     * that a further URI is ignored while binding waits.
     */
    private static final String TAG = "CallActivity#State0215";

    private static OutgoingWaitSessionState instance7;

    /**
     * 호출 미디어 설정을 기다리는 상태 객체를 반환한다.
     * 
     * @return 호출 미디어 설정을 기다리는 상태 객체
     */
    public static CallState getInstance() {
        if (instance7 == null) {
            instance7 = new OutgoingWaitSessionState();
            Logger.debug(TAG, "create");
        }
        return instance7;
    }

    /**
     * 라우팅 설정값에 따라 UI와 라우팅 플래그를 업데이트 한다.
     * 
     * @param context 통화 컨텍스트 객체
     * @param routing 라우팅 설정값
     */
    @Override
    public void onCallRejected(CallContext context, int routing) {
        CallUi callUi = context.getCallUi();

        // Routing 1 clears both flags. Routing 2 sets the Bluetooth flag and checks the Bluetooth
        // button. Routing 3 sets the speaker flag and checks the speaker button. An unknown value
        // changes no flag, but the Bluetooth button is still enabled below.
        switch (routing) {
            case 1:
                callUi.setBluetoothChecked(false);
                context.setBluetoothRouting(false);
                callUi.setSpeakerChecked(false);
                context.setSpeakerRouting(false);
                break;

            case 2:
                callUi.setBluetoothChecked(true);
                context.setBluetoothRouting(true);
                callUi.setSpeakerChecked(false);
                context.setSpeakerRouting(false);
                break;

            case 3:
                callUi.setBluetoothChecked(false);
                context.setBluetoothRouting(false);
                callUi.setSpeakerChecked(true);
                context.setSpeakerRouting(true);
                break;

            default:
                Logger.warn(getStateTag(), "Unknown Routing type");
                break;
        }

        callUi.setBluetoothEnabled(true);
        callUi.setBluetoothClickable(true);

        // The speaker button is only ever enabled here, never disabled. That happens only when the
        // context reports speaker routing.
        if (context.isSpeakerRouted()) {
            callUi.setSpeakerEnabled(true);
            callUi.setSpeakerClickable(true);
        }
    }

    /**
     * 스피커 라우팅 설정시 호출된다.
     * 
     * @param context 통화 컨텍스트 객체
     * @param speakerOn 스피커 라우팅 설정 여부 (true : 설정, false : 해제)
     */
    @Override
    public void onSpeakerChanged(CallContext context, boolean speakerOn) {
        CallControl callControl = context.getCallControl();

        if (speakerOn) {
            context.setSpeakerRouting(false);
            callControl.setRouting(2);
        } else {
            callControl.setRouting(1);
        }
    }

    /**
     * Back key가 눌려지면 호출된다.
     * <br>호출 종료를 수행한다.
     * 
     * @param context 통화 컨텍스트 객체
     */
    @Override
    public void onBackPressed(CallContext context) {
        /* 상태 전환에 필요한 정보를 설정한다. */
        CallResult event = context.getCallResult();
        // Back, destroy and a Bluetooth drop all end the call with 487 and normalCancelDone.
        // onResume uses -3 instead.
        event.setCause(487); /* SIP Status Code */
        event.setReason("normalCancelDone");

        // resetCall stops timer 3 so it cannot place the call after the cancel. It also reads the
        // cause set just above for the cause text.
        resetCall(context);

        CallStateCommon common = context.getStateCommon();
        common.endCallAction(context, 0, common.getCloseDelay(context, event), 0);
    }

    /**
     * 타이머 타임아웃이 되면 호출된다.
     * <br>타이머에 따라 다음 상태로 이동한다.
     * 
     * @param context 통화 컨텍스트 객체
     * @param event 타이머 구분값
     * @param data 채널 정보
     */
    @Override
    public void onTimerFired(CallContext context, int event, int data) {
        // Only channel 0 is handled. Timer events for other channels are logged and dropped.
        if (data != 0) {
            Logger.warn(TAG, "Invalid channel");
            return;
        }

        // Timer 3 is the binding timer started with intervalA. When it fires, the binding wait is
        // over and the call is placed. Other timer ids are ignored.
        if (event == 3) {
            if (context.getStateCommon().outgoingCall(context)) {
                context.setSessionActive(false);
                context.setState(OutgoingSessionStartingState.getInstance());
            } else {
                Logger.warn(TAG, "failed to outgoing call");

                context.getLeadingRtp().stopLeadingRtp();

                /* 세션 상태를 초기화한다. */
                context.setSessionActive(false);

                /* 종료 상태로 전환한다. */
                context.setState(EndCardState.getInstance());
            }
        }
    }

    /**
     * 호출을 종료한다.
     * 
     * @param context 통화 컨텍스트 객체
     */
    @Override
    public void onResume(CallContext context) {
        /* 상태 전환에 필요한 정보를 설정한다. */
        CallResult event = context.getCallResult();
        // -3 marks an end triggered by onResume rather than by a SIP response. The rest matches
        // onBackPressed.
        event.setCause(-3);
        event.setReason("normalCancelDone");

        resetCall(context);

        CallStateCommon common = context.getStateCommon();
        common.endCallAction(context, 0, common.getCloseDelay(context, event), 0);
    }

    /**
     * 리소스를 재설정한다.
     */
    protected void resetCall(CallContext context) {
        // Callers must set the cause and reason first, because updateCauseText reads the
        // CallResult below.
        context.setCallStage(3);

        context.getLeadingRtp().stopLeadingRtp();

        context.setCallRecord(context.getCallRecord());
        context.getCallUi().updateCauseText(context.getCallResult(), context.getCallRecord());

        /* 실행중인 타이머를 종료한다. */
        context.stopTimers();

        context.setSessionActive(false);
    }

    /**
     * 호출 상태 코드를 반환한다.
     * 
     * @return 상태 코드
     */
    @Override
    public String getStateCode() {
        return "0215";
    }

    /**
     * 디버깅을 위한 상태 설명을 반환한다.
     * 
     * @return 상태 설명
     */
    @Override
    public String getStateDescription() {
        return "Outgoing - Waiting to start session";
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
     * 블루투스 이어셋 연결 여부 변경시 호출된다.
     * 
     * @param context 통화 컨텍스트 객체
     * @param connected 블루투스 이어셋 연결 여부 (true : 연결, false : 해체)
     */
    @Override
    public void onConnectionChanged(CallContext context, boolean connected) {
        CallControl callControl = context.getCallControl();

        if (connected) {
            context.setBluetoothRouting(false);
            callControl.setRouting(3);
        } else {
            callControl.setRouting(1);
        }
    }

    /**
     * 현재 상태에서 처리하지 않는 수신 이벤트에 대해 호출된다.
     */
    @Override
    public void onUriReceived(CallContext context, String uri) {
        Logger.warn(getStateTag(), "do nothing");
    }

    /**
     * UI 종료시 호출된다.
     * 
     * @param context 통화 컨텍스트 객체
     */
    @Override
    public void onDestroy(CallContext context) {
        // Destroying the UI ends the call exactly like Back, including cause 487.
        onBackPressed(context);
    }

    /**
     * 다른 상태로부터 진입시 호출된다.
     * 
     * @param context 통화 컨텍스트 객체
     */
    @Override
    public void onInitialize(CallContext context) {
        // Releases the keyguard that OutgoingBindWaitState takes before starting the call.
        context.getCallUi().releaseKeyGuard();
    }

    /**
     * 오디오 라우팅 변경시 호출된다.
     * 
     * @param context 통화 컨텍스트 객체
     * @param enabled 라우팅 활성화 여부 (true : 활성화, false : 비활성화)
     */
    @Override
    public void onAudioRouteChanged(CallContext context, boolean enabled) {
        context.setAudioRoute(enabled);

        context.getCallUi().setMuteEnabled(true);
    }

    /**
     * 블루투스 이어셋 활성/비활성 상태 변경시 호출된다.
     * 
     * @param context 통화 컨텍스트 객체
     * @param enabled 블루투스 이어셋 활성 여부 (true : 연결, false : 해제)
     */
    @Override
    public void onBluetoothConnected(CallContext context, boolean enabled) {
        if (enabled) {
            context.setBluetoothConnected(enabled);

            /* 스피커 폰 버튼을 활성화시킨다. */
            context.getCallUi().setSpeakerEnabled(enabled);

            super.onBluetoothConnected(context, enabled);
        } else {
            /* 대기 중인 이벤트가 있으면 끊김 이벤트를 무시한다. */
            if (context.hasPendingEvent(6)) {
                Logger.debug(TAG, "Ignore Bluetooth SCO disconnected event.");
                return;
            }

            /* 상태 전환에 필요한 정보를 설정한다. */
            CallResult event = context.getCallResult();
            event.setCause(487); /* SIP Status Code */
            event.setReason("normalCancelDone");

            resetCall(context);

            CallStateCommon common = context.getStateCommon();
            common.endCallAction(context, 0, common.getCloseDelay(context, event), 0);
        }
    }
}
