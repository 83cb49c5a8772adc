/*
 * Runs a test outgoing call: it waits until the call service is ready and registered, dials the
 * number in the launch intent, and switches between three stacked views for waiting, talking and
 * ended. onCreate builds the CallControl, receivers, timers and a registration timeout.
 * onRegistered cancels that timeout and schedules setupCall, which resolves the callee, places the
 * call and starts ringback and the SDT timer. Both end buttons, call failures, session end and
 * CallStateTracker events reach terminateCall through main-thread posts guarded by actionPending,
 * so only the first of them ends the call. terminateCall turns the recorded cause into a result
 * that picks a busy-tone time, an error dialog and an auto-close delay, and cleanup in onPause or
 * onDestroy tears everything down.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garrebex.voip.android.client.push.call.PushCallHelper;
import com.garrebex.voip.android.com050plus.client.MainActivityStarter;
import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.CallLog2;
import com.altaria.android.ims.call.view.ViewIds;

import app.call.dialog.ImsActions;
import bus.ConnectionStates;
import bus.TerminalState;
import callback.IoFailureException;
import app.agc.CallStateTracker;
import app.agc.CallerNameLookup;
import app.agc.Request;
import app.locator.AppConfig;
import net.dravelix.ConfigurationException;
import app.dialer.ActionCallback;
import app.call.state.BlankDialog;
import app.call.resolver.CallServiceResolver;
import app.screen.OssSettings;
import app.sdp.ErrorNames;
import app.ims.ServiceResolver;
import sip.Address;
import sip.uri.SipUri;
import sip.uri.SipUri2;
import sip.uri.TelUri;
import util.CommonDialogFragment;
import util.DeviceProfile;
import util.Logger;
import util.SecureSettingsUtils;
import util.WakeLockManager;
import app.zaldavan.CallControl;
import app.zaldavan.CallHandle;
import app.zaldavan.DefaultSoundManagerFactory;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * [Screen] 発信テスト
 *
 */
