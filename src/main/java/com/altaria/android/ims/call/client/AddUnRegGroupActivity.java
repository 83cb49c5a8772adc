/*
 * Lets the user pick contacts of one account that have no contact group membership and add the
 * checked ones to a chosen group of that account. onCreate finds these contacts by joining all
 * group membership rows against the account's raw contacts, keeps the resulting contact rows in
 * the static groupContactCursor, and copies their contact ids into contactIds. onViewInflated
 * builds a sectioned list from that cursor and wires the group, OK and cancel buttons. Row taps
 * and checkbox taps both toggle entries in the shared checkedStates map. The OK button resolves
 * the chosen group's row id and inserts a membership row for each checked contact, then finishes.
 */
package com.altaria.android.ims.call.client;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.altaria.android.ims.call.BaseListActivity;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.SpitzApplication;

import app.agc.ContactsHelper;
import android.database.CursorJoiner;
import app.call.dialog.ImsActions;
import app.call.resolver.CallServiceResolver;

import java.util.ArrayList;
import java.util.HashMap;

import util.Logger;

/**
 * Add Unregister Contacts to Group
 * 
 */
public class AddUnRegGroupActivity extends BaseListActivity implements ImsActions {
    private final static String TAG = "AddUnRegGroupActivity";
    
    /**
     * Created in onCreate and used there to fetch contact rows, in buildContactCursor to make the
     * sectioned list, and in the adapter to look up each row's phone number.
     */
    private ContactsHelper contactHelper;
    
    /**
     * Static, so the value outlives this activity instance. It is cleared at the start of each
     * onCreate and reassigned only when a query path there produces a result.
     */
    public static Cursor groupContactCursor;
    
    /**
     * Built in onViewInflated over the sectioned cursor from buildContactCursor.
     */
    private CursorAdapter adapter;
    private Button groupButton;
    private Button okButton;
    private Button cancelButton;
    
    /**
     * Check state per list row, keyed by the Data._ID value the adapter reads from each row. A
     * missing key counts as unchecked everywhere it is read, and each tap stores the inverse of
     * the current value.
     */
    private HashMap<Long, Boolean> checkedStates;
    /**
     * Contact ids read from groupContactCursor at the end of onCreate. The OK handler walks this
     * list and looks each id up in checkedStates to decide what to insert.
     */
    private ArrayList<Long> contactIds = new ArrayList<Long>();
    
    /**
     * Taken from the "account_name" intent extra. The queries pass it through String.valueOf, so a
     * missing extra is matched as the text "null".
     */
    private String accountName;
    
    /**
     * get Cursor of Contacts not in any Group.
     * @return Cursor of Contacts not in any Group
     */
    private Cursor buildContactCursor() {
        // Reads the rows of the static groupContactCursor through ContactsHelper and turns them
        // into the sectioned cursor that the adapter displays.
        return contactHelper.buildSectionedCursor(ContactsHelper.readContacts(groupContactCursor), true);
    }
    
