/*
 * Walks the user through switching push-call reception on or off and reports the outcome as the
 * activity result. The "push_call_timing" extra of the incoming intent picks the first step. Going
 * from on to off sends the setting at once. Going from off to on asks for confirmation, and first
 * boot asks whether to enable. A confirmed enable fetches a push token, saves it, then sends "on"
 * through PushCallSettingTask. A failure stores the exception and its message and shows dialog 3,
 * and that state is kept across recreation through the saved instance state. A dialog requested
 * through showDialogWhenVisible while paused waits in pendingDialogId until onResume. A later
 * intent carrying "push_call_if_end" closes the progress dialog, then finishes or shows the error.
 */
package com.altaria.android.ims.call.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.garrebex.voip.android.client.push.call.PushCallHelper;
import com.garrebex.voip.android.client.push.call.PushCallSettingTask;
import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.ImsTypeHolder;

import app.analytics.VoipUtils;
import app.boot.PushRegistration;
import events.BootEvent;
import app.http.HttpException2;
import app.ims.ServiceResolver;
import app.locator.SessionCache;
import util.CommonDialogFragment;
import util.Logger;
import util.SdkCompat;

/**
 * PUSH着信設定設定画面
 */
public class PushCallActivity extends BaseActivity {

    /** ログ用タグ */
    private static final String TAG = PushCallActivity.class.getSimpleName();

    /**
     * Step parsed from the "push_call_timing" extra; it is assigned inside the condition in
     * handleIntent.
     */
    private BootEvent timing = null;
    /**
     * Text shown by dialog 3; onPrepareDialog copies it into the dialog each time the dialog is
     * shown.
     */
    private String errorMessage = null;
    /**
     * Failure kept so its message can be rebuilt with errorMessageOf after recreation;
     * onSaveInstanceState saves it in preference to errorMessage.
     */
    private Exception error = null;
    private PushCallSettingTask pushCallTask = null;
    /**
     * Taken from SessionCache entry 1; it is used only when push call is turned off, to start a
     * foreground service.
     */
    private ServiceResolver settingsStore;

    /**
     * True only between onResume and onPause; showDialogWhenVisible uses it to decide whether to
     * show a dialog now or later.
     */
    private boolean resumed = false;

    // 表示保留中のダイアログID（-1は保留なし）
    private int pendingDialogId = -1;

    @Override
    public void finish() {
        Logger.d(TAG, "finish called: " + hashCode());
        super.finish();
        // Called after super.finish, with the same 0, 0 arguments as the open-transition call in
        // onCreate.
        SdkCompat.overrideTransitionClose(this, 0, 0);
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkCompat.overrideTransitionOpen(this, 0, 0);
        Intent intent = getIntent();
        // The cast assumes entry 1 holds a ServiceResolver; any other type throws
        // ClassCastException here.
        settingsStore = (ServiceResolver)
                SessionCache.getEntry(1);

        Logger.d(TAG, "onCreate: " + hashCode() + " intent: " + intent);

        // With saved error state the method returns before handleIntent, so a recreated screen
        // does not start a second setting request.
        if (savedInstanceState != null) {
            // Only the exception is restored; its message is recomputed, because errorMessageOf
            // gives a message built from the current context rather than a stored one.
            this.error = SdkCompat.getSerializableExtraBundle(savedInstanceState, "pref_key_error_exception", Exception.class);
            if (this.error != null) {
                this.errorMessage = errorMessageOf(this.error);
                Logger.i(TAG, "show error dialog again.");
                return;
            }
            this.errorMessage = savedInstanceState.getString("pref_key_error_message");
            if (!TextUtils.isEmpty(this.errorMessage)) {
                Logger.i(TAG, "show error dialog again.");
                return;
            }
        }

        handleIntent(intent);

    }

