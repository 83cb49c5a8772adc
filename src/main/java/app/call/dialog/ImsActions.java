package app.call.dialog;

import app.locator.AppConfig;

/**
 * Broadcast actions.
 */
public interface ImsActions {
    /**
     * DIAL broadcast action.
     */
    String DIAL_ACTION = AppConfig.apiKey + "IMS_DIAL";

    /**
     * LOG action.
     */
    String LOG_ACTION = AppConfig.apiKey + "IMS_LOG";

    /**
     * CALL action.
     */
    String CALL_ACTION = AppConfig.apiKey + "IMS_CALL";

    /**
     * admin control broadcast action.
     */
    String ADMIN_ACTION = AppConfig.apiKey + "IMS_ADMIN";

    /**
     * busy control broadcast action.
     */
    String BUSY_ACTION = AppConfig.apiKey + "IMS_BUSY";

    /**
     * service bind broadcast action.
     */
    String BIND_ACTION = AppConfig.apiKey + "IMS_BIND";

    /**
     * accept call broadcast action.
     */
    String ACCEPT_CALL_ACTION = AppConfig.apiKey + "ACCEPT_CAL";

    /**
     * decline call broadcast action.
     */
    String DECLINE_CALL_ACTION = AppConfig.apiKey + "DECLINE_CALL";

    /**
     * incoming notification broadcast action.
     */
    String INCOMING_NOTIFICATION_ACTION =
            AppConfig.apiKey + "INCOMING_NOTIFICATION";

    /**
     * cancel incoming notification broadcast action.
     */
    String CANCEL_INCOMING_NOTIFICATION_ACTION =
            AppConfig.apiKey + "CANCEL_INCOMING_NOTIFICATION";

    /**
     * service admin broadcast intent action.
     */
    String SERVICE_ADMIN_ACTION = AppConfig.apiKey + "IMS_ADMIN";
    /**
     * current tab broadcast action.
     */
    String CURRENT_TAB_ACTION = AppConfig.apiKey + "CURRENT_TAB";

    /**
     * The same actions under the names other readers use.
     */
    String ACTION_CALL = CALL_ACTION;
    String ACTION_BIND = BIND_ACTION;
    String ACTION_PHONE_STATE = BUSY_ACTION;
    String ACTION_INCOMING_NOTIFICATION = INCOMING_NOTIFICATION_ACTION;
    String ACTION_CANCEL_INCOMING_NOTIFICATION = CANCEL_INCOMING_NOTIFICATION_ACTION;
    String CHANGE_TAB_ACTION = CURRENT_TAB_ACTION;
}
