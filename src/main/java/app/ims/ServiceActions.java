/*
 * Defines intent and broadcast action strings, each made of the AppConfig.apiKey value followed by
 * a fixed suffix, plus a nested helper that turns a numeric setting key into a readable name. The
 * actions are built when the interface is initialised, so they hold the apiKey value of that
 * moment. ServiceResolver builds its intents from these actions, and SettingsHandler implements
 * the interface.
 */
package app.ims;

import app.locator.AppConfig;

public interface ServiceActions {

    /**
     * Interface fields are implicitly public static final, so these cannot be reassigned; because
     * all of them share one prefix, two actions are equal only when their suffixes are equal.
     */
    public static String INIT_SERVICE_ACTION = AppConfig.apiKey + "INIT_SERVICE";

    public static String START_SERVICE_ACTION = AppConfig.apiKey + "START_SERVICE";

    public static String QUICK_START_SERVICE_ACTION = AppConfig.apiKey + "QUICK_START_SERVICE";

    public static String STOP_SERVICE_ACTION = AppConfig.apiKey + "STOP_SERVICE";

    public static String SHUTDOWN_SERVICE_ACTION = AppConfig.apiKey + "SHUTDOWN_SERVICE";

    public static String QUICK_STOP_SERVICE_ACTION = AppConfig.apiKey + "QUICK_STOP_SERVICE";

    public static String RESTART_SERVICE_ACTION = AppConfig.apiKey + "RESTART_SERVICE";

    public static String QUICK_DOWN_SERVICE_ACTION = AppConfig.apiKey + "QUICK_DOWN_SERVICE";

    public static String ALARM_ACTION = AppConfig.apiKey + "ALARM";

    public static String PENDING_REQUEST_ACTION = AppConfig.apiKey + "PENDING_REQUEST";

    public static String UPDATE_REGISTERING_ACTION = AppConfig.apiKey + "UPDATE_REGISTERING";

    public static String REQUEST_UPDATE_REGISTERING_ACTION = AppConfig.apiKey + "REQUEST_UPDATE_REGISTERING";

    /**
     * Unlike the upper-case actions above, this suffix and the next few are mixed case, and Intent
     * action matching compares the exact text, case included.
     */
    public static String IBEAGLE_ACTION = AppConfig.apiKey + "IBeagle";

    public static String IUSER_INTERFACE_ACTION = AppConfig.apiKey + "IUserInterface";

    public static String STATE_UPDATED_ACTION = AppConfig.apiKey + "StateUpdated";

    public static String CONNECTION_STATE_UPDATED_ACTION = AppConfig.apiKey + "ConnectionStateUpdated";

    /**
     * A lookup table that holds no state: getKeyName maps a fixed set of int keys to display
     * names. A class nested in an interface is implicitly static, so it needs no enclosing
     * instance.
     */
    public class KeyNames {
        public static String getKeyName(int key) {
            switch (key) {
                // Each returned name starts with a one-letter prefix and an underscore, and cases
                // with the same prefix sit in one consecutive run of keys; for example, the I_
                // names run from 1114113 to 1114132.
                case 1310721:
                    return "A_APP_LOCAL_ADDR";
                case 1114113:
                    return "I_LOG_LEVEL";
                case 1114114:
                    return "I_<DEPRECATED>_ACCESS_CHECK_PORT";
                case 1114115:
                    return "I_<DEPRECATED>_ACCESS_CHECK_TIMEOUT";
                case 1114116:
                    return "I_NWPROF_1_PING_INTERVAL";
                case 1114117:
                    return "I_NWPROF_1_PONG_EXPIRES";
                case 1114118:
                    return "I_NWPROF_2_PING_INTERVAL";
                case 1114119:
                    return "I_NWPROF_2_PONG_EXPIRES";
                case 1114120:
                    return "I_NWPROF_3_PING_INTERVAL";
                case 1114121:
                    return "I_NWPROF_3_PONG_EXPIRES";
                case 1114122:
                    return "I_NWPROF_4_PING_INTERVAL";
                case 1114123:
                    return "I_NWPROF_4_PONG_EXPIRES";
                case 1114124:
                    return "I_NWPROF_5_PING_INTERVAL";
                case 1114125:
                    return "I_NWPROF_5_PONG_EXPIRES";
                case 1114126:
                    return "I_NWPROF_6_PING_INTERVAL";
                case 1114127:
                    return "I_NWPROF_6_PONG_EXPIRES";
                case 1114128:
                    return "I_NWPROF_7_PING_INTERVAL";
                case 1114129:
                    return "I_NWPROF_7_PONG_EXPIRES";
                case 1114130:
                    return "I_NWPROF_8_PING_INTERVAL";
                case 1114131:
                    return "I_NWPROF_8_PONG_EXPIRES";
                case 1114132:
                    return "I_REG_RECOVERY_GUARD_TIMER";
                case 1179649:
                    return "B_APP_STATIC_FLAG";
                case 1179650:
                    return "B_ENABLE_NWPROF";
                case 1245185:
                    return "S_APP_ACCESS_MODE";
                case 1245186:
                    return "S_APP_DIGEST_PASSWD";
                case 1245187:
                    return "S_APP_MILENAGE_K";
                case 1245188:
                    return "S_APP_MILENAGE_OP";
                case 1245189:
                    return "S_APP_DISPLAY";
                case 1245190:
                    return "S_APP_SIP_TIMER";
                case 1245191:
                    return "S_<DEPRECATED>_ACCESS_CHECK_ADDR";
                case 1245192:
                    return "S_DEFVAL_HASH";
                case 1245193:
                    return "S_LOCAL_IPV4_ADDR";
                case 1507329:
                    return "L_RESTART_TIME";
                // Any key not listed, including 0 and negatives, maps to "UNKNOWN", so the method
                // never returns null.
                default:
                    return "UNKNOWN";
            }
        }
    }
}
