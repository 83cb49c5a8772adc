/*
 * Drives the call screen's end-call buttons, the confirmation dialog with id 100, deferred dialogs
 * and the network-status display on top of CallUi. The state classes request dialog 100 through
 * showDialog. While the activity is in the background, the id is parked in pendingDialogId and
 * onResumeCall shows it again. dismissDialog either drops that parked id or forwards the call to
 * the superclass. Network monitoring is switched by updateNetworkMonitor according to a screen
 * code, and each listener writes into the same status text view.
 */
package call.ui;

import app.call.dialog.ImsActions;
import app.dialer.ActionCallback;
import app.dialer.CallControl;
import app.dialer.CallFeatures;
import app.flags.VoipSettings;
import app.zaldavan.CallHandle;
import app.call.state.CallContext;
import app.call.state.CallPermissions;
import app.call.state.CallUi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowMetrics;
import android.widget.TextView;

import com.garrebex.voip.android.client.SlideEndCallButton;
import com.garrebex.voip.android.net.NetworkMonitor;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.SpitzApplication;

import util.CommonDialogFragment;
import util.DeviceProfile;
import util.Logger;

/**
 * 通話画面のUIを管理するクラス
 */
public class DetourCallUi extends CallUi implements CallPermissions {

    /**
     * Only one deferred request is kept, so a second showDialog in the background overwrites the
     * first. Zero means nothing is pending, so a request for id 0 cannot be told apart from no
     * request.
     */
    private int pendingDialogId = 0;                        // ダイアログ表示保留ID
    /**
     * Set when dialog 100 is requested, even if its display is deferred, and cleared by
     * dismissDialog(100); endCallAction reads it.
     */
    private boolean dialogShown;                            // ダイアログ表示状態
    /**
     * Set only in the constructor and exposed only through isSlideEnabled. bindCallButton picks
     * the slide layout from CallFeatures instead, so the two values can differ.
     */
    private boolean slideEnabled = false;

    /**
     * コンストラクタ
     *
     * @param activity 呼び出し元Activity
     * @param callContext コールコンテキスト
     * @param listener コールリスナー
     */
    public DetourCallUi(Activity activity, CallContext callContext, CallUi.CallListener listener) {
        super(activity, callContext, listener);
        // Computed once per UI instance and passed straight to SpitzApplication.setServiceObject
        // with key 14. Nothing shown here refreshes it later.
        slideEnabled = DeviceProfile.isDefaultRouteSpeaker(activity);
        SpitzApplication.setServiceObject(14, slideEnabled);
    }

    /*-----------------------------------
     メソッド
     ----------------------------------*/

