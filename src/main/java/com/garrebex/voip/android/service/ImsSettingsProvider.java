package com.garrebex.voip.android.service;

/**
 * ContentProvider for IMS settings database
 */
public class ImsSettingsProvider extends com.altaria.android.ims.settings.ImsSettingsProvider {
}
