/*
 * Builds the call and application settings screen: onCreate wires each row's button to show a
 * numbered dialog, open another settings screen, or flip a checkbox and save the new value at
 * once. Dialog ids 9 to 12 are built in onCreateDialog and refreshed in onPrepareDialog through
 * CommonDialogFragment. Push changes go through PushActivity or PushCallActivity, and their
 * results come back through two launchers into onPushResult, which updates the row only on
 * RESULT_OK. onResume refreshes the carrier button label, so a carrier chosen in
 * SelectCarrierActivity shows on return.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.agc.SettingUtils;
import app.analytics.VoipUtils;
import app.boot.PushRegistration;
import app.call.resolver.CallServiceResolver;
import app.carrier.CarrierType;
import app.connectivity.WhiteLabelUtils;
import app.dialer3.MessageDialog;
import app.zaldavan.CallControl;
import app.flags.VoipSettings;
import app.prefs.OutgoingCallUtils;
import events.BootEvent;
import push.PushTiming;
import app.screen.OssSettings;
import app.settings.OssUtil;

import com.garrebex.voip.android.client.push.call.PushCallHelper;
import com.garrebex.voip.android.com050plus.client.push.PushActivity;
import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.setting.PushCallActivity;

import util.CommonDialogFragment;
import util.Logger;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Setting application and call menu
 */
public class SettingAppliAndCallActivity extends BasicOssActivity {
	private static final String LOG_TAG = "SettingAppliAndCallActivity";

	/**
	 * Backed by the "spitz.call" store, created in onCreate; the hook mode dialog and the row for
	 * key 65587 read and write through it.
	 */
	private SettingUtils settingUtils;

	/**
	 * Shown as the text of dialog 11 and the error dialog by onPrepareDialog; while null, those
	 * dialogs get a null message.
	 */
	private String alertMessage = null;
	/**
	 * Fetched in onCreate and used by updateCarrierLabel, which runs from onResume after onCreate,
	 * so it is set before use.
	 */
	private CallServiceResolver callServiceResolver = null;
	private AudioManager audioManager;

	/**
	 * Created by createVolumeDialog and read by onPrepareDialog and the OK handler, so dialog 10
	 * must be created before it is prepared.
	 */
	private SeekBar volumeSeekBar;

