/*
 * Shows a screen of advanced call settings in which each row pairs a CheckBox with a Button whose
 * click flips the box and saves the new state, either to a SettingUtils store that is also pushed
 * to CallControl, or to SettingsUtil user defaults. The call hook mode button opens a selection
 * dialog, and picking any mode other than unhook may request the Call Redirection Role through
 * callRedirectionLauncher. If that role cannot be held, the mode falls back to unhook and a notice
 * dialog names the mode that was refused. All dialogs are shown by id through CommonDialogFragment
 * and built back in onCreateDialog, so the ids 9, 10 and 11 must match on both sides.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;

import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.ImsTypeHolder;

import app.agc.SettingUtils;
import app.agc.SettingsUtil;
import app.zaldavan.CallControl;
import app.flags.VoipSettings;
import app.prefs.OutgoingCallUtils;
import app.screen.OssSettings;
import app.voip.settings.VoipConfig;

import util.CommonDialogFragment;
import util.Logger;

public class AdvanceSettingActivity extends BasicOssActivity {

	private final String TAG = "AdvanceSettingActivity";

	/**
	 * Registered in a field initializer so that it exists before the activity starts, as
	 * registerForActivityResult requires. Every result is forwarded with request code 1, the only
	 * code that onCallRedirectionResult acts on.
	 */
	private ActivityResultLauncher<Intent> callRedirectionLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
					new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			onCallRedirectionResult(1, result.getResultCode(), result.getData());
		}
	});

	@Override
	protected OssSettings.CommandCode getStatusListener() {
		return OssSettings.CommandCode.COM0616;
	}

	/**
	 * Assigned in onCreate before any click listener is attached, so the listeners always see it
	 * set.
	 */
	private SettingUtils settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = new SettingUtils(this, "spitz.call", 2);
		setContentView(R.layout.com0616);

		// エコー設定(Ear)
		CheckBox checkbox = (CheckBox) findViewById(R.id.com0616_checkbox_ear_echo);
		// The same key, 131097, is used to read the initial state, to store a click and to sync
		// CallControl, so all three uses must be changed together.
		checkbox.setChecked(settings.getBoolean(131097));
		Button button = (Button) findViewById(R.id.com0616_btn_ear_echo);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The box is looked up again instead of being captured because the outer local
				// checkbox is reassigned for every row, so it is not effectively final and cannot
				// be used inside the anonymous class.
				CheckBox checkbox = ((CheckBox) findViewById(R.id.com0616_checkbox_ear_echo));
				checkbox.toggle();
				// The value is stored before CallControl is synced, so both hold the same toggled
				// state after each click.
				settings.updateBoolean(131097, checkbox.isChecked());
				CallControl.syncBoolConfig(131097, checkbox.isChecked());
			}
		});

		// エコー設定(Speaker)
		checkbox = (CheckBox) findViewById(R.id.com0616_checkbox_spk_echo);
		checkbox.setChecked(settings.getBoolean(131098));
		button = (Button) findViewById(R.id.com0616_btn_spk_echo);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				CheckBox checkbox = ((CheckBox) findViewById(R.id.com0616_checkbox_spk_echo));
				checkbox.toggle();
				settings.updateBoolean(131098, checkbox.isChecked());
				CallControl.syncBoolConfig(131098, checkbox.isChecked());
			}
		});

		// バッファ設定(送信)
		checkbox = (CheckBox) findViewById(R.id.com0616_checkbox_send_buffer);
		// The send and receive buffer rows follow the same read, toggle, store and sync pattern,
		// keyed by 131095 and 131096.
		checkbox.setChecked(settings.getBoolean(131095));
		button = (Button) findViewById(R.id.com0616_btn_send_buffer);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				CheckBox checkbox = ((CheckBox) findViewById(R.id.com0616_checkbox_send_buffer));
				checkbox.toggle();
				settings.updateBoolean(131095, checkbox.isChecked());
				CallControl.syncBoolConfig(131095, checkbox.isChecked());
			}
		});

		// バッファ設定(受信)
		checkbox = (CheckBox) findViewById(R.id.com0616_checkbox_receive_buffer);
		checkbox.setChecked(settings.getBoolean(131096));
		button = (Button) findViewById(R.id.com0616_btn_receive_buffer);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				CheckBox checkbox = ((CheckBox) findViewById(R.id.com0616_checkbox_receive_buffer));
				checkbox.toggle();
				settings.updateBoolean(131096, checkbox.isChecked());
				CallControl.syncBoolConfig(131096, checkbox.isChecked());
			}
		});

		// ネットワークチェック ON/OFF
		checkbox = (CheckBox) findViewById(R.id.com0616_checkbox_monitor_check);
		// ネットワークチェックはユーザ設定
		checkbox.setChecked(SettingsUtil.getDefaultBooleanSetting(this, VoipConfig.B_NETWORK_MONITOR_CHECK));
		// This row writes only the user default and does not call CallControl.
		button = (Button) findViewById(R.id.com0616_btn_monitor_check);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				CheckBox checkbox = ((CheckBox) findViewById(R.id.com0616_checkbox_monitor_check));
				checkbox.toggle();
				// ネットワークチェックはユーザ設定
				SettingsUtil.setDefaultBooleanSetting(AdvanceSettingActivity.this, VoipConfig.B_NETWORK_MONITOR_CHECK, checkbox.isChecked());
				// アラーム設定の有効/無効をネットワークチェックに連動させる
				AdvanceSettingActivity.this.findViewById(R.id.com0616_checkbox_monitor_alarm).setEnabled(checkbox.isChecked());
				// Turning network monitoring off disables both the alarm box and its button, so
				// the alarm cannot be changed while monitoring is off; its stored value is kept.
				AdvanceSettingActivity.this.findViewById(R.id.com0616_btn_monitor_alarm).setEnabled(checkbox.isChecked());
				Logger.info(TAG, "NetworkMonitor "+(checkbox.isChecked() ? "ON" : "OFF"));
			}
		});

		// ネットワーク不調時のアラームON/OFF
		checkbox = (CheckBox) findViewById(R.id.com0616_checkbox_monitor_alarm);
		// ネットワーク不調時のアラームON/OFFはユーザ設定
		checkbox.setChecked(SettingsUtil.getDefaultBooleanSetting(this, VoipConfig.B_NETWORK_MONITOR_ALARM));
		// The alarm row starts enabled only when the stored monitor check is on, which matches the
		// enabled state that the monitor click handler sets later.
		checkbox.setEnabled(SettingsUtil.getDefaultBooleanSetting(this, VoipConfig.B_NETWORK_MONITOR_CHECK));
		button = (Button) findViewById(R.id.com0616_btn_monitor_alarm);
		button.setEnabled(SettingsUtil.getDefaultBooleanSetting(this, VoipConfig.B_NETWORK_MONITOR_CHECK));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				CheckBox checkbox = ((CheckBox) findViewById(R.id.com0616_checkbox_monitor_alarm));
				checkbox.toggle();
				// ネットワーク不調時のアラームON/OFFはユーザ設定
				SettingsUtil.setDefaultBooleanSetting(AdvanceSettingActivity.this, VoipConfig.B_NETWORK_MONITOR_ALARM, checkbox.isChecked());
			}
		});

		// The whole monitor area is hidden when ringback is disabled; its listeners stay attached
		// but cannot be reached.
		if (!VoipSettings.isRingbackEnabled(this)) {
			findViewById(R.id.com0616_area_monitor).setVisibility(View.GONE);
		}

		// ネットワークチェック ON/OFF(着信)
		checkbox = findViewById(R.id.com0616_checkbox_monitor_incoming_check);
		// ネットワークチェックはユーザ設定
		checkbox.setChecked(SettingsUtil.getDefaultBooleanSetting(this, VoipConfig.B_NETWORK_MONITOR_INCOMING_CHECK));
		button = findViewById(R.id.com0616_btn_monitor_incoming_check);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox checkbox = findViewById(R.id.com0616_checkbox_monitor_incoming_check);
				checkbox.toggle();
				// ネットワークチェックはユーザ設定
				SettingsUtil.setDefaultBooleanSetting(AdvanceSettingActivity.this, VoipConfig.B_NETWORK_MONITOR_INCOMING_CHECK, checkbox.isChecked());
				Logger.info(TAG, "NetworkMonitor(incoming) "+(checkbox.isChecked() ? "ON" : "OFF"));
			}
		});

		// The incoming monitor area is hidden in the same way, depending on the hold tone setting.
		if (!VoipSettings.isHoldToneEnabled(this)) {
			findViewById(R.id.com0616_area_incoming_monitor).setVisibility(View.GONE);
		}

		// 発信モード
		button = findViewById(R.id.com0616_btn_call_hook);
		// The stored mode is matched against the values array and its index picks the label from
		// the entries array. For example, a mode found at index 2 shows entries[2], while an
		// unknown mode shows entries[0].
		int modeIndex = findCallHookModeIndex(OutgoingCallUtils.getCallHookMode(this));
		button.setText(getResources().getStringArray(R.array.com0616_call_hook_mode_entries)[modeIndex]);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Id 9 is built by createCallHookModeDialog through onCreateDialog.
				CommonDialogFragment.showFromActivity(
						AdvanceSettingActivity.this, 9, null);
			}
		});

		// 通話終了ボタンのスライド操作のON/OFFはユーザ設定
		CheckBox enable_slide_end_call_check = (CheckBox) findViewById(R.id.com0616_checkbox_enable_slide_end_call_check);
		enable_slide_end_call_check.setChecked(SettingsUtil.getDefaultBooleanSetting(this, VoipConfig.B_SLIDE_END_CALL_BUTTON_ENABLED));
		Button enable_slide_end_call_btn = (Button) findViewById(R.id.com0616_btn_enable_slide_end_call_check);
		enable_slide_end_call_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox enable_slide_end_call_check = findViewById(R.id.com0616_checkbox_enable_slide_end_call_check);
				enable_slide_end_call_check.toggle();
				// 通話終了ボタンのスライドON/OFFはユーザ設定
				SettingsUtil.setDefaultBooleanSetting(AdvanceSettingActivity.this, VoipConfig.B_SLIDE_END_CALL_BUTTON_ENABLED, enable_slide_end_call_check.isChecked());
				Logger.info(TAG, "SlideEndCallButton  "+(enable_slide_end_call_check.isChecked() ? "ON" : "OFF"));
			}
		});

		// 「その他設定」ボタン押下時イベント
		Button other_settings = (Button)findViewById(R.id.com0616_btn_other_settings);
		other_settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CommonDialogFragment.showFromActivity(
						AdvanceSettingActivity.this, 11, null);
			}
		});

		// どちらの設定にも該当する項目がなければ「その他設定」ボタンを非表示
		Boolean[] sipProcessSetting = OtherSettingActivity.getSipFlags(this);
		// The other settings button stays visible only if at least one of the two flag arrays
		// contains a true value.
		Boolean[] serviceProcessSetting = OtherSettingActivity.getServiceFlags(this);
		if (!OtherSettingActivity.anyTrue(sipProcessSetting) &&
				!OtherSettingActivity.anyTrue(serviceProcessSetting)) {
			other_settings.setVisibility(View.GONE);
		}

		allowBackKey();
	}

	/*
	 * 発信モード選択ダイアログ
	 * Generates a dialog for "call hook mode" setting.
	 */
	private Dialog createCallHookModeDialog() {
		// The tapped index is used in both the values and the entries arrays, so the two resources
		// must have the same length and order.
		return new AlertDialog.Builder(this)
				.setTitle(R.string.com0616_spinner_prompt_call_hook)
				.setItems(R.array.com0616_call_hook_mode_entries, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final Context context = AdvanceSettingActivity.this;
						String mode = context.getResources().getStringArray(R.array.com0616_call_hook_mode_vals)[which];
						OutgoingCallUtils.setCallHookMode(context, mode);
						OutgoingCallUtils.setActionCallByApp(AdvanceSettingActivity.this, false);

						// 画面更新(Write the reflected mode to the UI)
						Button button = (Button) findViewById(R.id.com0616_btn_call_hook);
						button.setText(context.getResources().getStringArray(R.array.com0616_call_hook_mode_entries)[which]);
						Logger.info(TAG, "call hook mode changed. mode=["+mode+"]");
						// Unhook mode needs no redirection role, so nothing further is checked
						// once it is chosen.
						if (getString(ImsTypeHolder.StringIds.callHookModeUnhook()).equals(mode)) {
							return;
						}
						// When the role is available and already held, the new mode is simply
						// kept. When it is available but not held, the outcome arrives later in
						// onCallRedirectionResult.
						if (OutgoingCallUtils.isCallRedirectionRoleAvailable(AdvanceSettingActivity.this)) {
							if (!OutgoingCallUtils.isCallRedirectionRoleHeld(AdvanceSettingActivity.this)) {
								// Call Redirection Roleを要求(Request Call Redirection Role.)
								OutgoingCallUtils.requestCallRedirectionRole(AdvanceSettingActivity.this, callRedirectionLauncher);
							}
						} else {
							// 設定を解除する旨のダイアログを表示
							showUnhookConfirmDialog();

							// 元に戻す(Return to CALL_HOOK_MODE_UNHOOK).
							fallbackCallHookModeToUnhook(false);
						}
					}
				}).create();
	}

	/*
	 * 発信モード変更時の設定の強制解除ダイアログ
	 */
	private Dialog createUnhookConfirmDialog(String selectedMode) {
		// Used for dialog id 10. The label argument comes from getCurrentCallHookModeLabel and is
		// formatted into the message.
		return new AlertDialog.Builder(this)
				.setTitle("")
				.setMessage(getString(R.string.com0616_msg_force_call_unhook, selectedMode))
				.setPositiveButton(ImsTypeHolder.StringIds.buttonOk(), null)
				.create();
	}

	/*
	 * 「その他設定」画面へ案内するダイアログ
	 */
	private Dialog createOtherSettingsDialog() {
		return new AlertDialog.Builder(this)
				.setMessage(R.string.com0616_settings_other_settings_dlg)
				.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(AdvanceSettingActivity.this, OtherSettingActivity.class));
					}
				})
				.create();
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args, CommonDialogFragment dialog) {
		// Each case returns a new Dialog built from the matching create method; unknown ids are
		// passed to the base class.
		switch (id) {
			case 9: {
				return createCallHookModeDialog();
			}
			case 10: {
				// Not cancelable, so the user has to press OK to dismiss the notice. args is read
				// without a null check, and showUnhookConfirmDialog always supplies it.
				dialog.setCancelable(false);
				final String selectedMode = args.getString("selected_call_hook_mode");
				return createUnhookConfirmDialog(selectedMode);
			}
			case 11: {
				return createOtherSettingsDialog();
			}
			default:
				return super.onCreateDialog(id, args, dialog);
		}
	}

	/*
	 * Returns index for "call hook mode" in the array resource "com0616_call_hook_mode_vals".
	 * @param mode A call hook mode returned by OutgoingCallUtils#getCallHookMode.
	 * @return An index into the call hook mode entries. 0 if not found.
	 */
	private int findCallHookModeIndex(String mode) {
		// A null or unknown mode matches no entry and falls through to index 0.
		String[] vals = getResources().getStringArray(R.array.com0616_call_hook_mode_vals);
		for (int i = 0; i < vals.length; i++) {
			if (vals[i].equals(mode)) {
				return i;
			}
		}
		// If not found, return first item.
		return 0;
	}

	/*
	 * Get "call hook mode" label shown in UI.
	 * @return A call hook mode label shown in [発信モード] button.
	 */
	private String getCurrentCallHookModeLabel() {
		// Returns null when the two arrays differ in length or when no value matches the stored
		// mode. Otherwise it returns the entry at the same index as the matching value.
		String callHookMode = OutgoingCallUtils.getCallHookMode(this);
		String[] labelArray = getResources().getStringArray(R.array.com0616_call_hook_mode_entries);
		String[] valArray = getResources().getStringArray(R.array.com0616_call_hook_mode_vals);
		if (labelArray == null || valArray == null || labelArray.length != valArray.length) {
			return null;
		}
		for (int i = 0; i < valArray.length; i++) {
			if (callHookMode.equals(valArray[i])) {
				return labelArray[i];
			}
		}
		return null;
	}

	/*
	 * Callback handler of Call Redirection Role request.
	 */
	private void onCallRedirectionResult(int requestCode, int resultCode, @Nullable Intent data) {
		// Only request code 1, the one the launcher passes, is handled; any other code is ignored.
		if (1 == requestCode) {
			// If the role was granted, the selected mode is kept and no dialog is shown.
			if (!OutgoingCallUtils.isCallRedirectionRoleHeld(this)) {
				// 強制的に設定を解除するため、解除する旨を記述したダイアログを表示
				showUnhookConfirmDialog();
				// ユーザが許可しなかった場合、設定を元に戻す
				// Return to CALL_HOOK_MODE_UNHOOK.
				Logger.warn(TAG, "User denied 'Call redirection role'. Fallback to unhook mode.");
				// The notice is queued before the fallback, so getCurrentCallHookModeLabel still
				// reads the refused mode rather than unhook.
				fallbackCallHookModeToUnhook(true);
			}
			return;
		}
	}

	/*
	 * 設定の強制解除を行う旨のダイアログを表示する
	 */
	private void showUnhookConfirmDialog() {
		// 発信モード表示
		String selectedMode = getCurrentCallHookModeLabel();
		// ダイアログに発信モード表示
		Bundle args = new Bundle();
		// The key must match the one read in case 10 of onCreateDialog.
		args.putString("selected_call_hook_mode", selectedMode);
		CommonDialogFragment.showFromActivity(this, 10, args);
	}

	/*
	 * 発信モードを unhook に戻し、ボタンの表示を更新する
	 */
	private void fallbackCallHookModeToUnhook(boolean isCallRedirectionAvailable) {
		// The flag is used only in this log line and does not change the fallback steps.
		Logger.debug(TAG, "fallbackCallHookModeToUnhook. isCallRedirectionAvailable: " + isCallRedirectionAvailable);
		// The unhook mode is saved first, so it is stored even when the label arrays do not match
		// and the button text is left unchanged.
		OutgoingCallUtils.setCallHookMode(this, getString(ImsTypeHolder.StringIds.callHookModeUnhook()));

		// 画面更新(Write the reflected mode to the UI)
		String[] labelArray = getResources().getStringArray(R.array.com0616_call_hook_mode_entries);
		String[] valArray = getResources().getStringArray(R.array.com0616_call_hook_mode_vals);
		if (labelArray == null || valArray == null || labelArray.length != valArray.length) {
			return;
		}
		for (int i = 0; i < valArray.length; i++) {
			// The unhook value is looked up in the values array, and the label at the same index
			// is written to the button; if nothing matches, the text stays as it was.
			if (getString(ImsTypeHolder.StringIds.callHookModeUnhook()).equals(valArray[i])) {
				Button button = (Button) findViewById(R.id.com0616_btn_call_hook);
				button.setText(labelArray[i]);
				return;
			}
		}
	}
}
