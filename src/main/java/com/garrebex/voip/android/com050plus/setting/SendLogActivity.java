/*
 * Records, clears and mails the app's log through a LogPrefs instance created in onCreate and
 * released in onDestroy. LogPrefs reports readiness through onStatusChanged, which sets the
 * enabled state of the three buttons and the recording checkbox. Each button either acts at once
 * (stopping a running recording) or opens a confirmation dialog through CommonDialogFragment.
 * onCreateDialog maps the dialog ids 1, 2 and 3 back to their builders. A broadcast receiver
 * closes the screen when the logging enable timeout action arrives.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.settings.OssUtil;
import app.connectivity.AddCodeManager;
import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.settings.ImsSettingsUtils;
import app.logging.LogManager.StatusListener;
import logging.LogPrefs;
import util.CommonDialogFragment;
import util.Logger;

public class SendLogActivity extends BaseActivity implements StatusListener {

    /**
     * Assigned in onCreate; onDestroy treats non-null here as the sign that setup ran and the
     * receiver was registered.
     */
    private LogPrefs logRecorder = null;

    private Button startButton = null;
    private Button clearButton = null;
    private Button sendButton = null;
    private CheckBox startCheckBox = null;

    /**
     * Finishes the activity on LogEnableReceiver.ACTION_ENABLE_TIMEOUT and ignores other actions;
     * the filter registered in onCreate admits only that one.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (LogEnableReceiver.ACTION_ENABLE_TIMEOUT.equals(action)) {
                finish();
            }
        }
    };
    /**
     * Dialog id 1: OK clears the recorded log, Cancel only dismisses.
     */
    private Dialog createClearDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SendLogActivity.this);
        builder.setMessage(R.string.com0613_log_clear_dlg);
        builder.setPositiveButton(ImsTypeHolder.StringIds.getOkText(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logRecorder.clearLog();
            }
        });
        builder.setNegativeButton(ImsTypeHolder.StringIds.getCancelText(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.create();
    }

    /**
     * Dialog id 3. The message is an Editable so that, with the LinkMovementMethod set when the
     * dialog shows, links in the text can be tapped.
     */
    private Dialog createSendDialog() {
        Editable editText = Editable.Factory.getInstance().newEditable(
                getText(R.string.com0613_send_check_dlg_1));

        Dialog dialog = new AlertDialog.Builder(SendLogActivity.this).setMessage(editText)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String subject = getString(R.string.com0613_mail_subject);

                        StringBuilder strBuilder = new StringBuilder();
                        strBuilder.append(getString(R.string.com0613_mail_body1));
                        String carrier = OssUtil.getCarrierName(getApplicationContext());

                        // The carrier line is added only when a carrier name is known; otherwise
                        // the body is body1 alone.
                        if (!TextUtils.isEmpty(carrier)) {
                            strBuilder.append(getString(R.string.com0613_mail_body2, carrier));
                        }

                        // The recipient comes from AddCodeManager and the password from
                        // preferences; subject, body, recipient and password all go to
                        // LogPrefs.sendMail.
                        String recver = AddCodeManager.getInstance().getItemAt4();

                        String password = getMailPassword(
                                "pref_mail_password",
                                ImsTypeHolder.StringIds.getDefaultMailPasswordId());

                        logRecorder.sendMail(
                                subject,
                                strBuilder.toString(),
                                recver,
                                password);

                    }
                }).setNeutralButton(R.string.common_cancel, null).create();
        // Done on show, because the message TextView can only be looked up once the dialog's view
        // exists.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((TextView)((Dialog)dialog).findViewById(android.R.id.message))
                        .setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
        return dialog;
    }

    /**
     * Dialog id 2: OK starts recording and ticks the checkbox right away instead of waiting for
     * the next status callback.
     */
    private Dialog createStartDialog() {
        Dialog dialog = new AlertDialog.Builder(SendLogActivity.this)
                .setMessage(R.string.com0613_start_check_dlg)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logRecorder.startRecording();
                        startCheckBox.setChecked(true);
                    }
                }).setNeutralButton(R.string.common_cancel, null).create();
        return dialog;
    }

    /**
     * Falls back to the string resource defId when the key is absent, and passes whichever value
     * was chosen through decryptValue, so the saved value and the default go through the same
     * decoding.
     */
    private String getMailPassword(String key, int defId) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String Password = pref.getString(key, getString(defId));
        return ImsSettingsUtils.decryptValue(Password);
    }

    @Override
    public void onStatusChanged(boolean ready) {
        Logger.debug("SendLogActivity", "onRefresh: ready=[" + ready + "]");
        if (ready) {
            if (logRecorder.isRecording() || logRecorder.canSend()) {
                startButton.setEnabled(true);
            } else {
                startButton.setEnabled(false);
            }
            startCheckBox.setChecked(logRecorder.isRecording());
            if (logRecorder.canClear()) {
                clearButton.setEnabled(!logRecorder.isRecording());
            } else {
                clearButton.setEnabled(false);
            }
            if (logRecorder.canSend()) {
                sendButton.setEnabled(true);
            } else {
                sendButton.setEnabled(false);
            }

        } else {
            Logger.warn("SendLogActivity", "logcat recorder is not ready");
            startButton.setEnabled(false);
            clearButton.setEnabled(false);
            sendButton.setEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("SendLogActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com0613);
        logRecorder = new LogPrefs(this);
        logRecorder.setStatusListener(this);
        logRecorder.setActive(true);

        startCheckBox = (CheckBox)findViewById(R.id.com0613_check_log_start);
        startButton = (Button)findViewById(R.id.com0613_btn_log_start);
        clearButton = (Button)findViewById(R.id.com0613_btn_log_clear);
        sendButton = (Button)findViewById(R.id.com0613_btn_log_send);

        // Starts with all three buttons disabled until LogPrefs reports that it is ready.
        onStatusChanged(false);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping needs no confirmation; starting goes through dialog 2.
                if (logRecorder.isRecording()) {
                    logRecorder.stopRecording();
                } else {
                    CommonDialogFragment.showFromActivity(SendLogActivity.this,
                            2, null);
                }
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonDialogFragment.showFromActivity(SendLogActivity.this,
                        1, null);
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonDialogFragment.showFromActivity(SendLogActivity.this,
                        3, null);
            }
        });

        // Registered as not exported, so other apps cannot deliver this action to finishReceiver.
        this.registerReceiver(finishReceiver,
            new IntentFilter(LogEnableReceiver.ACTION_ENABLE_TIMEOUT), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        Logger.debug("SendLogActivity", "onDestroy");
        // The receiver is unregistered and the recorder deactivated and released before the
        // superclass teardown runs.
        if(logRecorder != null){
            unregisterReceiver(finishReceiver);
            logRecorder.setActive(false);
            logRecorder.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.debug("SendLogActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.debug("SendLogActivity", "onResume");
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, CommonDialogFragment dialog) {
        Dialog ret;
        switch (id) {
            case 1:
                ret = createClearDialog();
                break;

            case 2:
                ret = createStartDialog();
                break;

            case 3:
                ret = createSendDialog();
                break;

            default:
                ret = super.onCreateDialog(id, args, dialog);
                break;
        }
        return ret;
    }
}
