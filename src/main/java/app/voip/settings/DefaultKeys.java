/*
 * Shared string keys; both resolve to the application package name.
 */
package app.voip.settings;

import app.locator.AppConfig;

public interface DefaultKeys
{
	String DEFAULT_KEY = AppConfig.PACKAGE_NAME;
	String SRC_DEFAULT = DEFAULT_KEY;
}