    @Override
    protected void onDestroy() {
        Logger.d(TAG, "onDestroy: " + hashCode());
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    protected void onNewIntent(Intent intent) {
        Logger.d(TAG, "onNewIntent: " + hashCode());
        super.onNewIntent(intent);
        // A running instance is reused, and the completion intent carrying "push_call_if_end" can
        // arrive here rather than in onCreate.
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
        // Shows a dialog that was requested while the activity was in the background.
        if (-1 != pendingDialogId) {
            showDialogWhenVisible(pendingDialogId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only one of the two is saved, with the exception first, since the message can be derived
        // from it on restore.
        if (this.error != null) {
            outState.putSerializable("pref_key_error_exception", this.error);
        } else if (!TextUtils.isEmpty(this.errorMessage)) {
            outState.putString("pref_key_error_message", this.errorMessage);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, CommonDialogFragment dialogFragment) {
        Logger.d(TAG, "onCreateDialog id=[" + id + "]: " + hashCode());

        // Dialog ids: 0 is progress, 1 confirms enabling, 2 is the first-boot question, 3 shows an
        // error with a close button. Each is made non-cancelable, so the user can only leave
        // through a button.
        switch (id) {
        case 1:
            dialogFragment.setCancelable(false);
            return buildConfirmDialog();
        case 2:
            dialogFragment.setCancelable(false);
            return buildEnableConfirmDialog();
        case 0:
            dialogFragment.setCancelable(false);
            return buildProgressDialog();
        case 3:
            dialogFragment.setCancelable(false);
            // The empty message is a placeholder; onPrepareDialog fills in errorMessage before the
            // dialog is shown.
            return new AlertDialog.Builder(this).setMessage("")
                    .setNegativeButton(ImsTypeHolder.StringIds.getCloseLabel(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelAndFinish();
                        }
                    }).create();
        default:
            return super.onCreateDialog(id, args, dialogFragment);
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args, CommonDialogFragment dialogFragment) {
        if (id == 3) {
            ((AlertDialog) dialog).setMessage(this.errorMessage);

        }
        super.onPrepareDialog(id, dialog, args, dialogFragment);
    }

    private Dialog buildConfirmDialog() {
        return new AlertDialog.Builder(this).setMessage(ImsTypeHolder.StringIds.getPushCallConfirmMessage())
                .setPositiveButton(ImsTypeHolder.StringIds.getOkLabel(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog goes up before the asynchronous token fetch and is
                        // dismissed on failure or by the completion intent.
                        CommonDialogFragment.showFromActivity(PushCallActivity.this, 0, null);
                        registerForPushToken();
                    }
                }).setNegativeButton(ImsTypeHolder.StringIds.getCancelLabel(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelAndFinish();
                    }
                }).create();
    }

    private Dialog buildProgressDialog() {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(ImsTypeHolder.StringIds.getProgressMessage()));
        return progress;
    }

    private Dialog buildEnableConfirmDialog() {
        return new AlertDialog.Builder(this).setMessage(ImsTypeHolder.StringIds.getPushCallEnableMessage())
                .setPositiveButton(ImsTypeHolder.StringIds.getOkLabel(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons record the first-boot answer as done, then show progress;
                        // accepting fetches a token, while declining sends "off" below.
                        PushCallHelper.setPushCallConfirmDone(PushCallActivity.this, true);
                        CommonDialogFragment.showFromActivity(PushCallActivity.this, 0, null);
                        registerForPushToken();
                    }
                }).setNegativeButton(ImsTypeHolder.StringIds.getPushCallDeclineLabel(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PushCallHelper.setPushCallConfirmDone(PushCallActivity.this, true);
                        CommonDialogFragment.showFromActivity(PushCallActivity.this, 0, null);
                        sendPushCallSetting(false);
                    }
                }).create();
    }


    /**
     * Ends with RESULT_CANCELED so the caller can tell the user backed out or the intent was not
     * usable.
     */
    private void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void finishWithSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Picks a message source by exception type. HttpException2 goes to PushCallHelper with the
     * application context; any other exception goes to PushRegistration with its raw message. A
     * null error gives null.
     */
    private String errorMessageOf(Exception error) {
        if (error != null) {
            String message = null;
            if (error instanceof HttpException2) {
                message = PushCallHelper.getErrorMessage(
                        getApplicationContext(), (HttpException2) error);
            } else {
                message = PushRegistration.getErrorMessage(this, error.getMessage());
            }
            return message;
        }
        return null;
    }

    private void handleIntent(Intent intent) {
        String timingString = intent.getStringExtra("push_call_timing");
        boolean isSettingDone = intent.getBooleanExtra("push_call_if_end", false);
        // The completion intent has no timing to act on: the progress dialog is closed, then the
        // activity either shows the error or finishes with RESULT_OK.
        if (isSettingDone) {
            // 設定送信完了: エラーがあればエラーダイアログ、なければ終了
            CommonDialogFragment.dismissByActivity(this, 0);

            // Only the message comes from the intent; the error field is left unchanged.
            this.errorMessage = intent.getStringExtra("push_call_error_message");
            Logger.d(TAG, "done sending interface of timing: " + timingString + " errorMessage: " + this.errorMessage);

            if (!TextUtils.isEmpty(this.errorMessage)) {
                CommonDialogFragment.showFromActivity(this, 3, null);
            } else {
                finishWithSuccess();
            }
        } else if (timingString != null && (timing = BootEvent.valueOf(timingString)) != null) {
            Logger.d(TAG, "PushCallSettingTiming=[" + this.timing.name() + "]: " + hashCode());

            // Only these three timings start a flow; every other BootEvent value cancels through
            // default.
            switch (timing) {
            case CHANGE_PUSH_CALL_ON_TO_OFF:
                CommonDialogFragment.showFromActivity(this, 0, null);
                sendPushCallSetting(false);
                break;
            case CHANGE_PUSH_CALL_OFF_TO_ON:
                CommonDialogFragment.showFromActivity(this, 1, null);
                break;
            case FIRST_BOOT:
                CommonDialogFragment.showFromActivity(this, 2, null);
                break;

            default:
                cancelAndFinish();
                break;
            }

        } else {
            cancelAndFinish();
        }

    }

    private void registerForPushToken() {
        Logger.d(TAG, "pushRegisterForPushCall");
        // The fetch completes asynchronously. On failure the progress dialog is closed and dialog
        // 3 is shown or deferred; on success the token is saved and "on" is sent.
        PushCallHelper.fetchToken(new OnCompleteListener<String>() {

            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.getException() != null) {
                    Exception e = task.getException();
                    Logger.e(TAG, "Failed to getToken: " + e.getMessage());

                    PushCallActivity.this.error = e;
                    // errorMessageOf reads the error field assigned on the line above.
                    PushCallActivity.this.errorMessage = errorMessageOf(error);
                    CommonDialogFragment.dismissByActivity(PushCallActivity.this,
                            0);
                    showDialogWhenVisible(3);

                } else {
                    String pushToken = task.getResult();
                    // The token is stored before sending because sendPushCallSetting reads it back
                    // with PushRegistration.getRegistrationId.
                    PushCallHelper.saveToken(PushCallActivity.this, pushToken);
                    sendPushCallSetting(true);
                }

            }
        });
    }

    /**
     * A null argument means "use the stored setting", and if that is off the method returns
     * without sending anything. Shown callers pass true or false directly.
     */
    private void sendPushCallSetting(Boolean onOff) {
        Logger.d(TAG, "sendPushCallSetting onOff=" + onOff);
        if (onOff == null) {
            onOff = PushCallHelper.isPushCallEnabled(this);
            Logger.d(TAG, "loaded push call on/off setting from DB: " + onOff);
            if (!onOff) {
                return;
            }
        }
        final boolean enabled = onOff;
        String pushToken = PushRegistration.getRegistrationId(this);
        // Without a stored registration id no request is made; the setting is only applied locally
        // and the activity finishes with RESULT_OK.
        if (TextUtils.isEmpty(pushToken)) {
            applyPushCallSetting(enabled);
            return;
        }
        // A new task is made for each send, and the listener captures enabled so the result
        // applies the value that was sent.
        this.pushCallTask = new PushCallSettingTask(this);
        this.pushCallTask.setListener(new PushCallSettingTask.Listener(){

            @Override
            public void onSuccess() {
                Logger.d(TAG, "SendPushCallSettingTask.onSuccess");
                applyPushCallSetting(enabled);
            }

            @Override
            public void onError(HttpException2 e) {
                // An error that arrives after the activity is destroyed is dropped, so no dialog
                // is touched on a dead activity.
                if (isDestroyed()) {
                    Logger.d(TAG, "SendPushCallSettingTask.onFailed Activity Destroyed");
                    return;
                }
                CommonDialogFragment.dismissByActivity(PushCallActivity.this,
                        0);
                PushCallActivity.this.error = e;
                PushCallActivity.this.errorMessage = errorMessageOf(error);
                Logger.d(TAG, "SendPushCallSettingTask.onFailed: reason=[" + e.getReason()
                        + "] message:" + PushCallActivity.this.errorMessage);
                showDialogWhenVisible(3);
            }

        });
        // The task receives "on" or "off" as its single argument.
        this.pushCallTask.execute(enabled ? "on" : "off");
    }

    /**
     * Stores the flag locally. Turning it off also starts the service through settingsStore. A
     * timestamp is saved through VoipUtils, and the activity finishes with RESULT_OK.
     */
    private void applyPushCallSetting(boolean enabled) {
        PushCallHelper.setPushCallEnabled(this, enabled);
        if (!enabled) {
            settingsStore.startForegroundServiceCompat(
                    this, settingsStore.createStartIntentAuto(this));
        }
        VoipUtils.saveBeagleTimestampFor(this);
        finishWithSuccess();
    }

    /**
     * Only one dialog can be pending; a second call while paused replaces the first id. For
     * example, while paused showDialogWhenVisible(3) sets pendingDialogId to 3; onResume then
     * calls it again, the dialog shows, and the id resets to -1.
     */
    private void showDialogWhenVisible(int id) {
        if (this.resumed) {
            CommonDialogFragment.showFromActivity(this, id, null);
            if (id == this.pendingDialogId) {
                this.pendingDialogId = -1;
            }
        } else {
            // バックグラウンド中は表示を保留し、onResumeで表示する
            this.pendingDialogId = id;
            Logger.w(TAG, "App is in background. Pending showDialog id: " + this.pendingDialogId);
        }
    }
}
