/*
 * Action strings for enabler start and abort and for the master and slave buses, each prefixed
 * with AppConfig.apiKey.
 */
package app.enabler;

import app.locator.AppConfig;

public interface EnablerActions {

    String START_ENABLER_ACTION = AppConfig.apiKey + "START_ENABLER";
    String ABORT_ENABLER_ACTION = AppConfig.apiKey + "ABORT_ENABLER";

    String MASTER_BUS_ACTION = AppConfig.apiKey + "IMasterBus";
    String SLAVE_BUS_ACTION = AppConfig.apiKey + "ISlaveBus";
}
