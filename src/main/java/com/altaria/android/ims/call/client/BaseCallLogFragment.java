/*
 * Shows the call history in two tabs, all calls and missed calls, each backed by its own
 * CallLogAdapter, and a radio group chooses which adapter the list displays. A tab change flows
 * through onCheckedChanged into updateAdapters, which stores the choice in checkedId (1 for all, 2
 * for missed), activates only that adapter and hands it to the list. The context menu, row click
 * and options menu handlers all read checkedId to pick the adapter whose cached entries they use.
 * The adapters exist only from onViewCreated until onDestroyView, so every method that touches
 * them must run inside that window. onResume and onPause register and drop the call-state
 * listener, switch adapters on and off, and save or restore a timestamp.
 */
package com.altaria.android.ims.call.client;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.carrier.ActivityHost;
import com.garrebex.voip.android.client.DeviceCallLogLoader;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.CallLog2;
import com.altaria.android.ims.call.provider.CallLogStore;
import com.altaria.android.ims.call.ImsTypeHolder.CallControlIds;
import com.altaria.android.ims.call.ImsTypeHolder.CallLayouts;
import com.altaria.android.ims.call.ImsTypeHolder.StringIds;
import app.locator.SessionCache;
import app.call.resolver.CallServiceResolver;
import app.voip.settings.BaseSettingsFragment;
import app.agc.CallStateTracker;
import app.agc.ContactsHelper;
import app.agc.PhoneNumberFormat;
import app.agc.SettingUtils;
import util.AppUtils;
import util.Logger;

/**
 * Subclasses can swap the adapter, row binder, delete screen, detail screen and call service
 * through the protected factory methods near the end of the class.
 */
public class BaseCallLogFragment extends BaseSettingsFragment implements RadioGroup.OnCheckedChangeListener
{
    private static final String TAG = "BaseCallLogFragment";
    protected CallLogAdapter allCallAdapter;
    protected CallLogAdapter missedCallAdapter;
    /**
     * Set to the current time in onPause and written to lastSeenStore, then read back from that
     * store in onResume.
     */
    private long lastPauseTime;
    private CallStateTracker callingMonitor;
    private CallingStateListener callingStateListener;
    protected ContactsHelper callLogHelper;
    private SettingUtils lastSeenStore;
    protected SharedPreferences preferences;
    /**
     * Stays true until the first onResume that has no pending intent, so the saved tab is restored
     * only once.
     */
    private boolean firstResume;
    /**
     * 1 means the all-calls tab and 2 the missed-calls tab; any other value makes the
     * tab-dependent handlers do nothing.
     */
    protected int checkedId;
    /**
     * Starts at 3, and only the value 2 together with a missing permission selects the
     * no-permission empty text.
     */
    private int emptyReason;

    public BaseCallLogFragment()
    {
        super();
        firstResume = true;
        checkedId = 1;
        emptyReason = 3;
    }

    private void updateEmptyView() {
        // For example, with the default reason 3 the default text shows even when permission is
        // denied.
        if (!hasCallLogPermission() && emptyReason == 2) {
            setEmptyText(true);
        } else {
            setEmptyText(false);
        }
    }

    private boolean hasCallLogPermission() {
        // Both of the first two entries of callLogPermissions must be granted; the && skips the
        // second check when the first is denied.
        boolean result = ContextCompat.checkSelfPermission(getActivity(), ActivityHost.callLogPermissions[0]) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(getActivity(),
                ActivityHost.callLogPermissions[1]) == PackageManager.PERMISSION_GRANTED;

        Logger.debug(TAG, "hasPermissionReadCallLog: granted=[" + result + "]");
        return result;
    }

    /**
     * Copies values the adapter has already computed for an entry into one row's views, without
     * formatting anything itself.
     */
    public class CallLogItemBinder implements CallLogAdapter.ItemBoundListener
    {
        protected CallLogItemBinder() {

        }

