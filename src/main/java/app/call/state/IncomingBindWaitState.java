package app.call.state;

import android.content.Intent;
import android.view.KeyEvent;
import app.call.dialog.ImsActions;
import app.call.dialog.LeadingRtp;
import com.altaria.android.ims.call.provider.CallLog2.CallRecord;
import app.zaldavan.CallHandle;
import app.call.resolver.SettingsHelper;
import bus.SpecTable;
import java.io.IOException;
import util.DeviceProfile;
import util.Logger;

/**
 * 발신 측 미디어 경로 설정을 기다리는 상태.
 *
 */
public class IncomingBindWaitState extends CallState {
    private static final String TAG = "CallActivity#State0400";

    private static IncomingBindWaitState instance;

    /**
     * Shared by onServiceBound and onAcceptCall. It marks stage 5 and starts leading RTP with false. It
     * then either waits for binding or goes straight to answer handling.
     */
    private void processIntent(CallContext context, Intent intent) {
        /* 착신시 정보를 전달받은 이후 처리 로직 */
        context.getStateCommon().incomingCall(context);

        /* 착신 과정 중임을 표시한다. */
        context.setCallStage(5);

        LeadingRtp leadingRtp = context.getLeadingRtp();

        leadingRtp.startLeadingRtp(false, context.getNetworkHelper().getLocalAddress(context.getParent()));

        // A positive intervalC means timer 3 covers binding, and IncomingWaitSessionState answers
        // when it fires. On SDK 29 or later the accept button stays disabled until then.
        if (leadingRtp.getIntervalC() > 0) {
            /* 미디어 바인딩 시작 */
            context.startTimer(3, 0, context.getLeadingRtp().getIntervalC());

            if (DeviceProfile.isSdk29OrLater(context.getParent())) {
                CallUi callUi = context.getCallUi();

                if (callUi != null) {
                    callUi.setAcceptEnabled(false);
                }
            }

            // The intent is launched now only if it carries an action extra.
            if (context.getStateCommon().hasActionExtra(intent)) {
                context.launchIntent(intent);
            }

            context.setState(IncomingWaitSessionState.getInstance());
        } else {
            // There is no binding wait. On SDK 29 or later the state changes first and the intent
            // is deferred rather than answered. Older versions answer on channel 0 right away.
            if (DeviceProfile.isSdk29OrLater(context.getParent())) {
                context.setState(IncomingAnswerWaitingState.getInstance());
                context.deferIntent(intent);
            } else {
                context.getStateCommon().onAnswer(context, 0);

                context.setState(IncomingAnswerWaitingState.getInstance());
            }
        }
    }

    /**
     * 호출 경로 상태 정보 객체를 반환한다.
     * 
     * @return 호출 경로 상태 정보 객체
     */
    public static CallState getInstance() {
        if (instance == null) {
            instance = new IncomingBindWaitState();
            Logger.debug(TAG, "create");
        }
        return instance;
    }

    /**
     * 라우팅 설정값에 따라 라우팅 플래그를 업데이트 한다.
     * 
     * @param context 통화 컨텍스트 객체
     * @param routing 라우팅 설정값
     */
    @Override
    public void onCallRejected(CallContext context, int routing) {
        // Only the routing flags change here. Unlike the outgoing states, no UI controls are
        // touched.
        switch (routing) {
            case 1:
                context.setBluetoothRouting(false);
                context.setSpeakerRouting(false);
                break;

            case 2:
                context.setBluetoothRouting(true);
                context.setSpeakerRouting(false);
                break;

            case 3:
                context.setBluetoothRouting(false);
                context.setSpeakerRouting(true);
                break;

            default:
                Logger.warn(getStateTag(), "Unknown Routing type");
                break;
        }
    }

    /**
     * 호출 도중 실패가 발생하면 호출된다.
     * <br>호출이 실패하면 리소스를 해제하고 호출 종료를 처리한다.
     * <br>채널 구분 값이 0이 아닌 경우는 무시한다.
     * 
     * @param context 통화 컨텍스트 객체
     * @param data0 로그 채널 구분값
     * @param data1 실패 이유
     */
    @Override
    public void onChannelEvent(CallContext context, int data0, int data1) {
        // Only channel 0 ends the call. Other channels are logged and dropped.
        if (data0 != 0) {
            Logger.warn(TAG, "Invalid channel");
            return;
        }

        context.getCallResult().setCause(data1);

        finishCall(context);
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
        CallRecord record = context.getCallRecord();
        CallHandle handle = context.getCallHandle(0);

        /* 호 종료와 관련된 정보를 입력한다. */
        event.setCause(480); /* SIP Status Code */

        /* Hold 처리를 한다. */
        try {
            // Hold comes before finishing. On success the record type is set to 1 and its timer
            // started. On IOException the cause becomes -2 with the message, and the call finishes
            // either way.
            handle.holdCall();

            record.setType(1);
            record.startTimer();
        } catch (IOException ex) {
            event.setCause(-2);
            event.setReason(ex.getMessage());
        }

        finishCall(context);
    }

