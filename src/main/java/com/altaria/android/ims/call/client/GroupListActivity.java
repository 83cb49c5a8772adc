/*
 * Shows the device's contact groups as a column of colored buttons and, beside it, the contacts of
 * the selected group. A loader queries the platform group summary, and each result goes to
 * refreshList. refreshList builds a MatrixCursor of button rows: pseudo-groups -1 and -3 first,
 * then system and user groups with same-titled groups merged, and -2 last. It then refills the
 * member list for the current selection. Selection is held in static fields, saved to shared
 * preferences on pause and read back on create. The options menu opens group creation, edit, color
 * and delete screens, shown or hidden according to that selection.
 */
package com.altaria.android.ims.call.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.ImsTypeHolder.CallControlIds;
import com.altaria.android.ims.call.ImsTypeHolder.CallDrawables;
import com.altaria.android.ims.call.ImsTypeHolder.CallLayouts;
import com.altaria.android.ims.call.ImsTypeHolder.StringIds;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.AppDataContract.ContactGroups;

import app.agc.ColorResources;
import app.agc.ContactsHelper;
import android.database.CursorJoiner;
import app.agc.DialogHelper;
import app.agc.PhoneNumberFormat;
import app.agc.SimpleCursorLoader;
import app.call.dialog.ImsActions;
import app.call.resolver.CallServiceResolver;

import util.AppUtils;
import util.CursorCloser;
import util.Logger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * LoaderCallbacks is implemented without a type argument, so onLoadFinished receives an Object and
 * casts it to Cursor. The item-click callback serves only the member list; each group button gets
 * its own click listener in bindView.
 */