        @Override
        public void onItemBound(View view, CallLogAdapter.CallLogEntry callentry) {
            LinearLayout b = (LinearLayout) view.findViewById(CallControlIds.ovaloPhoto());
            TextView t1 = (TextView) view.findViewById(CallControlIds.textLine1());
            TextView t2 = (TextView) view.findViewById(CallControlIds.textLine2());
            TextView text3 = (TextView) view.findViewById(CallControlIds.textLine3());
            TextView date = (TextView) view.findViewById(CallControlIds.textDate());
            TextView from = (TextView) view.findViewById(CallControlIds.textFrom());
            TextView time = (TextView) view.findViewById(CallControlIds.textTime());
            ImageView callMark = (ImageView) view.findViewById(CallControlIds.imageCallMark());
            ImageView photoView = (ImageView) view.findViewById(CallControlIds.iconPhoto());
            callMark.setImageResource(callentry.typeIconRes);
            b.setVisibility(callentry.typeIconVisibility);
            // The value goes straight to setTextColor, so typeIconColor must hold a color value
            // rather than a resource id, and the same color tints all three text lines.
            int colorId = callentry.typeIconColor;
            t1.setTextColor(colorId);
            t2.setTextColor(colorId);
            text3.setTextColor(colorId);
            t1.setText(callentry.displayName);
            t2.setText(callentry.formattedNumber);
            t2.setVisibility(callentry.nameVisibility);
            photoView.setImageBitmap(callentry.photo);
            // Keeps a reference to this row's photo view inside the entry; because rows are
            // recycled, it points at whichever row bound this entry most recently.
            callentry.photoView = photoView;
            text3.setText(callentry.label);
            // The date view shows timeText, the time view shows durationText and the from view
            // shows dateText; keep this mapping in step with the layout and the entry fields.
            date.setText(callentry.timeText);
            time.setText(callentry.durationText);
            from.setText(callentry.dateText);
            from.setVisibility(callentry.dateVisibility);
        }
    }

    /**
     * Only changes in callability do anything: both lists are redrawn so rows that depend on
     * whether a call can be placed are refreshed.
     */
    private class CallingStateListener implements CallStateTracker.CallingStateListener {
        @Override
        public void onCallableChanged(boolean isCallable) {
            Logger.info(TAG, "CallingStateMonitor.onChanged. callable=[" + isCallable + "]");
            notifyAdapters();
        }

        @Override
        public void onPermissionChanged(boolean hasPermission) {

        }

        @Override
        public void onCallPermissionChanged(boolean callPermission) {

        }
    }

    /**
     * Redraws both lists whatever tab is showing, which requires the adapters that onViewCreated
     * creates.
     */
    protected void notifyAdapters() {
        allCallAdapter.getAdapter().notifyDataSetChanged();
        missedCallAdapter.getAdapter().notifyDataSetChanged();
    }

    /**
     * Called from onResume after the first resume, because onPause switched both adapters off;
     * only the current tab's adapter is switched back on and refreshed.
     */
    protected void onActive() {
        Logger.debug(TAG, "onActive : mCheckedID" + checkedId);
        if (checkedId == 1)
        {
            allCallAdapter.setActive(true);
            allCallAdapter.notifyDataChanged();
            return;
        }
        if (checkedId == 2)
        {
            missedCallAdapter.setActive(true);
            missedCallAdapter.notifyDataChanged();
            return;
        }
    }

    /**
     * Any adapter returned by createAdapter must also be a DeviceCallLogLoader, or these casts
     * throw ClassCastException.
     */
    protected void refreshAdapters()
    {
        ((DeviceCallLogLoader) allCallAdapter).registerCallLogObserver();
        ((DeviceCallLogLoader) missedCallAdapter).registerCallLogObserver();
    }

    protected void setEmptyReason(int reason) {
        emptyReason = reason;
    }

    /**
     * Assumes the list's empty view is a TextView.
     */
    protected void setEmptyText(boolean viewEnabled){
        if(viewEnabled) {
            ((TextView) this.getListView().getEmptyView()).setText(getString(StringIds.emptyNoPermission()));
        } else {
            ((TextView) this.getListView().getEmptyView()).setText(getString(StringIds.emptyDefault()));
        }
    }

    protected void restoreLastChecked()
    {
        Logger.debug(TAG, "setLastChecked to " + checkedId);
        // Checking the radio button fires onCheckedChanged, which runs updateAdapters;
        // onViewCreated clears the group first, so even tab 1 counts as a change.
        changeChecked(checkedId);
        return;
    }

