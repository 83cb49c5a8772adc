package app.call.state;

import android.view.KeyEvent;
import app.call.dialog.LeadingRtp;
import app.call.resolver.SettingsHelper;
import app.zaldavan.CallControl;
import bus.SpecTable;
import java.io.IOException;
import util.Logger;

/**
 * 세션 생성 과정을 처리하는 상태.
 *
 */
public class OutgoingSessionStartingState extends CallState {
    private static final String TAG = "CallActivity#State0220";

    private static OutgoingSessionStartingState instance;

    /**
     * 세션 생성 과정을 처리하는 상태 객체를 반환한다.
     * 
     * @return 세션 생성 과정을 처리하는 상태 객체
     */
    public static CallState getInstance() {
        if (instance == null) {
            instance = new OutgoingSessionStartingState();
            Logger.debug(TAG, "create");
        }
        return instance;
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

        if (context.isSpeakerRouted()) {
            callUi.setSpeakerEnabled(true);
            callUi.setSpeakerClickable(true);
        }
    }

    /**
     * 호출 과정에서 실패가 발생하면 호출된다.
     * <br>응답 대기 상태로 전환한다.
     */
    @Override
    public void onCallFailed(CallContext context, int event, int data0, String data1) {
        // A data0 of 180 keeps the leading RTP running. Any other value stops it.
        if (data0 != 180) {
            context.getLeadingRtp().stopLeadingRtp();
        }

        CallUi ui = context.getCallUi();
        CallControl control = context.getCallControl();

        /* 진행중인 타이머를 종료한다. */
        ui.stopSdtTimer(event);

        /* 스피커 라우팅을 복구한다. */
        if (context.hasAudioSession()) {
            control.setRouting(2);
        }

        /* 스피커 음소거 상태를 업데이트 한다. */
        context.getCallHandle(0).setSpeakerMuted(context.isMuted());

        // OutgoingWaitAnswerState and OutgoingWaitOnlineState both ignore onCallFailed, so later
        // failure reports do not repeat this handling.
        context.setState(OutgoingWaitAnswerState.getInstance());
    }

    /**
     * 호출 도중 실패가 발생하면 호출된다.
     * <br>리소스를 해제하고 호출 종료를 처리한다.
     * 
     * @param context 통화 컨텍스트 객체
     * @param ret 채널 구분값
     * @param data0 실패 이유
     */
    @Override
    public void onChannelEvent(CallContext context, int ret, int data0) {
        /* 상태 전환에 필요한 정보를 설정한다. */
        CallResult event = context.getCallResult();
        // No channel filter is applied here. ret goes to endCallAction as given, and the same
        // close delay is passed for both delay arguments.
        event.setCause(data0);

        resetCall(context);

        CallStateCommon common = context.getStateCommon();
        int value = common.getCloseDelay(context, event);
        common.endCallAction(context, ret, value, value);
    }

    /**
     * 스피커 라우팅 설정시 호출된다.
     * 
     * @param context 통화 컨텍스트 객체
     * @param enabled 스피커 라우팅 설정 여부 (true : 설정, false : 해제)
     */
    @Override
    public void onSpeakerChanged(CallContext context, boolean enabled) {
        CallControl callControl = context.getCallControl();

        if (enabled) {
            context.setSpeakerRouting(false);
            callControl.setRouting(2);
        } else {
            callControl.setRouting(1);
        }
    }

    /**
     * 단말 종료 버튼이 클릭되면 호출된다.
     * 
     * @param context 통화 컨텍스트 객체
     */
    @Override
    public void onBackPressed(CallContext context) {
        /* 상태 전환에 필요한 정보를 설정한다. */
        CallResult event = context.getCallResult();
        event.setCause(487); /* SIP Status Code */
        event.setReason("normalCancelDone");

        // Unhold is attempted before resetting. If it throws, cause -2 and the exception message
        // replace the 487 set above, and ending continues anyway.
        try {
            context.getCallHandle(0).unholdCall();
        } catch (IOException ex) {
            event.setCause(-2);
            event.setReason(ex.getMessage());
        }

        resetCall(context);

        CallStateCommon common = context.getStateCommon();
        common.endCallAction(context, 0, common.getCloseDelay(context, event), 0);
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
        event.setCause(-3);
        event.setReason("normalCancelDone");

        try {
            context.getCallHandle(0).unholdCall();
        } catch (IOException ex) {
            event.setCause(-2);
            event.setReason(ex.getMessage());
        }

        resetCall(context);

        CallStateCommon common = context.getStateCommon();
        int value = common.getCloseDelay(context, event);
        // Unlike onBackPressed, the close delay is passed for both delay arguments here.
        common.endCallAction(context, 0, value, value);
    }

