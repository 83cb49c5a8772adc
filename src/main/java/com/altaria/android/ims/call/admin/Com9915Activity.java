/*
 * Admin list screen offering two resets: item 0 calls OssUtil.resetRegistrationDefault and item 1
 * calls OssUtil.resetAllSettings. After either reset a non-cancelable progress dialog shows for a
 * fixed 3000 ms. It is then replaced by a completion dialog whose OK button finishes the activity.
 * If the activity is paused when the completion dialog is due, its id is held in pendingDialogId
 * and shown from onResume.
 */
package com.altaria.android.ims.call.admin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import app.resources.ListResources;
import app.settings.OssUtil;

import com.altaria.android.ims.call.BaseListActivity;
import com.altaria.android.ims.call.ImsTypeHolder;

import java.util.Arrays;

import util.CommonDialogFragment;
import util.Logger;

public class Com9915Activity extends BaseListActivity {

    /**
     * Logger tag name.
     */
    private static final String TAG = "Com9915Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // アクティビティ（画面）に割り当てるリソースXML のID
        int layout = ListResources.LayoutIds.adminList();

        // リソースＸＭＬに配置されているリスト（リストビュー）ＩＤ指定
        int viewId = ListResources.ViewIds.adminListView();

        // リスト画面の初期設定
        setupListLayout(layout, viewId);
    }

    private static final int DIALOG_PROGRESS = 1;
    private static final int DIALOG_ALERT = 2;

    /**
     * Set false in onPause and true in onResume; it decides whether showDialogOrDefer shows a
     * dialog now or defers it.
     */
    private boolean inForeground = false;
    /**
     * -1 means nothing is pending; only one id is held, so a later deferral replaces an earlier
     * one.
     */
    private int pendingDialogId  = -1;

    @Override
    protected void onPause() {
        inForeground = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Set before the replay below, so showDialogOrDefer takes its show branch and clears
        // pendingDialogId.
        inForeground = true;
        super.onResume();
        if (-1 != pendingDialogId) {
            showDialogOrDefer(pendingDialogId);
        }
    }

    private void showDialogOrDefer(final int id) {
        if (inForeground) {
            CommonDialogFragment.showFromActivity(this, id, null);
            // Clears the pending id only when it is the one just shown, leaving any other pending
            // id in place.
            if (id == pendingDialogId) {
                pendingDialogId = -1;
            }
        } else {
            // バックグラウンド中は再開時まで表示を保留する
            pendingDialogId = id;
            Logger.info(TAG, "App is in background. Pending showDialog id: " +
                    pendingDialogId);
        }
    }

    @Override
    public void onViewInflated(android.view.View view) {
        // アダプタを設定
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, Arrays.asList(getResources().getStringArray(ImsTypeHolder.LAYOUTS.adminListItems())));
        applyAdapter(arrayAdapter);

        getAdminListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Logger.info(TAG, "[" +  (String) parent.getItemAtPosition(position) + "] is clicked.");

                switch (position) {
                case 0:
                    OssUtil.resetRegistrationDefault(Com9915Activity.this);
                    break;
                case 1:
                    OssUtil.resetAllSettings(Com9915Activity.this);
                    break;
                // Positions past the two reset items do nothing and show no dialog.
                default:
                    return;
                }

                // The reset call has already returned when the spinner appears; the 3000 ms delay
                // below is fixed and does not wait on it.
                CommonDialogFragment.showFromActivity(Com9915Activity.this, DIALOG_PROGRESS, null);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CommonDialogFragment.dismissByActivity(Com9915Activity.this, DIALOG_PROGRESS);
                        // The runnable can fire after onPause, which is why the completion dialog
                        // goes through the defer path.
                        showDialogOrDefer(DIALOG_ALERT);
                    }
                }, 3000);
            }
        });
     }

    private Dialog createFinishedDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("完了しました")
        .setPositiveButton(ImsTypeHolder.StringIds.okButton(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Com9915Activity.this.finish();
            }
        });

        return builder.create();
    }

    @Override
    public Dialog createDialog(int id, Bundle args, CommonDialogFragment dialogFragment) {
        switch (id) {
        case DIALOG_ALERT:
            // Both dialogs are made non-cancelable, so the spinner cannot be dismissed early and
            // the completion dialog can only be closed through its OK button.
            dialogFragment.setCancelable(false);
            return createFinishedDialog();

        case DIALOG_PROGRESS:
            dialogFragment.setCancelable(false);
            return createProgressDialog();

        default:
            return super.createDialog(id, args, dialogFragment);
        }
    }

    private class NavKeyBlocker implements DialogInterface.OnKeyListener {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

            // Only key-down events are checked; returning true for back, search and menu consumes
            // those keys, while all other keys pass on to the dialog.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_SEARCH:
                case KeyEvent.KEYCODE_MENU:
                    return true;
                }
            }
            return false;
        }
    }

    private Dialog createProgressDialog() {

        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(this.getString(ImsTypeHolder.StringIds.progressMessage()));

        dialog.setOnKeyListener(new NavKeyBlocker()); // back, search, menu key parser

        return dialog;
    }
}
