/*
 * Lets the user pick call log entries for one tab and delete them after a confirmation dialog.
 * checkedItems maps each entry id to its checked state. reloadCheckedMap seeds it from the call
 * log store; row clicks, the select-all checkbox and the item binder update it; and it is saved to
 * and restored from instance state as a string. updateDeleteButton enables deletion while any
 * value is true. Confirming dialog 0 deletes the checked ids through the content resolver, then
 * refreshes the adapter, reseeds the map and disables the button again.
 */
package com.altaria.android.ims.call.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.agc.PhoneNumberFormat;
import app.locator.SessionCache;
import app.call.resolver.CallServiceResolver;

import com.altaria.android.ims.call.BaseListActivity;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.AppDataContract;
import com.altaria.android.ims.call.provider.CallLogStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import util.CommonDialogFragment;

public class CallLogDeleteActivity extends BaseListActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Static, so shared by every instance. onCreate sets it from the CURRENT_TAB extra, defaulting
     * to -1, and the title lookups return -1 for any value other than 1 or 2.
     */
    protected static int currentTab = -1;
    /**
     * Keyed by call log id. The binder adds any id it has not seen yet as false when that row is
     * first bound.
     */
    protected final Map<Long, Boolean> checkedItems = new HashMap<Long, Boolean>();
    protected CallLogAdapter callLogAdapter;
    
    private Dialog createDeleteDialog() {
        return new AlertDialog.Builder(CallLogDeleteActivity.this).setTitle(getDialogTitleRes())
                                                                  .setMessage(ImsTypeHolder.StringIds.getDeleteMessage())
                                                                  .setPositiveButton(ImsTypeHolder.StringIds.getPositiveButtonText(),
                                                                                     new DialogInterface.OnClickListener() {
                                                                                         public void onClick(DialogInterface dialog, int which) {
                                                                                             // After deleting, the map is reseeded from the
                                                                                             // store: deleted ids drop out and every remaining id
                                                                                             // starts unchecked, so the delete button ends up
                                                                                             // disabled.
                                                                                             deleteChecked(checkedItems.entrySet().iterator());
                                                                                             notifyAdapterChanged();
                                                                                             reloadCheckedMap();
                                                                                             updateDeleteButton();
                                                                                         }
                                                                                     })
                                                                  .setNeutralButton(ImsTypeHolder.StringIds.getNeutralButtonText(),
                                                                                    null)
                                                                  .create();
    }
    
    protected CallLogAdapter createCallLogAdapter(Context context, int listItemLayout,
            int currentTab) {
        return new CallLogAdapter(context, listItemLayout, currentTab);
    }

    protected CallLogItemBinder createItemBinder() {
        return new CallLogItemBinder();
    }
    
    protected CallServiceResolver getCallManager() {
        return (CallServiceResolver) SpitzApplication.getServiceObject(2);
    }

    protected int getDialogTitleRes() {
        switch (currentTab) {
            case 1:
                return ImsTypeHolder.StringIds.getDeleteTitleRes();
    
            case 2:
                return ImsTypeHolder.StringIds.getDeleteTitleRes();
    
        }
        return -1;
    }

    protected int getTitleRes() {
        switch (currentTab) {
            case 1:
                return ImsTypeHolder.StringIds.getTab1TitleRes();
    
            case 2:
                return ImsTypeHolder.StringIds.getTab2TitleRes();
    
        }
        return -1;
    }

    protected void initAdapter() {
        callLogAdapter = createCallLogAdapter(this, ImsTypeHolder.CallLayouts.getItemLayout(), currentTab);
        callLogAdapter.setListener(createItemBinder());
        applyAdapter(callLogAdapter.getAdapter());
    }

    protected List<Long> loadCallLogIds() {
        // Entry 9 of the session cache is the store that lists the ids for the current tab.
        return ((CallLogStore) SessionCache.getEntry(9)).getItemIds(this, currentTab);
    }

    protected void notifyAdapterChanged() {
        (callLogAdapter.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Builds one OR'ed selection with a placeholder per checked id and returns the provider's
     * deleted row count. Example: {5=true, 7=false, 9=true} gives "_id=? OR _id=?" with args "5"
     * and "9", in map iteration order.
     */
    protected int deleteChecked(Iterator<Map.Entry<Long, Boolean>> checked) {
        StringBuilder query = new StringBuilder();
        boolean first = true;
        Map.Entry<Long, Boolean> item;
        List<String> list = new ArrayList<String>();
        
        while (checked.hasNext()) {
            item = checked.next();
            
            if (item.getValue()) {
                if (first) {
                    first = false;
                } else {
                    query.append(" OR ");
                }
                
                query.append("_id=?");
                list.add(String.valueOf(item.getKey()));
            }
        }

        // With nothing checked, the provider is not called and 0 is returned.
        if (list.size() == 0) {
            return 0;
        }
        
        String[] args = new String[list.size()];
        int i = 0;
        for (String s : list) {
            args[i] = s;
            i++;
        }

        return getContentResolver().delete(
            AppDataContract.CallLogs.CONTENT_URI, query.toString(), args);
    }

    protected int getCheckboxId() {
        return ImsTypeHolder.CallControlIds.getItemCheckboxId();
    }
    
    /**
     * The old adapter is deactivated and released before a new one replaces it.
     */
    protected void resetAdapter() {
        if (callLogAdapter != null) {
            callLogAdapter.setActive(false);
            callLogAdapter.release();
            callLogAdapter = null;
        }
        initAdapter();
    }
    
    protected void reloadCheckedMap() {
        List<Long> callLogIds = loadCallLogIds();
        // Clearing first drops ids that are no longer in the store; every id that is still there
        // starts unchecked.
        checkedItems.clear();

        for (Long id : callLogIds) {
            checkedItems.put(id, false);
        }
    }
    
    /**
     * Parses the "id:bool," string written by saveCheckedMap and adds its pairs to map. Example:
     * "12:true,x:false" puts 12=true, while x fails Long.parseLong, keeps key -1 and is skipped.
     */
    protected void restoreCheckedMap(Bundle savedInstanceState, String mapTag, Map<Long,Boolean> map) {
        if (savedInstanceState == null || map == null) {
            return;
        }
        
        String restore = savedInstanceState.getString(mapTag);
        if (restore == null) {
            return;
        }
        
        String pairs[] = restore.split(",");
        if (pairs != null) {
            for (String pair : pairs) {
                if (pair == null) {
                    continue;
                }
                
                String entry[] = pair.split(":");
                long key = -1;
                boolean value = false;
                
                try {
                    key = Long.parseLong(entry[0]);
                } catch (Exception ignore) {
                }
                
                // A pair without a colon has no entry[1]; the index exception is swallowed and the
                // value stays false.
                try {
                    value = Boolean.parseBoolean(entry[1]);
                } catch (Exception ignore) {
                }
                
                if (key != -1) {
                    map.put(key, value);
                }
            }
        }
    }
    
    protected void saveCheckedMap(Bundle savedInstanceState, String mapTag, Map<Long,Boolean> map) {
        if (savedInstanceState == null || map == null) {
            return;
        }
        
        // Writes each pair as key:value plus a comma, e.g. "12:true,15:false,". The trailing comma
        // adds no extra piece when String.split reads it back.
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Long,Boolean> pair : map.entrySet()) {
            builder.append(pair.getKey());
            builder.append(":");
            builder.append(pair.getValue());
            builder.append(",");
        }
        
        savedInstanceState.putString(mapTag, builder.toString());
    }
    
    protected void updateDeleteButton() {
        boolean enableDelete = false;
        
        // Any single true enables the button; an empty map leaves it disabled.
        for (Boolean checked : checkedItems.values()) {
            if (checked == true) {
                enableDelete = true;
                break;
            }
        }
        
        findViewById(ImsTypeHolder.CallControlIds.getDeleteButtonId()).setEnabled(enableDelete);
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Select-all sets every id already in the map to the checkbox state, then redraws the rows
        // so their checkboxes follow the map.
        for (Long key : checkedItems.keySet()) {
            checkedItems.put(key, isChecked);
        }
        
        notifyAdapterChanged();
        updateDeleteButton();
    }

    public void onClick(View view) {
        final int viewId = view.getId();
        
        if (viewId == ImsTypeHolder.CallControlIds.getDeleteButtonId()) {
            // Dialog id 0 is built by createDialog as the delete confirmation.
            CommonDialogFragment.showFromActivity(this, 0, null);
        } else if (viewId == ImsTypeHolder.CallControlIds.getCancelButtonId()) {
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupAdminListLayout(ImsTypeHolder.CallLayouts.getListLayout(),
                ImsTypeHolder.CallControlIds.getListViewId(),
                ImsTypeHolder.CallDrawables.getEmptyDrawable(),
                ImsTypeHolder.StringIds.getEmptyMessage(),
                ImsTypeHolder.cType.getHeaderLayout());
        // The tab has to be read before getTitleRes, which switches on it.
        this.currentTab = this.getIntent().getIntExtra("CURRENT_TAB", -1);
        this.setTitle(getTitleRes());
        PhoneNumberFormat.init(this);
    }
    
    protected void onDestroy() {
        super.onDestroy();
        if (callLogAdapter != null) {
            callLogAdapter.release();
        }
        checkedItems.clear();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search key is consumed; all other keys go to default handling.
        if (event.getKeyCode() != KeyEvent.KEYCODE_SEARCH) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
    
    protected void onPause() {
        super.onPause();
        if (callLogAdapter != null) {
            callLogAdapter.setActive(false);
        }
    }
    
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored states are merged into the map, then the button is re-evaluated to match them.
        restoreCheckedMap(savedInstanceState, "save_state_key_check_map_values", checkedItems);
        updateDeleteButton();
    }
    
    protected void onResume() {
        // Reports the current subscriber label to the call manager before the superclass resume
        // runs.
        getCallManager().onSubscriberChanged(this, getCallManager().getObjectLabel(this));
        super.onResume();

        if (callLogAdapter != null) {
            // Reactivates the adapter deactivated in onPause and asks it to refresh its data.
            callLogAdapter.setActive(true);
            callLogAdapter.notifyDataChanged();
        }
    }
    
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveCheckedMap(outState, "save_state_key_check_map_values", checkedItems);
    }
    
    protected void onStart() {
        super.onStart();
    }

    public void onViewInflated(View view) {
        findViewById(ImsTypeHolder.CallControlIds.getDeleteButtonId()).setOnClickListener(this);
        // Delete starts disabled until something is checked.
        findViewById(ImsTypeHolder.CallControlIds.getDeleteButtonId()).setEnabled(false);
        findViewById(ImsTypeHolder.CallControlIds.getCancelButtonId()).setOnClickListener(this);
        ((CheckBox) findViewById(ImsTypeHolder.CallControlIds.getSelectAllId())).setOnCheckedChangeListener(this);
        // The adapter is built first, then the map is seeded from the store.
        initAdapter();
        reloadCheckedMap();
    }
    
    @Override
    public void onItemClicked(ListView listView, View view, int position, long id) {
        super.onItemClicked(listView, view, position, id);
        CheckBox checkBox = (CheckBox) view.findViewById(getCheckboxId());
        // Toggling the row's own checkbox and storing its new state keeps the map and the visible
        // row in agreement.
        checkBox.toggle();
        checkedItems.put(id, checkBox.isChecked());
        updateDeleteButton();
    }

    @Override
    public Dialog createDialog(int id, Bundle args, CommonDialogFragment dialogFragment) {
        switch (id) {
            case 0:
                return createDeleteDialog();
            default:
                // Ids other than 0 are left to the superclass.
                return super.createDialog(id, args, dialogFragment);
        }
    }

    public class CallLogItemBinder implements CallLogAdapter.ItemBoundListener {

        protected CallLogItemBinder() {
        }

        @Override
        public void onItemBound(View view, CallLogAdapter.CallLogEntry entry) {

            TextView name  = (TextView) view.findViewById(ImsTypeHolder.CallControlIds.getNameId());
            TextView secondarytext  = (TextView) view.findViewById(ImsTypeHolder.CallControlIds.getSecondaryTextId());
            TextView label = (TextView) view.findViewById(ImsTypeHolder.CallControlIds.getLabelId());
            TextView date = (TextView) view.findViewById(ImsTypeHolder.CallControlIds.getDateTextId());
            ImageView typeIcon = (ImageView) view.findViewById(ImsTypeHolder.CallControlIds.getTypeIconId());
            ImageView photo = (ImageView) view.findViewById(ImsTypeHolder.CallControlIds.getPhotoId());
            CheckBox checkbox = (CheckBox) view.findViewById(ImsTypeHolder.CallControlIds.getItemCheckboxId());

            TextView subtitle = (TextView) view.findViewById(ImsTypeHolder.CallControlIds.getSubtitleId());
            
            typeIcon.setImageResource(entry.typeIconRes);
            name.setTextColor(entry.typeIconColor);
            secondarytext.setTextColor(entry.typeIconColor);
            label.setTextColor(entry.typeIconColor);

            name.setText(entry.displayName);
            secondarytext.setText(entry.formattedNumber);
            secondarytext.setVisibility(entry.nameVisibility);
            photo.setImageBitmap(entry.photo);
            // The entry keeps a reference to this row's image view.
            entry.photoView = photo;
            
            label.setText(entry.label);
            date.setText(entry.dateText);
            date.setVisibility(entry.dateVisibility);
            if (subtitle != null) {
                subtitle.setText(entry.subtitle);
                subtitle.setTextColor(entry.typeIconColor);
            }
            
            // Ids first seen at bind time are added as unchecked, so the get below never returns
            // null and unboxing cannot fail.
            if (checkedItems.get(entry.id) == null) {
                checkedItems.put(entry.id, false);
            }
            
            checkbox.setChecked(checkedItems.get(entry.id));
        }
    }
}
