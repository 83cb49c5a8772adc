package app.screen;

import app.util2.LoggerFactory;
import app.voip.settings.CoreConfig;
import bus.FrameworkApi;
import bus.KeyedException;
import util.Logger;

/**
 * Assigns the numeric keys for CoreConfig's settings and writes this enabler's default values into
 * them.
 */
public class VoipConfig extends CoreConfig implements OssSettings {

    static {
        // key serials: strings from 1245185, booleans from 1179649, ints from 1114113, longs from 1507329
        CoreConfig.S_CONTRACT_STATE = 1245185;
        // These are CoreConfig's static fields, so code reading CoreConfig.S_TELNO and the like
        // sees these values only after VoipConfig has been initialized. No two keys may share a
        // value, or the settings would alias; a new key takes the next unused offset of its own
        // type.
        CoreConfig.B_IS_SUSPENDED = 1179649;
        // The first key of each type is set directly, and the counter starts one past it.
        // stringKey is 1245186, so S_AP_VERSION is 1245187 and S_TELNO (+14) is 1245200.
        int stringKey = 1245185 + 1;
        CoreConfig.S_OSS_SERVER_ADDRESS = stringKey;
        CoreConfig.I_OSS_SERVER_PORT = 1114113;
        int boolKey = 1179649 + 1;
        CoreConfig.B_OSS_IS_SECURE = boolKey;
        CoreConfig.S_AP_VERSION = stringKey + 1;
        CoreConfig.S_IF_VERSION = stringKey + 2;
        // intKey is 1114114, one past I_OSS_SERVER_PORT; the highest offset, +50, gives 1114164.
        int intKey = 1114113 + 1;
        CoreConfig.I_TIMER_Y = intKey;
        CoreConfig.L_DELTA_MS = 1507329;
        CoreConfig.B_USE_OSS = boolKey + 1;
        CoreConfig.B_OSS_IS_CHECK_CERT = boolKey + 2;
        CoreConfig.S_CUSTOMER_CONTROL_URL = stringKey + 3;
        CoreConfig.I_HTTP_REQ_TIMEOUT = intKey + 1;
        CoreConfig.I_HTTP_RETRY_INTERVAL = intKey + 2;
        CoreConfig.S_AUTH_ID = stringKey + 4;
        CoreConfig.S_INTRODUCE_CODE = stringKey + 5;
        CoreConfig.B_USE_INTRODUCE_CODE = boolKey + 3;
        CoreConfig.S_SAVE_CUSTOMER_STATE = stringKey + 6;
        CoreConfig.S_SAVE_AUTH_STATE = stringKey + 7;
        CoreConfig.S_SAVE_RESP_CODE = stringKey + 8;
        CoreConfig.S_SAVE_ERR_CODE = stringKey + 9;
        CoreConfig.S_SAVE_ALERT_MSG = stringKey + 10;
        CoreConfig.B_SAVE_IS_UPDATED_GW_INFO = boolKey + 4;
        CoreConfig.S_CURRENT_SCREEN = stringKey + 11;
        CoreConfig.B_HAS_NEW_CANCELLATION = boolKey + 5;
        CoreConfig.S_SCREEN_AFTER_CLOSING_DIALOG = stringKey + 12;
        CoreConfig.B_IS_FIRED_TIMING_A_ON_CALL = boolKey + 6;
        CoreConfig.S_SCREEN_AFTER_PW3 = stringKey + 13;
        CoreConfig.B_IS_INITIAL_SETTING_BY_RECONFIG = boolKey + 7;
        CoreConfig.I_TIMER_X1 = intKey + 3;
        CoreConfig.I_TIMER_X2_1 = intKey + 4;
        CoreConfig.I_TIMER_X2_2 = intKey + 5;
        CoreConfig.S_TELNO = stringKey + 14;
        CoreConfig.S_OSS_PW = stringKey + 15;
        CoreConfig.S_SIP_DOMAIN = stringKey + 16;
        CoreConfig.S_TCALL_SERVER = stringKey + 17;
        CoreConfig.I_TCALL_PORT = intKey + 6;
        CoreConfig.I_TCALL_TIMER1 = intKey + 7;
        CoreConfig.I_TCALL_TIMER2 = intKey + 8;
        CoreConfig.I_TCALL_TIMER3 = intKey + 9;
        CoreConfig.S_NICKNAME = stringKey + 18;
        CoreConfig.B_ENABLE_PHONE_CALL_BUTTON = boolKey + 8;
        CoreConfig.B_SHOW_OTOKU_INFO = boolKey + 9;
        CoreConfig.B_ENABLE_PHONE_CALL = boolKey + 10;
        CoreConfig.S_TCALL_TELNOS = stringKey + 19;
        CoreConfig.S_OTOKU_CARRIER = stringKey + 20;
        CoreConfig.B_DEPRECATED_ENABLE_NWPROF = boolKey + 11;
        CoreConfig.I_DEPRECATED_NWPROF_1_PING_INTERVAL = intKey + 10;
        CoreConfig.I_DEPRECATED_NWPROF_1_PONG_EXPIRES = intKey + 11;
        CoreConfig.I_DEPRECATED_NWPROF_2_PING_INTERVAL = intKey + 12;
        CoreConfig.I_DEPRECATED_NWPROF_2_PONG_EXPIRES = intKey + 13;
        CoreConfig.S_DEFVAL_HASH = stringKey + 21;
        CoreConfig.I_CONFIRM_STATE_TIMER = intKey + 14;
        CoreConfig.I_CARRIER_PLAN = intKey + 15;
        CoreConfig.I_KEY_17 = intKey + 16;
        CoreConfig.I_KEY_18 = intKey + 17;
        CoreConfig.I_KEY_19 = intKey + 18;
        CoreConfig.I_KEY_20 = intKey + 19;
        CoreConfig.S_KEY_23 = stringKey + 22;
        CoreConfig.B_SKIN_CHANGED = boolKey + 12;
        CoreConfig.I_SKIN_WIDTH = intKey + 20;
        CoreConfig.I_SKIN_HEIGHT = intKey + 21;
        CoreConfig.B_SKIN_ENABLED = boolKey + 13;
        CoreConfig.I_SKIN_STRING_COLOR = intKey + 22;
        CoreConfig.I_SKIN_BUTTON_ALPHA = intKey + 23;
        CoreConfig.S_SKIN_IMAGE_URI = stringKey + 23;
        CoreConfig.I_SKIN_IMAGE_SCALING = intKey + 24;
        CoreConfig.B_LOG_ENABLED = boolKey + 14;
        CoreConfig.B_LOG_RECORDING = boolKey + 15;
        // longKey is 1507330, one past L_DELTA_MS, so L_VERSION_CHECK_INTERVAL is 1507332.
        int longKey = 1507329 + 1;
        CoreConfig.L_LOG_ENABLED_MS = longKey;
        CoreConfig.L_LOG_TIMEOUT_MS = longKey + 1;
        CoreConfig.S_PUSH_PROVIDER_ADDR = stringKey + 24;
        CoreConfig.I_PUSH_PROVIDER_PORT = intKey + 25;
        CoreConfig.I_PUSH_PROVIDER_HTTP_TIMEOUT = intKey + 26;
        CoreConfig.S_CONTENTS_SERVER_URL = stringKey + 25;
        CoreConfig.I_CONTENTS_SERVER_HTTP_TIMEOUT = intKey + 27;
        CoreConfig.S_PUSH_EMAIL_OF_SENDER = stringKey + 26;
        CoreConfig.I_PUSH_REQUEST_RETRY_COUNT = intKey + 28;
        CoreConfig.I_PUSH_REQUEST_RETRY_INTERVAL = intKey + 29;
        CoreConfig.I_GCM_REQUEST_TIMEOUT = intKey + 30;
        CoreConfig.I_GCM_REQUEST_RETRY_COUNT = intKey + 31;
        CoreConfig.S_VERSION_CHECK_URL = stringKey + 27;
        CoreConfig.L_VERSION_CHECK_INTERVAL = longKey + 2;
        CoreConfig.I_VERSION_UP_CODE = intKey + 32;
        CoreConfig.S_VERSION_XML_CODE = stringKey + 28;
        CoreConfig.I_VERSION_CHECK_TIMEOUT = intKey + 33;
        CoreConfig.S_KEY_30 = stringKey + 29;
        CoreConfig.S_KEY_31 = stringKey + 30;
        CoreConfig.S_KEY_32 = stringKey + 31;
        CoreConfig.B_KEY_17 = boolKey + 16;
        CoreConfig.B_KEY_18 = boolKey + 17;
        CoreConfig.I_KEY_35 = intKey + 34;
        CoreConfig.I_KEY_36 = intKey + 35;
        CoreConfig.I_KEY_37 = intKey + 36;
        CoreConfig.I_KEY_38 = intKey + 37;
        CoreConfig.B_KEY_19 = boolKey + 18;
        CoreConfig.S_KEY_33 = stringKey + 32;
        CoreConfig.B_KEY_20 = boolKey + 19;
        CoreConfig.B_KEY_21 = boolKey + 20;
        CoreConfig.I_KEY_39 = intKey + 38;
        CoreConfig.B_KEY_22 = boolKey + 21;
        CoreConfig.I_KEY_40 = intKey + 39;
        CoreConfig.I_KEY_41 = intKey + 40;
        CoreConfig.I_KEY_42 = intKey + 41;
        CoreConfig.I_KEY_43 = intKey + 42;
        CoreConfig.B_KEY_23 = boolKey + 22;
        CoreConfig.B_KEY_24 = boolKey + 23;
        CoreConfig.S_KEY_34 = stringKey + 33;
        CoreConfig.I_KEY_44 = intKey + 43;
        CoreConfig.I_KEY_45 = intKey + 44;
        CoreConfig.I_KEY_46 = intKey + 45;
        CoreConfig.I_KEY_47 = intKey + 46;
        CoreConfig.I_KEY_48 = intKey + 47;
        CoreConfig.I_KEY_49 = intKey + 48;
        CoreConfig.I_KEY_50 = intKey + 49;
        CoreConfig.I_KEY_51 = intKey + 50;
        CoreConfig.B_KEY_25 = boolKey + 24;
    }

