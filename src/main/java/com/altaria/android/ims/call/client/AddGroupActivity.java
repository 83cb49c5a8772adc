/*
 * Lets the user create a contacts group for one account and choose which of that account's
 * contacts join it. onCreate reads the raw contacts of the account named by the "account_name"
 * extra, fetches those contacts into the static memberCursor, and collects their contact ids in
 * selectedIds. onViewInflated lists the contacts with checkboxes through ContactCursorAdapter.
 * Tick state lives in checkedMap, keyed by contact id and toggled both by the row checkbox and by
 * row clicks. Confirm trims the name, rejects an empty name or a title already used in the
 * account, inserts the group, then adds one membership row per ticked contact and finishes.
 */
package com.altaria.android.ims.call.client;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.altaria.android.ims.call.BaseListActivity;
import com.altaria.android.ims.call.ResIds;
import com.altaria.android.ims.call.SpitzApplication;

import app.agc.ContactsHelper;

import app.call.dialog.ImsActions;

import app.call.resolver.CallServiceResolver;

import java.util.ArrayList;
import java.util.HashMap;

import util.Logger;

public class AddGroupActivity extends BaseListActivity implements ImsActions {

	private class ContactCursorAdapter extends CursorAdapter {

		public ContactCursorAdapter(final Cursor c) {
			super(AddGroupActivity.this, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		}

		@Override
		public void bindView(final View view, final Context context, final Cursor cursor) {
			// A row whose _id is -1 is a section divider rather than a contact. Each branch shows
			// one of contactLayout or contactDivider and hides the other, because recycled views
			// may arrive in either state.
			long collapsedId = cursor.getLong(cursor.getColumnIndex("_id"));

			if (collapsedId != -1) {
				ImageView img = (ImageView) view.findViewById(ResIds.id.contactPhoto());
				int pid = cursor.getInt(cursor.getColumnIndex("photoid"));
				// A photo id of -1 means no photo, so the default image is used. A failed query,
				// an unreadable blob or an empty result also falls back to the default, since
				// photoBytes then stays null.
				if (pid == -1) {
					img.setImageResource(ResIds.drawable.defaultContactPhoto());
				} else {
					byte[] photoBytes;
					Cursor photo = null;
					Uri photoUri = ContentUris.withAppendedId(ContactsHelper.PHOTO_URI, pid);
					try {
						photo = getContentResolver().query(photoUri,
								new String[] { ContactsHelper.PHOTO_COLUMN },
								null, null, null);
					} catch (Exception x) {
						Logger.warn("AddGroupActivity", "getPhotoDataQuery:Exception = " + x);
					}
					if (photo != null) {
						photo.moveToFirst();
						photoBytes = null;
						try {
							photoBytes = photo.getBlob(0);
						} catch (Exception eb) {
						}
						photo.close();
					} else {
						photoBytes = null;
					}
					if (photoBytes != null) {
						Bitmap bmp = BitmapFactory.decodeByteArray(photoBytes, 0,
								photoBytes.length);
						img.setImageBitmap(bmp);
					} else {
						img.setImageResource(ResIds.drawable.defaultContactPhoto());
					}
				}

				TextView tv = (TextView) view.findViewById(ResIds.id.contactName());
				String name = cursor.getString(cursor.getColumnIndex("name"));
				if (name == null || name.length() == 0) {
					tv.setText(ResIds.string.labelUnknown());
				} else {
					tv.setText(name);
				}

				tv = (TextView) view.findViewById(ResIds.id.contactNumber());
				// The number is looked up separately for each row by contact id. The number view
				// is hidden when no number is found, so the name line stands alone.
				String tel = contactsHelper.getPhoneNumber(collapsedId);
				if (tel != null && tel.length() != 0) {
					tv.setText(tel);
					tv.setVisibility(View.VISIBLE);
				} else {
					tv.setVisibility(View.GONE);
				}

				CheckBox cb = (CheckBox) view.findViewById(ResIds.id.contactCheck());
				// The contact id is stored on the checkbox so the click listener still reads the
				// right id after the view is rebound to another row.
				cb.setTag(Long.valueOf(collapsedId));
				cb.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Long id = (Long) v.getTag();
						// An id missing from the map counts as unchecked, so the first click
						// stores true.
						boolean prev = false;
						if (checkedMap.containsKey(id))
							prev = checkedMap.get(id).booleanValue();
						prev = !prev;
						checkedMap.put(id, Boolean.valueOf(prev));
					}
				});
				boolean checked = false;
				// The box is restored from checkedMap on every bind, so ticks survive scrolling
				// and view reuse.
				if (checkedMap.containsKey(collapsedId))
					checked = checkedMap.get(collapsedId).booleanValue();
				cb.setChecked(checked);

