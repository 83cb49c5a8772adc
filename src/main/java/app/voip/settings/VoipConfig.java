/*
 * Defines the integer keys of the VoIP settings store and turns a key number back into a readable
 * name for the ConfigBase machinery. Each key is a public static int field. getConfigKey compares
 * its argument with those fields one at a time, in its own fixed order, and returns the name of
 * the first match, or "<UNKNOWN_VOIP_CONFIG>" when nothing matches. The instance method keyName
 * sends ConfigBase's name requests to that static lookup, so both paths give the same string. The
 * constructor hands the store name and FrameworkApi to ConfigBase and then installs a logger bound
 * to VoipConfig; both value hooks are left empty.
 */
package app.voip.settings;

import bus.ConfigBase;
import bus.FrameworkApi;
import app.util2.LoggerFactory;

/**
 * Declares no instance fields of its own. The only instance state it touches is the inherited
 * logger, so every instance shares the same static key numbers and the same name table.
 */
public class VoipConfig extends ConfigBase
{

    /**
     * Base of the derived key on the next line. With the initial 0 here, B_WPB_IS_SECURE starts at
     * 0 + 1 = 1. The field is not final, so any code may reassign it, and getConfigKey would then
     * report this name for the new number.
     */
    public static int B_LOG_RECORDING = 0;
    /**
     * Computed once, during class initialisation, from B_LOG_RECORDING's value at that moment; a
     * later change to B_LOG_RECORDING does not flow into this field. Java rejects a simple-name
     * forward reference in a static initializer, so B_LOG_RECORDING must stay declared above this
     * line.
     */
    public static int B_WPB_IS_SECURE = (B_LOG_RECORDING + 1);
    /**
     * Declaration order has no effect on name lookup. getConfigKey tests keys in its own order,
     * and that order alone decides which name is returned when two fields hold the same number.
     */
    public static int I_NWPROF_VPN_WIFI_PONG_EXPIRES = 0;
    public static int I_PCALL_COMET_PING_INTERVAL = 0;
    public static int I_PCALL_COMET_RETRY_INTERVAL = 0;
    public static int I_PCALL_HTTP_TIMEOUT = 0;
    public static int I_PCALL_IF72_TIMEOUT_FOR_INCOMING = 0;
    public static int I_PCALL_IF78_COMET_TIMEOUT = 0;
    public static int I_PCALL_IF74_COMET_TIMEOUT = 0;
    public static int I_PCALL_MAX_NUM_OF_PICTURE_IN_A_CALL = 0;
    public static int I_PCALL_SEND_TIMING = 0;
    public static int I_PCALL_PICTURE_MAX_BYTES = 0;
    public static int B_PCALL_IS_AVAILABLE_SENDING = 0;
    public static int B_PCALL_IS_AVAILABLE_RECEIVING = 0;
    public static int I_PCALL_UPDATE_COOKIE_INTERVAL = 0;
    public static int S_PCALL_SERVER_ADDR = 0;
    public static int I_PCALL_SERVER_PORT = 0;
    public static int B_PCALL_IS_SECURE = 0;
    public static int B_PCALL_IS_CHECK_CERT = 0;
    public static int S_AP_VERSION = 0;
    public static int S_IF_VERSION = 0;
    /**
     * Like every key here, this holds only a number that selects a setting, not the setting's
     * value. Reassigning it changes which number getConfigKey maps to "L_DELTA_MS", because the
     * lookup reads the field at call time.
     */
    public static int L_DELTA_MS = 0;
    public static int B_USE_OSS = 0;
    public static int S_OSS_SERVER_ADDRESS = 0;
    public static int I_OSS_SERVER_PORT = 0;
    public static int B_OSS_IS_SECURE = 0;
    public static int B_OSS_IS_CHECK_CERT = 0;
    public static int B_IS_SUSPENDED = 0;
    public static int I_SAVE_ALERT_MSG_ID = 0;
    public static int S_MYPOCKET_SERVER_ADDR = 0;
    public static int I_MYPOCKET_SERVER_PORT = 0;
    public static int B_MYPOCKET_IS_SECURE = 0;
    public static int B_MYPOCKET_IS_CHECK_CERT = 0;
    public static int I_MYPOCKET_HTTP_TIMEOUT = 0;
    public static int S_USER_MANUAL_URL = 0;
    public static int I_TIMER_Y = 0;
    public static int I_VPN_SERVER_PORT = 0;
    public static int I_SERVICE_RECOVERY_INTERVAL = 0;
    public static int B_MIGRATE_WBB_API_IS_SECURE = 0;
    public static int B_MIGRATE_WBB_API_CHECK_CERT = 0;
    public static int S_MIGRATE_WBB_API_SERVER = 0;
    public static int B_SHOW_DIALER_SPECIAL_BUTTONS = 0;
    public static int S_CARD_INFO_URL = 0;
    public static int S_WPB_PHONEBOOK_TORERUKUN_CONATCT_URI = 0;
    public static int S_WPB_PHONEBOOK_TORERUKUN_HISTORY_URI = 0;
    public static int S_WPB_PHONEBOOK_PACD_CONATCT_URI = 0;
    public static int S_WPB_PHONEBOOK_PACD_HISTORY_URI = 0;
    public static int S_WPB_PHONEBOOK_SALESFORCE_CONATCT_URI = 0;
    public static int S_WPB_PHONEBOOK_SALESFORCE_HISTORY_URI = 0;
    /**
     * Holds only the key number; the value stored under this key never appears in this class, and
     * getConfigKey returns just the text "S_VOICE_MAIL_PASSWD".
     */
    public static int S_VOICE_MAIL_PASSWD = 0;
    public static int B_VOICE_MAIL_NOTIFY = 0;
    public static int I_VOICE_MAIL_COUNT = 0;
    public static int I_NETWORK_MONITOR_IP_PRECEDENCE = 0;
    public static int I_DTMF_INTERVAL = 0;
    public static int I_DTMF_DELAY_PERIOD = 0;
    public static int S_INCOME_RESPONDER_SERVER = 0;
    public static int B_FIREBASE_ENABLED = 0;
    public static int B_SHOW_CALL_QUALITY_POPUP = 0;
    public static int B_INVISIBLE_NOTIFICATION = 0;
    public static int S_WPB_PHONEBOOK_MOCONAVI_CONATCT_URI = 0;
    public static int S_WPB_PHONEBOOK_MOCONAVI_HISTORY_URI = 0;
    public static int S_WPB_PHONEBOOK_MOCONAVI_AUTH_PATH = 0;
    public static int S_WPB_PHONEBOOK_MOCONAVI_SEARCH_PATH = 0;
    public static int S_WPB_PHONEBOOK_MOCONAVI_CALL_HISTORY_PATH = 0;
    /**
     * getConfigKey tests this key last, just before the fallback, so its lookup walks the whole
     * chain of comparisons. Keys tested near the end always cost the most comparisons.
     */
    public static int B_TELECOM_FRAMEWORK_ENABLED = 0;
    // Key that has no name in getConfigKey
    public static int UNLISTED_CONFIG_KEY = 0;
    public static int S_CONTRACT_STATE = 0;
    public static int S_INTRODUCE_CODE = 0;
    public static int B_USE_INTRODUCE_CODE = 0;
    public static int S_SAVE_CUSTOMER_STATE = 0;
    public static int S_SAVE_AUTH_STATE = 0;
    public static int S_SAVE_RESP_CODE = 0;
    public static int S_SAVE_ERR_CODE = 0;
    public static int S_SAVE_ALERT_MSG = 0;
    public static int B_SAVE_IS_UPDATED_GW_INFO = 0;
    public static int S_CURRENT_SCREEN = 0;
    public static int B_HAS_NEW_CANCELLATION = 0;
    public static int S_SCREEN_AFTER_CLOSING_DIALOG = 0;
    public static int B_IS_FIRED_TIMING_A_ON_CALL = 0;
    public static int S_SCREEN_AFTER_PW3 = 0;
    public static int S_SCREEN_AFTER_PW5 = 0;
    public static int B_IS_INITIAL_SETTING_BY_RECONFIG = 0;
    public static int I_TIMER_X1 = 0;
    public static int I_TIMER_X2_1 = 0;
    public static int I_TIMER_X2_2 = 0;
    public static int S_TELNO = 0;
    /**
     * As with the other credential-style keys, the field is a key number only. getConfigKey yields
     * its name and never any stored value.
     */
    public static int S_OSS_PW = 0;
    public static int S_SIP_DOMAIN = 0;
    public static int S_TCALL_SERVER = 0;
    public static int I_TCALL_PORT = 0;
    public static int I_TCALL_TIMER1 = 0;
    public static int I_TCALL_TIMER2 = 0;
    public static int I_TCALL_TIMER3 = 0;
    public static int S_NICKNAME = 0;
    public static int S_TCALL_TELNOS = 0;
    public static int S_OTOKU_CARRIER = 0;
    public static int I_CARRIER_PLAN = 0;
    /**
     * Spelled without angle brackets, but getConfigKey reports it as
     * "I_<DEPRECATED>_NWPROF_2_PONG_EXPIRES". A text search for this field name will not find the
     * string that keyName produces for it.
     */
    public static int I_DEPRECATED_NWPROF_2_PONG_EXPIRES = 0;
    public static int B_ENABLE_PHONE_CALL_BUTTON = 0;
    public static int B_SLIDE_END_CALL_BUTTON_ENABLED = 0;
    public static int B_SHOW_OTOKU_INFO = 0;
    public static int B_ENABLE_PHONE_CALL = 0;
    /**
     * Reported as "B_<DEPRECATED>_ENABLE_NWPROF", and the next three keys likewise carry the
     * "<DEPRECATED>" marker. The plain B_ENABLE_NWPROF and I_NWPROF_1/2 keys further down report
     * unmarked names, so output built from keyName keeps the two sets apart.
     */
    public static int B_DEPRECATED_ENABLE_NWPROF = 0;
    public static int I_DEPRECATED_NWPROF_1_PING_INTERVAL = 0;
    public static int I_DEPRECATED_NWPROF_1_PONG_EXPIRES = 0;
    public static int I_DEPRECATED_NWPROF_2_PING_INTERVAL = 0;
    public static int S_DEFVAL_HASH = 0;
    public static int I_CONFIRM_STATE_TIMER = 0;
    public static int S_CUSTOMER_CONTROL_URL = 0;
    public static int I_HTTP_REQ_TIMEOUT = 0;
    public static int I_HTTP_RETRY_INTERVAL = 0;
    public static int S_AUTH_ID = 0;
    public static int S_MYPOCKET_UA_HEADER = 0;
    public static int S_MYPOCKET_MYCOCOA_ID = 0;
    public static int S_MYPOCKET_MYCOCOA_PW = 0;
    public static int B_MYPOCKET_USE_MYPOCKET = 0;
    public static int S_MYPOCKET_TAG_NAME = 0;
    public static int B_AUTO_SELECT_MOBILE_CODEC = 0;
    public static int S_CS_OTOKU_CARRIER = 0;
    public static int S_CS_CARRIER_PLAN = 0;
    public static int I_PUSH_PROVIDER_PORT = 0;
    public static int I_PUSH_PROVIDER_HTTP_TIMEOUT = 0;
    public static int I_CONTENTS_SERVER_HTTP_TIMEOUT = 0;
    public static int S_PUSH_EMAIL_OF_SENDER = 0;
    public static int I_PUSH_REQUEST_RETRY_COUNT = 0;
    public static int I_PUSH_REQUEST_RETRY_INTERVAL = 0;
    public static int I_GCM_REQUEST_TIMEOUT = 0;
    public static int I_GCM_REQUEST_RETRY_COUNT = 0;
    public static int S_VERSION_CHECK_URL = 0;
    public static int I_VERSION_UP_CODE = 0;
    public static int S_VERSION_XML_CODE = 0;
    public static int I_VERSION_CHECK_TIMEOUT = 0;
    public static int B_SKIN_CHANGED = 0;
    public static int I_SKIN_WIDTH = 0;
    public static int I_SKIN_HEIGHT = 0;
    public static int L_VERSION_CHECK_INTERVAL = 0;
    public static int B_SKIN_ENABLED = 0;
    public static int I_SKIN_STRING_COLOR = 0;
    public static int I_SKIN_BUTTON_ALPHA = 0;
    public static int S_SKIN_IMAGE_URI = 0;
    public static int I_SKIN_IMAGE_SCALING = 0;
    public static int B_LOG_ENABLED = 0;
    public static int S_LOGCAT_FILTER_TAGS = 0;
    public static int L_LOG_ENABLED_MS = 0;
    public static int L_LOG_TIMEOUT_MS = 0;
    public static int S_PUSH_PROVIDER_ADDR = 0;
    public static int S_CONTENTS_SERVER_URL = 0;
    public static int I_CRASH_MAX_FILES = 0;
    public static int I_LOGCAT_MAX_FILES = 0;
    public static int I_LOGCAT_MAX_SIZE = 0;
    public static int I_LOGCAT_FILTER_LEVEL = 0;
    public static int I_NETWORK_MONITOR_CHECK_INTERVAL = 0;
    public static int I_NETWORK_MONITOR_CHECK_AUTO_DURATION = 0;
    public static int I_NETWORK_MONITOR_CHECK_MANUAL_DURATION = 0;
    public static int I_NETWORK_MONITOR_DELETE_TIMER = 0;
    public static int I_NWPROF_VPN_3G_PING_INTERVAL = 0;
    public static int B_AUTO_SELECT_WIFI_CODEC = 0;
    public static int I_NWPROF_VPN_3G_PONG_EXPIRES = 0;
    public static int B_NETWORK_MONITOR_SETTING_DONE = 0;
    public static int I_NWPROF_VPN_WIFI_PING_INTERVAL = 0;
    public static int B_NETWORK_MONITOR_CHECK = 0;
    public static int B_NETWORK_MONITOR_ALARM = 0;
    public static int I_MODE = 0;
    public static int S_DEFAULT_CALL_BUTTON = 0;
    /**
     * Unmarked counterpart of B_DEPRECATED_ENABLE_NWPROF. getConfigKey returns its exact field
     * name, "B_ENABLE_NWPROF".
     */
    public static int B_ENABLE_NWPROF = 0;
    public static int I_NWPROF_1_PING_INTERVAL = 0;
    public static int I_NWPROF_1_PONG_EXPIRES = 0;
    public static int I_NWPROF_2_PING_INTERVAL = 0;
    public static int I_NWPROF_2_PONG_EXPIRES = 0;
    public static int S_PUSH_CALL_SETTING_SERVER = 0;
    public static int B_PUSH_CALL_SETTING_IS_SECURE = 0;
    public static int B_PUSH_CALL_SETTING_CHECK_CERT = 0;
    public static int I_NWPROF_VPN_DEFAULT_PING_INTERVAL = 0;
    public static int I_NWPROF_VPN_DEFAULT_PONG_EXPIRES = 0;
    public static int I_NETWORK_MONITOR_INCOMING_CHECK_INTERVAL = 0;
    public static int B_NETWORK_MONITOR_INCOMING_CHECK = 0;
    public static int S_VERSION_UP_URL = 0;
    public static int S_VERSION_UP_URL2 = 0;
    public static int S_VERSION_AUTH_ID = 0;
    public static int S_VERSION_AUTH_PASS = 0;
    public static int I_VERSION_INFO_CODE = 0;
    public static int S_VPN_MODE = 0;
    public static int S_VPN_SERVER_ADDR = 0;
    /**
     * First of eight numbered profile pairs, 1 to 8, each an ENABLE_PING key followed by a
     * PING_INTERVAL key. getConfigKey names all sixteen in the same pairwise order, so a ninth
     * profile needs both a field here and two matching tests in the lookup.
     */
    public static int B_NWPROF_1_VPN_ENABLE_PING = 0;
    public static int I_NWPROF_1_VPN_PING_INTERVAL = 0;
    public static int B_NWPROF_2_VPN_ENABLE_PING = 0;
    public static int I_NWPROF_2_VPN_PING_INTERVAL = 0;
    public static int B_NWPROF_3_VPN_ENABLE_PING = 0;
    public static int I_NWPROF_3_VPN_PING_INTERVAL = 0;
    public static int B_NWPROF_4_VPN_ENABLE_PING = 0;
    public static int I_NWPROF_4_VPN_PING_INTERVAL = 0;
    public static int B_NWPROF_5_VPN_ENABLE_PING = 0;
    public static int I_NWPROF_5_VPN_PING_INTERVAL = 0;
    public static int B_NWPROF_6_VPN_ENABLE_PING = 0;
    public static int I_NWPROF_6_VPN_PING_INTERVAL = 0;
    public static int B_NWPROF_7_VPN_ENABLE_PING = 0;
    public static int I_NWPROF_7_VPN_PING_INTERVAL = 0;
    public static int B_NWPROF_8_VPN_ENABLE_PING = 0;
    public static int I_NWPROF_8_VPN_PING_INTERVAL = 0;
    public static int S_VPN_ADDR_MODE = 0;
    public static int S_VPN_SERVER_ADDR_FOR_ANY = 0;
    /**
     * getConfigKey tests I_TIMER_TN before I_TIMER_TR, the reverse of this declaration order. If
     * both hold the same number, the lookup reports "I_TIMER_TN".
     */
    public static int I_TIMER_TR = 0;
    public static int I_TIMER_TN = 0;
    public static int B_0035_PRIVACY_MODE = 0;
    public static int S_CELULAR_BUTTON_MODE = 0;
    public static int S_WPB_SERVER_URL = 0;
    public static int I_WPB_REQ_WPB_TIMEOUT = 0;
    public static int I_WPB_REQ_PICTURE_TIMEOUT = 0;
    public static int I_WPB_CHECK_LOGIN_TIMEOUT = 0;
    public static int S_WPB_PHONEBOOK_SERVICE = 0;
    public static int S_WPB_USERNAME = 0;
    public static int S_WPB_PASSWORD = 0;
    public static int B_WPB_IS_ENABLED = 0;
    public static int B_WPB_PHOTO_ENABLED = 0;
    public static int B_WPB_PHOTO_CANCEL_ON_ACCEPT = 0;
    public static int I_WPB_ERROR_STRING_ALPHA = 0;
    public static int I_WPB_ERROR_STRING_SHOW_TIME = 0;
    public static int I_WPB_ERROR_STRING_FADEOUT_TIME = 0;
    public static int I_WPB_RETRY_COUNT = 0;
    public static int S_PRIVACY_POLICY_AGREEMENT_VERSION = 0;
    public static int B_WPB_VPN_IS_SECURE = 0;
    public static int S_WPB_VPN_SERVER_URL = 0;
    public static int B_WPB_VPN_IS_ENABLED = 0;
    public static int S_CALL_HOOK_MODE = 0;
    public static int B_CALL_AUTOMATION_IS_OUTGOING = 0;
    public static int B_CALL_AUTOMATION_IS_INCOMING = 0;
    public static int S_CALL_AUTOMATION_NUMBER = 0;
    public static int I_CALL_AUTOMATION_INITIAL_DELAY = 0;
    public static int I_CALL_AUTOMATION_DIAL_DELAY = 0;
    public static int I_CALL_AUTOMATION_START_CALL_DELAY = 0;
    public static int I_CALL_AUTOMATION_STOP_CALL_DELAY = 0;
    public static int I_CALL_AUTOMATION_ACCEPT_CALL_DELAY = 0;
    public static int I_CALL_AUTOMATION_CLOSE_OTOKU_DELAY = 0;
    public static int I_CALL_AUTOMATION_MAX_TEST_COUNT = 0;
    public static int B_WPB_IS_CHECK_CERT = 0;
    public static int I_WPB_CALLLOG_RETRY_COUNT = 0;
    public static int I_WPB_CALLLOG_RETRY_TIMER_MIN = 0;
    public static int I_WPB_CALLLOG_RETRY_TIMER_MAX = 0;
    public static int I_WPB_CALLLOG_REQ_TIMEOUT = 0;
    public static int I_WPB_SHOWLOG_REQ_TIMEOUT = 0;
    /**
     * Declared last here, but getConfigKey tests it well before the final block of keys, at the
     * end of the WPB call-log group.
     */
    public static int I_REG_FORCING_GUARD_TIMER = 0;