    /**
     * Fetches the application's service object and casts it; onResume calls it twice.
     */
    protected CallServiceResolver getSpitzService()
    {
        return (CallServiceResolver)SpitzApplication.getServiceObject(2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        /* setup Admin Layouts for this Activity */
        setupAdminListLayout(ImsTypeHolder.CallLayouts.addUnRegGroup(), ImsTypeHolder.CallControlIds.contactList(), 0, ImsTypeHolder.StringIds.addUnRegGroupTitle(), ImsTypeHolder.cType.listType());
        
        // create Helper
        contactHelper = new ContactsHelper(this);
        
        // get Account name.
        accountName = getIntent().getStringExtra("account_name");
        
        // Cleared first so that, if no query below produces a result, the list is built from null
        // and not from a previous activity's cursor.
        groupContactCursor = null;
        
        // get contact ids that belong to a group.
        Cursor groupCursor = getContentResolver().query(Data.CONTENT_URI, new String[]{GroupMembership.CONTACT_ID}, Data.MIMETYPE + "=?",
                new String[]{GroupMembership.CONTENT_ITEM_TYPE}, Data.CONTACT_ID + " ASC");
        // groupCursor holds the contact id of every group membership data row in any account,
        // sorted by contact id. If the query returns null, no lookup runs and groupContactCursor
        // stays null.
        if (groupCursor != null) {
            // Some membership rows exist, so only the account's contacts missing from them are
            // wanted.
            if (groupCursor.moveToFirst()) {
                // Contact ids of every raw contact in this account, matched by the account type
                // string resource and accountName.
                Cursor rawCursor = getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts.CONTACT_ID}, RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.ACCOUNT_NAME + " = ?",
                        new String[]{getString(ImsTypeHolder.StringIds.accountType()), String.valueOf(accountName)}, ContactsHelper.SORT_COLUMN + " ASC");
                if (rawCursor != null) {
                    ArrayList<Long> contactIds = new ArrayList<Long>();
                    // CursorJoiner walks both cursors in step, comparing the contact id keys, and
                    // expects each cursor to be in ascending key order. RIGHT means the current
                    // raw contact's id has no match among the membership ids.
                    CursorJoiner joiner = new CursorJoiner(groupCursor, new String[]{GroupMembership.CONTACT_ID}, rawCursor, 
                            new String[]{RawContacts.CONTACT_ID});
                    for (CursorJoiner.Result side : joiner) {
                        // A row that fails to read is skipped silently, and the join moves on to
                        // the next result.
                        try {
                            // only contacts of the account that are in no group
                            if (side == CursorJoiner.Result.RIGHT) {
                                // Get Contact id
                                long id = rawCursor.getLong(rawCursor.getColumnIndex(RawContacts.CONTACT_ID));
                                // Add Contact id to the Array.
                                contactIds.add(id);
                            }
                        } catch (Exception e) {}
                    }
                    // get cursor search result separately.
                    groupContactCursor = contactHelper.queryContacts(contactIds);
                    rawCursor.close();
                }
            } else {
                // No membership rows exist at all, so every raw contact of the account qualifies.
                // The null projection fetches all columns.
                Cursor rawCursor = getContentResolver().query(RawContacts.CONTENT_URI, null, RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.ACCOUNT_NAME + " = ?",
                        new String[]{getString(ImsTypeHolder.StringIds.accountType()), String.valueOf(accountName)}, null);
                if (rawCursor != null) {
                    if (rawCursor.moveToFirst()) {
                        // Content id array.
                        ArrayList<Long> contactIds = new ArrayList<Long>();
                        // loop for all cursor
                        do {
                            // A contact with several raw contacts in this account is added once
                            // per raw contact.
                            long id = rawCursor.getLong(rawCursor.getColumnIndex(RawContacts.CONTACT_ID));
                            // Add id to the Array.
                            contactIds.add(id);
                        } while (rawCursor.moveToNext());
                        // get cursor search result separately.
                        groupContactCursor = contactHelper.queryContacts(contactIds);
                    }
                    rawCursor.close();
                }
            }
            // Closed only after both branches finish with it, because the joiner iterates
            // groupCursor directly.
            groupCursor.close();
        }
        
        // Copies each result row's contact id into the contactIds field, which is the list the OK
        // button later walks. The cursor is left positioned past its last row.
        if (groupContactCursor != null) {
            if (groupContactCursor.moveToFirst()) {
                do {
                    contactIds.add(groupContactCursor.getLong(groupContactCursor.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID)));
                } while (groupContactCursor.moveToNext());
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the search key so it has no effect on this screen. Every other key goes to the
        // base class.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Selections are dropped only when the activity is finishing, so a pause that isn't
        // followed by finishing keeps them.
        if (isFinishing()) {
            checkedStates.clear();
        }
    }

    @Override
    public void onResume() {

        // The service is told about this activity and its label before the base class resumes.
        getSpitzService().onSubscriberChanged(this, getSpitzService().getObjectLabel(this));
        super.onResume();
        
        // Makes sure a map exists. onViewInflated still replaces it with a fresh one.
        if (checkedStates == null) {
            checkedStates = new HashMap<Long, Boolean>();
        }
    }
    