    /**
     * 타이머 타임아웃이 되면 호출된다.
     * <br>Accept 타이머에 따라 세션을 종료한다.
     * 
     * @param context 통화 컨텍스트 객체
     * @param event 타이머 구분값
     * @param data 타이머 데이터
     */
    @Override
    public void onTimerFired(CallContext context, int event, int data) {
        // Timer 5 ends the session unless the context marks that data value as ignored.
        if (event == 5) {
            if (context.isEventIgnored(data)) {
                return;
            }

            context.clearSession();
            context.finishSession();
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
        CallRecord record = context.getCallRecord();
        CallHandle handle = context.getCallHandle(0);

        /* 호 종료와 관련된 정보를 입력한다. */
        context.clearSession();

        event.setCause(-3);

        /* Hold 처리를 한다. */
        try {
            handle.holdCall();

            record.setType(1);
            record.startTimer();
        } catch (IOException ex) {
            event.setCause(-2);
            event.setReason(ex.getMessage());
        }

        finishCall(context);
    }

    /**
     * 호출 종료시 리소스를 반환하고 로그를 기록한다.
     */
    protected void finishCall(CallContext context) {
        /* 수신 호이면 호 종료 시간을 기록한다. */
        if (context.getCallRecord().isInbound()) {
            context.getCallRecord().markDurationEnd();
        }

        context.setCallRecord(context.getCallRecord());

        context.setCallType(0);

        context.getCallHandle(0).enableAgc();

        /* 실행중인 타이머를 종료한다. */
        context.stopTimers();

        // On SDK 29 or later, TerminateBindingState is used only while event 5 is pending;
        // otherwise the common finishCall runs directly. Older SDKs always go through
        // TerminateBindingState.
        if (DeviceProfile.isSdk29OrLater(context.getParent())) {
            if (context.hasPendingEvent(5)) {
                context.setState(TerminateBindingState.getInstance());
            } else {
                context.getStateCommon().finishCall(context);
            }
        } else {
            context.setState(TerminateBindingState.getInstance());
        }
    }

    /**
     * 하드웨어 버튼 이벤트에 대해 호출된다.
     * 
     * @param context 통화 컨텍스트 객체
     * @param event 하드웨어 버튼값
     * @return 처리 상태 (true : 처리, false : 미처리)
     * @see KeyEvent
     */
    @Override
    public boolean onKeyDown(CallContext context, KeyEvent event) {
        // Search is consumed only when SpecTable.isFmc is true, and Back only when
        // SpecTable.isFmcB is true. Volume keys are always consumed here and only turn on noise
        // suppression, skipped when there is no handle.
        int keyCode = event.getKeyCode();

        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                /* 검색 키 처리 여부는 설정값에 따라 결정된다. */
                if (SpecTable.isNcomFmc(SettingsHelper.getSettingValue(context.getParent()))) {
                    return true;
                }

                return false;
            case KeyEvent.KEYCODE_BACK:
                /* Back key 처리 여부는 설정값에 따라 결정된다. */
                if (SpecTable.isNcomFmcB(SettingsHelper.getSettingValue(context.getParent()))) {
                    return true;
                }

                return false;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                CallHandle handle = context.getCallHandle(0);

                if (handle != null) {
                    handle.enableNoiseSuppress();
                }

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
        return "0400";
    }

    /**
     * 디버깅을 위한 상태 설명을 반환한다.
     * 
     * @return 상태 설명
     */
    @Override
    public String getStateDescription() {
        return "Incoming - BindWating";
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
        // Accepting runs the same processing as a bind, using a new intent that carries
        // the accept-call action.
        processIntent(context, new Intent().putExtra("extra.action", ImsActions.ACCEPT_CALL_ACTION));
    }

    /**
     * 서비스가 실행된 후 IMS CS와 연결이 되었을 때 호출된다.
     * 
     * @param context 통화 컨텍스트 객체
     * @param intent 인텐트
     */
    @Override
    public void onServiceBound(CallContext context, Intent intent) {
        // On SDK 29 or later, the ring stream and screen and CPU wakeup are set before processing,
        // and only when a UI exists.
        if (DeviceProfile.isSdk29OrLater(context.getParent())) {
            CallUi callUi = context.getCallUi();

            /* 착신이므로 벨소리 스트림 설정 */
            if (callUi != null) {
                callUi.setRingStream();

                /* 단말기 웨이크업 및 CPU 웨이크업 */
                callUi.wakeupScreen(true);
                callUi.wakeupCpu(true);
            }
        }
        processIntent(context, intent);
    }

    /**
     * UI 종료시 호출된다.
     * <br>상태를 초기화 한다.
     * 
     * @param context 통화 컨텍스트 객체
     */
    @Override
    public void onDestroy(CallContext context) {
        /* 호 종료와 관련된 정보를 입력한다. */
        context.clearSession();

        /* 상태 전환에 필요한 정보를 설정한다. */
        CallResult event = context.getCallResult();
        CallRecord record = context.getCallRecord();
        CallHandle handle = context.getCallHandle(0);

        // Clears the session first, like onResume, but uses cause 480 as onBackPressed does.
        event.setCause(480);

        try {
            /* Hold 처리를 한다. */
            handle.holdCall();

            /* 호 로그 유형을 설정한다. */
            record.setType(1);
            record.startTimer();
        } catch (IOException ex) {
            event.setCause(-2);
            event.setReason(ex.getMessage());
        }

        finishCall(context);
    }

    /**
     * IMS CS로부터 IM이 수신되었을 때 호출된다.
     * 
     * @param context 통화 컨텍스트 객체
     * @param data0 채널 정보
     * @param data1 메시지 상태 구분값
     * @param data2 메시지 수신시 전송되는 정보
     */
    @Override
    public void onMessage(CallContext context, int data0, int data1, String data2) {
        if (data0 != 0) {
            Logger.warn(TAG, "Invalid channel");
            return;
        }

        /* 상태 전환에 필요한 정보를 설정한다. */
        CallResult event = context.getCallResult();
        // Only cause 487 clears the session before finishing. Any other cause finishes with the
        // session left as is.
        event.setCause(data1);
        event.setReason(data2);

        /* 발신자 착신 취소의 경우 */
        if (data1 == 487) {
            context.clearSession();
        }

        finishCall(context);
    }
}
