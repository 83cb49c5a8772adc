package app.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import api.request.OssHttpException.IfId;
import api.response.ContractFormSource;
import api.response.BasicOssHttpResponse.ErrorCode;
import api.response.BasicOssHttpResponse.ResponseCode;
import api.response.SipProfile;
import api.response.TicketResponseSpec.CancelStatus;
import app.call.dialog.ImsActions;
import app.carrier.CarrierType;
import app.connectivity.AddCodeManager;
import app.connectivity.WhiteLabelUtils;
import app.http.BaseHttpClient.ResultCode;
import app.ims.ServiceActions;
import app.agc.SettingsUtil;
import app.ims.SettingsHandler;
import app.screen.OssSettings;
import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;
import setting.LogSettingHandler;
import util.Logger;
import util.SdkCompat;

import com.garrebex.voip.android.com050plus.client.MainActivity;
import com.garrebex.voip.android.com050plus.provider.PushContract.Notifications;
import com.garrebex.voip.android.com050plus.service.IpphoneServiceConstants.ContractStatus;
import com.garrebex.voip.android.com050plus.setting.AdministrationMenuActivity;
import com.garrebex.voip.android.com050plus.setting.LogParcelable;
import com.garrebex.voip.android.com050plus.setting.Pw1Activity;
import com.garrebex.voip.android.com050plus.setting.Pw3Activity;
import com.garrebex.voip.android.com050plus.setting.SettingIndexActivity;
import com.garrebex.voip.android.com050plus.setting.VerifyCustomerInformationActivity;
import com.garrebex.voip.android.com050plus.setting.WelcomeActivity;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.provider.AppDataContract.CallLogs;
import com.altaria.android.ims.call.provider.AppDataContract.CallValues;
import com.altaria.android.ims.call.provider.AppDataContract.ContactGroups;
import com.altaria.android.ims.call.provider.AppDataContract.Favorites;
import com.altaria.android.ims.settings.ImsSettingsItem;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;

/**
 * This class is utility for this part.
 */
public class OssUtil implements OssSettings, ServiceActions {

    /**
     * Log tag.
     */
    private static final String TAG = "OssUtil";

    /** Dash. */
    private static Map<Integer, Integer> dashMap = new HashMap<Integer, Integer>(1);

    /** Full-width ascii. */
    private static Map<Integer, Integer> fullWidthMap = new HashMap<Integer, Integer>(100);

    /** Code set 1. */
    private static HashSet<String> codeSetOne = new HashSet<String>();

    /** Code set 2. */
    private static HashSet<String> codeSetTwo = new HashSet<String>();

    /** Code set 3. */
    private static HashSet<String> codeSetThree = new HashSet<String>();

    /** Line separator. */
    public static String lineSeparator = null;

    /**
     * Initialize code sets and character maps.
     */
    static {
        // Read once at class load. removeLineBreaks removes only this sequence.
        lineSeparator = System.getProperty("line.separator");

        addAllToSet(codeSetOne,
                new String[] {
                        "44001", "44002", "44003", "44009", "44010", "44011", "44012", "44013", "44014", "44015", "44016",
                        "44017", "44018", "44019", "44020", "44021", "44022", "44023", "44024", "44025", "44026", "44027",
                        "44028", "44029", "44030", "44031", "44032", "44033", "44034", "44035", "44036", "44037", "44038",
                        "44039", "44049", "44058", "44060", "44061", "44062", "44063", "44064", "44065", "44066", "44067",
                        "44068", "44069", "44087", "44099", "44140", "44141", "44142", "44143", "44144", "44145", "44190",
                        "44191", "44192", "44193", "44194", "44198", "44199"
                });

        addAllToSet(codeSetTwo,
                new String[] {
                        "44007", "44008", "44050", "44051", "44052", "44053", "44054", "44055", "44056",
                        "44070", "44071", "44072", "44073", "44074", "44075", "44076", "44077", "44078",
                        "44079", "44088", "44089", "44170"
                });

        // A HashSet keeps one copy of a repeated string, so a code listed twice is held once.
        addAllToSet(codeSetThree,
                new String[] {
                        "44004", "44006", "44040", "44041", "44042", "44043", "44044", "44043", "44044", "44045", "44046",
                        "44047", "44048", "44090", "44092", "44093", "44094", "44095", "44096", "44097", "44098", "44161",
                        "44162", "44163", "44164", "44165"
                });

        /** charcode table */
        fillMap(fullWidthMap, new Integer[][] {
                { 0x0020, 0x3000 }, { 0x0021, 0xFF01 }, { 0x0022, 0x201D }, { 0x0023, 0xFF03 }, { 0x0024, 0xFF04 },
                { 0x0025, 0xFF05 }, { 0x0026, 0xFF06 }, { 0x0027, 0x2019 }, { 0x0028, 0xFF08 }, { 0x0029, 0xFF09 },
                { 0x002A, 0xFF0A }, { 0x002B, 0xFF0B }, { 0x002C, 0xFF0C }, { 0x002D, 0x2010 }, { 0x002E, 0xFF0E },
                { 0x002F, 0xFF0F }, { 0x0030, 0xFF10 }, { 0x0031, 0xFF11 }, { 0x0032, 0xFF12 }, { 0x0033, 0xFF13 },
                { 0x0034, 0xFF14 }, { 0x0035, 0xFF15 }, { 0x0036, 0xFF16 }, { 0x0037, 0xFF17 }, { 0x0038, 0xFF18 },
                { 0x0039, 0xFF19 }, { 0x003A, 0xFF1A }, { 0x003B, 0xFF1B }, { 0x003C, 0xFF1C }, { 0x003D, 0xFF1D },
                { 0x003E, 0xFF1E }, { 0x003F, 0xFF1F }, { 0x0040, 0xFF20 }, { 0x0041, 0xFF21 }, { 0x0042, 0xFF22 },
                { 0x0043, 0xFF23 }, { 0x0044, 0xFF24 }, { 0x0045, 0xFF25 }, { 0x0046, 0xFF26 }, { 0x0047, 0xFF27 },
                { 0x0048, 0xFF28 }, { 0x0049, 0xFF29 }, { 0x004A, 0xFF2A }, { 0x004B, 0xFF2B }, { 0x004C, 0xFF2C },
                { 0x004D, 0xFF2D }, { 0x004E, 0xFF2E }, { 0x004F, 0xFF2F }, { 0x0050, 0xFF30 }, { 0x0051, 0xFF31 },
                { 0x0052, 0xFF32 }, { 0x0053, 0xFF33 }, { 0x0054, 0xFF34 }, { 0x0055, 0xFF35 }, { 0x0056, 0xFF36 },
                { 0x0057, 0xFF37 }, { 0x0058, 0xFF38 }, { 0x0059, 0xFF39 }, { 0x005A, 0xFF3A }, { 0x005B, 0xFF3B },
                { 0x005C, 0xFF3C }, { 0x005D, 0xFF3D }, { 0x005E, 0xFF3E }, { 0x005F, 0xFF3F }, { 0x0061, 0xFF41 },
                { 0x0062, 0xFF42 }, { 0x0063, 0xFF43 }, { 0x0064, 0xFF44 }, { 0x0065, 0xFF45 }, { 0x0066, 0xFF46 },
                { 0x0067, 0xFF47 }, { 0x0068, 0xFF48 }, { 0x0069, 0xFF49 }, { 0x006A, 0xFF4A }, { 0x006B, 0xFF4B },
                { 0x006C, 0xFF4C }, { 0x006D, 0xFF4D }, { 0x006E, 0xFF4E }, { 0x006F, 0xFF4F }, { 0x0070, 0xFF50 },
                { 0x0071, 0xFF51 }, { 0x0072, 0xFF52 }, { 0x0073, 0xFF53 }, { 0x0074, 0xFF54 }, { 0x0075, 0xFF55 },
                { 0x0076, 0xFF56 }, { 0x0077, 0xFF57 }, { 0x0078, 0xFF58 }, { 0x0079, 0xFF59 }, { 0x007A, 0xFF5A },
                { 0x007B, 0xFF5B }, { 0x007C, 0xFF5C }, { 0x007D, 0xFF5D }, { 0x007E, 0x2010 }
        });

        // Four dash-like characters all map to U+2010. isDashChar and mapDashChar read only this
        // map.
        fillMap(dashMap, new Integer[][] {
                { 0xFF0D, 0x2010 }, { 0x2015, 0x2010 }, { 0xFF5E, 0x2010 }, { 0x30FC, 0x2010 }
        });
    }

    /**
     * Convert to local time.
     * @param context Context
     * @param tm Calendar
     * @return Calendar(local time).
     */
    public static Calendar toLocalCalendar(Context context, Calendar tm) {
        Calendar local = Calendar.getInstance();
        // Only the millis of tm are used. The result uses the default time zone and locale, with
        // the stored delta added: 1000 ms with a delta of 250 gives 1250 ms.
        local.setTimeInMillis(applyTimeOffset(context, tm.getTimeInMillis()));
        return local;
    }

    /**
     * Determine if the byte sequence is in the Shift_JIS range 0x989F - 0xEAA4.
     *
     * @param bytes Byte sequence.
     * @return true if the argument is valid Shift_JIS-encoded value.
     */
    public static boolean isSjisFirstKanji(byte[] bytes) {
        if (bytes == null || bytes.length != 2) {
            return false;
        }
        // & 0xFF turns each signed byte into 0 to 255, so comparisons with 0x98 and above work;
        // without it, 0x98 would read as -104. Null or any length other than two gives false.
        // Together with isSjisSpecialTwo, this covers lead bytes 0x88 to 0xEA, except 0x9873 to
        // 0x989E.
        int[] codes = new int[] { bytes[0] & 0xFF, bytes[1] & 0xFF };

        // 0x989F - 0x98FC
        if (codes[0] == 0x98 && 0x9F <= codes[1] && codes[1] <= 0xFC) {
            return true;

            // 0x9940 - 0xE9FC
        } else if (0x99 <= codes[0] && codes[0] <= 0xE9 && 0x40 <= codes[1] && codes[1] <= 0xFC) {
            return true;

            // 0xEA40 - 0xEAA4
        } else if (codes[0] == 0xEA && 0x40 <= codes[1] && codes[1] <= 0xA4) {
            return true;
        }

        return false;
    }

    /**
     * Save account id setting.
     * @param context Context.
     * @param code account id
     */
    public static void saveG0Setting(Context context, String code) {
        SettingsUtil.setDefaultStringSetting(context, VoipConfig.S_AUTH_ID, code);
    }

    /**
     * Returns adjusted time with delta.
     * @param context Context.
     * @param time time.
     * @return time + delta.
     */
    public static long applyTimeOffset(Context context, long time) {
        // The delta may be negative. The long sum is not range-checked and wraps past Long limits.
        return time + getDeltaSetting(context);
    }

    /**
     * Determine if the byte sequence is in the Shift_JIS range 0x8140 - 0x819E.
     *
     * @param bytes Byte sequence.
     * @return true if the argument is valid Shift_JIS-encoded value.
     */
    public static boolean isSjisSymbolRow(byte[] bytes) {
        if (bytes == null || bytes.length != 2) {
            return false;
        }
        int[] codes = new int[] { bytes[0] & 0xFF, bytes[1] & 0xFF };

        // 0x8140 - 0x819E
        if (codes[0] == 0x81 && 0x40 <= codes[1] && codes[1] <= 0x9E) {
            return true;

        }
        return false;
    }

    /**
     * Update Carrier.
     * @param context Context
     * @param value the update value
     */
    public static void updateCarrierSetting(Context context, String value) {
        // The setting is written and logged only when the value differs. A null value throws from
        // equals, while a null stored value counts as a difference.
        ImsSettingsItem item = ImsSettingsUtils.getItem(context, DefaultKeys.DEFAULT_KEY, VoipConfig.S_CS_OTOKU_CARRIER);
        String oldValue = item.getStringValue();
        if (!value.equals(oldValue)) {
            item.setStringValue(value);
            ImsSettingsUtils.updateItem(context, item);
            Logger.info(TAG, "Carrier is updated. [" + oldValue + "]-->[" + value + "]");
        } else {
            Logger.info(TAG, "Carrier is NOT updated. [" + value + "]");
        }
    }

    /**
     * Return customer control url setting.
     * @param context Context
     * @return customer control url
     */
    public static String getD0Setting(Context context) {
        return SettingsUtil.getDefaultStringSetting(context, VoipConfig.S_CUSTOMER_CONTROL_URL);
    }

    /**
     * Determine if the byte sequence is in the Shift_JIS symbol ranges 0x819F - 0x81FC.
     *
     * @param bytes Byte sequence.
     * @return true if the argument is valid Shift_JIS-encoded value.
     */
    public static boolean isSjisKatakanaRow(byte[] bytes) {
        if (bytes == null || bytes.length != 2) {
            return false;
        }
        // Only these second-byte sub-ranges of 0x819F to 0x81FC pass: 0x9F-0xAC, 0xB8-0xBF,
        // 0xC8-0xCE, 0xDA-0xE8, 0xF0-0xF7 and 0xFC. In isJapaneseCharacter, 0x81CA is rejected
        // earlier by isSjisSpecialRange.
        int[] codes = new int[] { bytes[0] & 0xFF, bytes[1] & 0xFF };

        // 0x819F - 0x81FC
        if (codes[0] == 0x81
                && ((0x9F <= codes[1] && codes[1] <= 0xAC) || (0xB8 <= codes[1] && codes[1] <= 0xBF)
                        || (0xC8 <= codes[1] && codes[1] <= 0xCE)
                        || (0xDA <= codes[1] && codes[1] <= 0xE8)
                        || (0xF0 <= codes[1] && codes[1] <= 0xF7)
                || codes[1] == 0xFC)) {
            return true;
        }
        return false;
    }

