/*
 * Exposes the shared settings provider under this package without adding anything.
 */
package com.altaria.android.ims.core.service;

public class ImsSettingsProvider extends com.altaria.android.ims.settings.ImsSettingsProvider {

}
