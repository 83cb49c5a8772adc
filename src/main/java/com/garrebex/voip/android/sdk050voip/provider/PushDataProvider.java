/*
 * Makes the shared push data provider available under this package without any changes.
 */
package com.garrebex.voip.android.sdk050voip.provider;

public class PushDataProvider extends com.garrebex.voip.android.com050plus.provider.PushDataProvider {
}