				TextView divider = (TextView) view.findViewById(ResIds.id.contactDivider());
				divider.setVisibility(View.GONE);

				LinearLayout concat = (LinearLayout) view.findViewById(ResIds.id.contactLayout());
				concat.setVisibility(View.VISIBLE);
			} else {
				TextView tv = (TextView) view.findViewById(ResIds.id.contactDivider());
				String name = cursor.getString(cursor.getColumnIndex("name"));
				// Only the divider names "Number", "Other" and "Unknown" are replaced by localized
				// labels. Any other name is shown as it is.
				if (name.equals("Number"))
					name = getString(ResIds.string.labelNumber());
				else if (name.equals("Other"))
					name = getString(ResIds.string.labelOther());
				else if (name.equals("Unknown"))
					name = getString(ResIds.string.labelUnknown());
				tv.setText(name);

				tv = (TextView) view.findViewById(ResIds.id.contactDivider());
				tv.setVisibility(View.VISIBLE);

				LinearLayout concat = (LinearLayout) view.findViewById(ResIds.id.contactLayout());
				concat.setVisibility(View.GONE);
			}
		}

		@Override
		public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
			LinearLayout view = new LinearLayout(context);
			LayoutInflater li = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			li.inflate(ResIds.layout.contactItem(), view, true);
			return view;
		}
	}

	/**
	 * Static and public, and read by queryMembers through ContactsHelper.buildSelection. The list
	 * shows only the contacts this cursor holds.
	 */
	public static Cursor memberCursor = null;
	private Button cancelButton, confirmButton;
	private EditText nameInput;
	private CursorAdapter adapter;
	/**
	 * Maps contact id to tick state; absent means unticked. onResume creates it only when null,
	 * while onViewInflated always replaces it with an empty map.
	 */
	private HashMap<Long, Boolean> checkedMap;
	/**
	 * Ids of the account's contacts, in memberCursor order. Confirm walks this list, so only these
	 * contacts can be added to the new group.
	 */
	private ArrayList<Long> selectedIds = new ArrayList<Long>();
	private ContactsHelper contactsHelper;
	private String accountName;

	private Cursor queryMembers() {
		return contactsHelper.queryContacts(ContactsHelper.buildSelection(memberCursor), true);
	}

	protected CallServiceResolver getCallService() {
		return (CallServiceResolver) SpitzApplication.getServiceObject(2);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupAdminListLayout(ResIds.layout.addGroup(), ResIds.id.groupMemberList(),
				0, ResIds.string.addGroupTitle(), ResIds.prefs.addGroup());

		contactsHelper = new ContactsHelper(this);
		Intent i = getIntent();
		accountName = i.getStringExtra("account_name");
		Uri uri = RawContacts.CONTENT_URI.buildUpon()
				.appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, getString(ResIds.string.accountType()))
				.build();

		// Reset first because the field is static and could still hold a cursor from an earlier
		// instance. It stays null when the account has no raw contacts.
		memberCursor = null;
		Cursor cur = getContentResolver().query(uri, new String[] {
			CommonDataKinds.Phone.CONTACT_ID
		}, null, null, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				ArrayList<Long> array = new ArrayList<Long>();
				do {
					long id = cur.getLong(cur.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
					array.add(Long.valueOf(id));
				} while (cur.moveToNext());
				memberCursor = contactsHelper.queryByContactIds(array);
			}
			cur.close();
		}
		if (memberCursor != null && memberCursor.moveToFirst()) {
			do {
				long id = memberCursor.getLong(memberCursor.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
				selectedIds.add(Long.valueOf(id));
			} while (memberCursor.moveToNext());
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// the search key is swallowed on this screen
		if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The map is cleared only when the screen is closing, so ticks survive a pause that does
		// not finish the activity.
		if (isFinishing())
			checkedMap.clear();
	}

	@Override
	public void onResume() {
		getCallService().onSubscriberChanged(this, getCallService().getObjectLabel(this));
		super.onResume();

		if (checkedMap == null)
			checkedMap = new HashMap<Long, Boolean>();
	}

	public void onViewInflated(View view) {

		Cursor cur = queryMembers();
		adapter = new ContactCursorAdapter(cur);
		applyAdapter(adapter);

		checkedMap = new HashMap<Long, Boolean>();

		confirmButton = (Button) findViewById(ResIds.id.addGroupOk());
		confirmButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// trim ASCII and full-width spaces from both ends
				String gname = nameInput.getText().toString().replaceAll("^[\\s　]*",
						"").replaceAll("[\\s　]*$", "");
				// An empty or all-space name shows a toast and keeps the screen open.
				if (gname.length() == 0 || gname.equals("")) {
					Toast.makeText(AddGroupActivity.this, ResIds.string.groupNameEmpty(),
							Toast.LENGTH_SHORT).show();
					return;
				}

				// Looks for a non-deleted group in the same account with the same title. Any match
				// blocks creation. A null cursor lets the insert go ahead.
				Cursor cur = getContentResolver().query(
						Groups.CONTENT_SUMMARY_URI,
						null,
						new StringBuffer()
								.append(Groups.DELETED).append(" = 0")
								.append(" AND ")
								.append(Groups.ACCOUNT_NAME).append("=?")
								.append(" AND ")
								.append(Groups.ACCOUNT_TYPE).append("=?")
								.append(" AND ")
								.append(Groups.TITLE).append("=?")
								.toString(),
						new String[] {
								String.valueOf(accountName),
								getString(ResIds.string.accountType()),
								gname
						},
						null);
				if (cur != null) {
					if (cur.moveToFirst()) {
						Toast.makeText(AddGroupActivity.this, ResIds.string.groupAlreadyExists(),
								Toast.LENGTH_SHORT).show();
						cur.close();
						return;
					}
					cur.close();
				}

				ContentValues cv = new ContentValues(3);
				cv.put(Groups.TITLE, gname);
				cv.put(Groups.ACCOUNT_NAME, accountName);
				cv.put(Groups.ACCOUNT_TYPE, getString(ResIds.string.accountType()));
				Uri uri = Groups.CONTENT_URI;
				uri = getContentResolver().insert(uri, cv);

				// The new group's row id comes from the URI returned by the insert. If it is -1,
				// no members are added, but the screen still finishes.
				long gid = ContentUris.parseId(uri);
				if (gid != -1) {
					// Only ids that are both in selectedIds and ticked true get a membership. For
					// example, if contacts 7 and 9 are listed and only 9 is ticked, a single
					// GroupMembership row is inserted, for 9's first raw contact, with
					// GROUP_ROW_ID set to gid.
					for (int i = 0; i < selectedIds.size(); i++) {
						boolean checked = false;
						if (checkedMap.containsKey(selectedIds.get(i)))
							checked = checkedMap.get(selectedIds.get(i)).booleanValue();

						if (checked) {
							Cursor rid =
									getContentResolver().query(
											RawContacts.CONTENT_URI,
											new String[] { RawContacts._ID },
											new StringBuffer()
													.append(CommonDataKinds.Phone.CONTACT_ID).append(" = '")
													.append(selectedIds.get(i)).append('\'')
													.toString(),
											null,
											null);
							// Only the first raw contact found for the contact id is placed in the
							// group. cv is cleared first so the group's title and account values
							// are not carried into the data row.
							if (rid.moveToFirst()) {
								cv.clear();
								cv.put(GroupMembership.RAW_CONTACT_ID,
										Long.valueOf(rid.getLong(rid.getColumnIndex(RawContacts._ID))));
								cv.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
								cv.put(GroupMembership.GROUP_ROW_ID, Long.valueOf(gid));

								getContentResolver().insert(Data.CONTENT_URI, cv);
							}
							rid.close();
						}
					}
				}

				finish();
			}
		});
		cancelButton = (Button) findViewById(ResIds.id.addGroupCancel());
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		nameInput = (EditText) findViewById(ResIds.id.addGroupName());
	}

	@Override
	public void onItemClicked(ListView l, View v, int position, final long id) {
		Logger.debug("AddGroupActivity", "onListItemClick id:" + id);
		CheckBox cb = (CheckBox) v.findViewById(ResIds.id.contactCheck());
		boolean checked = false;
		if (checkedMap.containsKey(Long.valueOf(id)))
			checked = checkedMap.get(Long.valueOf(id)).booleanValue();
		checkedMap.put(Long.valueOf(id), Boolean.valueOf(!checked));
		cb.setChecked(!checked);

		super.onItemClicked(l, v, position, id);
	}

}
