/*
 * Shows the top-level IMS settings menu as a list of seven entries, each opening one of the
 * category settings screens. Every row is a map that holds a display "name" and a target "intent".
 * A SimpleAdapter shows the name, and a row click launches the intent through an activity-result
 * launcher. The options menu sends start, stop or shutdown intents to the IMS service. Those
 * intents are built by a ServiceResolver that onCreate takes from SessionCache. Results coming
 * back from the child screens are logged, and result 1001 marks a changed setting.
 */
package com.altaria.android.ims.core.admin;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import resources.ResourceIds;

import app.ims.ServiceActions;
import app.ims.ServiceResolver;

import app.locator.SessionCache;

import util.AppUtils;
import util.Logger;

public class ImsPreferenceActivity extends BaseListActivity implements ServiceActions {

    private static final String LOG_TAG = "ImsPreferenceActivity";
    /**
     * Used only in the menu log message.
     */
    private static final int FIRST = Menu.FIRST;

    /**
     * Set in onCreate from SessionCache. The menu handlers call it without a null check, so it
     * must be present before the start, stop or shutdown items are chosen.
     */
    private ServiceResolver serviceController;

    /**
     * Each map needs both keys: "name" is bound to the list row text, and "intent" is read back by
     * onItemClicked. The list order is the order shown on screen.
     */
    protected List<Map<String, Object>> buildMenuItems() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        Map<String, Object> network = new HashMap<String, Object>();
        network.put("name", getString(ResourceIds.StringIds.networkTitle()));
        network.put("intent", new Intent(this, ImsNetworkPrefActivity.class));
        list.add(network);

        Map<String, Object> user = new HashMap<String, Object>();
        user.put("name", getString(ResourceIds.StringIds.userTitle()));
        user.put("intent", new Intent(this, ImsUserPrefActivity.class));
        list.add(user);

        Map<String, Object> auth = new HashMap<String, Object>();
        auth.put("name", getString(ResourceIds.StringIds.authTitle()));
        auth.put("intent", new Intent(this, ImsAuthPrefActivity.class));
        list.add(auth);

        Map<String, Object> tls = new HashMap<String, Object>();
        tls.put("name", getString(ResourceIds.StringIds.tlsTitle()));
        tls.put("intent", new Intent(this, ImsTlsPrefActivity.class));
        list.add(tls);

        Map<String, Object> stack = new HashMap<String, Object>();
        stack.put("name", getString(ResourceIds.StringIds.stackTitle()));
        stack.put("intent", new Intent(this, ImsStackPrefActivity.class));
        list.add(stack);

        Map<String, Object> core = new HashMap<String, Object>();
        core.put("name", getString(ResourceIds.StringIds.coreTitle()));
        core.put("intent", new Intent(this, ImsCorePrefActivity.class));
        list.add(core);

        Map<String, Object> hgw = new HashMap<String, Object>();
        hgw.put("name", getString(ResourceIds.StringIds.hgwTitle()));
        hgw.put("intent", new Intent(this, ImsHgwPrefActivity.class));
        list.add(hgw);

        return list;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showListFragment(ResourceIds.LayoutIds.listLayout(), ResourceIds.ViewIds.listContainer());

        serviceController = (ServiceResolver) SessionCache.getEntry(1);
    }

    @Override public void onDestroy() {
        Logger.debug(LOG_TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Each of the three service commands is sent with startService, including stop and shutdown;
     * the intent built by ServiceResolver decides what the service does. Any other item falls
     * through to the superclass.
     */
    @Override public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Handle presses of menu buttons
        Logger.debug(LOG_TAG, "onMenuItemSelected. id=[" + item.getItemId() + "], FIRST=[" + FIRST + "]");
        if (item.getItemId() == ResourceIds.ViewIds.menuStart()) {
            Logger.debug(LOG_TAG, "be91_menu_start");
            Intent serviceIntent = serviceController.createStartIntent(this);
            startService(serviceIntent);
            return true;
        } else if (item.getItemId() == ResourceIds.ViewIds.menuStop()) {
            Logger.debug(LOG_TAG, "be91_menu_stop");
            Intent serviceIntent = serviceController.createStopIntent(this);
            startService(serviceIntent);
            return true;
        } else if (item.getItemId() == ResourceIds.ViewIds.menuShutdown()) {
            Logger.warn(LOG_TAG, "be91_menu_shutdown");
            Intent serviceIntent = serviceController.createShutdownIntent(this);
            startService(serviceIntent);
            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        Logger.debug(LOG_TAG, "onCreateOptionsMenu");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(ResourceIds.MenuIds.prefMenu(), menu);
        return true;
    }

    @Override public void onPause() {
        Logger.debug(LOG_TAG, "onPause");
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onViewInflated(View view) {
        super.onViewInflated(view);

        // Only the "name" key is mapped to the text1 view of the platform's one-line row layout;
        // the Intent stays in the map for the click handler.
        SimpleAdapter adapter = new SimpleAdapter(this, buildMenuItems(), android.R.layout.simple_list_item_1, new String[] {"name"}, new int[] {android.R.id.text1});
        setListAdapter(adapter);
        // Enabling text filtering lets typed characters narrow the list by the displayed names.
        getListView2().setTextFilterEnabled(true);
    }

    @Override public void onItemClicked(ListView parent, View view, int position, long idx) {
        //noinspection all
        Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
        Intent intent = (Intent) map.get("intent");
        AppUtils.launchForResult(this, intent, resultLauncher);
    }

    /**
     * The launcher is registered in a field initializer, so registration happens while the
     * activity is being constructed. androidx requires this to happen before the activity reaches
     * the STARTED state.
     */
    private ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // One launcher serves every child screen, so request code 0 is passed for all
                    // of them. Child screens cannot be told apart here.
                    handleActivityResult(0, result.getResultCode(), result.getData());
                }
            });

    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(LOG_TAG, "onActivityResult: requestCode=[" + requestCode + "], resultCode=[" + resultCode + "]");
        if (requestCode == 0) {
            // 1001 is the result the settings screens set after any preference change; here it is
            // only logged.
            if (resultCode == 1001) {
                Logger.debug(LOG_TAG, "onActivityResult: restart IMS service");
            }
        }
    }
}
