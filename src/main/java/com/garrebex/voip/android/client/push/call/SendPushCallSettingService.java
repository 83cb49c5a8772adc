/*
 * Runs one push-call setting update in the background, chosen by the "push_call_timing" input.
 * enqueue copies an Intent's extras into WorkManager input and replaces any update queued under
 * the same name. doWork rebuilds the request bundle, marks the application session active, and
 * dispatches on the timing. Each send creates a PushCallSettingClient, posts "register" and, on
 * success, "get" one second later, then releases the client. Failures pass through
 * notifyCriticalError, which uses the onPhase and offPhase flags to decide whether the app is
 * notified at the end. The finally block clears the session flag this run set and always
 * broadcasts completion.
 */
package com.garrebex.voip.android.client.push.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.agc.SettingsUtil;
import app.analytics.VoipUtils;
import app.call.resolver.CallServiceResolver;
import app.http.BaseHttpClient.ResultCode;
import app.http.HttpException2;
import app.ims.ServiceResolver;
import app.locator.SessionCache;

import com.altaria.android.ims.call.BaseComApplication;

import events.BootEvent;

import java.util.Map;

import util.Logger;

public class SendPushCallSettingService extends Worker {
    /**
     * Static, so doWork runs one at a time across all worker instances in the process.
     */
    private static Object lock = new Object();
    /**
     * Replaced on every send and released at the end of that send.
     */
    private PushCallSettingClient client;
    /**
     * Set around the old-account off send and the new-account on send; notifyCriticalError reads
     * them to choose which failures reach the app.
     */
    private boolean onPhase, offPhase;
    /**
     * errorMessage is cleared each run and holds the text of the last failure that qualified for
     * notification. timing is the trigger name from the input.
     */
    private String errorMessage, timing;
    /**
     * Seeded from push_call_notify_if_end and set by notifyCriticalError; once true, it stays true
     * for the rest of the run.
     */
    private boolean notifyAppOnEnd = false;
    /**
     * Set only for CALL_ENDED on dual SIM and cleared after every send, so it affects just the
     * next send.
     */
    private boolean skipSecondRequest = false;
    /**
     * Rebuilt from the input at the start of each run and shared with every client created in that
     * run.
     */
    private Bundle requestBundle;
    /**
     * Both resolvers are fetched once, when the worker is created. pushSettings is dereferenced
     * for CALL_ENDED, and pushCallManager in resetPushSettings.
     */
    private CallServiceResolver pushSettings = (CallServiceResolver) SessionCache.getEntry(2);
    private ServiceResolver pushCallManager = (ServiceResolver) SessionCache
            .getEntry(1);

    public SendPushCallSettingService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Copies only String and Boolean values; entries of any other Data type are dropped.
     */
    private static Bundle dataToBundle(Data data) {
        Bundle extras = new Bundle();
        if (data != null) {
            for (Map.Entry<String, Object> entry : data.getKeyValueMap().entrySet()) {
                if (entry.getValue() instanceof String) {
                    extras.putString(entry.getKey(), (String) entry.getValue());
                } else if (entry.getValue() instanceof Boolean) {
                    extras.putBoolean(entry.getKey(), (Boolean) entry.getValue());
                }
            }
        }
        return extras;
    }

    private boolean sendSetting(boolean onOff, String encodedSIPInfo, String uuid, String fqdn) {
        return sendPushCallSetting(onOff, encodedSIPInfo, uuid, fqdn, false);
    }

