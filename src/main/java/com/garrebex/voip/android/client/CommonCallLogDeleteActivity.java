/*
 * Lets the user pick and delete call-log entries from two stores at once: the app's own call-log
 * provider and the platform's device call log. Checked state lives in two maps keyed by row `_id`.
 * The inherited `checkedItems` holds app rows and `deviceCheckMap` holds device rows, and each row
 * item's `isDeviceLog` flag picks the map. Loading rows, binding rows, clicks and the select-all
 * box fill or update these maps. `updateDeleteButton` enables delete when any value is true.
 * `deleteChecked` turns each map into one OR'd id selection and deletes through the content
 * resolver. Call-log permission is checked before `super.onCreate`, rechecked without prompting on
 * resume, and guarded so only one request is pending.
 */
package com.garrebex.voip.android.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.altaria.android.ims.call.ImsTypeHolder.CallControlIds;
import com.altaria.android.ims.call.client.CallLogAdapter;
import com.altaria.android.ims.call.client.CallLogDeleteActivity;
import com.altaria.android.ims.call.provider.AppDataContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import util.Logger;

import app.carrier.ActivityHost;

public class CommonCallLogDeleteActivity extends CallLogDeleteActivity {

	private static final String TAG = "CommonCallLogDeleteActivity";

	/**
	 * Bundle key under which `deviceCheckMap` is written in `onSaveInstanceState` and read back in
	 * `onRestoreInstanceState`.
	 */
	private static final String SAVED_STATE_KEY_CHECK_MAP_DEVICE_VALUES = "save_state_key_check_map_device_values";

	/**
	 * Checked state for device call-log rows, keyed by the row's `_id` and mapped to whether it is
	 * ticked. Keeping it apart from `checkedItems` means an app row and a device row with the same
	 * numeric id never overwrite each other.
	 */
	protected final Map<Long, Boolean> deviceCheckMap = new HashMap<>();

	/**
	 * Starts from an intent extra in `onCreate` and is then replaced by every permission check and
	 * permission result.
	 */
	protected boolean callLogPermissionGranted;

	/**
	 * `permissionRequesting` is set when a request with code 2001 is sent and cleared when any
	 * permission result arrives. While it is set, further checks do not send another request.
	 */
	private Object permissionLock = new Object();
	private boolean permissionRequesting = false;

	@Override
	protected CallLogAdapter createCallLogAdapter(
			Context context, int layoutResid, int flags) {
		// `initAdapter` and `reloadCheckedMap` cast `callLogAdapter` to `DeviceCallLogLoader`, so
		// this must keep returning that type.
		return new DeviceCallLogLoader(context, layoutResid, flags);
	}

	@Override
	protected void initAdapter() {
		super.initAdapter();
		// Source filter for the loader, taken from the intent; 3 is used when the extra is absent.
		int callLogKind = getIntent().getIntExtra(
				"extra_call_log_filter", 3);
		((DeviceCallLogLoader)callLogAdapter).setCallLogSource(callLogKind);
	}

	@Override
	protected int deleteChecked(Iterator<Entry<Long, Boolean>> iterator) {
		// Returns the number of rows deleted from both providers together. For example, app ids 5
		// and 9 checked gives selection "_id=? OR _id=?" with args {"5","9"}.
		StringBuilder selection = new StringBuilder();
		List<String> conditions = new ArrayList<String>();

		// `isFirst` puts " OR " only between terms, never before the first one.
		boolean isFirst = true;
		for (Iterator<Entry<Long,Boolean>> itr = checkedItems.entrySet().iterator(); 
				itr.hasNext();) {
			Entry<Long, Boolean> entry = itr.next();
			if (entry.getValue()) {
				if (isFirst) {
					isFirst = false;
				} else {
					selection.append(" OR ");
				}
				selection.append("_id=?");
				conditions.add(String.valueOf(entry.getKey()));
			}
		}

		int retApp = 0;
		// With nothing checked in a map, no delete call is made for that provider, so a delete
		// with an empty selection is never issued.
		if (0 < conditions.size()) {
			String[] args = new String[conditions.size()];
			int index = 0;
			for (Iterator<String> itr = conditions.iterator(); itr.hasNext(); index++) {
				args[index] = itr.next();
			}

			retApp = getContentResolver().delete(
					AppDataContract.CallLogs.CONTENT_URI, 
					selection.toString(), 
					args
				);

			// On API 30 and later the adapter's observer is told of the change directly after the
			// delete.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				/* for Android 11 */
				callLogAdapter.getObserver().dispatchChange(true, null);
			}

			Logger.info(TAG, "onDeleteItems app log : " + retApp);
		}

		// The condition list and the selection are reset here so the device delete carries only
		// device ids.
		conditions.clear();

		selection = new StringBuilder();
		isFirst = true;
		for (Iterator<Entry<Long,Boolean>> itr = deviceCheckMap.entrySet().iterator(); 
				itr.hasNext();) {
			Entry<Long, Boolean> entry = itr.next();
			if (entry.getValue()) {
				if (isFirst) {
					isFirst = false;
				} else {
					selection.append(" OR ");
				}
				selection.append("_id=?");
				conditions.add(String.valueOf(entry.getKey()));
			}
		}

