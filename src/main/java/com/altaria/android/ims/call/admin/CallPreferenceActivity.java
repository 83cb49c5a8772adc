/*
 * Shows a fixed list of admin screens and starts the one that is tapped. onCreate sets the layout
 * and list ids. onViewInflated builds the rows through buildMenuItems and binds them with a
 * SimpleAdapter. onItemClicked takes the tapped row's map and launches its intent through the
 * result launcher, whose callback only logs the result code. Subclasses change the list through
 * getAccountActivityClass or buildMenuItems.
 */
package com.altaria.android.ims.call.admin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.altaria.android.ims.call.BaseListActivity;
import com.garrebex.voip.android.sdk050voip.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.AppUtils;
import util.Logger;

/**
 * Root list of the call SDK's admin screens (opened from SettingIndexActivity). Each row is a map
 * whose "name" is shown and whose "intent" is started when the row is tapped.
 */
public class CallPreferenceActivity extends BaseListActivity {

	private static final String LOG_TAG = "CallPreferenceActivity";

	/**
	 * Registered in a field initializer, so it exists before the activity starts, as AndroidX
	 * requires for registerForActivityResult.
	 */
	private ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
	        new ActivityResultContracts.StartActivityForResult(),
	        new ActivityResultCallback<ActivityResult>() {
	            @Override
	            public void onActivityResult(ActivityResult result) {
					// Only the code is logged; no result data is read and nothing is refreshed.
					Logger.debug(LOG_TAG, "onActivityResult: resultCode=[" + result.getResultCode() + "]");
	            }
	        });

	/**
	 * The account screen; Com9901CActivity opens the product's variant instead.
	 */
	protected Class<?> getAccountActivityClass() {
		// The only override point for the account row; every other row's target is fixed.
		return Com9902Activity.class;
	}

	private void addItem(List<Map<String, Object>> items, int nameId, Class<?> clz) {
		// The keys "name" and "intent" must match the adapter's from-array and the lookup in
		// onItemClicked.
		Map<String, Object> item = new HashMap<>();
		// The label is resolved now, so it uses the locale current when the list is built.
		item.put("name", getString(nameId));
		// One explicit intent per row, reused on every tap of that row.
		item.put("intent", new Intent(this, clz));
		items.add(item);
	}

	/**
	 * Rows appear in the order they are added.
	 */
	protected List<Map<String, Object>> buildMenuItems() {
		List<Map<String, Object>> items = new ArrayList<>();
		// The account row comes first, with its class chosen by the override.
		addItem(items, R.string.com9902_label, getAccountActivityClass());
		addItem(items, R.string.com9903_label, Com9903Activity.class);
		addItem(items, R.string.com9904_label, Com9904Activity.class);
		addItem(items, R.string.com9905_label, Com9905Activity.class);
		addItem(items, R.string.com9906_label, Com9906Activity.class);
		addItem(items, R.string.call_pref_codec_mobile, CodecMobilePrefActivity.class);
		addItem(items, R.string.call_pref_codec_wifi, CodecWifiPrefActivity.class);
		addItem(items, R.string.com9909_label, Com9909Activity.class);
		addItem(items, R.string.com9912_label, Com9912Activity.class);
		addItem(items, R.string.com9913_label, Com9913Activity.class);
		addItem(items, R.string.com9914_label, Com9914Activity.class);
		addItem(items, R.string.com9915_label, Com9915Activity.class);
		addItem(items, R.string.com9916_label, Com9916Activity.class);
		addItem(items, R.string.com9917_label, Com9917Activity.class);
		addItem(items, R.string.com9921_label, Com9921Activity.class);
		addItem(items, R.string.com9922_label, Com9922Activity.class);
		addItem(items, R.string.com9923_label, Com9923Activity.class);
		addItem(items, R.string.com9926_label, Com9926Activity.class);
		addItem(items, R.string.call_pref_control_plane, ControlPlanePrefActivity.class);
		addItem(items, R.string.call_pref_user_plane, UserPlanePrefActivity.class);
		addItem(items, R.string.call_pref_media_engine, ZaldaVanPrefActivity.class);
		return items;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only sets the layout and list ids; the rows are added later in onViewInflated.
		setupListLayout(R.layout.call_admin_root, R.id.call_admin_root_list);
	}

	@Override
	public void onViewInflated(View v) {
		// simple_list_item_1 shows only "name" in text1; the intent stays in the map unseen.
		SimpleAdapter adapter = new SimpleAdapter(this,
				buildMenuItems(),
				android.R.layout.simple_list_item_1,
				new String[] {"name"}, new int[] {android.R.id.text1});

		applyAdapter(adapter);
	}

	@Override
	public void onItemClicked(ListView l, View v, int pos, long id) {
		@SuppressWarnings("unchecked")
		Map<String, Object> item = (Map<String, Object>) l.getItemAtPosition(pos);
		// Launching through resultLauncher routes the result back to the logging callback.
		AppUtils.launchForResult(this, (Intent) item.get("intent"), resultLauncher);
	}
}
