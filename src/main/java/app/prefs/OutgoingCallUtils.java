/*
 * Decides whether an outgoing phone call should be taken over and, if so, re-issues it as an
 * ACTION_CALL for a tel: URI, either at once or after a delay on the main thread.
 * handleNewOutgoingCall runs a chain of gates before publishActionCall fires: the
 * battery-optimization exemption, the app-issued flag, a non-null phone ID, the phone-call
 * setting, and then the stored hook mode. The app-issued flag lives in a private SharedPreferences
 * file and is set just before the re-issued call starts. Other helpers read and write the hook
 * mode, query and request the CALL_REDIRECTION role, and switch the two phone-entry activities on
 * or off.
 */
package app.prefs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;

import com.garrebex.voip.android.com050plus.client.MainActivityFromPhone;
import com.garrebex.voip.android.com050plus.client.MainActivityFromUri;
import com.garrebex.voip.android.com050plus.client.outgoing.OutgoingCallService;
import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.ImsTypeHolder;

import app.agc.SettingUtils;
import app.agc.SettingsUtil;
import app.ims.SettingsHandler;
import app.settings.OssUtil;
import app.voip.settings.VoipConfig;
import util.AppUtils;
import util.Logger;

public class OutgoingCallUtils {
    private static final String TAG = "OutgoingCallUtils";
    private static final String PREF_NAME = "outgoing_call_pref";
    /**
     * Key of the flag marking an ACTION_CALL as issued by this class; when the key is absent, it
     * reads as false.
     */
    private static final String KEY_ACTION_CALL_BY_APP = "key_action_call_by_app";

    /**
     * Returns true only after publishing the call, which happens when the mode equals the primary
     * or secondary redirect mode. A failed gate, pass-through mode or an unknown mode returns
     * false with no side effects. phoneID is only checked for null, while phoneNo becomes the
     * dialed number; delay is in milliseconds.
     */
    public static boolean handleNewOutgoingCall(Context context, String phoneID, String phoneNo, long delay) {
        Logger.debug(TAG, "checkCallHook");

        if (!AppUtils.isIgnoringBatteryOptimizations2(context)) {
            Logger.debug(TAG, "IgnoringBatteryOptimizations is denied");
            return false;
        }

        // Checked before anything else about the call: publishActionCall sets this flag before
        // starting its own ACTION_CALL, so a hook that arrives while the flag is set returns here
        // instead of publishing again.
        if (isActionCallByApp(context)) {
            Logger.debug(TAG, "Ignore NEW_OUTGOING_CALL. Because action_CALL is published by app.");
            return false;
        }
        if (phoneID == null) {
            Logger.debug(TAG, "Ignore NEW_OUTGOING_CALL. Because getResultData() returned null.");
            return false;
        }

        if (!isPhoneCallEnabled(context)) {
            Logger.debug(TAG, "Ignore NEW_OUTGOING_CALL. VoIPConfig.B_ENABLE_PHONE_CALL is false.");
            return false;
        }

        String mode = getCallHookMode(context);
        Logger.debug(TAG, "callHookMode=[" + mode + "]");
        // Modes are compared with string resources chosen through ImsTypeHolder, so the stored
        // value must match one of those resource texts exactly; any other value ends in the
        // unknown-mode branch.
        if (context.getString(ImsTypeHolder.StringIds.primaryRedirectModeId()).equals(mode)) {
            publishActionCall(context, phoneNo, delay);
            return true;
        } else if (context.getString(ImsTypeHolder.StringIds.secondaryRedirectModeId()).equals(mode)) {
            publishActionCall(context, phoneNo, delay);
            return true;

        } else if (context.getString(ImsTypeHolder.StringIds.passThroughModeId()).equals(mode)) {
            Logger.debug(TAG, "Ignore NEW_OUTGOING_CALL.");
            return false;
        }

        Logger.debug(TAG, "Ignore NEW_OUTGOING_CALL. Unknown mode.");
        return false;
    }

    /**
     * hookモードを取得する
     */
    public static String getCallHookMode(Context context) {
        // When no mode has been stored, the text of the default-mode resource is used instead.
        String value = SettingsUtil.getDefaultStringSetting(context, VoipConfig.S_CALL_HOOK_MODE);
        return value != null ? value : SettingUtils.readStringFrom(context, ImsTypeHolder.StringIds.defaultModeId());
    }

    /**
     * 遅延時間取得
     */
    public static long getCallDelayTimeout(Context context) {
        // The resource holds seconds, with 2 as the fallback. Multiplying by 1000 gives
        // milliseconds, so 2 becomes 2000; the product is computed as an int and then widened to
        // long.
        int timeout = new SettingsHandler(context).getIntResourceOrDefault(R.string.defval_action_call_delay_timeout, 2);
        return timeout * 1000;
    }

    /**
     * SharedPreferencesから、boolean値を取得する
     */
    public static boolean getPrefBoolean(Context context, String key, boolean defaultValue) {
        // Reads from the private outgoing_call_pref file, the same file that setPrefBoolean
        // writes.
        boolean value = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
        Logger.debug(TAG, "getPrefBoolean: key=[" + key + "], value=[" + value + "]");
        return value;
    }

