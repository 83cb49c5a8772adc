/*
 * Shows a column of contact-group buttons beside the contacts of the selected group, with a search
 * filter and an options menu for group actions. A loader fetches non-deleted groups, and
 * buildGroupCursor turns them into a MatrixCursor. That cursor begins with pseudo-group -1,
 * optionally -3, then system and user groups with same-title groups merged, and ends with -2. The
 * selection lives in static fields, is saved to shared preferences in onPause and is read back
 * before the loader starts. resetListAdapter and the button click handlers requery contacts for
 * that selection, while ContactCountTask computes member counts that are cached in contactCounts
 * until the next load.
 */
package app.dialer.keypad;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BlendMode;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.client.AddGroupActivity;
import com.altaria.android.ims.call.client.AddUnRegGroupActivity;
import com.altaria.android.ims.call.client.ContactItemActivity;
import com.altaria.android.ims.call.client.EditGroupActivity;
import com.altaria.android.ims.call.client.GroupButtonColorActivity;
import com.altaria.android.ims.call.provider.AppDataContract;

import app.agc.ColorResources;
import app.agc.ContactsHelper;
import android.database.CursorJoiner;
import app.agc.DialogHelper;
import app.agc.SimpleCursorLoader;
import app.call.dialog.CommonContactFragment;
import app.call.dialog.ImsActions;
import app.call.resolver.CallServiceResolver;
import app.connectivity.WhiteLabelUtils;

import util.AppUtils;
import util.CommonDialogFragment;
import util.ConcurrentUtils;
import util.CursorCloser;
import util.Logger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own item-click listener for the contact list, loader callback for the group query,
 * dialog factory for CommonDialogFragment and menu provider. Every one of those entry points reads
 * or writes the same static selection fields, so they must stay consistent with one another.
 */