	/**
	 * Registered as a field initializer because AndroidX requires launchers to be registered
	 * before the activity reaches STARTED; results go to onPushResult as request 0.
	 */
	private ActivityResultLauncher<Intent> pushEnabledLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			onPushResult(0, result.getResultCode(), result.getData());
		}
	});

	/**
	 * Same pattern as pushEnabledLauncher, but results reach onPushResult as request 1, which
	 * relabels the push call button.
	 */
	private ActivityResultLauncher<Intent> pushCallLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			onPushResult(1, result.getResultCode(), result.getData());
		}
	});

	/**
	 * Dialog 9: picking the first item stores false under key 131073 and the second stores true,
	 * both locally and through CallControl, so the two stores stay equal; the button takes the
	 * picked label.
	 */
	private Dialog createHookModeDialog() {
		String[] items = {
				getString(R.string.com0602_btn01_1),
				getString(R.string.com0602_btn01_2)
		};

		return new AlertDialog.Builder(this)
				.setTitle(R.string.com0602_select)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((Button)findViewById(R.id.com0602_btn01)).setText(items[which]);
						if (which == 0) {
							settingUtils.updateBoolean(131073, false);
							CallControl.syncBoolConfig(131073, false);
						} else {
							settingUtils.updateBoolean(131073, true);
							CallControl.syncBoolConfig(131073, true);
						}
					}
				})
				.create();
	}

	/**
	 * Dialog 12: PushCallActivity is launched only when the choice differs from the current state;
	 * picking the state already in force does nothing.
	 */
	private Dialog createPushCallDialog() {
		String[] items = new String[] {
				getString(R.string.com0602_btn_push_call_enabled),
				getString(R.string.com0602_btn_push_call_disabled)
		};

		return new AlertDialog.Builder(this)
				.setTitle(R.string.com0602_push_call)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i;
						// Read at click time, not when the dialog was built, so a dialog reused
						// after a change still compares against the live state.
						boolean enabled = PushCallHelper.isPushCallEnabled(SettingAppliAndCallActivity.this);
						BootEvent timing = null;
						// Item 0 enables: if already enabled, timing stays null and nothing is
						// launched. Item 1 disables, likewise only when enabled.
						if (which==0) {
							if (!enabled)
								timing = BootEvent.CHANGE_PUSH_CALL_OFF_TO_ON;
						} else {
							if (enabled)
								timing = BootEvent.CHANGE_PUSH_CALL_ON_TO_OFF;
						}

						if (timing!=null) {
							i = new Intent(SettingAppliAndCallActivity.this, PushCallActivity.class);
							// Passed by enum name, so the receiving screen must parse it with
							// BootEvent.valueOf.
							i.putExtra("push_call_timing", timing.name());
							pushCallLauncher.launch(i);
						}
					}
				})
				.create();
	}

	/**
	 * Dialog 10: the seek bar runs one step above the stream volume, so progress 0 can be kept
	 * out. For example, a stream maximum of 7 gives a bar maximum of 8; progress 1 to 8 maps to
	 * volume 0 to 7.
	 */
	private Dialog createVolumeDialog() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 20, 20, 20);

		TextView tv = new TextView(this);
		tv.setText(R.string.com0602_volume_notify);
		layout.addView(tv);

		volumeSeekBar = new SeekBar(this);
		// The +1 widens the range for the offset applied in onPrepareDialog and undone in the OK
		// handler.
		volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) + 1);
		volumeSeekBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0 would map to volume -1, so it is pushed back to 1, the lowest valid
				// step that means volume 0.
				if (progress == 0)
					seekBar.setProgress(1);
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override public void onStopTrackingTouch(SeekBar seekBar) { }
		});
		layout.addView(volumeSeekBar);

		return new AlertDialog.Builder(this)
				.setTitle(R.string.com0602_volume)
				.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Undoes the +1 offset: progress 4 sets volume 3. Flags 0 set the volume
						// without showing system UI.
						int vol = volumeSeekBar.getProgress() - 1;
						audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, vol, 0);
					}
				})
				.setNeutralButton(R.string.com0602_cancel, null)
				.setView(layout)
				.create();
	}

	/**
	 * Runs each time a dialog is shown, so the volume bar and message text reflect current state
	 * and not the state when the dialog was first created.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog, Bundle args, CommonDialogFragment event) {
		Logger.i(LOG_TAG, "dialog");

		if (id == 10) {
			// Adds the same offset as the bar's maximum: a current volume of 3 gives progress 4.
			volumeSeekBar.setProgress(1 + audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		} else if (id == 11 || id == R.id.error_dialog) {
			((MessageDialog)dialog).setMessage(alertMessage);
		}
		super.onPrepareDialog(id, dialog, args, event);
	}

	@Override
	protected OssSettings.CommandCode getStatusListener() {
		return OssSettings.CommandCode.COM0602;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle activityState) {
		Logger.d(LOG_TAG, "onCreate");
		super.onCreate(activityState);

		// AudioManager is needed before any volume dialog is built, since createVolumeDialog reads
		// the stream maximum from it.
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		settingUtils = new SettingUtils(this, "spitz.call", 2);

		setContentView(R.layout.com0602);

		// Called after setContentView, before the rows are wired.
		ignoreBackKey();

		callServiceResolver = (CallServiceResolver)SpitzApplication.getServiceObject(2);

		final Button answerBtn = findViewById(R.id.com0602_btn01);
		answerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonDialogFragment.showFromActivity(SettingAppliAndCallActivity.this, 9, null);
			}
		});

		// The answer button's label comes from key 131073: true selects the second label, false
		// the first, matching the item order in createHookModeDialog.
		if (settingUtils.getBoolean(131073)) {
			answerBtn.setText(R.string.com0602_btn01_2);
		} else {
			answerBtn.setText(R.string.com0602_btn01_1);
		}

		final Button pushCallBtn = findViewById(R.id.com0602_btn_push_call);
		pushCallBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonDialogFragment.showFromActivity(SettingAppliAndCallActivity.this, 12, null);
			}
		});
		if (PushCallHelper.isPushCallEnabled(this))
			pushCallBtn.setText(R.string.com0602_btn_push_call_enabled);
		else
			pushCallBtn.setText(R.string.com0602_btn_push_call_disabled);
		// The push call row can be used only while VoIP is enabled; its label is still set either
		// way.
		pushCallBtn.setEnabled(VoipUtils.isVoipEnabled(this));

		Button volumeBtn = (Button)findViewById(R.id.com0602_btn02);
		volumeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonDialogFragment.showFromActivity(SettingAppliAndCallActivity.this, 10, null);
			}
		});

		Button advancedBtn = (Button)findViewById(R.id.com0602_advance_btn);
		advancedBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingAppliAndCallActivity.this, AdvanceSettingActivity.class);
				startActivity(i);
			}
		});

		Button soundBtn = (Button)findViewById(R.id.com0602_btn03);
		soundBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingAppliAndCallActivity.this, SoundSettingActivity.class);
				startActivity(i);
			}
		});

		CheckBox priorityConnectCb = findViewById(R.id.com0602_checkbox08);
		// Each checkbox row follows one pattern: the checkbox is loaded from its stored flag, and
		// a click on the row's button toggles it and saves the new state.
		priorityConnectCb.setChecked(OssUtil.isSkinEnabled(this));
		Button priorityConnectBtn = findViewById(R.id.com0602_btn13);
		priorityConnectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = findViewById(R.id.com0602_checkbox08);
				cb.toggle();
				// Saving also enables or disables the skin button btn14, so it follows the
				// checkbox without reloading the screen.
				OssUtil.setSkinEnabled(SettingAppliAndCallActivity.this, cb.isChecked());

				Button btn14 = findViewById(R.id.com0602_btn14);
				btn14.setEnabled(cb.isChecked());
			}
		});
		Button btn14 = findViewById(R.id.com0602_btn14);
		// Sets btn14's starting state from the same flag as the checkbox above, so the two agree
		// when the screen opens.
		btn14.setEnabled(OssUtil.isSkinEnabled(this));
		btn14.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingAppliAndCallActivity.this, SettingSkinActivity.class);
				startActivity(i);
			}
		});

		CheckBox editMyNumberCb = findViewById(R.id.com0602_checkbox04);
		editMyNumberCb.setChecked(OssUtil.isEditMyNumberEnabled(this));
		Button editMyNumberBtn = findViewById(R.id.com0602_btn04);
		editMyNumberBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = findViewById(R.id.com0602_checkbox04);
				cb.toggle();
				OssUtil.setEditMyNumberEnabled(SettingAppliAndCallActivity.this, cb.isChecked());
			}
		});

		CheckBox addCallLogCb = findViewById(R.id.com0602_checkbox05);
		addCallLogCb.setChecked(OutgoingCallUtils.isPhoneCallEnabled(this));
		Button addCallLogBtn = findViewById(R.id.com0602_btn05);
		addCallLogBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = findViewById(R.id.com0602_checkbox05);
				cb.toggle();
				OutgoingCallUtils.setPhoneCallEnabled(SettingAppliAndCallActivity.this, cb.isChecked());
			}
		});

		CheckBox pushEnabledCb = findViewById(R.id.com0602_check_push_enabled);
		pushEnabledCb.setChecked(PushRegistration.isPushEnabled(this));
		Button pushEnabledBtn = findViewById(R.id.com0602_btn_push_enabled);
		pushEnabledBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i;
				CheckBox cb = findViewById(R.id.com0602_check_push_enabled);

				i = new Intent(SettingAppliAndCallActivity.this, PushActivity.class);
				// The checkbox is not toggled here; the timing only tells PushActivity which way
				// to switch, and onPushResult toggles the box when the result is OK.
				if (cb.isChecked())
					i.putExtra("push_timing", PushTiming.CHANGE_SETTING_ON_TO_OFF.name());
				else
					i.putExtra("push_timing", PushTiming.CHANGE_SETTING_OFF_TO_ON.name());

				pushEnabledLauncher.launch(i);
			}
		});

		// Hide the push setting where push is not available
		if (!PushRegistration.isPushAvailable(this)) {
			CheckBox cb = findViewById(R.id.com0602_check_push_enabled);
			ViewGroup parent = (ViewGroup)cb.getParent();
			// Hides the checkbox's parent view, so the whole row disappears, not only the box.
			parent.setVisibility(View.GONE);

			TextView tv1 = findViewById(R.id.com0602_text_push);
			tv1.setVisibility(View.GONE);
		}

		CheckBox priorityIdleCb = findViewById(R.id.com0602_checkbox06);
		priorityIdleCb.setChecked(OssUtil.isPriorityIdleEnabled(this));
		Button priorityIdleBtn = (Button)findViewById(R.id.com0602_btn06);
		priorityIdleBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox cb = findViewById(R.id.com0602_checkbox06);
				cb.toggle();
				OssUtil.setPriorityIdleEnabled(SettingAppliAndCallActivity.this, cb.isChecked());
			}
		});

		// The same check later hides area08 and the carrier button.
		if (WhiteLabelUtils.isOtokuDisabled(this)) {
			View v = findViewById(R.id.com0602_area06);
			v.setVisibility(View.GONE);
		}

		CheckBox coreCb = findViewById(R.id.com0602_checkbox11);
		coreCb.setChecked(OssUtil.isCoreFlagSet(this));
		Button coreBtn = findViewById(R.id.com0602_btn11);
		coreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = findViewById(R.id.com0602_checkbox11);
				cb.toggle();
				OssUtil.setCoreEnabled(SettingAppliAndCallActivity.this, cb.isChecked());
			}
		});

		// Values 1 and 3 show as checked and 0 and 2 as unchecked; any other value leaves the
		// checkbox as the layout set it.
		int hook = settingUtils.getNumber(65587);
		CheckBox cb = findViewById(R.id.com0602_checkbox07);
		switch(hook) {
			case 0:
				cb.setChecked(false);
				break;
			case 1:
				cb.setChecked(true);
				break;
			case 2:
				cb.setChecked(false);
				break;
			case 3:
				cb.setChecked(true);
				break;
		}
		Button hookBtn = findViewById(R.id.com0602_btn07);
		hookBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = findViewById(R.id.com0602_checkbox07);
				cb.toggle();
				// Toggling swaps within a pair, 0↔1 and 2↔3. For example, 2 becomes 3 and the box
				// turns checked. Any other value is written back unchanged, but the box still
				// toggles.
				int v1 = settingUtils.getNumber(65587);
				switch(v1) {
					case 0:
						v1 = 1;
						break;
					case 1:
						v1 = 0;
						break;
					case 2:
						v1 = 3;
						break;
					case 3:
						v1 = 2;
						break;
				}
				settingUtils.updateInt(65587, v1);
				// Pushed to CallControl right after saving, as in the hook mode dialog, so both
				// hold the same value.
				CallControl.syncIntConfig(65587, v1);
			}
		});

		if (VoipSettings.isRingbackEnabled(this)) {
			View v = findViewById(R.id.com0602_area07);
			v.setVisibility(View.GONE);
		}

		Button carrierBtn = (Button)findViewById(R.id.com0602_btn08);
		carrierBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d(LOG_TAG, "onClick");
				Intent intent = new Intent(SettingAppliAndCallActivity.this, SelectCarrierActivity.class);
				// False marks this as a later change, not the first choice of a carrier.
				intent.putExtra("key_is_first_choice", false);
				startActivity(intent);
			}
		});

		if (WhiteLabelUtils.isOtokuDisabled(this)) {
			findViewById(R.id.com0602_area08).setVisibility(View.GONE);
			carrierBtn.setVisibility(View.GONE);
		}

		Button notificationBtn = (Button)findViewById(R.id.com0602_btn09);
		notificationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d(LOG_TAG, "onClick");
				Intent intent = new Intent(SettingAppliAndCallActivity.this, VolumeSettingActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		Logger.d(LOG_TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Logger.d(LOG_TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		Logger.d(LOG_TAG, "onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Logger.d(LOG_TAG, "onResume");
		super.onResume();

		// Runs on every return to the screen, so a carrier chosen in SelectCarrierActivity shows
		// without recreating the activity.
		updateCarrierLabel();
	}

	@Override
	protected void onStart() {
		Logger.d(LOG_TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Logger.d(LOG_TAG, "onStop");
		super.onStop();
	}

	/**
	 * Builds each dialog once per id; showing it again goes back through onPrepareDialog. Ids not
	 * handled here go to the base class.
	 */
	@Override
	public Dialog onCreateDialog(int id, Bundle args, CommonDialogFragment event) {
		Dialog dialog;

		if (id == R.id.error_dialog) {
			dialog = new MessageDialog.Builder(this, event)
							.setCloseListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Closing the error dialog ends the whole settings screen,
									// unlike dialog 11, whose close listener is null.
									finish();
								}
							})
							.build();
			return dialog;
		}

		switch(id) {
			case 9:
				dialog = createHookModeDialog();
				break;

			case 10:
				dialog = createVolumeDialog();
				break;

			case 11:
				dialog = new MessageDialog.Builder(this, event)
								.setCloseListener(null)
								.build();
				break;

			case 12:
				dialog = createPushCallDialog();
				break;

			default:
				dialog = super.onCreateDialog(id, args, event);
				break;
		}
		return dialog;
	}

	/**
	 * Request 0 flips the push checkbox, since PushActivity was launched to switch to the opposite
	 * state. Request 1 reads the push call state again instead of flipping the label. Any result
	 * other than RESULT_OK leaves the screen as it was.
	 */
	private void onPushResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==0) {
			if (resultCode==RESULT_OK) {
				CheckBox cb = findViewById(R.id.com0602_check_push_enabled);
				cb.toggle();
			}
		} else if (requestCode==1) {
			if (resultCode==RESULT_OK) {
				Button btn = findViewById(R.id.com0602_btn_push_call);
				if (PushCallHelper.isPushCallEnabled(this))
					btn.setText(R.string.com0602_btn_push_call_enabled);
				else
					btn.setText(R.string.com0602_btn_push_call_disabled);
			}
		}
	}

	/**
	 * Builds the carrier label from two lookups: the resolver rows give resource names for the
	 * group and for the carrier inside it. If either name is not found, the generic other-carrier
	 * label is used instead.
	 */
	private void updateCarrierLabel() {
		Button carrierBtn = (Button)findViewById(R.id.com0602_btn08);
		String carrierFormat = getString(R.string.com0602_carrier_format);
		String selectedCarrierName = "";
		int carrierIDStringResID = 0;
		int carrierNameResID = 0;
		String groupId = OssUtil.getCarrierGroupId(this);
		String carrierId = OssUtil.getCarrierId(this);

		// The OTHER group skips both lookups, so both ids stay 0 and the other-carrier label is
		// used.
		if (!groupId.equals(CarrierType.OTHER.name())) {
			ArrayList<String[]> carriers = callServiceResolver.getCallHistory(this);
			for (int i = 0; i < carriers.size(); i++) {
				String[] carrier = (String[])carriers.get(i);
				// Every row is scanned with no break, so if several rows match, the last one wins.
				// getIdentifier returns 0 for a name with no string resource.
				if (groupId.equals(carrier[0])) {
					carrierIDStringResID = getResources().getIdentifier(carrier[1], "string", getPackageName());
				}
			}

			// Looks up the carrier id inside the selected group, comparing column 0 with the
			// stored id and resolving column 1 the same way as above.
			ArrayList<String[]> carrierIDs = callServiceResolver.getContactEntries(this, groupId);
			for (int i = 0; i < carrierIDs.size(); i++) {
				String[] ids = (String[])carrierIDs.get(i);
				if (carrierId.equals(ids[0])) {
					carrierNameResID = getResources().getIdentifier(ids[1], "string", getPackageName());
				}
			}
		}


		if (carrierIDStringResID!=0 && carrierNameResID !=0) {
			// Both resources resolved: the group string and carrier string fill the format's
			// arguments in that order.
			selectedCarrierName = MessageFormat.format(carrierFormat, getString(carrierIDStringResID), getString(carrierNameResID));
			carrierBtn.setText(selectedCarrierName);
		} else {
			selectedCarrierName = getString(R.string.com0602_other_carrier);
			carrierBtn.setText(selectedCarrierName);
		}
	}

}