public class GroupListActivity extends BaseActivity implements ImsActions,
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks {
    private static final String TAG = "GroupListActivity";
    /**
     * Selection state is static, so a recreated instance in the same process starts with the
     * previous id, title, flags and row position. -1, -2 and -3 are the ids of the three pseudo
     * rows. Any other value is the first platform id of a group row.
     */
    private static long selectedGroupId = -1;
    private static String displayName = "";
    private static String selectedTitle = "";
    private static boolean selectedIsSystem = true;
    /**
     * Latest cursor from the loader. It is static so onLoadFinished and onDestroy can decide
     * together when it may be closed.
     */
    private static Cursor loadedCursor = null;
    /**
     * Row index in the button cursor that bindView paints as selected. Positions 0 and 1 and the
     * last row are fixed by the order buildGroupCursor uses for -1, -3 and -2.
     */
    private static int selectedPosition = -1;
    /**
     * Color index used when no stored color exists for a group. buildGroupCursor also starts each
     * pseudo row at the literal 8.
     */
    private final int defaultColor = 8;
    /**
     * Counts shown on the -1, -2 and -3 buttons, keyed by those ids. An absent key makes bindView
     * query again. refreshList and onDestroy clear the map, so each new button cursor recounts
     * once.
     */
    private final HashMap<Long, Integer> buttonCounts = new HashMap<Long, Integer>();
    private ContactsHelper contactStore;
    /**
     * Contact ids found by the -2 join in bindView and refreshList. Each path assigns a new list
     * before filling it.
     */
    private ArrayList<Long> memberIds;
    private Context context;
    private GroupButtonAdapter groupAdapter;
    private MemberListAdapter listAdapter;
    /**
     * Count computed for the -2 selection. It starts at -1 so onPrepareOptionsMenu keeps item 1
     * hidden until a count exists.
     */
    private int memberCount = -1;

    /**
     * Projection used only when counting every contact for the -2 button, which happens when no
     * membership row exists at all.
     */
    public static final String[] SUMMARY_COLUMNS = new String[]{
            ContactsHelper.COLUMN_ID,
            ContactsHelper.COLUMN_NAME,
            ContactsHelper.COLUMN_LABEL,
            ContactsHelper.COLUMN_TYPE,
            ContactsHelper.COLUMN_STATUS
    };

    /**
     * Both adapters are created with no cursor and attached before initLoader runs. The loader's
     * result goes to refreshList, which swaps cursors into both adapters. The saved group id is
     * read first so that first refresh can restore the selection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CallLayouts.groupListActivity());
        Logger.debug(TAG, "onCreate");

        contactStore = new ContactsHelper(this);
        PhoneNumberFormat.init(this);
        context = this;

        groupAdapter = new GroupButtonAdapter(null);
        final ListView groupListView = (ListView) findViewById(CallControlIds.groupList());
        groupListView.setAdapter(groupAdapter);

        listAdapter = new MemberListAdapter(null);
        final ListView memberListView = (ListView) findViewById(CallControlIds.memberList());
        // Context menu creation for member rows is routed to this activity.
        memberListView.setOnCreateContextMenuListener(this);
        memberListView.setOnItemClickListener(this);
        memberListView.setAdapter(listAdapter);

        loadSelectedGroup();

        // Loader id 0 is the only loader here. initLoader reuses a loader that already exists, so
        // after a configuration change its cursor is delivered again instead of a new query.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * The query runs off the main thread and returns every platform group whose DELETED flag is 0,
     * with all columns and no sort order. The summary URI adds per-group counts such as
     * SUMMARY_COUNT, which buildGroupCursor reads as the member count.
     */
    @NonNull
    @Override
    public Loader onCreateLoader(int id, @Nullable Bundle args) {
        Logger.verbose(TAG, "onCreateLoader");
        return new SimpleCursorLoader(this) {
            @Override
            public Cursor loadInBackground() {
                Logger.verbose(TAG, "loadInBackground");
                return GroupListActivity.this.getContentResolver().query(
                        ContactsContract.Groups.CONTENT_SUMMARY_URI,
                        null,
                        ContactsContract.Groups.DELETED + " = 0",
                        null,
                        null);
            }
        };
    }

    /**
     * The previous cursor is closed unless the same object arrives again, as when a retained
     * loader redelivers after a configuration change. Closing it then would hand the new instance
     * a closed cursor. A null result closes the old cursor and leaves loadedCursor null, so
     * buildGroupCursor emits only the three pseudo rows.
     */
    @Override
    public void onLoadFinished(@NonNull Loader loader, final Object data) {
        Logger.verbose(TAG, "onLoadFinished");
        if ((data == null) || !data.equals(loadedCursor)) {
            CursorCloser.close(loadedCursor);
        }
        loadedCursor = (Cursor) data;
        refreshList();
    }

    /**
     * Nothing is released here. loadedCursor stays referenced until it is replaced in
     * onLoadFinished or closed in onDestroy.
     */
    @Override
    public void onLoaderReset(@NonNull Loader loader) {
        Logger.verbose(TAG, "onLoaderReset");
    }

    /**
     * Restores the id saved by onPause, or -1 when nothing has been saved yet.
     */
    private void loadSelectedGroup() {
        final SharedPreferences sharedPrefs = getSharedPreferences("com0402", MODE_PRIVATE);
        selectedGroupId = sharedPrefs.getLong("last_selected_group", -1);
    }

    /**
     * Schema of the button cursor built by buildGroupCursor. It holds the id, the raw title, the
     * button label, the member count, and a comma list of merged ids in more_id (null when nothing
     * was merged). A Boolean system flag is stored under the SYSTEM_ID name, followed by the color
     * index.
     */
    public static final String[] GROUP_COLUMNS = new String[]{
            Groups._ID,
            Groups.TITLE,
            "display",
            "count",
            "more_id",
            Groups.SYSTEM_ID,
            "button_color"
    };

    /**
     * Turns a contact cursor into the member-list cursor by passing its rows to
     * ContactsHelper.buildListCursor with true. Whenever the built cursor is null, the member list
     * view is hidden; any non-null result shows it again. Callers hand the return value straight
     * to listAdapter.changeCursor.
     */
    private Cursor applyCursor(final Cursor data) {
        final Cursor memberListCursor = contactStore.buildListCursor(ContactsHelper.collectRows(data), true);
        final View v = findViewById(CallControlIds.memberList());
        if (memberListCursor == null) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
        }

        return memberListCursor;
    }

    /**
     * Items are found by the ids 1 to 6 given in onCreateOptionsMenu, and an id not present in the
     * menu is ignored.
     */
    private void setMenuItemVisible(Menu menu, int itemId, boolean visible) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /**
     * Rows are emitted in a fixed order that the selection code relies on: -1 at position 0, -3 at
     * 1, then system groups, then user groups, then -2 last. Each row's color is read from
     * ContactGroups by group_id. When no row exists, one is inserted with defaultColor so the next
     * lookup finds it.
     */
    private Cursor buildGroupCursor() {
        final MatrixCursor groupCursor = new MatrixCursor(GROUP_COLUMNS);
        Cursor colorCursor;
        ContentValues values = new ContentValues(2);

        // A pseudo row keeps this starting value when its color row is missing and has just been
        // inserted.
        int color = 8;
        // A missing color row is created with the default color
        colorCursor = context.getContentResolver().query(
                ContactGroups.CONTENT_URI,
                null,
                "group_id = -1",
                null,
                null);
        // A null cursor and an empty one both end with the default color row being inserted.
        if (colorCursor != null) {
            if (colorCursor.moveToFirst()) {
                color = colorCursor.getInt(colorCursor.getColumnIndex("color"));
            } else {
                values.clear();
                values.put("group_id", -1);
                values.put("color", defaultColor);
                getContentResolver().insert(ContactGroups.CONTENT_URI, values);
            }
            colorCursor.close();
        } else {
            values.clear();
            values.put("group_id", -1);
            values.put("color", defaultColor);
            getContentResolver().insert(ContactGroups.CONTENT_URI, values);
        }

        // For pseudo rows the title and label are the same string, count and more_id are null, and
        // the system flag is TRUE, so the delete item stays hidden when they are selected.
        groupCursor.addRow(new Object[]{
                -1,
                getString(StringIds.groupAllContacts()),
                getString(StringIds.groupAllContacts()),
                null, null, Boolean.TRUE,
                color
        });

        color = 8;
        colorCursor = getContentResolver().query(
                ContactGroups.CONTENT_URI,
                null,
                "group_id = -3",
                null,
                null);
        if (colorCursor != null) {
            if (colorCursor.moveToFirst()) {
                color = colorCursor.getInt(colorCursor.getColumnIndex("color"));
            } else {
                values.clear();
                values.put("group_id", -3);
                values.put("color", defaultColor);
                getContentResolver().insert(ContactGroups.CONTENT_URI, values);
            }
            colorCursor.close();
        } else {
            values.clear();
            values.put("group_id", -3);
            values.put("color", defaultColor);
            getContentResolver().insert(ContactGroups.CONTENT_URI, values);
        }
        groupCursor.addRow(new Object[]{
                -3,
                getString(StringIds.groupFavorites()),
                getString(StringIds.groupFavorites()),
                null, null, Boolean.TRUE,
                color
        });

        // Without loader data, only the -1, -3 and -2 rows are produced.
        if ((loadedCursor != null) && loadedCursor.moveToFirst()) {

            ArrayList<GroupEntry> ary = new ArrayList<GroupEntry>();
            do {
                GroupEntry entry = new GroupEntry();
                entry.groupId = loadedCursor.getLong(loadedCursor
                        .getColumnIndex(Groups._ID));
                entry.title = loadedCursor.getString(loadedCursor
                        .getColumnIndex(Groups.TITLE));
                entry.memberCount = loadedCursor
                        .getLong(loadedCursor.getColumnIndex(Groups.SUMMARY_COUNT));
                // Groups with a null title get no entry and no button.
                if (entry.title != null) {

                    // Groups with the same title are merged into the first one
                    boolean newIt = true;
                    // Only first-seen titles enter ary, so at most one entry can match. Example:
                    // ids 5 and 9 share a title with counts 2 and 3. The entry for 5 ends with
                    // memberIds "5,9" and count 5, and 9 is never added. A later id 12 with that
                    // title makes it "5,9,12".
                    for (int dups = 0; dups < ary.size(); ++dups) {
                        GroupEntry dupEntry = ary.get(dups);
                        if (dupEntry.title.equals(entry.title)) {
                            if (dupEntry.memberIds == null) {
                                dupEntry.memberIds = dupEntry.groupId + "," + entry.groupId;
                            } else {
                                dupEntry.memberIds += "," + entry.groupId;
                            }
                            dupEntry.memberCount += entry.memberCount;
                            newIt = false;
                        }
                    }

                    // A group counts as system when its SYSTEM_ID is non-null or its title equals
                    // the specialSystemTitle string.
                    entry.isSystem = !loadedCursor.isNull(loadedCursor.getColumnIndex(Groups.SYSTEM_ID));
                    if (entry.isSystem == false) {
                        entry.isSystem = entry.title.equals(getString(StringIds.specialSystemTitle()));
                    }
                    // Color is looked up only for the first group of a title, so a merged button
                    // shows that group's color.
                    if (newIt) {
                        colorCursor = getContentResolver().query(
                                ContactGroups.CONTENT_URI,
                                null,
                                "group_id = " + entry.groupId,
                                null,
                                null);
                        if (colorCursor != null) {
                            if (colorCursor.moveToFirst()) {
                                entry.color = colorCursor.getInt(colorCursor.getColumnIndex("color"));
                            } else {
                                values.clear();
                                values.put("group_id", entry.groupId);
                                values.put("color", defaultColor);
                                getContentResolver().insert(ContactGroups.CONTENT_URI, values);
                                entry.color = defaultColor;
                            }
                            colorCursor.close();
                        } else {
                            values.clear();
                            values.put("group_id", entry.groupId);
                            values.put("color", defaultColor);
                            getContentResolver().insert(ContactGroups.CONTENT_URI, values);
                            entry.color = defaultColor;
                        }
                        ary.add(entry);
                    }
                }
            } while (loadedCursor.moveToNext());

            // Add system group first
            for (int index1 = 0; index1 < ary.size(); ++index1) {
                // System entries with a member count of 0 get no button. User entries in the next
                // loop are kept whatever their count.
                GroupEntry oneEntry = ary.get(index1);
                if (oneEntry.isSystem == false) continue;
                if (oneEntry.memberCount == 0) continue;
                // The four known system titles and the special one are mapped to their display
                // strings; any other system title is shown as is.
                if (oneEntry.title.equals(getString(StringIds.systemTitleFirst()))) {
                    oneEntry.displayName = getString(StringIds
                            .systemDisplayFirst());
                } else if (oneEntry.title.equals(getString(StringIds.systemTitleSecond()))) {
                    oneEntry.displayName = getString(StringIds
                            .systemDisplaySecond());
                } else if (oneEntry.title.equals(getString(StringIds.systemTitleThird()))) {
                    oneEntry.displayName = getString(StringIds
                            .systemDisplayThird());
                } else if (oneEntry.title.equals(getString(StringIds.systemTitleFourth()))) {
                    oneEntry.displayName = getString(StringIds
                            .systemDisplayFourth());
                } else if (oneEntry.title.equals(getString(StringIds.specialSystemTitle()))) {
                    oneEntry.displayName = getString(StringIds
                            .specialSystemDisplay());
                } else {
                    oneEntry.displayName = oneEntry.title;
                }
                groupCursor.addRow(new Object[]{
                        oneEntry.groupId,
                        oneEntry.title,
                        oneEntry.displayName,
                        oneEntry.memberCount,
                        oneEntry.memberIds,
                        Boolean.valueOf(oneEntry.isSystem),
                        Integer.valueOf(oneEntry.color)

                });
            }

            // Add user group
            for (int index2 = 0; index2 < ary.size(); ++index2) {
                GroupEntry oneEntry = ary.get(index2);
                // System entries were already emitted or skipped above.
                if (oneEntry.isSystem) continue;
                oneEntry.displayName = oneEntry.title;
                groupCursor.addRow(new Object[]{
                        oneEntry.groupId,
                        oneEntry.title,
                        oneEntry.displayName,
                        oneEntry.memberCount,
                        oneEntry.memberIds,
                        Boolean.valueOf(oneEntry.isSystem),
                        Integer.valueOf(oneEntry.color)
                });
            }
        }

        // -2 is added after every real group, so it is always the last row. That is why selecting
        // it sets selectedPosition to getCount() - 1.
        color = 8;
        colorCursor = getContentResolver().query(
                ContactGroups.CONTENT_URI,
                null,
                "group_id = -2",
                null,
                null);
        if (colorCursor != null) {
            if (colorCursor.moveToFirst()) {
                color = colorCursor.getInt(colorCursor.getColumnIndex("color"));
            } else {
                values.clear();
                values.put("group_id", -2);
                values.put("color", defaultColor);
                getContentResolver().insert(ContactGroups.CONTENT_URI, values);
            }
            colorCursor.close();
        } else {
            values.clear();
            values.put("group_id", -2);
            values.put("color", defaultColor);
            getContentResolver().insert(ContactGroups.CONTENT_URI, values);
        }

        groupCursor.addRow(new Object[]{
                -2,
                getString(StringIds.groupUnassigned()),
                getString(StringIds.groupUnassigned()),
                null, null, Boolean.TRUE,
                color
        });

        return groupCursor;
    }

    /**
     * bindView sets the button's text, click handler, color and selected look on every call, so a
     * recycled row view is fully rebound. FLAG_REGISTER_CONTENT_OBSERVER makes the adapter listen
     * for content changes on its cursor.
     */
    private class GroupButtonAdapter extends CursorAdapter {
        public GroupButtonAdapter(final Cursor cursor) {
            super(GroupListActivity.this, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        }

        /**
         * Inflates the row into a new LinearLayout with attach set to true, so the view returned
         * is that wrapper holding the inflated item.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LinearLayout root = new LinearLayout(context);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View vRoot = inflater.inflate(
                    CallLayouts.groupListItem(), root,
                    true);
            return vRoot;
        }

        private void setRowBackground(final ImageView row, final Drawable drawable) {
            row.setBackground(drawable);
        }

        /**
         * SRC_IN keeps the drawable's shape and alpha but paints it in the tint color.
         * BlendModeColorFilter exists from API 29; older releases take the PorterDuff mode form.
         */
        private void applyTint(final Drawable drawable, final int tint) {
            if (Build.VERSION.SDK_INT >= 29) {
                drawable.setColorFilter(new BlendModeColorFilter(tint, BlendMode.SRC_IN));
            } else {
                drawable.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
            }
        }

        /**
         * The label is the display text, a newline, then the count in parentheses, for example
         * "Work\n(5)". Pseudo rows get their counts by query and cache them in buttonCounts; real
         * rows use the count column.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Button b = (Button) view.findViewById(CallControlIds.groupButton());

            StringBuilder label = new StringBuilder();
            label.append(cursor.getString(cursor
                    .getColumnIndex("display")));
            label.append("\n");
            long groupId = cursor.getLong(cursor
                    .getColumnIndex(Groups._ID));

            // -1 row: the count is the number of rows in the contacts query, computed once per
            // refresh.
            if (groupId == -1) {
                if (buttonCounts.get(groupId) == null) {
                    Cursor cr = getContentResolver().query(
                            ContactsHelper.CONTACTS_URI, null, null,
                            null, null);
                    buttonCounts.put(groupId, cr.getCount());
                    cr.close();
                }
                label.append("(" + buttonCounts.get(groupId) + ")");
                b.setText(label);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking the button that is already selected does nothing.
                        if (selectedGroupId != -1) {
                            selectedGroupId = -1;
                            listAdapter.changeCursor(applyCursor(contactStore.queryContacts(null)));

                            selectedIsSystem = true;
                            displayName = getString(StringIds.groupAllContacts());
                            // Position 0 is the fixed place of the -1 row. The rebind that follows
                            // moves the highlight there.
                            selectedPosition = 0;
                            groupAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } else if (groupId == -2) {
                // -2 row: collects contacts that have no group-membership row. Membership contact
                // ids and all contact ids are both fetched with joinOrder sorting, because
                // CursorJoiner walks two cursors that are ordered alike on their key columns.
                Cursor groupMemberCursor = getContentResolver().query(
                        Data.CONTENT_URI,
                        new String[]{GroupMembership.CONTACT_ID},
                        GroupMembership.MIMETYPE + "=?",
                        new String[]{GroupMembership.CONTENT_ITEM_TYPE},
                        ContactsHelper.joinOrder(GroupMembership.CONTACT_ID));

                memberIds = new ArrayList<Long>();
                if (groupMemberCursor != null) {
                    if (buttonCounts.get(groupId) == null) {
                        if (groupMemberCursor.moveToFirst()) {
                            Cursor contactCursor = getContentResolver().query(
                                    ContactsHelper.CONTACTS_URI,
                                    new String[]{ContactsHelper.COLUMN_ID},
                                    null, null,
                                    ContactsHelper.joinOrder(ContactsHelper.COLUMN_ID));
                            if (contactCursor != null) {
                                CursorJoiner joiner = new CursorJoiner(
                                        groupMemberCursor,
                                        new String[]{GroupMembership.CONTACT_ID},
                                        contactCursor,
                                        new String[]{ContactsHelper.COLUMN_ID});

                                // RIGHT means the id appears only in the contacts cursor. Example:
                                // membership ids 2, 2, 5 and contacts 1, 2, 5, 7 give RIGHT for 1
                                // and 7. memberIds becomes [1, 7] and the button shows (2).
                                for (CursorJoiner.Result side : joiner) {
                                    try {
                                        if (side == CursorJoiner.Result.RIGHT) {
                                            long id = contactCursor
                                                    .getLong(contactCursor
                                                            .getColumnIndex(ContactsHelper.COLUMN_ID));
                                            memberIds.add(id);
                                        }
                                    } catch (Exception ignore) {
                                        // ignore exceptions from
                                        // cursor
                                    }
                                }
                                contactCursor.close();
                            }

                            memberCount = memberIds.size();
                        } else {
                            // With no membership rows at all, every contact qualifies, so the
                            // count is the size of the full contacts query.
                            Cursor crAll = getContentResolver().query(
                                    ContactsHelper.CONTACTS_URI,
                                    SUMMARY_COLUMNS, null, null, ContactsHelper.SORT_ORDER);
                            memberCount = crAll.getCount();
                            crAll.close();
                        }
                        buttonCounts.put(groupId, memberCount);

                    }

                    label.append("(" + buttonCounts.get(groupId) + ")");
                    b.setText(label);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Repeats the same join to fill the list. When the membership query is
                            // empty or returns null, queryContacts(null) is used instead of an id
                            // list.
                            if (selectedGroupId != -2) {
                                selectedGroupId = -2;

                                Cursor groupMemberCursor = getContentResolver().query(
                                        Data.CONTENT_URI,
                                        new String[]{GroupMembership.CONTACT_ID},
                                        GroupMembership.MIMETYPE + "=?",
                                        new String[]{GroupMembership.CONTENT_ITEM_TYPE},
                                        ContactsHelper.joinOrder(GroupMembership.CONTACT_ID));

                                memberIds = new ArrayList<Long>();
                                Cursor memberListCursor;
                                if (groupMemberCursor != null) {
                                    if (groupMemberCursor.moveToFirst()) {
                                        Cursor contactCursor = getContentResolver().query(
                                                ContactsHelper.CONTACTS_URI,
                                                new String[]{ContactsHelper.COLUMN_ID},
                                                null, null,
                                                ContactsHelper.joinOrder(ContactsHelper.COLUMN_ID));
                                        if (contactCursor != null) {
                                            CursorJoiner joiner = new CursorJoiner(
                                                    groupMemberCursor,
                                                    new String[]{GroupMembership.CONTACT_ID},
                                                    contactCursor,
                                                    new String[]{ContactsHelper.COLUMN_ID});

                                            for (CursorJoiner.Result side : joiner) {
                                                try {
                                                    if (side == CursorJoiner.Result.RIGHT) {
                                                        long id = contactCursor
                                                                .getLong(contactCursor
                                                                        .getColumnIndex(ContactsHelper.COLUMN_ID));
                                                        memberIds.add(id);
                                                    }
                                                } catch (Exception ignore) {
                                                    // ignore exceptions
                                                    // from cursor
                                                }
                                            }
                                            contactCursor.close();
                                        }
                                        memberListCursor = contactStore
                                                .queryContacts(memberIds);
                                    } else {
                                        memberListCursor = contactStore
                                                .queryContacts(null);
                                    }
                                    groupMemberCursor.close();
                                } else {
                                    memberListCursor = contactStore.queryContacts(null);
                                }
                                listAdapter.changeCursor(applyCursor(memberListCursor));

                                selectedIsSystem = true;
                                displayName = getString(StringIds.groupUnassigned());
                                // -2 is always the last row of the button cursor.
                                selectedPosition = groupAdapter.getCursor().getCount() - 1;
                                groupAdapter.notifyDataSetChanged();

                            }
                        }
                    });
                    groupMemberCursor.close();
                }
            } else if (groupId == -3) {
                // -3 row: the count is the size of the id list that getCallIdsFromCursor returns
                // for DATA_URI rows ordered by contact id. The click handler builds the same list
                // to fill the member view.
                if (buttonCounts.get(groupId) == null) {
                    ArrayList<Long> favIds = getGroupService().getCallIdsFromCursor(GroupListActivity.this, getContentResolver().query(ContactsHelper.DATA_URI, null, null, null, ContactsHelper.COLUMN_CONTACT_ID + " ASC"));
                    buttonCounts.put(groupId, Integer.valueOf(favIds.size()));
                }
                label.append("(" + buttonCounts.get(groupId) + ")");
                b.setText(label);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedGroupId != -3) {
                            selectedGroupId = -3;
                            ArrayList<Long> favIds = getGroupService().getCallIdsFromCursor(GroupListActivity.this, getContentResolver().query(ContactsHelper.DATA_URI, null, null, null, ContactsHelper.COLUMN_CONTACT_ID + " ASC"));
                            listAdapter.changeCursor(applyCursor(contactStore.queryContacts(favIds)));

                            selectedIsSystem = true;
                            displayName = getString(StringIds.groupFavorites());
                            // Position 1 is the fixed place of the -3 row.
                            selectedPosition = 1;
                            groupAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } else {
                // Real group rows: the count comes from the cursor and is already summed for
                // merged titles.
                int groupCount = cursor.getInt(cursor
                        .getColumnIndex("count"));
                label.append("(" + groupCount + ")");
                b.setText(label);
                // The tag holds the group id, or all ids of merged groups
                if (cursor.isNull(cursor
                        .getColumnIndex("more_id"))) {
                    // The tag is a string such as "5", or "5,9" for a merged button, and the click
                    // handler reads it back from the clicked view.
                    b.setTag(cursor.getString(cursor
                            .getColumnIndex(Groups._ID)));
                } else {
                    b.setTag(cursor.getString(cursor
                            .getColumnIndex("more_id")));
                }
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first id is the button's identity. It becomes selectedGroupId and is
                        // later matched against the _id column, which holds that same first id.
                        final String[] groupIDs = v.getTag().toString()
                                .split(",");

                        if (selectedGroupId != Integer
                                .parseInt(groupIDs[0])) {
                            selectedGroupId = Integer
                                    .parseInt(groupIDs[0]);

                            // Joins every id with OR. For example, tag "5,9" gives "GROUP_ROW_ID=5
                            // OR GROUP_ROW_ID=9" with the column name filled in, so members of all
                            // merged groups are listed together.
                            StringBuilder sb = new StringBuilder();
                            for (int index = 0; index < groupIDs.length; ++index) {
                                sb.append(GroupMembership.GROUP_ROW_ID
                                        + "=" + groupIDs[index]);
                                if (index != groupIDs.length - 1)
                                    sb.append(" OR ");
                            }

                            Cursor cursor = getContentResolver().query(
                                    Data.CONTENT_URI,
                                    new String[]{GroupMembership.CONTACT_ID},
                                    "(" + sb.toString() + ") AND "
                                            + GroupMembership.MIMETYPE + "=?",
                                    new String[]{GroupMembership.CONTENT_ITEM_TYPE},
                                    GroupMembership.CONTACT_ID + " ASC");

                            if (cursor != null) {
                                Cursor memberListCursor = null;
                                // A group with no membership rows passes null to applyCursor.
                                if (cursor.moveToFirst()) {
                                    ArrayList<Long> memberIds = new ArrayList<Long>();
                                    do {
                                        long id = cursor.getLong(cursor
                                                .getColumnIndex(ContactsHelper.COLUMN_CONTACT_ID));
                                        memberIds.add(id);
                                    } while (cursor.moveToNext());
                                    memberListCursor = contactStore.queryContacts(memberIds);

                                }
                                listAdapter.changeCursor(applyCursor(memberListCursor));
                                cursor.close();
                            } else {
                                listAdapter.changeCursor(null);
                            }
                            // Reads the first id's SYSTEM_ID and title to set the menu state and
                            // display label. The same system test and title-to-label mapping as
                            // buildGroupCursor are used.
                            Cursor groupCursor = getContentResolver().query(
                                    Groups.CONTENT_SUMMARY_URI,
                                    new String[]{Groups.SYSTEM_ID, Groups.TITLE},
                                    Groups._ID + " = '" + groupIDs[0]
                                            + "'", null, null);
                            if (groupCursor != null) {
                                if (groupCursor.moveToFirst()) {
                                    selectedIsSystem = !groupCursor
                                            .isNull(groupCursor
                                                    .getColumnIndex(Groups.SYSTEM_ID))
                                            || groupCursor
                                            .getString(
                                                    groupCursor
                                                            .getColumnIndex(Groups.TITLE))
                                            .equals(getString(StringIds.specialSystemTitle()));

                                    selectedTitle = groupCursor
                                            .getString(groupCursor
                                                    .getColumnIndex(Groups.TITLE));

                                    if (selectedIsSystem == true) {
                                        if (selectedTitle
                                                .equals(getString(StringIds.systemTitleFirst()))) {

                                            displayName = getString(StringIds
                                                    .systemDisplayFirst());

                                        } else if (selectedTitle

                                                .equals(getString(StringIds.systemTitleSecond()))) {

                                            displayName = getString(StringIds
                                                    .systemDisplaySecond());

                                        } else if (selectedTitle

                                                .equals(getString(StringIds.systemTitleThird()))) {

                                            displayName = getString(StringIds
                                                    .systemDisplayThird());

                                        } else if (selectedTitle

                                                .equals(getString(StringIds.systemTitleFourth()))) {

                                            displayName = getString(StringIds
                                                    .systemDisplayFourth());

                                        } else if (selectedTitle.equals(getString(StringIds.specialSystemTitle()))) {
                                            displayName = getString(StringIds.specialSystemDisplay());
                                        } else {
                                            displayName = selectedTitle;
                                        }
                                    } else {
                                        displayName = selectedTitle;
                                    }

                                    // Finds the row whose _id equals the new selection, then puts
                                    // the cursor back where it was, because this is the adapter's
                                    // own cursor and binding still depends on its position.
                                    Cursor groupListCursor = groupAdapter.getCursor();
                                    int originalPosition = groupListCursor.getPosition();
                                    if (groupListCursor.moveToFirst()) {
                                        do {
                                            if (groupListCursor.getLong(groupListCursor.getColumnIndex(Groups._ID))
                                                    == selectedGroupId) {
                                                selectedPosition = groupListCursor.getPosition();
                                            }
                                        } while (groupListCursor.moveToNext());
                                    }
                                    groupListCursor.moveToPosition(originalPosition);

                                    groupAdapter.notifyDataSetChanged();
                                }
                                groupCursor.close();
                            }
                        }
                    }
                });
            }

            // The color index comes from ContactGroups for this row's id. ColorResources maps the
            // index to a string resource that Color.parseColor reads for the tint, and picks a
            // contrasting text color. A missing row or a null cursor both fall back to
            // defaultColor.
            Cursor colorCursor = getContentResolver().query(
                    ContactGroups.CONTENT_URI,
                    null,
                    "group_id = " + groupId,
                    null,
                    null);
            ImageView imageView = (ImageView) view.findViewById(CallControlIds.groupColorImage());
            Drawable drawable = imageView.getBackground();
            if (colorCursor != null) {
                if (colorCursor.moveToFirst()) {
                    int color = colorCursor.getInt(colorCursor.getColumnIndex("color"));
                    b.setTextColor(ColorResources.getContrastColor(color, GroupListActivity.this));

                    applyTint(drawable, Color.parseColor(getString(ColorResources.getColorResId(color))));
                    setRowBackground(imageView, drawable);
                } else {
                    b.setTextColor(ColorResources.getContrastColor(defaultColor, GroupListActivity.this));

                    applyTint(drawable, Color.parseColor(getString(ColorResources.getColorResId(defaultColor))));
                    setRowBackground(imageView, drawable);
                }
                colorCursor.close();
            } else {
                b.setTextColor(ColorResources.getContrastColor(defaultColor, GroupListActivity.this));

                applyTint(drawable, Color.parseColor(getString(ColorResources.getColorResId(defaultColor))));
                setRowBackground(imageView, drawable);
            }

            // The highlight depends only on row position, so selectedPosition has to change
            // whenever selectedGroupId changes.
            if (selectedPosition == cursor.getPosition()) {
                b.setBackgroundResource(CallDrawables.groupButtonSelected());
            } else {
                b.setBackgroundResource(CallDrawables.groupButtonNormal());
            }
        }
    }

    /**
     * Runs for each loader result. It clears the count cache so pseudo buttons recount, swaps in a
     * fresh button cursor, then rebuilds the member list and every selection field from
     * selectedGroupId. A real id that no row carries falls back to -1.
     */
    private void refreshList() {
        Logger.debug(TAG, "resetListAdapter");

        buttonCounts.clear();
        groupAdapter.changeCursor(buildGroupCursor());

        switch ((int) selectedGroupId) {
            case -1: {
                Cursor memberListCursor = contactStore.queryContacts(null);
                listAdapter.changeCursor(applyCursor(memberListCursor));
                selectedIsSystem = true;
                displayName = getString(StringIds.groupAllContacts());
                selectedTitle = displayName;
                selectedPosition = 0;
                break;
            }
            case -2: {
                Cursor groupMemberCursor = getContentResolver().query(
                        Data.CONTENT_URI,
                        new String[]{GroupMembership.CONTACT_ID},
                        GroupMembership.MIMETYPE + "=?",
                        new String[]{GroupMembership.CONTENT_ITEM_TYPE},
                        ContactsHelper.joinOrder(GroupMembership.CONTACT_ID));

                memberIds = new ArrayList<Long>();
                Cursor memberListCursor;
                if (groupMemberCursor != null) {
                    if (groupMemberCursor.moveToFirst()) {
                        Cursor contactCursor = getContentResolver().query(
                                ContactsHelper.CONTACTS_URI,
                                new String[]{ContactsHelper.COLUMN_ID},
                                null, null,
                                ContactsHelper.joinOrder(ContactsHelper.COLUMN_ID));
                        if (contactCursor != null) {
                            CursorJoiner joiner = new CursorJoiner(
                                    groupMemberCursor,
                                    new String[]{GroupMembership.CONTACT_ID},
                                    contactCursor,
                                    new String[]{ContactsHelper.COLUMN_ID});

                            for (CursorJoiner.Result side : joiner) {
                                try {
                                    if (side == CursorJoiner.Result.RIGHT) {
                                        long id = contactCursor
                                                .getLong(contactCursor
                                                        .getColumnIndex(ContactsHelper.COLUMN_ID));
                                        memberIds.add(id);
                                    }
                                } catch (Exception ignore) {
                                    // ignore exceptions from
                                    // cursor
                                }
                            }
                            contactCursor.close();
                        }
                        memberListCursor = contactStore.queryContacts(memberIds);
                    } else {
                        memberListCursor = contactStore.queryContacts(null);
                    }
                    groupMemberCursor.close();
                } else {
                    memberListCursor = contactStore.queryContacts(null);
                }

                // Here memberCount is the size of the contact cursor that was built, which
                // onPrepareOptionsMenu uses for item 1.
                memberCount = memberListCursor.getCount();
                listAdapter.changeCursor(applyCursor(memberListCursor));

                selectedIsSystem = true;
                displayName = getString(StringIds.groupUnassigned());
                selectedTitle = displayName;

                selectedPosition = groupAdapter.getCursor().getCount() - 1;
                break;
            }
            case -3: {
                ArrayList<Long> favIds = getGroupService().getCallIdsFromCursor(this, getContentResolver().query(ContactsHelper.DATA_URI, null, null, null, ContactsHelper.COLUMN_CONTACT_ID + " ASC"));
                Cursor groupMemberCursor = contactStore.queryContacts(favIds);
                listAdapter.changeCursor(applyCursor(groupMemberCursor));

                selectedIsSystem = true;
                displayName = getString(StringIds.groupFavorites());
                selectedTitle = displayName;
                selectedPosition = 1;
                break;
            }
            default: {

                // Walks every row. A row matches when the first id of its more_id list, or its own
                // _id, equals selectedGroupId. A saved first id of a merged button therefore still
                // finds that button. The cursor position is restored afterwards.
                Cursor groupCursor = groupAdapter.getCursor();
                int originalPos = groupCursor.getPosition();
                if (groupCursor.moveToFirst()) {
                    boolean notFound = true;

                    do {
                        final String[] groupIDs;
                        if (groupCursor.isNull(groupCursor.getColumnIndex("more_id"))) {
                            groupIDs = groupCursor.getString(groupCursor.getColumnIndex(Groups._ID)).split(",");
                        } else {
                            groupIDs = groupCursor.getString(groupCursor.getColumnIndex("more_id")).split(",");
                        }
                        if (selectedGroupId == Integer.parseInt(groupIDs[0])) {

                            StringBuilder sb = new StringBuilder();
                            for (int index = 0; index < groupIDs.length; ++index) {
                                sb.append(GroupMembership.GROUP_ROW_ID
                                        + "=" + groupIDs[index]);
                                if (index != groupIDs.length - 1)
                                    sb.append(" OR ");
                            }

                            Cursor cursor = getContentResolver().query(
                                    Data.CONTENT_URI,
                                    new String[]{GroupMembership.CONTACT_ID},
                                    "(" + sb.toString() + ") AND "
                                            + GroupMembership.MIMETYPE + "=?",
                                    new String[]{GroupMembership.CONTENT_ITEM_TYPE},
                                    GroupMembership.CONTACT_ID + " ASC");

                            if (cursor != null) {
                                Cursor memberListCursor = null;
                                if (cursor.moveToFirst()) {
                                    ArrayList<Long> memberIds = new ArrayList<Long>();
                                    do {
                                        long id = cursor.getLong(cursor
                                                .getColumnIndex(ContactsHelper.COLUMN_CONTACT_ID));
                                        memberIds.add(id);
                                    } while (cursor.moveToNext());
                                    memberListCursor = contactStore.queryContacts(memberIds);

                                }
                                listAdapter.changeCursor(applyCursor(memberListCursor));
                                cursor.close();
                            } else {
                                listAdapter.changeCursor(null);
                            }

                            selectedGroupId = Integer.parseInt(groupIDs[0]);

                            Cursor summaryCursor = getContentResolver().query(
                                    Groups.CONTENT_SUMMARY_URI,
                                    new String[]{Groups.SYSTEM_ID, Groups.TITLE},
                                    Groups._ID + " = '" + groupIDs[0]
                                            + "'", null, null);
                            if (summaryCursor != null) {
                                if (summaryCursor.moveToFirst()) {

                                    selectedIsSystem = !summaryCursor
                                            .isNull(summaryCursor
                                                    .getColumnIndex(Groups.SYSTEM_ID))
                                            || summaryCursor
                                            .getString(
                                                    summaryCursor
                                                            .getColumnIndex(Groups.TITLE))
                                            .equals(getString(StringIds.specialSystemTitle()));

                                    selectedTitle = summaryCursor
                                            .getString(summaryCursor
                                                    .getColumnIndex(Groups.TITLE));

                                    if (selectedIsSystem == true) {
                                        if (selectedTitle
                                                .equals(getString(StringIds.systemTitleFirst()))) {

                                            displayName = getString(StringIds
                                                    .systemDisplayFirst());

                                        } else if (selectedTitle

                                                .equals(getString(StringIds.systemTitleSecond()))) {

                                            displayName = getString(StringIds
                                                    .systemDisplaySecond());

                                        } else if (selectedTitle

                                                .equals(getString(StringIds.systemTitleThird()))) {

                                            displayName = getString(StringIds
                                                    .systemDisplayThird());

                                        } else if (selectedTitle

                                                .equals(getString(StringIds.systemTitleFourth()))) {

                                            displayName = getString(StringIds
                                                    .systemDisplayFourth());

                                        } else if (selectedTitle.equals(getString(StringIds.specialSystemTitle()))) {
                                            displayName = getString(StringIds.specialSystemDisplay());
                                        } else {
                                            displayName = selectedTitle;
                                        }
                                    } else {
                                        displayName = selectedTitle;

                                    }

                                    selectedPosition = groupCursor.getPosition();
                                }
                                summaryCursor.close();
                            }

                            notFound = false;
                        }
                    } while (groupCursor.moveToNext());

                    // The saved group has no row, for example when it has been deleted. The
                    // selection falls back to -1 at position 0.
                    if (notFound) {
                        selectedGroupId = -1;
                        Cursor memberListCursor = contactStore
                                .queryContacts(null);
                        listAdapter.changeCursor(applyCursor(memberListCursor));
                        selectedIsSystem = true;
                        displayName = getString(StringIds.groupAllContacts());
                        selectedTitle = displayName;
                        selectedPosition = 0;
                    }
                }
                groupCursor.moveToPosition(originalPos);
            }
        }

        // Rebinds the buttons so the highlight follows the restored selectedPosition.
        groupAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the object SpitzApplication holds at index 2, cast to CallServiceResolver. It
     * supplies call-id lists, call-record checks and subscriber updates here.
     */
    protected CallServiceResolver getGroupService() {
        return (CallServiceResolver) SpitzApplication.getServiceObject(2);
    }

    /**
     * One layout serves two kinds of rows, contacts and section headers. bindView switches which
     * parts of the layout are visible.
     */
    private class MemberListAdapter extends CursorAdapter {
        public MemberListAdapter(final Cursor cursor) {
            super(GroupListActivity.this, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LinearLayout root = new LinearLayout(context);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View vRoot = inflater
                    .inflate(CallLayouts.memberListItem(),
                            root, true);
            return vRoot;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            // Rows with id -1 are section headers
            if (id != -1) {
                TextView nm = (TextView) view.findViewById(CallControlIds.memberName());
                String nodeTxt = cursor.getString(cursor
                        .getColumnIndex("name"));
                // A null or empty name shows the unknownName string.
                if (nodeTxt == null || nodeTxt.length() == 0) {
                    nm.setText(StringIds.unknownName());
                } else {
                    nm.setText(nodeTxt);
                }
                nm = (TextView) view.findViewById(CallControlIds.memberSubText());
                // The sub text comes from ContactsHelper.getSubText for this contact id. When
                // empty, the view is made INVISIBLE rather than GONE, so the row keeps its layout
                // space.
                nodeTxt = contactStore.getSubText(id);
                if (nodeTxt == null || nodeTxt.length() == 0) {
                    nm.setVisibility(View.INVISIBLE);
                } else {
                    nm.setText(nodeTxt);
                    nm.setVisibility(View.VISIBLE);
                }
                ImageView iv = (ImageView) view.findViewById(CallControlIds.memberIcon());
                // The icon is shown when the service reports call records for this contact's data
                // rows.
                Cursor groupCursor = getContentResolver().query(ContactsHelper.DATA_URI, new String[]{ContactsHelper.COLUMN_DATA}, ContactsHelper.COLUMN_CONTACT_ID + "=?", new String[]{String.valueOf(id)}, null);
                if (getGroupService().hasCallRecords(context, groupCursor)) {
                    iv.setVisibility(View.VISIBLE);
                } else {
                    iv.setVisibility(View.INVISIBLE);
                }

                // A recycled view may last have been a header, so each branch sets the visibility
                // of header, body and icon explicitly.
                nm = (TextView) view.findViewById(CallControlIds.memberHeader());
                nm.setVisibility(View.GONE);

                LinearLayout ll = (LinearLayout) view.findViewById(CallControlIds.memberBody());
                ll.setVisibility(View.VISIBLE);

            } else {
                TextView nm = (TextView) view.findViewById(CallControlIds.memberHeader());
                String nodeTxt = cursor.getString(cursor
                        .getColumnIndex("name"));
                // Header text equal to "Number", "Other" or "Unknown" is replaced with a localized
                // string; any other header text is shown as given.
                if (nodeTxt.equals("Number")) {
                    nodeTxt = getString(StringIds.headerNumber());
                } else if (nodeTxt.equals("Other")) {
                    nodeTxt = getString(StringIds.headerOther());
                } else if (nodeTxt.equals("Unknown")) {
                    nodeTxt = getString(StringIds.unknownName());
                }
                nm.setText(nodeTxt);

                // A header takes the selected group's color from ContactGroups, falling back to
                // defaultColor. The color resource is used directly as its background.
                Cursor colorCursor = getContentResolver().query(
                        ContactGroups.CONTENT_URI,
                        null,
                        "group_id = " + selectedGroupId,
                        null,
                        null);
                if (colorCursor != null) {
                    if (colorCursor.moveToFirst()) {
                        int color = colorCursor.getInt(colorCursor.getColumnIndex("color"));
                        nm.setTextColor(ColorResources.getContrastColor(color, GroupListActivity.this));
                        nm.setBackgroundResource(ColorResources.getColorResId(color));
                    } else {
                        nm.setTextColor(ColorResources.getContrastColor(defaultColor, GroupListActivity.this));
                        nm.setBackgroundResource(ColorResources.getColorResId(defaultColor));
                    }
                    colorCursor.close();
                } else {
                    nm.setTextColor(ColorResources.getContrastColor(defaultColor, GroupListActivity.this));
                    nm.setBackgroundResource(ColorResources.getColorResId(defaultColor));
                }

                nm = (TextView) view.findViewById(CallControlIds.memberHeader());
                nm.setVisibility(View.VISIBLE);

                LinearLayout ll = (LinearLayout) view.findViewById(CallControlIds.memberBody());
                ll.setVisibility(View.GONE);

                ImageView iv = (ImageView) view.findViewById(CallControlIds.memberIcon());
                iv.setVisibility(View.GONE);
            }
        }

        /**
         * Header rows (_id -1) are disabled, so they cannot be clicked or selected. getItem
         * returns the adapter cursor moved to the position.
         */
        @Override
        public boolean isEnabled(int position) {
            Cursor cr = (Cursor) listAdapter.getItem(position);
            long id = cr.getLong(cr.getColumnIndex("_id"));
            if (id == -1) {
                return false;
            } else {
                return super.isEnabled(position);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");

        // The cache is rebuilt by the next instance's first refresh.
        buttonCounts.clear();

        // On a configuration change the loader is kept and redelivers this cursor to the new
        // instance, so it is closed only when the loader goes too.
        if (!isChangingConfigurations()) {
            CursorCloser.close(loadedCursor);
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume");
        // Notifies the service, with the label it returns for this activity, before
        // super.onResume.
        getGroupService().onSubscriberChanged(this, getGroupService().getObjectLabel(this));
        super.onResume();
    }

    /**
     * Saves the selection so loadSelectedGroup can restore it. commit writes synchronously on the
     * calling thread.
     */
    @Override
    protected void onPause() {
        Logger.debug(TAG, "onPause");

        super.onPause();

        final SharedPreferences sharedPrefs = getSharedPreferences("com0402", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong("last_selected_group", selectedGroupId);
        editor.commit();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, int givenPos, long id) {
        Logger.debug(TAG, "onListItemClick id:" + id);
        Uri contactsUri;
        // _id -1 is a header row: no contact is opened, and the list selection moves to the row
        // after it.
        if (id == -1) {
            contactsUri = null;
        } else {
            contactsUri = ContentUris.withAppendedId(ContactsHelper.CONTACTS_URI, id);
        }

        if (contactsUri == null) {
            parent.setSelection(givenPos + 1);
        } else {
            startActivity(new Intent(null, contactsUri, this, ContactItemActivity.class));
            // Whether this activity finishes after opening a contact depends on the Boolean held
            // at index 3.
            if ((Boolean) SpitzApplication.getServiceObject(3)) {
                finish();
            }
        }
    }

    /**
     * Working record for one title while buildGroupCursor merges groups. memberIds becomes the
     * row's more_id and stays null for a group that absorbed no other. groupId, title, count,
     * system flag and color are set from the cursor before use; displayName only in the output
     * loops.
     */
    static class GroupEntry {
        long groupId = -3;
        String memberIds = null;
        long memberCount = -1;
        String title = null;
        String displayName = null;
        boolean isSystem = false;
        int color = -1;
    }

    /**
     * The ids 1 to 6 in insertion order are the values that onPrepareOptionsMenu and
     * onOptionsItemSelected switch on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.debug(TAG, "onCreateOptionsMenu");
        MenuItem callItem = menu.add(0, 1, 0, getString(StringIds.menuAddUnRegGroup()));
        callItem.setIcon(CallDrawables.iconAddUnRegGroup());

        MenuItem editItem = menu.add(0, 2, 0, getString(StringIds.menuAddGroup()));
        editItem.setIcon(CallDrawables.iconAddGroup());

        MenuItem property = menu.add(0, 3, 0, getString(StringIds.menuEditGroup()));
        property.setIcon(CallDrawables.iconEditGroup());

        MenuItem deleteItem = menu.add(0, 4, 0, getString(StringIds.menuDeleteGroup()));
        deleteItem.setIcon(CallDrawables.iconDeleteGroup());

        MenuItem color = menu.add(0, 5, 0, getString(StringIds.menuGroupColor()));
        color.setIcon(CallDrawables.iconGroupColor());

        MenuItem addContact = menu.add(0, 6, 0, getString(StringIds.menuAddContact()));
        addContact.setIcon(android.R.drawable.ic_menu_add);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Item 1 appears only for the -2 selection with a positive memberCount.
        if ((selectedGroupId != -2) || (memberCount <= 0)) {
            setMenuItemVisible(menu, 1, false);
        } else {
            setMenuItemVisible(menu, 1, true);
        }

        // Delete is offered only for non-system groups; every pseudo selection sets
        // selectedIsSystem true.
        if (selectedIsSystem) {
            setMenuItemVisible(menu, 4, false);
        } else {
            setMenuItemVisible(menu, 4, true);
        }

        // Edit is hidden for the three pseudo rows.
        if ((selectedGroupId == -1)
                || (selectedGroupId == -2)
                || (selectedGroupId == -3)) {
            setMenuItemVisible(menu, 3, false);
        } else {
            setMenuItemVisible(menu, 3, true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.debug(TAG, "onOptionsItemSelected");
        Cursor cr = null;
        int originalPos = 0;

        // Returns false before the first load has given the buttons a cursor.
        if (groupAdapter.getCursor() == null) return false;

        switch (item.getItemId()) {
            // Item 1: device accounts of the configured type only gate this step, and an empty
            // list stops it. It then collects the distinct account names of raw contacts of that
            // type whose contact id has no membership row. One name opens AddUnRegGroupActivity
            // directly; several show a chooser.
            case 1: {
                ArrayList<String> accounts = new ArrayList<String>();
                AccountManager am = AccountManager.get(this);
                Account[] allAccounts = am.getAccounts();
                if (allAccounts.length > 0) {
                    for (Account a : allAccounts) {
                        if (a.type.equals(getString(StringIds.accountType()))) {
                            accounts.add(a.name);
                        }
                    }
                    if (accounts.size() == 0) break;

                    ArrayList<String> groupAccounts = new ArrayList<String>();
                    Cursor groupMemberCursor = getContentResolver().query(
                            Data.CONTENT_URI,
                            new String[]{GroupMembership.CONTACT_ID},
                            GroupMembership.MIMETYPE + "=?",
                            new String[]{GroupMembership.CONTENT_ITEM_TYPE},
                            ContactsHelper.joinOrder(GroupMembership.CONTACT_ID));


                    if (groupMemberCursor != null) {
                        if (groupMemberCursor.moveToFirst()) {
                            cr = getContentResolver().query(
                                    RawContacts.CONTENT_URI,
                                    new String[]{RawContacts.ACCOUNT_NAME, RawContacts.CONTACT_ID},
                                    RawContacts.ACCOUNT_TYPE + " = '" + getString(StringIds.accountType()) + "'",
                                    null,
                                    ContactsHelper.joinOrder(RawContacts.CONTACT_ID));
                            if (cr != null) {
                                CursorJoiner joiner = new CursorJoiner(
                                        groupMemberCursor,
                                        new String[]{GroupMembership.CONTACT_ID},
                                        cr,
                                        new String[]{RawContacts.CONTACT_ID});

                                // RIGHT rows are raw contacts whose contact id has no membership
                                // row.
                                for (CursorJoiner.Result side : joiner) {
                                    try {
                                        if (side == CursorJoiner.Result.RIGHT) {
                                            String title = cr
                                                    .getString(cr
                                                            .getColumnIndex(RawContacts.ACCOUNT_NAME));
                                            // Collect each account name only once
                                            if (groupAccounts.size() == 0) {
                                                groupAccounts.add(title);
                                            } else {
                                                // chkCount counts stored names that differ from
                                                // title, and the name is added only when all differ.
                                                // Example: with [a, b] stored, title b gives 1 of 2
                                                // and is skipped; title c gives 2 of 2 and is added.
                                                int chkCount = 0;
                                                for (int index = 0; index < groupAccounts.size(); ++index) {
                                                    if (!title.equals(groupAccounts.get(index))) {
                                                        ++chkCount;
                                                    }
                                                }
                                                if (chkCount == groupAccounts.size()) {
                                                    groupAccounts.add(title);
                                                }
                                            }
                                        }
                                    } catch (Exception ignore) {
                                        // ignore exceptions from
                                        // cursor
                                    }
                                }
                                cr.close();
                            }
                        }
                        groupMemberCursor.close();
                    }
                    // Zero names only logs. One name skips the chooser.
                    if (groupAccounts.size() == 0) {
                        Logger.debug(TAG, "no account");
                    } else if (groupAccounts.size() == 1) {
                        Intent intent = new Intent(this, AddUnRegGroupActivity.class);
                        intent.putExtra("account_name", groupAccounts.get(0));
                        startActivity(intent);
                        Logger.debug(TAG, "only account");
                    } else {
                        String[] choiceAccounts = new String[groupAccounts.size()];
                        for (int index = 0; index < groupAccounts.size(); ++index) {
                            choiceAccounts[index] = groupAccounts.get(index);
                        }

                        final String[] finalAccounts = choiceAccounts;
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(StringIds.selectAccountTitle());
                        builder.setItems(choiceAccounts, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(GroupListActivity.this, AddUnRegGroupActivity.class);
                                intent.putExtra("account_name", finalAccounts[which]);
                                startActivity(intent);
                            }
                        });
                        builder.show();
                    }
                }
                break;
            }
            // Item 2: lists device accounts of the configured type. None does nothing, one opens
            // AddGroupActivity directly, and several show a chooser whose index picks the name.
            case 2: {
                ArrayList<String> accounts = new ArrayList<String>();
                AccountManager am = AccountManager.get(this);
                Account[] allAccounts = am.getAccounts();
                if (allAccounts.length > 0) {
                    for (Account a : allAccounts) {
                        if (a.type.equals(getString(StringIds.accountType()))) {
                            accounts.add(a.name);
                        }
                    }
                    if (accounts.size() == 0) break;
                    if (accounts.size() == 1) {
                        Intent intent = new Intent(this, AddGroupActivity.class);
                        intent.putExtra("account_name", accounts.get(0));
                        startActivity(intent);
                    } else {
                        String[] choiceAccounts = new String[accounts.size()];
                        for (int index = 0; index < accounts.size(); ++index) {
                            choiceAccounts[index] = accounts.get(index);
                        }

                        final String[] finalAccounts = choiceAccounts;
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(StringIds.selectAccountTitle());
                        builder.setItems(choiceAccounts, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(GroupListActivity.this, AddGroupActivity.class);
                                intent.putExtra("account_name", finalAccounts[which]);
                                startActivity(intent);
                            }
                        });
                        builder.show();
                    }
                }
                break;
            }
            // Passes the title, system flag and display label, not an id, so EditGroupActivity
            // receives the group by title.
            case 3: {
                if ((selectedGroupId != -1)
                        && (selectedGroupId != -2)) {
                    Intent intent = new Intent(
                            this,
                            EditGroupActivity.class);
                    intent.putExtra("group_title", selectedTitle);
                    intent.putExtra("group_system",
                            selectedIsSystem);
                    intent.putExtra("group_display",
                            displayName);
                    startActivity(intent);
                }
                break;
            }
            // Item 4 confirms before deleting. The delete removes every platform group with the
            // selected title, the same grouping that buildGroupCursor merged into one button. The
            // selection then becomes -1 with its strings.
            case 4: {
                if (selectedIsSystem == false) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(StringIds.deleteGroupTitle());
                    builder.setMessage(MessageFormat.format(
                            getString(StringIds.deleteGroupMessage()),
                            displayName));
                    builder.setPositiveButton(StringIds.buttonOk(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    getContentResolver().delete(
                                            ContactsContract.Groups.CONTENT_URI,
                                            ContactsContract.Groups.TITLE
                                                    + "=?",
                                            new String[]{selectedTitle});
                                    selectedGroupId = -1;
                                    listAdapter.changeCursor(applyCursor(contactStore.queryContacts(null)));

                                    selectedIsSystem = true;
                                    selectedTitle = getString(StringIds.groupAllContacts());
                                    displayName = selectedTitle;
                                }
                            });
                    builder.setNegativeButton(StringIds.buttonCancel(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                }
                            });
                    DialogHelper.showDialog(this, builder.show());
                }
                break;
            }
            // Item 6 opens the contact insert screen through AppUtils and returns without calling
            // super.
            case 6: {
                AppUtils.startActivitySafely(this,
                        new Intent(Intent.ACTION_INSERT, ContactsHelper.CONTACTS_URI)
                );
                return true;
            }
            // Item 5 counts contact rows in the member list, skips header rows (_id -1), and
            // restores the cursor position. Example: two headers and five contacts give a
            // group_count of 5.
            case 5: {
                Intent intent = new Intent(this, GroupButtonColorActivity.class);
                int contactCount = 0;
                cr = listAdapter.getCursor();
                if (cr != null) {
                    originalPos = cr.getPosition();
                    if (cr.moveToFirst()) {
                        do {
                            if (cr.getLong(cr.getColumnIndex(Groups._ID)) != -1) {
                                ++contactCount;
                            }
                        } while (cr.moveToNext());
                    }
                    cr.moveToPosition(originalPos);
                }

                intent.putExtra("group_id", selectedGroupId);
                intent.putExtra("group_display", displayName);
                intent.putExtra("group_count", contactCount);
                startActivity(intent);
                break;
            }
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
