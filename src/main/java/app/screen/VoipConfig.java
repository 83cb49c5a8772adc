/*
 * Assigns a numeric key to each VoIP setting and fills in this enabler's stored defaults. The
 * static block numbers four key families (strings, booleans, ints and longs), each counting up
 * from its own base, into fields mostly declared by the parent app.voip.settings.VoipConfig, plus
 * the I_KEY_, S_KEY_ and B_KEY_ fields declared here. Java initializes the parent class before
 * this one, so numbers assigned here replace any the parent sets. The constructor writes defaults
 * with initDefaults once the parent is built, and the change hooks do nothing.
 */
package app.screen;

import app.util2.LoggerFactory;
import bus.FrameworkApi;
import bus.KeyedException;
import util.Logger;

/**
 * Assigns the numeric keys for app.voip.settings.VoipConfig's settings and writes this enabler's default values into
 * them.
 */
public class VoipConfig extends app.voip.settings.VoipConfig implements OssSettings {

    // Keys that only this enabler assigns; app.voip.settings.VoipConfig holds the named ones.
    public static int I_KEY_17, I_KEY_18, I_KEY_19, I_KEY_20, I_KEY_35, I_KEY_36, I_KEY_37, I_KEY_38, I_KEY_39,
            I_KEY_40, I_KEY_41, I_KEY_42, I_KEY_43, I_KEY_44, I_KEY_45, I_KEY_46, I_KEY_47, I_KEY_48, I_KEY_49,
            I_KEY_50, I_KEY_51, S_KEY_23, S_KEY_30, S_KEY_31, S_KEY_32, S_KEY_33, S_KEY_34, B_KEY_17, B_KEY_18,
            B_KEY_19, B_KEY_20, B_KEY_21, B_KEY_22, B_KEY_23, B_KEY_24, B_KEY_25;

