/*
 * Helper methods for the push-call feature: they store the SIP account, post work to
 * SendPushCallSettingService, interpret the push-call server's replies, and act on incoming push
 * messages. Account values are copied into "_push_call" preferences by prepareCall or
 * storeAccount, then read and cleared by createAccountIntent when completeCall or startPushCall
 * sends them. Every send goes through sendIntentWithLock, which holds a wake lock until
 * sendSettingsCompletedBroadcast fires the completion action. handlePushCall turns a Firebase data
 * message into a call-log row, a short wake lock and a foreground start of the IMS service, and
 * the error-message methods turn HttpException2 failures into user-facing strings.
 */
package com.garrebex.voip.android.client.push.call;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;


import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.client.TurnScreenOnActivity;
import com.altaria.android.ims.call.provider.CallLog2;
import com.altaria.android.ims.call.provider.CallLogStore;
import com.altaria.android.ims.call.provider.CallRecordWriter;

import app.voip.settings.VoipConfig;
import app.analytics.FaEventLogger;
import app.analytics.VoipUtils;
import app.boot.PushRegistration;
import app.agc.PrefsStore;
import app.agc.SettingsUtil;
import app.call.resolver.CallServiceResolver;
import app.ims.ServiceResolver;
import app.locator.SessionCache;
import app.http.BaseHttpClient;
import app.http.HttpException2;
import recovery.ServiceRecovery;
import util.Logger;
import util.SecureSettingsUtils;
import util.TelephonyUtils;
import util.WakeLockManager;
import util.SdkCompat;
import events.BootEvent;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

public class PushCallHelper {

    /**
     * Mutable static switch read only by getPushServerUrl: when true and no server setting exists,
     * the URL is built from getFcpFqdn instead of the resource default.
     */
    public static boolean autoDiscoverServer = false;

    private final static String TAG = "PushCallUtils";
    /**
     * Reads the four values written by storeAccount from the "_push_call" preference file, each
     * with an empty-string default.
     */
    public static boolean hasStoredAccount(Context context) {
        String sipId = PrefsStore.readPreference(context, "last_sipid", "", "_push_call");
        String sipPw = PrefsStore.readPreference(context, "last_sippw", "", "_push_call");
        String telNum = PrefsStore.readPreference(context, "last_telnum", "", "_push_call");
        String fcpFqdn = PrefsStore.readPreference(context, "fqdn", "", "_push_call");

        // True when at least one of the four values is non-empty, because the negation is applied
        // to an all-empty test; a stored telephone number alone with the other three empty still
        // gives true.
        boolean result = !(TextUtils.isEmpty(sipId) && TextUtils.isEmpty(sipPw) && TextUtils.isEmpty(telNum) && TextUtils.isEmpty(fcpFqdn));
        Logger.debug(TAG, "hasStoredAccount, result=[" + result +"]");
        return result;
    }

    /**
     * Returns a string setting from the "framework" store; cancelPushCall sends this value as the
     * "uuid" extra.
     */
    public static String getFrameworkSetting(Context context){
        return SettingsUtil.getStringSetting(context, "framework", 0x00030005);
    }

    /**
     * Blanks all four stored account values instead of removing them, so hasStoredAccount returns
     * false afterwards; createAccountIntent calls this right after reading them.
     */
    public static void clearStoredAccount(Context context) {
        Logger.debug(TAG, "clearStoredAccount");
        PrefsStore.writePreference(context, "last_sipid", "", "_push_call");
        PrefsStore.writePreference(context, "last_sippw", "", "_push_call");
        PrefsStore.writePreference(context, "last_telnum", "", "_push_call");
        PrefsStore.writePreference(context, "fqdn", "", "_push_call");
    }

    /**
     * The fallback comes from a string resource, and Boolean.parseBoolean yields true only for
     * "true" in any letter case, so any other resource text makes the default false.
     */
    public static boolean isCheckCertEnabled(Context context) {
        String dfltValStr = context.getString(ImsTypeHolder.StringIds.pushCallCheckCertDefault());
        boolean defaultValue = Boolean.parseBoolean(dfltValStr);

        return SettingsUtil.getDefaultBooleanSettingOrDefault(context, VoipConfig.B_PUSH_CALL_SETTING_CHECK_CERT, defaultValue);
    }

    /**
     * Same resource-default pattern as isCheckCertEnabled, applied to the secure-connection
     * setting.
     */
    public static boolean isSecureDefault(Context context) {
        String dfltValStr = context.getString(ImsTypeHolder.StringIds.pushCallIsSecureDefault());
        boolean defaultValue = Boolean.parseBoolean(dfltValStr);

        return SettingsUtil.getDefaultBooleanSettingOrDefault(context, VoipConfig.B_PUSH_CALL_SETTING_IS_SECURE, defaultValue);
    }

