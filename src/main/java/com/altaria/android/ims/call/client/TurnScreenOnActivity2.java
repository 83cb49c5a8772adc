/*
 * Adds nothing; a second activity class that behaves exactly like TurnScreenOnActivity.
 */
package com.altaria.android.ims.call.client;

public class TurnScreenOnActivity2 extends TurnScreenOnActivity {
}
