/*
 * Shows a list of settings entries and opens the one the user taps. When the list view is
 * inflated, buildSettingItems builds name/intent maps and a SimpleAdapter shows each name. A click
 * takes the intent back out of the clicked map and launches it through resultLauncher. Results
 * come back through the launcher callback into handleActivityResult, which only logs them. Some
 * entries appear only when the call service reports notifications as allowed, and three depend on
 * an activity class being loadable at runtime.
 */
package com.altaria.android.ims.call.setting;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.altaria.android.ims.call.BaseListActivity;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.admin.CallPreferenceActivity;
import com.altaria.android.ims.call.ImsTypeHolder;

import app.call.resolver.CallServiceResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.notification.ServiceLocator;

import app.locator.AppConfig;

import util.AppUtils;
import util.IntentUtils;
import util.Logger;

public class SettingIndexActivity extends BaseListActivity {

	/**
	 * Registered in a field initializer so registration happens during construction, before the
	 * activity starts, as the AndroidX result API requires; the callback always passes request
	 * code 0.
	 */
	private ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
	        new ActivityResultContracts.StartActivityForResult(),
	        new ActivityResultCallback<ActivityResult>() {
	            @Override
	            public void onActivityResult(ActivityResult result) {
					SettingIndexActivity.this.handleActivityResult(0, result.getResultCode(), result.getData());
	            }
	        });
	
	/**
	 * Request code 0 with result code 1001 adds an info log line; every other combination gets
	 * only the debug line.
	 */
	private void handleActivityResult(int requestCode, int resultCode, Intent intent) {
		
		Logger.debug("CallSettingActivity", "onActivityResult: requestCode=[" + requestCode + "], resultCode=[" + resultCode + "]");
		
		switch (requestCode) {
		case 0:
			if (resultCode == 1001) {
				Logger.info("CallSettingActivity", "onActivityResult: restart IMS service");				
			}
			// do not break
		default:
			break;
		}
	}
	
	/**
	 * Casts the application's service object for key 2; an object of any other type stored there
	 * throws ClassCastException here.
	 */
	protected CallServiceResolver getImsService() {
		
		return (CallServiceResolver)SpitzApplication.getServiceObject(2);
	}
	
	/**
	 * Builds the list in display order: account, call settings and sound (only when notifications
	 * are allowed), about, IMS admin, call preferences, then application preferences (also only
	 * when allowed). Each entry maps "name" to its display string and "intent" to the Intent to
	 * launch.
	 */
	private List<Map<String, Object>> buildSettingItems() {
		
		List<Map<String, Object>> items = new ArrayList<>();
		
		Class<?> clz;
		
		// If the class lookup fails, this entry is left out instead of the whole list failing; the
		// about and application entries work the same way.
		try {
			clz = Class.forName("com.altaria.android.ims.call.setting.AccountSettingActivity");
			
			Map<String,Object> item = new HashMap<>();
			item.put("name", getString(ImsTypeHolder.StringIds.accountSettingTitle()));
			item.put("intent", new Intent(this, clz));
			items.add(item);
		}
		catch ( Exception e ) {}

		CallServiceResolver service = getImsService();
		boolean isRegisterd = service.isNotificationAllowed(this);
		if ( isRegisterd ) {

			Map<String,Object> item = new HashMap<>();
			item.put("name", getString(ImsTypeHolder.StringIds.callSettingTitle()));
			item.put("intent", new Intent(this, CallSettingPrefActivity.class));
			items.add(item);
			
			// The system sound settings entry is added only if an activity can handle that action
			// on this device.
			if (IntentUtils.isIntentResolvable(this, Settings.ACTION_SOUND_SETTINGS)) {
				
				item = new HashMap<>();
				item.put("name", getString(ImsTypeHolder.StringIds.soundSettingTitle()));
				item.put("intent", new Intent(Settings.ACTION_SOUND_SETTINGS));
				items.add(item);
			}
		}
		
		try {
			clz = Class.forName("com.altaria.android.ims.call.setting.AboutActivity");
			
			Map<String,Object> item = new HashMap<>();
			item.put("name", getString(ImsTypeHolder.StringIds.aboutTitle()));
			item.put("intent", new Intent(this, clz));
			items.add(item);
		}
		catch ( Exception e ) {}
		
		Map<String,Object> item = new HashMap<>();
		item.put("name", getString(ImsTypeHolder.StringIds.imsAdminTitle()));
		// Implicit intent: whichever activity declares this action handles it, so it is not tied
		// to a class in this package.
		item.put("intent", new Intent(AppConfig.actionPrefix + "IMS_ADMIN"));
		items.add(item);

		item = new HashMap<>();
		item.put("name", getString(ImsTypeHolder.StringIds.callPreferenceTitle()));
		item.put("intent", new Intent(this, CallPreferenceActivity.class));
		items.add(item);

		if ( isRegisterd ) {
			try {
				clz = Class.forName("com.altaria.android.ims.call.admin.ApplicationPrefActivity");
				item = new HashMap<>();
				item.put("name", getString(ImsTypeHolder.StringIds.applicationPrefTitle()));
				item.put("intent", new Intent(this, clz));
				items.add(item);
			}
			catch ( Exception e ) {}
		}

		return items;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setupListLayout(ServiceLocator.LayoutIds.settingIndex(), ServiceLocator.ViewIds.settingList());
	}

	@Override
	public void onDestroy() {
		
		Logger.info("CallSettingActivity", "onDestroy");
		
		super.onDestroy();
	}

	@Override
	public void onPause() {
		
		Logger.info("CallSettingActivity", "onPause");
		
		super.onPause();
	}

	@Override
	public void onResume() {
		
		super.onResume();
	}

	@Override
	public void onViewInflated(View v) {
		
    	SimpleAdapter adapter = new SimpleAdapter(this,
    			buildSettingItems(),
    			android.R.layout.simple_list_item_1,
    			new String[] {"name"}, new int[] {android.R.id.text1});
    	
    	applyAdapter(adapter);
		
		// Lets typed text filter the rows of the list view returned by getAdminListView.
		getAdminListView().setTextFilterEnabled(true);
	}

	@Override
	public void onItemClicked(ListView l, View v, int pos, long id) {
		
        @SuppressWarnings("unchecked")
		Map<String,Object> item = (Map<String,Object>)l.getItemAtPosition(pos);
        
        // The row object is the map built in buildSettingItems, so the Intent stored under
        // "intent" is the one launched.
        Intent intent = (Intent)item.get("intent");
		
		AppUtils.launchForResult(this, intent, resultLauncher);
	}
}