    /**
     * Defaults to false when the flag has never been written by setPushCallConfirmDone.
     */
    public static boolean isConfirmDone(Context context) {
        return PrefsStore.readPreference(context, "is_push_call_confirm_done", Boolean.FALSE, "_push_call");
    }

    public static void setPushCallConfirmDone(Context context, boolean isDone) {
        PrefsStore.writePreference(context, "is_push_call_confirm_done", isDone, "_push_call");
    }

    /**
     * Check push call setting is enabled
     * @return true if push call setting is enabled
     */
    public static boolean isPushCallEnabled(Context context) {
        // Reads the same "framework" key that setPushCallEnabled writes, falling back to a boolean
        // parsed from a string resource when the key is unset.
        return SettingsUtil.getBooleanSettingOrDefault(context, "framework", 0x0002001A, Boolean.parseBoolean(context.getString(ImsTypeHolder.StringIds.pushCallEnabledDefault())));
    }

    /**
     * Sends the stored account once when push call is enabled; because createAccountIntent clears
     * the preferences, a second call sends empty strings unless storeAccount runs again in
     * between.
     */
    public static void completeCall(Context context) {
        if (isPushCallEnabled(context)) {
            Intent intent = createAccountChangedIntent(context);
            sendIntent(context, intent);
        }
    }

    /**
     * send account-changed event
     */
    public static void startPushCall(Context context) {
        // Same as completeCall but adds "account_changed"=true, so the receiving service can tell
        // a deliberate account change from a completed call.
        if (isPushCallEnabled(context))
            sendIntent(context, createAccountChangedIntent(context).putExtra("account_changed", true));
    }

    /**
     * send cancel-contract event
     */
    public static void cancelPushCall(Context context) {
        // Unlike the account intents, this one reads live settings, not the stored copy, and
        // leaves the stored preferences untouched; "sip_info" may be null when getSipInfo finds a
        // missing field.
        if (isPushCallEnabled(context)) {
            Intent i = createTimingIntent(context, BootEvent.CANCEL_CONTRACT_COMPLETE.name())
                    .putExtra("sip_info", getSipInfo(context))
                    .putExtra("uuid", getFrameworkSetting(context))
                    .putExtra("fqdn", getFcpFqdn(context));
            sendIntent(context, i);
        }
    }

    private static Intent createAccountChangedIntent(Context context){
        return createAccountIntent(context, BootEvent.ACOUNT_CHANGED.name());
    }
    /**
     * Copies the current account settings into the push-call preferences so that a later
     * completeCall or startPushCall can still send them after the live settings change; does
     * nothing when push call is disabled.
     */
    public static void prepareCall(Context context){
        if (isPushCallEnabled(context)) {
            String imsSipId = SettingsUtil.getFrameworkStringSetting(context);
            String imsSipPw = SettingsUtil.getBeagleStringSetting(context);
            String imsTelNo= SettingsUtil.getStringSettingForDefaultKey(context);
            storeAccount(context, imsSipId, imsSipPw, imsTelNo);
        }
    }

    /**
     * Null arguments, and a null from getFcpFqdn, are stored as "", so readers never see null and
     * only check for emptiness.
     */
    public static void storeAccount(Context context, String imsSipId, String imsSipPw, String telNo){
        String fcpFqdn = getFcpFqdn(context);

        if (imsSipId == null) {
            imsSipId = "";
        }
        if (imsSipPw == null) {
            imsSipPw = "";
        }
        if (telNo == null) {
            telNo = "";
        }
        if (fcpFqdn == null) {
            fcpFqdn = "";
        }
        Logger.debug(TAG, "store SipId: \"" + imsSipId + "\" TelNo: \"" + telNo + "\" fcpFqdn:" + fcpFqdn + "\"");
        PrefsStore.writePreference(context, "last_sipid", imsSipId, "_push_call");
        PrefsStore.writePreference(context, "last_sippw", imsSipPw, "_push_call");
        PrefsStore.writePreference(context, "last_telnum", telNo, "_push_call");
        PrefsStore.writePreference(context, "fqdn", fcpFqdn, "_push_call");
    }

    /**
     * Builds the intent from the stored copy and then clears it, so each stored account is sent at
     * most once.
     */
    private static Intent createAccountIntent(Context context, String timing) {
        String imsSipId = PrefsStore.readPreference(context, "last_sipid", "", "_push_call");
        String imsSipPw = PrefsStore.readPreference(context, "last_sippw", "", "_push_call");
        String telNo = PrefsStore.readPreference(context, "last_telnum", "", "_push_call");
        String fcpFqdn = PrefsStore.readPreference(context, "fqdn", "", "_push_call");
        clearStoredAccount(context);
        return createTimingIntent(context, timing)
                .putExtra("last_sipid", imsSipId)
                .putExtra("last_sippw", imsSipPw)
                .putExtra("last_telnum", telNo)
                .putExtra("fqdn", fcpFqdn);
    }

