/*
 * Makes the shared client main-activity starter available under this package without any changes.
 */
package com.garrebex.voip.android.sdk050voip.client;

public class MainActivityStarter extends com.garrebex.voip.android.com050plus.client.MainActivityStarter {
}