    /**
     * Called once the layout is inflated; sets up the list and the buttons.
     */
    @Override
    public void onViewInflated(View v) {
        // The adapter is created with FLAG_REGISTER_CONTENT_OBSERVER, so it follows content
        // changes on the sectioned cursor.
        adapter = new ContactCursorAdapter(buildContactCursor());
        applyAdapter(adapter);
        
        // Each inflation starts with an empty selection.
        checkedStates = new HashMap<Long, Boolean>();
        
        groupButton = (Button) findViewById(ImsTypeHolder.CallControlIds.groupButton());
        groupButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lists the non-deleted groups of this account. The labels array built below is
                // sized to the row count and indexed by cursor position, so every slot is filled.
                Cursor cursor = getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI, null, ContactsContract.Groups.DELETED + " = 0 AND " + ContactsContract.Groups.ACCOUNT_NAME + " = ? AND " + ContactsContract.Groups.ACCOUNT_TYPE + " = ?",
                        new String[]{String.valueOf(accountName), getString(ImsTypeHolder.StringIds.accountType())}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        final String[] labels = new String[cursor.getCount()];
                        do {
                            String label = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));
                            // The five known group titles are stored under internal titles and
                            // shown as their display labels. A continue inside do-while jumps to
                            // the moveToNext condition, so the loop still advances.
                            if (label.equals(getString(ImsTypeHolder.StringIds.firstGroupTitle()))) {
                                labels[cursor.getPosition()] = getString(ImsTypeHolder.StringIds.firstGroupLabel());
                                continue;
                            } else if (label.equals(getString(ImsTypeHolder.StringIds.secondGroupTitle()))) {
                                labels[cursor.getPosition()] = getString(ImsTypeHolder.StringIds.secondGroupLabel());
                                continue;
                            } else if (label.equals(getString(ImsTypeHolder.StringIds.thirdGroupTitle()))) {
                                labels[cursor.getPosition()] = getString(ImsTypeHolder.StringIds.thirdGroupLabel());
                                continue;
                            } else if (label.equals(getString(ImsTypeHolder.StringIds.fourthGroupTitle()))) {
                                labels[cursor.getPosition()] = getString(ImsTypeHolder.StringIds.fourthGroupLabel());
                                continue;
                            } else if (label.equals(getString(ImsTypeHolder.StringIds.fifthGroupTitle()))) {
                                labels[cursor.getPosition()] = getString(ImsTypeHolder.StringIds.fifthGroupLabel());
                                continue;
                            }
                            // Any other group title is shown exactly as stored.
                            labels[cursor.getPosition()] = label;
                        } while (cursor.moveToNext());
                        
                        AlertDialog.Builder builder = new AlertDialog.Builder(AddUnRegGroupActivity.this);
                        builder.setTitle(ImsTypeHolder.StringIds.selectGroupTitle());
                        // Choosing an item only writes its label into groupButton's text. The OK
                        // handler reads that text back to find the group.
                        builder.setItems(labels, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                groupButton.setText(labels[item]);
                            }
                        });
                        builder.show();
                    }
                    cursor.close();
                }
            }
        });
        
        okButton = (Button) findViewById(ImsTypeHolder.CallControlIds.okButton());
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String label = groupButton.getText().toString();
                // The button still shows the no-group placeholder, so the user gets a toast and
                // the screen stays open.
                if (label.equals(getString(ImsTypeHolder.StringIds.noGroupSelected()))) {
                    Toast.makeText(AddUnRegGroupActivity.this, ImsTypeHolder.StringIds.noGroupSelected(), Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // Maps a display label back to the stored group title. For example, if the user
                // picked firstGroupLabel, the query below searches for firstGroupTitle. Labels of
                // other groups are already stored titles and pass through unchanged.
                if (label.equals(getString(ImsTypeHolder.StringIds.firstGroupLabel()))) {
                    label = getString(ImsTypeHolder.StringIds.firstGroupTitle());
                } else if (label.equals(getString(ImsTypeHolder.StringIds.secondGroupLabel()))) {
                    label = getString(ImsTypeHolder.StringIds.secondGroupTitle());
                } else if (label.equals(getString(ImsTypeHolder.StringIds.thirdGroupLabel()))) {
                    label = getString(ImsTypeHolder.StringIds.thirdGroupTitle());
                } else if (label.equals(getString(ImsTypeHolder.StringIds.fourthGroupLabel()))) {
                    label = getString(ImsTypeHolder.StringIds.fourthGroupTitle());
                } else if (label.equals(getString(ImsTypeHolder.StringIds.fifthGroupLabel()))) {
                    label = getString(ImsTypeHolder.StringIds.fifthGroupTitle());
                }
                
                // Looks up the group's row id by title within this account. If several groups
                // share the title, the first row is used.
                Cursor cursor = getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI, new String[]{Groups._ID}, ContactsContract.Groups.TITLE + " = ? AND " + ContactsContract.Groups.ACCOUNT_TYPE + " = ? AND " + ContactsContract.Groups.ACCOUNT_NAME + " = ?",
                        new String[]{label, getString(ImsTypeHolder.StringIds.accountType()), String.valueOf(accountName)}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // One ContentValues instance is cleared and refilled for each insert.
                        ContentValues contentValues = new ContentValues(3);
                        long groupid;
                        groupid = cursor.getLong(0);
                        // Only ids whose value in checkedStates is true get a membership row. An
                        // id with no entry is treated as unchecked.
                        for (int i = 0; i < contactIds.size(); i++) {
                            boolean check;
                            if (checkedStates.containsKey(contactIds.get(i))) {
                                check = checkedStates.get(contactIds.get(i)).booleanValue();
                            } else {
                                check = false;
                            }
                            if (check) {
                                // Finds the raw contacts of this contact. Only the first one
                                // returned gets the membership row.
                                Cursor rawContactCursor = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.CONTACT_ID + " = '" + contactIds.get(i) + "'",null, null);
                                if (rawContactCursor.moveToFirst()) {
                                    contentValues.clear();
                                    // CommonDataKinds.Phone._ID and RawContacts._ID name the same
                                    // "_id" column, so this reads the raw contact's row id.
                                    contentValues.put(GroupMembership.RAW_CONTACT_ID, rawContactCursor.getLong(rawContactCursor.getColumnIndex(CommonDataKinds.Phone._ID)));
                                    contentValues.put(ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                                    // For the group membership MIME type, DATA1 holds the group's
                                    // row id.
                                    contentValues.put(ContactsContract.CommonDataKinds.GroupMembership.DATA1, groupid);
                                    
                                    getContentResolver().insert(ContactsContract.Data.CONTENT_URI, contentValues);
                                }
                                rawContactCursor.close();
                            }
                        }
                    }
                    cursor.close();
                }
                // Finishes in every case where a group label was selected, even if no group
                // matched or nothing was checked.
                AddUnRegGroupActivity.this.finish();
            }
        });
        
        cancelButton = (Button) findViewById(ImsTypeHolder.CallControlIds.cancelButton());
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AddUnRegGroupActivity.this.finish();
            }
        });
        
    }
    
    @Override
    public void onItemClicked(ListView listView, View view, int position, long id) {
        Logger.debug(TAG, "onListItemClick id:" + id);
        
        CheckBox checkBox = (CheckBox)view.findViewById(ImsTypeHolder.CallControlIds.itemCheckBox());
        boolean check;
        // Toggles the tapped row. With no entry it becomes true; with true it becomes false. The
        // checkbox is set to match, so the map and the view agree.
        if (checkedStates.containsKey(Long.valueOf(id))) {
            check = checkedStates.get(Long.valueOf(id)).booleanValue();
        } else {
            check= false;
        }
        checkedStates.put(Long.valueOf(id), !check);
        checkBox.setChecked(!check);
        super.onItemClicked(listView, view, position, id);
    }
    
    /**
     * Binds the sectioned cursor to rows whose single layout holds both a section header and a
     * contact row, and shows whichever one applies.
     */
    private class ContactCursorAdapter extends CursorAdapter {
        public ContactCursorAdapter(Cursor c) {
            // With FLAG_REGISTER_CONTENT_OBSERVER, the adapter watches its cursor for content
            // changes.
            super(AddUnRegGroupActivity.this, c, FLAG_REGISTER_CONTENT_OBSERVER);
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The row's Data._ID is both the header marker and the key used in checkedStates.
            long dataid = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
            
            // rows with id -1 are section headers
            if (dataid != -1L) {
                ImageView imageView = (ImageView)view.findViewById(ImsTypeHolder.CallControlIds.contactPhoto());
                // A photoid of -1 means no photo, so the default drawable is shown without any
                // query.
                int temp = cursor.getInt(cursor.getColumnIndex("photoid"));
                if (temp == -1) {
                    imageView.setImageResource(ImsTypeHolder.CallDrawables.defaultContactPhoto());
                } else {
                    byte[] jpgData = null;
                    Uri photoUri = ContentUris.withAppendedId(ContactsHelper.PHOTO_URI, temp);
                    Cursor thumbnail = null;
                    String[] photoProjection = new String[]{ContactsHelper.PHOTO_COLUMN};
                    try {
                        // A failed photo query is logged and leaves thumbnail null, which falls
                        // through to the default image.
                        thumbnail = getContentResolver().query(photoUri, photoProjection, null, null, null);
                    } catch (Exception ex) {
                        Logger.error(TAG, "getPhotoDataQuery:Exception = " + ex);
                    }
                    if (thumbnail != null) {
                        thumbnail.moveToFirst();
                        try {
                            // A missing or unreadable blob leaves jpgData null, so the default
                            // image is used.
                            jpgData = thumbnail.getBlob(0);
                        } catch (Exception e) {}
                        thumbnail.close();
                    }
                    if (jpgData != null) {
                        Bitmap bmp = BitmapFactory.decodeByteArray(jpgData, 0, jpgData.length);
                        imageView.setImageBitmap(bmp);
                    } else {
                        imageView.setImageResource(ImsTypeHolder.CallDrawables.defaultContactPhoto());
                    }
                }
                
                TextView textView = null;
                textView = (TextView)view.findViewById(ImsTypeHolder.CallControlIds.contactName());
                String name = cursor.getString(cursor.getColumnIndex("name"));
                if ((name == null) || (name.length() == 0)) {
                    textView.setText(ImsTypeHolder.StringIds.unknownName());
                } else {
                    textView.setText(name);
                }
                
                textView = (TextView)view.findViewById(ImsTypeHolder.CallControlIds.contactNumber());
                // The phone number comes from a separate lookup by this row's id. An empty result
                // hides the number view so it takes no space.
                String number = contactHelper.getPhoneNumber(dataid);
                if ((number == null) || (number.length() == 0)) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setText(number);
                    textView.setVisibility(View.VISIBLE);
                }
                
                CheckBox checkBox = (CheckBox)view.findViewById(ImsTypeHolder.CallControlIds.itemCheckBox());
                // The tag carries the row id to the click listener, so a recycled view always
                // toggles the row it is currently bound to.
                checkBox.setTag(Long.valueOf(dataid));
                checkBox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggles the same map that onItemClicked uses. The box has already
                        // flipped itself, so only the stored state is updated here.
                        Long id = (Long) view.getTag();
                        boolean check;
                        if (checkedStates.containsKey(id)) {
                            check = checkedStates.get(id).booleanValue();
                        } else {
                            check= false;
                        }
                        checkedStates.put(id, !check);
                    }
                });
                // Restores the box from the map on each bind. Recycled views would otherwise show
                // another row's state.
                if (checkedStates.containsKey(Long.valueOf(dataid))) {
                    checkBox.setChecked(checkedStates.get(Long.valueOf(dataid)).booleanValue());
                } else {
                    checkBox.setChecked(false);
                }
                
                // Contact rows hide the header part and show the contact part of the shared
                // layout.
                TextView ContactSection = (TextView)view.findViewById(ImsTypeHolder.CallControlIds.sectionHeader());
                ContactSection.setVisibility(View.GONE);
                
                LinearLayout ContactsList = (LinearLayout)view.findViewById(ImsTypeHolder.CallControlIds.contactRow());
                ContactsList.setVisibility(View.VISIBLE);
            } else {
                
                TextView ContactSection = (TextView)view.findViewById(ImsTypeHolder.CallControlIds.sectionHeader());
                String sections = cursor.getString(cursor.getColumnIndex("name"));
                // The section names "Number", "Other" and "Unknown" are replaced by string
                // resources. Any other section name is shown as it is.
                if (sections.equals("Number")) {
                    sections = getString(ImsTypeHolder.StringIds.numberSection());
                } else if (sections.equals("Other")) {
                    sections = getString(ImsTypeHolder.StringIds.otherSection());
                } else if (sections.equals("Unknown")) {
                    sections = getString(ImsTypeHolder.StringIds.unknownName());
                }
                ContactSection.setText(sections);
                ContactSection.setVisibility(View.VISIBLE);
                
                LinearLayout ContactsList = (LinearLayout)view.findViewById(ImsTypeHolder.CallControlIds.contactRow());
                ContactsList.setVisibility(View.GONE);
            }
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each row inflates the item layout into a new LinearLayout and returns that wrapper
            // as the row view.
            LinearLayout root = new LinearLayout(context);
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(ImsTypeHolder.CallLayouts.contactListItem(), root, true);
            return root;
        }
    }
}