    /**
     * The intent has no action or component; it only carries the "push_call_timing" extra, which
     * the service uses to tell events apart, and the context argument is not used.
     */
    private static Intent createTimingIntent(Context context, String timing) {
        return new Intent().putExtra("push_call_timing", timing);
    }
    /**
     * Hands the intent to SendPushCallSettingService.enqueue; the log text mentions a foreground
     * start, but only the enqueue call is made here.
     */
    private static void startSendService(Context context, Intent intent) {

        Logger.debug(TAG, "startForegroundServiceCompat: APILevel=[" + Build.VERSION.SDK_INT + "]");
        SendPushCallSettingService.enqueue(context, intent);
    }

    /**
     * Entry point for a bare timing event with no account extras; the intent is created inside
     * sendIntentWithLock from the timing string.
     */
    public static void startSendPushCallSettingService(Context context, String timing) {
        sendIntentWithLock(context, null, timing);
    }


    /**
     * send intent with wake lock
     */
    public static void sendIntent(Context context, Intent intent) {
        sendIntentWithLock(context, intent, null);
    }

    /**
     * Synchronized so that the isHeld check, the lock acquisition and the receiver registration
     * run as one step; without it, two concurrent callers could each register a receiver for a
     * single lock.
     */
    private static synchronized void sendIntentWithLock(Context context, Intent intent, String timing) {

        // Only the first send while the lock is free acquires it and registers a receiver; later
        // sends made before completion reuse the same lock, and one completion broadcast releases
        // it.
        if (!WakeLockManager.createInstance(context.getApplicationContext()).isHeld("send_push_call_setting_lock", 0)) {
            WakeLockManager.createInstance(context.getApplicationContext()).acquireLimited("send_push_call_setting_lock", 0, 1);
            // Releases the wake lock once the setting interface reports completion
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    WakeLockManager.getInstance().release("send_push_call_setting_lock", 0);
                    try {
                        context.unregisterReceiver(this);
                    } catch (Exception e) {
                        Logger.warn(TAG, "unregisterReceiver already done: " + e);
                    }
                    Logger.verbose(TAG, "release wakeLock. sReceiver: " + hashCode() + " context: " + context);
                }
            };
            // Registered on the application context and not exported, so only a broadcast from
            // inside the app, such as sendSettingsCompletedBroadcast, can release the lock; the
            // receiver unregisters itself after the first broadcast.
            context.getApplicationContext().registerReceiver(receiver,
                    new IntentFilter("action_push_call_setting_interface_completed"),
                    Context.RECEIVER_NOT_EXPORTED
            );
            Logger.verbose(TAG, "acquire wakeLock. sReceiver: " + receiver.hashCode() + " context: " + context.getApplicationContext());

        }

        // With a null intent, the intent is built from the timing string; otherwise the timing is
        // read back from the intent's extra, only so it can be logged.
        if (intent == null) {
            intent = createTimingIntent(context, timing);
        } else {
            timing = intent.getStringExtra("push_call_timing");
        }
        startSendService(context, intent);
        Logger.info(TAG, "startSendPushCallSettingService timing: " + timing);

    }

    /**
     * Fires the action that the receiver in sendIntentWithLock waits for; it must be sent after
     * each send finishes or the wake lock stays held until its own limit. setPackage keeps the
     * broadcast inside this app.
     */
    public static void sendSettingsCompletedBroadcast(Context context) {
        Intent intent = new Intent("action_push_call_setting_interface_completed");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Writes the enabled flag read by isPushCallEnabled, records it as an analytics user property,
     * and reschedules the recovery alarm so it reflects the new state.
     */
    public static void setPushCallEnabled(Context context, boolean enabled) {
        Logger.debug(TAG, "update push call settings : " + enabled);
        SettingsUtil.setBooleanSetting(context, "framework", 0x0002001A, enabled);
        FaEventLogger.setUserPropIncomingCall(context, enabled);
        ServiceRecovery.scheduleAlarm(context);
    }

    /**
     * Encrypts with AES in CBC mode with PKCS5 padding; the key and IV are string resources first
     * passed through SecureSettingsUtils.encrypt, and the result comes from
     * SettingsUtil.encryptString.
     */
    public static String encryptInfo(Context context, String info) {
        String instanceId = SettingsUtil.encryptString(
            SecureSettingsUtils.encrypt(context.getString(ImsTypeHolder.StringIds.pushCallCipherKey())),
            SecureSettingsUtils.encrypt(context.getString(ImsTypeHolder.StringIds.pushCallCipherIv())),
            "AES/CBC/PKCS5Padding",
            info
        );
        return instanceId;
    }

    /**
     * Joins the three values with commas, in the same layout getSipInfo produces, and encrypts the
     * joined string.
     */
    public static String encryptSipInfo(Context context, String imsSipId, String imsSipPw, String telNo) {
        return encryptInfo(context, imsSipId + "," + imsSipPw + "," + telNo);
    }

    public static String getSipId(Context context){
        String imsSipId = SecureSettingsUtils.encrypt(context.getString(ImsTypeHolder.StringIds.pushCallSipId()));
        return imsSipId;
    }

    /**
     * Returns "id,password,telNo" only when all three settings are non-empty, and null otherwise,
     * so callers never get a partial triple.
     */
    public static String getSipInfo(Context context) {
        String imsSipId = SettingsUtil.getFrameworkStringSetting(context);
        String imsSipPw = SettingsUtil.getBeagleStringSetting(context);
        String telNo = SettingsUtil.getDefaultStringSetting(context, VoipConfig.S_TELNO);
        if (TextUtils.isEmpty(imsSipId) || TextUtils.isEmpty(imsSipPw) || TextUtils.isEmpty(telNo)) {
            return null;
        } else {
            return imsSipId + "," + imsSipPw + "," + telNo;
        }
    }

    /**
     * Constant 30 whatever the context; the unit depends on the caller that uses it.
     */
    public static int getRequestTimeout(Context context) {
        return 30;
    }

    public static String getPushCallServerSetting(Context context) {
        return SettingsUtil.getDefaultStringSetting(context, VoipConfig.S_PUSH_CALL_SETTING_SERVER);
    }

    /**
     * Lookup order: stored server setting first; if empty, then either an auto-discovered URL or
     * the resource default. Auto-discovery appends the resource suffix to the value from
     * getFcpFqdn and saves the result, so later calls return it straight from the setting.
     */
    public static String getPushServerUrl(Context context) {
        String serverUrl = getPushCallServerSetting(context);
        if (TextUtils.isEmpty(serverUrl)) {
            // If getFcpFqdn gives an empty or null value, nothing is appended or saved, and that
            // empty or null value is returned as the URL.
            if (autoDiscoverServer) {
                serverUrl = getFcpFqdn(context);
                if (!TextUtils.isEmpty(serverUrl)) {
                    serverUrl = serverUrl + SecureSettingsUtils.encrypt(context.getString(ImsTypeHolder.StringIds.pushCallServer()));
                    // A failed save is only logged; the built URL is still returned for this call.
                    try {
                        SettingsUtil.setDefaultStringSetting(context, VoipConfig.S_PUSH_CALL_SETTING_SERVER, serverUrl);
                    } catch (Exception e) {
                        Logger.error(TAG, "failed to set push call setting server", e);
                    }
                }
            } else {
                serverUrl = SecureSettingsUtils.encrypt(context.getString(ImsTypeHolder.StringIds.pushCallServer()));
            }
        }
        return serverUrl;
    }

    /**
     * Sends the literal "nothing" when no registration id is stored or when the request turns push
     * off, so the server never receives an empty id.
     */
    public static String getRegistrationIdForRequest(Context context, String onOff) {
        String registrationId = PushRegistration.getRegistrationId(context);
        return TextUtils.isEmpty(registrationId) || "off".equals(onOff) ? "nothing" : registrationId;
    }

    /**
     * The listener is attached only when getToken returns a task, so with a null task it is never
     * called.
     */
    public static void fetchToken(OnCompleteListener<String> listener) {
        Task<String> task = FirebaseMessaging.getInstance().getToken();
        if (task != null) {
            task.addOnCompleteListener(listener);
        }
    }

    /**
     * Slash-joined as sipId/version/platform/osRelease; if getAppVersionName returns null, string
     * concatenation puts the text "null" in that position.
     */
    public static String getClientInfo(Context context) {
        return getSipId(context) +
                "/" + getAppVersionName(context) +
                "/" + getPlatformName(context) +
                "/" + getOsVersion(context);
    }

    public static String getClientKey(Context context) {
        String sipId = context.getString(ImsTypeHolder.StringIds.pushCallClientKey());
        return SecureSettingsUtils.encrypt(sipId);
    }

    public static String getPlatformName(Context context) {
        String imsSipId = context.getString(ImsTypeHolder.StringIds.pushCallPlatformName());
        return SecureSettingsUtils.encrypt(imsSipId);
    }

    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    /**
     * Null ids are treated as "" before comparing. Only on a change is the old value kept as the
     * past id and the new one stored; for example, old "A" and new "B" give past "A" and current
     * "B", while equal ids write nothing.
     */
    public static void saveToken(Context context, String fcpRegistrationId) {

        String last = PushRegistration.getRegistrationId(context);
        if (fcpRegistrationId == null) {
            fcpRegistrationId = "";
        }
        if (last == null) {
            last = "";
        }
        boolean changed = !fcpRegistrationId.equals(last);
        Logger.info(TAG, "checkRegistrationIdChanged : " + changed);
        Logger.info(TAG, "new registrationId = " + fcpRegistrationId);
        Logger.info(TAG, "old registrationId = " + last);

        if (changed) {
            PushRegistration.setPastRegistrationId(context, last);
            PushRegistration.setRegistrationId(context, fcpRegistrationId);
        }

    }

    /**
     * Returns true only when the reply confirms the expected state; every other outcome throws a
     * PushCallException carrying the HTTP status, a user message and a retry flag, so callers
     * treat a normal return as success.
     */
    public static boolean checkPushCallResponse(Context context, PushCallSettingClient.PushCallResponse resp, String onOff, String method) throws HttpException2 {
        boolean showDialog = false;
        boolean retry = false;
        String regStatus = null;
        String code = null;
        String retMethod = null;
        String message = null;

        // get response parameters
        try {
            // Values of an unexpected JSON type are skipped; for example, a "code" that is not an
            // Integer leaves code null and ends in APP_ERROR below.
            Object obj = resp.getJsonValue("regstatus");
            if (obj instanceof String) {
                regStatus = (String) obj;
            }

            obj = resp.getJsonValue("code");
            if (obj instanceof Integer) {
                code = String.valueOf((Integer) obj);
            }

            obj = resp.getJsonValue("method");
            if (obj instanceof String) {
                retMethod = (String) obj;
            }
        } catch (JSONException e) {
            throw new HttpException2(BaseHttpClient.ResultCode.APP_ERROR);
        }

        // All three fields are required; a missing one is reported the same way as unparsable
        // JSON.
        if (regStatus == null || code == null || retMethod == null) {
            throw new HttpException2(BaseHttpClient.ResultCode.APP_ERROR);
        }

        // Note: 200 OK can return success or error regstatus.
        if ("register".equals(method) && "register".equals(retMethod)) {
            // For register, only regStatus "nothing" counts as success. "proceeding" gives a
            // message with no retry, and "on", "off", "errorauth", "error" and unknown values set
            // retry to true.
            if ("200".equals(code)) {
                showDialog = "nothing".equals(regStatus);
                if (!showDialog) {
                    if ("on".equals(regStatus)) {
                        retry = true;
                        message = context.getString(ImsTypeHolder.StringIds.pushCallErrorSetting());
                    } else if ("off".equals(regStatus)) {
                        retry = true;
                        message = context.getString(ImsTypeHolder.StringIds.pushCallErrorSetting());
                    } else if ("proceeding".equals(regStatus)) {
                        message = context.getString(ImsTypeHolder.StringIds.pushCallMsgProceeding());
                    } else if ("errorauth".equals(regStatus)) {
                        retry = true;
                        message = context.getString(ImsTypeHolder.StringIds.pushCallErrorSetting());
                    } else if ("error".equals(regStatus)) {
                        retry = true;
                        message = context.getString(ImsTypeHolder.StringIds.pushCallErrorSetting());
                    } else {
                        // unexpected push call setting status
                        retry = true;
                        message = context.getString(ImsTypeHolder.StringIds.pushCallMsgErrorOther());
                    }
                }
            } else if ("500".equals(code)) {
                message = context.getString(ImsTypeHolder.StringIds.pushCallErrorServer());
            } else {
                message = context.getString(ImsTypeHolder.StringIds.pushCallErrorSetting());
            }
        } else if ("get".equals(method) && "get".equals(retMethod)) {
            // For get, success needs the server state to match the requested onOff. For example,
            // onOff "on" with regStatus "off" picks the turn-off message, leaves retry false, and
            // throws below.
            if ("200".equals(code)) {
                // A request onOff other than "on" or "off" can never match, so it always falls
                // through to the message branches.
                showDialog = ("on".equals(onOff) && "on".equals(regStatus))
                        || ("off".equals(onOff) && "off".equals(regStatus));
                if (!showDialog) {
                    if ("on".equals(regStatus)) {
                        message = context.getString(ImsTypeHolder.StringIds.pushCallMsgTurnOn());
                    } else if ("off".equals(regStatus)) {
                        message = context.getString(ImsTypeHolder.StringIds.pushCallMsgTurnOff());
                    } else if ("proceeding".equals(regStatus)) {
                        message = context.getString(ImsTypeHolder.StringIds.pushCallMsgProceeding());
                    } else if ("errorauth".equals(regStatus)) {
                        retry = true;
                        message = context.getString(ImsTypeHolder.StringIds.pushCallMsgErrorAuth());
                    } else if ("error".equals(regStatus)) {
                        retry = true;
                        message = context.getString(ImsTypeHolder.StringIds.pushCallMsgError());
                    } else if ("nothing".equals(regStatus)) {
                        retry = true;
                        message = context.getString(ImsTypeHolder.StringIds.pushCallMsgNothing());
                    } else {
                        // unexpected push call setting status
                        retry = true;
                        message = context.getString(ImsTypeHolder.StringIds.pushCallMsgErrorOther());
                    }
                }
            } else if ("500".equals(code)) {
                message = context.getString(ImsTypeHolder.StringIds.pushCallErrorServer());
            } else {
                message = context.getString(ImsTypeHolder.StringIds.pushCallErrorSetting());
            }
        } else {
            // invalid method
            message = context.getString(ImsTypeHolder.StringIds.pushCallErrorConnect());
        }

        // Reached with showDialog false in every non-success case, including codes 500 and others
        // and mismatched methods, where retry stays false.
        if (!showDialog) {
            int statusCode = resp.getStatusCode2();
            PushCallException excep = new PushCallException(BaseHttpClient.ResultCode.OK, statusCode, message, retry);
            throw excep;
        }

        return showDialog;
    }

    /**
     * Drops the message unless both "caller" and "time" are present; the call-type and identifier
     * entries are optional and may be null when stored.
     */
    public static void handlePushCall(Context context, RemoteMessage remoteMessage) {
        if (remoteMessage == null) {
            Logger.warn(TAG, "RemoteMessage is null.");
            return;
        }

        Map<String, String> map = remoteMessage.getData();
        if (map == null) {
            Logger.warn(TAG, "map is null.");
            return;
        }
        Logger.info(TAG, "Message payload: " + map);

        String voipCallID = map.get("caller");
        String voipCallTime = map.get("time");
        String xCallType = map.get("X-Call-Type");
        String xCallIdentifier = map.get("X-Call-Identifier");

        if (TextUtils.isEmpty(voipCallID) || TextUtils.isEmpty(voipCallTime)) {
            return;
        }

        // The screen is woken before any logging or service work, and only if
        // turnScreenOnForPushCall's own checks pass.
        turnScreenOnForPushCall(context.getApplicationContext(), remoteMessage);

        // Marks the service ready before the service is started below.
        BaseComApplication.setServiceReady(true);

        // The delay is receive time minus send time; when the time can't be parsed, pushTime is -1
        // and the logged difference is roughly the current epoch time in milliseconds.
        long pushTime = getEpochTime(voipCallTime);
        long currTime = System.currentTimeMillis();
        long diff = currTime - pushTime;
        Logger.info(TAG, "push call from " + voipCallID + " sended at " + voipCallTime + "(epoch=" + pushTime + "), received at " + currTime + " diff: " + diff);
        ((BaseComApplication) context.getApplicationContext()).getCallManager().logIncomingPushDelay(context, diff);
        saveCallRecord(context, voipCallID, pushTime, xCallType, xCallIdentifier);
        // Keeps the CPU awake for a fixed 5000 ms while the service start below runs; the timer
        // releases the lock whether or not the start succeeds.
        WakeLockManager.createInstance(context).acquire(TAG, 0);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                WakeLockManager.getInstance().release(TAG, 0);
            }
        }, 5000L);
        // An IllegalStateException from the start is only logged, so the call record and the
        // screen-on request stay in place even when the service fails to start.
        try {
            Intent intent = ((ServiceResolver) SpitzApplication.getServiceObject(1)).createStartIntent(context);
            intent.putExtra("cause", "push");
            intent.putExtra("push_time", pushTime);
            ((ServiceResolver) SpitzApplication.getServiceObject(1)).startForegroundServiceCompat(context, intent);
            ServiceRecovery.scheduleAlarm(context);
        } catch (IllegalStateException e) {
            Logger.warn(TAG, "failed to start ims service", e);
        }
    }

    /**
     * Save push call's call log.
     * Push call's duration is set as '-1000L'
     */
    private static void saveCallRecord(Context context, String voipCallID, long time, String xCallType, String xCallIdentifier){
        // Saves a row with type 3, the same type findCallRecord filters on, and duration -1000 to
        // mark it as not yet answered.
        CallLog2.CallRecord record = new CallLog2.CallRecord(3);
        // A caller of "Anonymous", in any letter case, gets the resource name as cached name and
        // is stored with number "-2".
        if ("Anonymous".compareToIgnoreCase(voipCallID) == 0) {
            record.setCachedName(context.getText(ImsTypeHolder.StringIds.anonymousCallerName()).toString());
            voipCallID = "-2";
        }
        record.setDate(time);
        record.setNumber(voipCallID);
        record.setDuration(-1000L); //Un-answered yet
        record.setIncomingCallType(xCallType);
        record.setCallIdentifier(xCallIdentifier);
        ((CallRecordWriter)SessionCache.getEntry(8)).save(context, record);
    }

    /**
     * Looks only at the newest type-3 row for this number, by date descending, and returns it only
     * when its duration shows it was not answered; otherwise, or when there is no row or no
     * cursor, it returns null.
     */
    public static CallLog2.CallRecord findCallRecord(Context context, String number) {

        String selection = "type=? AND number=?";
        String[] args = new String[]{String.valueOf(3),number};
        ContentResolver contentResolver = context.getContentResolver();
        final String sortOrder = "date DESC";
        CallLog2.CallRecord callRecord =null;
        Cursor cursor = contentResolver.query(CallLog2.CALL_LOG_URI, null, selection, args, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long duration = cursor.getLong(cursor.getColumnIndex("duration"));
                // The stored duration is multiplied by 1000 before comparing, so only a row whose
                // duration column reads -1 matches.
                if (duration * 1000L == -1000L){ //Not answered
                    callRecord = ((CallLogStore)SessionCache.getEntry(9)).fromCursor(cursor);
                }
            }
            cursor.close();
        }
        Logger.debug(TAG,"getLatestPushCallRecord number: " +number+ " exists: " + (callRecord != null));
        return callRecord;
    }

    /**
     * Parses a compact timestamp of fourteen digits, year down to seconds, followed by an RFC 822
     * zone offset such as "+0000"; returns epoch milliseconds, or -1 for empty or unparsable
     * input.
     */
    public static long getEpochTime(String time){
        Date date = null;

        if (TextUtils.isEmpty(time)){
            Logger.warn(TAG, "Failed to getEpochTime. time is empty string. time=[" + time + "]");
        } else {
            // Since the pattern carries an explicit offset, the parsed instant comes from that
            // offset; the default time zone set below does not change it.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.JAPAN);
            dateFormat.setTimeZone(TimeZone.getDefault());
            try {
                date = dateFormat.parse(time);
            } catch (ParseException e) {
                Logger.warn(TAG,"Failed to getEpochTime. Cannot convert time=[" + time + "] to epochtime." , e);
            }
            if (date != null) {
                long epochTime = date.getTime();
                Logger.debug(TAG, "getEpochTime: (Sting):" + time + " is converted to (long): " + epochTime + " date: " + date);
                return epochTime;
            }
        }
        // Also reached when the parse fails, because date stays null.
        return -1;
    }

    /**
     * Turn ON screen
     */
    public static void turnScreenOnForPushCall(Context context, RemoteMessage remoteMessage) {
        // Does nothing on Android Q and later, and when the display is already interactive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Logger.debug(TAG, "TurnScreen abort. OSVersion: " + Build.VERSION.SDK_INT);
            return;
        }
        PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager.isInteractive()) {
            // Screen is ON. no need to turn on screen.
            Logger.debug(TAG, "TurnScreen abort. Interactive");
            return;
        }
        String callerId = null;
        String sendTime = null;
        if (remoteMessage != null && remoteMessage.getData() != null) {
            callerId = remoteMessage.getData().get("caller");
            sendTime = remoteMessage.getData().get("time");
        }
        if (!TextUtils.isEmpty(callerId) && !TextUtils.isEmpty(sendTime)) {
            // Starts the activity when VoipUtils.isSettingEnabled is true or when no call is in
            // progress; with the setting off, an ongoing call suppresses it.
            if (VoipUtils.isSettingEnabled(context) || !TelephonyUtils.isInCall2(context)) {
                Logger.info(TAG, "startTurnScreenOnActivityOnPushCall");
                // FLAG_ACTIVITY_NEW_TASK is needed because the caller passes an application
                // context, not an activity.
                Intent intent = new Intent(context, TurnScreenOnActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * The value comes from the resolver's getCallerId, and callers such as storeAccount and
     * getPushServerUrl handle a null or empty result.
     */
    public static String getFcpFqdn(Context context) {
        CallServiceResolver serviceResolver = (CallServiceResolver) SessionCache.getEntry(2);
        String fcpUri = serviceResolver.getCallerId(context);
        return fcpUri;
    }
    /**
     * Returns null if the package lookup fails.
     */
    public static String getAppVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        String appVersionName = null;
        try {
            PackageInfo pi = SdkCompat.getPackageInfo(pm, context.getPackageName(), 0);
            appVersionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Nothing to do
        }
        return appVersionName;
    }

    /**
     * Order matters: SSLException and the Apache ConnectTimeoutException are both IOExceptions, so
     * they must be tested before the general IOException branch or they would get its messages.
     * The empty nested checks all lead to the same message as their parent branch.
     */
    public static String getConnectionErrorMessage(Context context, HttpException2 e) {
        String connectionErrorMessage = null;
        Throwable cause = e.getCause();

        Logger.debug(TAG, "getConnectionErrorMessage: Cause=[" + cause + "]");
        if (cause == null) {
            connectionErrorMessage = context.getString(ImsTypeHolder.StringIds.pushCallErrorConnect());
        } else if (cause instanceof SSLException) {
            //noinspection StatementWithEmptyBody
            if (cause instanceof SSLHandshakeException) {
            } else if (cause instanceof SSLKeyException) {
            } else if (cause instanceof SSLPeerUnverifiedException) {
            } else if (cause instanceof SSLProtocolException) {
            } else {
            }
            // Every SSL subtype gets the same SSL message.
            connectionErrorMessage = context.getString(ImsTypeHolder.StringIds.pushCallErrorSsl());
        } else if (cause instanceof HttpException) {
            connectionErrorMessage = context.getString(ImsTypeHolder.StringIds.pushCallErrorHttp());
        } else if (cause instanceof ConnectTimeoutException) {
            // Connect timeouts, socket timeouts and NoHttpResponseException all share the timeout
            // message.
            connectionErrorMessage = context.getString(ImsTypeHolder.StringIds.pushCallErrorTimeout());
        } else if (cause instanceof IOException) {
            // Any IOException not matched by the checks below falls back to the connection-closed
            // message.
            if (cause instanceof SocketException) {
                //noinspection StatementWithEmptyBody
                if (cause instanceof BindException) {
                } else if (cause instanceof ConnectException) {
                } else if (cause instanceof NoRouteToHostException) {
                } else if (cause instanceof PortUnreachableException) {
                } else {
                }
                connectionErrorMessage = context.getString(ImsTypeHolder.StringIds.pushCallErrorSocket());
            } else if (cause instanceof SocketTimeoutException){
                connectionErrorMessage = context.getString(ImsTypeHolder.StringIds.pushCallErrorTimeout());
            } else if (cause instanceof UnknownHostException) {
                connectionErrorMessage = context.getString(ImsTypeHolder.StringIds.pushCallErrorUnknownHost());
            } else if (cause instanceof ConnectionClosedException) {
                connectionErrorMessage = context.getString(ImsTypeHolder.StringIds.pushCallErrorConnectionClosed());
            } else if (cause instanceof NoHttpResponseException) {
                connectionErrorMessage = context.getString(ImsTypeHolder.StringIds.pushCallErrorTimeout());
            } else if (cause instanceof MalformedURLException) {
                connectionErrorMessage = context.getString(ImsTypeHolder.StringIds.pushCallErrorMalformedUrl());
            } else {
                connectionErrorMessage = context.getString(ImsTypeHolder.StringIds.pushCallErrorConnectionClosed());
            }
        } else if (cause instanceof URISyntaxException) {
            connectionErrorMessage = context.getString(ImsTypeHolder.StringIds.pushCallErrorMalformedUrl());
        } else {
            connectionErrorMessage = context.getString(ImsTypeHolder.StringIds.pushCallErrorConnect());
        }

        return connectionErrorMessage;
    }

    /**
     * A 400 status uses a message without the code; 500 and 503 use the server-status message and
     * any other status uses the generic one, both formatted with the code, so a 404 gives the
     * generic message with 404 filled in.
     */
    public static String getErrorResponseMessage(Context context, int e) {
        String msg = null;
        Logger.debug(TAG, "getErrorResponseMessage: StatusCode=[" + e + "]");
        if (HttpURLConnection.HTTP_BAD_REQUEST == e) {
            msg = String.format(context.getString(ImsTypeHolder.StringIds.pushCallErrorBadRequest()));
        } else if ((HttpURLConnection.HTTP_INTERNAL_ERROR == e)
                || (HttpURLConnection.HTTP_UNAVAILABLE == e)) {
            msg = String.format(context.getString(ImsTypeHolder.StringIds.pushCallErrorServerStatus()), e);
        } else {
            msg = String.format(context.getString(ImsTypeHolder.StringIds.pushCallErrorStatus()), e);
        }
        return msg;
    }

    /**
     * Chooses the message from the exception's result code: status codes go to
     * getErrorResponseMessage, I/O and protocol errors go to getConnectionErrorMessage, and the
     * rest map to fixed strings.
     */
    public static String getErrorMessage(Context context, HttpException2 e) {
        String msg = null;
        BaseHttpClient.ResultCode reason = e.getReason();

        switch (reason) {
            case ERROR_RESP:
                msg = getErrorResponseMessage(context, e.getStatusCode());
                break;
            case IO_ERROR:
            case PROTOCOL_ERROR:
                msg = getConnectionErrorMessage(context, e);
                break;
            case APP_ERROR:
                msg = context.getString(ImsTypeHolder.StringIds.pushCallErrorApp());
                break;
            case CRITICAL_ERROR:
                msg =  context.getString(ImsTypeHolder.StringIds.pushCallErrorHttp());
                break;
            case NO_RESP:
                msg =  context.getString(ImsTypeHolder.StringIds.pushCallErrorTimeout());
                break;
            case INVALID_ARGUMENT:
                msg =  context.getString(ImsTypeHolder.StringIds.pushCallErrorUnknownHost());
                break;
            case NO_HEADER:
            case NO_BODY:
                msg =  context.getString(ImsTypeHolder.StringIds.pushCallErrorHttp());
                break;
            // A result code with no case here uses the exception's own message, which may be null.
            default:
                msg = e.getMessage();
                break;
        }
        return msg;
    }

}
