/*
 * Shows up to ten 050 numbers received in the "param" intent extra and lets the user pick one. The
 * extra is wrapped in a Tel050Record, whose count must be present, nonzero and equal to the list
 * size before anything is listed. Each failed check shows an alert and returns before the list is
 * filled. Tapping a number stores it in two shared preferences and opens
 * EnterCustomerInformationActivity.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import com.garrebex.voip.android.sdk050voip.R;

import api.response.BasicOssHttpResponse;
import api.response.Tel050Record;

import app.adapter.TelNumberListAdapter;
import app.screen.OssSettings.CommandCode;

import util.Logger;
import util.SdkCompat;

/**
 * (Com0205) 050番号の選択画面
 */
public class RandomPhoneListActivity extends BasicOssActivity {
	/**
	 * Caps how many numbers parseTelNumbers takes from the record, whatever count the server
	 * sends.
	 */
	private final int maxEntryCount = 10;

	@Override
	protected CommandCode getStatusListener() {
		return CommandCode.COM0205;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Logger.debug("RandomPhoneListActivity", "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com0205);
		allowBackKey();

		HashMap<String, Object> params = SdkCompat.getSerializableExtra(
				getIntent(), "param", HashMap.class);

		Tel050Record record = new Tel050Record(params);

		Integer count = record.getNo050Cnt();
		// A missing count is treated as a bad response and changes screen. A zero count only shows
		// a message and leaves this screen open.
		if (count == null) {
			// エラー発生時に画面遷移で起動すると期待するものは, Com0601.
			Logger.error("RandomPhoneListActivity", "Invalid data. NumOf050TelCount is nothing.");
			showAlertByResIdWithScreen(R.string.oss_app_err_bad_response_9710, CommandCode.COM0601);
			return;
		} else {
			if (count.intValue() == 0) {
				Logger.error("RandomPhoneListActivity", "Number of 050 TEL no count is zero.");
				showAlertByResId(R.string.oss_err_code_msg_e0035_no_code);
				return;
			}
			// The declared count must equal the number of entries present. For example, a count of
			// 3 with 2 entries is rejected here.
			if (count.intValue() != record.getNo050Size()) {
				// エラー発生時に画面遷移で起動すると期待するものは, Com0601.
				Logger.error("RandomPhoneListActivity", "Invalid data. NumOf050TelCount=["
										+ record.getNo050Cnt()
										+ "], NumOf050Tel=["
										+ record.getNo050Size() + "]");
				showAlertByResIdWithScreen(R.string.oss_app_err_bad_response_9710, CommandCode.COM0601);
				return;
			}
		}

		ArrayList<String> telNumbers = parseTelNumbers(record);

		TelNumberListAdapter adapter = new TelNumberListAdapter(this, telNumbers);

		ListView listView = (ListView) findViewById(R.id.com0205_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
					int position, long id) {
				// The tapped item comes from the adapter, so it is one of the filtered numbers.
				String telNo = (String) ((ListView) parent).getItemAtPosition(position);

				Logger.info("RandomPhoneListActivity", "[" + telNo + "] is selected.");

				// The choice is saved before the next screen starts, which suggests that screen
				// reads these preferences.
				saveSelectedTelNo(telNo);

				Intent intent = new Intent(RandomPhoneListActivity.this, EnterCustomerInformationActivity.class);
				startActivity(intent);
			}
		});

		// Entries can pass the count checks and still all be empty strings. The listener is
		// already attached, but the alert changes screen.
		if (telNumbers.size() == 0) {
			// エラー発生時に画面遷移で起動すると期待するものは, Com0601.
			Logger.error("RandomPhoneListActivity", "Invalid data.");
			showAlertByResIdWithScreen(R.string.oss_app_err_bad_response_9710, CommandCode.COM0601);
		}
	}

	@Override
	protected void onDestroy() {
		Logger.debug("RandomPhoneListActivity", "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Logger.debug("RandomPhoneListActivity", "onPause");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		Logger.debug("RandomPhoneListActivity", "onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Logger.debug("RandomPhoneListActivity", "onResume");
		super.onResume();
	}

	@Override
	protected void onStart() {
		Logger.debug("RandomPhoneListActivity", "onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Logger.debug("RandomPhoneListActivity", "onStop");
		super.onStop();
	}

	private ArrayList<String> parseTelNumbers(final Tel050Record record) {
		ArrayList<String> telNumbers = new ArrayList<String>();

		// Takes the smaller of the list size and the cap. For example, 14 entries give 10
		// iterations and 3 entries give 3.
		for (int i = 0, telCount = (record.getNo050Size() < maxEntryCount ? record
				.getNo050Size() : maxEntryCount); i < telCount; i++) {
			String telNo = record.getNo050(i);
			// Null and empty entries are skipped, so the list can be shorter than the count and
			// later numbers move up.
			if (telNo != null && telNo.length() != 0) {
				telNumbers.add(telNo);
			}
		}
		return telNumbers;
	}

	private void saveSelectedTelNo(final String telNo) {
		// Writes the number under telno_050 in the oss_preference_0207 file, and sets
		// tel_no_pattern in oss_preference to the LIST mode code.
		String prefName = "oss_preference_0207";
		putSharedString(prefName, "telno_050", telNo);
		putSharedString("oss_preference", "tel_no_pattern",
				BasicOssHttpResponse.ListMode.LIST.getCode());
	}
}