    /**
     * 호출이 완료되거나 실패하여 종료하면 호출된다.
     * <br>리소스를 해제하고 UI에 대해 업데이트를 수행한다.
     */
    protected void resetCall(CallContext context) {
        // Callers set cause and reason before calling this, because updateCauseText reads them
        // below. Subclasses inherit this reset unchanged.
        context.getLeadingRtp().stopLeadingRtp();

        CallUi callUi = context.getCallUi();

        /* 진행중인 타이머를 종료한다. */
        callUi.stopSdtTimer(0);

        context.setCallRecord(context.getCallRecord());
        callUi.updateCauseText(context.getCallResult(), context.getCallRecord());

        callUi.stopCountUp();

        /* 실행중인 타이머를 종료한다. */
        context.stopTimers();

        /* 키패드 창이 열려 있으면 닫는다. */
        callUi.closeKeypadIfOpen();

        /* 화면 및 CPU 작동 상태를 초기화한다. */
        callUi.wakeupScreen(false);
        callUi.wakeupCpu(false);

        // AGC is re-enabled last, after timers and UI are reset.
        context.getCallHandle(0).enableAgc();
    }

    /**
     * 하드웨어 버튼 이벤트에 대해 호출된다.
     * 
     * @param context 통화 컨텍스트 객체
     * @param event 하드웨어 버튼값
     * @return 처리 상태 (true : 처리, false : 미처리)
     */
    @Override
    public boolean onKeyDown(CallContext context, KeyEvent event) {
        // Search is consumed only with an FMC setting and an open keypad. Back closes the keypad
        // if it is open and is always consumed.
        int keyCode = event.getKeyCode();

        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                /* 설정값에 따라 키패드가 열려 있을 때만 처리한다. */
                if (SpecTable.isNcomFmc(SettingsHelper.getSettingValue(context.getParent()))) {
                    return context.getCallUi().isKeypadOpen();
                }

                return false;

            case KeyEvent.KEYCODE_BACK:
                context.getCallUi().closeKeypadIfOpen();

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
        return "0220";
    }

    /**
     * 디버깅을 위한 상태 설명을 반환한다.
     * 
     * @return 상태 설명
     */
    @Override
    public String getStateDescription() {
        return "Outgoing - Session starting";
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
     * <br>라우팅 설정값을 전송한다.
     * 
     * @param context 통화 컨텍스트 객체
     * @param enabled 블루투스 이어셋 연결 여부 (true : 연결, false : 해체)
     */
    @Override
    public void onConnectionChanged(CallContext context, boolean enabled) {
        CallControl callControl = context.getCallControl();

        if (enabled) {
            context.setBluetoothRouting(false);
            callControl.setRouting(3);
        } else {
            callControl.setRouting(1);
        }
    }

    /**
     * UI 종료시 호출된다.
     * 
     * @param context 통화 컨텍스트 객체
     */
    @Override
    public void onDestroy(CallContext context) {
        onBackPressed(context);
    }

    /**
     * 다른 상태로부터 진입시 호출된다.
     * 
     * @param context 통화 컨텍스트 객체
     */
    @Override
    public void onInitialize(CallContext context) {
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

        // Speaker mute follows the audio route flag directly.
        context.getCallHandle(0).setSpeakerMuted(enabled);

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

            try {
                context.getCallHandle(0).unholdCall();
            } catch (IOException ex) {
                event.setCause(-2);
                event.setReason(ex.getMessage());
            }

            resetCall(context);

            CallStateCommon common = context.getStateCommon();
            common.endCallAction(context, 0, common.getCloseDelay(context, event), 0);
        }
    }

    /**
     * 타이머 타임아웃이 되면 호출된다.
     * 
     * @param context 통화 컨텍스트 객체
     * @param event 타이머 구분값
     */
    @Override
    public void onTimerCleared(CallContext context, int event) {
        // Repeats onCallFailed's SDT stop and routing restore. It then either waits for online or
        // accepts.
        CallUi ui = context.getCallUi();
        CallControl control = context.getCallControl();

        /* 진행중인 타이머를 종료한다. */
        ui.stopSdtTimer(event);

        /* 스피커 라우팅을 복구한다. */
        if (context.hasAudioSession()) {
            control.setRouting(2);
        }

        LeadingRtp leadingRtp = context.getLeadingRtp();

        context.getLeadingRtp().stopLeadingRtp();

        // A positive intervalB starts timer 4 with the event id as its data.
        // OutgoingWaitOnlineState hands that data to acceptCall when the timer fires. Zero or less
        // accepts at once.
        if (leadingRtp.getIntervalB() > 0) {
            context.startTimer(4, event, leadingRtp.getIntervalB());

            context.setState(OutgoingWaitOnlineState.getInstance());
        } else {
            context.getStateCommon().acceptCall(context, event);
        }
    }

    /**
     * IM이 수신되었을 때 호출된다.
     * 
     * @param context 통화 컨텍스트 객체
     * @param data0 채널 정보
     * @param data1 메시지 상태 구분값
     * @param data2 메시지 수신시 전송되는 정보
     */
    @Override
    public void onMessage(CallContext context, int data0, int data1, String data2) {
        // No channel filter is applied. data0 goes to endCallAction as given, and data1 and data2
        // become the cause and reason.
        CallResult event = context.getCallResult();
        event.setCause(data1);
        event.setReason(data2);

        resetCall(context);

        CallStateCommon common = context.getStateCommon();
        int value = common.getCloseDelay(context, event);
        common.endCallAction(context, data0, value, value);
    }
}