    /**
     * Returns false when the list adapter has no cursor at that position; otherwise opens the
     * insert-or-edit contact screen prefilled with the record's number and returns true.
     */
    protected boolean editContact(int index)
    {
        Cursor rowCursor = (Cursor) getListAdapter().getItem(index);
        if (rowCursor == null) {
            return false;
        }
        // The store held in session cache entry 9 turns the current cursor row into a CallRecord.
        CallLogStore callStore = (CallLogStore) SessionCache.getEntry(9);
        CallLog2.CallRecord record = callStore.fromCursor(rowCursor);
        Intent intend = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intend.setType(ContactsHelper.CONTACT_MIME_TYPE);
        intend.putExtra(ContactsHelper.PHONE_EXTRA_KEY, record.getNumber());
        AppUtils.startActivitySafely(getActivity(), intend);
        return true;
    }

    /**
     * Reads the record at the list position and builds a display label, rewrites a type-3 record
     * as type 4 in the provider, then passes number, name, label and phone id to the call
     * service's logCallEvent.
     */
    protected boolean deleteCallLog(int index) {
        Cursor rowCursor = (Cursor) getListAdapter().getItem(index);
        if (rowCursor == null) {
            return false;
        }

        CallLogStore callStore = (CallLogStore) SessionCache.getEntry(9);
        CallLog2.CallRecord record = callStore.fromCursor(rowCursor);
        String uri = record.getNumber();
        String name = record.getCachedName();
        String label = record.getCachedNumberLabel();
        long id = record.getId();
        long subscriberId= record.getPhoneId();
        int recType = record.getType();
        int locValue = record.getCachedNumberType();
        // With a blank name the label is empty; with a name and a nonzero cached type, the
        // helper's label is used, falling back to the default string if that is empty; with type 0
        // the cached label is kept.
        if ((name == null) || (name.trim().length() <= 0)) {
            label = "";
        } else if (locValue != 0) {
            label = callLogHelper.getTypeLabel(locValue);
            if ((label == null) || (label.length() == 0)) {
                label = getString(StringIds.defaultNumberLabel());
            }
        }
        // A null name becomes an empty string before it reaches the call service.
        if (name == null)
        {
            name = "";
        }
        // a record of type 3 is rewritten to type 4 before the call service is notified
        if(recType == 3) {
            ContentValues cv = new ContentValues(1);
            cv.put("type", Integer.valueOf(4));
            // The update matches the single provider row whose _id is this record's id.
            getResolver().update (CallLog2.CALL_LOG_URI, cv, "_id=?", new String[]{String.valueOf(id)});
        }
        getCallLogService().logCallEvent(getActivity(), uri, name, label, subscriberId);
        return true;
    }