    /**
     * Detour確認ダイアログを生成する。
     *
     * @param helper ダイアログフラグメント
     * @return 生成されたダイアログ
     */
    private Dialog createConfirmDialog(CommonDialogFragment helper) {
        // When callControl reports the feature enabled, the dialog offers a dial button and a
        // cancel button. Otherwise it shows only the unavailable message with cancel. Each user
        // exit (dial, cancel, or a cancel reported by the helper fragment) calls
        // callHost.onDialogClosed.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (callControl.isFeatureEnabled()) {
            // 確認メッセージを表示
            builder.setMessage(activity.getString(ImsTypeHolder.StringIds.detourConfirmMessage()));

            // 発信ボタンの表示とコールバックの設定
            builder.setPositiveButton(activity.getString(ImsTypeHolder.StringIds.detourCallButtonLabel())
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Percent-encodes '+' and '#' so they survive inside a tel: URI, where
                            // '#' would otherwise start a fragment. For example, +81#12 becomes
                            // tel:%2B81%2312. The dial is started before the host is told the
                            // dialog closed.
                            String number = callHost.getCallRecord().getNumber().replace("+", "%2B").replace("#", "%23");
                            dialNumber(activity, "tel:" + number);
                            callHost.onDialogClosed();
                        }
                    });
        } else {
            // メッセージのみ表示
            builder.setMessage(activity.getString(ImsTypeHolder.StringIds.detourUnavailableMessage()));
        }

        // キャンセルボタンの表示とコールバックの設定
        builder.setNegativeButton(activity.getString(ImsTypeHolder.StringIds.cancelButtonLabel()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callHost.onDialogClosed();
                    }
                });

        // ダイアログキャンセル時のコールバック設定
        helper.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callHost.onDialogClosed();
            }
        });

        return builder.create();
    }

    /**
     * 画面の高さを取得する
     *
     * @return 高さ
     */
    private int getDeviceHeight() {
        // Returns 0 when there is no activity. From Android R on, it uses the bounds of the
        // current window, which shrink in split-screen. Earlier versions read the real display
        // size, with system decorations included.
        int height = 0;
        Activity activity = getActivity();
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics metrics = getActivity().getWindowManager().getCurrentWindowMetrics();
                if (metrics != null) {
                    height = metrics.getBounds().height();
                }
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                height = metrics.heightPixels;
            }
        }
        return height;
    }

    /**
     * 通話制御ボタンをバインドする
     *
     * @param buttonStubId ボタンのViewStub ID
     * @param slideTextViewId スライド操作テキストViewID
     * @param buttonBaseViewId スライド有効時に非表示にするViewID
     * @param slideBarViewId スライド有効時に表示するViewID
     * @param listener 通話制御ボタンクリック時のイベントリスナ
     * @return 生成したボタンView
     */
    private View bindCallButton(int buttonStubId, int slideTextViewId, int buttonBaseViewId, int slideBarViewId, final ActionCallback listener) {
        // Decided afresh on every bind from CallFeatures, and it selects either the slide layout
        // or the plain end-call layout for the stub.
        boolean isSlideEnabled = CallFeatures.isEnabled(activity);
        int layoutID = (isSlideEnabled) ? ImsTypeHolder.LayoutIds.slideEndCallButton() : ImsTypeHolder.LayoutIds.endCallButton();
        // The stub is not null-checked, and a ViewStub can be inflated only once. So this must run
        // once per stub id, on an activity whose layout contains that stub.
        ViewStub vs = (ViewStub)activity.findViewById(buttonStubId);
        vs.setLayoutResource(layoutID);
        vs.inflate();
        // Looked up again by the stub id after inflation, because inflating replaces the stub.
        // Whichever layout was inflated, the view must implement CallControl for the listener to
        // be attached.
        View cancelView = (View) activity.findViewById(buttonStubId);
        ((CallControl) cancelView).setOnEndCallListener(listener);

        // In slide mode the plain button base is hidden, the slide bar is shown and the title text
        // view is handed to the slide button. Each of these views is skipped when absent, but the
        // inflated view itself must be a SlideEndCallButton.
        if (isSlideEnabled) {
            View buttonBaseView = (View) activity.findViewById(buttonBaseViewId);
            if(buttonBaseView != null){
                buttonBaseView.setVisibility(View.GONE);
            }
            View slideBarView = (View) activity.findViewById(slideBarViewId);
            if(slideBarView != null){
                slideBarView.setVisibility(View.VISIBLE);
            }
            SlideEndCallButton slideButton = (SlideEndCallButton) cancelView;
            TextView stringTextView = (TextView) activity.findViewById(slideTextViewId);
            if(stringTextView != null)
                slideButton.setTitleView(stringTextView);
        }

        return cancelView;
    }

    /**
     * キャンセルボタン設定
     */
    @Override
    protected void setupCancelButton() {
        views.cancelButton = bindCallButton(ImsTypeHolder.CallControlIds.cancelButtonStub(),
                ImsTypeHolder.CallControlIds.cancelButtonTitle(),
                ImsTypeHolder.CallControlIds.cancelButtonBase(),
                ImsTypeHolder.CallControlIds.cancelSlideBar(),
                new ActionCallback() {
            @Override
            public void onEndCall() {
                // views.cancelButton is read when the callback fires, which is after
                // bindCallButton has returned and the field has been assigned.
                Logger.debug("CallActivity#CallUi", "onClick: cancel");
                // キャンセルボタン無効化
                views.cancelButton.setEnabled(false);
                // The button is disabled first and then event 1 is posted. The terminate button
                // follows the same order with event 4.
                postEvent(1);
            }
        });
    }

    /**
     * 通話切断ボタン設定
     */
    @Override
    protected void setupTerminateButton() {
        views.terminateButton = bindCallButton(ImsTypeHolder.CallControlIds.terminateButtonStub(),
                ImsTypeHolder.CallControlIds.terminateButtonTitle(),
                ImsTypeHolder.CallControlIds.terminateButtonBase(),
                ImsTypeHolder.CallControlIds.terminateSlideBar(),
                new ActionCallback() {
                    @Override
                    public void onEndCall() {
                        Logger.debug("CallActivity#CallUi", "onClick: terminate");
                        // 終了ボタン無効化
                        views.terminateButton.setEnabled(false);
                        postEvent(4);
                    }
                });
    }

    /**
     * ダイアログを表示する。
     * アプリが背景状態の場合はダイアログ表示を保留する。
     *
     * @param id ダイアログID
     */
    @Override
    public void showDialog(int id) {
        // dialogShown is set for 100 before the foreground check, so a deferred confirmation
        // already counts as shown. Example: in the background, showDialog(100) leaves dialogShown
        // true and pendingDialogId at 100, and super is not called.
        if (id == 100) {
            dialogShown = true;
        }

        if (!isForeground()) {
            pendingDialogId = id;
            Logger.info("CallActivity#CallUi", "App is in background. Pending showDialog id: " + pendingDialogId);
            return;
        }
        super.showDialog(id);
    }

    /**
     * 新規インテント受信時処理
     * 受信したActionによって着信応答処理を実行する。
     *
     * @param intent インテント
     */
    @Override
    protected void handleNewIntent(Intent intent) {
        // 着信応答の実行
        String action = intent.getStringExtra("extra.action");
        // The accept action goes to the call host before the superclass sees the intent. A missing
        // extra or any other action goes only to super.
        if (ImsActions.ACCEPT_CALL_ACTION.equals(action)) {
            getCallHost().handleAcceptIntent(intent);
        }
        super.handleNewIntent(intent);
    }

    /**
     * 通話一時停止時処理
     */
    @Override
    protected void onCallPaused() {
        super.onCallPaused();
    }

    /**
     * 通話再開時処理
     * 保留していたダイアログがあれば表示する。
     */
    @Override
    protected void onResumeCall() {
        super.onResumeCall();
        // A parked id is shown again through showDialog only after super.onResumeCall has run, and
        // it is cleared afterwards.
        if (pendingDialogId != 0) {
            showDialog(pendingDialogId);
            pendingDialogId = 0;
        }
    }

    /**
     * キャンセルボタンクリック
     */
    @Override
    public void clickCancelButton() {
        // キャンセルボタンがnullでないことを確認
        if (views.cancelButton != null) {
            ((CallControl) views.cancelButton).endCall();
        }
    }

    /**
     * 通話切断ボタンクリック
     */
    @Override
    public void clickTerminateButton() {
        // 終了ボタンがnullでないことを確認
        if (views.terminateButton != null) {
            // 通話終了
            ((CallControl) views.terminateButton).endCall();
        }
    }
    /**
     * 発着信時の着信音利用有無確認
     *
     * @param type サービスタイプ
     * @return [True] : 着信音利用あり
     *          [False] : 着信音利用なし
     */
    @Override
    public boolean shouldPlayRingtone(int type) {
        // From SDK 29 on, as judged by DeviceProfile, this always returns false without asking the
        // call handle or the superclass.
        if (DeviceProfile.isSdk29OrLater(getActivity())) {
            return false;
        }

        // サービスオブジェクト取得
        CallHandle service = getCallHost().getCallHandle(type);

        // 着信音のURIを取得
        Uri toneUri = getCallControl().getCallLogUri(activity, getCallHost().getCallRecord());

        // Uriが設定されていない場合は、親クラスの判定を行う。
        Logger.debug("CallActivity#CallUi", "playRingTone: uri=[" + toneUri + "]");
        // A non-null URI's string is passed to the handle's sendDtmf, and true from it means the
        // ringtone plays. A null URI or a false result falls through to the superclass decision.
        if (toneUri != null) {
            // 着信音が再生可能かチェック
            if (service.sendDtmf(toneUri.toString())) {
                return true;
            }
        }
        return super.shouldPlayRingtone(type);
    }

    /**
     * ダイアログを生成する
     *
     * @param id ダイアログID
     * @param args 引数
     * @param helper ダイアログフラグメント
     * @return 生成されたダイアログ
     */
    @Override
    public Dialog createDialog(int id, Bundle args, CommonDialogFragment helper) {
            Dialog dialog;
            // Only id 100 is built here, from createConfirmDialog with its keep-screen-on flag
            // cleared. Every other id is delegated to CallUi.
            switch (id) {
                case 100:
                    dialog = createConfirmDialog(helper);
                    clearKeepScreenOnFlag(dialog);
                    break;

                default:
                    dialog = super.createDialog(id, args, helper);
                    break;
            }
        return dialog;
    }

    @Override
    public void dismissDialog(int id) {
        // The flag is cleared for 100 even if the request was only deferred. Example: with 100
        // pending, dismissDialog(100) resets both fields and super is not called. With nothing
        // pending, it clears the flag and forwards the call.
        if (id == 100) {
            dialogShown = false;
        }
        // A prompt for the deferred id drops the deferred request instead of forwarding; since 0
        // means empty, dismissDialog(0) never reaches the superclass while nothing is pending.
        if (id == pendingDialogId) {
            pendingDialogId = 0;
        } else {
            super.dismissDialog(id);
        }
    }


    /**
     * Empty hook that onLayoutChanged calls with the activity's multi-window mode; a subclass can
     * override it.
     */
    protected void onMultiWindowChanged(boolean isInMultiWindowMode) {
    }

    /**
     * Adds a one-shot listener to the content view. It waits for a layout whose bottom edge is
     * above the device height, for example bottom 1800 with height 2400, then unregisters itself
     * and calls onLayoutChanged. If getDeviceHeight returns 0, that condition never holds and the
     * listener stays.
     */
    protected void addLayoutListener() {
        Logger.debug("CallActivity#CallUi", "checkOnLayoutChange");
        View view = findView(android.R.id.content);
        if (view != null) {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    Logger.verbose("CallActivity#CallUi", "onLayoutChange left: " + left + " top: "
                            + top + " right: " + right + " bottom: " + bottom + " oldLeft: " + oldLeft + " oldtop: "
                            + oldTop + " oldright: " + oldRight + " oldbottom: " + oldBottom
                            + " deviceHeight: " + getDeviceHeight());
                    if (bottom < getDeviceHeight()) {
                        // Removing the listener inside its own callback keeps onLayoutChanged from
                        // running again on later layouts.
                        view.removeOnLayoutChangeListener(this);
                        onLayoutChanged();
                    }
                }
            });
        }
    }

    protected boolean isIncomingEnabled(Context context) {
        // Incoming-call monitoring needs both the hold-tone setting and the noise-suppression
        // setting on.
        return VoipSettings.isHoldToneEnabled(context) && VoipSettings.isNoiseSuppressEnabled(context);
    }

    protected boolean isCallEnabled(Context context) {
        // Call-session monitoring needs both auto gain and feature support, and both are read
        // through getActivity().
        return VoipSettings.isAutoGainEnabled(getActivity()) && VoipSettings.isFeatureSupported(getActivity());
    }

    /**
     * Does nothing once the activity is gone.
     */
    protected void onLayoutChanged() {
        Logger.debug("CallActivity#CallUi", "doOnLayoutChange");
        Activity a = getActivity();
        if (a != null) {
            onMultiWindowChanged(a.isInMultiWindowMode());
        }
    }

    public boolean isSlideEnabled(){
        return slideEnabled;
    }

    public boolean isDialogShown() {
        return dialogShown;
    }

    protected void onNetworkReady() {

    }

    /**
     * Receives each state from the call-session listener after the status text has been updated;
     * it is empty here.
     */
    protected void onNetworkQuality(NetworkMonitor.NetworkState state) {
    }

    /**
     * update network monitor status.
     * @param uscreen new status
     */
    protected void updateNetworkMonitor(int uscreen) {
        // Code 1 starts incoming monitoring. Code 2 stops it, clears the status text and starts
        // call-session monitoring. Code 3 stops both, and any other code does nothing. Each start
        // or stop is also gated by its own settings check.
        Logger.debug("CallActivity#CallUi", "updateNetworkMonitor: uscreen=[" + uscreen + "]");
        // get network monitor.
        NetworkMonitor monitor = ((BaseComApplication) getActivity().getApplication()).getNetClient();
        // Without a net client from the application, nothing is started or stopped and the
        // settings are never read.
        if (monitor == null) {
            return;
        }

        // switch network monitor.
        boolean incomeEnable = isIncomingEnabled(getActivity());
        boolean callEnable = isCallEnabled(getActivity());

        switch (uscreen) {
            case 1:
                if (incomeEnable) {
                    // for incoming
                    NetworkMonitor.MonitoringType.INCOMING.start(monitor, new NetworkMonitor.StateListener() {
                        @Override
                        public void onStateChanged(NetworkMonitor.NetworkState state) {
                            // The status TextView is looked up on every change. BAD shows the
                            // bad-network string and any other state clears the text.
                            TextView textView = (TextView) findView(ImsTypeHolder.CallControlIds.networkStatusText());
                            switch (state) {
                                case BAD:
                                    textView.setText(ImsTypeHolder.StringIds.badNetworkMessage());
                                    break;
                                default:
                                    textView.setText(null);
                            }
                        }
                    });
                }
                break;
            case 2:
                if (incomeEnable) {
                    // for incoming
                    NetworkMonitor.MonitoringType.INCOMING.stop(monitor);
                    // Clearing the text removes any bad-network message that the incoming listener
                    // left behind.
                    TextView textView = (TextView) findView(ImsTypeHolder.CallControlIds.networkStatusText());
                    textView.setText(null);
                }
                if (callEnable) {
                    // for call
                    NetworkMonitor.MonitoringType.CALL.sessionStart(monitor, new NetworkMonitor.StateListener() {
                        @Override
                        public void onStateChanged(NetworkMonitor.NetworkState state) {
                            TextView textView = (TextView) findView(ImsTypeHolder.CallControlIds.networkStatusText());
                            switch (state) {
                                case BAD:
                                    textView.setText(ImsTypeHolder.StringIds.badNetworkMessage());
                                    break;
                                default:
                                    textView.setText(null);
                                    break;
                            }
                            // Unlike the incoming listener, this one also forwards every state to
                            // onNetworkQuality once the text is updated.
                            onNetworkQuality(state);
                        }
                    });
                }
                break;
            case 3:
                if (incomeEnable) {
                    // for incoming
                    NetworkMonitor.MonitoringType.INCOMING.stop(monitor);
                    TextView textView = (TextView) findView(ImsTypeHolder.CallControlIds.networkStatusText());
                    textView.setText(null);
                }
                // Settings are read again on every call, so whether the session is stopped here
                // depends on their current values, not on the values when code 2 started it.
                if (callEnable) {
                    // for call
                    NetworkMonitor.MonitoringType.CALL.sessionStop(monitor);
                }
                break;
            default:
                break;
        }
    }


}
