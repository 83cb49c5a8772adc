/*
 * Exposes the base IMS settings provider under this app's package, unchanged.
 */
package com.garrebex.voip.android.com050plus.service;

public class ImsSettingsProvider extends com.altaria.android.ims.settings.ImsSettingsProvider {
}