    /**
     * An id that is neither tab, such as the -1 a RadioGroup reports after clearCheck, leaves both
     * adapters inactive and keeps checkedId and the list adapter, yet both adapters are still
     * refreshed.
     */
    protected void updateAdapters(int viewId)
    {
        Logger.verbose(TAG, "updateAdapters checkedId: " + viewId);
        allCallAdapter.setActive(false);
        missedCallAdapter.setActive(false);

        // Both adapters were switched off above, so after this branch only the chosen one is
        // active.
        if (viewId == CallControlIds.allTab()) {
            checkedId = 1;
            allCallAdapter.setActive(true);
            ListAdapter adapter = allCallAdapter.getAdapter();
            this.setListAdapter(adapter);
        } else if (viewId == CallControlIds.missedTab()) {
            checkedId = 2;
            missedCallAdapter.setActive(true);
            ListAdapter listAdapter = missedCallAdapter.getAdapter();
            this.setListAdapter(listAdapter);
        }

        allCallAdapter.notifyDataChanged();
        missedCallAdapter.notifyDataChanged();

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int id)
    {
        Logger.verbose(TAG, "onCheckedChanged: " + id);
        // The empty text is set before the list switches adapters.
        updateEmptyView();
        updateAdapters(id);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        Logger.info(TAG, "onContextItemSelected id: " + item.getItemId() + " group: " + item.getGroupId());
        // Only items in group 200, the group onCreateContextMenu uses, are handled here; others
        // return false so other handlers can take them.
        if (item.getGroupId() != 200) {
            return false;
        }
        long itemId = this.getContextItemId(item.getMenuInfo());
        int position = getContextPosition(item.getMenuInfo());
        // Both the row id and the position are needed: item 4 deletes by id through the current
        // tab's adapter, while items 3 and 5 read the cursor by position.
        if (itemId != -1 && position != -1) {
            // 3: record action, 4: delete entry, 5: add to contacts
            switch (item.getItemId()) {
                case 4: {
                    if (checkedId == 1) {
                        allCallAdapter.deleteCallLog(itemId);
                    } else if (checkedId == 2) {
                        missedCallAdapter.deleteCallLog(itemId);
                    }
                    break;
                }
                case 3: {
                    deleteCallLog(position);
                    break;
                }
                case 5: {
                    editContact(position);
                    break;
                }
            }
        } else {
            return false;
        }
        // A group-200 item with an unknown id still returns true once the menu info is valid.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "onCreate");
        PhoneNumberFormat.init(getActivity());
        // The listener is only created here; it is added in onResume and removed in onPause.
        callingMonitor = CallStateTracker.getInstance();
        callingStateListener = new CallingStateListener();
        lastSeenStore = new SettingUtils(getActivity(), "spitz.call", 1);
        callLogHelper = new ContactsHelper(getActivity());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // -1 means the menu was not opened on a list row, so no items are added.
        long id = getContextItemId(menuInfo);
        if (id == -1L) {
            return;
        }

        // Non-callable entries get only a delete item; callable ones get the tab's action item, an
        // add-contact item when no contact is linked, then delete.
        if (checkedId == 1) {
            CallLogAdapter.CallLogEntry tempEntry = allCallAdapter.getCacheEntry(id);
            if (tempEntry.callable == false) {
                menu.add(200, 4, 0, StringIds.menuDelete());
            } else {
                menu.add(200, 3, 0, StringIds.menuActionAll());
                if (tempEntry.hasContact == false) {
                    menu.add(200, 5, 0, StringIds.menuAddContact());
                }
                menu.add(200, 4, 0, StringIds.menuDelete());
            }
            menu.setHeaderTitle(tempEntry.displayName);
        } else if (checkedId == 2) {
            CallLogAdapter.CallLogEntry tempEntry = missedCallAdapter.getCacheEntry(id);
            if (tempEntry.callable == false) {
                menu.add(200, 4, 0, StringIds.menuDelete());
            } else {
                menu.add(200, 3, 0, StringIds.menuActionMissed());
                if (tempEntry.hasContact == false) {
                    menu.add(200, 5, 0, StringIds.menuAddContact());
                }
                menu.add(200, 4, 0, StringIds.menuDelete());
            }
            menu.setHeaderTitle(tempEntry.displayName);
        }

        // When checkedId is neither tab, only the superclass adds items.
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Item 2 is handled in onMenuItemSelected, which opens the delete screen.
        MenuItem menuItem = menu.add(200, 2, 0, StringIds.menuEdit());
        menuItem.setIcon(android.R.drawable.ic_menu_edit);
        super.onCreateMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null root, the layout parameters declared on the layout's root view are not
        // applied.
        return inflater.inflate(CallLayouts.callLogFragment(), null);
    }