    /**
     * Maps a key number to its name with a straight chain of equality tests against the current
     * values of the static fields, returning on the first hit. It uses no table, so the cost is
     * one comparison per test passed over before the match. The parameter is a primitive int, so
     * null cannot arrive, and any number equal to none of the tested fields falls through to the
     * fallback string.
     */
    public static String getConfigKey(int key)
    {
        // First test in the chain. If another field holds the same number as S_CONTRACT_STATE,
        // this name is returned for it, because a match returns at once and every later test is
        // skipped.
        if (key == S_CONTRACT_STATE)
            return "S_CONTRACT_STATE";
        // Like every test below, this compares against the field's value when the call runs, not
        // at class load. Reassigning a key field therefore changes the result without any change
        // to this method.
        if (key == B_IS_SUSPENDED)
            return "B_IS_SUSPENDED";
        if (key == S_OSS_SERVER_ADDRESS)
            return "S_OSS_SERVER_ADDRESS";
        if (key == I_OSS_SERVER_PORT)
            return "I_OSS_SERVER_PORT";
        if (key == B_OSS_IS_SECURE)
            return "B_OSS_IS_SECURE";
        if (key == S_AP_VERSION)
            return "S_AP_VERSION";
        if (key == S_IF_VERSION)
            return "S_IF_VERSION";
        if (key == I_TIMER_Y)
            return "I_TIMER_Y";
        if (key == L_DELTA_MS)
            return "L_DELTA_MS";
        if (key == B_USE_OSS)
            return "B_USE_OSS";
        if (key == S_CUSTOMER_CONTROL_URL)
            return "S_CUSTOMER_CONTROL_URL";
        if (key == I_HTTP_REQ_TIMEOUT)
            return "I_HTTP_REQ_TIMEOUT";
        if (key == I_HTTP_RETRY_INTERVAL)
            return "I_HTTP_RETRY_INTERVAL";
        if (key == S_AUTH_ID)
            return "S_AUTH_ID";
        if (key == S_INTRODUCE_CODE)
            return "S_INTRODUCE_CODE";
        if (key == B_USE_INTRODUCE_CODE)
            return "B_USE_INTRODUCE_CODE";
        if (key == S_SAVE_CUSTOMER_STATE)
            return "S_SAVE_CUSTOMER_STATE";
        if (key == S_SAVE_AUTH_STATE)
            return "S_SAVE_AUTH_STATE";
        if (key == S_SAVE_RESP_CODE)
            return "S_SAVE_RESP_CODE";
        if (key == S_SAVE_ERR_CODE)
            return "S_SAVE_ERR_CODE";
        if (key == S_SAVE_ALERT_MSG)
            return "S_SAVE_ALERT_MSG";
        if (key == B_SAVE_IS_UPDATED_GW_INFO)
            return "B_SAVE_IS_UPDATED_GW_INFO";
        if (key == S_CURRENT_SCREEN)
            return "S_CURRENT_SCREEN";
        if (key == B_HAS_NEW_CANCELLATION)
            return "B_HAS_NEW_CANCELLATION";
        if (key == S_SCREEN_AFTER_CLOSING_DIALOG)
            return "S_SCREEN_AFTER_CLOSING_DIALOG";
        if (key == B_IS_FIRED_TIMING_A_ON_CALL)
            return "B_IS_FIRED_TIMING_A_ON_CALL";
        if (key == S_SCREEN_AFTER_PW3)
            return "S_SCREEN_AFTER_PW3";
        if (key == S_SCREEN_AFTER_PW5)
            return "S_SCREEN_AFTER_PW5";
        if (key == B_IS_INITIAL_SETTING_BY_RECONFIG)
            return "B_IS_INITIAL_SETTING_BY_RECONFIG";
        if (key == I_TIMER_X1)
            return "I_TIMER_X1";
        if (key == I_TIMER_X2_1)
            return "I_TIMER_X2_1";
        if (key == I_TIMER_X2_2)
            return "I_TIMER_X2_2";
        if (key == S_TELNO)
            return "S_TELNO";
        if (key == S_OSS_PW)
            return "S_OSS_PW";
        if (key == S_SIP_DOMAIN)
            return "S_SIP_DOMAIN";
        if (key == S_TCALL_SERVER)
            return "S_TCALL_SERVER";
        if (key == I_TCALL_PORT)
            return "I_TCALL_PORT";
        if (key == I_TCALL_TIMER1)
            return "I_TCALL_TIMER1";
        if (key == I_TCALL_TIMER2)
            return "I_TCALL_TIMER2";
        if (key == I_TCALL_TIMER3)
            return "I_TCALL_TIMER3";
        if (key == S_NICKNAME)
            return "S_NICKNAME";
        if (key == S_TCALL_TELNOS)
            return "S_TCALL_TELNOS";
        if (key == S_OTOKU_CARRIER)
            return "S_OTOKU_CARRIER";
        if (key == I_CARRIER_PLAN)
            return "I_CARRIER_PLAN";
        if (key == B_OSS_IS_CHECK_CERT)
            return "B_OSS_IS_CHECK_CERT";
        if (key == B_ENABLE_PHONE_CALL_BUTTON)
            return "B_ENABLE_PHONE_CALL_BUTTON";
        if (key == B_SHOW_OTOKU_INFO)
            return "B_SHOW_OTOKU_INFO";
        if (key == B_ENABLE_PHONE_CALL)
            return "B_ENABLE_PHONE_CALL";
        // Returns a name that differs from the field identifier by the inserted "<DEPRECATED>"
        // marker, as do the next four tests. Code that compares keyName output with field names
        // must allow for this.
        if (key == B_DEPRECATED_ENABLE_NWPROF)
            return "B_<DEPRECATED>_ENABLE_NWPROF";
        if (key == I_DEPRECATED_NWPROF_1_PING_INTERVAL)
            return "I_<DEPRECATED>_NWPROF_1_PING_INTERVAL";
        if (key == I_DEPRECATED_NWPROF_1_PONG_EXPIRES)
            return "I_<DEPRECATED>_NWPROF_1_PONG_EXPIRES";
        if (key == I_DEPRECATED_NWPROF_2_PING_INTERVAL)
            return "I_<DEPRECATED>_NWPROF_2_PING_INTERVAL";
        if (key == I_DEPRECATED_NWPROF_2_PONG_EXPIRES)
            return "I_<DEPRECATED>_NWPROF_2_PONG_EXPIRES";
        if (key == S_DEFVAL_HASH)
            return "S_DEFVAL_HASH";
        if (key == I_CONFIRM_STATE_TIMER)
            return "I_CONFIRM_STATE_TIMER";
        if (key == B_PCALL_IS_SECURE)
            return "B_PCALL_IS_SECURE";
        if (key == S_PCALL_SERVER_ADDR)
            return "S_PCALL_SERVER_ADDR";
        if (key == I_PCALL_SERVER_PORT)
            return "I_PCALL_SERVER_PORT";
        if (key == B_PCALL_IS_CHECK_CERT)
            return "B_PCALL_IS_CHECK_CERT";
        if (key == I_PCALL_HTTP_TIMEOUT)
            return "I_PCALL_HTTP_TIMEOUT";
        if (key == I_PCALL_IF74_COMET_TIMEOUT)
            return "I_PCALL_IF74_COMET_TIMEOUT";
        if (key == I_PCALL_COMET_PING_INTERVAL)
            return "I_PCALL_COMET_PING_INTERVAL";
        if (key == B_PCALL_IS_AVAILABLE_SENDING)
            return "B_PCALL_IS_AVAILABLE_SENDING";
        if (key == B_PCALL_IS_AVAILABLE_RECEIVING)
            return "B_PCALL_IS_AVAILABLE_RECEIVING";
        if (key == I_PCALL_SEND_TIMING)
            return "I_PCALL_SEND_TIMING";
        if (key == B_MYPOCKET_IS_SECURE)
            return "B_MYPOCKET_IS_SECURE";
        if (key == S_MYPOCKET_SERVER_ADDR)
            return "S_MYPOCKET_SERVER_ADDR";
        if (key == I_MYPOCKET_SERVER_PORT)
            return "I_MYPOCKET_SERVER_PORT";
        if (key == B_MYPOCKET_IS_CHECK_CERT)
            return "B_MYPOCKET_IS_CHECK_CERT";
        if (key == I_MYPOCKET_HTTP_TIMEOUT)
            return "I_MYPOCKET_HTTP_TIMEOUT";
        if (key == S_MYPOCKET_UA_HEADER)
            return "S_MYPOCKET_UA_HEADER";
        if (key == S_MYPOCKET_MYCOCOA_ID)
            return "S_MYPOCKET_MYCOCOA_ID";
        if (key == S_MYPOCKET_MYCOCOA_PW)
            return "S_MYPOCKET_MYCOCOA_PW";
        if (key == I_PCALL_PICTURE_MAX_BYTES)
            return "I_PCALL_PICTURE_MAX_BYTES";
        if (key == B_MYPOCKET_USE_MYPOCKET)
            return "B_MYPOCKET_USE_MYPOCKET";
        if (key == S_MYPOCKET_TAG_NAME)
            return "S_MYPOCKET_TAG_NAME";
        if (key == I_PCALL_MAX_NUM_OF_PICTURE_IN_A_CALL)
            return "I_PCALL_MAX_NUM_OF_PICTURE_IN_A_CALL";
        if (key == I_PCALL_IF72_TIMEOUT_FOR_INCOMING)
            return "I_PCALL_IF72_TIMEOUT_FOR_INCOMING";
        if (key == I_PCALL_UPDATE_COOKIE_INTERVAL)
            return "I_PCALL_UPDATE_COOKIE_INTERVAL";
        if (key == I_CRASH_MAX_FILES)
            return "I_CRASH_MAX_FILES";
        if (key == I_LOGCAT_MAX_FILES)
            return "I_LOGCAT_MAX_FILES";
        if (key == I_LOGCAT_MAX_SIZE)
            return "I_LOGCAT_MAX_SIZE";
        if (key == I_LOGCAT_FILTER_LEVEL)
            return "I_LOGCAT_FILTER_LEVEL";
        if (key == S_LOGCAT_FILTER_TAGS)
            return "S_LOGCAT_FILTER_TAGS";
        if (key == B_SKIN_CHANGED)
            return "B_SKIN_CHANGED";
        if (key == I_SKIN_WIDTH)
            return "I_SKIN_WIDTH";
        if (key == I_SKIN_HEIGHT)
            return "I_SKIN_HEIGHT";
        if (key == B_SKIN_ENABLED)
            return "B_SKIN_ENABLED";
        if (key == I_SKIN_STRING_COLOR)
            return "I_SKIN_STRING_COLOR";
        if (key == I_SKIN_BUTTON_ALPHA)
            return "I_SKIN_BUTTON_ALPHA";
        if (key == S_SKIN_IMAGE_URI)
            return "S_SKIN_IMAGE_URI";
        if (key == I_SKIN_IMAGE_SCALING)
            return "I_SKIN_IMAGE_SCALING";
        if (key == B_LOG_ENABLED)
            return "B_LOG_ENABLED";
        // B_LOG_RECORDING and B_WPB_IS_SECURE (tested later) start at 0 and 1. While neither is
        // reassigned, one argument can never satisfy both tests, so each keeps its own name.
        if (key == B_LOG_RECORDING)
            return "B_LOG_RECORDING";
        if (key == L_LOG_ENABLED_MS)
            return "L_LOG_ENABLED_MS";
        if (key == L_LOG_TIMEOUT_MS)
            return "L_LOG_TIMEOUT_MS";
        if (key == S_PUSH_PROVIDER_ADDR)
            return "S_PUSH_PROVIDER_ADDR";
        if (key == I_PUSH_PROVIDER_PORT)
            return "I_PUSH_PROVIDER_PORT";
        if (key == I_PUSH_PROVIDER_HTTP_TIMEOUT)
            return "I_PUSH_PROVIDER_HTTP_TIMEOUT";
        if (key == S_CONTENTS_SERVER_URL)
            return "S_CONTENTS_SERVER_URL";
        if (key == I_CONTENTS_SERVER_HTTP_TIMEOUT)
            return "I_CONTENTS_SERVER_HTTP_TIMEOUT";
        if (key == S_PUSH_EMAIL_OF_SENDER)
            return "S_PUSH_EMAIL_OF_SENDER";
        if (key == I_PUSH_REQUEST_RETRY_COUNT)
            return "I_PUSH_REQUEST_RETRY_COUNT";
        if (key == I_PUSH_REQUEST_RETRY_INTERVAL)
            return "I_PUSH_REQUEST_RETRY_INTERVAL";
        if (key == I_GCM_REQUEST_TIMEOUT)
            return "I_GCM_REQUEST_TIMEOUT";
        if (key == I_GCM_REQUEST_RETRY_COUNT)
            return "I_GCM_REQUEST_RETRY_COUNT";
        if (key == S_VERSION_CHECK_URL)
            return "S_VERSION_CHECK_URL";
        if (key == L_VERSION_CHECK_INTERVAL)
            return "L_VERSION_CHECK_INTERVAL";
        if (key == I_VERSION_UP_CODE)
            return "I_VERSION_UP_CODE";
        if (key == S_VERSION_XML_CODE)
            return "S_VERSION_XML_CODE";
        if (key == I_VERSION_CHECK_TIMEOUT)
            return "I_VERSION_CHECK_TIMEOUT";
        if (key == S_CS_OTOKU_CARRIER)
            return "S_CS_OTOKU_CARRIER";
        if (key == S_CS_CARRIER_PLAN)
            return "S_CS_CARRIER_PLAN";
        if (key == S_CALL_HOOK_MODE)
            return "S_CALL_HOOK_MODE";
        // The network-monitor keys are tested as one run here. Moving a test earlier only changes
        // which name wins if two keys share a number.
        if (key == B_NETWORK_MONITOR_CHECK)
            return "B_NETWORK_MONITOR_CHECK";
        if (key == B_NETWORK_MONITOR_ALARM)
            return "B_NETWORK_MONITOR_ALARM";
        if (key == I_NETWORK_MONITOR_CHECK_INTERVAL)
            return "I_NETWORK_MONITOR_CHECK_INTERVAL";
        if (key == I_NETWORK_MONITOR_CHECK_AUTO_DURATION)
            return "I_NETWORK_MONITOR_CHECK_AUTO_DURATION";
        if (key == I_NETWORK_MONITOR_CHECK_MANUAL_DURATION)
            return "I_NETWORK_MONITOR_CHECK_MANUAL_DURATION";
        if (key == I_NETWORK_MONITOR_DELETE_TIMER)
            return "I_NETWORK_MONITOR_DELETE_TIMER";
        if (key == B_NETWORK_MONITOR_SETTING_DONE)
            return "B_NETWORK_MONITOR_SETTING_DONE";
        if (key == B_AUTO_SELECT_WIFI_CODEC)
            return "B_AUTO_SELECT_WIFI_CODEC";
        if (key == B_AUTO_SELECT_MOBILE_CODEC)
            return "B_AUTO_SELECT_MOBILE_CODEC";
        if (key == S_PUSH_CALL_SETTING_SERVER)
            return "S_PUSH_CALL_SETTING_SERVER";
        if (key == B_PUSH_CALL_SETTING_IS_SECURE)
            return "B_PUSH_CALL_SETTING_IS_SECURE";
        if (key == B_PUSH_CALL_SETTING_CHECK_CERT)
            return "B_PUSH_CALL_SETTING_CHECK_CERT";
        if (key == I_NETWORK_MONITOR_INCOMING_CHECK_INTERVAL)
            return "I_NETWORK_MONITOR_INCOMING_CHECK_INTERVAL";
        if (key == B_NETWORK_MONITOR_INCOMING_CHECK)
            return "B_NETWORK_MONITOR_INCOMING_CHECK";
        if (key == S_VERSION_UP_URL)
            return "S_VERSION_UP_URL";
        if (key == S_VERSION_UP_URL2)
            return "S_VERSION_UP_URL2";
        if (key == S_VERSION_AUTH_ID)
            return "S_VERSION_AUTH_ID";
        if (key == S_VERSION_AUTH_PASS)
            return "S_VERSION_AUTH_PASS";
        if (key == I_VERSION_INFO_CODE)
            return "I_VERSION_INFO_CODE";
        if (key == S_USER_MANUAL_URL)
            return "S_USER_MANUAL_URL";
        if (key == S_VPN_MODE)
            return "S_VPN_MODE";
        if (key == S_VPN_SERVER_ADDR)
            return "S_VPN_SERVER_ADDR";
        if (key == I_VPN_SERVER_PORT)
            return "I_VPN_SERVER_PORT";
        // Tests the eight numbered profile pairs in order, 1 through 8. Each profile adds two
        // comparisons, so a lookup of I_NWPROF_8_VPN_PING_INTERVAL first passes all fifteen tests
        // before it in this run.
        if (key == B_NWPROF_1_VPN_ENABLE_PING)
            return "B_NWPROF_1_VPN_ENABLE_PING";
        if (key == I_NWPROF_1_VPN_PING_INTERVAL)
            return "I_NWPROF_1_VPN_PING_INTERVAL";
        if (key == B_NWPROF_2_VPN_ENABLE_PING)
            return "B_NWPROF_2_VPN_ENABLE_PING";
        if (key == I_NWPROF_2_VPN_PING_INTERVAL)
            return "I_NWPROF_2_VPN_PING_INTERVAL";
        if (key == B_NWPROF_3_VPN_ENABLE_PING)
            return "B_NWPROF_3_VPN_ENABLE_PING";
        if (key == I_NWPROF_3_VPN_PING_INTERVAL)
            return "I_NWPROF_3_VPN_PING_INTERVAL";
        if (key == B_NWPROF_4_VPN_ENABLE_PING)
            return "B_NWPROF_4_VPN_ENABLE_PING";
        if (key == I_NWPROF_4_VPN_PING_INTERVAL)
            return "I_NWPROF_4_VPN_PING_INTERVAL";
        if (key == B_NWPROF_5_VPN_ENABLE_PING)
            return "B_NWPROF_5_VPN_ENABLE_PING";
        if (key == I_NWPROF_5_VPN_PING_INTERVAL)
            return "I_NWPROF_5_VPN_PING_INTERVAL";
        if (key == B_NWPROF_6_VPN_ENABLE_PING)
            return "B_NWPROF_6_VPN_ENABLE_PING";
        if (key == I_NWPROF_6_VPN_PING_INTERVAL)
            return "I_NWPROF_6_VPN_PING_INTERVAL";
        if (key == B_NWPROF_7_VPN_ENABLE_PING)
            return "B_NWPROF_7_VPN_ENABLE_PING";
        if (key == I_NWPROF_7_VPN_PING_INTERVAL)
            return "I_NWPROF_7_VPN_PING_INTERVAL";
        if (key == B_NWPROF_8_VPN_ENABLE_PING)
            return "B_NWPROF_8_VPN_ENABLE_PING";
        if (key == I_NWPROF_8_VPN_PING_INTERVAL)
            return "I_NWPROF_8_VPN_PING_INTERVAL";
        if (key == S_VPN_ADDR_MODE)
            return "S_VPN_ADDR_MODE";
        if (key == S_VPN_SERVER_ADDR_FOR_ANY)
            return "S_VPN_SERVER_ADDR_FOR_ANY";
        if (key == I_TIMER_TN)
            return "I_TIMER_TN";
        if (key == I_TIMER_TR)
            return "I_TIMER_TR";
        if (key == B_0035_PRIVACY_MODE)
            return "B_0035_PRIVACY_MODE";
        if (key == S_CELULAR_BUTTON_MODE)
            return "S_CELULAR_BUTTON_MODE";
        // The derived key, 1 as initialised. getConfigKey(1) reaches this test only if no earlier
        // field in the chain also holds 1.
        if (key == B_WPB_IS_SECURE)
            return "B_WPB_IS_SECURE";
        if (key == S_WPB_SERVER_URL)
            return "S_WPB_SERVER_URL";
        if (key == I_WPB_REQ_WPB_TIMEOUT)
            return "I_WPB_REQ_WPB_TIMEOUT";
        if (key == I_WPB_REQ_PICTURE_TIMEOUT)
            return "I_WPB_REQ_PICTURE_TIMEOUT";
        if (key == I_WPB_CHECK_LOGIN_TIMEOUT)
            return "I_WPB_CHECK_LOGIN_TIMEOUT";
        if (key == S_WPB_PHONEBOOK_SERVICE)
            return "S_WPB_PHONEBOOK_SERVICE";
        if (key == S_WPB_USERNAME)
            return "S_WPB_USERNAME";
        if (key == S_WPB_PASSWORD)
            return "S_WPB_PASSWORD";
        if (key == B_WPB_IS_ENABLED)
            return "B_WPB_IS_ENABLED";
        if (key == B_WPB_PHOTO_ENABLED)
            return "B_WPB_PHOTO_ENABLED";
        if (key == B_WPB_PHOTO_CANCEL_ON_ACCEPT)
            return "B_WPB_PHOTO_CANCEL_ON_ACCEPT";
        if (key == I_WPB_ERROR_STRING_ALPHA)
            return "I_WPB_ERROR_STRING_ALPHA";
        if (key == I_WPB_ERROR_STRING_SHOW_TIME)
            return "I_WPB_ERROR_STRING_SHOW_TIME";
        if (key == I_WPB_ERROR_STRING_FADEOUT_TIME)
            return "I_WPB_ERROR_STRING_FADEOUT_TIME";
        if (key == I_WPB_RETRY_COUNT)
            return "I_WPB_RETRY_COUNT";
        // The default, 3G and WiFi ping-interval and pong-expiry keys are tested as pairs,
        // interval first. Each returned string copies its field name exactly.
        if (key == I_NWPROF_VPN_DEFAULT_PING_INTERVAL)
            return "I_NWPROF_VPN_DEFAULT_PING_INTERVAL";
        if (key == I_NWPROF_VPN_DEFAULT_PONG_EXPIRES)
            return "I_NWPROF_VPN_DEFAULT_PONG_EXPIRES";
        if (key == I_NWPROF_VPN_3G_PING_INTERVAL)
            return "I_NWPROF_VPN_3G_PING_INTERVAL";
        if (key == I_NWPROF_VPN_3G_PONG_EXPIRES)
            return "I_NWPROF_VPN_3G_PONG_EXPIRES";
        if (key == I_NWPROF_VPN_WIFI_PING_INTERVAL)
            return "I_NWPROF_VPN_WIFI_PING_INTERVAL";
        if (key == I_NWPROF_VPN_WIFI_PONG_EXPIRES)
            return "I_NWPROF_VPN_WIFI_PONG_EXPIRES";
        // From here the tests use braces, and later ones sit on a single line. The style differs,
        // but the behaviour is the same: compare, then return the name on a match.
        if (key == B_WPB_VPN_IS_SECURE) {
            return "B_WPB_VPN_IS_SECURE";
        }
        if (key == S_WPB_VPN_SERVER_URL) {
            return "S_WPB_VPN_SERVER_URL";
        }
        if (key == B_WPB_VPN_IS_ENABLED) {
            return "B_WPB_VPN_IS_ENABLED";
        }
        if (key == B_WPB_IS_CHECK_CERT) {
            return "B_WPB_IS_CHECK_CERT";
        }
        if (key == I_WPB_CALLLOG_RETRY_COUNT) {
            return "I_WPB_CALLLOG_RETRY_COUNT";
        }
        if (key == I_WPB_CALLLOG_RETRY_TIMER_MIN) {
            return "I_WPB_CALLLOG_RETRY_TIMER_MIN";
        }
        if (key == I_WPB_CALLLOG_RETRY_TIMER_MAX) {
            return "I_WPB_CALLLOG_RETRY_TIMER_MAX";
        }
        if (key == I_WPB_CALLLOG_REQ_TIMEOUT) {
            return "I_WPB_CALLLOG_REQ_TIMEOUT";
        }
        if (key == I_WPB_SHOWLOG_REQ_TIMEOUT) {
            return "I_WPB_SHOWLOG_REQ_TIMEOUT";
        }
        if (key == I_REG_FORCING_GUARD_TIMER) {
            return "I_REG_FORCING_GUARD_TIMER";
        }
        // I_MODE and the plain profile keys are tested only after the whole WPB group, so their
        // lookups take most of the chain's comparisons.
        if (key == I_MODE) {
            return "I_MODE";
        }
        if (key == S_DEFAULT_CALL_BUTTON) {
            return "S_DEFAULT_CALL_BUTTON";
        }
        if (key == B_ENABLE_NWPROF) {
            return "B_ENABLE_NWPROF";
        }
        if (key == I_NWPROF_1_PING_INTERVAL) {
            return "I_NWPROF_1_PING_INTERVAL";
        }
        if (key == I_NWPROF_1_PONG_EXPIRES) {
            return "I_NWPROF_1_PONG_EXPIRES";
        }
        if (key == I_NWPROF_2_PING_INTERVAL) {
            return "I_NWPROF_2_PING_INTERVAL";
        }
        if (key == I_NWPROF_2_PONG_EXPIRES) {
            return "I_NWPROF_2_PONG_EXPIRES";
        }
        if (key == I_PCALL_COMET_RETRY_INTERVAL) {
            return "I_PCALL_COMET_RETRY_INTERVAL";
        }
        if (key == I_PCALL_IF78_COMET_TIMEOUT) {
            return "I_PCALL_IF78_COMET_TIMEOUT";
        }
        if (key == I_PCALL_PICTURE_MAX_BYTES) {
            return "I_PCALL_MAX_NUM_OF_PICTURE_BYTES";
        }
        if (key == I_SAVE_ALERT_MSG_ID) {
            return "I_SAVE_ALERT_MSG_ID";
        }
        if (key == I_SERVICE_RECOVERY_INTERVAL) return "I_SERVICE_RECOVERY_INTERVAL";
        if (key == B_MIGRATE_WBB_API_IS_SECURE) return "B_MIGRATE_WBB_API_IS_SECURE";
        if (key == B_MIGRATE_WBB_API_CHECK_CERT) return "B_MIGRATE_WBB_API_CHECK_CERT";
        if (key == S_MIGRATE_WBB_API_SERVER) return "S_MIGRATE_WBB_API_SERVER";
        if (key == B_SHOW_DIALER_SPECIAL_BUTTONS) return "B_SHOW_DIALER_SPECIAL_BUTTONS";

        if (key == S_CARD_INFO_URL) return "S_CARD_INFO_URL";
        // These names copy their field identifiers character for character. Any code that matches
        // keyName output against stored text must use the same spelling as the fields.
        if (key == S_WPB_PHONEBOOK_TORERUKUN_CONATCT_URI) return "S_WPB_PHONEBOOK_TORERUKUN_CONATCT_URI";
        if (key == S_WPB_PHONEBOOK_TORERUKUN_HISTORY_URI) return "S_WPB_PHONEBOOK_TORERUKUN_HISTORY_URI";
        if (key == S_WPB_PHONEBOOK_PACD_CONATCT_URI) return "S_WPB_PHONEBOOK_PACD_CONATCT_URI";
        if (key == S_WPB_PHONEBOOK_PACD_HISTORY_URI) return "S_WPB_PHONEBOOK_PACD_HISTORY_URI";
        if (key == S_WPB_PHONEBOOK_SALESFORCE_CONATCT_URI) return "S_WPB_PHONEBOOK_SALESFORCE_CONATCT_URI";
        if (key == S_WPB_PHONEBOOK_SALESFORCE_HISTORY_URI) return "S_WPB_PHONEBOOK_SALESFORCE_HISTORY_URI";
        if (key == S_VOICE_MAIL_PASSWD) return "S_VOICE_MAIL_PASSWD";
        if (key == B_VOICE_MAIL_NOTIFY) return "B_VOICE_MAIL_NOTIFY";
        if (key == I_VOICE_MAIL_COUNT) return "I_VOICE_MAIL_COUNT";

        if (key == I_NETWORK_MONITOR_IP_PRECEDENCE) return "I_NETWORK_MONITOR_IP_PRECEDENCE";

        // The call-automation keys follow as one run. Their delay and count meanings belong to
        // whatever code reads them, not to this lookup.
        if (key == I_DTMF_INTERVAL) return "I_DTMF_INTERVAL";
        if (key == I_DTMF_DELAY_PERIOD) return "I_DTMF_DELAY_PERIOD";
        if (key == B_CALL_AUTOMATION_IS_OUTGOING) return "B_CALL_AUTOMATION_IS_OUTGOING";
        if (key == B_CALL_AUTOMATION_IS_INCOMING) return "B_CALL_AUTOMATION_IS_INCOMING";
        if (key == S_CALL_AUTOMATION_NUMBER) return "S_CALL_AUTOMATION_NUMBER";
        if (key == I_CALL_AUTOMATION_INITIAL_DELAY) return "I_CALL_AUTOMATION_INITIAL_DELAY";
        if (key == I_CALL_AUTOMATION_DIAL_DELAY) return "I_CALL_AUTOMATION_DIAL_DELAY";
        if (key == I_CALL_AUTOMATION_START_CALL_DELAY) return "I_CALL_AUTOMATION_START_CALL_DELAY";
        if (key == I_CALL_AUTOMATION_STOP_CALL_DELAY) return "I_CALL_AUTOMATION_STOP_CALL_DELAY";
        if (key == I_CALL_AUTOMATION_ACCEPT_CALL_DELAY) return "I_CALL_AUTOMATION_ACCEPT_CALL_DELAY";
        if (key == I_CALL_AUTOMATION_CLOSE_OTOKU_DELAY) return "I_CALL_AUTOMATION_CLOSE_OTOKU_DELAY";
        if (key == I_CALL_AUTOMATION_MAX_TEST_COUNT) return "I_CALL_AUTOMATION_MAX_TEST_COUNT";
        if (key == S_PRIVACY_POLICY_AGREEMENT_VERSION) return "S_PRIVACY_POLICY_AGREEMENT_VERSION";
        if (key == S_INCOME_RESPONDER_SERVER) return "S_INCOME_RESPONDER_SERVER";
        if (key == B_FIREBASE_ENABLED) return "B_FIREBASE_ENABLED";
        if (key == B_SHOW_CALL_QUALITY_POPUP) return "B_SHOW_CALL_QUALITY_POPUP";

        // The five keys with the MOCONAVI stem are tested together, contact URI first and
        // call-history path last. Adding another key to that group means adding both a field and a
        // test here.
        if (key == S_WPB_PHONEBOOK_MOCONAVI_CONATCT_URI) return "S_WPB_PHONEBOOK_MOCONAVI_CONATCT_URI";
        if (key == S_WPB_PHONEBOOK_MOCONAVI_HISTORY_URI) return "S_WPB_PHONEBOOK_MOCONAVI_HISTORY_URI";
        if (key == S_WPB_PHONEBOOK_MOCONAVI_AUTH_PATH) return "S_WPB_PHONEBOOK_MOCONAVI_AUTH_PATH";
        if (key == S_WPB_PHONEBOOK_MOCONAVI_SEARCH_PATH) return "S_WPB_PHONEBOOK_MOCONAVI_SEARCH_PATH";
        if (key == S_WPB_PHONEBOOK_MOCONAVI_CALL_HISTORY_PATH) return "S_WPB_PHONEBOOK_MOCONAVI_CALL_HISTORY_PATH";

        // Last real test. Its lookup walks the full chain before it matches.
        if (key == B_TELECOM_FRAMEWORK_ENABLED) return "B_TELECOM_FRAMEWORK_ENABLED";

        // Reached only when no test above matched. The text is not a field name, so a caller can
        // tell an unknown number from a real key by comparing with this exact string.
        return "<UNKNOWN_VOIP_CONFIG>";
    }

