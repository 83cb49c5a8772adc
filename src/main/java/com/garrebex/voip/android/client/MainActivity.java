/*
 * Extends the app's tabbed main screen with service startup work and phone-state permission
 * handling. When the service object reports not started, creating the screen fetches remote
 * config, and each tab change starts network monitoring if a net client exists. An intent carrying
 * `ACTION_FINISH` closes the screen. After the default tab is chosen, an explanation dialog (id
 * 10000) may lead to a permission request or to an app-settings dialog. A pause/resume pair
 * notices when the permission became granted meanwhile and refreshes call-state tracking.
 */
package com.garrebex.voip.android.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.ImsTypeHolder.StringIds;

import com.garrebex.voip.android.net.NetworkMonitor;
import com.garrebex.voip.android.client.push.call.PushCallHelper;

import util.PermissionUtils;
import util.CommonDialogFragment;
import util.Logger;

import app.carrier.ActivityHost;
import app.agc.CallStateTracker;
import app.analytics.VoipUtils;
import app.call.dialog.ImsActions;
import app.locator.AppConfig;
import app.call.dialog.PermissionRationaleDialog;

public class MainActivity extends com.altaria.android.ims.call.client.MainActivity {
	private static final String TAG = "MainActivity";

	/**
	 * Built from `AppConfig.apiKey` plus "FINISH"; `onNewIntent` closes the activity when an
	 * intent with this action arrives.
	 */
	static public final String ACTION_FINISH = 
			AppConfig.apiKey + "FINISH";
	/**
	 * True only if the phone-state permissions were missing at the last pause. `onResume` then
	 * reacts only to a change from missing to granted.
	 */
	private boolean needsPermissionRecheck = false;
	
	private boolean isServiceStarted() {
		// Reads service object slot 3 as a Boolean; `onCreate` makes the same check inline.
		return (Boolean)SpitzApplication.getServiceObject(3);	
	}

	private void showAppInfoSettingDialog() {
		Logger.debug(TAG, "showAppInfoSettingDialogForCallPermission");
		PermissionRationaleDialog dialogFrgFrag = 
				PermissionRationaleDialog.newInstance("CellularPermission",
						StringIds.cellularPermissionMessage());
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(dialogFrgFrag, null);
		// `commitAllowingStateLoss` does not throw if the state was already saved, which can
		// happen when this runs from a dialog button.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onTabChanged(String tabId) {
		super.onTabChanged(tabId);
		BaseComApplication app = (BaseComApplication)getApplication();
		// Runs on every tab change, and only while a net client exists and the service reports not
		// started.
		if (null != app.getNetClient() && !isServiceStarted()) {
			NetworkMonitor.getMonitoringType(this).startMonitoring(app.getNetClient());
		}
	}
		
	@Override
	protected void selectDefaultTab() {
		super.selectDefaultTab();
		// Runs after the default tab is selected, so the tab check in `shouldCheckPhoneState` sees
		// it.
		checkReadPhoneStatePermission();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestInitialPermissions();
		if (!(Boolean)SpitzApplication.getServiceObject(3)) {
			((BaseComApplication)getApplicationContext()).getCallManager().fetchAndApplyRemoteConfig(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = null == intent ? null : intent.getAction();
		if (ACTION_FINISH.equals(action)) {
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		needsPermissionRecheck = !PermissionUtils.arePermissionsGranted(this, 
				ActivityHost.READ_PHONE_STATE_PERMISSIONS);
	}

	@Override
	public void onResume() {
		super.onResume();

		// For example, a permission granted in system settings: it was missing at pause and is
		// granted now. Call-state tracking is then refreshed, the setting reapplied and a
		// permission-changed broadcast sent.
		if (needsPermissionRecheck) {
			if (PermissionUtils.arePermissionsGranted(this, 
					ActivityHost.READ_PHONE_STATE_PERMISSIONS)) {
				CallStateTracker.getInstance().refresh();
				CallStateTracker.getInstance().applySetting(VoipUtils.isSettingEnabled(this));
				PermissionUtils.sendPermissionChangedBroadcast(this);
			}
		}
	}

	protected boolean shouldCheckPhoneState() {
		// All four must hold: VoIP enabled, push calls enabled, the Dialer tab current, and not
		// opened with the log action.
		return VoipUtils.isVoipEnabled(this) && PushCallHelper.isPushCallEnabled(this)
			&& "Dialer".equals(getCurrentTabId())
			&& !ImsActions.LOG_ACTION.equals(getIntent().getAction());
	}

	protected void checkReadPhoneStatePermission() {
		if (!PermissionUtils.arePermissionsGranted(this, 
				ActivityHost.READ_PHONE_STATE_PERMISSIONS)) {
			if (shouldCheckPhoneState()) {
				Logger.debug(TAG, "checkReadPhoneStatePermission");
				// Dialog id 10000 is built by `createDialog` below.
				CommonDialogFragment.showFromActivity(this, 10000, null);
			}
		}
	}

	protected void requestInitialPermissions() {
		/* start for permission control */
		PermissionUtils.logPermissionStatus(this, 
				ActivityHost.STARTUP_PERMISSIONS);
		/* end for permission control */
	}

	@Override
	public Dialog createDialog(int dialogId, Bundle args, CommonDialogFragment frg) {
		if (10000 == dialogId) {
			return new AlertDialog.Builder(this)
					.setTitle(StringIds.readPhoneStateTitle())
					.setMessage(StringIds.readPhoneStateMessage())
					.setPositiveButton(StringIds.ok(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface p_diInterface, int p_iWhich) {
							// When a rationale should be shown, the system request runs with code
							// 2000. Otherwise the settings explanation dialog is shown instead of
							// a request.
							if (PermissionUtils.shouldShowPermissionRationale(MainActivity.this, 
									ActivityHost.READ_PHONE_STATE_PERMISSIONS)) {
								Logger.debug(TAG, "requestPermissions READ_PHONE_STATE");
								ActivityCompat.requestPermissions(MainActivity.this, 
										ActivityHost.READ_PHONE_STATE_PERMISSIONS, 
										2000);
							} else {
								showAppInfoSettingDialog();
							}
						}})
					.create();
		}
		return super.createDialog(dialogId, args, frg);
	}
}