    /**
     * ACTION_CALLがアプリから発行された場合を判定する
     */
    public static boolean isActionCallByApp(Context context) {
        return getPrefBoolean(context, KEY_ACTION_CALL_BY_APP, false);
    }

    /**
     * CALL_REDIRECTION RoleがAvailableか判定する
     */
    @SuppressLint("WrongConstant")
    public static boolean isCallRedirectionRoleAvailable(Context context) {
        // Starts as true, so devices below Android Q, which have no RoleManager, report the role
        // as available.
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = (RoleManager) context.getSystemService("role");
            flag = roleManager.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION);
        }
        Logger.info(TAG, "isCallRedirectionRoleAvailable: " + flag);
        return flag;
    }

    /**
     * CALL_REDIRECTION Roleが保持されているか判定する
     */
    @SuppressLint("WrongConstant")
    public static boolean isCallRedirectionRoleHeld(Context context) {
        // As in the availability check, below Android Q the role counts as held without any query.
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = (RoleManager) context.getSystemService("role");
            flag = roleManager.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION);
        }
        Logger.info(TAG, "isCallRedirectionRoleHeld: " + flag);
        return flag;
    }

    /**
     * 電話発信が有効か判定する
     */
    public static boolean isPhoneCallEnabled(Context context) {
        return OssUtil.isPhoneCallEnabled(context);
    }

    /**
     * 発信用URIを生成する
     */
    private static Uri buildTelUri(String id) {
        // Uri.encode percent-escapes reserved characters so the number survives as a URI, e.g.
        // "#31#" becomes "tel:%2331%23".
        return Uri.parse("tel:" + Uri.encode(id));
    }

    private static void publishActionCall(final Context context, final String phoneNo, long delay) {
        Logger.info(TAG, "publishActionCall, phoneNo=[" + phoneNo + "], delay=[" + delay + "]");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The flag is stored before the activity starts, so the call this triggers is seen
                // as app-issued; storing true also starts OutgoingCallService.
                OutgoingCallUtils.setActionCallByApp(context, true);
                Intent intent = new Intent(Intent.ACTION_CALL, buildTelUri(phoneNo));
                // NEW_TASK is required because the context passed in need not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppUtils.startActivitySafely(context, intent);
            }
        };
        // A positive delay posts the runnable to the main looper; zero or a negative delay runs it
        // synchronously on the calling thread.
        if (delay > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
        } else {
            runnable.run();
        }
    }

    /**
     * CALL_REDIRECTION Roleを要求するダイアログを表示する
     */
    @SuppressLint("WrongConstant")
    public static void requestCallRedirectionRole(Activity activity, ActivityResultLauncher<Intent> launcher) {
        Logger.info(TAG, "requestCallRedirectionRole");

        // Below Android Q nothing is launched, so the launcher's result callback never fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = (RoleManager) activity.getSystemService("role");
            launcher.launch(roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION));
        }
    }

    /**
     * ACTION_CALLのアプリ発行フラグを設定し、trueの場合はOutgoingCallServiceを開始する
     */
    public static void setActionCallByApp(Context context, boolean flag) {
        // Only true starts the service; false just clears the stored flag.
        setPrefBoolean(context, KEY_ACTION_CALL_BY_APP, flag, false);
        if (flag) {
            Logger.debug(TAG, "Start OutgoingCallService.....");
            Intent serviceIntent = new Intent(context, OutgoingCallService.class);
            context.startService(serviceIntent);
        }
    }

    /**
     * hookモードを設定する
     */
    public static void setCallHookMode(Context context, String mode) {
        SettingsUtil.setDefaultStringSetting(context, VoipConfig.S_CALL_HOOK_MODE, mode);
    }

    /**
     * MainActivityFromUri、MainActivityFromPhoneの有効/無効を設定する
     */
    public static void setActivitiesEnabled(Context context, boolean flg) {
        int setCode;
        if (flg) {
            setCode = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } else {
            setCode = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }

        // DONT_KILL_APP keeps the running process alive while each component's state changes; both
        // activities always receive the same state.
        PackageManager pm = context.getPackageManager();
        ComponentName cn1 = new ComponentName(context, MainActivityFromPhone.class);
        pm.setComponentEnabledSetting(cn1, setCode, PackageManager.DONT_KILL_APP);

        ComponentName cn2 = new ComponentName(context, MainActivityFromUri.class);
        pm.setComponentEnabledSetting(cn2, setCode, PackageManager.DONT_KILL_APP);
    }

    /**
     * SharedPreferencesへ、boolean値を設定する
     */
    public static void setPrefBoolean(Context context, String key, boolean value, boolean mdef) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The previous value is read only for the log line; mdef is the default for that read and
        // does not affect what is written.
        boolean previous = prefs.getBoolean(key, mdef);
        Logger.debug(TAG, "setPrefBoolean: key=[" + key + "], prev=[" + previous + "], new=[" + value + "]");
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        // commit writes synchronously, so a read that follows, such as isActionCallByApp, sees the
        // new value.
        edit.commit();
    }

    /**
     * 電話発信の有効/無効を設定する
     */
    public static void setPhoneCallEnabled(Context context, boolean enable) {
        OssUtil.setPhoneCallEnabled(context, enable);
        // The entry activities are toggled to match the setting just stored.
        setActivitiesEnabled(context, enable);
    }
}