		int retDevice = 0;
		if (0 < conditions.size()) {
			String[] args = new String[conditions.size()];
			int index = 0;
			for (Iterator<String> itr = conditions.iterator(); itr.hasNext(); index++) {
				args[index] = itr.next();
			}

			// Deletes from the platform call log, which needs the call-log write permission.
			retDevice = getContentResolver().delete(
					CallLog.Calls.CONTENT_URI, 
					selection.toString(), 
					args
				);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				/* for Android 11 */
				callLogAdapter.getObserver().dispatchChange(true, null);
			}

			Logger.info(TAG, "onDeleteItems device log : " + retDevice);
		}

		return retApp + retDevice;
	}

	@Override
	protected void reloadCheckedMap() {
		// Rebuilds both maps from the loader's current cursor, with every row unchecked and each
		// row sorted into one map by `isDeviceLog`. `count` covers rows of both kinds and is only
		// logged.
		checkedItems.clear();
		deviceCheckMap.clear();

		int count = 0;
		Cursor cursor = ((DeviceCallLogLoader) callLogAdapter).getCursor();
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				do {
					boolean isDeviceLog = DeviceCallLogLoader.isDeviceLog(cursor);
					long id =  cursor.getLong(cursor.getColumnIndex("_id"));
					if (isDeviceLog) {
						deviceCheckMap.put(id, false);
					} else {
						checkedItems.put(id, false);
					}
					++count;
				} while(cursor.moveToNext());
			}

			cursor.close();
		}
		
		Logger.info(TAG, "resetCheckMap cnt: " + count);
	}

	@Override
	protected void updateDeleteButton() {
		// Delete is enabled when at least one value in either map is true; empty maps leave it
		// disabled.
		boolean isEnableDeleteBtn = false;
		for (Iterator<Boolean> cur = checkedItems.values().iterator(); cur.hasNext();) {
			isEnableDeleteBtn |= cur.next();
		}

		// at last, call log from device
		for (Iterator<Boolean> cur = deviceCheckMap.values().iterator(); cur.hasNext();) {
			isEnableDeleteBtn |= cur.next();
		}

		View deleteButton = findViewById(CallControlIds.deleteButton());
		deleteButton.setEnabled(isEnableDeleteBtn);
	}

	/**
	 * Both of the first two entries of `CALL_LOG_PERMISSIONS` must be granted. When `doRequest` is
	 * false, only the flag is refreshed. When it is true and permission is missing, the user is
	 * also asked with request code 2001, unless a request is already pending.
	 */
	protected void checkAllPermissionGranted(boolean doRequest) {
		String[] targetPermissions = ActivityHost.CALL_LOG_PERMISSIONS;
		callLogPermissionGranted = ContextCompat.checkSelfPermission(this, 
				targetPermissions[0]) == PackageManager.PERMISSION_GRANTED
			&& ContextCompat.checkSelfPermission(this, 
				targetPermissions[1]) == PackageManager.PERMISSION_GRANTED;

		if (false == callLogPermissionGranted && doRequest) {
			synchronized(permissionLock) {
				Logger.debug(TAG, "checkAllPermissionGranted: "
					+ "mDoing=[" + permissionRequesting + "]");

				if (false == permissionRequesting) {
					ActivityCompat.requestPermissions(this, 
						targetPermissions, 2001);
					permissionRequesting = true;
				}
			}
		}

		Logger.info(TAG, "checkAllPermissionGranted doRequest: "
			+ doRequest + " call-log: " + callLogPermissionGranted);
	}

	@Override
	protected CallLogRowBinder createItemBinder() {
		return new CallLogRowBinder();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Select-all sets every known device row to the new state, then passes the event on to the
		// superclass.
		int cntDevice = 0;
		Set<Long> entryKeys = deviceCheckMap.keySet();
		for (Iterator<Long> cur = entryKeys.iterator(); cur.hasNext();) {
			Long key = cur.next();
			deviceCheckMap.put(key, isChecked);
			cntDevice++;
		}

		Logger.info(TAG, "onCheckedChanged cnt: " + cntDevice);

		super.onCheckedChanged(buttonView, isChecked);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The intent value is overwritten at once by `checkAllPermissionGranted`. Both run before
		// `super.onCreate`, so the flag is set before superclass setup.
		callLogPermissionGranted = getIntent().getBooleanExtra(
			"extra_call_log_permission", false);

		Logger.debug(TAG, "onCreate: isCallLogPermissionGranted=[" + callLogPermissionGranted + "]");
		checkAllPermissionGranted(true);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceCheckMap.clear();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, 
			@NonNull String permissions[], @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		Logger.debug(TAG, "onRequestPermissionsResult: "
			+ "requestCode=[" + requestCode + "], "
			+ "permissions.length=[" + permissions.length + "], "
			+ "grantResult.length=[" + grantResults.length + "]");

		// Only results for request 2001 change the flag, and any denied entry makes it false. The
		// rationale check only chooses the log text. On a grant, the adapter is reset so the rows
		// can be loaded.
		if (requestCode == 2001) {
			try {
				boolean permissionGranted = true;
				if (0 < grantResults.length) {
					for (int i = 0; i < grantResults.length; i++) {
						if (PackageManager.PERMISSION_DENIED == grantResults[i]) {
							if (ActivityCompat.shouldShowRequestPermissionRationale(this,
								permissions[i])) {
								Logger.debug(TAG, "onRequestPermissionsResult: " + permissions[i] + " is denied.");
							} else {
								Logger.debug(TAG, "onRequestPermissionsResult: " + permissions[i] + " is PERMANENTLY denied.");
							}

							permissionGranted = false;
						} else {
							Logger.debug(TAG, "onRequestPermissionsResult: " + permissions[i] + " is granted.");
						}
					}
				}

				callLogPermissionGranted = permissionGranted;

				if (callLogPermissionGranted) {
					resetAdapter();
				}
			} finally {
				synchronized (permissionLock) {
					permissionRequesting = false;
				}
			}
		} else {
			synchronized (permissionLock) {
				permissionRequesting = false;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the device map after the superclass restores its own state. The button is then
		// refreshed because restored checks may enable delete.
		restoreCheckedMap(savedInstanceState, SAVED_STATE_KEY_CHECK_MAP_DEVICE_VALUES, deviceCheckMap);
		updateDeleteButton();
	}

	@Override
	protected void onResume() {
		// Refreshes the flag without prompting, picking up a permission changed while the activity
		// was not in front.
		checkAllPermissionGranted(false);
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveCheckedMap(outState, SAVED_STATE_KEY_CHECK_MAP_DEVICE_VALUES, deviceCheckMap);
	}

	@Override
	public void onItemClicked(ListView l, View v, int position, long id) {
		// The row tag is the `DeviceCallLogItem` set by `CallLogRowBinder.onItemBound`. The
		// toggled box state is copied into the map that matches the row's source.
		CheckBox cb = (CheckBox)v.findViewById(getCheckboxId());
		cb.toggle();
		
		DeviceCallLogLoader.DeviceCallLogItem item = (DeviceCallLogLoader.DeviceCallLogItem) v.getTag();
		if (item.isDeviceLog) {
			deviceCheckMap.put(item.id, cb.isChecked());
		} else {
			checkedItems.put(item.id, cb.isChecked());
		}

		updateDeleteButton();
	}

	/**
	 * Fills a row's views from its entry and decides its checkbox state from the matching map.
	 */
	protected class CallLogRowBinder extends CallLogItemBinder {

		protected CallLogRowBinder() {
			super();
		}

		@Override
		public void onItemBound(View view, CallLogAdapter.CallLogEntry item) {
			TextView callText 			= (TextView) view.findViewById(CallControlIds.callText());
			TextView callNumberText 	= (TextView) view.findViewById(CallControlIds.callNumberText());
			TextView callTypeText 		= (TextView) view.findViewById(CallControlIds.callTypeText());
			TextView callDateText 		= (TextView) view.findViewById(CallControlIds.callDateText());
			ImageView callTypeIcon 		= (ImageView) view.findViewById(CallControlIds.callTypeIcon());
			ImageView photoView 		= (ImageView) view.findViewById(CallControlIds.photoView());
			CheckBox checkbox 			= (CheckBox) view.findViewById(CallControlIds.checkbox());

			// A row whose id is in neither map takes the select-all box's state and is stored with
			// it; a known id keeps its stored value. For example, with select-all on, new device
			// row 42 is stored as true and shown checked.
			CheckBox selectAllCb = findViewById(CallControlIds.selectAllCheckbox());
			boolean checked = selectAllCb.isChecked();

			Boolean c;
			callTypeIcon.setImageResource(item.typeIconRes);

			callText.setTextColor(item.typeIconColor);
			callNumberText.setTextColor(item.typeIconColor);
			callTypeText.setTextColor(item.typeIconColor);

			callText.setText(item.displayName);
			callNumberText.setText(item.formattedNumber);
			callNumberText.setVisibility(item.nameVisibility);
			photoView.setImageBitmap(item.photo);
			item.photoView = photoView;
			callTypeText.setText(item.label);
			callDateText.setText(item.dateText);
			callDateText.setVisibility(item.dateVisibility);

			DeviceCallLogLoader.DeviceCallLogItem deviceCallLogItem
				= (DeviceCallLogLoader.DeviceCallLogItem) item;
			if (deviceCallLogItem.isDeviceLog) {
				if (null == (c = deviceCheckMap.get(item.id))) {
					deviceCheckMap.put(item.id, checked);
				} else {
					checked = c;
				}
			} else {
				if (null == (c = checkedItems.get(item.id))) {
					checkedItems.put(item.id, checked);
				} else {
					checked = c;
				}
			}

			checkbox.setChecked(checked);

			// `onItemClicked` reads this tag back to find the row's id and source.
			view.setTag(item);
		}

	}
}