    static {
        // key serials: strings from 1245185, booleans from 1179649, ints from 1114113, longs from 1507329
        S_CONTRACT_STATE = 1245185;
        // These are app.voip.settings.VoipConfig's static fields, so code reading VoipConfig.S_TELNO and the like
        // sees these values only after VoipConfig has been initialized. No two keys may share a
        // value, or the settings would alias; a new key takes the next unused offset of its own
        // type.
        B_IS_SUSPENDED = 1179649;
        // Each family's base goes to its first key directly (S_CONTRACT_STATE, B_IS_SUSPENDED,
        // I_OSS_SERVER_PORT, L_DELTA_MS), and the local holds base + 1 so later keys are offsets
        // from it. Example: S_TELNO = stringKey + 14 = 1245186 + 14 = 1245200.
        int stringKey = 1245185 + 1;
        S_OSS_SERVER_ADDRESS = stringKey;
        I_OSS_SERVER_PORT = 1114113;
        // Example: boolKey is 1179650, so B_USE_OSS = boolKey + 1 = 1179651.
        int boolKey = 1179649 + 1;
        B_OSS_IS_SECURE = boolKey;
        S_AP_VERSION = stringKey + 1;
        S_IF_VERSION = stringKey + 2;
        // Example: intKey is 1114114, so I_CARRIER_PLAN = intKey + 15 = 1114129.
        int intKey = 1114113 + 1;
        I_TIMER_Y = intKey;
        L_DELTA_MS = 1507329;
        B_USE_OSS = boolKey + 1;
        B_OSS_IS_CHECK_CERT = boolKey + 2;
        S_CUSTOMER_CONTROL_URL = stringKey + 3;
        I_HTTP_REQ_TIMEOUT = intKey + 1;
        I_HTTP_RETRY_INTERVAL = intKey + 2;
        S_AUTH_ID = stringKey + 4;
        S_INTRODUCE_CODE = stringKey + 5;
        B_USE_INTRODUCE_CODE = boolKey + 3;
        S_SAVE_CUSTOMER_STATE = stringKey + 6;
        S_SAVE_AUTH_STATE = stringKey + 7;
        S_SAVE_RESP_CODE = stringKey + 8;
        S_SAVE_ERR_CODE = stringKey + 9;
        S_SAVE_ALERT_MSG = stringKey + 10;
        B_SAVE_IS_UPDATED_GW_INFO = boolKey + 4;
        S_CURRENT_SCREEN = stringKey + 11;
        B_HAS_NEW_CANCELLATION = boolKey + 5;
        S_SCREEN_AFTER_CLOSING_DIALOG = stringKey + 12;
        B_IS_FIRED_TIMING_A_ON_CALL = boolKey + 6;
        S_SCREEN_AFTER_PW3 = stringKey + 13;
        B_IS_INITIAL_SETTING_BY_RECONFIG = boolKey + 7;
        I_TIMER_X1 = intKey + 3;
        I_TIMER_X2_1 = intKey + 4;
        I_TIMER_X2_2 = intKey + 5;
        S_TELNO = stringKey + 14;
        S_OSS_PW = stringKey + 15;
        S_SIP_DOMAIN = stringKey + 16;
        S_TCALL_SERVER = stringKey + 17;
        I_TCALL_PORT = intKey + 6;
        I_TCALL_TIMER1 = intKey + 7;
        I_TCALL_TIMER2 = intKey + 8;
        I_TCALL_TIMER3 = intKey + 9;
        S_NICKNAME = stringKey + 18;
        B_ENABLE_PHONE_CALL_BUTTON = boolKey + 8;
        B_SHOW_OTOKU_INFO = boolKey + 9;
        B_ENABLE_PHONE_CALL = boolKey + 10;
        S_TCALL_TELNOS = stringKey + 19;
        S_OTOKU_CARRIER = stringKey + 20;
        B_DEPRECATED_ENABLE_NWPROF = boolKey + 11;
        I_DEPRECATED_NWPROF_1_PING_INTERVAL = intKey + 10;
        I_DEPRECATED_NWPROF_1_PONG_EXPIRES = intKey + 11;
        I_DEPRECATED_NWPROF_2_PING_INTERVAL = intKey + 12;
        I_DEPRECATED_NWPROF_2_PONG_EXPIRES = intKey + 13;
        S_DEFVAL_HASH = stringKey + 21;
        I_CONFIRM_STATE_TIMER = intKey + 14;
        I_CARRIER_PLAN = intKey + 15;
        // Keys declared in this class take offsets from the same counters as the parent's keys, so
        // they share one numbering range per family.
        I_KEY_17 = intKey + 16;
        I_KEY_18 = intKey + 17;
        I_KEY_19 = intKey + 18;
        I_KEY_20 = intKey + 19;
        S_KEY_23 = stringKey + 22;
        B_SKIN_CHANGED = boolKey + 12;
        I_SKIN_WIDTH = intKey + 20;
        I_SKIN_HEIGHT = intKey + 21;
        B_SKIN_ENABLED = boolKey + 13;
        I_SKIN_STRING_COLOR = intKey + 22;
        I_SKIN_BUTTON_ALPHA = intKey + 23;
        S_SKIN_IMAGE_URI = stringKey + 23;
        I_SKIN_IMAGE_SCALING = intKey + 24;
        B_LOG_ENABLED = boolKey + 14;
        B_LOG_RECORDING = boolKey + 15;
        // longKey is set mid-block; L_DELTA_MS keeps the base 1507329, and the later long keys
        // start at 1507330.
        int longKey = 1507329 + 1;
        L_LOG_ENABLED_MS = longKey;
        L_LOG_TIMEOUT_MS = longKey + 1;
        S_PUSH_PROVIDER_ADDR = stringKey + 24;
        I_PUSH_PROVIDER_PORT = intKey + 25;
        I_PUSH_PROVIDER_HTTP_TIMEOUT = intKey + 26;
        S_CONTENTS_SERVER_URL = stringKey + 25;
        I_CONTENTS_SERVER_HTTP_TIMEOUT = intKey + 27;
        S_PUSH_EMAIL_OF_SENDER = stringKey + 26;
        I_PUSH_REQUEST_RETRY_COUNT = intKey + 28;
        I_PUSH_REQUEST_RETRY_INTERVAL = intKey + 29;
        I_GCM_REQUEST_TIMEOUT = intKey + 30;
        I_GCM_REQUEST_RETRY_COUNT = intKey + 31;
        S_VERSION_CHECK_URL = stringKey + 27;
        L_VERSION_CHECK_INTERVAL = longKey + 2;
        I_VERSION_UP_CODE = intKey + 32;
        S_VERSION_XML_CODE = stringKey + 28;
        I_VERSION_CHECK_TIMEOUT = intKey + 33;
        S_KEY_30 = stringKey + 29;
        S_KEY_31 = stringKey + 30;
        S_KEY_32 = stringKey + 31;
        B_KEY_17 = boolKey + 16;
        B_KEY_18 = boolKey + 17;
        I_KEY_35 = intKey + 34;
        I_KEY_36 = intKey + 35;
        I_KEY_37 = intKey + 36;
        I_KEY_38 = intKey + 37;
        B_KEY_19 = boolKey + 18;
        S_KEY_33 = stringKey + 32;
        B_KEY_20 = boolKey + 19;
        B_KEY_21 = boolKey + 20;
        I_KEY_39 = intKey + 38;
        B_KEY_22 = boolKey + 21;
        I_KEY_40 = intKey + 39;
        I_KEY_41 = intKey + 40;
        I_KEY_42 = intKey + 41;
        I_KEY_43 = intKey + 42;
        B_KEY_23 = boolKey + 22;
        B_KEY_24 = boolKey + 23;
        S_KEY_34 = stringKey + 33;
        I_KEY_44 = intKey + 43;
        I_KEY_45 = intKey + 44;
        I_KEY_46 = intKey + 45;
        I_KEY_47 = intKey + 46;
        I_KEY_48 = intKey + 47;
        I_KEY_49 = intKey + 48;
        I_KEY_50 = intKey + 49;
        I_KEY_51 = intKey + 50;
        B_KEY_25 = boolKey + 24;
        B_SLIDE_END_CALL_BUTTON_ENABLED = boolKey + 25;
        // The keys below had no numbers anywhere; each takes the next unused offset of its type.
        B_WPB_IS_SECURE = boolKey + 26;
        // Counting resumes above the highest offset already used in each family: ints at intKey +
        // 51 after I_KEY_51 at + 50, booleans at boolKey + 26 after
        // B_SLIDE_END_CALL_BUTTON_ENABLED at + 25.
        I_NWPROF_VPN_WIFI_PONG_EXPIRES = intKey + 51;
        I_PCALL_COMET_PING_INTERVAL = intKey + 52;
        I_PCALL_COMET_RETRY_INTERVAL = intKey + 53;
        I_PCALL_HTTP_TIMEOUT = intKey + 54;
        I_PCALL_IF72_TIMEOUT_FOR_INCOMING = intKey + 55;
        I_PCALL_IF78_COMET_TIMEOUT = intKey + 56;
        I_PCALL_IF74_COMET_TIMEOUT = intKey + 57;
        I_PCALL_MAX_NUM_OF_PICTURE_IN_A_CALL = intKey + 58;
        I_PCALL_SEND_TIMING = intKey + 59;
        I_PCALL_PICTURE_MAX_BYTES = intKey + 60;
        B_PCALL_IS_AVAILABLE_SENDING = boolKey + 27;
        B_PCALL_IS_AVAILABLE_RECEIVING = boolKey + 28;
        I_PCALL_UPDATE_COOKIE_INTERVAL = intKey + 61;
        S_PCALL_SERVER_ADDR = stringKey + 34;
        I_PCALL_SERVER_PORT = intKey + 62;
        B_PCALL_IS_SECURE = boolKey + 29;
        B_PCALL_IS_CHECK_CERT = boolKey + 30;
        I_SAVE_ALERT_MSG_ID = intKey + 63;
        S_MYPOCKET_SERVER_ADDR = stringKey + 35;
        I_MYPOCKET_SERVER_PORT = intKey + 64;
        B_MYPOCKET_IS_SECURE = boolKey + 31;
        B_MYPOCKET_IS_CHECK_CERT = boolKey + 32;
        I_MYPOCKET_HTTP_TIMEOUT = intKey + 65;
        S_USER_MANUAL_URL = stringKey + 36;
        I_VPN_SERVER_PORT = intKey + 66;
        I_SERVICE_RECOVERY_INTERVAL = intKey + 67;
        B_MIGRATE_WBB_API_IS_SECURE = boolKey + 33;
        B_MIGRATE_WBB_API_CHECK_CERT = boolKey + 34;
        S_MIGRATE_WBB_API_SERVER = stringKey + 37;
        B_SHOW_DIALER_SPECIAL_BUTTONS = boolKey + 35;
        S_CARD_INFO_URL = stringKey + 38;
        S_WPB_PHONEBOOK_TORERUKUN_CONATCT_URI = stringKey + 39;
        S_WPB_PHONEBOOK_TORERUKUN_HISTORY_URI = stringKey + 40;
        S_WPB_PHONEBOOK_PACD_CONATCT_URI = stringKey + 41;
        S_WPB_PHONEBOOK_PACD_HISTORY_URI = stringKey + 42;
        S_WPB_PHONEBOOK_SALESFORCE_CONATCT_URI = stringKey + 43;
        S_WPB_PHONEBOOK_SALESFORCE_HISTORY_URI = stringKey + 44;
        S_VOICE_MAIL_PASSWD = stringKey + 45;
        B_VOICE_MAIL_NOTIFY = boolKey + 36;
        I_VOICE_MAIL_COUNT = intKey + 68;
        I_NETWORK_MONITOR_IP_PRECEDENCE = intKey + 69;
        I_DTMF_INTERVAL = intKey + 70;
        I_DTMF_DELAY_PERIOD = intKey + 71;
        S_INCOME_RESPONDER_SERVER = stringKey + 46;
        B_FIREBASE_ENABLED = boolKey + 37;
        B_SHOW_CALL_QUALITY_POPUP = boolKey + 38;
        S_WPB_PHONEBOOK_MOCONAVI_CONATCT_URI = stringKey + 47;
        S_WPB_PHONEBOOK_MOCONAVI_HISTORY_URI = stringKey + 48;
        S_WPB_PHONEBOOK_MOCONAVI_AUTH_PATH = stringKey + 49;
        S_WPB_PHONEBOOK_MOCONAVI_SEARCH_PATH = stringKey + 50;
        S_WPB_PHONEBOOK_MOCONAVI_CALL_HISTORY_PATH = stringKey + 51;
        B_TELECOM_FRAMEWORK_ENABLED = boolKey + 39;
        S_SCREEN_AFTER_PW5 = stringKey + 52;
        S_MYPOCKET_UA_HEADER = stringKey + 53;
        S_MYPOCKET_MYCOCOA_ID = stringKey + 54;
        S_MYPOCKET_MYCOCOA_PW = stringKey + 55;
        B_MYPOCKET_USE_MYPOCKET = boolKey + 40;
        S_MYPOCKET_TAG_NAME = stringKey + 56;
        B_AUTO_SELECT_MOBILE_CODEC = boolKey + 41;
        S_CS_OTOKU_CARRIER = stringKey + 57;
        S_CS_CARRIER_PLAN = stringKey + 58;
        S_LOGCAT_FILTER_TAGS = stringKey + 59;
        I_CRASH_MAX_FILES = intKey + 72;
        I_LOGCAT_MAX_FILES = intKey + 73;
        I_LOGCAT_MAX_SIZE = intKey + 74;
        I_LOGCAT_FILTER_LEVEL = intKey + 75;
        I_NETWORK_MONITOR_CHECK_INTERVAL = intKey + 76;
        I_NETWORK_MONITOR_CHECK_AUTO_DURATION = intKey + 77;
        I_NETWORK_MONITOR_CHECK_MANUAL_DURATION = intKey + 78;
        I_NETWORK_MONITOR_DELETE_TIMER = intKey + 79;
        I_NWPROF_VPN_3G_PING_INTERVAL = intKey + 80;
        // Families are interleaved in source order, so the next free offset of a family must be
        // found by scanning the whole block for that family, not by reading the line above.
        B_AUTO_SELECT_WIFI_CODEC = boolKey + 42;
        I_NWPROF_VPN_3G_PONG_EXPIRES = intKey + 81;
        B_NETWORK_MONITOR_SETTING_DONE = boolKey + 43;
        I_NWPROF_VPN_WIFI_PING_INTERVAL = intKey + 82;
        B_NETWORK_MONITOR_CHECK = boolKey + 44;
        B_NETWORK_MONITOR_ALARM = boolKey + 45;
        I_MODE = intKey + 83;
        S_DEFAULT_CALL_BUTTON = stringKey + 60;
        B_ENABLE_NWPROF = boolKey + 46;
        I_NWPROF_1_PING_INTERVAL = intKey + 84;
        I_NWPROF_1_PONG_EXPIRES = intKey + 85;
        I_NWPROF_2_PING_INTERVAL = intKey + 86;
        I_NWPROF_2_PONG_EXPIRES = intKey + 87;
        S_PUSH_CALL_SETTING_SERVER = stringKey + 61;
        B_PUSH_CALL_SETTING_IS_SECURE = boolKey + 47;
        B_PUSH_CALL_SETTING_CHECK_CERT = boolKey + 48;
        I_NWPROF_VPN_DEFAULT_PING_INTERVAL = intKey + 88;
        I_NWPROF_VPN_DEFAULT_PONG_EXPIRES = intKey + 89;
        I_NETWORK_MONITOR_INCOMING_CHECK_INTERVAL = intKey + 90;
        B_NETWORK_MONITOR_INCOMING_CHECK = boolKey + 49;
        S_VERSION_UP_URL = stringKey + 62;
        S_VERSION_UP_URL2 = stringKey + 63;
        S_VERSION_AUTH_ID = stringKey + 64;
        S_VERSION_AUTH_PASS = stringKey + 65;
        I_VERSION_INFO_CODE = intKey + 91;
        S_VPN_MODE = stringKey + 66;
        S_VPN_SERVER_ADDR = stringKey + 67;
        B_NWPROF_1_VPN_ENABLE_PING = boolKey + 50;
        I_NWPROF_1_VPN_PING_INTERVAL = intKey + 92;
        B_NWPROF_2_VPN_ENABLE_PING = boolKey + 51;
        I_NWPROF_2_VPN_PING_INTERVAL = intKey + 93;
        B_NWPROF_3_VPN_ENABLE_PING = boolKey + 52;
        I_NWPROF_3_VPN_PING_INTERVAL = intKey + 94;
        B_NWPROF_4_VPN_ENABLE_PING = boolKey + 53;
        I_NWPROF_4_VPN_PING_INTERVAL = intKey + 95;
        B_NWPROF_5_VPN_ENABLE_PING = boolKey + 54;
        I_NWPROF_5_VPN_PING_INTERVAL = intKey + 96;
        B_NWPROF_6_VPN_ENABLE_PING = boolKey + 55;
        I_NWPROF_6_VPN_PING_INTERVAL = intKey + 97;
        B_NWPROF_7_VPN_ENABLE_PING = boolKey + 56;
        I_NWPROF_7_VPN_PING_INTERVAL = intKey + 98;
        B_NWPROF_8_VPN_ENABLE_PING = boolKey + 57;
        I_NWPROF_8_VPN_PING_INTERVAL = intKey + 99;
        S_VPN_ADDR_MODE = stringKey + 68;
        S_VPN_SERVER_ADDR_FOR_ANY = stringKey + 69;
        I_TIMER_TR = intKey + 100;
        I_TIMER_TN = intKey + 101;
        B_0035_PRIVACY_MODE = boolKey + 58;
        S_CELULAR_BUTTON_MODE = stringKey + 70;
        S_WPB_SERVER_URL = stringKey + 71;
        I_WPB_REQ_WPB_TIMEOUT = intKey + 102;
        I_WPB_REQ_PICTURE_TIMEOUT = intKey + 103;
        I_WPB_CHECK_LOGIN_TIMEOUT = intKey + 104;
        S_WPB_PHONEBOOK_SERVICE = stringKey + 72;
        S_WPB_USERNAME = stringKey + 73;
        S_WPB_PASSWORD = stringKey + 74;
        B_WPB_IS_ENABLED = boolKey + 59;
        B_WPB_PHOTO_ENABLED = boolKey + 60;
        B_WPB_PHOTO_CANCEL_ON_ACCEPT = boolKey + 61;
        I_WPB_ERROR_STRING_ALPHA = intKey + 105;
        I_WPB_ERROR_STRING_SHOW_TIME = intKey + 106;
        I_WPB_ERROR_STRING_FADEOUT_TIME = intKey + 107;
        I_WPB_RETRY_COUNT = intKey + 108;
        S_PRIVACY_POLICY_AGREEMENT_VERSION = stringKey + 75;
        B_WPB_VPN_IS_SECURE = boolKey + 62;
        S_WPB_VPN_SERVER_URL = stringKey + 76;
        B_WPB_VPN_IS_ENABLED = boolKey + 63;
        S_CALL_HOOK_MODE = stringKey + 77;
        B_CALL_AUTOMATION_IS_OUTGOING = boolKey + 64;
        B_CALL_AUTOMATION_IS_INCOMING = boolKey + 65;
        S_CALL_AUTOMATION_NUMBER = stringKey + 78;
        I_CALL_AUTOMATION_INITIAL_DELAY = intKey + 109;
        I_CALL_AUTOMATION_DIAL_DELAY = intKey + 110;
        I_CALL_AUTOMATION_START_CALL_DELAY = intKey + 111;
        I_CALL_AUTOMATION_STOP_CALL_DELAY = intKey + 112;
        I_CALL_AUTOMATION_ACCEPT_CALL_DELAY = intKey + 113;
        I_CALL_AUTOMATION_CLOSE_OTOKU_DELAY = intKey + 114;
        I_CALL_AUTOMATION_MAX_TEST_COUNT = intKey + 115;
        B_WPB_IS_CHECK_CERT = boolKey + 66;
        I_WPB_CALLLOG_RETRY_COUNT = intKey + 116;
        I_WPB_CALLLOG_RETRY_TIMER_MIN = intKey + 117;
        I_WPB_CALLLOG_RETRY_TIMER_MAX = intKey + 118;
        I_WPB_CALLLOG_REQ_TIMEOUT = intKey + 119;
        I_WPB_SHOWLOG_REQ_TIMEOUT = intKey + 120;
        // This is the highest int offset, 121; the highest string offset is 78, the highest
        // boolean 66 and the highest long 2, so new keys would continue from 122, 79, 67 and 3.
        I_REG_FORCING_GUARD_TIMER = intKey + 121;
    }