    /**
     * Returns the result of the last request made: the get result when get runs, otherwise the
     * register result. For example, register succeeds and get fails gives false; register succeeds
     * with skipSecondRequest set gives true without any get.
     */
    private boolean sendPushCallSetting(boolean onOff, String encodedSIPInfo, String uuid, String fqdn,
                                        boolean reset) {
        String json_pushflag;
        boolean result;

        if (onOff) {
            json_pushflag = "on";
        } else {
            json_pushflag = "off";
        }

        Logger.debug("SendPushCallSettingService", "doSendPushCallSetting: onOff=" + json_pushflag);

        // A fresh client per send. Its buildJsonBody may write pushflag into the shared
        // requestBundle.
        client = new PushCallSettingClient(getApplicationContext(), requestBundle, json_pushflag,
                encodedSIPInfo, uuid, fqdn);
        result = sendRegisterPushCallSetting(json_pushflag);
        if (result && !skipSecondRequest) {
            // reset is true only on the boot paths, where the session hook runs between register
            // and get.
            if (reset)
                resetSession();
            try {
                // An interrupt during the one-second gap is only logged, and the get request still
                // runs.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Logger.warnException("SendPushCallSettingService",
                        "Failed to sleep 1 secoud between register request and get request.", e);
            }
            result = sendGetPushCallSetting(json_pushflag);
        }
        // Cleared whether or not get was skipped, so a later send in the same run is unaffected.
        skipSecondRequest = false;
        client.release();
        return result;
    }

    /**
     * Callers pass their failure flag, so true yields "failed".
     */
    private String resultText(boolean result) {
        return result ? "failed" : "success";
    }

    /**
     * Each extra is stored as a String when Bundle.getString returns one. Otherwise it is stored
     * as the Boolean from getBoolean, which is false for any non-boolean value; for example, an
     * int extra of 5 arrives as false.
     */
    private static Data intentToData(Intent intent) {
        Data.Builder db = new Data.Builder();

        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : intent.getExtras().keySet()) {
                    String value = extras.getString(key);
                    if (value != null) {
                        db.putString(key, value);
                    } else {
                        db.putBoolean(key, extras.getBoolean(key));
                    }
                }
            }
        }

        return db.build();
    }


    private void notifyCriticalError(HttpException2 e) {
        Logger.debug("SendPushCallSettingService", "notifyCriticalError e: " + e);
        // Evaluates as !offPhase && ((retryable PushCallException) || onPhase). Failures during an
        // off phase are never notified, failures during an on phase always are, and elsewhere only
        // retryable PushCallExceptions are. Each match overwrites errorMessage.
        if (!offPhase && (e instanceof PushCallException && ((PushCallException) e).retryable || onPhase)) {
            errorMessage = PushCallHelper.getErrorMessage(getApplicationContext(), e);
            notifyAppOnEnd = true;
        }
    }

    /**
     * Called between register and get only when sendPushCallSetting is asked to reset.
     */
    private void resetSession() {
        ((BaseComApplication) getApplicationContext()).onEventHook();
    }

    /**
     * REPLACE cancels any pending or running work under the same unique name before queueing this
     * request, so only the newest enqueue runs.
     */
    public static void enqueue(Context context, Intent intent) {
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(SendPushCallSettingService.class)
                        .setInputData(intentToData(intent)).addTag("SendPushCallSettingService")
                        .build();
        workManager.enqueueUniqueWork("SendPushCallSettingService",
                ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * Used only after the new-account on send fails. It turns the local push-call flag off, starts
     * the resolver's start intent as a foreground service, and saves a timestamp.
     */
    private void resetPushSettings() {
        PushCallHelper.setPushCallEnabled(getApplicationContext(), false);
        pushCallManager.startForegroundServiceCompat(getApplicationContext(),
                pushCallManager.createStartIntentAuto(getApplicationContext()));
        VoipUtils.saveBeagleTimestampFor(getApplicationContext());
    }

    /**
     * A reply is judged by checkPushCallResponse against the flag and the method name. Any
     * HttpException2 is logged with its reason, HTTP code and message, passed to
     * notifyCriticalError, and becomes false.
     */
    private boolean sendGetPushCallSetting(String json_pushflag) {
        Logger.info("SendPushCallSettingService", "sendGetPushCallSetting: " + json_pushflag);
        try {
            PushCallSettingClient.PushCallResponse pushCallResponse = (PushCallSettingClient.PushCallResponse) client.sendMethod("get");
            return PushCallHelper.checkPushCallResponse(getApplicationContext(), pushCallResponse, json_pushflag,
                    "get");
        } catch (HttpException2 e) {
            ResultCode resultCode = e.getReason();
            int httpResponseCode = e.getStatusCode();

            String message = PushCallHelper.getErrorMessage(getApplicationContext(), e);

            Logger.warn("SendPushCallSettingService",
                    "Failed to send get push call setting. " + "reason=[" + resultCode + "]"
                            + "  " + "HTTP status code=[" + httpResponseCode + "] " + "message: " + message);
            notifyCriticalError(e);
            return false;
        }
    }

    /**
     * Works like sendGetPushCallSetting but with method "register"; sendPushCallSetting always
     * sends this first.
     */
    private boolean sendRegisterPushCallSetting(String json_pushflag) {
        Logger.info("SendPushCallSettingService", "sendRegisterPushCallSetting: " + json_pushflag);
        try {
            PushCallSettingClient.PushCallResponse pushCallResponse = (PushCallSettingClient.PushCallResponse) client.sendMethod("register");
            return PushCallHelper.checkPushCallResponse(getApplicationContext(), pushCallResponse, json_pushflag,
                    "register");
        } catch (HttpException2 e) {
            ResultCode resultCode = e.getReason();
            int httpResponseCode = e.getStatusCode();
            String message = PushCallHelper.getErrorMessage(getApplicationContext(), e);

            Logger.warn("SendPushCallSettingService",
                    "Failed to send register push call setting. " + "reason=[" + resultCode + "]"
                            + "  " + "HTTP status code=[" + httpResponseCode + "] " + "message: " + message);

            notifyCriticalError(e);
            return false;
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // The lock covers the whole run, including the finally block.
        synchronized (lock) {
            boolean sessionStarted = false;
            try {
                Data input = getInputData();
                timing = input.getString("push_call_timing");
                Logger.info("SendPushCallSettingService", "timing: " + timing);

                requestBundle = dataToBundle(input);
                errorMessage = null;

                String encodedSIPInfo = null;
                String uuid = null;
                String fqdn = null;

                boolean pushCallEnabled = PushCallHelper.isPushCallEnabled(getApplicationContext());

                // Another update holds the session flag, so this run returns without sending.
                // sessionStarted stays false, so the finally block leaves that flag alone but
                // still broadcasts completion.
                if (BaseComApplication.isSessionActive()) {
                    Logger.warn("SendPushCallSettingService", "Abort send push call setting: Now sending.");
                    return Result.success();
                }
                // Without a server address no URI can be built, so nothing is sent.
                if (TextUtils.isEmpty(PushCallHelper.getPushServerUrl(getApplicationContext()))) {
                    Logger.warn("SendPushCallSettingService",
                            "Abort send push call setting: Server addres is null.");
                    return Result.success();
                }

                BaseComApplication.setSessionActive(true);
                sessionStarted = true;

                notifyAppOnEnd = input.getBoolean("push_call_notify_if_end", false);
                // For an account change, nothing is sent unless account_changed is set or any of
                // lastTelno, lastSIPID, lastSIPPW or lastFqdn differs from the current value.
                // Otherwise the old account is switched off and the new one on, each only when all
                // four of its values are non-empty.
                if (BootEvent.ACOUNT_CHANGED.name().equals(timing)) {

                    // account changed processing
                    boolean accountChanged = input.getBoolean("account_changed", false);
                    String lastSIPID = input.getString("last_sipid");
                    String lastSIPPW = input.getString("last_sippw");
                    String lastTelno = input.getString("last_telnum");
                    String lastFqdn = input.getString("fqdn");

                    String currentSIPID = SettingsUtil.getFrameworkStringSetting(getApplicationContext());
                    String currentSIPPW = SettingsUtil.getBeagleStringSetting(getApplicationContext());
                    String currentTelno = SettingsUtil.getStringSettingForDefaultKey(getApplicationContext());
                    String currentFqdn = PushCallHelper.getFcpFqdn(getApplicationContext());

                    if (!accountChanged && currentTelno.equals(lastTelno)
                            && currentSIPID.equals(lastSIPID) && currentSIPPW.equals(lastSIPPW)
                            && currentFqdn.equals(lastFqdn)) {
                        Logger.debug("SendPushCallSettingService", "Abort to send push call setting on : " + timing
                                + " : account is not changed.");
                    } else {
                        Logger.info("SendPushCallSettingService", "Send push call setting on : " + timing
                                + " : account is changed.");

                        // push call off with old account
                        if (TextUtils.isEmpty(lastSIPID) || TextUtils.isEmpty(lastSIPPW)
                                || TextUtils.isEmpty(lastTelno) || TextUtils.isEmpty(lastFqdn)) {
                            Logger.warn("SendPushCallSettingService",
                                    "Abort send push call setting with old SIP-Info off : " + timing
                                            + " reason: account is not completed.");
                        } else {
                            // For example, lastSIPID A, lastSIPPW B and lastTelno C give "A,B,C"
                            // before encryptInfo.
                            encodedSIPInfo = lastSIPID + ',' + lastSIPPW + ',' + lastTelno;
                            encodedSIPInfo = PushCallHelper.encryptInfo(getApplicationContext(), encodedSIPInfo);
                            // offPhase around this send keeps its failures from being notified.
                            offPhase = true;
                            // Passing uuid as null makes the client fall back to
                            // PushCallHelper.getFrameworkSetting.
                            boolean failed = !sendSetting(false, encodedSIPInfo, null, lastFqdn);
                            offPhase = false;
                            Logger.info("SendPushCallSettingService",
                                    "Status of push call setting IF (OFF) with old SIP-Info: " + resultText(failed));
                        }
                        // push call on with new account
                        if (TextUtils.isEmpty(currentSIPID) || TextUtils.isEmpty(currentSIPPW)
                                || TextUtils.isEmpty(currentTelno) || TextUtils.isEmpty(currentFqdn)) {
                            Logger.warn("SendPushCallSettingService",
                                    "Abort send push call setting with new SIP-Info on : " + timing
                                            + " reason: account is not completed.");
                        } else {
                            onPhase = true;
                            encodedSIPInfo = currentSIPID + ',' + currentSIPPW + ',' + currentTelno;
                            boolean failed = !sendSetting(true,
                                    PushCallHelper.encryptInfo(getApplicationContext(), encodedSIPInfo), null, currentFqdn);
                            onPhase = false;
                            Logger.info("SendPushCallSettingService",
                                    "Status of push call setting IF (ON) with new SIP-Info: " + resultText(failed));

                            // When the on send fails, the new account has no push registration, so
                            // the local setting is turned off.
                            if (failed)
                                resetPushSettings();
                        }
                    }

                } else if (BootEvent.CANCEL_CONTRACT_COMPLETE.name().equals(timing)) {
                    // cancel contract processing

                    Logger.debug("SendPushCallSettingService", "now push call enabled: " + pushCallEnabled);

                    // push call off
                    encodedSIPInfo = input.getString("sip_info");
                    uuid = input.getString("uuid");
                    fqdn = input.getString("fqdn");
                    // Contract cancellation sends only off, using sip_info, uuid and fqdn from the
                    // input; each must be non-empty.
                    if (TextUtils.isEmpty(encodedSIPInfo)) {
                        Logger.warn("SendPushCallSettingService", "Abort send push call setting: SIP-Info is empty.");
                    } else if (TextUtils.isEmpty(uuid)) {
                        Logger.warn("SendPushCallSettingService", "Abort send push call setting: uuid is empty.");
                    } else if (TextUtils.isEmpty(fqdn)) {
                        Logger.warn("SendPushCallSettingService", "Abort send push call setting: fqdn is empty.");
                    } else {
                        encodedSIPInfo = PushCallHelper.encryptInfo(getApplicationContext(), encodedSIPInfo);
                        sendSetting(false, encodedSIPInfo, uuid, fqdn);
                    }
                } else if (BootEvent.ON_BOOT.name().equals(timing)
                        || BootEvent.APPLICATION_UPDATE.name().equals(timing)
                        || BootEvent.ON_BOOT_FETCH.name().equals(timing)) {
                    encodedSIPInfo = PushCallHelper.getSipInfo(getApplicationContext());
                    if (TextUtils.isEmpty(encodedSIPInfo)) {
                        Logger.warn("SendPushCallSettingService", "Abort send push call setting: SIP-Info is empty");
                    } else if (!BaseComApplication.isServiceReady() || BootEvent.ON_BOOT_FETCH.name().equals(timing)) {
                        // uuid and fqdn are null here, so the client uses PushCallHelper's values;
                        // reset runs the session hook before get.
                        sendPushCallSetting(pushCallEnabled, PushCallHelper.encryptInfo(getApplicationContext(), encodedSIPInfo), null, null, true);
                        BaseComApplication.setServiceReady(true);
                    } else {
                        Logger.warn("SendPushCallSettingService",
                                "Abort send push call setting: Already sent on startup.");
                    }
                } else if (BootEvent.CALL_ENDED.name().equals(timing)) {
                    encodedSIPInfo = PushCallHelper.getSipInfo(getApplicationContext());
                    if (TextUtils.isEmpty(encodedSIPInfo)) {
                        Logger.warn("SendPushCallSettingService", "Abort send push call setting: SIP-Info is empty");
                    } else {
                        // On dual SIM only register is sent; otherwise register is followed by
                        // get. CALL_ENDED always sends on, whatever pushCallEnabled says.
                        skipSecondRequest = pushSettings.isDualSim();
                        sendSetting(true, PushCallHelper.encryptInfo(getApplicationContext(), encodedSIPInfo), null, null);
                    }
                } else if (BootEvent.REGISTRATION_ID_CHANGED.name().equals(timing)
                        || BootEvent.ON_DAY_AFTER_BOOT.name().equals(timing)) {
                    encodedSIPInfo = PushCallHelper.getSipInfo(getApplicationContext());
                    if (TextUtils.isEmpty(encodedSIPInfo)) {
                        Logger.warn("SendPushCallSettingService", "Abort send push call setting: SIP-Info is empty");
                    } else {
                        // Re-sends the current enabled state; for example, off when push call is
                        // disabled.
                        sendSetting(pushCallEnabled, PushCallHelper.encryptInfo(getApplicationContext(), encodedSIPInfo), null, null);
                    }
                } else if (BootEvent.SIP_ADDRESS_CHANGED.name().equals(timing)) {
                    // Runs only while push call is enabled. The new fqdn comes from the input and
                    // must be non-empty.
                    if (pushCallEnabled) {
                        encodedSIPInfo = PushCallHelper.getSipInfo(getApplicationContext());
                        fqdn = input.getString("fqdn");
                        if (TextUtils.isEmpty(encodedSIPInfo)) {
                            Logger.warn("SendPushCallSettingService", "Abort send push call setting: SIP-Info is empty");
                        } else if (TextUtils.isEmpty(fqdn)) {
                            Logger.warn("SendPushCallSettingService", "Abort send push call setting: fqdn is empty");
                        } else {
                            // push call on
                            sendSetting(true, PushCallHelper.encryptInfo(getApplicationContext(), encodedSIPInfo), null, fqdn);
                        }
                    }
                } else if (BootEvent.MIGRATE_FROM_IPHONE.name().equals(timing)) {
                    // Migration uses the same previous account for both steps, off and then on,
                    // with one value from encryptSipInfo. Unlike an account change, a failed on
                    // send is only logged.
                    String lastSIPID = input.getString("last_sipid");
                    String lastSIPPW = input.getString("last_sippw");
                    String lastTelno = input.getString("last_telnum");
                    String lastFqdn = input.getString("fqdn");
                    Logger.info("SendPushCallSettingService", "Send push call setting on : " + timing);

                    if (TextUtils.isEmpty(lastSIPID) || TextUtils.isEmpty(lastSIPPW)
                            || TextUtils.isEmpty(lastTelno) || TextUtils.isEmpty(lastFqdn)) {
                        Logger.warn("SendPushCallSettingService",
                                "Abort send push call setting. Account is not completed.");
                    } else {
                        encodedSIPInfo = PushCallHelper.encryptSipInfo(getApplicationContext(), lastSIPID, lastSIPPW, lastTelno);
                        // push call off
                        offPhase = true;
                        boolean failed = !sendSetting(false, encodedSIPInfo, null, lastFqdn);
                        offPhase = false;
                        Logger.info("SendPushCallSettingService",
                                "Status of push call setting IF (OFF) with old SIP-Info: " + resultText(failed));

                        onPhase = true;
                        failed = !sendSetting(true, encodedSIPInfo, null, lastFqdn);
                        onPhase = false;
                        Logger.info("SendPushCallSettingService",
                                "Status of push call setting IF (ON) with new SIP-Info: " + resultText(failed));
                    }
                }

                // This also runs for unknown timings. In that case the input flag decides, and
                // errorMessage is null when no failure was recorded.
                if (notifyAppOnEnd) {
                    ((BaseComApplication) getApplicationContext()).notifyPushCallEnd(timing, errorMessage);
                }
            } finally {
                // Cleared only if this run set the flag, so an early return does not release
                // another update's flag.
                if (sessionStarted) {
                    BaseComApplication.setSessionActive(false);
                }
                // Sent on every path, including the early returns.
                PushCallHelper.sendSettingsCompletedBroadcast(getApplicationContext());
            }
        }
        // Always returns success, so WorkManager never retries. Failures surface only through logs
        // and the end notification.
        return Result.success();
    }
}
