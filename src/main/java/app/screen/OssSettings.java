/*
 * Defines shared string keys and a set of command codes. Each action key is built by prefixing a
 * fixed suffix with AppConfig.apiKey, and implementers also inherit everything declared in
 * DefaultKeys. The nested CommandCode enum lists the codes, and two switch-based checks sort a
 * code into the COM02xx or COM07xx group.
 */
package app.screen;

import app.locator.AppConfig;
import app.voip.settings.DefaultKeys;

public interface OssSettings extends DefaultKeys {
    /**
     * Interface fields are implicitly public static final, so each concatenation runs once, when
     * the interface is initialized.
     */
    String ACTION_TIMING_A = AppConfig.apiKey + "OSS_SEND_TIMING_A";
    String ACTION_START_TIMING_A_TIMER = AppConfig.apiKey + "OSS_START_TIMING_A";
    String ACTION_STOP_TIMING_A_TIMER = AppConfig.apiKey + "OSS_STOP_TIMING_A";
    String CANCELLATION_ACTION = AppConfig.apiKey + "OSS_CANCELLATION";
    String ACTION_CONFIRM_TIMER = AppConfig.apiKey + "OSS_SEND_CONFIRM";

    /**
     * Ordinals follow declaration order, not numeric order. For example, COM0410 is declared
     * before COM0402, so ordinal() or compareTo() cannot be used to sort codes numerically.
     */
    enum CommandCode {
        COM01XX,
        COM0101,
        COM0102,
        COM0114,
        COM0103,
        COM0103A,
        COM0104A,
        COM0106,
        COM0121,
        COM0201,
        COM0201B,
        COM0202,
        COM0203,
        COM0204,
        COM0205,
        COM0206,
        COM0207,
        COM0208,
        COM0209,
        COM0210,
        COM0215,
        COM0216,
        COM0220,
        COM0221,
        COM0301,
        COM0303,
        COM0306,
        COM0307,
        COM0309,
        COM0314,
        COM0315,
        COM0401,
        COM0404,
        COM0405,
        COM0410,
        COM0402,
        COM0407,
        COM0418,
        COM0419,
        COM0415,
        COM0501,
        COM0504,
        COM0601,
        COM0602,
        COM0603,
        COM0604,
        COM0604C,
        COM0604C_FREE,
        COM0606,
        COM0607A,
        COM0607B,
        COM0607C,
        COM0607D,
        COM0608,
        COM0609,
        COM0616,
        COMPW1,
        COMPW3,
        COMPW4,
        COM0701,
        COM0702,
        COM0703,
        COM0704A,
        COM0704B,
        COM0705,
        COM0706,
        COM0707,
        COM0708,
        COM0710,
        WEBVIEW,
        WEBVIEW_FROM_ADMIN,
        NONE;

        /** Whether this is one of the COM02xx codes. */
        public boolean isGroup0200() {
            // Membership is listed case by case rather than read from the name, so a new COM02xx
            // constant returns false until it is added here. For example, COM0201B returns true
            // and COM0301 falls to default.
            switch (this) {
                case COM0201:
                case COM0201B:
                case COM0202:
                case COM0203:
                case COM0204:
                case COM0205:
                case COM0206:
                case COM0207:
                case COM0208:
                case COM0209:
                case COM0210:
                case COM0215:
                case COM0216:
                case COM0220:
                case COM0221:
                    return true;
                default:
                    return false;
            }
        }

        /** Whether this is one of the COM07xx codes. */
        public boolean isGroup0700() {
            // Any code not listed here returns false, including the COMPW, WEBVIEW and NONE codes.
            switch (this) {
                case COM0701:
                case COM0702:
                case COM0703:
                case COM0704A:
                case COM0704B:
                case COM0705:
                case COM0706:
                case COM0707:
                case COM0708:
                case COM0710:
                    return true;
                default:
                    return false;
            }
        }
    }
}