    /**
     * A KeyedException from any put stops initDefaults at that point and is only logged, so the
     * constructor still completes, with just the defaults written before the failure.
     */
    public VoipConfig(String enablerId, FrameworkApi core) {
        super(enablerId, core);

        // The logger field inherited from the parent is reassigned to one created for this
        // subclass.
        logger = LoggerFactory.forClass(VoipConfig.class);

        try {
            initDefaults();

        } catch (KeyedException e) {
            Logger.error("VoIPConfig", "failed to init CoreConfig", e);
        }
    }

    /**
     * Seeds only the keys listed below; other keys get no default from this class. Time values are
     * written as products, for example I_TIMER_Y = 60 * 60 * 24 = 86400 and I_HTTP_RETRY_INTERVAL
     * = 10 * 60 = 600.
     */
    private void initDefaults() throws KeyedException {

        putString(S_CONTRACT_STATE, "NONE");
        putBoolean(B_IS_SUSPENDED, false);
        // Several string keys are seeded with null, while S_SAVE_ALERT_MSG, the push keys and
        // S_KEY_33 get an empty string instead.
        putString(S_OSS_SERVER_ADDRESS, null);
        putInt(I_OSS_SERVER_PORT, 443);
        putBoolean(B_OSS_IS_SECURE, true);
        putString(S_AP_VERSION, "1.0.0");
        putString(S_IF_VERSION, "1.0.0");
        putInt(I_TIMER_Y, 60 * 60 * 24);
        putLong(L_DELTA_MS, 0L);
        putBoolean(B_USE_OSS, true);
        putString(S_CUSTOMER_CONTROL_URL, "https://mobile.example/smt/");
        putInt(I_HTTP_REQ_TIMEOUT, 60);
        putInt(I_HTTP_RETRY_INTERVAL, 10 * 60);
        putString(S_AUTH_ID, null);

        //introduction code
        putString(S_INTRODUCE_CODE, null);
        putBoolean(B_USE_INTRODUCE_CODE, false);

        putString(S_SAVE_CUSTOMER_STATE, null);
        putString(S_SAVE_AUTH_STATE, null);
        putString(S_SAVE_RESP_CODE, null);
        putString(S_SAVE_ERR_CODE, null);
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
        // Example: 60 * 2 gives 120.
        putInt(I_CONFIRM_STATE_TIMER, 60 * 2);

        // VoIP
        putInt(I_TIMER_X1, 8);
        putInt(I_TIMER_X2_1, 8);
        // Example: 10 * 60 gives 600, against 8 for the other two timers.
        putInt(I_TIMER_X2_2, 10 * 60);

        // S_TELNO and S_SIP_DOMAIN are the two keys that handleSettingChange in ImsServiceResolver
        // compares; the number starts null and the domain starts with a fixed value.
        putString(S_TELNO, null);
        putString(S_NICKNAME, null);
        putString(S_SIP_DOMAIN, "voip.example");

        putString(S_TCALL_SERVER, null);
        // The port and the three timers all start at -1.
        putInt(I_TCALL_PORT, -1);
        putInt(I_TCALL_TIMER1, -1);
        putInt(I_TCALL_TIMER2, -1);
        putInt(I_TCALL_TIMER3, -1);
        putString(S_TCALL_TELNOS, null);

        putString(S_PUSH_PROVIDER_ADDR, "");
        putInt(I_PUSH_PROVIDER_HTTP_TIMEOUT, 300);
        putString(S_CONTENTS_SERVER_URL, "");
        putInt(I_CONTENTS_SERVER_HTTP_TIMEOUT, 300);
        putString(S_PUSH_EMAIL_OF_SENDER, "");
        putInt(I_PUSH_REQUEST_RETRY_COUNT, 1);
        putInt(I_PUSH_REQUEST_RETRY_INTERVAL, 3);

        // Of the keys declared in this class, only S_KEY_33, B_KEY_20 and B_KEY_21 get defaults
        // here.
        putString(S_KEY_33, "");
        putBoolean(B_KEY_20, false);
        putBoolean(B_KEY_21, false);
    }

    /**
     * No key's value goes to the info log.
     */
    @Override
    protected boolean isLoggable(String label) {
        return false;
    }

    /**
     * Labels for every key come from app.voip.settings.VoipConfig.
     */
    @Override
    public String keyName(int key) {
        // Each key number is mapped to its label by the parent's getConfigKey, so a number
        // assigned in the static block resolves through that lookup.
        return getConfigKey(key);
    }

    /**
     * Both hooks have empty bodies, so changing or setting a value triggers nothing in this
     * subclass.
     */
    @Override
    public void onValueChanging(int key, Object value) {
    }

    @Override
    public void onValueSet(int key, Object value) {
    }

}