    public VoipConfig(String enablerId, FrameworkApi core) {
        super(enablerId, core);

        // The base constructor runs before this line, so this class's logger replaces the base one
        // only afterwards.
        logger = LoggerFactory.forClass(VoipConfig.class);

        try {
            // A KeyedException is logged and swallowed. The object is still built, holding only
            // the defaults written before the failing put.
            initDefaults();

        } catch (KeyedException e) {
            Logger.error("VoIPConfig", "failed to init CoreConfig", e);
        }
    }

    /**
     * Defaults for this enabler. Several keys assigned in the static block, such as the skin, log
     * and version-check keys, get no default here.
     */
    private void initDefaults() throws KeyedException {

        putString(S_CONTRACT_STATE, "NONE");
        putBoolean(B_IS_SUSPENDED, false);
        putString(S_OSS_SERVER_ADDRESS, null);
        putInt(I_OSS_SERVER_PORT, 443);
        putBoolean(B_OSS_IS_SECURE, true);
        putString(S_AP_VERSION, "1.0.0");
        putString(S_IF_VERSION, "1.0.0");
        // 60 * 60 * 24 = 86400.
        putInt(I_TIMER_Y, 60 * 60 * 24);
        putLong(L_DELTA_MS, 0L);
        putBoolean(B_USE_OSS, true);
        putString(S_CUSTOMER_CONTROL_URL, "https://mobile.example/smt/");
        putInt(I_HTTP_REQ_TIMEOUT, 60);
        // 10 * 60 = 600, the same value given to I_TIMER_X2_2.
        putInt(I_HTTP_RETRY_INTERVAL, 10 * 60);
        putString(S_AUTH_ID, null);

        //introduction code
        putString(S_INTRODUCE_CODE, null);
        putBoolean(B_USE_INTRODUCE_CODE, false);

        putString(S_SAVE_CUSTOMER_STATE, null);
        putString(S_SAVE_AUTH_STATE, null);
        putString(S_SAVE_RESP_CODE, null);
        putString(S_SAVE_ERR_CODE, null);
        // Empty string rather than null, unlike the other saved-state strings.
        putString(S_SAVE_ALERT_MSG, "");
        putBoolean(B_SAVE_IS_UPDATED_GW_INFO, false);
        putString(S_CURRENT_SCREEN, null);
        putBoolean(B_HAS_NEW_CANCELLATION, false);
        putBoolean(B_IS_FIRED_TIMING_A_ON_CALL, false);
        putString(S_SCREEN_AFTER_CLOSING_DIALOG, null);
        putBoolean(B_IS_FIRED_TIMING_A_ON_CALL, false);
        putString(S_SCREEN_AFTER_PW3, "COM0701");
        putBoolean(B_IS_INITIAL_SETTING_BY_RECONFIG, false);
        putString(S_OTOKU_CARRIER, "NONE");
        putInt(I_CARRIER_PLAN, 0);

        putBoolean(B_OSS_IS_CHECK_CERT, true);
        putBoolean(B_ENABLE_PHONE_CALL_BUTTON, true);
        putBoolean(B_SHOW_OTOKU_INFO, true);
        putBoolean(B_ENABLE_PHONE_CALL, true);

        putString(S_OSS_PW, null);
        putInt(I_CONFIRM_STATE_TIMER, 60 * 2);

        // VoIP
        putInt(I_TIMER_X1, 8);
        putInt(I_TIMER_X2_1, 8);
        putInt(I_TIMER_X2_2, 10 * 60);

        putString(S_TELNO, null);
        putString(S_NICKNAME, null);
        putString(S_SIP_DOMAIN, "voip.example");

        putString(S_TCALL_SERVER, null);
        // The tcall port and timers default to -1, alongside a null server.
        putInt(I_TCALL_PORT, -1);
        putInt(I_TCALL_TIMER1, -1);
        putInt(I_TCALL_TIMER2, -1);
        putInt(I_TCALL_TIMER3, -1);
        putString(S_TCALL_TELNOS, null);

        // The push and contents addresses default to empty strings, not null.
        putString(S_PUSH_PROVIDER_ADDR, "");
        putInt(I_PUSH_PROVIDER_HTTP_TIMEOUT, 300);
        putString(S_CONTENTS_SERVER_URL, "");
        putInt(I_CONTENTS_SERVER_HTTP_TIMEOUT, 300);
        putString(S_PUSH_EMAIL_OF_SENDER, "");
        putInt(I_PUSH_REQUEST_RETRY_COUNT, 1);
        putInt(I_PUSH_REQUEST_RETRY_INTERVAL, 3);

        putString(S_KEY_33, "");
        putBoolean(B_KEY_20, false);
        putBoolean(B_KEY_21, false);
    }

    /**
     * No label is treated as a default label.
     */
    @Override
    protected boolean isLabelDefault(String label) {
        return false;
    }

    /**
     * Labels for every key come from CoreConfig.
     */
    @Override
    public String getLabel(int key) {
        return CoreConfig.labelOf(key);
    }

    /**
     * Accepts every key and value without any check.
     */
    @Override
    public void checkSettable(int key, Object value) {
    }

    /**
     * Setting changes trigger no action in this class.
     */
    @Override
    public void onSettingChanged(int key, Object value) {
    }

}