public class GroupListFragment extends Fragment
        implements ImsActions, AdapterView.OnItemClickListener,
        CommonDialogFragment.CommonDialogFragmentListener,
        LoaderManager.LoaderCallbacks, MenuProvider {

    private static final String TAG = "GroupListFragment";

    /**
     * Schema of the MatrixCursor built by buildGroupCursor. Every addRow array there lists values
     * in exactly this order, so adding or reordering a column means changing all six addRow calls.
     * "display" is the button label, "count" is the summed summary count, "more_id" is a
     * comma-separated id list for merged groups (null otherwise), and "button_color" is a colour
     * index.
     */
    public static final String[] GROUP_COLUMNS = {  ContactsContract.Groups._ID,
                                                    ContactsContract.Groups.TITLE,
                                                    "display",
                                                    "count",
                                                    "more_id",
                                                    ContactsContract.Groups.SYSTEM_ID,
                                                    "button_color" };

    /**
     * Projection for contact queries. Within this class it is used only by ContactCountTask, for
     * the fallback count of group -2 when no group-membership rows exist.
     */
    public static final String[] CONTACT_COLUMNS = new String[] {
        ContactsHelper.ID,
        ContactsHelper.DISPLAY_NAME,
        ContactsHelper.SORT_KEY,
        ContactsHelper.LOOKUP_KEY,
        ContactsContract.Contacts.PHOTO_URI
    };

    /**
     * Selection state is static, so it outlives a single fragment instance and is shared by every
     * instance. selectedPosition is a row index into the group cursor and must match the row order
     * that buildGroupCursor produces. selectedGroupId is overwritten from preferences in
     * loadLastSelectedGroup.
     */
    private static String selectedTitle = "";
    private static String selectedDisplayName = "";
    private static long selectedGroupId = -1;
    private static int selectedPosition = -1;
    private static boolean selectedIsSystem = true;

    private GroupListAdapter groupAdapter;
    private ContactListAdapter contactAdapter;
    private Cursor groupCursor;
    private ContactsHelper contacts;
    /**
     * Ids of contacts with no group membership, rebuilt by resetListAdapter and the -2 click
     * handler. ContactCountTask also appends to whatever list is current.
     */
    private ArrayList<Long> memberIds;
    private Context context;
    protected String searchQuery = null;
    /**
     * Colour index written into any ContactGroups row that is missing. The same literal 8 also
     * appears below as the fallback when a colour row cannot be read.
     */
    private final int defaultColorIndex = 8;

    /**
     * Size of the contact list for group -2. It stays -1 until that group is counted or selected,
     * and onPrepareMenu shows item 1 only while it is positive.
     */
    private int groupMemberCount = -1;
    /**
     * Per-group member counts keyed by group id. Entries are written only from the Runnable that
     * ContactCountTask posts to the view. The map is cleared in onLoadFinished and onDestroyView,
     * so buttons recount after every group reload.
     */
    private final HashMap<Long, Integer> contactCounts = new HashMap<>();


    /**
     * Builds the spinner dialog that createDialog returns for dialog id 1. onViewCreated shows it
     * and onLoadFinished dismisses it once the group list has loaded.
     */
    private Dialog createProgressDialog() {
        ProgressDialog dialog = new NonTouchProgressDialog( getActivity() );
        dialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
        dialog.setMessage( getString( R.string.com0402_progress ) );
        return dialog;
    }


    /**
     * Scratch record for one group while buildGroupCursor merges groups that share a title.
     * memberIds stays null until a second group with the same title and system flag is folded in.
     * From then on it holds "firstId,otherId,..." and count holds the sum of their summary counts.
     */
    static class GroupEntry {

        long id = -3;
        String memberIds = null;
        long count = -1;
        String title = null;
        String displayName = null;
        boolean isSystem = false;
        int colorIndex = -1;

    }


    /**
     * Progress dialog that swallows input. Returning true from dispatchTouchEvent consumes every
     * touch before the dialog's views see it, so taps neither reach the content nor dismiss the
     * dialog.
     */
    private class NonTouchProgressDialog extends ProgressDialog {

        public NonTouchProgressDialog(Context context) {
            super( context );
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return true;
        }

    }


    /**
     * Counts the members of one group button and writes "title\n(count)" back onto it. The task
     * captures the text the button showed when it was submitted. If the list has since recycled
     * that button for another row, the text no longer matches and the result is dropped.
     */
    private class ContactCountTask implements ConcurrentUtils.Action {

        TextView countView;
        String title;
        CharSequence expectedText;
        long groupId;
        String moreId;

        private ContactCountTask(TextView countView, String title, CharSequence expectedText, long groupId, String moreId) {
            this.countView = countView;
            this.title = title;
            this.expectedText = expectedText;
            this.groupId = groupId;
            this.moreId = moreId;
        }


        /**
         * Chooses a counting strategy from groupId: -1 counts all contacts, -2 counts contacts
         * that have no group membership, and -3 counts ids returned by the call service. Any other
         * id counts membership rows for the group, or for its merged id list. A query failure is
         * logged and leaves the count at 0.
         */
        @Override
        public void perform()
        {
            Cursor ct = null, wk = null;
            int count = 0;

            if (groupId == -1) {
                try {
                    // Every row of the contacts table counts, so the size of an unfiltered query
                    // is the result.
                    wk = getActivity().getContentResolver().query(ContactsHelper.CONTACTS_URI, null, null, null, null);
                    if (wk != null) {
                        count = wk.getCount();
                        wk.close();
                    }
                } catch (Exception e) {
                    Logger.warn(TAG, "getContactCountTask:Exception ALLCONTACT_ID " + e);
                }
            } else if (groupId == -2) {
                try {
                    // Fetches the contact id of every group-membership data row. The rows are
                    // ordered with ContactsHelper.joinOrder because CursorJoiner needs both of its
                    // cursors sorted the same way on the join key.
                    wk = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID},
                        ContactsContract.Data.MIMETYPE + "=?",
                        new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE},
                        ContactsHelper.joinOrder(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID));

                } catch (Exception e) {
                    Logger.warn(TAG, "getContactCountTask:Exception UNREGISTERED_ID " + e);
                }
                if (wk != null) {
                    if (wk.moveToFirst()) {
                        try {
                            ct = getActivity().getContentResolver().query(ContactsHelper.CONTACTS_URI,
                                new String[]{ContactsHelper.ID}, null, null, ContactsHelper.joinOrder(ContactsHelper.ID));

                        } catch (Exception e) {
                            Logger.warn(TAG, "getContactCountTask:Exception UNREGISTERED_ID " + e);
                        }
                        if (ct != null) {
                            // Contacts that appear only on the RIGHT side have no membership row.
                            // For example, membership ids [2,5] against contact ids [1,2,3,5]
                            // yield RIGHT for 1 and 3, giving a count of 2.
                            for (final CursorJoiner.Result side :
                                    new CursorJoiner(wk, new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID},
                                    ct, new String[]{ContactsHelper.ID})) {
                                try {
                                    if (side == CursorJoiner.Result.RIGHT) {
                                        long id = ct.getLong(ct.getColumnIndex(ContactsHelper.ID));
                                        memberIds.add(id);
                                    }
                                } catch (Exception e) {
                                }
                            }
                            ct.close();
                        }
                        // Also stored in the shared field so that onPrepareMenu can decide whether
                        // the add-to-unregistered item is shown.
                        groupMemberCount = memberIds.size();
                    } else {
                        try {
                            // When no membership rows exist at all, every contact is treated as
                            // unregistered, so the count is the total number of contacts.
                            Cursor c = getActivity().getContentResolver().query(ContactsHelper.CONTACTS_URI,
                                CONTACT_COLUMNS, null, null, ContactsHelper.SORT_ORDER);
                            groupMemberCount = c.getCount();
                            c.close();
                        } catch (Exception e) {
                            Logger.warn(TAG, "getContactCountTask:Exception UNREGISTERED_ID " + e);
                        }
                    }
                    count = groupMemberCount;
                    wk.close();
                }
            } else if (groupId == -3) {
                try {
                    // Phone-number rows, sorted by contact id, are handed to the call service. The
                    // count is however many ids it returns.
                    wk = getActivity().getContentResolver().query( ContactsHelper.NUMBERS_URI, null, null, null,
                        ContactsHelper.CONTACT_ID + " ASC");
                    ArrayList<Long> callIds = getGroupService().getCallIdsFromCursor(getActivity(), wk);
                    count = callIds.size();
                } catch (Exception e) {
                    Logger.warn(TAG, "getContactCountTask:Exception FREECALL_ID " + e);
                }
            } else {
                // count the members of the group and of the groups merged into it
                String orgId = "";
                // A merged row passes its comma-separated id list in moreId, and a plain group
                // passes only its own id.
                if (moreId == null) {
                    orgId = String.valueOf(groupId);
                } else {
                    orgId = moreId;
                }
                // Builds an OR clause over the group row ids. For example, moreId "5,9" becomes
                // "(data1=5 OR data1=9) AND mimetype=?", with the group-membership mime type bound
                // as the argument.
                StringBuilder sb = new StringBuilder();
                String[] vals = orgId.split( "," );
                for ( int i = 0; i < vals.length; i++ ) {
                    sb.append( ContactsContract.CommonDataKinds.GroupMembership.DATA1 + "=" + vals[ i ] );
                    if ( i != vals.length - 1 ) {
                        sb.append( " OR " );
                    }
                }
                try {
                    wk = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID},
                        "(" + sb.toString() + ") AND " + ContactsContract.Data.MIMETYPE + "=?",
                        new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE},
                        ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID + " ASC");

                } catch (Exception e) {
                    Logger.warn(TAG, "getContactCountTask:Exception ORIGINAL_GROUP" + e);
                }
                if (wk != null) {
                    if (wk.moveToFirst()) {
                        ArrayList<Long> contactIdList = new ArrayList<Long>();
                        do {
                            contactIdList.add(wk.getLong(wk.getColumnIndex(ContactsHelper.CONTACT_ID)));
                        } while (wk.moveToNext());
                        // The count is the number of matching membership rows returned by the
                        // query.
                        count = contactIdList.size();
                    }
                    wk.close();
                }
            }
            // Stops before touching the view once the fragment is no longer visible, because
            // getView would then have nothing to post to.
            if (!isVisible()) {
                return;
            }
            final int finalCount = count;
            View view = getView();
            // View.post runs the Runnable on the UI thread, so both the cache write and the
            // setText happen on the thread that owns the button.
            view.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Compares against the placeholder text captured in bindView, for example
                        // "Friends\n()". Only if the button still shows that text is it updated to
                        // "Friends\n(6)" and the count cached.
                        if (expectedText.equals(countView.getText())) {
                            contactCounts.put(groupId, finalCount);
                            StringBuilder sb = new StringBuilder();
                            sb.append( title );
                            sb.append( "\n" );
                            sb.append( "(" + finalCount + ")" );
                            countView.setText( sb );
                        }
                    }
                }
            );
        }
    }


    /**
     * Produces the group list rows in a fixed order that other code depends on. The order is -1 at
     * position 0, -3 at position 1 when enabled, system groups with a nonzero count, then all user
     * groups, and -2 last. resetListAdapter and the click handlers hard-code positions 0, 1 and
     * count-1 for the pseudo-groups.
     */
    private Cursor buildGroupCursor() {
        MatrixCursor result = new MatrixCursor(GROUP_COLUMNS);
        Cursor colorCursor = null;
        ContentValues mValues = new ContentValues( 2 );

        // Each colour lookup in this method follows the same pattern. If no row exists for the id,
        // a row with defaultColorIndex is inserted so that later lookups in bindView and the
        // section headers find one. The local fallback value 8 is then used for this pass.
        colorCursor = context.getContentResolver().query(AppDataContract.ContactGroups.CONTENT_URI, null,
                "group_id = -1", null, null);
        int allContactColor = 8;
        if ( colorCursor != null ) {
            if ( colorCursor.moveToFirst() ) {
                allContactColor = colorCursor.getInt( colorCursor.getColumnIndex( "color" ) );
            } else {
                mValues.clear();
                mValues.put("group_id", -1);
                mValues.put("color", defaultColorIndex);
                getActivity().getContentResolver().insert(AppDataContract.ContactGroups.CONTENT_URI, mValues);
            }
            colorCursor.close();
        } else {
            mValues.clear();
            mValues.put("group_id", -1);
            mValues.put("color", defaultColorIndex);
            getActivity().getContentResolver().insert(AppDataContract.ContactGroups.CONTENT_URI, mValues);
        }
        result.addRow(new Object[]{
            -1,                                                   // _id
            getString(ImsTypeHolder.StringIds.allContactsTitle()),   // title
            getString(ImsTypeHolder.StringIds.allContactsTitle()),   // display
            null,                                                 // count
            null,                                                 // more_id
            true,                                                 // system_id
            allContactColor                                       // button_color
        });
        // The -3 row is added only when WhiteLabelUtils does not report the free-call group as
        // disabled. When it is absent, every later row moves up by one position.
        if (!WhiteLabelUtils.isFreeCallGroupDisabled(context)) {
            colorCursor = getActivity().getContentResolver().query(AppDataContract.ContactGroups.CONTENT_URI, null,
                    "group_id = -3", null, null );
            int freeCallColor = 8;
            if ( colorCursor != null ) {
                if ( colorCursor.moveToFirst() ) {
                    freeCallColor = colorCursor.getInt( colorCursor.getColumnIndex( "color" ) );
                } else {
                    mValues.clear();
                    mValues.put("group_id", -3 );
                    mValues.put("color", defaultColorIndex );
                    getActivity().getContentResolver().insert(AppDataContract.ContactGroups.CONTENT_URI, mValues);
                }
                colorCursor.close();
            } else {
                mValues.clear();
                mValues.put("group_id", -3 );
                mValues.put("color", defaultColorIndex );
                getActivity().getContentResolver().insert(AppDataContract.ContactGroups.CONTENT_URI, mValues);
            }
            result.addRow(new Object[]{
                -3,
                getString(ImsTypeHolder.StringIds.freeCallTitle()),
                getString(ImsTypeHolder.StringIds.freeCallTitle()),
                null,
                null,
                true,
                freeCallColor
            });
        }
        // groupCursor is the cursor most recently delivered by the loader. When it is null or
        // empty, only the pseudo-group rows are produced.
        if (groupCursor != null && groupCursor.moveToFirst()) {
            ArrayList <GroupEntry> glist = new ArrayList<GroupEntry>();

            do {
                GroupEntry group = new GroupEntry();
                group.id = groupCursor.getLong( groupCursor.getColumnIndex( ContactsContract.Groups._ID ) );
                group.title = groupCursor.getString( groupCursor.getColumnIndex( ContactsContract.Groups.TITLE) );
                group.count = groupCursor.getLong( groupCursor.getColumnIndex( ContactsContract.Groups.SUMMARY_COUNT) );
                if (group.title != null) {
                    // A group counts as a system group when its SYSTEM_ID is non-null, or when its
                    // title equals the starred-group title string.
                    group.isSystem = !(groupCursor.isNull( groupCursor.getColumnIndex( ContactsContract.Groups.SYSTEM_ID ) ));
                    group.isSystem = group.isSystem | (group.title.equals(getString(ImsTypeHolder.StringIds.starredGroupTitle())));

                    // get GroupMembers when title is same.
                    boolean flg = true;
                    // Folds this group into an earlier entry that has the same title and system
                    // flag. For example, system groups 3 and 7 both titled "Friends", with counts
                    // 2 and 4, become one entry with id 3, memberIds "3,7" and count 6. Group 7
                    // gets no entry of its own.
                    for (int i = 0; i < glist.size(); i++) {
                        GroupEntry  groupEntry = glist.get(i);

                        if (groupEntry.isSystem == group.isSystem && groupEntry.title.equals(group.title)) {
                            if (groupEntry.memberIds == null) {
                                groupEntry.memberIds = groupEntry.id + "," + group.id;
                            } else {
                                groupEntry.memberIds = groupEntry.memberIds + "," + group.id;
                            }
                            groupEntry.count += group.count;
                            flg = false;
                        }
                    }
                    // Only groups that were not merged get a colour, so a merged row takes the
                    // colour stored under its first id.
                    if (flg) {
                        colorCursor = getActivity().getContentResolver().query(AppDataContract.ContactGroups.CONTENT_URI, null,
                                        "group_id = " + group.id, null, null);
                        if ( colorCursor != null ) {
                            if ( colorCursor.moveToFirst() ) {
                                group.colorIndex = colorCursor.getInt( colorCursor.getColumnIndex( "color" ) );
                            } else {
                                mValues.clear();
                                mValues.put("group_id", group.id );
                                mValues.put("color", defaultColorIndex );
                                getActivity().getContentResolver().insert(AppDataContract.ContactGroups.CONTENT_URI, mValues);
                                group.colorIndex = defaultColorIndex;
                            }
                            colorCursor.close();
                        } else {
                            mValues.clear();
                            mValues.put("group_id", group.id );
                            mValues.put("color", defaultColorIndex );
                            getActivity().getContentResolver().insert(AppDataContract.ContactGroups.CONTENT_URI, mValues);
                            group.colorIndex = defaultColorIndex;
                        }
                        glist.add( group );
                    }
                }
            } while (groupCursor.moveToNext());

            // System groups are emitted first, and those with a total count of 0 are skipped.
            // Known titles are swapped for their display strings, and any other title is shown as
            // it is.
            for (int i = 0; i < glist.size(); i++) {
                GroupEntry groupEntry = glist.get(i);
                if (groupEntry.isSystem) {
                    // Don't disp empty group.
                    if (groupEntry.count != 0) {
                        if (groupEntry.title.equals(getString(ImsTypeHolder.StringIds.myContactsGroupTitle()))) {
                            groupEntry.displayName = getString(ImsTypeHolder.StringIds.myContactsGroupDisplay());
                        } else if (groupEntry.title.equals(getString(ImsTypeHolder.StringIds.friendsGroupTitle()))) {
                            groupEntry.displayName = getString(ImsTypeHolder.StringIds.friendsGroupDisplay());
                        } else if (groupEntry.title.equals(getString(ImsTypeHolder.StringIds.familyGroupTitle()))) {
                            groupEntry.displayName = getString(ImsTypeHolder.StringIds.familyGroupDisplay());
                        } else if (groupEntry.title.equals(getString(ImsTypeHolder.StringIds.coworkersGroupTitle()))) {
                            groupEntry.displayName = getString(ImsTypeHolder.StringIds.coworkersGroupDisplay());
                        } else if (groupEntry.title.equals(getString(ImsTypeHolder.StringIds.starredGroupTitle()))) {
                            groupEntry.displayName = getString(ImsTypeHolder.StringIds.starredGroupDisplay());
                        } else {
                            groupEntry.displayName = groupEntry.title;
                        }
                        result.addRow(new Object[] {
                            groupEntry.id,
                            groupEntry.title,
                            groupEntry.displayName,
                            groupEntry.count,
                            groupEntry.memberIds,
                            groupEntry.isSystem,
                            groupEntry.colorIndex
                        });
                    }
                }
            }

            // User groups follow the system groups and are always listed, even when empty. Their
            // label is always the raw title.
            for (int i = 0; i < glist.size(); i++) {
                GroupEntry groupEntry = glist.get(i);
                if (!groupEntry.isSystem) {
                    groupEntry.displayName = groupEntry.title;
                    result.addRow(new Object[] {
                        groupEntry.id,
                        groupEntry.title,
                        groupEntry.displayName,
                        groupEntry.count,
                        groupEntry.memberIds,
                        groupEntry.isSystem,
                        groupEntry.colorIndex
                    });
                }
            }
        }
        // The -2 row is appended last, which is why selecting it sets selectedPosition to the
        // cursor count minus one.
        colorCursor = getActivity().getContentResolver().query(
                AppDataContract.ContactGroups.CONTENT_URI,null,
                "group_id = -2", null, null);
        int unregisteredColor = 8;
        if ( colorCursor != null ) {
            if ( colorCursor.moveToFirst() ) {
                unregisteredColor = colorCursor.getInt( colorCursor.getColumnIndex( "color" ) );
            } else {
                mValues.clear();
                mValues.put("group_id", -2);
                mValues.put("color", defaultColorIndex);
                getActivity().getContentResolver().insert(AppDataContract.ContactGroups.CONTENT_URI, mValues);
            }
            colorCursor.close();
        } else {
            mValues.clear();
            mValues.put("group_id", -2);
            mValues.put("color", defaultColorIndex);
            getActivity().getContentResolver().insert(AppDataContract.ContactGroups.CONTENT_URI, mValues);
        }
        result.addRow(new Object[]{
            -2,                                                      // _id
            getString(ImsTypeHolder.StringIds.unregisteredTitle()),     // title
            getString(ImsTypeHolder.StringIds.unregisteredTitle()),     // display
            null,                                                    // count
            null,                                                    // more_id
            true,                                                    // system_id
            unregisteredColor                                        // button_color
        });
        return result;
    }


    /**
     * Null-safe, so the visibility of a menu item that was never added is simply left alone.
     */
    private void setMenuItemVisible(Menu MenuParam, int MenuItemId, boolean VisibleFlg) {
        MenuItem item = MenuParam.findItem(MenuItemId);
        if (item != null) {
            item.setVisible(VisibleFlg);
        }
    }


    /**
     * Casts the object that getServiceObject(2) returns to CallServiceResolver. It supplies
     * call-id extraction for group -3 and the call-record check for contact icons.
     */
    protected CallServiceResolver getGroupService() {
        return (CallServiceResolver) SpitzApplication.getServiceObject(2);
    }


    // AdapterView.OnItemClickListener
    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        Logger.debug( TAG, "onListItemClick id:" + id );

        // Rows with id -1 are section headers inserted by ContactsHelper.withSections. They have
        // no contact URI, so a click on one moves the selection forward instead of opening
        // anything.
        Uri uri = (id == -1) ? null : ContentUris.withAppendedId( ContactsHelper.CONTACTS_URI, id );
        if ( uri == null ) {
            // Section header row: move the selection to the next row.
            parent.setSelection( position + 1 );
        } else {
            Intent viewContactIntent = new Intent( null, uri, getActivity(), ContactItemActivity.class );
            startActivity( viewContactIntent );
            // getServiceObject(3) is cast to a boolean. When it is true, the host activity is
            // finished after the contact screen has been started.
            boolean isbootstrap = (boolean) SpitzApplication.getServiceObject( 3 );
            if ( isbootstrap == true ) {
                getActivity().finish();
            }
        }
    }


    // LoaderManager.LoaderCallbacks
    @NonNull
    @Override
    public Loader onCreateLoader(int id, @Nullable Bundle args) {
        Logger.verbose(TAG, "onCreateLoader");
        return new SimpleCursorLoader(getActivity()) {
                @Override
                public Cursor loadInBackground() {
                    Logger.verbose(TAG, "loadInBackground");
                    return GroupListFragment.this.getActivity().getContentResolver().query(
                            ContactsContract.Groups.CONTENT_SUMMARY_URI,
                            null,
                            ContactsContract.Groups.DELETED + " = 0",
                            null,
                            null);
                }
            };
    }


    @Override
    public void onLoadFinished(@NonNull Loader loader, Object o) {
        Logger.verbose(TAG, "onLoadFinished");

        // Closes the previous group cursor unless the loader delivered that same object again, so
        // a re-delivered cursor stays open.
        if (o == null || !o.equals(groupCursor)) {
            CursorCloser.close(groupCursor);
        }

        groupCursor = (Cursor) o;
        // Clearing the cache before resetListAdapter makes every button show "()" and start a
        // fresh ContactCountTask for the new data.
        contactCounts.clear();
        resetListAdapter();

        // Dismisses the progress dialog (id 1) that onViewCreated showed before the first load.
        CommonDialogFragment.dismissByFragment(this, 1);

        // Shows the activity's SearchView and puts the saved query back into its text field once
        // the group data is ready.
        final SearchView searchView = getActivity().findViewById(ImsTypeHolder.CallControlIds.searchView());
        if (searchView != null) {
            searchView.setVisibility(View.VISIBLE);
            EditText queryInput = searchView.findViewById(R.id.search_src_text);
            if (queryInput != null) {
                queryInput.setText(searchQuery);
            }
        }
    }


    @Override
    public void onLoaderReset(@NonNull Loader loader) {
        Logger.verbose(TAG, "onLoaderReset");
    }

    /**
     * Rebuilds the group cursor and then reloads the contact list for selectedGroupId, recomputing
     * the title, display name, system flag and highlighted position. It runs after every load and
     * on every search-text change. changeCursor closes the cursor it replaces, so earlier cursors
     * are released here.
     */
    private void resetListAdapter() {
        Logger.debug( TAG, "resetListAdapter" );

        Cursor c;
        groupAdapter.changeCursor(buildGroupCursor());

        if ( selectedGroupId == -1 ) {
            // if "All Contacts" was selected.
            c = contacts.queryContacts( null, searchQuery );
            contactAdapter.changeCursor( updateListVisibility( c ) );
            selectedIsSystem = true;
            selectedDisplayName = selectedTitle = getString(ImsTypeHolder.StringIds.allContactsTitle());
            selectedPosition = 0;
        } else if ( selectedGroupId == -2 ) {
            // Uses the same membership-versus-contacts join as ContactCountTask. Contacts found
            // only on the RIGHT side are the unregistered ones.
            c = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID},
                ContactsContract.Data.MIMETYPE + "=?",
                new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE},
                ContactsHelper.joinOrder(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID) );
            memberIds = new ArrayList<>();
            Cursor ctc;

            if ( c != null ) {
                if ( c.moveToFirst() ) {
                    Cursor ct = getActivity().getContentResolver().query(ContactsHelper.CONTACTS_URI,
                            new String[]{ ContactsHelper.ID }, null, null, ContactsHelper.joinOrder(ContactsHelper.ID));

                    if (ct != null) {
                        for (final CursorJoiner.Result side :
                                new CursorJoiner(c, new String[]{ ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID },
                                ct, new String[]{ ContactsHelper.ID })) {
                            try {
                                if (side == CursorJoiner.Result.RIGHT) {
                                    long id = ct.getLong(ct.getColumnIndex(ContactsHelper.ID));
                                    memberIds.add(id);
                                }
                            } catch ( Exception ignored ) { }
                        }
                        ct.close();
                    }
                    ctc = contacts.queryContacts( memberIds, searchQuery );
                } else {
                    // With no membership rows at all, every contact is listed as unregistered,
                    // matching the fallback in the count task.
                    ctc = contacts.queryContacts( null, searchQuery );
                }
                c.close();
            } else {
                ctc = contacts.queryContacts( null, searchQuery );
            }

            contactAdapter.changeCursor( updateListVisibility(ctc) );
            selectedIsSystem = true;
            selectedDisplayName = selectedTitle = getString(ImsTypeHolder.StringIds.unregisteredTitle());
            // -2 is always the last group row, so its position is the row count minus one.
            selectedPosition = groupAdapter.getCursor().getCount() - 1;
            // Keeps the menu check in onPrepareMenu in step with what is now listed for group -2.
            groupMemberCount = ctc != null ? ctc.getCount() : 0;
        } else if ( selectedGroupId == -3 ) {
            c = getActivity().getContentResolver().query(ContactsHelper.NUMBERS_URI, null, null, null,
                    ContactsHelper.CONTACT_ID + " ASC");
            // Group -3 lists the contacts whose ids the call service extracts from the
            // phone-number rows.
            ArrayList<Long> callIds = getGroupService().getCallIdsFromCursor(getActivity(), c);
            c = contacts.queryContacts(callIds, searchQuery);
            contactAdapter.changeCursor(updateListVisibility(c));
            selectedIsSystem = true;
            selectedTitle = getString(ImsTypeHolder.StringIds.freeCallTitle());
            selectedDisplayName = selectedTitle;
            // Position 1 assumes the -3 row directly follows the -1 row.
            selectedPosition = 1;
        } else {
            // Finds the group row whose id list starts with selectedGroupId. Only the first id of
            // a merged "more_id" list identifies a row, which matches the id that the click
            // handler stores. Both the contacts and the selection details are then reloaded from
            // that row.
            Cursor tempCursor = groupAdapter.getCursor();
            int temppos = tempCursor.getPosition();
            boolean cflg = true;

            if (tempCursor.moveToFirst()) {
                do {
                    // get groupIds
                    String[] vals;
                    String ids;

                    if (tempCursor.isNull(tempCursor.getColumnIndex("more_id"))) {
                        ids = tempCursor.getString(tempCursor.getColumnIndex(ContactsContract.Groups._ID));
                    } else {
                        ids = tempCursor.getString(tempCursor.getColumnIndex("more_id"));
                    }
                    vals = ids.split(",");
                    // Pseudo-group rows parse to -1, -3 or -2 here and so never match, because
                    // this branch runs only for other ids.
                    if (selectedGroupId == Integer.parseInt(vals[0])) {
                        cflg = false;
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < vals.length; i++) {
                            sb.append( ContactsContract.CommonDataKinds.GroupMembership.DATA1 + "=" + vals[i] );
                            if ( i != vals.length - 1 ) {
                                sb.append( " OR " );
                            }
                        }
                        c = getActivity().getContentResolver().query( ContactsContract.Data.CONTENT_URI,
                            new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID },
                            "(" + sb.toString() + ") AND " + ContactsContract.Data.MIMETYPE + "=?",
                            new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE },
                            ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID + " ASC");
                        if ( c != null ) {
                            if ( c.moveToFirst() ) {
                                ArrayList<Long> contactIdList = new ArrayList<>();
                                do {
                                    contactIdList.add( c.getLong( c.getColumnIndex( ContactsHelper.CONTACT_ID ) ) );
                                } while ( c.moveToNext() );

                                Cursor ctc = contacts.queryContacts( contactIdList, searchQuery );
                                contactAdapter.changeCursor( updateListVisibility(ctc) );
                            } else {
                                contactAdapter.changeCursor( updateListVisibility(null) );
                            }
                            c.close();
                        } else {
                            contactAdapter.changeCursor( null );
                        }

                        selectedGroupId = Integer.parseInt(vals[0]);
                        Cursor cc = getActivity().getContentResolver().query(
                                ContactsContract.Groups.CONTENT_SUMMARY_URI,
                                new String[]{
                                        ContactsContract.Groups.SYSTEM_ID,
                                        ContactsContract.Groups.TITLE
                                },
                                ContactsContract.Groups._ID + " = '" + vals[0] + "'", null, null);
                        if (cc != null) {
                            if (cc.moveToFirst()) {
                                selectedIsSystem = !cc.isNull(cc.getColumnIndex(ContactsContract.Groups.SYSTEM_ID));
                                selectedIsSystem = selectedIsSystem | (cc.getString(cc.getColumnIndex(ContactsContract.Groups.TITLE)).
                                        equals(getString(ImsTypeHolder.StringIds.starredGroupTitle())));
                                selectedTitle = cc.getString(cc.getColumnIndex(ContactsContract.Groups.TITLE));

                                if (selectedIsSystem) {
                                    // if system group
                                    if (selectedTitle.equals(getString(ImsTypeHolder.StringIds.myContactsGroupTitle()))) {
                                        selectedDisplayName = getString(ImsTypeHolder.StringIds.myContactsGroupDisplay());
                                    } else if (selectedTitle.equals(getString(ImsTypeHolder.StringIds.friendsGroupTitle()))) {
                                        selectedDisplayName = getString(ImsTypeHolder.StringIds.friendsGroupDisplay());
                                    } else if (selectedTitle.equals(getString(ImsTypeHolder.StringIds.familyGroupTitle()))) {
                                        selectedDisplayName = getString(ImsTypeHolder.StringIds.familyGroupDisplay());
                                    } else if (selectedTitle.equals(getString(ImsTypeHolder.StringIds.coworkersGroupTitle()))) {
                                        selectedDisplayName = getString(ImsTypeHolder.StringIds.coworkersGroupDisplay());
                                    } else if (selectedTitle.equals(getString(ImsTypeHolder.StringIds.starredGroupTitle()))) {
                                        selectedDisplayName = getString(ImsTypeHolder.StringIds.starredGroupDisplay());
                                    } else {
                                        selectedDisplayName = selectedTitle;
                                    }
                                } else {
                                    // if user group
                                    selectedDisplayName = selectedTitle;
                                }
                                selectedPosition = tempCursor.getPosition();
                            }
                            cc.close();
                        }
                    }
                } while (tempCursor.moveToNext());

                // No row matched, for example because the saved group no longer exists. The
                // selection falls back to All Contacts, and this path uses queryContactsUnfiltered
                // instead of applying the search query.
                if (cflg) {
                    selectedGroupId = -1;
                    c = contacts.queryContactsUnfiltered( null );
                    contactAdapter.changeCursor( updateListVisibility(c) );
                    selectedIsSystem = true;
                    selectedDisplayName = selectedTitle = getString(ImsTypeHolder.StringIds.allContactsTitle());
                    selectedPosition = 0;
                }
            }
            // Restores the cursor position, because the adapter reads this same cursor while
            // binding rows.
            tempCursor.moveToPosition(temppos);
        }
        // Rebinding redraws the selected and normal backgrounds from the updated selectedPosition.
        groupAdapter.notifyDataSetChanged();
    }


    /**
     * Passes the cursor through ContactsHelper.wrap and withSections, which add the header rows
     * that carry _id -1. The contact ListView is hidden whenever the sectioned result is null.
     */
    private Cursor updateListVisibility(Cursor contactsCursor) {
        contactsCursor = contacts.withSections(ContactsHelper.wrap( contactsCursor ), true );

        ListView contactList = (ListView) findViewOf(ImsTypeHolder.CallControlIds.contactList());
        if (contactsCursor == null) {
            contactList.setVisibility( View.GONE );
        } else {
            contactList.setVisibility( View.VISIBLE );
        }

        return contactsCursor;
    }

    /**
     * Binds each group row as a button showing "label\n(count)", a colour swatch and a selected or
     * normal background. Clicking the button changes the selection and reloads the contact list
     * directly, without going through resetListAdapter.
     */
    private class GroupListAdapter extends CursorAdapter {

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Rows bound while the fragment is not resumed keep their previous content; they are
            // rebound after notifyDataSetChanged or the next cursor change.
            if(!isResumed())return;

            Button button = (Button) view.findViewById( ImsTypeHolder.CallControlIds.groupButton());

            button.setContentDescription( cursor.getString( cursor.getColumnIndex( "display" ) ) );
            StringBuilder sb = new StringBuilder();
            sb.append( cursor.getString( cursor.getColumnIndex( "display" ) ) );
            sb.append("\n");
            long groupId = cursor.getLong( cursor.getColumnIndex( ContactsContract.Groups._ID ) );

            // "show all contacts Button" ------------------------------------------
            if ( groupId == -1 ) {
                // With no cached count, the button shows "label\n()" and a ContactCountTask is
                // submitted with that exact text as its match key. A cached count is written
                // immediately instead.
                if ( ( contactCounts.get( groupId ) == null ) ) {
                    sb.append( "()" ) ;
                    button.setText( sb );
                    try {
                        ConcurrentUtils.submit(new ContactCountTask( button, cursor.getString( cursor.getColumnIndex( "display" ) ), button.getText(), groupId, null ) );
                    } catch( Exception e ) {
                        Logger.exception( TAG, "getContactCount: ALLCONTACT_ID failed.", e );
                    }
                } else {
                    sb.append( "(" + contactCounts.get( groupId ) + ")" );
                    button.setText( sb );
                }
                button.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick( View v )
                        {
                            // Repeated clicks on the already selected -1 button do nothing.
                            // Otherwise the contact list is requeried with the current search
                            // filter and the highlight moves to position 0.
                            if ( selectedGroupId != -1 ) {
                                // if selected button was changed
                                selectedGroupId = -1;

                                Cursor c = contacts.queryContacts( null, searchQuery );
                                contactAdapter.changeCursor( updateListVisibility(c) );

                                selectedIsSystem = true;
                                selectedDisplayName = getString(ImsTypeHolder.StringIds.allContactsTitle());
                                selectedPosition = 0;
                                groupAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                );
            } else if ( groupId == -2 ) {
                // This membership query only decides whether the branch runs. If the provider
                // returns null, the -2 button gets neither new text nor a new click listener in
                // this bind.
                Cursor c = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID},
                    ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE},
                    ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID + " ASC");
                memberIds = new ArrayList<>();

                if ( c != null ) {
                    if ( ( contactCounts.get( groupId ) == null ) ) {
                        sb.append( "()" );
                        button.setText( sb );
                        try {
                            ConcurrentUtils.submit(new ContactCountTask( button, cursor.getString( cursor.getColumnIndex( "display" ) ), button.getText(), groupId, null ) );
                        } catch ( Exception e ) {
                            Logger.exception( TAG, "getContactCount: UNREGISTERED_ID failed.", e );
                        }
                    } else {
                        sb.append( "(" + contactCounts.get( groupId ) + ")" );
                        button.setText( sb );
                    }
                    button.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                // Repeats resetListAdapter's -2 join, so that an immediate click
                                // produces the same list as a reload would.
                                if (selectedGroupId != -2) {
                                    // if selected button was changed
                                    selectedGroupId = -2;
                                    Cursor c = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                        new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID},
                                        ContactsContract.Data.MIMETYPE + "=?",
                                        new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE},
                                        ContactsHelper.joinOrder(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID));
                                    memberIds = new ArrayList<>();

                                    if ( c != null ) {
                                        if ( c.moveToFirst() ) {
                                            Cursor ct = null;
                                            ct = getActivity().getContentResolver().query(ContactsHelper.CONTACTS_URI,
                                                new String[]{ContactsHelper.ID},
                                                null, null, ContactsHelper.joinOrder(ContactsHelper.ID));

                                            if (ct != null) {
                                                for (final CursorJoiner.Result side :
                                                    new CursorJoiner(c, new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID},
                                                    ct, new String[]{ContactsHelper.ID})) {
                                                    try {
                                                        if (side == CursorJoiner.Result.RIGHT) {
                                                            long id = ct.getLong(ct.getColumnIndex(ContactsHelper.ID));
                                                            memberIds.add(id);
                                                        }
                                                    } catch (Exception ignored) { }
                                                }
                                                ct.close();
                                            }
                                            Cursor ctc = contacts.queryContacts( memberIds, searchQuery );
                                            contactAdapter.changeCursor( updateListVisibility(ctc) );
                                        } else {
                                            Cursor ctc = contacts.queryContacts(null, searchQuery);
                                            contactAdapter.changeCursor(updateListVisibility(ctc));
                                        }
                                        c.close();
                                    } else {
                                        Cursor ctc = contacts.queryContacts(null, searchQuery);
                                        contactAdapter.changeCursor(updateListVisibility(ctc));
                                    }

                                    selectedIsSystem = true;
                                    selectedDisplayName = getString(ImsTypeHolder.StringIds.unregisteredTitle());
                                    // Highlights the last row, where buildGroupCursor always
                                    // places -2.
                                    selectedPosition = groupAdapter.getCursor().getCount() - 1;
                                    groupAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    );
                    c.close();
                }
            } else if ( groupId == -3 ) {
                if ( ( contactCounts.get( groupId ) == null ) ) {
                    sb.append( "()" );
                    button.setText( sb );
                    try {
                        ConcurrentUtils.submit(new ContactCountTask( button, cursor.getString( cursor.getColumnIndex( "display" ) ), button.getText(), groupId, null ) );
                    } catch ( Exception e ) {
                        Logger.exception( TAG, "getContactCount: FREECALL_ID failed.", e );
                    }
                } else {
                    sb.append( "(" + contactCounts.get( groupId ) + ")" );
                    button.setText( sb );
                }
                button.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            // Selecting -3 requeries phone numbers and lists only the contacts
                            // whose ids getCallIdsFromCursor returns.
                            if (selectedGroupId != -3) {
                                // if selected button was changed
                                selectedGroupId = -3;
                                Cursor c = getActivity().getContentResolver().query(ContactsHelper.NUMBERS_URI,
                                    null, null, null,
                                    ContactsHelper.CONTACT_ID + " ASC");
                                ArrayList<Long> callIds = getGroupService().getCallIdsFromCursor(getActivity(), c);
                                Cursor contacts_cursor = contacts.queryContacts(callIds, searchQuery);
                                contactAdapter.changeCursor(updateListVisibility(contacts_cursor));
                                selectedIsSystem = true;
                                selectedDisplayName = getString(ImsTypeHolder.StringIds.freeCallTitle());
                                // Position 1 follows buildGroupCursor's order, in which -3 comes
                                // right after -1.
                                selectedPosition = 1;
                                groupAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                );
            // "other Group Buttons" ----------------------------------------------
            } else {
                if ( ( contactCounts.get( groupId ) == null ) ) {
                    sb.append( "()" );
                    button.setText( sb );
                    try {
                        // A merged row passes its whole id list, so the count covers every group
                        // that shares the title.
                        String moreId = !cursor.isNull( cursor.getColumnIndex( "more_id" ) )
                                ? cursor.getString( cursor.getColumnIndex( "more_id" ) ) : null;
                        ConcurrentUtils.submit(new ContactCountTask( button, cursor.getString( cursor.getColumnIndex( "display" ) ), button.getText(), groupId, moreId ) );
                    } catch ( Exception e ) {
                        Logger.exception( TAG, "getContactCount: " + cursor.getString(cursor.getColumnIndex("display")) + " failed.", e );
                    }
                } else {
                    sb.append( "(" + contactCounts.get( groupId ) + ")" );
                    button.setText( sb );
                }
                // The tag carries the id list that the click handler reads back, either the single
                // id or the merged "more_id" string.
                if ( cursor.isNull ( cursor.getColumnIndex( "more_id" ) ) ) {
                    button.setTag( cursor.getString( cursor.getColumnIndex( ContactsContract.Groups._ID ) ) );
                } else {
                    button.setTag( cursor.getString( cursor.getColumnIndex( "more_id" ) ) );
                }
                button.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick( View v ) {
                            // get groupIds
                            String[] vals = v.getTag().toString().split( "," );

                            if ( !( selectedGroupId == Integer.parseInt( vals[0] ) ) ) {
                                selectedGroupId = Integer.parseInt( vals[0] );
                                Cursor c = null;
                                StringBuilder sb = new StringBuilder();
                                for ( int i = 0; i < vals.length; i++ ) {
                                    sb.append( ContactsContract.CommonDataKinds.GroupMembership.DATA1 + "=" + vals[i] );
                                    if ( i != vals.length - 1 ) {
                                        sb.append( " OR " );
                                    }
                                }
                                c = getActivity().getContentResolver().query( ContactsContract.Data.CONTENT_URI,
                                    new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID },
                                    "(" + sb.toString() + ") AND " + ContactsContract.Data.MIMETYPE + "=?",
                                    new String[] {
                                        ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
                                    },
                                    ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID + " ASC" );
                                if ( c != null ) {
                                    if ( c.moveToFirst() ) {

                                        ArrayList<Long> contactIdList = new ArrayList<>();
                                        do {
                                            contactIdList.add( c.getLong( c.getColumnIndex( ContactsHelper.CONTACT_ID ) ) );
                                        } while ( c.moveToNext() );

                                        Cursor ctc = contacts.queryContacts( contactIdList, searchQuery );
                                        contactAdapter.changeCursor( updateListVisibility(ctc) );
                                    } else {
                                        contactAdapter.changeCursor( updateListVisibility(null) );
                                    }
                                    c.close();
                                } else {
                                    contactAdapter.changeCursor( null );
                                }

                                // Title and system flag are read from the provider by the first
                                // id, so that the Edit and Delete menu items act on the right
                                // title.
                                Cursor cc = getActivity().getContentResolver().query(
                                    ContactsContract.Groups.CONTENT_SUMMARY_URI,
                                    new String[] {
                                        ContactsContract.Groups.SYSTEM_ID,
                                        ContactsContract.Groups.TITLE
                                    },
                                    ContactsContract.Groups._ID + " = '" + vals[0] + "'",
                                    null,
                                    null );
                                if ( cc != null ) {
                                    if ( cc.moveToFirst() ) {
                                        selectedIsSystem = !(cc.isNull( cc.getColumnIndex(ContactsContract.Groups.SYSTEM_ID)));
                                        selectedIsSystem = selectedIsSystem | (cc.getString(cc.getColumnIndex(ContactsContract.Groups.TITLE)).
                                                equals(getString(ImsTypeHolder.StringIds.starredGroupTitle())));
                                        selectedTitle = cc.getString(cc.getColumnIndex(ContactsContract.Groups.TITLE));

                                        if ( selectedIsSystem ) {
                                            // if system group
                                            if ( selectedTitle.equals( getString(ImsTypeHolder.StringIds.myContactsGroupTitle()) ) ) {
                                                selectedDisplayName = getString(ImsTypeHolder.StringIds.myContactsGroupDisplay());
                                            } else if ( selectedTitle.equals( getString(ImsTypeHolder.StringIds.friendsGroupTitle()) ) ) {
                                                selectedDisplayName = getString(ImsTypeHolder.StringIds.friendsGroupDisplay());
                                            } else if ( selectedTitle.equals( getString(ImsTypeHolder.StringIds.familyGroupTitle()) ) ) {
                                                selectedDisplayName = getString(ImsTypeHolder.StringIds.familyGroupDisplay());
                                            } else if ( selectedTitle.equals( getString(ImsTypeHolder.StringIds.coworkersGroupTitle()) ) ) {
                                                selectedDisplayName = getString(ImsTypeHolder.StringIds.coworkersGroupDisplay());
                                            } else if ( selectedTitle.equals( getString(ImsTypeHolder.StringIds.starredGroupTitle()) ) ) {
                                                selectedDisplayName = getString(ImsTypeHolder.StringIds.starredGroupDisplay());
                                            } else {
                                                selectedDisplayName = selectedTitle;
                                            }
                                        } else {
                                            // if user group
                                            selectedDisplayName = selectedTitle;
                                        }

                                        // Looks for the row whose _id equals the new selection. A
                                        // merged row's _id is its first id, so it is found. The
                                        // cursor position is restored afterwards because the
                                        // adapter shares this cursor.
                                        Cursor tempCursor = groupAdapter.getCursor();
                                        int temppos = tempCursor.getPosition();
                                        if ( tempCursor.moveToFirst() ) {
                                            do {
                                                long id = tempCursor.getLong( tempCursor.getColumnIndex( ContactsContract.Groups._ID ) );
                                                if ( id == selectedGroupId ) {
                                                    selectedPosition = tempCursor.getPosition();
                                                }
                                            } while ( tempCursor.moveToNext() );
                                        }
                                        tempCursor.moveToPosition(temppos);
                                        groupAdapter.notifyDataSetChanged();
                                    }
                                    cc.close();
                                }
                            }
                        }
                    }
                );
            }
            // Reads the colour index for this group on every bind, falling back to index 8 when no
            // row exists. The text colour comes from ColorResources.getContrastColor so that the
            // label stays readable on the swatch.
            Cursor colorCursor = getActivity().getContentResolver().query(AppDataContract.ContactGroups.CONTENT_URI, null,
                            "group_id = " + groupId, null, null);
            final ImageView img = (ImageView) view.findViewById( ImsTypeHolder.CallControlIds.groupColor() );

            Drawable mShape = img.getBackground();
            if ( colorCursor != null ) {
                if ( colorCursor.moveToFirst() ) {
                    int colorIndex = colorCursor.getInt( colorCursor.getColumnIndex( "color" ) );
                    button.setTextColor( ColorResources.getContrastColor( colorIndex, getActivity() ) );
                    tintBackground( mShape, Color.parseColor( getString( ColorResources.getColorResId( colorIndex ) ) ) );
                    setItemBackground( img, mShape );
                } else {
                    button.setTextColor( ColorResources.getContrastColor( 8, getActivity() ) );
                    tintBackground( mShape, Color.parseColor( getString( ColorResources.getColorResId( 8 ) ) ) );
                    setItemBackground( img, mShape );
                }
                colorCursor.close();
            } else {
                button.setTextColor( ColorResources.getContrastColor( 8, getActivity() ) );
                tintBackground( mShape, Color.parseColor( getString( ColorResources.getColorResId( 8 ) ) ) );
                setItemBackground( img, mShape );
            }

            // highlight the selected group button.
            if ( selectedPosition == cursor.getPosition() ) {
                button.setBackgroundResource( ImsTypeHolder.CallDrawables.groupButtonSelected());
            } else {
                button.setBackgroundResource( ImsTypeHolder.CallDrawables.groupButtonNormal());
            }
        }


        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Wraps the inflated row in a new LinearLayout. An inflate failure is only logged, and
            // the empty layout is returned.
            LinearLayout temp = new LinearLayout(context);

            try {
                View.inflate(getActivity(), ImsTypeHolder.CallLayouts.groupListItem(), temp);
            } catch (Exception e) {
                Logger.exception(TAG, "GroupList inflate failed.", e);
            }
            return temp;
        }


        public GroupListAdapter(Cursor cursor ) {
            // Created with a null cursor; the rows arrive later through changeCursor in
            // resetListAdapter.
            super( getActivity(), cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER );
        }


        private void setItemBackground(ImageView img, Drawable mShape) {
            img.setBackground(mShape);
        }

        /**
         * Tints the swatch drawable with SRC_IN, which keeps the drawable's shape (its alpha) and
         * replaces its colour. From API 29 a BlendMode-based filter is used, and on older releases
         * the PorterDuff overload is used.
         */
        private void tintBackground(Drawable mShape, int color) {
                if (Build.VERSION.SDK_INT >= 29) {
                    mShape.setColorFilter(ColorFilterFactory.createColorFilter(color,
                                    BlendMode.SRC_IN));
                } else {
                    mShape.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
        }
    }


    /**
     * Binds two kinds of row from the sectioned cursor: header rows with _id -1, whose "name"
     * column holds the section key, and contact rows. One inflated layout serves both, and
     * bindView toggles which parts are visible.
     */
    private class ContactListAdapter extends CursorAdapter {
        @Override
        public void bindView( View view, Context context, Cursor cursor )
        {
            if (!isResumed()) {
                return;
            }

            Cursor colorCursor = null;
            final long contactId = cursor.getLong( cursor.getColumnIndex( "_id" ) );

            if ( contactId == -1 ) {
                TextView contactClass = (TextView) view.findViewById( ImsTypeHolder.CallControlIds.sectionHeader());
                String contact_class = cursor.getString( cursor.getColumnIndex( "name" ) );
                // The section keys "Number", "Other" and "Unknown" are replaced with localized
                // strings; any other key is shown as it is.
                if (contact_class.equals("Number")) {
                    contact_class = getString(ImsTypeHolder.StringIds.numberSection());
                } else if (contact_class.equals("Other")) {
                    contact_class = getString(ImsTypeHolder.StringIds.otherSection());
                } else if (contact_class.equals("Unknown")) {
                    contact_class = getString(ImsTypeHolder.StringIds.unknownName());
                }
                contactClass.setText( contact_class );

                // Headers take the colour of the selected group, falling back to index 8, so the
                // list matches the highlighted button.
                colorCursor = getActivity().getContentResolver().query(AppDataContract.ContactGroups.CONTENT_URI, null,
                        "group_id = " + selectedGroupId, null, null);
                if ( colorCursor != null ) {
                    if ( colorCursor.moveToFirst() ) {
                        int colorIndex = colorCursor.getInt( colorCursor.getColumnIndex( "color" ) );
                        contactClass.setTextColor( ColorResources.getContrastColor( colorIndex, getActivity() ) );
                        contactClass.setBackgroundResource( ColorResources.getColorResId( colorIndex ) );
                    } else {
                        contactClass.setTextColor( ColorResources.getContrastColor( 8, getActivity() ) );
                        contactClass.setBackgroundResource( ColorResources.getColorResId( 8 ) );
                    }
                    colorCursor.close();
                } else {
                    contactClass.setTextColor( ColorResources.getContrastColor( 8, getActivity() ) );
                    contactClass.setBackgroundResource( ColorResources.getColorResId( 8 ) );
                }
                TextView mTextView = (TextView) view.findViewById( ImsTypeHolder.CallControlIds.sectionHeader() );
                mTextView.setVisibility( View.VISIBLE );
                LinearLayout tempView = (LinearLayout) view.findViewById( ImsTypeHolder.CallControlIds.contactInfo() );
                tempView.setVisibility( View.GONE );
                ImageView tempImg = (ImageView) view.findViewById( ImsTypeHolder.CallControlIds.contactIcon() );
                tempImg.setVisibility( View.GONE );
                return;
            } else {
            TextView mTextView = (TextView) view.findViewById( ImsTypeHolder.CallControlIds.contactName() );
                String contact_name = cursor.getString( cursor.getColumnIndex( "name" ) );
                if ( contact_name == null || contact_name.length() == 0 ) {
                    // This setText overload takes a string resource id and shows the unknown-name
                    // text for a blank name.
                    mTextView.setText( ImsTypeHolder.StringIds.unknownName() );
                } else {
                    mTextView.setText( contact_name );
                }
                mTextView = (TextView) view.findViewById(ImsTypeHolder.CallControlIds.contactGroups());
                String groups = contacts.getGroupNames( contactId );
                if ( groups == null || groups.length() == 0 ) {
                    mTextView.setVisibility( View.INVISIBLE );
                } else {
                    mTextView.setText( groups );
                    mTextView.setVisibility( View.VISIBLE );
                }

                ImageView mImageView = (ImageView) view.findViewById( ImsTypeHolder.CallControlIds.contactIcon() );
                // Queries this contact's numbers, and getGroupService().hasCallRecords decides
                // from them whether the contact icon is shown.
                Cursor networkCursor = getActivity().getContentResolver().query(
                    ContactsHelper.NUMBERS_URI,
                    new String[] { ContactsHelper.NUMBER },
                    ContactsHelper.CONTACT_ID + "=?",
                    new String[] { String.valueOf( contactId ) },
                    null);
                if (getGroupService().hasCallRecords(context, networkCursor)) {
                    mImageView.setVisibility( View.VISIBLE );
                } else {
                    mImageView.setVisibility( View.INVISIBLE );
                }
                // Hides the header and shows the contact info, undoing whatever a previous header
                // bind of this recycled row set.
                mTextView = (TextView) view.findViewById( ImsTypeHolder.CallControlIds.sectionHeader() );
                mTextView.setVisibility( View.GONE );
                LinearLayout mLinearLayout = (LinearLayout) view.findViewById( ImsTypeHolder.CallControlIds.contactInfo() );
                mLinearLayout.setVisibility( View.VISIBLE );
            }
        }


        @Override
        public View newView( Context context, Cursor cursor, ViewGroup parent )
        {
            LinearLayout contactView = new LinearLayout( context );

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(ImsTypeHolder.CallLayouts.contactListItem(), contactView, true);

            return contactView;
        }


        /**
         * Header rows report disabled, so the ListView treats them as unselectable separators
         * rather than contacts.
         */
        @Override
        public boolean isEnabled( int position )
        {
            Cursor c = (Cursor) contactAdapter.getItem( position );
            final long contactId = c
                .getLong( c.getColumnIndex( "_id" ) );

            if ( contactId == -1 ) {
                return false;
            }

            return super.isEnabled( position );
        }


        public ContactListAdapter(Cursor cursor ) {
            super( getActivity(), cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER );
        }
    }


    // CommonDialogFragment.CommonDialogFragmentListener
    @Override
    public Dialog createDialog( int DialogId, Bundle args, CommonDialogFragment dialog )
    {
        switch ( DialogId ) {
            case 1:
                dialog.setCancelable( false );
                return createProgressDialog();
            default:
                break;
        }
        return null;
    }


    @Override
    public void onDialogStart(int dialogId, Dialog dialog, Bundle args, CommonDialogFragment dialogFragment) {
    }


    /**
     * Valid only after onCreateView has returned a view, because getView is null before that.
     */
    private View findViewOf(int resourceId) {
        return getView().findViewById(resourceId);
    }


    // Fragment
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Every CommonDialogFragment attached to the child fragment manager gets this fragment as
        // its listener, so createDialog can build the dialog.
        getChildFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener() {
            @Override
            public void onAttachFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
                if (fragment instanceof CommonDialogFragment) {
                    ((CommonDialogFragment) fragment).setListener(GroupListFragment.this);
                }
            }
        });
    }


    /**
     * Adds six items, ids 1 to 6, all in group 0 and order 1. onPrepareMenu and onMenuItemSelected
     * depend on these ids: 1 adds unregistered contacts to a group, 2 adds a group, 3 edits, 4
     * deletes, 5 sets the colour and 6 adds a contact.
     */
    @Override
    public void onCreateMenu(Menu MenuParam, MenuInflater MenuInflater){
        Logger.debug( TAG, "onCreateMenu" );
        String menuTitle = getString(ImsTypeHolder.StringIds.addUnregGroupMenu());
        int resId = ImsTypeHolder.CallDrawables.icAddUnregGroup();
        MenuParam.add(0, 1, 1, menuTitle).setIcon(resId);

        menuTitle = getString(ImsTypeHolder.StringIds.addGroupMenu());
        resId = ImsTypeHolder.CallDrawables.icAddGroup();
        MenuParam.add(0, 2, 1, menuTitle).setIcon(resId);

        menuTitle = getString(ImsTypeHolder.StringIds.editGroupMenu());
        resId = ImsTypeHolder.CallDrawables.icEditGroup();
        MenuParam.add(0, 3, 1, menuTitle).setIcon(resId);

        menuTitle = getString(ImsTypeHolder.StringIds.deleteGroupMenu());
        resId = ImsTypeHolder.CallDrawables.icDeleteGroup();
        MenuParam.add(0, 4, 1, menuTitle).setIcon(resId);

        menuTitle = getString(ImsTypeHolder.StringIds.groupColorMenu());
        resId = ImsTypeHolder.CallDrawables.icGroupColor();
        MenuParam.add(0, 5, 1, menuTitle).setIcon(resId);

        // Add contacts
        MenuParam.add(0, 6, 1, getString(ImsTypeHolder.StringIds.addContactMenu())).setIcon(android.R.drawable.ic_menu_add);
    }


    @Override
    public void onPrepareMenu(Menu MenuParam) {
        // Item 1 is shown only while -2 is selected and its last computed count is positive. Items
        // 2, 5 and 6 are never hidden here.
        if (selectedGroupId == -2 && groupMemberCount > 0) {
            setMenuItemVisible(MenuParam, 1, true);
        } else {
            setMenuItemVisible(MenuParam, 1, false);
        }

        if (!selectedIsSystem) {
            setMenuItemVisible(MenuParam, 4, true);
        } else {
            setMenuItemVisible(MenuParam, 4, false);
        }

        // Editing is offered only for real groups, never for any of the three pseudo-groups.
        if (selectedGroupId != -1
                && selectedGroupId != -2
                && selectedGroupId != -3) {
            setMenuItemVisible(MenuParam, 3, true);
        } else {
            setMenuItemVisible(MenuParam, 3, false);
        }
    }


    @Override
    public boolean onMenuItemSelected(MenuItem MenuItemParam) {
        Logger.debug( TAG, "onMenuItemSelected" );

        // Returns false before the first group load, when the adapter still has no cursor.
        Cursor c, cxr = groupAdapter.getCursor();
        if (cxr == null) {
            return false;
        }

        Intent intent;

        switch( MenuItemParam.getItemId() ) {
            case 1:     // Add unregistered contacts to a group
                ArrayList<String> accountlist = new ArrayList<>();
                // Collects the names of device accounts whose type equals the app's account-type
                // string. With none, the item does nothing.
                for( Account account : AccountManager.get( getActivity() ).getAccounts() ) {
                    if ( account.type.equals( getString(ImsTypeHolder.StringIds.accountType()) ) ) {

                        accountlist.add( account.name );
                    }
                }
                if ( accountlist.size() == 0 ) {
                    return false;
                } else {
                    ArrayList<String> onlyaccount = new ArrayList<>();

                    c = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID},
                        ContactsContract.Data.MIMETYPE + "=?",
                        new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE},
                        ContactsHelper.joinOrder(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID));
                    if ( c != null ) {
                        if ( c.moveToFirst() ) {
                            // Joins membership rows with the raw contacts of the app's account
                            // type. RIGHT rows are raw contacts whose contact id has no
                            // membership, and their account names are collected.
                            Cursor ct = getActivity().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                                    new String[] {
                                            ContactsContract.RawContacts.ACCOUNT_NAME,
                                            ContactsContract.RawContacts.CONTACT_ID
                                    },
                                    ContactsContract.RawContacts.ACCOUNT_TYPE + " = '" + getString(ImsTypeHolder.StringIds.accountType()) + "'",
                                    null, ContactsHelper.joinOrder(ContactsContract.RawContacts.CONTACT_ID));
                            if (ct != null) {
                                for (final CursorJoiner.Result side :
                                    new CursorJoiner(c, new String[]{ ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID },
                                    ct, new String[]{ ContactsContract.RawContacts.CONTACT_ID })) {
                                    try {
                                        if (side == CursorJoiner.Result.RIGHT) {
                                            String name = ct.getString(ct.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));

                                            if (onlyaccount.size() == 0) {
                                                onlyaccount.add(name);
                                            } else {
                                                // Adds the name only if it differs from every name
                                                // already stored. For example, with list [a, b] and
                                                // name b, there is one mismatch, which is not 2, so
                                                // b is not added again.
                                                int nullCount = 0;
                                                for (int i = 0; i < onlyaccount.size(); i++) {
                                                    if (!name.equals(onlyaccount.get(i))) {
                                                        nullCount++;
                                                    }
                                                }
                                                if (nullCount == onlyaccount.size()) {
                                                    onlyaccount.add(name);
                                                }
                                            }
                                        }
                                    } catch (Exception ignored) { }
                                }
                                ct.close();
                            }
                        }
                        c.close();
                    }
                    // No account leaves nothing to add; one account opens AddUnRegGroupActivity
                    // directly; several accounts first offer a chooser dialog.
                    if ( onlyaccount.size() == 0 ) {
                        // Normal situation: There are no contacts can be added to unregistered group.
                        Logger.debug( TAG, "no account" );
                        return false;
                    } else if ( onlyaccount.size() == 1 ) {
                        // Normal situation: There is only one account can be synchronized to unregistered group.
                        Intent i = new Intent( getActivity(), AddUnRegGroupActivity.class );
                        i.putExtra( ContactsContract.RawContacts.ACCOUNT_NAME, onlyaccount.get( 0 ) );
                        startActivity( i );
                        Logger.debug( TAG, "only account" );
                    } else {
                        final String[] accounts = new String[onlyaccount.size()];

                        // Build list of accounts to be synchronized to unregistered group.
                        for( int i = 0; i < onlyaccount.size(); i++ ) {
                            accounts[i] = onlyaccount.get( i );
                        }

                        // then show which synchronized account to be added to unregistered group.
                        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
                        builder.setTitle( ImsTypeHolder.StringIds.selectAccountTitle() );
                        builder.setItems( accounts, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                Intent i = new Intent( getActivity(), AddUnRegGroupActivity.class );
                                // put selected account into intent.
                                i.putExtra( ContactsContract.RawContacts.ACCOUNT_NAME, accounts[which] );
                                startActivity( i );
                            }
                        } );
                        builder.show();
                    }
                }
                return true;
            case 2:     // Add new group
                ArrayList<String> array = new ArrayList<>();

                for( Account account : AccountManager.get( getActivity() ).getAccounts() ) {
                    if ( account.type.equals( getString(ImsTypeHolder.StringIds.accountType()) ) ) {
                        array.add( account.name );
                    }
                }

                // The same account rule as item 1 applies. Group creation is tied to one of the
                // app's accounts, passed as ACCOUNT_NAME, and a chooser is shown when there are
                // several.
                if ( array.size() == 0 ) {
                    return false;
                }

                if ( array.size() == 1 ) {
                    Intent in = new Intent( getActivity(), AddGroupActivity.class );
                    in.putExtra( ContactsContract.RawContacts.ACCOUNT_NAME, array.get( 0 ) );
                    startActivity( in );
                } else {
                    final String[] accounts = new String[array.size()];

                    for( int i = 0; i < array.size(); i++ ) {
                        accounts[i] = array.get( i );
                    }

                    // then show which synchronized account to create a new group.
                    AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
                    builder.setTitle( ImsTypeHolder.StringIds.selectAccountTitle() );
                    builder.setItems( accounts, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            Intent i = new Intent( getActivity(), AddGroupActivity.class );
                            // put selected account into intent.
                            i.putExtra( ContactsContract.RawContacts.ACCOUNT_NAME, accounts[which] );
                            startActivity( i );
                        }
                    } );
                    builder.show();
                }
                return true;
            case 3:     // Edit contact group
                // onPrepareMenu already hides this item for the pseudo-groups. This guard also
                // returns early for -1 and -2 if it is triggered anyway.
                if ( selectedGroupId == -1 ||
                    selectedGroupId == -2 ) {
                    return true;
                }
                intent = new Intent( getActivity(), EditGroupActivity.class );
                intent.putExtra( "group_title", selectedTitle );
                intent.putExtra( "group_system", selectedIsSystem );
                intent.putExtra( "group_display", selectedDisplayName );
                startActivity( intent );
                return true;
            case 4:     // Delete contact group
                if ( !selectedIsSystem ) {
                    AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
                    builder.setTitle( ImsTypeHolder.StringIds.deleteGroupTitle() );
                    builder.setMessage(MessageFormat.format( getString(ImsTypeHolder.StringIds.deleteGroupMessage()), selectedDisplayName));
                    builder.setPositiveButton( ImsTypeHolder.StringIds.okButton(),
						new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int whichButton ) {
                                try {
                                    // Deletes by title, so every group sharing that title goes,
                                    // which matches the way buildGroupCursor merged them into one
                                    // button.
                                    getActivity().getContentResolver().delete( ContactsContract.Groups.CONTENT_URI,
                                    ContactsContract.Groups.TITLE + " = ?", new String[] { selectedTitle } );
                                } catch ( NullPointerException e ) {
                                    Logger.error( TAG, "MENU_DELETEGROUP :: NullPointerException -> " + e.toString() );
                                    return;
								}

								// After deletion the selection falls back to All Contacts, and the
								// contact list is requeried with the current search filter.
								selectedGroupId = -1;
								Cursor c = contacts.queryContacts( null, searchQuery );
								contactAdapter.changeCursor( updateListVisibility(c) );
								selectedIsSystem = true;
								selectedTitle = getString(ImsTypeHolder.StringIds.allContactsTitle());
								selectedDisplayName = selectedTitle;
							}
						} );
                    builder.setNegativeButton( ImsTypeHolder.StringIds.cancelButton(),
                        new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int whichButton ) {
                            }
                        }
                    );
                    AlertDialog dialog = builder.show();
                    DialogHelper.showDialog( getActivity(), dialog );
                }
                return true;
            case 5: // Group button color
                intent = new Intent( getActivity(), GroupButtonColorActivity.class );

                // Counts only real contact rows in the current list, skipping headers with _id -1,
                // and restores the cursor position afterwards.
                cxr = contactAdapter.getCursor();

                int memberCount = 0;
                if (cxr != null) {
                    int temppos = cxr.getPosition();
                    if (cxr.moveToFirst()) {
                        do {
                            // count contact rows, skipping section headers.
                            if (cxr.getLong(cxr.getColumnIndex("_id")) != -1) {
                                memberCount++;
                            }
                        } while (cxr.moveToNext());
                    }
                    cxr.moveToPosition(temppos);
                }
                intent.putExtra( "group_id", selectedGroupId );
                intent.putExtra( "group_display", selectedDisplayName );
                intent.putExtra( "group_count", memberCount );
                startActivity( intent );
                return true;
            case 6: // Add contacts
                // ACTION_INSERT on the contacts URI opens a new-contact editor, and
                // startActivitySafely is used to start it.
                intent = new Intent( Intent.ACTION_INSERT, ContactsHelper.CONTACTS_URI );
                AppUtils.startActivitySafely(getContext(), intent);
                return true;
            default: {
                return false;
            }
        }
    }


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // Without contacts permission a placeholder layout is inflated. onViewCreated then returns
        // early, so no adapters or loader are created.
        if(CommonContactFragment.hasContactsPermission(getActivity())) {
            return inflater.inflate(ImsTypeHolder.CallLayouts.groupListFragment(), container, false);
        } else {
            return inflater.inflate(ImsTypeHolder.CallLayouts.noPermissionFragment(), container, false);
        }
    }


    @Override
    public void onViewCreated( @NonNull View view, @Nullable Bundle savedInstanceState) {
        Logger.debug( TAG, "onViewCreated" );

        if(!CommonContactFragment.hasContactsPermission(getActivity())) {
            return;
        }

        // The helper and context must exist before any adapter binds or before buildGroupCursor
        // runs.
        contacts = new ContactsHelper( getActivity() );
        context = getActivity();

        // The spinner stays up until the first onLoadFinished dismisses it.
        CommonDialogFragment.showFromFragment(this, 1, null);
        groupAdapter = new GroupListAdapter( null );
        contactAdapter = new ContactListAdapter( null );

        ListView groupList = (ListView) findViewOf(ImsTypeHolder.CallControlIds.groupList());
        groupList.setAdapter( groupAdapter );

        ListView contactList = (ListView) findViewOf(ImsTypeHolder.CallControlIds.contactList());
        contactList.setOnCreateContextMenuListener( this );
        contactList.setOnItemClickListener( this );
        contactList.setAdapter( contactAdapter );

        // The saved group is restored before the loader starts, so the first resetListAdapter
        // reloads that group rather than the default.
        loadLastSelectedGroup();
        LoaderManager.getInstance(this).initLoader(0, null, this);

        final Fragment parent = getParentFragment();
        if (parent != null && parent instanceof CommonContactFragment) {
            // Takes the search string that onPause left in the parent fragment, so the filter
            // survives this fragment's view being recreated.
            searchQuery = ((CommonContactFragment)parent).searchFilter;
        }

        final SearchView searchView = view.findViewById(ImsTypeHolder.CallControlIds.searchView());
        if (searchView != null) {
            EditText queryInput = searchView.findViewById(R.id.search_src_text);
            if (queryInput != null) {
                // Colours the SearchView's text, close icon and magnifier icon with the theme's
                // search-text colour. Each is looked up by the AppCompat SearchView ids and
                // skipped when missing.
                queryInput.setTextColor(getResources().getColor(ImsTypeHolder.ColorIds.searchText(),
                        view.getContext().getTheme()));
            }
            ImageView btnClose = searchView.findViewById(R.id.search_close_btn);
            if (btnClose != null) {
                btnClose.setColorFilter(getResources().getColor(ImsTypeHolder.ColorIds.searchText(),
                        view.getContext().getTheme()));
            }
            ImageView btnSearch = searchView.findViewById(R.id.search_mag_icon);
            if (btnSearch != null) {
                btnSearch.setColorFilter(getResources().getColor(ImsTypeHolder.ColorIds.searchText(),
                        view.getContext().getTheme()));
            }
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // Every keystroke rebuilds the group cursor and requeries the contact list for
                    // the current selection. Returning false keeps the SearchView's default
                    // handling.
                    searchQuery = query;
                    resetListAdapter();

                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            });
        }
    }


    /**
     * Reads the id saved by onPause from the "com0402" preferences, defaulting to -1 (All
     * Contacts) when nothing has been saved.
     */
    private void loadLastSelectedGroup() {
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "com0402", Context.MODE_PRIVATE);
        selectedGroupId = prefs.getLong("last_selected_group", -1);
    }


    @Override
    public void onResume() {
        Logger.debug( TAG, "onResume" );
        super.onResume();
    }


    @Override
    public void onPause() {
        Logger.debug( TAG, "onPause" );
        super.onPause();

        SharedPreferences prefs = getActivity().getSharedPreferences(
                "com0402", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the id is stored before the fragment goes further
        // through its lifecycle.
        editor.putLong( "last_selected_group", selectedGroupId);
        editor.commit();

        // save temporarily hold searchstring.
        final Fragment parent = getParentFragment();
        // Hands the current search string back to the parent, which onViewCreated reads again.
        if (parent != null && parent instanceof CommonContactFragment) {
            ((CommonContactFragment)parent).searchFilter = searchQuery;
        }
    }


    @Override
    public void onDestroyView() {
        Logger.debug( TAG, "onDestroyView" );
        // Destroying loader 0 stops further deliveries to this view. The group cursor is then
        // closed and cleared, so a later onLoadFinished has no stale cursor to compare or close.
        LoaderManager.getInstance(this).destroyLoader(0);
        contactCounts.clear();

        CursorCloser.close(groupCursor);
        groupCursor = null;

        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        // Only logs; every resource was released in onDestroyView.
        super.onDestroy();
    }
}