public class TestCallActivity extends BasicTestCallActivity
        implements CallHandle.CallHandleListener, CallControl.CallControlListener{

    /** 発信テスト画面にいるか否かを他のActivityに通知するブロードキャストのAction */
    public static final String TEST_CALL_ACTIVE_ACTION = AppConfig.apiKey + "TEST_CALL_ACTIVE";

    /** TEST_CALL_ACTIVE_ACTIONに同梱するExtraデータのキー */
    public static final String TEST_CALL_ACTIVE_EXTRA = AppConfig.baseUrl + ".extra.TEST_CALL_ACTIVE";

    /**
     * 画面ステータス.
     * 一つのActivityに各種のVIEWを重ねて表示するので、VIEWのIDを保持した配列を用意する
     * ここの順番(+0,1,2)が画面切替の適合する
     * 0...SP51 発信待機
     * 1...SP53 通話中
     * 2...SP54 通話終了
     */
    protected final static int SCREEN_VIEW_IDS[] = {
        R.id.sp51_test,
        R.id.sp53_test,
        R.id.sp54_test,
    };

    /** このActivityが起動している際に、２重起動を抑止するためのフラグ */
    public static boolean active = false;

    //////////////////////////////////////////////
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created by setupCall with type 2 and null before that. toResultCode checks its duration
     * first, so any call that lasted more than zero counts as ended normally whatever the cause.
     */
    protected CallLog2.CallRecord callRecord;    // 通話記録

    private SensorManager sensorManager;
    /**
     * Stays null until startKeyGuard first runs. isKeyGuardHeld only tests this null check, not
     * whether the lock is currently acquired.
     */
    private WakeLockManager keyGuardLock = null;

    /**
     * ボタンクローズを阻止するフラグ.
     * 各ボタンで発信したときは これをtrueにする
     * 切断が完了したら falseにする
     * true のときは この画面を終了しない
     */
    private volatile boolean actionPending = false;

    /**
     * Set true by terminateCall and false in onCreate and cleanup. The delayed busy-tone stop and
     * auto-close runnables check it so they do nothing after cleanup. onPause closes the screen
     * when it is true, and the connect handler in onSessionStarted aborts when it is true.
     */
    private boolean callTerminated = false;

    /** 結果表示用情報 */
    private CallResult callResult;

    /**
     * True between onResume and onPause. requestDialog shows a dialog only while this is true and
     * otherwise stores the request for onResume.
     */
    private boolean resumed = false; // 画面表示をしているときにだけ作動する

    /** onResume()が実行されていないときのダイアログ表示要求を保持する */
    private int pendingDialogId4 = -1;
    /**
     * Paired with pendingDialogId4. Only one pending request is kept, so a second request made
     * while paused replaces the first.
     */
    private Bundle pendingDialogArgs = null;

    /**
     * Read once in onCreate from getIntent. onNewIntent only logs and calls super, so
     * setupCallRunnable always dials the data of the launching intent.
     */
    private Intent intent; /** 発着信時のインテント */

    //////////////////////////////////////////////
    private Timer durationTimer;      // 通話時間の更新を行うタイマー
    /**
     * Non-null only while waiting for registration. onRegistered treats non-null as the signal to
     * dial, and onUnregisteredChanged ignores unregistration while it is set. It is scheduled on
     * durationTimer, so cancelling that Timer also discards it.
     */
    private TimerTask registrationTimeoutTask; /** RegistrationTimeoutTask */

    /**
     * Assigned by makeCall and null until then, which is why the cancel, SDT, busy-tone and
     * cleanup paths check it before use.
     */
    protected CallHandle sipCall;   // 現在の呼び出し
    /**
     * Index into SCREEN_VIEW_IDS, so it must stay within 0 to 2. makeCall also uses it briefly as
     * a pass or fail flag (0 passes, 2 fails), and it stays 2 when the checks there fail.
     */
    private int screenState;        // 現在の画面 0/1/2 => SP51/SP53/SP54
    private boolean started = false;

    /**
     * Created in onCreate and released by cleanup through onDestroy and release.
     */
    private CallControl callService;

    // CallState
    private CallStateTracker callingMonitor;

    // SDT
    private Timer sdtTimer;

    // CallServiceResolver
    private CallServiceResolver registration = null;

    // ServiceResolver
    private ServiceResolver notifier = null;

    /**
     * 発信状態の変化を監視するリスナー
     */
    private final CallStateTracker.CallingStateListener callingStateListener = new CallStateTracker.CallingStateListener() {
        // Posts to the main thread so the actionPending check and terminateCall run on the same
        // thread as the button, onFailed and onSessionEnded paths.
        private void terminateCallLater() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Every way of ending the call checks and clears actionPending on the main
                    // thread before calling terminateCall(). That covers both buttons, onFailed,
                    // onSessionEnded and this listener. Only the first one to run ends the call;
                    // the others just log.
                    if (actionPending) {
                        actionPending = false;
                        terminateCall();
                    } else {
                        Logger.info("TestCallActivity", "terminate: Invalid");
                    }
                }
            });
        }

        // Acts only when callable turns false while SP54 is shown (screenState 2), and only after
        // rechecking isCallable. Cause 486 maps to result 6 in toResultCode, which shows the
        // no-answer dialog.
        @Override
        public void onCallableChanged(boolean callable) {
            Logger.info("TestCallActivity", "CallingStateMonitor.onChanged. callable=[" + callable + "]");
            if (!callable) {
                // SP54表示中だけを対象とする
                if (screenState != 2) {
                    return;
                }
                // 発信不可なら強制切断
                if (!callingMonitor.isCallable()) {
                    Logger.info("TestCallActivity", "Calling state is busy. Terminate call.");
                    callResult.setCause(486);
                    terminateCallLater();
                }
            }
        }

        // When a call becomes active, SP51 is cancelled through CancelCallTask (cause 487, result
        // 3) and SP53 is ended through TerminateCallTask (cause 0, result 1). On SP54 nothing
        // happens.
        @Override
        public void onCallActiveChanged(boolean active) {
            Logger.info("TestCallActivity", "onCallActiveChanged. active=[" + active + "]");
            if (active) {
                switch (screenState) {
                case 0:
                    // SP51: 発信をキャンセル
                    mainHandler.post(new CancelCallTask());
                    break;
                case 1:
                    // SP53: 通話を切断
                    mainHandler.post(new TerminateCallTask());
                    break;
                default:
                    // 何も処理しない
                    break;
                }
            }
        }

        // While the registration timeout is still pending, an unregistration is ignored because
        // the timeout will report the failure itself. Otherwise cause -3 falls to the default
        // result 4. A false value goes to onRegistered, which dials only if the timeout is still
        // pending.
        @Override
        public void onUnregisteredChanged(boolean unreg) {
            Logger.info("TestCallActivity", "onUnregisteredChanged. unreg=[" + unreg + "]");
            if (unreg) {
                if (registrationTimeoutTask != null) {
                    // 処理対象外
                    return;
                }

                Logger.info("TestCallActivity", "Unregistered. Terminate call.");

                // Not registered
                callResult.setCause(-3);
                terminateCallLater();
            } else {
                onRegistered();
            }
        }
    };
    /**
     * Both receivers stay null until registered. cleanup unregisters them and nulls them again, so
     * running cleanup twice (from onPause and then onDestroy) never unregisters a receiver twice.
     */
    private BroadcastReceiver shutdownReceiver = null;
    private BroadcastReceiver serviceReadyReceiver = null;
    /**
     * Kept in a field so CancelCallTask can remove it from mainHandler if the user cancels during
     * the 250 ms delay before dialing.
     */
    private Runnable setupCallRunnable = new Runnable() {
        @Override
        public void run() {
            setupCall(intent);
        }
    };

    //////////////////////////////////////////////////////////////////////
    /**
     * 結果表示用クラス
     */
    private class CallResult {
        /** 終了原因 */
        int cause;
        /** 終了理由 */
        String phrase;

        /**
         * cause starts at 0 and phrase at null. Each end path sets cause before terminateCall
         * reads it, and a later setter call overwrites an earlier value.
         */
        int getCause() {
            return cause;
        }

        String getPhrase() {
            return phrase;
        }

        /** 表示用結果へ変換 */
        public int toResultCode(CallLog2.CallRecord callRecord) {
            // 通話してた場合
            if (callRecord != null && 0 < callRecord.getDuration()) {
                // A connected call wins over any cause. For example, a call that lasted some time
                // and then ended with cause 500 still gives result 1, not 5.
                return 1;
            }

            Logger.info("TestCallActivity", "Result:reason = "+phrase +", cause = "+cause);
            /*
             *  0       = 通話終了
             *  400,500 = 呼び出し失敗（リモート相手）
             *  600,486 = 呼び出し失敗（応答なし/拒否）
             *  487     = 発信途中でキャンセルされた
             */
            switch(cause){
            // Result codes: 1 is a normal end, 5 is a SIP error dialog, 6 is no answer or busy, 3
            // is cancelled while dialing, and 4 is anything else. Code 2 is never returned here.
            case  0: return 1;
            case 400:
            case 500: return 5;
            case 600:
            case 486: return 6;
            case 487: return 3;
            // The default also covers the codes set inside this class: -2 when the end request
            // fails with an IOException and -3 when unregistered. For example, cause 404 gives 4,
            // which in terminateCall plays the busy tone and closes the screen after the same
            // configured time.
            default:  return 4; //未定義
            }
        }

        void setCause(int cause) {
            this.cause = cause;
        }

        void setPhrase(String phrase) {
            this.phrase = phrase;
        }
    }
    // end class CallResult

    //////////////////////////////////////////////////////////////////////

    protected void setupButtons() {

        // The default end-call action cancels a call still being set up (SP51), and the alternate
        // action ends a connected call (SP53). Both post their task to mainHandler so they queue
        // behind the other end paths and share the actionPending guard.
        setupDefaultEndCallView(new ActionCallback() {
            @Override
            public void onEndCall() {
                Logger.info("TestCallActivity", "onClick: cancel"); // SP51
                mainHandler.post(new CancelCallTask());
            }
        });

        setupAltEndCallView(new ActionCallback() {
            @Override
            public void onEndCall() {
                Logger.info("TestCallActivity", "onClick: terminate"); // SP53
                mainHandler.post(new TerminateCallTask());
            }
        });
    }

    //////////////////////////////////////////////
    private void requestDialog(int id, Bundle args) {
        // When resumed, the dialog is shown and the stored request is cleared if it matches this
        // id. When paused, the request is stored and replayed from onResume.
        if (resumed) {
            CommonDialogFragment.showFromActivity(this, id, args);

            if (id == pendingDialogId4) {
                pendingDialogId4 = -1;
                pendingDialogArgs = null;
            }
        } else {
            pendingDialogId4 = id;
            pendingDialogArgs = args;
            Logger.info("TestCallActivity", "App is in background. Pending showDialog id: " + pendingDialogId4);
        }
    }

    private void showInvalidCallDialog() {
        // Dialog id 10 is built in onCreateDialog as the invalid-call alert, and both its close
        // button and cancel finish the activity.
        requestDialog(10, null);
    }

    //////////////////////////////////////////////
    private void resetCallView(int newState) {
        // 名前をクリア 画像をリセット
        ImageView photoView = (ImageView)findViewById(R.id.sp50_test_photo);
        // Restores the default photo, clears the display text and resets the name label.
        // showScreen calls this for every state except 1, so a connected call keeps its shown
        // name.
        photoView.setImageResource(R.drawable.d_2_1_user_img);

        TextView nameView = (TextView)findViewById(R.id.sp50_test_display);
        nameView.setText("");

        nameView = (TextView)findViewById(R.id.sp50_test_name);
        nameView.setText(R.string.com0604_label);
    }

    private void startKeyGuard() {
        Logger.debug("TestCallActivity", "startKeyGuard");

        // The WakeLockManager instance is created only once and then reused, because stopKeyGuard
        // releases the lock but keeps the object.
        if (!isKeyGuardHeld()) {
            keyGuardLock = WakeLockManager.createInstance(this);
        }

        // Acquires only if not already held under this tag and level 1, so repeated calls from
        // onCreate and onResume do not acquire twice.
        if (!keyGuardLock.isHeld("TestCallActivity", 1)) {
            keyGuardLock.acquire("TestCallActivity", 1);
        }
    }

    //////////////////////////////////////////////
    private void scheduleSetupCall() {
        // すこし待たせてから発信する
        Logger.notice("TestCallActivity", "outgoing call");

        // The 250 ms wait runs on mainHandler. CancelCallTask removes setupCallRunnable, so a
        // cancel within that window prevents the call from being placed.
        mainHandler.postDelayed(setupCallRunnable, 250);
    }

    private void startRegistrationTimeout() {
        // The resource string is passed through SecureSettingsUtils.encrypt and parsed with
        // Integer.valueOf. A non-numeric result throws NumberFormatException inside onCreate. The
        // parsed value becomes the Timer.schedule delay, which is in milliseconds.
        String timeoutValue = getString(R.string.defval_outgoing_ready_timer);

        // 発着信の準備が終わるまでの最大待機時間
        int readyTimerSec = Integer.valueOf(SecureSettingsUtils.encrypt(timeoutValue));

        // The task clears the field before posting, so a registration that arrives afterwards no
        // longer dials and a later unregistration is treated as a call end. The invalid-call
        // dialog is then shown on the main thread.
        registrationTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                registrationTimeoutTask = null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.warn("TestCallActivity", "Failed to outgoing call: Not registered.");
                        showInvalidCallDialog();
                    }
                });
            }
        };
        durationTimer.schedule(registrationTimeoutTask,readyTimerSec);
    }

    private void startSdt() {
        // Calls stopSdt first so that only one SDT timer exists. The delay is read from the call
        // service configuration.
        stopSdt();  // 前回の起動があれば停止

        Logger.notice("TestCallActivity", "Start SDT");

        sdtTimer = new Timer();
        sdtTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The null check lets a stopSdt that runs after the timer fired, but
                        // before this post runs, win. The call is stopped only if sipCall exists
                        // and is not muted.
                        if (sdtTimer != null) {
                            Logger.notice("TestCallActivity", "Play SDT");
                            if(sipCall!=null){
                                if(sipCall.isMuted()==false){
                                    sipCall.stopCall();
                                }
                            }
                        }
                    }
                });
            }
        }, callService.getConfigValue(65585));
    }

    private void stopKeyGuard() {
        Logger.debug("TestCallActivity", "stopKeyGuard");

        // Releases only when the instance exists and holds this tag. The instance is kept so
        // onResume can acquire the lock again.
        if (isKeyGuardHeld() && keyGuardLock.isHeld("TestCallActivity", 1)) {
            keyGuardLock.release("TestCallActivity", 1);
        }
    }

    //////////////////////////////////////////////
    private void stopSdt() {
        // sdtTimer is non-null only between startSdt and the first stopSdt. Cancelling it and
        // nulling it also turns off the pending check in the posted runnable, and noise
        // suppression is enabled again on the call.
        if (sdtTimer != null) {
            Logger.notice("TestCallActivity", "Stop SDT");

            sdtTimer.cancel();
            sdtTimer = null;
            sipCall.enableNoiseSuppress();
        }
    }

    /**
     * The caller must already have cleared actionPending on the main thread. The result is
     * computed before switching to SP54, the call is marked terminated and the keyguard released,
     * and then the result picks the busy-tone time and the auto-close delay.
     */
    private synchronized void terminateCall() {

        // -1 means no auto-close unless a case sets a positive delay. Cases 5 and 6 leave it at
        // -1, so the screen stays until the error dialog's button or cancel finishes it.
        int fClose = -1;        // VIEWを自動的に閉じる

        // 切断音を鳴り終わるまで待つ時間(ミリ秒)
        int soundTime = 0;

        stopSdt();

        // Cancels the Timer that carries both the call clock and any pending registration timeout,
        // so neither fires after the call has ended.
        cancelDurationTimer();

        /** 通話結果表示用 */
        int result = callResult.toResultCode(callRecord);

        /**
         * 画面表示用
         */
        Logger.info("TestCallActivity", "terminateCall: result=[" + result + "]");

        /** どうやっても画面は表示しないと｡ */
        showScreen(2);

        // Set after showScreen(2). cleanup resets it, which disables the delayed tone-stop and
        // auto-close runnables.
        callTerminated = true;

        stopKeyGuard();

        // For example, a user cancel sets cause 487, which gives result 3: no busy tone, and the
        // screen closes after the configured delay.
        switch(result){
        case 1:   // 自発的な切断
            soundTime = 0;
            fClose = callService.getConfigValue(1114115);
            break;
        case 2:     // 強制切断(相手から切られた)
            soundTime = 0;
            fClose = callService.getConfigValue(1114116);
            break;
        case 3:   // 強制切断(相手不在)
            soundTime = 0;
            fClose = callService.getConfigValue(1114118);
            break;
        case 4: // 強制切断(beagle-ds/sdk)
            soundTime = callService.getConfigValue(1114117);
            // For result 4 the close delay equals the busy-tone time, so the screen closes as the
            // tone is stopped.
            fClose = soundTime;
            break;
        case 5:      // 強制切断
            // SIPのERROR制御 ダイアログを表示させる
            showErrorDialog("SIP Error", callResult.getCause()+ " " +callResult.getPhrase());
            soundTime = callService.getConfigValue(1114117);
            break;
        case 6: // 応答なし
            showErrorDialog(null, getString(R.string.com0604_txt02));
            soundTime = callService.getConfigValue(1114117);
            break;
        default:    // なにもせず終了
            break;
        }

        // 切断音の秒数分間だけビジー音を鳴らす
        if(soundTime>0){
            Logger.info("TestCallActivity", "start busy tone");
            if(sipCall!=null){
                // After soundTime ms the audio engine's local tones are stopped, but only if
                // callTerminated is still true, that is, cleanup has not run in the meantime.
                sipCall.stopLocalTone();
                // 終了：終了後の有効時間
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(callTerminated){
                            Logger.info("TestCallActivity", "stop busy tone");
                            callService.getAudioEngine().stopLocalTones();
                        }
                    }
                },soundTime);
            }
        }

        // 指定時間後に画面を自動的に閉じる
        Logger.info("TestCallActivity", "terminateCall: auto close delay=[" + fClose + "]");
        // The delay is in milliseconds for postDelayed. finish runs only if callTerminated is
        // still true when the delay expires.
        if (fClose > 0) {

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(callTerminated){
                        Logger.notice("TestCallActivity", "auto close");
                        finish();
                    }
                }
            }, fClose);
        }
    }

    /**
     * Same as cancelDurationTimer. It is used by cleanup for states 0 and 1.
     */
    private void stopDuration() {
        cancelDurationTimer();
    }

    /**
     * Hides the current view, sets the state label and icon for newState, enables the matching end
     * button, and for states 0 and 1 arms actionPending. It then shows the new view, brings it to
     * the front, records the state and arms a one-shot layout check.
     */
    private void showScreen(int newState){

        // 画面の切り替え ImageView/TextView  通話時間の表示切替
        if (newState!=1) {
            resetCallView(newState);
        }

        // newState のステータスに合わせた画像/ラベル文字列に差し替える
        ViewGroup frame = (FrameLayout) findViewById(R.id.sp50_test_frame);
        TextView stateText = (TextView)findViewById(R.id.sp50_test_state);
        ImageView stateIcon = (ImageView)findViewById(R.id.sp50_test_state_icon);

        // 現在VIEWをOFF > 次のVIEWを前面へ
        final View view0 = findViewById(SCREEN_VIEW_IDS[screenState]);
        if (view0 != null) {
            view0.setVisibility(View.INVISIBLE);
        }

        switch (newState) {
        case 0:
        {
            // SP51:発信
            Logger.notice("TestCallActivity", "update SCREEN_SP51 ("+newState +")");

            stateText.setText(R.string.sp51_stat);
            stateIcon.setImageResource(R.drawable.sp50_icon_outgoing);

            // Delegates to registration.onActivityCreate.
            startRingback();

            findViewById(R.id.sp51_btn_cancel).setEnabled(true);
            // Arming here means the cancel button works both while waiting for registration
            // (onCreate shows state 0) and after makeCall shows state 0 again.
            actionPending = true;
            break;
        }

        case 1:
        {
            // SP53: 通話確立
            Logger.notice("TestCallActivity", "update SCREEN_SP53 ("+newState +")");

            stateText.setText("");
            stateIcon.setImageResource(R.drawable.d_2_1_talking_icon);

            findViewById(R.id.sp53_btn_terminate).setEnabled(true);
            // Arms actionPending again for the connected call, so TerminateCallTask and the end
            // callbacks can run terminateCall once.
            actionPending = true;

            break;
        }
        case 2:
        {
            // SP54:切断後おわり
            Logger.notice("TestCallActivity", "update SCREEN_SP54 ("+newState +")");

            stateText.setText(R.string.sp54_stat);
            stateIcon.setVisibility(View.INVISIBLE);

            // 通話時間が非表示
            View view1 = findViewById(R.id.sp50_test_duration);
            // The duration view is hidden for the ended screen. No other state sets it visible
            // again.
            view1.setVisibility(View.INVISIBLE);

            break;
        }
            default:
            {
                Logger.notice("TestCallActivity", "update SCREEN_??? ("+newState +")");
            }
        }

        // A newState outside 0 to 2 reaches the default log case but still throws on this array
        // index.
        View view1 = findViewById(SCREEN_VIEW_IDS[newState]);
        view1.setVisibility(View.VISIBLE);
        // The views are stacked in one FrameLayout, so the chosen view must be brought to the
        // front as well as made visible.
        frame.bringChildToFront(view1);

        screenState = newState;

        // レイアウト変更を監視する
        watchLayoutChanges();
    }

    /**
     * Does nothing if any of the needed views or layout params is missing.
     */
    private void adjustLayoutForMultiWindow(boolean isInMultiWindowMode) {
        Logger.debug("TestCallActivity", "adjustLayoutOnMultiWindowModeChange isInMultiWindowMode: " + isInMultiWindowMode);

        View contentView = this.findViewById(android.R.id.content);
        View layoutView = findViewById(R.id.sp50_test_layout_call);
        ViewGroup.LayoutParams layoutParams = null;
        if (layoutView != null) {
            layoutParams = layoutView.getLayoutParams();
        }
        View root = findViewById(R.id.sp50_test_layout_control);

        if (contentView == null || layoutView == null || layoutParams == null || root == null) {
            return;
        }

        if (isInMultiWindowMode) {
            layoutParams.height = 0;
            layoutView.setLayoutParams(layoutParams);
        } else {
            // 操作領域を除いた高さを通話領域に割り当てる
            layoutParams.height = contentView.getHeight() - root.getHeight();
            layoutView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Nulling the field also stops onRegistered from dialing and makes onUnregisteredChanged treat
     * an unregistration as a call end.
     */
    private void cancelRegistrationTimeout() {
        if (registrationTimeoutTask != null) {
            registrationTimeoutTask.cancel();
            registrationTimeoutTask = null;
        }
    }

    private void watchLayoutChanges() {
        Logger.debug("TestCallActivity", "checkOnLayoutChange");

        final View contentView = this.findViewById(android.R.id.content);
        if (contentView == null) {
            return;
        }

        // The listener removes itself on the first layout change and then recomputes the height
        // once. Each showScreen and each multi-window change adds a new one.
        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                contentView.removeOnLayoutChangeListener(this);
                onLayoutChanged();
            }

        });
    }

    /**
     * The receiver and tracker steps run on every call behind null checks. The rest runs only
     * while the static active flag is true and sets it false, so the second call from onPause and
     * onDestroy returns early.
     */
    private synchronized void cleanup() {

        Logger.info("TestCallActivity", "cleanup");

        if(serviceReadyReceiver!=null){
            unregisterReceiver(serviceReadyReceiver);
            serviceReadyReceiver = null;
        }

        if(shutdownReceiver!=null){
            unregisterReceiver(shutdownReceiver);
            shutdownReceiver = null;
        }

        if(callingMonitor!=null){
            callingMonitor.removeListener(callingStateListener);
            callingMonitor = null;
        }

        // active is static, so it is shared by every instance of this screen.
        if(!active){
            Logger.info("TestCallActivity", "ignore cleanup");
            return;
        }

        callTerminated = false;

        // 音を再生していることがあるので停止させる
        stopSdt();
        if(sipCall!=null){
            callService.getAudioEngine().stopLocalTones();
        }

        // States 0 and 1 still have the clock or the timeout on durationTimer. In state 2,
        // terminateCall has already cancelled it.
        if (screenState == 1 || screenState == 0) {
            stopDuration();
        }

        if(callService !=null){
            callService.onDestroy();
            callService.release();
        }

        stopKeyGuard();

        active = false;

        // Undoes the true values sent in onCreate to onNetworkStateChanged and
        // broadcastPhoneState.
        registration.onNetworkStateChanged(this, false);

        actionPending = false;

        registration.broadcastPhoneState(this, false);

        Logger.info("TestCallActivity", "cleanup finish");
    }

    /**
     * Runs on the main thread once a second from startDurationTimer. markDurationEnd advances the
     * record's duration, which updateDurationText then shows.
     */
    private void tickDuration() {
        // 通話記録の通話時間を進める
        callRecord.markDurationEnd();
        // 表示を更新する
        updateDurationText();
    }

    private void onLayoutChanged() {
        Logger.debug("TestCallActivity", "doOnLayoutChange");
        // Recomputes the call-area height for the current window mode.
        adjustLayoutForMultiWindow(isInMultiWindowMode());
    }

    private void showErrorDialog(String title, String message) {
        // The keys are read back by onCreateDialog for id 11. A null title means no title is set
        // on the alert.
        Bundle args = new Bundle();
        args.putString("error_title", title);
        args.putString("error_message", message);
        requestDialog(11, args);
    }

    /**
     * Returns true only after both service checks return 1, showScreen(0) runs and
     * callService.makeCall returns. Any other result, or any exception from the checks, leaves
     * screenState at 2 and places no call.
     */
    private boolean makeCall(SipUri2 uri, boolean isAnonymous) {
        try {
            Logger.debug("TestCallActivity", "makeCall uri=[" + uri + "], isAnonymous=[" + isAnonymous + "], screen=[" + screenState + "]");

            // screenState is reused here as a flag: 0 means every check so far passed.
            screenState = 0;

            // ターミナル状態/接続状態を見る
            int tstate = 0;
            try {
                tstate = callService.getCodecMode();
                Logger.debug("TestCallActivity", "terminal state=[" + TerminalState.describeState(tstate) + "]");
                if(tstate != 1 ){
                    Logger.info("TestCallActivity", "No active registration.");
                    screenState = 2;
                }
                // 接続状態を見る
                int catstat = 0;
                catstat = callService.getPrimaryConfig();
                Logger.debug("TestCallActivity", "connection state=[" + ConnectionStates.describeConnection(catstat) + "]");
                if(catstat != 1 ){
                    Logger.info("TestCallActivity", "Terminal is not connected.");
                    screenState = 2;
                }
            } catch (Exception e) {
                Logger.info("TestCallActivity", "IMS service is not ready");
                Logger.debugException("TestCallActivity", "Internal bus error" , e);
                screenState = 2;
            }

            // 上のチェックがスルーした場合は発信する
            if (screenState == 0) {
                // Showing state 0 first arms actionPending before the call exists, so end events
                // handled for the new call are not dropped by the guard.
                showScreen(screenState);
                // If this throws, the method returns false while SP51 is shown and actionPending
                // is true, and setupCall then shows the invalid-call dialog.
                sipCall = callService.makeCall(uri, isAnonymous, this);
                return true;
            }

        } catch (IoFailureException e) {
            Logger.warnException("TestCallActivity", "failed to connect beagle", e);
        } catch (IOException e) {
            Logger.warnException("TestCallActivity", "failed to send INVITE", e);
        } catch (RuntimeException e) {
            Logger.warnException("TestCallActivity", "failed to send INVITE", e);
        }

        return false;
    }

    //////////////////////////////////////////////////////////////////////
    // CallService のイベントハンドラ
    //////////////////////////////////////////////////////////////////////
    @Override
    public void onCallInvited(CallHandle call) {
    }

    //////////////////////////////////////////////
    protected void setupCall(Intent intent) {

        // Returns without dialing if cleanup has already run, for example when the delayed
        // runnable runs after the screen has closed.
        if (!active) {
            Logger.info("TestCallActivity", "Failed to setupCall: isActive: " + active);
            return;
        }

        Uri uri = intent.getData();

        Logger.notice("TestCallActivity", "outgoing call. data=[" + uri + "]");
        // 種別:発信だけを記録
        callRecord = new CallLog2.CallRecord(2);
        // Set again in onSessionStarted(), so a connected call's record carries the connect time.
        callRecord.setDate(System.currentTimeMillis());
        // Also writes the extracted number into callRecord.
        SipUri2 uriToCall = resolveCallee(uri.toString(), callRecord);

        Logger.info("TestCallActivity", "outgoing call. callee=[" + uriToCall + "]");

        // A null URI (not a tel URI, or a number that fails normalization) or a busy tracker shows
        // the invalid-call dialog, which finishes the screen when closed.
        if (uriToCall == null || callingMonitor.isBusy()) {
            Logger.warn("TestCallActivity", "Failed to outgoing call.");
            showInvalidCallDialog();
            return;
        }

        if (!makeCall(uriToCall, false)) {
            Logger.warn("TestCallActivity", "Failed to make call.");
            showInvalidCallDialog();
            return;
        }

        // Ringback and the SDT timer start only after makeCall succeeds.
        callService.startRingback();

        startSdt();

        Logger.notice("TestCallActivity", "outgoing call. call=[" + callRecord + "], privacy=[" + false + "]");

        screenState = 0;
    }

    //////////////////////////////////////////////
    @Override
    public void onSessionStarted(CallHandle call) {
        Logger.info("TestCallActivity", "onEstablished");

        // Connecting ends the SDT wait, and the record date is reset to the connect time.
        stopSdt();

        callRecord.setDate(System.currentTimeMillis());

        Logger.info("TestCallActivity","setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)");
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the main thread. If the call was already ended or the screen cleaned
                // up before this runs, the clock and SP53 are skipped.
                if(active){
                    if(callTerminated){
                        // 既に切断処理が行われている
                        Logger.debug("TestCallActivity", "onEstablished abort: terminated");
                        return;
                    }
                    startDurationTimer();
                    showScreen(1);
                }
            }
        });
    }

    @Override
    public void onHoldReleased(CallHandle call) {
    }

    @Override
    public void onBusDisconnected() {
    }

    @Override
    public void onHoldChanged(CallHandle call, boolean muted) {
        // 発信テストなので なにもしない
    }


    /**
     * Resets the shown duration to 0, then schedules fixed-delay ticks every 1000 ms, the first
     * one after 1000 ms.
     */
    protected void startDurationTimer() {

        callRecord.setDuration(0L);
        updateDurationText();

        durationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 1秒毎の処理 1秒後から始まる
                        tickDuration();
                    }
                });
            }
        }, 1000L, 1000L);
    }

    @Override
    public void onToneStarted(CallHandle call) {
    }

    /**
     * Timer.cancel discards every scheduled task, including a pending registration timeout. The
     * field is not cleared.
     */
    protected void cancelDurationTimer() {
        Timer timer = durationTimer;
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected OssSettings.CommandCode getStatusListener() {
        // Returns the command code that the base class uses for this screen.
        return OssSettings.CommandCode.COM0604C;
    }

    @Override
    public void onMuteChanged(boolean connected) {
    }

    @Override
    public void onSessionStartFailed(CallHandle call, int cause, String phrase) {
        // A failed session start takes the same path as any other failure.
        onFailed(cause, phrase);
    }

    @Override
    public void onCallEvent(int state) {
    }

    @Override
    public synchronized void onHoldUpdated(CallHandle call) {
    }

    @Override
    public boolean onBeforeInvite(Address address) {
        // Returns true for every address.
        return true;
    }

    @Override
    public void onMediaStarted(CallHandle call) {
    }

    @Override
    public void onHoldSet(CallHandle call) {
    }

    @Override
    public void onCallRejected(CallHandle call, int errorCode, String reason) {
    }

    @Override
    public void onSessionStarting(CallHandle call, int cause, String phrase) {
        Logger.info("TestCallActivity", "onStarting: cause=[" + cause + "], phrasae=[" + phrase + "]");
        // The cause and phrase are only logged. The only effect is stopping the SDT timer.
        stopSdt();
    }

    @Override
    public void onCallAccepted(CallHandle call) {
    }

    /////////////////////////////////////////////////////////
    // Activityのイベントハンドラ
    /////////////////////////////////////////////////////////
    @Override
    public synchronized void onCreate(Bundle savedInstanceState) {

        // The order matters: the action check, the service objects, the call control, readiness or
        // the wait for it, the timer and active flag, the view, the listeners, the timeout, then
        // the first screen.
        Logger.notice("TestCallActivity", "onCreate[" + getTaskId() + "]");

        Logger.debug("TestCallActivity", "onCreate. version_code=[" + Build.VERSION.SDK_INT + "]");

        super.onCreate(savedInstanceState);

        // Portrait is locked only in full-screen mode. In multi-window mode the system chooses.
        if (isInMultiWindowMode()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        intent = getIntent();
        String action = intent.getAction();

        // Any other action finishes the screen before any service setup. active stays false, so
        // cleanup skips most of its work.
        if (!ImsActions.CALL_ACTION.equals(action)) {
            Logger.notice("TestCallActivity", "Unknown action: action=[" + action + "]");
            finish();
            return;
        }

        // CallServiceResolver経由で MainActivityに依頼を伝搬するＡＰＩ
        registration = (CallServiceResolver)SpitzApplication.getServiceObject(2);
        // Paired with the false broadcast in cleanup and in the onCreateTestCall failure path
        // below.
        registration.broadcastPhoneState(this, true);

        // ServiceResolver経由でForeground serviceが使えるＡＰＩ
        notifier = (ServiceResolver)SpitzApplication.getServiceObject(1);

        // 通話制御を取得
        callService = CallControl.create(this, new DefaultSoundManagerFactory());

        try {
            // If test-call setup throws, the phone-state broadcast is undone and the screen closes
            // before the timers or receivers exist.
            callService.onCreateTestCall(this, mainHandler);
        } catch (Exception e) {
            Logger.notice("TestCallActivity", "onCreateTestCall Exception=[" + e.toString() + "]");
            registration.broadcastPhoneState(this, false);
            finish();
            return;
        }

        // OnCreateのうちにcalling監視を開始する
        callingMonitor = CallStateTracker.getInstance();

        // With push calls enabled, isReady stays false, so the screen always waits for the ready
        // broadcast and starts the foreground service.
        boolean isReady = false;
        if (!PushCallHelper.isPushCallEnabled(this)) {
            isReady= ((SpitzApplication)getApplication()).isReadyToRegister();
        }

        if (isReady==false) {

            // Serviceの起動待ちのためのReceiver
            serviceReadyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Connects the bus and starts listening only once the service reports ready.
                    if (MainActivityStarter.READY_ACTION.equals(intent.getAction())) {

                        Logger.notice("TestCallActivity", "Ready to start");

                        // CallServiceからのシグナルを待ち受ける
                        callService.connectFrameworkBus();
                        callingMonitor.addListener(callingStateListener);
                        // Already registered: the tracker tells only changes, so none follows.
                        if (callingMonitor.canVoip()) onRegistered();
                    }
                }
            };

            // Registered as not exported, so only this app's ready broadcast reaches it.
            this.registerReceiver(serviceReadyReceiver,
                    new IntentFilter(MainActivityStarter.READY_ACTION),
                    Context.RECEIVER_NOT_EXPORTED);

            // CallServiceを起動
            notifier.startForegroundServiceCompat(this, notifier.createStartIntent(this));
            ((SpitzApplication)getApplication()).bindIms();
        }

        // Must exist before startRegistrationTimeout, which schedules on it.
        durationTimer = new Timer();
        // setupCall and cleanup both check this flag, and it is set only after the early-exit
        // paths above.
        active = true;

        registration.onNetworkStateChanged(this,true);

        setContentView(R.layout.act_sp50_test);

        setupButtons();
        callService.setCallListener(this);

        new Request(callService);

        // Created here so every end path has a CallResult to write its cause into.
        callResult= new CallResult();
        callTerminated = false;

        sensorManager= null;

        // Creates the lock instance that onResume later acquires again.
        startKeyGuard();

        // シャットダウンintentを受け取ったら自動的にこの画面を閉じる
        shutdownReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // finish leads to onPause with isFinishing true, which runs cleanup.
                if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                    Logger.info("TestCallActivity", "Shutdown...");
                    finish();
                }
            }
        };

        // システムからのブロードキャストを受け取るため RECEIVER_EXPORTED
        this.registerReceiver(shutdownReceiver, new IntentFilter(
                Intent.ACTION_SHUTDOWN), Context.RECEIVER_EXPORTED);

        // ボリューム設定コントロールストリームの変更
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // 登録待ちのタイムアウトを開始
        startRegistrationTimeout();

        // The ready path does the same as the receiver: connect, listen, and dial at once if
        // already registered.
        if (isReady) {
            Logger.notice("TestCallActivity", "Service is Ready");
            callService.connectFrameworkBus();
            callingMonitor.addListener(callingStateListener);
            // Already registered: the tracker tells only changes, so none follows.
            if (callingMonitor.canVoip()) onRegistered();
        }

        // Shows SP51 and arms actionPending, so the cancel button works while waiting for
        // registration. CancelCallTask then skips unholdCall because sipCall is null.
        showScreen(0);

        Logger.notice("TestCallActivity", "onCreate finish");
    }

    @Override
    protected void onDestroy() {
        Logger.notice("TestCallActivity", "onDestroy[" + getTaskId() + "]");
        super.onDestroy();
        // Runs after super.onDestroy. If onPause has already cleaned up, only the null-checked
        // steps run.
        cleanup();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, @NonNull Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);

        if (isInMultiWindowMode()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Arms a layout check so the call-area height is recomputed after the mode change.
        watchLayoutChanges();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.notice("TestCallActivity", "onNewIntent[" + getTaskId() + "]");
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        // Cleared before anything else, so dialogs requested during the pause are stored rather
        // than shown.
        resumed = false;

        Logger.notice("TestCallActivity", "onPause[" + getTaskId() + "]");

        super.onPause();

        // When DeviceProfile.isProximityMethodCall is false, the lock is released here. Otherwise
        // it is released on window focus loss.
        if (!DeviceProfile.isProximityMethodCall(this)) {
            stopKeyGuard();
        }

        // A finishing screen cleans up. An ended test that is merely paused is cleaned up and
        // closed instead of left in the background.
        if(isFinishing()){
            cleanup();  // ユーザが明示的に閉じたときの処理
        }else{
            if(callTerminated){ // 切断済みなら閉じる
                Logger.info("TestCallActivity", "onPause finish");
                cleanup();
                finish();
            }
        }
    }

    @Override
    protected void onRestart() {
        Logger.debug("TestCallActivity", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {

        resumed = true; // Resume状態でないとDialogは表示しない

        Logger.notice("TestCallActivity", "onResume[" + getTaskId() + "]");

        super.onResume();

        if(callService!=null){
            // stopAudio is called on every resume while the call control exists.
            callService.stopAudio();
        }

        // キーガードの復元
        if (isKeyGuardHeld()) {
            // The instance exists from onCreate, so this acquires the lock again after a release
            // in onPause or on focus loss.
            startKeyGuard();
        }

        // requestDialog clears the stored id because resumed is now true.
        if (-1 != pendingDialogId4) {
            requestDialog(pendingDialogId4, pendingDialogArgs);
        }
    }

    @Override
    protected void onStart() {
        Logger.debug("TestCallActivity", "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.debug("TestCallActivity", "onStop");
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.notice("TestCallActivity", "onWindowFocusChanged[" + getTaskId() + "], hasFocus: " + hasFocus);

        super.onWindowFocusChanged(hasFocus);

        // This is the release point for devices where onPause keeps the lock.
        if (DeviceProfile.isProximityMethodCall(this) && !hasFocus) {
            stopKeyGuard();
        }
    }

    @Override
    public void onHoldCleared(CallHandle call) {
        // なにもしない
    }

    @Override
    public void onBusConnected() {
    }

    //////////////////////////////////////////////
    protected void startRingback() {
        // Delegates to registration.onActivityCreate.
        registration.onActivityCreate(this);
    }

    @Override
    public void onHoldRestored(CallHandle call) {
        // nothing to do
    }

    protected boolean isKeyGuardHeld() {
        // True once an instance was created, even if the lock is currently released.
        return (null != keyGuardLock);
    }

    @Override
    public void onHoldRollback(CallHandle call) {
    }

    public void onFailed(final int cause, final String phrase) {

        Logger.info("TestCallActivity", "onFailed. cause=[" + cause + "/" + ErrorNames.describeError(cause) + "], phrase=[" + phrase +"]");
        // The cause and phrase are recorded at once, and the guarded end is posted to the main
        // thread. For example, cause 486 gives result 6 and the no-answer dialog.
        callResult.setCause(cause);
        callResult.setPhrase(phrase);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(actionPending){
                    actionPending = false;
                    terminateCall();
                }else{
                    Logger.info("TestCallActivity", "onFailed: Invalid");
                }
            }
        });
    }

    public void onRegistered() {
        Logger.info("TestCallActivity", "onRegistered");
        // Dials only while the registration timeout is pending. A repeat registration, or one
        // after the timeout fired, does nothing.
        if(registrationTimeoutTask != null){
            cancelRegistrationTimeout();
            scheduleSetupCall();
        }
    }

    protected void updateDurationText() {

        // callRecordの通話時間を表示する
        TextView view = (TextView)findViewById(R.id.sp50_test_duration);
        // CallerNameLookup.formatElapsedTime formats the record's current duration for display.
        String newValue = CallerNameLookup.formatElapsedTime(this, callRecord.getDuration());
        view.setText(newValue);
    }

    @Override
    public void onMediaReset(CallHandle call) {
    }

    @Override
    public void onReorderTone(CallHandle call) {
    }

    protected SipUri2 resolveCallee(String callee,CallLog2.CallRecord record) {

        // Any step that yields null makes the whole lookup return null, which setupCall treats as
        // an invalid call.
        String number = extractNumber(callee);
        if (number == null) {
            Logger.error("TestCallActivity", "Failed to resolve URI.");
            return null;
        }

        Logger.notice("TestCallActivity", "number=[" + number + "]");

        // CallRecordへ登録
        record.setNumber(number);

        String number2 = normalizePhoneNumber(number);

        if (number2 == null) {
            Logger.warn("TestCallActivity", "Illegal phone number.");
            return null;
        }

        // The SIP URI is built from the normalized string returned by resolveDisplayName.
        SipUri uri = callService.createSipUri(number2);
        Logger.notice("TestCallActivity", "uri=[" + uri + "]");

        return uri;
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, final CommonDialogFragment fragment) {

        Dialog dlg;

        // Ids 10 and 11 both finish the screen on their close button or on cancel. Other ids go to
        // the base class.
        switch (id) {
        case 0: {
            dlg = new BlankDialog(this);
            break;
        }
        case 10: {

            dlg = new AlertDialog.Builder(this)
            // 閉じるボタン
            .setNeutralButton(R.string.common_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int arg1) {
                    finish();
                }
            })
            .setMessage(getString(R.string.sp50_invalid_call)).create();

            fragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dlg) {
                    finish();
                }
            });
            break;
        }
        case 11: {
            // Relies on the bundle that showErrorDialog always passes for this id.
            final String error_title = args.getString("error_title");
            final String error_message = args.getString("error_message");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (error_title != null) {
                builder.setTitle(error_title);
            }

            builder.setMessage(error_message);
            builder.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int arg1) {
                    finish();
                }
            });

            fragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dlg) {
                    finish();
                }
            });
            dlg = builder.create();
            break;
        }
        default: {
            dlg = super.onCreateDialog(id, args, fragment);
            break;
        }
        }

        return dlg;
    }

    protected String normalizePhoneNumber(String s) {
        // 区切り文字などを掃除
        String number = s.replace("%2B", "+").replace("%23", "#").replaceAll("[-.()]+", "");
        Logger.notice("TestCallActivity", "Removed visual-separator [" + number + "]");

        String hostpart = null;

        // 番号のタイプによって分岐(グローバルと国内) 分岐はするだけ,ことなる処理は今はない
        if (!number.matches("[*#0-9a-fA-F]+")) {
            if (number.matches("^[+][0-9]+")) {
                Logger.notice("TestCallActivity", "Phone number is global");
            } else {
                Logger.notice("TestCallActivity", "Phone number is illegal");
                return null;
            }
        } else {
            Logger.notice("TestCallActivity", "Phone number is local");
        }

        // Whatever resolveDisplayName returns, including null, becomes the result.
        hostpart = registration.resolveDisplayName(number);

        return hostpart;
    }

    /** //////////////////////////////////////////////
     * CallControlListener
     */
    @Override
    public void onSessionEnded(CallHandle call, final int bye_reason, int bye_cause) {

        Logger.info("TestCallActivity", "onTerminated: cause=[" + ErrorNames.describeError(bye_reason) + "]");

        // bye_reason becomes the cause. For example, 0 gives result 1, and 487 gives result 3 if
        // the call never connected.
        callResult.setCause(bye_reason);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(actionPending){
                    actionPending = false;
                    terminateCall();
                }else{
                    Logger.info("TestCallActivity", "onTerminated: Invalid");
                }
            }
        });
    }

    protected String extractNumber(String uri) {
        SipUri2 sipUri;

        try {
            // Both parse failures are logged and return null.
            sipUri = SipUri2.parse(uri);
        } catch (IllegalArgumentException e) {
            Logger.warnException("TestCallActivity", "failed to parse URI. data=[" + uri + "]", e);
            return null;
        } catch (ConfigurationException e) {
            Logger.warnException("TestCallActivity", "failed to parse URI. data=[" + uri + "]", e);
            return null;
        }

        // Only tel URIs yield a number, so a sip: URI in the intent data makes the call invalid.
        if (sipUri.isTelUri()) {
            TelUri telUri = (TelUri)sipUri;
            return telUri.getNumber();
        } else {
            return null;
        }
    }

    /**
     * Ends a connected call: cause 0 and unholdCall on the handle. An IOException sets cause -2
     * with its message, which gives result 4 unless the call had a duration.
     */
    private class TerminateCallTask implements Runnable{

        @Override
        public void run() {

            Logger.notice("TestCallActivity", "sp53Terminate: terminate run");

            // If another path has already ended the call, the button is only disabled.
            if (actionPending) {
                try {
                    actionPending = false;

                    callResult.setCause(0);
                    sipCall.unholdCall();

                    findViewById(ViewIds.terminateButton()).setEnabled(false);
                    terminateCall();

                } catch (IOException e) {
                    // bye送信失敗
                    callResult.setCause(-2);
                    callResult.setPhrase(e.getMessage());
                    terminateCall();
                }
            } else {
                Logger.debug("TestCallActivity", "sp53Terminate: terminate Invlid");
                findViewById(ViewIds.terminateButton()).setEnabled(false);
            }

            Logger.notice("TestCallActivity", "sp53Terminate: terminate end");
        }
    }

    private class CancelCallTask implements Runnable{

        @Override
        public void run() {

            Logger.notice("TestCallActivity", "sp51Cancel: cancel run");

            // 登録待ちのタイムアウトタイマーを停止する
            cancelRegistrationTimeout();
            // 発信処理が実行される前に取り消しておく
            mainHandler.removeCallbacks(setupCallRunnable);

            if (actionPending) {

                try {
                    actionPending = false;

                    // 487 gives result 3, so the screen closes after its configured delay with no
                    // busy tone.
                    callResult.setCause(487);

                    Logger.debug("TestCallActivity", "sp51Cancel: cancel");
                    if(sipCall!=null){
                        sipCall.unholdCall();
                    }

                    findViewById(ViewIds.cancelButton()).setEnabled(false);
                    terminateCall();

                } catch (IOException e) {
                    callResult.setCause(-2);
                    callResult.setPhrase(e.getMessage());
                    terminateCall();
                }
            } else {
                Logger.debug("TestCallActivity", "sp51Cancel: cancel Invlid");

                // End Call
                findViewById(ViewIds.cancelButton()).setEnabled(false);
            }
            Logger.notice("TestCallActivity", "sp51Cancel: cancel end");
        }
    }

}
