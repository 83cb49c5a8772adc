/*
 * Turns numeric service states into names for display. States are grouped by hundreds: the 200s
 * are pending activation steps, the 400s deactivation and the 500s recovery.
 */
package ims.core;

/**
 * サービスの状態：定義クラス
 */
public final class ServiceState {

    /**
     * サービスの状態文字列を返却します。
     *
     * @param state サービスの状態
     * @return 状態文字列
     */
    public static final String stateName(int state){
        // The order of the cases does not matter, and any unlisted value, such as 301, returns
        // <UNKNOWN>.
        switch(state){
        case 0:
            return "INACTIVE";
        case 100:
            return "DISABLED";
        case 200:
            return "ACTIVATING";
        case 201:
            return "PEND_NET_ACQUIRING";
        case 202:
            return "PEND_NET_WAITED";
        case 203:
            return "PEND_NET_BLOCKED";
        case 204:
            return "PEND_NET_ACQUIRED";
        case 205:
            return "PEND_NET_CONNECT";
        case 206:
            return "PEND_START_REGISTER";
        case 207:
            return "PEND_START_REGINFO";
        case 300:
            return "ACTIVE";
        case 400:
            return "DEACTIVATING";
        case 401:
            return "PEND_DEACT_BLOCKED";
        case 403:
            return "PEND_STOP_REGISTER";
        case 402:
            return "PEND_STOP_REGINFO";
        case 500:
            return "RECOVERING";
        case 501:
            return "PEND_RECOVER_REGISTER";
        case 502:
            return "PEND_RECOVER_REGINFO";
        default:
            return "<UNKNOWN>";
        }
    }
}
