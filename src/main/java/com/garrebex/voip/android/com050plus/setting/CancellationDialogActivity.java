/*
 * Activity whose only job is to show a confirmation dialog for cancellation. onCreate asks
 * CommonDialogFragment to show dialog id 0, which onCreateDialog maps to createDialog. The
 * dialog's single button sets flag R0 to false through OssUtil.setFlagR0, starts the main dialer
 * and finishes the activity. A pause while not already finishing also finishes it.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.ImsTypeHolder;

import app.settings.OssUtil;
import util.CommonDialogFragment;

public class CancellationDialogActivity extends BaseActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonDialogFragment.showFromActivity(this, 0, null);
	}

	//ダイアログIDに応じたダイアログを生成する
	@Override
	public Dialog onCreateDialog(final int id, final Bundle argument, final CommonDialogFragment dialog) {
		// Only id 0 is handled here; other ids fall through to BaseActivity.
		switch (id) {
			case 0:
				return createDialog();
		}
		return super.onCreateDialog(id, argument, dialog);
	}

	@Override
	protected void onPause() {
		// Skipped when already finishing, as after the button's closeDialog, so finish is not
		// requested twice.
		if (!isFinishing()) {
			closeDialog();
		}
		super.onPause();
	}

	//確認ダイアログ
	private Dialog createDialog() {
		// Not cancelable, so back or an outside tap does not dismiss it; the positive button is
		// the only way out besides a pause.
		return new AlertDialog.Builder(this)
				.setMessage(getString(ImsTypeHolder.StringIds.cancellationMessage()))
				.setCancelable(false)
				.setPositiveButton(ImsTypeHolder.StringIds.positiveButtonLabel(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						OssUtil.setFlagR0(getApplicationContext(), false);
						// The dialer is started before this activity is finished.
						OssUtil.startMainDialer(CancellationDialogActivity.this);
						closeDialog();
					}
				})
				.create();
	}

	//本アクティビティの終了
	private void closeDialog() {
		// ダイアログ生成アクティビティを終了する
		finish();
	}

}
