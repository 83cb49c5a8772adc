/*
 * Runs one push-setting change, chosen by the "push_timing" extra, and finishes with RESULT_OK or
 * RESULT_CANCELED for the caller. FIRST_BOOT and CHANGE_SETTING_OFF_TO_ON open the permission
 * dialog: Yes enables push and finishes OK, No finishes canceled. CHANGE_SETTING_ON_TO_OFF
 * disables push at once and finishes OK. A missing intent, a missing extra or any other timing
 * finishes canceled. Dialogs are opened through CommonDialogFragment by id, which calls back into
 * createDialog and prepareDialog to build and fill them.
 */
package com.garrebex.voip.android.com050plus.client.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.BaseActivity;

import app.agc.DialogHelper;
import app.boot.PushRegistration;
import app.dialer3.MessageDialog;

import push.PushTiming;

import util.CommonDialogFragment;
import util.Logger;
import util.SdkCompat;

/**
 * プッシュ起動アクティビティクラス.
 */
public class PushActivity extends BaseActivity
{
	private static final String TAG = "PushActivity";

	/**
	 * Parsed from the intent in onCreate; stays null when the extra is absent.
	 */
	private PushTiming pushTiming = null;
	/**
	 * Message that prepareDialog puts into the error dialog.
	 */
	private String errorMessage = null;

	/**
	 * 許可ダイアログを生成します.
	 */
	private Dialog createPermissionDialog()
	{
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.push_dialog_permission)
				.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which)
					{
						// 保存中ダイアログ表示
						CommonDialogFragment.showFromActivity(PushActivity.this, 0, null);
						PushRegistration.setPushEnabled(PushActivity.this, true);
						// 保存中ダイアログ破棄
						CommonDialogFragment.dismissByActivity(PushActivity.this, 0);
						finishOk();
					}
				})
				.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which)
					{
						finishCanceled();
					}
				})
				.create();
		return dialog;
	}

	/**
	 * 待機ダイアログを生成します.
	 */
	private Dialog createProgressDialog(CommonDialogFragment df)
	{
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.com0000_common_wait));
		// The listener goes on the fragment, not the dialog, so a cancel through the fragment
		// finishes with RESULT_CANCELED.
		df.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				finishCanceled();
			}
		});
		return dialog;
	}

	/**
	 * 処理がキャンセルされた時の処理を行います.
	 */
	private void finishCanceled()
	{
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * 処理が正常に完了した時の処理を行います.
	 */
	private void finishOk()
	{
		setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * The error dialog's text is set on each prepare, so it always shows the current errorMessage.
	 */
	@Override
	public void prepareDialog(int id, final Dialog dialog, Bundle args, CommonDialogFragment df) {
		if (id == R.id.error_dialog) {
			MessageDialog messageDialog = (MessageDialog)dialog;
			messageDialog.setMessage(errorMessage);
		}
		super.prepareDialog(id, dialog, args, df);
	}

	@Override
	public void finish()
	{
		Logger.log(TAG, "finish");
		super.finish();
		// Both animation arguments are 0, matching the open transition call in onCreate.
		SdkCompat.overrideTransitionClose(this, 0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SdkCompat.overrideTransitionOpen(this, 0, 0);
		Logger.log(TAG, "onCreate");
		Intent it = getIntent();
		if(it == null) {
			finishCanceled();
			return;
		}
		String timing = it.getStringExtra("push_timing");
		// Enum valueOf needs the exact constant name; for example "FIRST_BOOT" parses, while a
		// name that is not a constant makes it throw.
		pushTiming = (timing != null) ? PushTiming.valueOf(timing) : null;
		if(pushTiming == null) {
			finishCanceled();
			return;
		}
		Logger.log(TAG, "PushTiming=["+pushTiming.name()+"]");
		switch (pushTiming)
		{
			case FIRST_BOOT:
			case CHANGE_SETTING_OFF_TO_ON:
				// 許可ダイアログ表示
				CommonDialogFragment.showFromActivity(this, 1, null);
				break;
			case CHANGE_SETTING_ON_TO_OFF:
				// 保存中ダイアログ表示
				CommonDialogFragment.showFromActivity(this, 0, null);
				PushRegistration.setPushEnabled(this, false);
				// 保存中ダイアログ破棄
				CommonDialogFragment.dismissByActivity(this, 0);
				finishOk();
				break;
			default:
				finishCanceled();
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		Logger.log(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Logger.log(TAG, "onNewIntent");
	}

	@Override
	public Dialog createDialog(int id, Bundle args, CommonDialogFragment df)
	{
		// Ids 0 and 1 are local to this activity, the error dialog uses a resource id, and all
		// other ids go to BaseActivity.
		switch(id)
		{
			// 保存中ダイアログ
			case 0:
				// Both built-in dialogs are non-cancelable, so each flow ends only through its own
				// buttons or its own finish call.
				df.setCancelable(false);
				return createProgressDialog(df);
			// 許可ダイアログ
			case 1:
				df.setCancelable(false);
				return createPermissionDialog();
			default:
				if (id == R.id.error_dialog) {
					return new MessageDialog.Builder(PushActivity.this, df)
							.setCloseListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finishCanceled();
								}
							}).build();
				}
				return super.createDialog(id, args, df);
		}
	}
}
