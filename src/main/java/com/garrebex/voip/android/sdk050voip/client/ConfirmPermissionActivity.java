package com.garrebex.voip.android.sdk050voip.client;

/**
 * Required permission acquisition screen display control
 */
public class ConfirmPermissionActivity extends com.garrebex.voip.android.com050plus.client.ConfirmPermissionActivity {
}