    /**
     * Builds one settings store. The name and FrameworkApi go straight to ConfigBase, and this
     * class keeps no reference to either.
     */
    public VoipConfig(String name, FrameworkApi frameworkApi) {
        // Java requires the superclass call first, so anything ConfigBase's constructor does
        // through overridden methods runs before the logger is assigned. That is harmless here
        // because keyName and both hooks never read logger.
        super(name, frameworkApi);
        // Assigns the inherited logger after the superclass is built, replacing any value the
        // superclass constructor left there, so later messages from this store are tagged with
        // VoipConfig.
        this.logger = LoggerFactory.forClass(VoipConfig.class);
    }

    /**
     * ConfigBase's instance path to key names.
     */
    @Override
    public String keyName(int key) {
        // Delegates to the static lookup, so an instance and a direct static call always give the
        // same string for the same number, including the "<UNKNOWN_VOIP_CONFIG>" fallback.
        return getConfigKey(key);
    }

    /**
     * Empty hook: when ConfigBase invokes it after a value is set, this class does nothing
     * further. Any reaction to a stored value must be added here or handled elsewhere.
     */
    @Override
    public void onValueSet(int key, Object value) {
    }

    /**
     * Empty hook for a pending change. It neither rejects nor alters the value, so whatever
     * ConfigBase does next proceeds unchanged by this class.
     */
    @Override
    public void onValueChanging(int key, Object value) {
    }
}
