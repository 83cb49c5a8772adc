/*
 * Makes the shared call data provider available under this package without any changes.
 */
package com.garrebex.voip.android.sdk050voip.provider;

public class AppDataProvider extends com.altaria.android.ims.call.provider.AppDataProvider {
}