    @Override
    public void onDestroyView()
    {
        Logger.verbose(TAG, "onDestroyView");
        // Releases both adapters before the superclass tears down the view.
        allCallAdapter.release();
        missedCallAdapter.release();
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {
        super.onListItemClick(listView, view, position, id);

        CallLogAdapter.CallLogEntry entry = null;
        // Entries are looked up by row id in the current tab's adapter cache, not by position.
        switch (checkedId)
        {
            default:
                entry = null;
                break;
            case 1:
                entry = allCallAdapter.getCacheEntry(id);
                break;
            case 2:
                entry = missedCallAdapter.getCacheEntry(id);
                break;
        }

        // Non-callable entries ignore the click; for row id 42 the detail screen opens with
        // CALL_LOG_URI/42 and the tab number in CURRENT_TAB.
        if (entry != null && entry.callable) {
            Uri content_uri = ContentUris.withAppendedId(CallLog2.CALL_LOG_URI, entry.id);
            Logger.info(TAG, "content uri:" + content_uri.toString());
            Intent intent = new Intent("android.intent.action.MAIN", content_uri, getActivity(), getItemActivity());
            intent.putExtra("CURRENT_TAB", checkedId);
            startActivity(intent);
        }
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        // Opens the delete screen only while a known tab is selected and tells it which tab that
        // is.
        if (item.getItemId() == 2 && (checkedId == 1 || checkedId == 2)) {
            Intent intent;
            intent = createDeleteIntent();
            intent.putExtra("CURRENT_TAB", checkedId);
            startActivity(intent);
            return true;
        }
        return super.onMenuItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The listener is removed first so notifyAdapters is not called while the fragment is
        // paused.
        callingMonitor.removeListener(callingStateListener);
        allCallAdapter.setActive(false);
        missedCallAdapter.setActive(false);
        // The pause time is saved under a fixed key in lastSeenStore and survives the fragment
        // instance.
        lastPauseTime = System.currentTimeMillis();
        lastSeenStore.updateLong(1507329, lastPauseTime);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateEmptyView();
        // Tells the call service about this fragment using the label the service itself derives
        // from it.
        getCallLogService().onSubscriberChanged(getActivity(), getCallLogService().getObjectLabel(this));
        callingMonitor.addListener(callingStateListener);
        // A pending intent in service slot 6 forces the all-calls tab and is cleared, so it is
        // acted on only once.
        Intent tempIntent = (Intent) SpitzApplication.getServiceObject(6);
        if (tempIntent != null) {
            changeChecked(1);
            SpitzApplication.setServiceObject(6, null);
        }
        else if (firstResume) {
            restoreLastChecked();
            firstResume = false;
        }
        else {
            onActive();
        }
        // Reloads the time saved by the last onPause.
        lastPauseTime = lastSeenStore.getLong(1507329);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        Logger.verbose(TAG, "onViewCreated");
        super.onViewCreated(v, savedInstanceState);
        // Both adapters share one row layout and differ only in the type argument, 1 for all calls
        // and 2 for missed calls.
        allCallAdapter = createAdapter(getActivity(), CallLayouts.callLogItem(), 1);
        missedCallAdapter = createAdapter(getActivity(), CallLayouts.callLogItem(), 2);
        allCallAdapter.setListener(createItemBinder());
        missedCallAdapter.setListener(createItemBinder());
        // The fragment builds the context menu for list rows, then handles its items in
        // onContextItemSelected.
        getListView().setOnCreateContextMenuListener(this);
        ((RadioGroup) findView(CallControlIds.tabGroup())).clearCheck();
        ((RadioGroup) findView(CallControlIds.tabGroup())).setOnCheckedChangeListener(this);
        // Clears the group before the listener is attached, so no callback fires here and the
        // first setChecked from onResume is always a real change.
        preferences = getPrefs("sp31", 0);
    }

    /**
     * An id of 2 checks the missed tab; any other value checks the all tab.
     */
    protected void changeChecked(int id) {
        Logger.verbose(TAG, "changeChecked to " + id);
        ((RadioButton)findView(2 == id ?
                                    CallControlIds.missedTab() :
                                    CallControlIds.allTab())).setChecked(true);
    }

    /**
     * Returns the adapter for one tab; subclasses override this to supply a different adapter.
     */
    protected CallLogAdapter createAdapter(Context context, int viewId, int type) {
        return new CallLogAdapter(context, viewId, type);
    }

    protected CallLogItemBinder createItemBinder() {
        return new CallLogItemBinder();
    }

    /**
     * Subclasses can point the edit menu at their own delete screen.
     */
    protected Intent createDeleteIntent() {
        return new Intent(getActivity(), CallLogDeleteActivity.class);
    }

    protected Class<?> getItemActivity() {
        return CallLogItemActivity.class;
    }

    /**
     * Fetches the call service from application service slot 2 on each call rather than caching
     * it.
     */
    protected CallServiceResolver getCallLogService() {
        return (CallServiceResolver) SpitzApplication.getServiceObject(2);
    }

    /**
     * Returns -1 when the menu info is not AdapterView.AdapterContextMenuInfo; both context menu
     * handlers treat -1 as no row.
     */
    protected long getContextItemId(ContextMenu.ContextMenuInfo info) {
        if ((info instanceof AdapterView.AdapterContextMenuInfo)) {
            return ((AdapterView.AdapterContextMenuInfo) info).id;
        }
        Logger.error(TAG, "bad menuInfo");
        return -1;
    }

    protected int getContextPosition(ContextMenu.ContextMenuInfo info) {
        if ((info instanceof AdapterView.AdapterContextMenuInfo)) {
            return ((AdapterView.AdapterContextMenuInfo) info).position;
        }
        Logger.error(TAG, "bad menuInfo");
        return -1;
    }

    /**
     * Returns null in the same case where the other two helpers return -1.
     */
    protected View getContextTargetView(ContextMenu.ContextMenuInfo info) {
        if ((info instanceof AdapterView.AdapterContextMenuInfo)) {
            return ((AdapterView.AdapterContextMenuInfo) info).targetView;
        }
        Logger.error(TAG, "bad menuInfo");
        return null;
    }
}