    /**
     * Update Plan.
     * @param context Context
     * @param value the update value
     */
    public static void updatePlanSetting(Context context, String value) {
        // Same rules as updateCarrierSetting: written only on change, and a null value throws.
        ImsSettingsItem item = ImsSettingsUtils.getItem(context, DefaultKeys.DEFAULT_KEY, VoipConfig.S_CS_CARRIER_PLAN);
        String oldValue = item.getStringValue();
        if (!value.equals(oldValue)) {
            item.setStringValue(value);
            ImsSettingsUtils.updateItem(context, item);
            Logger.info(TAG, "Plan is updated. [" + oldValue + "]-->[" + value + "]");
        } else {
            Logger.info(TAG, "Plan is NOT updated. [" + value + "]");
        }
    }

    /**
     * Return delta setting.
     * @param context Context
     * @return delta
     */
    public static long getDeltaSetting(Context context) {
        return SettingsUtil.getDefaultLongSetting(context, VoipConfig.L_DELTA_MS);
    }

    /**
     * Determine if the byte sequence is in the Shift_JIS ranges 0x824F - 0x829A.
     *
     * @param bytes Byte sequence.
     * @return true if the argument is valid Shift_JIS-encoded value.
     */
    public static boolean isSjisHiraganaRow(byte[] bytes) {
        if (bytes == null || bytes.length != 2) {
            return false;
        }
        // Only second bytes 0x4F-0x58, 0x60-0x79 and 0x81-0x9A pass. The gaps 0x59-0x5F and
        // 0x7A-0x80 are rejected.
        int[] codes = new int[] { bytes[0] & 0xFF, bytes[1] & 0xFF };

        // 0x824F - 0x829A
        if (codes[0] == 0x82 && (
                (0x4F <= codes[1] && codes[1] <= 0x58) || (0x60 <= codes[1] && codes[1] <= 0x79)
                || (0x81 <= codes[1] && codes[1] <= 0x9A ))) {
            return true;
        }
        return false;
    }

    /**
     * set web enabled flag.
     *
     * @param context - application context.
     * @param enabled - flag value
     */
    public static void setSkinEnabled(Context context, boolean enabled) {
        SettingsUtil.setDefaultBooleanSetting(context, VoipConfig.B_SKIN_ENABLED, enabled);
    }

    /**
     * Returns the handler held by the application.
     *
     * @param context the Context to find the application
     * @return the handler of the application
     */
    private static LogSettingHandler getAppComponent(Context context) {
        // The casts throw ClassCastException if the application is not a BaseComApplication or its
        // call manager is not a LogSettingHandler.
        return (LogSettingHandler) ((BaseComApplication) context.getApplicationContext()).getCallManager();
    }

    /**
     * Determine if the byte sequence is in the Shift_JIS range 0x829F - 0x82F1.
     *
     * @param bytes Byte sequence.
     * @return true if the argument is valid Shift_JIS-encoded value.
     */
    public static boolean isSjisHiraganaRange(byte[] bytes) {
        if (bytes == null || bytes.length != 2) {
            return false;
        }
        int[] codes = new int[] { bytes[0] & 0xFF, bytes[1] & 0xFF };

        // 0x829F - 0x82F1
        if (codes[0] == 0x82 && 0x9F <= codes[1] && codes[1] <= 0xF1) {
            return true;
        }
        return false;
    }

    /**
     * Set ContractState.
     * @param context Context
     * @param state ContractState
     */
    public static void updateContractState(Context context, ContractStatus state) {
        ImsSettingsItem item = ImsSettingsUtils.getItem(context, DefaultKeys.DEFAULT_KEY, VoipConfig.S_CONTRACT_STATE);
        String oldValue = item.getStringValue();
        // The enum name is what gets stored, so getContractState can parse it back with valueOf. A
        // null state throws.
        if (!state.name().equals(oldValue)) {
            item.setStringValue(state.name());
            ImsSettingsUtils.updateItem(context, item);
            Logger.info(TAG, "ContractState is updated. [" + oldValue + "]-->[" + state + "]");
        } else {
            Logger.info(TAG, "ContractState is Not updated. [" + state + "]");
        }
    }

    /**
     * Converts http result-code(int) to ResultCode.
     * @param result http result-code
     * @return authentication response code
     */
    public static ResultCode toAuthResult(int result) {
        // Unknown codes map to CRITICAL_ERROR, the same as an explicit CRITICAL_ERROR code, so a
        // caller cannot tell the two apart. Tests run in order, so if two constants shared a code,
        // the earlier one would win.
        if (ResultCode.OK.getCode() == result) {
            return ResultCode.OK;
        }
        if (ResultCode.ERROR_RESP.getCode() == result) {
            return ResultCode.ERROR_RESP;
        }
        if (ResultCode.NO_RESP.getCode() == result) {
            return ResultCode.NO_RESP;
        }
        if (ResultCode.NO_HEADER.getCode() == result) {
            return ResultCode.NO_HEADER;
        }
        if (ResultCode.NO_COOKIE.getCode() == result) {
            return ResultCode.NO_COOKIE;
        }
        if (ResultCode.NO_BODY.getCode() == result) {
            return ResultCode.NO_BODY;
        }
        if (ResultCode.PROTOCOL_ERROR.getCode() == result) {
            return ResultCode.PROTOCOL_ERROR;
        }
        if (ResultCode.IO_ERROR.getCode() == result) {
            return ResultCode.IO_ERROR;
        }
        if (ResultCode.APP_ERROR.getCode() == result) {
            return ResultCode.APP_ERROR;
        }
        if (ResultCode.CRITICAL_ERROR.getCode() == result) {
            return ResultCode.CRITICAL_ERROR;
        }

        return ResultCode.CRITICAL_ERROR;
    }

    /**
     * Determine if the byte sequence is in the Shift_JIS range 0x8340 - 0x8396.
     *
     * @param bytes Byte sequence.
     * @return true if the argument is valid Shift_JIS-encoded value.
     */
    public static boolean isSjisKatakanaRange(byte[] bytes) {
        if (bytes == null || bytes.length != 2) {
            return false;
        }
        int[] codes = new int[] { bytes[0] & 0xFF, bytes[1] & 0xFF };

        // 0x8340 - 0x8396
        if (codes[0] == 0x83 && 0x40 <= codes[1] && codes[1] <= 0x96) {
            return true;
        }
        return false;
    }

    /**
     * Update delta.
     * @param context Context
     * @param delta the update value
     */
    public static void updateDelta(Context context, long delta) {
        // The setting is written only when the long value differs.
        ImsSettingsItem item = ImsSettingsUtils.getItem(context, DefaultKeys.DEFAULT_KEY, VoipConfig.L_DELTA_MS);
        long oldValue = item.getLongValue();
        if (oldValue != delta) {
            item.setLongValue(delta);
            ImsSettingsUtils.updateItem(context, item);
            Logger.info(TAG, "delta is updated. [" + oldValue + "]-->[" + delta + "]");
        } else {
            Logger.info(TAG, "delta is NOT updated. [" + delta + "]");
        }
    }

    /**
     * Return HTTP request timeout setting.
     *
     * @param context Context
     * @return HTTP request timeout setting
     */
    public static int getRetryCount(Context context) {
        // Returns the value stored under I_HTTP_REQ_TIMEOUT.
        return SettingsUtil.getDefaultIntSetting(context, VoipConfig.I_HTTP_REQ_TIMEOUT);
    }

    /**
     * Determine if the byte sequence is in the Shift_JIS ranges 0x839F - 0x83B6 or 0x83BF - 0x83D6.
     *
     * @param bytes Byte sequence.
     * @return true if the argument is valid Shift_JIS-encoded value.
     */
    public static boolean isSjisGreekRange(byte[] bytes) {
        if (bytes == null || bytes.length != 2) {
            return false;
        }
        // The second bytes 0xB7 to 0xBE, between the two ranges, are rejected.
        int[] codes = new int[] { bytes[0] & 0xFF, bytes[1] & 0xFF };

        // 0x839F - 0x83B6
        // 0x83BF - 0x83D6
        if (codes[0] == 0x83
                && ((0x9F <= codes[1] && codes[1] <= 0xB6)
                        || (0xBF <= codes[1] && codes[1] <= 0xD6))) {
            return true;
        }
        return false;
    }

    /**
     * set core flag.
     *
     * @param context - application context.
     * @param enabled - flag value
     */
    public static void setCoreEnabled(Context context, boolean enabled) {
        // Uses the same setting id as isCoreFlagSet, so the two must change together.
        setCoreFlagValue(context, 131076, enabled);
    }

    /**
     * Converts interface id(int) to IfId.
     * @param id interface id
     * @return IfId, NULL if not found
     */
    public static IfId toNetworkId(int id) {
        // An unknown id gives IfId.NULL, which looks the same as the NULL id itself. Tests run in
        // source order, so a shared id would return the earlier constant.
        if (IfId.NULL.getCode() == id) {
            return IfId.NULL;
        }
        if (IfId.ID_1_1.getCode() == id) {
            return IfId.ID_1_1;
        }
        if (IfId.ID_1_3.getCode() == id) {
            return IfId.ID_1_3;
        }
        if (IfId.ID_1_5.getCode() == id) {
            return IfId.ID_1_5;
        }
        if (IfId.ID_1_7.getCode() == id) {
            return IfId.ID_1_7;
        }
        if (IfId.ID_1_9.getCode() == id) {
            return IfId.ID_1_9;
        }
        if (IfId.ID_3_1.getCode() == id) {
            return IfId.ID_3_1;
        }
        if (IfId.ID_3_3.getCode() == id) {
            return IfId.ID_3_3;
        }
        if (IfId.ID_3_5.getCode() == id) {
            return IfId.ID_3_5;
        }
        if (IfId.ID_3_7.getCode() == id) {
            return IfId.ID_3_7;
        }
        if (IfId.ID_3_11.getCode() == id) {
            return IfId.ID_3_11;
        }
        if (IfId.ID_3_13.getCode() == id) {
            return IfId.ID_3_13;
        }
        if (IfId.ID_3_19.getCode() == id) {
            return IfId.ID_3_19;
        }
        if (IfId.ID_3_28.getCode() == id) {
            return IfId.ID_3_28;
        }
        if (IfId.ID_3_21.getCode() == id) {
            return IfId.ID_3_21;
        }
        if (IfId.ID_3_23.getCode() == id) {
            return IfId.ID_3_23;
        }
        if (IfId.ID_3_25.getCode() == id) {
            return IfId.ID_3_25;
        }
        return IfId.NULL;
    }

    /**
     * Determine if the byte sequence is in the Shift_JIS ranges 0x8440 - 0x8460 or 0x8470 - 0x8491.
     *
     * @param bytes Byte sequence.
     * @return true if the argument is valid Shift_JIS-encoded value.
     */
    public static boolean isSjisCyrillicRange(byte[] bytes) {
        if (bytes == null || bytes.length != 2) {
            return false;
        }
        // The second bytes 0x61 to 0x6F, between the two ranges, are rejected.
        int[] codes = new int[] { bytes[0] & 0xFF, bytes[1] & 0xFF };

        // 0x8440 - 0x8460
        // 0x8470 - 0x8491
        if (codes[0] == 0x84
                && ((0x40 <= codes[1] && codes[1] <= 0x60)
                        || (0x70 <= codes[1] && codes[1] <= 0x91))) {
            return true;
        }
        return false;
    }

    /**
     * Set notice shown flag.
     * @param context Context
     * @param flag flag
     */
    public static void setPhoneCallEnabled(Context context, boolean flag) {
        SettingsUtil.setDefaultBooleanSetting(context, VoipConfig.B_ENABLE_PHONE_CALL, flag);
    }

    /**
     * Return interface version setting.
     * @param context Context
     * @return interface version setting
     */
    public static String getIfVersion(Context context) {
        return SettingsUtil.getDefaultStringSetting(context, VoipConfig.S_IF_VERSION);
    }

    /**
     * Returns true if the input string is valid mail address.
     * @param input String
     * @return true if the input string is valid mail address
     */
    public static boolean isValidEmail(String input) {
        if (input.matches("^([0-9a-zA-Z][0-9a-zA-Z_\\-\\.]*@([0-9a-zA-Z_\\-]+\\.)+[0-9a-zA-Z]+)$")) {
            return true;
        }
        return false;
    }

    /**
     * Set intro shown flag.
     * @param context Context
     * @param flag flag
     */
    public static void setFlagI0(Context context, boolean flag) {
        SettingsUtil.setDefaultBooleanSetting(context, VoipConfig.B_USE_INTRODUCE_CODE, flag);
    }

    /**
     * Get account name setting.
     * @param context Context
     * @return account name setting
     */
    public static String getSettingA1(Context context) {
        return SettingsUtil.getDefaultStringSetting(context, VoipConfig.S_OSS_PW);
    }

    /**
     * Returns true if the last screen is COMPW3 and the screen after PW3 is "COM0209" or "COM0215".
     *
     * @param context Context
     * @return true if COM0209 or COM0215 follows PW3
     */
    public static boolean isPw3ScreenAfterDialog(Context context) {
        // Both reads use valueOf, so a stored string that is not a CommandCode name throws
        // IllegalArgumentException, and null throws NullPointerException.
        OssSettings.CommandCode screen = OssUtil.getCarrierScreen(context);
        CommandCode lastScreenId = OssUtil.getLastScreen(context);
        if (lastScreenId == CommandCode.COMPW3) {
            if (screen == CommandCode.COM0209 || screen == CommandCode.COM0215) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set push registered flag.
     * @param context Context
     * @param flag flag
     */
    public static void setFlagP0(Context context, boolean flag) {
        SettingsUtil.setDefaultBooleanSetting(context, VoipConfig.B_SAVE_IS_UPDATED_GW_INFO, flag);
    }

    /**
     * Months in brief form.
     * @param context Context.
     * @param month month.
     * @return month String
     */
    public static String getMonthShortString(Context context, int month) {
        // In a Japanese locale the number itself is returned. Otherwise it is used directly as an
        // index into the resource array and must be within its bounds, or
        // ArrayIndexOutOfBoundsException is thrown.
        if (isJapaneseLocale()) {
            return Integer.toString(month);
        } else {
            return context.getResources().getStringArray(com.garrebex.voip.android.sdk050voip.R.array.month_short_string)[month];
        }
    }

    /**
     * Returns true if input character is Japanese.
     * @param input input character.
     * @return true if input character is Japanese character.
     */
    public static boolean isJapaneseCharacter(char input) {
        // Accepts a char only if its Shift_JIS form is two bytes long, is not an excluded code,
        // and falls in one of the ranges below. If the charset lookup fails, the result is false.
        String sval = String.valueOf(input);
        try {
            // Single-byte characters, and characters that Shift_JIS cannot represent and that
            // encode to a replacement, do not give exactly two bytes, so the length test below
            // rejects them.
            byte[] bytes = sval.getBytes("SJIS");
            if (bytes.length != 2) {
                return false;
            }

            // 特殊範囲の文字コードは不可とする
            if (OssUtil.isSjisSpecialRange(bytes)) {
                return false;
            }

            // A行、B行の基本範囲は可とする
            if (OssUtil.isSjisBasicRange(bytes)) {
                return true;
            }

            // C行とD行の混在範囲は可とする
            if (OssUtil.isSjisMixedRange(bytes)) {
                return true;
            }

            // 0x8140-0x819E
            if (OssUtil.isSjisSymbolRow(bytes)) {
                return true;
            }

            // 0x819F-0x81FC
            if (OssUtil.isSjisKatakanaRow(bytes)) {
                return true;
            }

            // 0x824F-0x829A
            if (OssUtil.isSjisHiraganaRow(bytes)) {
                return true;
            }

            // 0x829F-0x82F1
            if (OssUtil.isSjisHiraganaRange(bytes)) {
                return true;
            }

            // 0x8340-0x8396
            if (OssUtil.isSjisKatakanaRange(bytes)) {
                return true;
            }

            // 0x839F-0x83D6
            if (OssUtil.isSjisGreekRange(bytes)) {
                return true;
            }

            // 0x8440-0x8491
            if (OssUtil.isSjisCyrillicRange(bytes)) {
                return true;
            }

            // 0x889F-0x9872
            if (OssUtil.isSjisSpecialTwo(bytes)) {
                return true;
            }

            // 0x989F-0xEAA4
            if (OssUtil.isSjisFirstKanji(bytes)) {
                return true;
            }

        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, "Failed to String.getBytes(). ", e);
            return false;
        }

        return false;
    }

    /**
     * Save tutorial done flag.
     * @param context Context
     * @param flag flag
     */
    public static void setEditMyNumberEnabled(Context context, boolean flag) {
        SettingsUtil.setDefaultBooleanSetting(context, app.screen.VoipConfig.B_KEY_20, flag);
    }

    /**
     * Return account label setting.
     * @param context Context
     * @return account label setting
     */
    public static String getSettingH0(Context context) {
        return SettingsUtil.getDefaultStringSetting(context, VoipConfig.S_INTRODUCE_CODE);
    }

    /**
     * Check whether the specified string is Japanese only.
     *
     * @param input Input string.
     * @return true if input string is ok.
     */
    public static boolean isJapaneseString(String input) {
        if (input == null || input.length() == 0) {
            return false;
        }

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (!isJapaneseCharacter(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * apply contract setting.
     *
     * @param context Context.
     * @param bean    contract registration bean
     * @return true if updated registration params
     */
    public static boolean applyRegistrationParams(Context context, ContractFormSource bean) {
        // Returns true if any of the four items was written. Each item is compared and written on
        // its own, so only the differing items change.
        SettingsHandler util = new SettingsHandler(context);

        boolean changed1 = updateIfDiffers(util, "framework", 262147, bean.getPrimaryText());
        // updateIfChanged sits on the left of ||, so it always runs. With the operands swapped, a
        // true changed1 would short-circuit and skip the line-index write. The same holds for each
        // later || line here and in hasChangedSettings. The line index from the bean counts from 1
        // and is stored counting from 0, so index 1 is stored as 0. A null index throws from
        // intValue().
        boolean changed2 = updateIfChanged(util, "framework",
                65555, bean.getNumericValue().intValue() - 1)
                || changed1;

        boolean changed3 = updateIfDiffers(util, DefaultKeys.DEFAULT_KEY, VoipConfig.S_NICKNAME, bean.getSecondaryText()) || changed2;

        // The stored domain becomes the host part of the SIP URI. With SIP user "abc" and stored
        // domain "host", the value compared and stored below is "sip:abc@host".
        String oldSipUri = util.getStringSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.S_SIP_DOMAIN);
        String newSipUri = buildSipUri(bean, oldSipUri);

        boolean changed4 = updateIfDiffers(util, "framework.core", 327681, newSipUri) || changed3;

        return changed4;
    }

    /**
     * Return HTTP retry interval setting.
     * @param context Context
     * @return HTTP retry interval setting
     */
    public static int getSettingF0(Context context) {
        return SettingsUtil.getDefaultIntSetting(context, VoipConfig.I_HTTP_RETRY_INTERVAL);
    }

    /**
     * Returns true if input is Japanese and contains no ideographic space.
     * @param input String to check.
     * @return true if input is only full width
     */
    public static boolean isFullWidthOnly(String input) {
        if (input == null || input.length() == 0) {
            return false;
        }
        // U+3000 encodes to Shift_JIS 0x8140, which is inside the symbol row accepted by
        // isJapaneseCharacter, so it has to be rejected explicitly here.
        if (input.indexOf('\u3000') != -1) {
            return false;
        }
        return isJapaneseString(input);
    }

    /**
     * Set restart required flag.
     * @param context Context
     * @param flag flag
     */
    public static void setSkinChanged(Context context, boolean flag) {
        SettingsUtil.setDefaultBooleanSetting(context, VoipConfig.B_SKIN_CHANGED, flag);
    }

    /**
     * Return message setting.
     * @param context Context
     * @return message setting
     */
    public static String getSettingN0(Context context) {
        return SettingsUtil.getDefaultStringSetting(context, VoipConfig.S_SAVE_ALERT_MSG);
    }

    /**
     * Returns true if input String is Japanese.
     *
     * @param input The input exclude double escape codes.
     * @return true if input is Japanese
     */
    public static boolean isAllowedJapanese(String input) {
        return isJapaneseOrPlain(input, false);
    }

    /**
     * Set verified flag.
     * @param context Context
     * @param flag flag
     */
    public static void setFlagR0(Context context, boolean flag) {
        SettingsUtil.setDefaultBooleanSetting(context, VoipConfig.B_HAS_NEW_CANCELLATION, flag);
    }

    /**
     * Return the screen shown after PW3.
     * @param context Context
     * @return screen after PW3
     */
    public static CommandCode getCarrierScreen(Context context) {
        // valueOf throws for an empty or unknown stored name. The same applies to getLastScreen
        // and getScreenAfterDialog.
        return CommandCode.valueOf(SettingsUtil.getDefaultStringSetting(context, VoipConfig.S_SCREEN_AFTER_PW3));
    }

    /**
     * Returns true if input consists only of letters, digits, spaces, dots, hyphens and tildes
     * (half or full width).
     *
     * @param input The input string.
     * @return true if all characters are allowed
     */
    public static boolean isSafeNameChars(String input) {
        // Half-width and full-width Latin letters and digits pass, plus the listed spaces, dots,
        // hyphens and tildes. Any other character, including kana and kanji, fails. Null or empty
        // gives false.
        if (input == null || input.length() == 0) {
            return false;
        }

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (!(('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z')
                    || ('\uff21' <= c && c <= '\uff3a') || ('\uff41' <= c && c <= '\uff5a')
                    || ('0' <= c && c <= '9') || ('\uff10' <= c && c <= '\uff19')
                    || (c == ' ') || (c == '\u3000') || (c == '.') || (c == '\uff0e')
                    || (c == '-') || (c == '\u2010') || (c == '~') || (c == '\uff5e')
                    || (c == '\u30fc') || (c == '\uff0d') || (c == '\u2015'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Set account name setting.
     * @param context Context
     * @param value value
     */
    public static void setSettingA1(Context context, String value) {
        SettingsUtil.setDefaultStringSetting(context, VoipConfig.S_OSS_PW, value);
    }

    /**
     * Returns last displayed screen.
     * @param context Context
     * @return last displayed screen
     */
    public static CommandCode getLastScreen(Context context) {
        return CommandCode.valueOf(SettingsUtil.getDefaultStringSetting(context, VoipConfig.S_CURRENT_SCREEN));
    }

    /**
     * Returns true if input String is Japanese.
     *
     * @param input The input exclude double escape codes.
     * @param areaE Allow area E if true.
     * @return true if input is Japanese
     */
    public static boolean isJapaneseOrPlain(String input, boolean areaE) {
        if (input == null || input.length() == 0) {
            return false;
        }

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // With areaE set, U+E000 to U+E3BC, inside the private use area, pass. Because
            // isWideSymbol passes half-width ASCII, plain text is accepted here but not by
            // isJapaneseString. U+FF5E is accepted whatever the Shift_JIS test gives. A null or
            // empty input returns false.
            if ((areaE && (0xE000 <= c && c <= 0xE3BC))
                    || (OssUtil.isWideSymbol(c))
                    || (c == '\uff5e') // exception
                    || (isJapaneseCharacter(c))) {
                continue;
            }

            return false;
        }
        return true;
    }

    /**
     * Set account label setting.
     * @param context Context
     * @param value value
     */
    public static void setSettingH0(Context context, String value) {
        SettingsUtil.setDefaultStringSetting(context, VoipConfig.S_INTRODUCE_CODE, value);
    }

    /**
     * Returns Screen after closing "Error Dialog". Not PW3
     * @param context Context
     * @return Screen after closing "Error Dialog"
     */
    public static CommandCode getScreenAfterDialog(Context context) {
        return CommandCode.valueOf(SettingsUtil.getDefaultStringSetting(context, VoipConfig.S_SCREEN_AFTER_CLOSING_DIALOG));
    }

    /**
     * Returns true if input String is Katakana.
     *
     * @param input the string.
     * @return true if input is Katakana string and padding space.
     */
    public static boolean isKatakanaRegex(String input) {
        String regex = null;

        try {
            // The character class holds U+30A1 to U+30F6, U+3000, and the single character decoded
            // from the Shift_JIS pair 0x81 0x5B. The + needs at least one character, so "" is
            // false. A null input throws, and a missing Shift_JIS charset gives false.
            regex = new StringBuilder()
                    .append("^") // begin
                    .append("[\u30a1-\u30f6")
                    .append('\u3000')
                    .append(new String(new byte[] { (byte) 0x81, (byte) 0x5B }, "SJIS"))
                    .append("]+")
                    .append("$") // end
                    .toString();
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, "Encoding erro occurred. ", e);
            return false;
        }

        return input.matches(regex);
    }

    /**
     * Set message from a string resource.
     * @param context Context
     * @param messageRes resource id of message
     */
    public static void setMessageFromResource(Context context, int messageRes) {
        String message = context.getString(messageRes);
        OssUtil.setSettingN0(context, message);
    }

    /**
     * Retrieve the initial screen when starting.<br>
     * This method may save last displayed screen.
     *
     * @param context Context
     * @param prevScreen previous screen
     * @return CommandCode
     */
    public static CommandCode getScreenIdWhenStarting(Context context, CommandCode prevScreen) {
        // The contract state is read before the white-label check. A stored value that is not a
        // ContractStatus name makes valueOf throw, even when OSS is disabled.
        ContractStatus contractState = getContractState(context);
        boolean useOss = isUseOss(context);
        Logger.debug(TAG, "getScreenIdWhenStarting: PreviousScreen=[" + prevScreen
                + "],ContractState=[" + contractState + "],useOss=[" + useOss + "]");

        // A white-label OSS-disabled build overrides every later rule, including the previous
        // screen.
        if (WhiteLabelUtils.isOssDisabled(context)) {
            return CommandCode.COM01XX;
        }

        // Contract screens are decided entirely inside this block and never reach the non-contract
        // rules below.
        if (prevScreen.isGroup0200()) {
            if (!useOss) {
                /*
                 * If not use OSS, relocate to "0601".
                 */
                return CommandCode.COM0601;
            }

            if (isContractedState(contractState)) {
                /*
                 * If contracted, relocate "0601" unless prevScreen is "0216".
                 */
                if (prevScreen == CommandCode.COM0216) {
                    return prevScreen;
                } else {
                    return CommandCode.COM0601;
                }
            }

            // Only COM0209, COM0210 and COM0215 are restored here. Any other contract screen, when
            // not contracted, goes back to COM0201.
            switch (prevScreen) {
                case COM0209:
                case COM0210:
                    CommandCode restoreScreenId = getScreenAfterDialog(context);
                    Logger.debug(TAG, "getScreenIdWhenStarting: getScreenIdAfterClosingDialog returned [" + restoreScreenId
                            + "]");

                    // set null screen command
                    CommandCode nullScreen = CommandCode.NONE;
                    // The saved dialog screen is cleared to NONE before returning, so the restore
                    // happens once. The next start from COM0209 or COM0210 keeps prevScreen.
                    setScreenState(context, nullScreen);
                    // NONE counts as "nothing saved", so prevScreen is kept.
                    return (restoreScreenId == null || restoreScreenId == nullScreen) ? prevScreen : restoreScreenId;

                case COM0215:
                    return prevScreen;
            }

            // Else, return initial screen.
            return CommandCode.COM0201;
        }

        if (!useOss) {
            /*
             * If not use OSS, return Top Screen
             */
            return CommandCode.COM01XX;
        }

        // PW3 is kept only when the screen after it is COM0209 or COM0215. Otherwise the
        // contract-state switch below decides; this branch does not return early.
        if (prevScreen == CommandCode.COMPW3) {
            CommandCode screen = getCarrierScreen(context);
            Logger.debug(TAG, "getScreenIdWhenStarting: getScreenAfterPw3 returned [" + screen + "]");
            if (screen == CommandCode.COM0209 || screen == CommandCode.COM0215) {
                return CommandCode.COMPW3;
            }
            // Else, continue with the conditions below.
        } else if (prevScreen.isGroup0700() || prevScreen == CommandCode.WEBVIEW_FROM_ADMIN) {
            // Relocate "0601" while returning from various screen.
            return CommandCode.COM0601;
        }

        // CONTRACTED is not listed. A contracted start from a screen not handled above therefore
        // ends on COM01XX, as does every other unlisted state.
        switch (contractState) {
            case AUTHORIZED:
            case PRE_CONTRACT_NOT_AUTHORIZED:
            case PRE_CONTRACT_AUTHORIZING:
            case NONE: // on going
                return CommandCode.COM0201;
            default:
                break;
        }

        // default: not found
        return CommandCode.COM01XX;
    }

    /**
     * Returns true if input String is Katakana.
     *
     * @param input the string.
     * @return true if input is Katakana string and not padding space.
     */
    public static boolean isKatakanaOnly(String input) {
        String regex = null;

        try {
            // Same class as isKatakanaRegex but without U+3000, so space-padded input fails.
            regex = new StringBuilder()
                    .append("^") // begin
                    .append("[\u30a1-\u30f6")
                    .append(new String(new byte[] { (byte) 0x81, (byte) 0x5B }, "SJIS"))
                    .append("]+")
                    .append("$") // end
                    .toString();
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, "Encoding erro occurred. ", e);
            return false;
        }

        return input.matches(regex);
    }

    /**
     * Set message setting.
     * @param context Context
     * @param value value
     */
    public static void setSettingN0(Context context, String value) {
        SettingsUtil.setDefaultStringSetting(context, VoipConfig.S_SAVE_ALERT_MSG, value);
    }

    /**
     * Return OSS server address setting.
     * @param context Context
     * @return OSS server address
     */
    public static String getHost(Context context) {
        return SettingsUtil.getDefaultStringSetting(context, VoipConfig.S_OSS_SERVER_ADDRESS);
    }

    /**
     * Tests a byte sequence for Shift_JIS codes 0x8160 and 0x817C.
     *
     * @param bytes byte sequence.
     * @return true if the argument is valid Shift_JIS-encoded value.
     */
    public static boolean isSjisBasicRange(byte[] bytes) {
        if (bytes == null || bytes.length != 2) {
            return false;
        }

        // 0x8160 is also an excluded code in isSjisSpecialRange, which isJapaneseCharacter tests
        // first. Through that path, only 0x817C is accepted here.
        int[] codes = new int[] { bytes[0] & 0xFF, bytes[1] & 0xFF };

        // 0x8160
        // 0x817C
        if (codes[0] == 0x81 && (codes[1] == 0x60 || codes[1] == 0x7C)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Save newSyncType.
     * @param context Context
     * @param type new sync type
     */
    public static void setLastSyncType(Context context, CancelStatus type) {
        // A null type is stored as INVALID, so this method never writes an empty value.
        if (type == null) {
            type = CancelStatus.INVALID;
        }
        SettingsUtil.setDefaultStringSetting(context, VoipConfig.S_SAVE_CUSTOMER_STATE, type.name());
    }

    /**
     * Return OSS server port setting.
     * @param context Context
     * @return OSS server port
     */
    public static int getPort(Context context) {
        return SettingsUtil.getDefaultIntSetting(context, VoipConfig.I_OSS_SERVER_PORT);
    }

    /**
     * Tests a byte sequence for Shift_JIS codes 0x8160, 0x8161, 0x8191, 0x8192 and 0x81CA.
     *
     * @param bytes byte sequence.
     * @return true if the argument is one of the special codes.
     */
    public static boolean isSjisSpecialRange(byte[] bytes) {
        if (bytes == null || bytes.length != 2) {
            return false;
        }

        int[] codes = new int[] { bytes[0] & 0xFF, bytes[1] & 0xFF };

        if (codes[0] == 0x81 && (
                codes[1] == 0x60
                || codes[1] == 0x61
                || codes[1] == 0x91
                || codes[1] == 0x92
        || codes[1] == 0xCA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Save pending call ID.
     * @param context Context
     * @param id pending call ID.
     */
    public static void setPendingCallType(Context context, ErrorCode id) {
        // A null id is stored as "", not as a constant name.
        if (id == null) {
            SettingsUtil.setDefaultStringSetting(context, VoipConfig.S_SAVE_ERR_CODE, "");
        } else {
            SettingsUtil.setDefaultStringSetting(context, VoipConfig.S_SAVE_ERR_CODE, id.name());
        }
    }

    /**
     * Returns launch count setting.
     * @param context Context
     * @return launch count setting
     */
    public static int getSettingH2(Context context) {
        return SettingsUtil.getDefaultIntSetting(context, VoipConfig.I_SKIN_WIDTH);
    }

    /**
     * Returns true if the current contract state is active.
     * @param context Context
     * @return true if the current contract state is active.
     */
    public static boolean isContracted(Context context) {
        return isActiveContractState(getContractState(context));
    }

    /**
     * Set pending message id.
     * @param context Context
     * @param id pending response id.
     */
    public static void setPendingMessageType(Context context, ResponseCode id) {
        // A null id is stored as "", not as a constant name.
        if (id == null) {
            SettingsUtil.setDefaultStringSetting(context, VoipConfig.S_SAVE_RESP_CODE, "");
        } else {
            SettingsUtil.setDefaultStringSetting(context, VoipConfig.S_SAVE_RESP_CODE, id.name());
        }
    }

    /**
     * Return web page index setting.
     * @param context Context
     * @return web page index setting
     */
    public static int getSkinAlpha(Context context) {
        return SettingsUtil.getDefaultIntSetting(context, VoipConfig.I_SKIN_BUTTON_ALPHA);
    }

    /**
     * Returns true if specified state is active contract.
     * (CONTRACTED, AUTHORIZED, PRE_CONTRACT_NOT_AUTHORIZED, PRE_CONTRACT_AUTHORIZING)
     * @param state contract state
     * @return true if specified state is active contract.
     */
    public static boolean isActiveContractState(ContractStatus state) {
        // Includes the pre-contract states. isContractedOrAuthorized and isContractedState accept
        // narrower sets. A null state throws NullPointerException in the switch.
        switch (state) {
            case CONTRACTED:
            case AUTHORIZED:
            case PRE_CONTRACT_NOT_AUTHORIZED:
            case PRE_CONTRACT_AUTHORIZING:
                return true;

            default:
                return false;
        }
    }

    /**
     * Set the screen shown after PW3.
     * @param context Context
     * @param state screen
     */
    public static void setCarrierScreen(Context context, CommandCode state) {
        SettingsUtil.setDefaultStringSetting(context, VoipConfig.S_SCREEN_AFTER_PW3, state.name());
    }

    /**
     * Returns web scroll position setting.
     * @param context Context
     * @return web scroll position setting
     */
    public static int getBackgroundType(Context context) {
        return SettingsUtil.getDefaultIntSetting(context, VoipConfig.I_SKIN_IMAGE_SCALING);
    }

    /**
     * Return OSS "is secure" setting.
     * @param context Context
     * @return OSS "is secure" setting
     */
    public static boolean isSecure(Context context) {
        return SettingsUtil.getDefaultBooleanSetting(context, VoipConfig.B_OSS_IS_SECURE);
    }

    /**
     * Set last screen as a string.
     * @param context Context
     * @param key screen name
     */
    public static void setScreenKey(Context context, String key) {
        // This writes the same key as setDeviceScreen without any check. getLastScreen parses it
        // with valueOf, so the key must be a CommandCode name.
        SettingsUtil.setDefaultStringSetting(context, VoipConfig.S_CURRENT_SCREEN, key);
    }

    /**
     * Return error count setting.
     * @param context Context
     * @return error count setting
     */
    public static int getSettingI2(Context context) {
        return SettingsUtil.getDefaultIntSetting(context, VoipConfig.I_SKIN_HEIGHT);
    }

    /**
     * Return first launch flag.
     * @param context Context
     * @return first launch flag
     */
    public static boolean isPriorityIdleEnabled(Context context) {
        return SettingsUtil.getDefaultBooleanSetting(context, app.screen.VoipConfig.B_KEY_21);
    }

    /**
     * Set last screen.
     * @param context Context
     * @param commandId Command Id
     */
    public static void setDeviceScreen(Context context, CommandCode commandId) {
        SettingsUtil.setDefaultStringSetting(context, VoipConfig.S_CURRENT_SCREEN, commandId.name());
    }

    /**
     * Return web uri setting.
     * @param context Context
     * @return web uri, or null if empty
     */
    public static Uri getWebUri(Context context) {
        String uri = SettingsUtil.getDefaultStringSetting(context, VoipConfig.S_SKIN_IMAGE_URI);
        // An empty stored string means no URI. setWebUri writes "" for null, so null reads back as
        // null.
        if (!TextUtils.isEmpty(uri)) {
            return Uri.parse(uri);
        } else {
            return null;
        }
    }

    /**
     * Returns true if input String is only spaces or ideographic spaces
     * @param input the string.
     * @return true if input is spaces or ideographic spaces
     */
    public static boolean isKatakanaSpace(String input) {
        // Only ASCII space and U+3000 count, and at least one is needed, so "" is false. A null
        // input throws.
        String regex = new StringBuilder()
                .append("^") // begin
                .append("[ \u3000]")
                .append("+")
                .append("$") // end
                .toString();

        return input.matches(regex);
    }

    /**
     * Set screen after closing dialog.
     * @param context Context
     * @param value value
     */
    public static void setScreenState(Context context, CommandCode value) {
        SettingsUtil.setDefaultStringSetting(context, VoipConfig.S_SCREEN_AFTER_CLOSING_DIALOG, value.name());
    }

    /**
     * Returns display count setting.
     * @param context Context
     * @return display count setting
     */
    public static int getSkinColor(Context context) {
        return SettingsUtil.getDefaultIntSetting(context, VoipConfig.I_SKIN_STRING_COLOR);
    }

    /**
     * Return true if the char code is wide symbol.
     * @param c char
     * @return true if the char code is wide symbol
     */
    public static boolean isWideSymbol(char c) {
        // Every key of fullWidthMap counts as a wide symbol. Those keys are half-width ASCII code
        // points, so plain ASCII from space to '}' passes, except '`', which has no entry. Adding
        // a key to that table also widens what isJapaneseOrPlain accepts.
        if (fullWidthMap.containsKey((int) c)) {
            return true;
        }

        switch (c) {
            case '\u2022': // BULLET
            case '\uff65': // HALFWIDTH KATAKANA MIDDLE DOT
            case '\uff70': // HALFWIDTH PROLONGED SOUND MARK
            case '\u00a5': // YEN SIGN
                return true;
            default:
                return false;
        }
    }

    /**
     * Set first launch flag.
     * @param context Context
     * @param flag flag
     */
    public static void setPriorityIdleEnabled(Context context, boolean flag) {
        SettingsUtil.setDefaultBooleanSetting(context, app.screen.VoipConfig.B_KEY_21, flag);
    }

    /**
     * set mapping value to map instance.
     * @param map target object
     * @param keyValues mapping values
     */
    private static void fillMap(Map<Integer, Integer> map, Integer[][] keyValues) {
        for (Integer[] kv : keyValues) {
            // A later pair with the same key replaces the earlier one.
            map.put(kv[0], kv[1]);
        }
    }

    /**
     * Return service label setting.
     * @param context Context
     * @return service label setting
     */
    public static String getSettingL1(Context context) {
        return SettingsUtil.getDefaultStringSetting(context, VoipConfig.S_TCALL_TELNOS);
    }

    /**
     * Returns true if the input is 11 digits starting with 080 or 090.
     * @param input input String.
     * @return true if it is phone mobile number.
     */
    public static boolean isPhoneMobile(String input) {
        // Exactly eleven digits with no separators, e.g. "09012345678". A null input throws.
        if (input.matches("^0[89]0[0-9]{8}$")) {
            return true;
        }
        return false;
    }

    /**
     * Stores the profile values and returns true if any of them changed.
     * @param context Context.
     * @param bean contract response bean.
     * @return true if any stored value changed.
     */
    public static boolean hasChangedSettings(Context context, SipProfile bean) {
        SettingsHandler util = new SettingsHandler(context);

        boolean changed1 = updateIfDiffers(util, "framework", 196615, bean.getSipId());
        // Every update call stays on the left of ||, so all three values are checked and written
        // even after an earlier one changed.
        boolean changed2 = updateIfDiffers(util, "beagle", 1245186, bean.getSipPwd())
                || changed1;
        boolean changed3 = updateIfDiffers(util, DefaultKeys.DEFAULT_KEY, VoipConfig.S_TELNO, bean.getRNo050())
                || changed2;

        return changed3;
    }

    /**
     * add items into Set.
     * @param set target.
     * @param category category name.
     */
    private static void addAllToSet(Set<String> set, String[] category) {
        for (String code : category) {
            set.add(code);
        }
    }

    /**
     * Returns timer Y setting.
     * @param context Context
     * @return timer Y setting
     */
    public static int getSettingTimerZ(Context context) {
        return SettingsUtil.getDefaultIntSetting(context, VoipConfig.I_TIMER_Y);
    }

    /**
     * Returns true if the input number is valid phone number.
     * @param number input number.
     * @param mobileForConferenceCall Rejects 10-digit 0[5789]0 numbers first if "true".
     * @return if it is valid phone number.
     */
    public static boolean isValidPhone(String number, boolean mobileForConferenceCall) {
        // A null number throws from matches(). With the flag set, only eleven-digit 0[5789]0
        // numbers pass, plus ten-digit 0N numbers whose prefix is not 0[5789]0.
        if (mobileForConferenceCall) {
            // check if corresponds to 0X0NNNNNNN format.
            if (number.matches("^0[5789]0[0-9]{7}$")) {
                // The ten-digit 0[5789]0 test must come before isPhone0X, which would otherwise
                // accept the same number. For example, "0501234567" matches ^0[1-9][0-9]{8}$ and
                // passes when the flag is false.
                return false;
            }
            // check if corresponds to 0X0NNNNNNNN format.
            if (number.matches("^0[5789]0[0-9]{8}$")) {
                return true;
            } else {
                // check if corresponds to 0NNNNNNNNN format.
                if (isPhone0X(number)) {
                    return true;
                }
            }

            return false;
        } else {
            // check if corresponds to 0X0NNNNNNNN, 0NNNNNNNNN format.
            if (number.matches("^0[5789]0[0-9]{8}$")) {
                return true;
            } else {
                if (isPhone0X(number)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Set launch count.
     * @param context Context
     * @param value value
     */
    public static void setSettingH2Int(Context context, int value) {
        SettingsUtil.setDefaultIntSetting(context, VoipConfig.I_SKIN_WIDTH, value);
    }

    /**
     * Converts halfwidth character to fullwidth.
     * @param input char.
     * @return fullwidth.
     */
    public static char toFullWidthChar(char input) {
        // Printable ASCII maps through the table: 'A' (0x41) becomes U+FF21 and '!' becomes
        // U+FF01. Some targets lie outside the FFxx block: space becomes U+3000, '"' becomes
        // U+201D, '\'' becomes U+2019, and both '-' and '~' become U+2010. A character with no
        // entry and no case below is returned unchanged.
        Integer value = fullWidthMap.get((int) input);
        if (value != null) {
            // fullwidth
            return (char) (int) value;
        }
        switch (input) {
            case '\u2022':
            case '\uff65':
                return '\u30fb'; // middle dot
            case '\uff70':
                return '\u2010'; // U+2010
            case '\u00a5':
                return '\uffe5'; // U+FFE5
            default:
                return input;
        }
    }

    /**
     * Returns URI-Link secret key.
     * @param context Context.
     * @return secret key
     */
    public static String getUrilinkSecretKey(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // decodeValue is applied to both the stored string and the resource default.
        String secret = settings.getString("pref_urilink_secret_key",
                context.getString(com.garrebex.voip.android.sdk050voip.R.string.defval_urilink_secret_key));
        return ImsSettingsUtils.decryptValue(secret);
    }

    /**
     * Return pending flag.
     * @param context Context
     * @return pending flag
     */
    public static boolean isFlagT0Enabled(Context context) {
        return SettingsUtil.getDefaultBooleanSetting(context, VoipConfig.B_IS_FIRED_TIMING_A_ON_CALL);
    }

    /**
     * Set web page index.
     * @param context Context
     * @param value value
     */
    public static void setSkinAlpha(Context context, int value) {
        SettingsUtil.setDefaultIntSetting(context, VoipConfig.I_SKIN_BUTTON_ALPHA, value);
    }

    /**
     * Normalize symbols characters.
     * @param input input string.
     * @return string that symbols are replaced.
     */
    public static String normalizeSymbols(String input) {
        if (input == null || input.length() == 0) {
            return input;
        }

        int len = input.length();
        StringBuilder buf = new StringBuilder();

        for (int i = 0; i < len; i++) {
            char c = input.charAt(i);
            // Dash-like characters become U+2010, and all others go through toFullWidthChar. "A-1"
            // becomes U+FF21, U+2010, U+FF11. Null or empty input is returned as is.
            if (isDashChar(c)) {
                buf.append(mapDashChar(c));
            } else {
                buf.append(toFullWidthChar(c));
            }
        }

        return buf.toString();
    }

    /**
     * Return application url.
     * @param context Context.
     * @return application url
     */
    public static String getApplicationUrl(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String appUrl = settings.getString("pref_application_url",
                context.getString(com.garrebex.voip.android.sdk050voip.R.string.defval_application_url));
        return ImsSettingsUtils.decryptValue(appUrl);
    }

    /**
     * Clear pending flag.
     * @param context Context
     * @return true if the flag was set
     */
    public static boolean clearPendingSetting(Context context) {
        if (isFlagT0Enabled(context)) {
            // The flag is written only when it is set. The return value tells whether it was
            // cleared.
            setFlagT0Bool(context, false);
            return true;
        }
        return false;
    }

    /**
     * Set web scroll position.
     * @param context Context
     * @param value value
     */
    public static void setBackgroundType(Context context, int value) {
        SettingsUtil.setDefaultIntSetting(context, VoipConfig.I_SKIN_IMAGE_SCALING, value);
    }

    /**
     * Maps dash-like characters to U+2010 HYPHEN.
     * @param c character
     * @return mapped character.
     */
    public static char mapDashChar(char c) {
        // A character not in dashMap is returned unchanged. U+30FC becomes U+2010.
        Integer value = dashMap.get((int) c);
        if (value == null) {
            return c; // not dash
        }
        return (char) (int) value;
    }

    /**
     * Return restart required flag.
     * @param context Context
     * @return restart required flag
     */
    public static boolean isSkinChanged(Context context) {
        return SettingsUtil.getDefaultBooleanSetting(context, VoipConfig.B_SKIN_CHANGED);
    }

    /**
     * Return init setting done flag.
     * @param context Context
     * @return init setting done flag
     */
    public static boolean isFlagV0Enabled(Context context) {
        return SettingsUtil.getDefaultBooleanSetting(context, VoipConfig.B_IS_INITIAL_SETTING_BY_RECONFIG);
    }

    /**
     * Set error count.
     * @param context Context
     * @param value value
     */
    public static void setSettingI2Int(Context context, int value) {
        SettingsUtil.setDefaultIntSetting(context, VoipConfig.I_SKIN_HEIGHT, value);
    }

    /**
     * Return filter String (dash-like characters replaced by U+2010 HYPHEN).
     * @param input filer String.
     * @return mapped string.
     */
    public static String mapDashString(String input) {
        if (input == null || input.length() == 0) {
            return input;
        }

        int len = input.length();
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // Each character is mapped on its own. Null or empty input is returned unchanged.
            char c = mapDashChar(input.charAt(i));
            buf.append(c);
        }

        return buf.toString();
    }

    /**
     * Returns true if input String is 050 phone number.
     * @param input input string.
     * @return true if input String is 050 phone number.
     */
    public static boolean isPhone050(String input) {
        // Exactly eleven digits starting with 050, with no separators.
        if (input.matches("^050[0-9]{8}$")) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if input String is only corresponds to fullwidth charcters.
     *
     * @param input String. (exclude double escape codes)
     * @return true if there is no halfwidth character
     */
    public static boolean isNotHalfWidth(String input) {
        // Fails if any character is in U+0020 to U+007E or is half-width katakana U+FF61 to
        // U+FF9F. Control characters such as tab are outside both ranges and pass. An empty string
        // fails because of the +.
        String regex = new StringBuilder()
                .append("^")
                .append("[^ -~\uff61-\uff9f]")
                .append("+")
                .append("$")
                .toString();

        return input.matches(regex);
    }

    /**
     * Save web uri setting.
     * @param context Context
     * @param uri uri
     */
    public static void setWebUri(Context context, Uri uri) {
        // A null uri is stored as "", which getWebUri reads back as null.
        if (uri != null) {
            String value = uri.toString();
            SettingsUtil.setDefaultStringSetting(context, VoipConfig.S_SKIN_IMAGE_URI, value);
        } else {
            SettingsUtil.setDefaultStringSetting(context, VoipConfig.S_SKIN_IMAGE_URI, "");
        }
    }

    /**
     * Build sip-uri.
     * @param form ContractFormSource.
     * @param oldSipUri current sip domain setting
     * @return new sip-uri
     */
    private static String buildSipUri(ContractFormSource form, String oldSipUri) {
        String newOne = "sip:" + form.getSecondaryText() + "@" + oldSipUri;
        return newOne;
    }

    /**
     * Returns true if input String is 10 digits starting with 0 followed by a non-zero digit.
     *
     * @param input input String.
     * @return true if input String is phone 0NNNNNNNNN
     */
    public static boolean isPhone0X(String input) {
        // Exactly ten digits, and the second digit must be 1 to 9. "0312345678" passes and
        // "0012345678" fails.
        if (input.matches("^0[1-9][0-9]{8}$")) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if input String is only KATAKANA.
     *
     * @param input input String.
     * @return true if input String is only KATAKANA.
     */
    public static boolean isKatakanaOnlyString(String input) {
        // Neither space nor the extra character allowed by isKatakanaOnly passes here.
        if (input.matches("^[\u30a1-\u30f6]+$")) {
            return true;
        }
        return false;
    }

    /**
     * Set display count.
     * @param context Context
     * @param value value
     */
    public static void setSkinColor(Context context, int value) {
        SettingsUtil.setDefaultIntSetting(context, VoipConfig.I_SKIN_STRING_COLOR, value);
    }

    /**
     * Returns YYYYMM string.
     * @param cal Calendar
     * @return YYYYMM string
     */
    public static String formatYearMonth(Calendar cal) {
        StringBuilder buf = new StringBuilder();
        // MONTH is zero-based, hence the +1. YEAR 987 with MONTH 0 gives "098701".
        buf.append(String.format("%04d", cal.get(Calendar.YEAR)));
        buf.append(String.format("%02d", cal.get(Calendar.MONTH) + 1));
        return buf.toString();
    }

    /**
     * Returns true if CONTRACTED or AUTHORIZED.
     * @param state contract status
     * @return true if CONTRACTED or AUTHORIZED
     */
    public static boolean isContractedOrAuthorized(ContractStatus state) {
        switch (state) {
            case CONTRACTED:
            case AUTHORIZED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true if input is a dash-like character.
     * @param input input char.
     * @return true if input is a dash-like character.
     */
    public static boolean isDashChar(char input) {
        return dashMap.containsKey((int) input);
    }

    /**
     * Save OSS state saved flag.
     * @param context Context
     * @param value value
     * @return result of the store
     */
    public static boolean saveFlagT0(Context context, boolean value) {
        return SettingsUtil.setDefaultBooleanSetting(context, VoipConfig.B_IS_SUSPENDED, value);
    }

    /**
     * 指定文字列をURLエンコードする。
     * @param str エンコード対象文字列。
     * @param charset 文字セット。省略時は"ISO-8859-1"。
     * @return エンコードした文字列。
     */
    private static String urlEncode(String str, String charset) {
        try {
            // A null charset means ISO-8859-1. An unknown charset name surfaces as an unchecked
            // IllegalArgumentException. URLEncoder turns a space into '+'.
            return URLEncoder.encode(str, charset == null ? "ISO-8859-1" : charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns web enabled flag.
     * @param context Context
     * @return web enabled flag
     */
    public static boolean isSkinEnabled(Context context) {
        return SettingsUtil.getDefaultBooleanSetting(context, VoipConfig.B_SKIN_ENABLED);
    }

    /**
     * Removes all line breaks.
     * @param input input string.
     * @return string that removed line breaks.
     */
    public static String removeLineBreaks(String input) {
        if (input == null || input.length() == 0) {
            return input;
        }

        // replaceAll treats the separator as a regex, and only that exact sequence is removed.
        // With "\n" as the separator, a lone "\r" stays.
        return input.replaceAll(lineSeparator, "");
    }

    /**
     * Set pending flag.
     * @param context Context
     * @param flag flag
     */
    public static void setFlagT0Bool(Context context, boolean flag) {
        SettingsUtil.setDefaultBooleanSetting(context, VoipConfig.B_IS_FIRED_TIMING_A_ON_CALL, flag);
    }

    /**
     * Escapes for URL String.
     * @param raw original string
     * @return escaped String
     */
    public static String escapeUrlChars(String raw) {
        // Only %, ?, ' and # are escaped, each in a single pass, so nothing is escaped twice:
        // "a?b%" gives "a%3fb%25". '?' uses lowercase hex. A null raw throws.
        StringBuilder buf = new StringBuilder(raw.length());
        char[] chars = raw.toCharArray();
        for (char c : chars) {
            switch (c) {
                case '%':
                    buf.append("%25");
                    break;

                case '?':
                    buf.append("%3f");
                    break;

                case '\'':
                    buf.append("%27");
                    break;

                case '#':
                    buf.append("%23");
                    break;

                default:
                    buf.append(c);
                    break;
            }
        }
        return buf.toString();
    }

    /**
     * Returns OSS "check certificate" setting.
     * @param context Context
     * @return OSS "check certificate" setting
     */
    public static boolean isCertificateCheckForced(Context context) {
        return SettingsUtil.getDefaultBooleanSetting(context, VoipConfig.B_OSS_IS_CHECK_CERT);
    }

    /**
     * Removes all spaces.
     * @param input input string.
     * @return string that removed spaces.
     */
    public static String removeSpaces(String input) {
        // A null or empty input gives "", not the input, unlike normalizeSymbols and
        // mapDashString, which return it unchanged. Only ASCII space and U+3000 are removed; tabs
        // stay.
        StringBuffer sb = new StringBuffer();
        if (input == null || input.length() == 0) {
            return sb.toString();
        }

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == ' ' || c == '\u3000') {
                continue;
            }
            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Set init setting done flag.
     * @param context Context
     * @param flag flag
     */
    public static void setFlagV0(Context context, boolean flag) {
        SettingsUtil.setDefaultBooleanSetting(context, VoipConfig.B_IS_INITIAL_SETTING_BY_RECONFIG, flag);
    }

    /**
     * 名前と値のリストを文字セットでURLエンコードし、名前=値を'&'で連結した文字列にする。
     * 値がnullまたは空の場合は名前のみを出力する。
     *
     * @param arguments クエリ文字列を保持するオブジェクトのリスト。
     * @param charset 文字セット。指定なしで"ISO-8859-1"。
     * @return エンコードした文字列。
     */
    public static String buildQueryString(
            final List<? extends NameValuePair> arguments,
            final String charset) {
        // URLエンコード済みパラメータ文字列保持用
        final StringBuilder result = new StringBuilder();

        String encodedName = null;
        String encodedValue = null;
        // ポストデータ一覧分のループ
        for (final NameValuePair nv : arguments) {
            encodedName = urlEncode(nv.getName(), charset);
            final String value = nv.getValue();
            // A null or empty value drops both the value and the '='. For example,
            // [(a,"1"),(b,"")] gives "a=1&b". An empty list gives "".
            encodedValue = value == null || value.length() == 0 ? null
                    : urlEncode(value, charset);

            // 既にデータがあるときだけ区切り文字を足す
            if (result.length() > 0) {
                // The '&' is added only between pairs, never before the first or after the last.
                result.append('&');
            }
            result.append(encodedName);

            // valueがnullなら'='も付けない
            if (encodedValue == null) {
                continue;
            }
            result.append('=');
            result.append(encodedValue);
        }
        return result.toString();
    }

    /**
     * is enable 070 and 0abj.
     * @param context Context
     * @return true if enable
     */
    public static boolean isEnable070Abj(Context context) {
        // parseBoolean gives true only for "true", ignoring case. Any other resource text gives
        // false.
        return Boolean.parseBoolean(context.getString(com.garrebex.voip.android.sdk050voip.R.string.defval_enable_070_0abj));
    }

    /**
     * Clear "oss_preference_0207".
     * @param context Context
     */
    public static void clearOss0207Prefs(Context context) {
        ImsSettingsUtils.clearSharedPreferences(context, "oss_preference_0207");
    }

    /**
     * Start "MainDialer" and set flags.<br>
     * Intent is set as below.
     * <ul>
     * <li>Intent.FLAG_ACTIVITY_CLEAR_TOP</li>
     * <li>Extra String name="EXTRA_TAB_TAG", value="Dialer"</li>
     * </ul>
     * @param context Context
     */
    public static void startMainDialer(Context context) {
        // setFlags replaces any flags set earlier on the intent, leaving only
        // FLAG_ACTIVITY_CLEAR_TOP.
        Intent intent = new Intent(ImsActions.CURRENT_TAB_ACTION, null, context, MainActivity.class);
        intent.putExtra("EXTRA_TAB_TAG", "Dialer");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * <p>
     * Formatted phone with hyphens.
     * Ex.
     * <li> "0501234567" -> "050-1234-567"</li>
     * <li> "05012345678" -> "050-1234-5678"</li>
     * </p>
     * @param input phone String.
     * @return formatted phone number with hyphens.
     */
    public static String formatPhone(String input) {
        StringBuilder sb = new StringBuilder(input);
        // The insert at 8 counts the hyphen already added at 3. "05012345678" becomes
        // "050-12345678" and then "050-1234-5678". Input shorter than seven characters throws
        // StringIndexOutOfBoundsException.
        sb.insert(3, '-');
        sb.insert(8, '-');
        return sb.toString();
    }

    /**
     * Returns true is CONTRACTED.
     * @param context Context
     * @return true is CONTRACTED
     */
    public static boolean isContractedOnly(Context context) {
        return isContractedState(getContractState(context));
    }

    /**
     * Clear "oss_preference_0607".
     * @param context Context
     */
    public static void clearOss0607Prefs(Context context) {
        ImsSettingsUtils.clearSharedPreferences(context, "oss_preference_0607");
    }

    /**
     * Start "MainActivity" with flag Intent.FLAG_ACTIVITY_CLEAR_TOP.
     * Activities above "MainActivity" will be finished.
     * @param context Context
     */
    public static void startMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // setFlags replaces all flags, so FLAG_ACTIVITY_CLEAR_TOP is the only flag on the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * <p>
     * Formatted phone with hyphens.
     * Ex.
     * <li> "09012" -> "090-12"</li>
     * <li> "090123" -> "090-123"</li>
     * </p>
     * @param input phone String.
     * @return formatted phone number with hyphens.
     */
    public static String formatPartialPhone(String input) {
        StringBuilder sb = new StringBuilder(input);
        // Input shorter than three characters throws StringIndexOutOfBoundsException. "09012"
        // gives "090-12".
        sb.insert(3, '-');
        return sb.toString();
    }

    /**
     * Returns true if specified state is CONTRACTED.
     * @param state contract state
     * @return true if specified state is CONTRACTED.
     */
    public static boolean isContractedState(ContractStatus state) {
        switch (state) {
            case CONTRACTED:
                return true;

            default:
                return false;
        }
    }

    /**
     * <p>
     * Reset all setting items.<br>
     * It includes application databases, OSS prefernces, and setting items.<br>
     * Refreshes service code.
     * @param context Context.
     * </p>
     */
    public static void resetAllSettings(Context context) {
        SettingsHandler settings = new SettingsHandler(context);
        int updated = settings.getConnectionState();
        Logger.debug(TAG, "resetAllSetting: reset all setting items. updated=[" + updated + "]");

        // reset DB
        Logger.debug(TAG, "reset application database");
        ContentResolver cr = context.getContentResolver();
        // A null selection deletes every row of each of these five tables.
        cr.delete(CallLogs.CONTENT_URI, null, null);
        cr.delete(Favorites.CONTENT_URI, null, null);
        cr.delete(CallValues.CONTENT_URI, null, null);
        cr.delete(ContactGroups.CONTENT_URI, null, null);
        cr.delete(Notifications.CONTENT_URI, null, null);

        // reset prefs
        Logger.debug(TAG, "resetAllSetting: reset shared preferences");
        // The service code is refreshed only after settings, database rows, preferences and the
        // add code have all been cleared.
        clearAllPrefs(context);
        ImsSettingsUtils.clearSharedPreferences(context, "pref_my_affiliate");
        ImsSettingsUtils.clearSharedPreferences(context, context.getPackageName() + "_push");
        ImsSettingsUtils.clearSharedPreferences(context, "pref_advertising");
        ImsSettingsUtils.clearSharedPreferences(context, context.getPackageName() + "_push_call");

        // reset AddCode
        AddCodeManager.getInstance().clearAddCode();

        // refresh service code
        getAppComponent(context).updateServiceCode(context);
    }

    /**
     * Opens web browser with url.
     * @param context Context
     * @param url url String
     * @return true if succeeded.
     */
    public static boolean openWebBrowser(Context context, String url) {
        try {
            // Any exception, including no activity for the URI, is logged and returned as false
            // instead of being thrown.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
            return true;
        } catch (Exception e) {
            Logger.warn(TAG, "failed to start web browser. ", e);
        }
        return false;
    }

    /**
     * Return telephone number setting.
     * @param context Context
     * @return telephone number setting
     */
    public static String getSettingZ0(Context context) {
        return SettingsUtil.getDefaultStringSetting(context, VoipConfig.S_TELNO);
    }

    /**
     * <p>
     * Returns true if the core flag is set.<br>
     * </p>
     * @param context Context.
     * @return true if the core setting flag is set
     */
    public static boolean isCoreFlagSet(Context context) {
        // Same id as setCoreEnabled.
        return isCoreFlagSetValue(context, 131076);
    }

    /**
     * Reset "value1" of the call values in DB to 0.
     * @param context Context.
     */
    public static void resetBalance(Context context) {
        ContentValues values = new ContentValues();
        // A null selection updates every row, setting value1 to 0.
        values.put("value1", 0f);
        ContentResolver cr = context.getContentResolver();
        cr.update(CallValues.CONTENT_URI, values, null, null);
    }

    /**
     * Set Value of core flag.
     * @param context Context.
     * @param settingId setting id.
     * @param value flag.
     */
    private static void setCoreFlagValue(Context context, int settingId, boolean value) {
        new SettingsHandler(context).setBooleanSetting("framework.core", settingId, value);
    }

    /**
     * Return AP version setting.
     * @param context Context
     * @return AP version setting
     */
    public static String getApVersion(Context context) {
        return SettingsUtil.getDefaultStringSetting(context, VoipConfig.S_AP_VERSION);
    }

    /**
     * Return notice shown flag.
     * @param context Context.
     * @return notice shown flag
     */
    public static boolean isPhoneCallEnabled(Context context) {
        return SettingsUtil.getDefaultBooleanSetting(context, VoipConfig.B_ENABLE_PHONE_CALL);
    }

    /**
     * <p>
     * Reset all preferences via {@link ImsSettingsUtils}.
     * </p>
     * @param context Context.
     */
    public static void clearAllPrefs(Context context) {
        ImsSettingsUtils.clearPreferences(context);
        ImsSettingsUtils.clearSharedPreferences(context, "oss_preference");
        ImsSettingsUtils.clearSharedPreferences(context, "oss_preference_0207");
        ImsSettingsUtils.clearSharedPreferences(context, "oss_preference_0607");
        ImsSettingsUtils.clearSharedPreferences(context, "enablerInfo");
        ImsSettingsUtils.clearSharedPreferences(context, "sp01");
    }

    /**
     * Apply setting if differs from current setting.
     * @param util SettingsHandler
     * @param category category
     * @param id id
     * @param value value
     * @return true if changed
     */
    private static boolean updateIfChanged(SettingsHandler util, String category, int id, int value) {
        // get current value
        int oldValue = util.getIntSettingValue(category, id);
        // The setting is written only when the int differs, and the return reports whether it was
        // written.
        if (value != oldValue) {
            util.setIntSetting(category, id, value);
            return true;
        }
        return false;
    }

    /**
     * Returns application version.
     * @param context Context.
     * @return APP version
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = SdkCompat.getPackageInfo(context.getPackageManager(), context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the decoded resource default is returned instead of the
            // installed version.
            String appVersion = context.getString(com.garrebex.voip.android.sdk050voip.R.string.defval_ap_version);
            return ImsSettingsUtils.decryptValue(appVersion);
        }
    }

    /**
     * Return intro shown flag.
     * @param context Context
     * @return intro shown flag
     */
    public static boolean isSettingI0Enabled(Context context) {
        return SettingsUtil.getDefaultBooleanSetting(context, VoipConfig.B_USE_INTRODUCE_CODE);
    }

    /**
     * <p>
     * Resets all registration settings including shared preferences.<br>
     * Refreshes service code.
     * </p>
     * @param context Context
     *
     */
    public static void resetRegistrationDefault(Context context) {
        resetRegistration(context, true);
    }

    /**
     * Apply setting if differs from current setting.
     * @param util SettingsHandler
     * @param category category
     * @param id id
     * @param value value
     * @return true if changed
     */
    private static boolean updateIfDiffers(SettingsHandler util, String category, int id, String value) {
        // get current value
        String oldValue = util.getStringSettingValue(category, id);
        // A null value throws from equals. A null current value counts as different and is
        // overwritten.
        if (!value.equals(oldValue)) {
            util.setStringSetting(category, id, value);
            return true;
        }
        return false;
    }

    /**
     * Returns timeout for URI-Link from the default shared preferences.
     * @param context Context.
     * @return timeout for URI-Link
     */
    public static int getUrilinkTimeout(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String timeout = settings.getString("pref_initset_urilink_timeout",
                context.getString(com.garrebex.voip.android.sdk050voip.R.string.defval_initset_urilink_timeout));
        // Integer.parseInt throws NumberFormatException if the decoded stored or default value is
        // not a plain integer.
        return Integer.parseInt(ImsSettingsUtils.decryptValue(timeout));
    }

    /**
     * Return push registered flag.
     * @param context Context
     * @return push registered flag
     */
    public static boolean isPushRegistered(Context context) {
        return SettingsUtil.getDefaultBooleanSetting(context, VoipConfig.B_SAVE_IS_UPDATED_GW_INFO);
    }

    /**
     * <p>
     * Resets all registration settings.<br>
     * It includes application databases, OSS preferences and items of setting.<br>
     * Refreshes service code.<br>
     * Shared preferences are cleared only if <code>{@code full} == true</code>.
     * @param context Context
     * @param full if true, also reset shared preferences
     *
     */
    public static void resetRegistration(Context context, boolean full) {
        // reset setting items
        SettingsHandler settings = new SettingsHandler(context);
        // Preserve peripheral setting.
        LogParcelable parcelable = new LogParcelable();
        // The LogParcelable snapshot is taken before resetAll and put back right after it, so the
        // settings it holds keep their values across the reset.
        parcelable.readFromStore(settings);
        int updated = settings.getConnectionState();
        parcelable.writeToStore(settings);
        Logger.debug(TAG, "resetRegistration: reset all setting items. updated=[" + updated + "]");

        // reset DB
        Logger.debug(TAG, "resetRegistration: reset application database");
        ContentResolver cr = context.getContentResolver();
        cr.delete(CallValues.CONTENT_URI, null, null);

        // Preserve customer-control(OSS) info.
        restoreOssPreferences(context);

        // restoreOssPreferences has just copied the OSS values from the default shared preferences
        // into the setting items, refilling what resetAll cleared. It runs before clearAllPrefs,
        // so it reads the preferences as they were before clearing. When full is set,
        // writeOssPreferences then writes the same values back.
        if (full) {
            // reset prefs
            Logger.debug(TAG, "resetRegistration: reset shared preferences");
            clearAllPrefs(context);

            // Restore customer-control(OSS) info.
            writeOssPreferences(context);
        }

        // The "_push_call" preferences are cleared whether or not full is set.
        ImsSettingsUtils.clearSharedPreferences(context, context.getPackageName() + "_push_call");

        // refresh service code
        getAppComponent(context).updateServiceCode(context);
    }

    /**
     * Return "use Oss" setting.
     * @param context Context
     * @return "use Oss" setting
     */
    public static boolean isUseOss(Context context) {
        return SettingsUtil.getDefaultBooleanSetting(context, VoipConfig.B_USE_OSS);
    }

    /**
     * Return account id setting.
     * @param context Context
     * @return account id setting
     */
    public static String getDistingId(Context context) {
        return SettingsUtil.getDefaultStringSetting(context, VoipConfig.S_AUTH_ID);
    }

    /**
     * <p>
     * Return whether use web-application(true) or market(false).<br>
     * Read setting [defval_enable_web_application].<br>
     * @param context
     * </p>
     * @return true if use web-app
     */
    public static boolean isWebApplicationEnabled(Context context) {
        // Same parse rule: only "true", ignoring case, enables the web application.
        boolean b = Boolean.parseBoolean(context.getString(com.garrebex.voip.android.sdk050voip.R.string.defval_enable_web_application));
        return b;
    }

    /**
     * Reset setting items including shared preferences.<br>
     * It includes application databases, OSS preferences and items of setting.<br>
     * Refreshes service code.
     * @param context Context
     *
     */
    public static void resetSettingDefault(Context context) {
        resetSettings(context, true);
    }

    /**
     * Check if the core flag is set.
     * @param context Context.
     * @param settingId setting id.
     * @return true if flag value presented.
     */
    private static boolean isCoreFlagSetValue(Context context, int settingId) {
        return new SettingsHandler(context).isEnabledSetting("framework.core", settingId);
    }

    /**
     * Return tutorial done flag.
     * @param context Context
     * @return tutorial done flag
     */
    public static boolean isEditMyNumberEnabled(Context context) {
        return SettingsUtil.getDefaultBooleanSetting(context, app.screen.VoipConfig.B_KEY_20);
    }

    /**
     * Reset all setting items.<br>
     * It includes application databases, OSS preferences and items of setting.<br>
     * Refreshes service code.
     * @param context Context.
     * @param full if true, also reset shared preferences
     */
    public static void resetSettings(Context context, boolean full) {
        // reset DB
        ContentResolver cr = context.getContentResolver();
        // Call logs and notifications are deleted here. resetRegistration then deletes only call
        // values.
        cr.delete(CallLogs.CONTENT_URI, null, null);
        cr.delete(Notifications.CONTENT_URI, null, null);

        // set registration params to its initial value.
        resetRegistration(context, full);
    }

    /**
     * Return carrier setting.
     * @param context Context
     * @return carrier setting
     */
    public static String getSettingL2Str(Context context) {
        return SettingsUtil.getDefaultStringSetting(context, VoipConfig.S_CS_OTOKU_CARRIER);
    }

    /**
     * Tests a byte sequence for the Shift_JIS ranges 0x8740-0x874B, 0x8754-0x875D, 0xEEEF-0xEEF8,
     * 0xFA40-0xFA53, 0xFAB1 and 0xFBFC.
     *
     * @param bytes byte sequence.
     * @return true if the argument is valid Shift_JIS-encoded value.
     */
    public static boolean isSjisMixedRange(byte[] bytes) {
        if (bytes == null || bytes.length != 2) {
            return false;
        }

        // The lead byte selects the case. Any other lead byte falls to false.
        int[] codes = new int[] { bytes[0] & 0xFF, bytes[1] & 0xFF };

        switch (codes[0]) {
            // 0x8740 - 0x874B
            // 0x8754 - 0x875D
            case 0x87:
                if ((0x40 <= codes[1] && codes[1] <= 0x4B) || (0x54 <= codes[1] && codes[1] <= 0x5D)) {
                    return true;
                }
                break;

            // 0xEEEF - 0xEEF8
            case 0xEE:
                if (0xEF <= codes[1] && codes[1] <= 0xF8) {
                    return true;
                }
                break;

            // 0xFA40 - 0xFA53
            // 0xFAB1
            case 0xFA:
                if ((0x40 <= codes[1] && codes[1] <= 0x53) || (codes[1] == 0xB1)) {
                    return true;
                }
                break;

            // 0xFBFC
            case 0xFB:
                if (codes[1] == 0xFC) {
                    return true;
                }
                break;

            default:
                break;
        }

        return false;
    }

    /**
     * <p>
     * Resets registration settings for the initial setting.<br>
     * Application databases are cleared only if <code>{@code full} == false</code>.
     * Some OSS preferences are cleared.
     * @param context Context
     * @param full if true, application databases are kept
     *
     */
    public static void resetRegistrationByInitSetting(Context context, boolean full) {
        // reset setting items
        SettingsHandler settings = new SettingsHandler(context);

        // The flag works the opposite way from resetRegistration. With full true the databases are
        // kept; with false, call logs, call values and notifications are deleted.
        if (!full) {
            // reset DB
            Logger.debug(TAG, "resetRegistrationByInitSetting: reset application database");
            ContentResolver cr = context.getContentResolver();
            cr.delete(CallLogs.CONTENT_URI, null, null);
            cr.delete(CallValues.CONTENT_URI, null, null);
            cr.delete(Notifications.CONTENT_URI, null, null);
        }

        // registration items
        settings.getSettingState("framework", 196615);
        // Only these registration items are reset, not the whole setting store.
        settings.getSettingState("beagle", 1245186);
        settings.getSettingState("framework.core", 327681);
        settings.getSettingState(DefaultKeys.DEFAULT_KEY, VoipConfig.S_NICKNAME);
        settings.getSettingState(DefaultKeys.DEFAULT_KEY, VoipConfig.S_CONTRACT_STATE);

        Logger.debug(TAG, "resetRegistrationByInitSetting: reset shared preferences");
        // oss_preference_0607 and enablerInfo, which clearAllPrefs also clears, are left untouched
        // here.
        ImsSettingsUtils.clearSharedPreferences(context, "oss_preference");
        ImsSettingsUtils.clearSharedPreferences(context, "oss_preference_0207");
        ImsSettingsUtils.clearSharedPreferences(context, "sp01");
    }

    /**
     * Return plan setting.
     * @param context Context
     * @return plan setting
     */
    public static String getSettingM2(Context context) {
        return SettingsUtil.getDefaultStringSetting(context, VoipConfig.S_CS_CARRIER_PLAN);
    }

    /**
     * Returns true if input String is alphabet only.
     *
     * @param input String.
     * @return true if input String is alphabet only.
     */
    public static boolean isAlphabetOnly(String input) {
        // ASCII letters only, and at least one, so "" is false. A null input throws.
        if (input.matches("^[a-zA-Z]+$")) {
            return true;
        }
        return false;
    }

    /**
     * <p>
     * Resets all setting items while preserving peripheral settings and OSS info.<br>
     * Shared preferences are cleared and OSS info is written back.
     * @param context Context
     *
     */
    public static void resetSettingFull(Context context) {
        // reset setting items
        SettingsHandler settings = new SettingsHandler(context);
        // Preserve peripheral setting.
        LogParcelable parcelable = new LogParcelable();
        parcelable.readFromStore(settings);
        // Same save, reset and restore sequence as resetRegistration, so the LogParcelable values
        // survive.
        int updated = settings.getConnectionState();
        parcelable.writeToStore(settings);
        Logger.debug(TAG, "resetSetting: reset all setting items. updated=[" + updated + "]");

        // Preserve customer-control(OSS) info.
        restoreOssPreferences(context);

        Logger.debug(TAG, "resetSetting: reset shared preferences");
        // The OSS values were read into the setting items just before this clear and are written
        // back just after it. Keep that order.
        clearAllPrefs(context);

        // Restore customer-control(OSS) info.
        writeOssPreferences(context);

        // Unlike resetRegistration, no database rows are deleted and the service code is not
        // refreshed here.
        ImsSettingsUtils.clearSharedPreferences(context, context.getPackageName() + "_push_call");
    }

    /**
     * Return carrier type setting.
     * @param context Context
     * @return carrier type setting
     */
    public static CarrierType getPlanType(Context context) {
        // valueOf throws if the stored string is not a CarrierType name.
        return CarrierType.valueOf(SettingsUtil.getDefaultStringSetting(context, VoipConfig.S_OTOKU_CARRIER));
    }

    /**
     * Returns true if input String is alphabet or number only.
     *
     * @param input String.
     * @return true if input String is alphabet or number only.
     */
    public static boolean isAlphanumeric(String input) {
        // ASCII letters and digits only. An empty string is false.
        if (input.matches("^[a-zA-Z0-9]+$")) {
            return true;
        }
        return false;
    }

    /**
     * Restart ImsService.
     * @param context Context.
     */
    public static void restartImsService(Context context) {
        Logger.debug(TAG, "re-starting ImsService...");
        Intent serviceIntent = new Intent(ServiceActions.RESTART_SERVICE_ACTION);
        context.startService(serviceIntent);
    }

    /**
     * Returns request interval setting.
     * @param context Context
     * @return request interval setting
     */
    public static int getSettingV1(Context context) {
        return SettingsUtil.getDefaultIntSetting(context, VoipConfig.I_CARRIER_PLAN);
    }

    /**
     * Returns true if input String is number only.
     *
     * @param input String.
     * @return true if input String is number only.
     */
    public static boolean isDigitsOnly(String input) {
        // ASCII digits only. An empty string is false, and full-width digits fail.
        if (input.matches("^[0-9]+$")) {
            return true;
        }
        return false;
    }

    /**
     * Write OSS values saved in SettingsHandler to the default shared preferences.
     * @param context Context
     */
    private static void writeOssPreferences(Context context) {
        // This must stay in step with restoreOssPreferences, key for key. Integers are written as
        // encoded strings because the reader parses them with Integer.parseInt after decodeValue.
        // Booleans are stored raw.
        SettingsHandler settings = new SettingsHandler(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("pref_oss_server_addr",
                ImsSettingsUtils.encryptValue(settings.getStringSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.S_OSS_SERVER_ADDRESS)));
        editor.putString("pref_oss_server_port",
                ImsSettingsUtils.encryptValue(String.valueOf(settings.getIntSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.I_OSS_SERVER_PORT))));
        editor.putBoolean("pref_is_secure",
                settings.isEnabledSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.B_OSS_IS_SECURE));
        editor.putString("pref_ap_version",
                ImsSettingsUtils.encryptValue(settings.getStringSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.S_AP_VERSION)));
        editor.putString("pref_if_version",
                ImsSettingsUtils.encryptValue(settings.getStringSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.S_IF_VERSION)));
        editor.putString("pref_timer_y",
                ImsSettingsUtils.encryptValue(String.valueOf(settings.getIntSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.I_TIMER_Y))));
        editor.putBoolean("pref_use_oss",
                settings.isEnabledSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.B_USE_OSS));
        editor.putBoolean("pref_is_check_cert",
                settings.isEnabledSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.B_OSS_IS_CHECK_CERT));
        editor.putString("pref_customer_control_url",
                ImsSettingsUtils.encryptValue(settings.getStringSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.S_CUSTOMER_CONTROL_URL)));
        editor.putString("pref_http_request_timeout",
                ImsSettingsUtils.encryptValue(String.valueOf(settings.getIntSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.I_HTTP_REQ_TIMEOUT))));
        editor.putString("pref_http_retry_interval",
                ImsSettingsUtils.encryptValue(String.valueOf(settings.getIntSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.I_HTTP_RETRY_INTERVAL))));
        editor.putString("pref_confirm_state_timer",
                ImsSettingsUtils.encryptValue(String.valueOf(settings.getIntSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.I_CONFIRM_STATE_TIMER))));

        // commit writes synchronously, so the values are stored before this method returns. Its
        // boolean result is not checked.
        editor.commit();

    }

    /**
     * Return activity class for associated screen id.
     * @param screenId CommandCode
     * @return Activity class
     */
    public static Class<? extends Activity> getActivityForScreen(CommandCode screenId) {
        // COM0101 and any unlisted code both return null, the latter with a warning, so callers
        // must handle null. A null screenId throws.
        switch (screenId) {
            case COM0201:
                return WelcomeActivity.class;

            case COM0209:
                // Fall through
            case COM0210:
                // Fall through
            case COM0215:
                // Fall through
            case COM0216:
                return VerifyCustomerInformationActivity.class;

            case COM0101:
                return null;

            case COM0601: // Setting
                return SettingIndexActivity.class;

            case COMPW1:
                return Pw1Activity.class;

            case COMPW3:
                return Pw3Activity.class;

            case COM0701:
                return AdministrationMenuActivity.class;

            case COM01XX:
                return MainActivity.class;

            default:
                Logger.warning(TAG, "NOT supported \"" + screenId + "\".");
                return null;
        }
    }

    /**
     * Return verified flag.
     * @param context Context
     * @return verified flag
     */
    public static boolean isSettingR0Enabled(Context context) {
        return SettingsUtil.getDefaultBooleanSetting(context, VoipConfig.B_HAS_NEW_CANCELLATION);
    }

    /**
     * Copy OSS values from the default shared preferences into the setting items.
     * @param context Context
     */
    private static void restoreOssPreferences(Context context) {
        SettingsHandler settings = new SettingsHandler(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // A missing key falls back to the resource default. Both the stored string and the default
        // pass through decodeValue.
        String tmpString = prefs.getString("pref_oss_server_addr",
                context.getString(com.garrebex.voip.android.sdk050voip.R.string.defval_oss_server_addr));
        settings.setStringSetting(
                DefaultKeys.DEFAULT_KEY,
                VoipConfig.S_OSS_SERVER_ADDRESS, ImsSettingsUtils.decryptValue(tmpString));

        tmpString = prefs.getString("pref_oss_server_port",
                context.getString(com.garrebex.voip.android.sdk050voip.R.string.defval_oss_server_port));
        // Integer.parseInt throws NumberFormatException if the decoded string is not a plain
        // integer. That stops the copy part way, and items already set stay set. The same applies
        // to each int item below.
        settings.setIntSetting(
                DefaultKeys.DEFAULT_KEY,
                VoipConfig.I_OSS_SERVER_PORT,
                Integer.parseInt(ImsSettingsUtils.decryptValue(tmpString)));

        boolean tmpBool = prefs.getBoolean("pref_is_secure",
                Boolean.parseBoolean(context.getString(com.garrebex.voip.android.sdk050voip.R.string.defval_oss_is_secure)));
        settings.setBooleanSetting(
                DefaultKeys.DEFAULT_KEY,
                VoipConfig.B_OSS_IS_SECURE, tmpBool);

        tmpString = prefs.getString("pref_ap_version",
                context.getString(com.garrebex.voip.android.sdk050voip.R.string.defval_ap_version));
        settings.setStringSetting(
                DefaultKeys.DEFAULT_KEY,
                VoipConfig.S_AP_VERSION, ImsSettingsUtils.decryptValue(tmpString));

        tmpString = prefs.getString("pref_if_version",
                context.getString(com.garrebex.voip.android.sdk050voip.R.string.defval_if_version));
        settings.setStringSetting(
                DefaultKeys.DEFAULT_KEY,
                VoipConfig.S_IF_VERSION, ImsSettingsUtils.decryptValue(tmpString));

        tmpString = prefs.getString("pref_timer_y",
                context.getString(com.garrebex.voip.android.sdk050voip.R.string.defval_timer_y));
        settings.setIntSetting(
                DefaultKeys.DEFAULT_KEY,
                VoipConfig.I_TIMER_Y,
                Integer.parseInt(ImsSettingsUtils.decryptValue(tmpString)));

        tmpBool = prefs.getBoolean("pref_use_oss",
                Boolean.parseBoolean(context.getString(com.garrebex.voip.android.sdk050voip.R.string.defval_use_oss)));
        settings.setBooleanSetting(
                DefaultKeys.DEFAULT_KEY,
                VoipConfig.B_USE_OSS, tmpBool);

        tmpBool = prefs.getBoolean("pref_is_check_cert",
                Boolean.parseBoolean(context.getString(com.garrebex.voip.android.sdk050voip.R.string.defval_oss_is_check_cert)));
        settings.setBooleanSetting(
                DefaultKeys.DEFAULT_KEY,
                VoipConfig.B_OSS_IS_CHECK_CERT, tmpBool);

        tmpString = prefs.getString("pref_customer_control_url",
                context.getString(com.garrebex.voip.android.sdk050voip.R.string.defval_customer_control_url));
        settings.setStringSetting(
                DefaultKeys.DEFAULT_KEY,
                VoipConfig.S_CUSTOMER_CONTROL_URL, ImsSettingsUtils.decryptValue(tmpString));

        tmpString = prefs.getString("pref_http_request_timeout",
                context.getString(com.garrebex.voip.android.sdk050voip.R.string.defval_http_req_timeout));
        settings.setIntSetting(
                DefaultKeys.DEFAULT_KEY,
                VoipConfig.I_HTTP_REQ_TIMEOUT,
                Integer.parseInt(ImsSettingsUtils.decryptValue(tmpString)));

        tmpString = prefs.getString("pref_http_retry_interval",
                context.getString(com.garrebex.voip.android.sdk050voip.R.string.defval_http_retry_interval));
        settings.setIntSetting(
                DefaultKeys.DEFAULT_KEY,
                VoipConfig.I_HTTP_RETRY_INTERVAL,
                Integer.parseInt(ImsSettingsUtils.decryptValue(tmpString)));

        tmpString = prefs.getString("pref_confirm_state_timer",
                context.getString(com.garrebex.voip.android.sdk050voip.R.string.defval_confirm_state_timer));
        settings.setIntSetting(
                DefaultKeys.DEFAULT_KEY,
                VoipConfig.I_CONFIRM_STATE_TIMER,
                Integer.parseInt(ImsSettingsUtils.decryptValue(tmpString)));

    }

    /**
     * Return confirm state timer setting.
     * @param context Context
     * @return confirm state timer setting
     */
    public static int getSettingU1(Context context) {
        return SettingsUtil.getDefaultIntSetting(context, VoipConfig.I_CONFIRM_STATE_TIMER);
    }

    /**
     * Returns true if the current locale is Japanese.
     *
     * @return true if the current locale is Japanese.
     */
    public static boolean isJapaneseLocale() {
        // equals needs both language "ja" and country "JP" with no variant, so a plain "ja" locale
        // returns false.
        return Locale.JAPAN.equals(Locale.getDefault());
    }

    /**
     * Sends the settings broadcast to this package.
     *
     * @param context Context.
     */
    public static void sendSettingsBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION_TIMING_A);
        intent.setPackage(context.getPackageName());
        // setPackage limits delivery to receivers in this package.
        context.sendBroadcast(intent);
    }

    /**
     * Returns ContractStatus.
     *
     * @param context Context
     * @return ContractState
     */
    public static ContractStatus getContractState(Context context) {
        // valueOf throws if the stored string is not a ContractStatus name. updateContractState
        // stores name(), so values it wrote read back cleanly.
        return ContractStatus.valueOf(SettingsUtil.getDefaultStringSetting(context, VoipConfig.S_CONTRACT_STATE));
    }

    /**
     * Tests a byte sequence for the Shift_JIS range 0x889F - 0x9872.
     *
     * @param bytes Byte sequence.
     * @return true if the argument is valid Shift_JIS-encoded value.
     */
    public static boolean isSjisSpecialTwo(byte[] bytes) {
        if (bytes == null || bytes.length != 2) {
            return false;
        }
        // The 0x98 lead byte passes only up to 0x72. isSjisFirstKanji takes over from 0x989F.
        int[] codes = new int[] { bytes[0] & 0xFF, bytes[1] & 0xFF };

        // 0x889F - 0x88FC
        if (codes[0] == 0x88 && 0x9F <= codes[1] && codes[1] <= 0xFC) {
            return true;

            // 0x8940 - 0x97FC
        } else if (0x89 <= codes[0] && codes[0] <= 0x97 && 0x40 <= codes[1] && codes[1] <= 0xFC) {
            return true;

            // 0x9840 - 0x9872
        } else if (codes[0] == 0x98) {
            if (0x40 <= codes[1] && codes[1] <= 0x72) {
                return true;
            }
        }

        return false;
    }

    /**
     * Set telephone number setting.
     * @param context Context
     * @param value value
     */
    public static void setSettingZ0(Context context, String value) {
        SettingsUtil.setDefaultStringSetting(context, VoipConfig.S_TELNO, value);
    }

    /**
     * Returns the alert message kept for the next screen (same setting as getSettingN0).
     */
    public static String getPendingAlertMessage(Context context) {
        return getSettingN0(context);
    }

    public static void setPendingAlertMessage(Context context, String value) {
        setSettingN0(context, value);
    }

    /** Whether the skin dial pad is used (same setting as isSkinEnabled). */
    public static boolean isFlagJ2Enabled(Context context) {
        return isSkinEnabled(context);
    }

    public static int getScreenWidth(Context context) {
        return getSettingH2(context);
    }

    public static int getScreenHeight(Context context) {
        return getSettingI2(context);
    }

    public static int getSkinFontColor(Context context) {
        return getSkinColor(context);
    }

    public static int getSkinOpacity(Context context) {
        return getSkinAlpha(context);
    }

    public static int getSkinBackgroundType(Context context) {
        return getBackgroundType(context);
    }

    /** Returns the carrier group (a CarrierType name) that the carrier screen saved. */
    public static String getCarrierGroupId(Context context) {
        return getSettingL2Str(context);
    }

    /** Returns the plan within that carrier group that the carrier screen saved. */
    public static String getCarrierId(Context context) {
        return getSettingM2(context);
    }

    public static String getCarrierName(Context context) {
        return getCarrierGroupId(context);
    }

    public static ContractStatus getContractStatus(Context context) {
        return getContractState(context);
    }

    public static CommandCode getSettingH2Int(Context context, CommandCode prevScreen) {
        return getScreenIdWhenStarting(context, prevScreen);
    }

    public static boolean isSettingV0Enabled(Context context) {
        return isFlagV0Enabled(context);
    }

    /**
     * Returns true in the debuggable application modes (DEVELOP, INTERNAL), where the OSS may be
     * a test server.
     */
    public static boolean isDebugServerEnabled(Context context) {
        String mode = new SettingsHandler(context).getStringResource(com.garrebex.voip.android.sdk050voip.R.string.defval_app_mode);
        return util.BuildType.fromString(mode).isDebuggable();
    }
}
