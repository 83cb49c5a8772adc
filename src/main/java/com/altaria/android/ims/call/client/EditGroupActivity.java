/*
 * Lets the user rename a contact group and choose which contacts belong to it. onCreate finds
 * every group row with the passed title, records which contacts are already members and which
 * contacts in the same accounts could be, and keeps the group and contact cursors in static
 * fields. onViewInflated lists those contacts through GroupContactsAdapter and copies the starting
 * membership into a working map that row clicks and checkboxes toggle. Save compares the working
 * map with the starting one and inserts or deletes only the membership rows whose state changed,
 * after optionally renaming every matching group.
 */
package com.altaria.android.ims.call.client;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.InputType;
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
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.ImsTypeHolder.CallControlIds;
import com.altaria.android.ims.call.ImsTypeHolder.CallDrawables;
import com.altaria.android.ims.call.ImsTypeHolder.CallLayouts;
import com.altaria.android.ims.call.resources.ListOptions;
import com.altaria.android.ims.call.ImsTypeHolder.StringIds;

import app.agc.ContactsHelper;
import app.call.dialog.ImsActions;
import app.call.resolver.CallServiceResolver;
import util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class EditGroupActivity extends BaseListActivity implements ImsActions
{
	private ArrayList<Long> contactIds = new ArrayList<Long>();
	/**
	 * Maps each contact id to true if it was a member of any matching group when the screen
	 * opened. Clicks never change it, so the save step can compare against it.
	 */
	private HashMap<Long, Boolean> originalMembership;
	/**
	 * Working copy of originalMembership, created in onViewInflated and toggled by clicks. A key
	 * missing from it counts as unchecked.
	 */
	private HashMap<Long, Boolean> checkedState;
	/**
	 * Maps a contact id to the id of the group whose account holds one of its raw contacts. If a
	 * contact has raw contacts in several matched accounts, the group seen last wins. This
	 * supplies the DATA1 group id for inserts and deletes.
	 */
	private HashMap<Long, Long> contactGroupIds;
	private EditText titleEditText;
	private CursorAdapter adapter;
	private Button saveButton;
	private Button cancelButton;
	private String groupTitle;
	private String groupDisplayName;
	private boolean systemGroup;
	/**
	 * Left open after onCreate; the save handler rewinds it to rename each matching group.
	 */
	public static Cursor groupCursor;
	/**
	 * Holds the contacts offered in the list; getGroupContacts builds its selection from this
	 * cursor.
	 */
	public static Cursor contactsCursor;
	private ContactsHelper contactsHelper;

	private Cursor getGroupContacts()
	{
		// Builds a selection from the current rows of contactsCursor, so it must run after
		// onCreate has set that cursor.
		return contactsHelper.queryContacts(ContactsHelper.buildSelection(contactsCursor), true);
	}

	protected CallServiceResolver getServiceHelper()
	{
		return (CallServiceResolver) SpitzApplication.getServiceObject(2);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setupAdminListLayout(CallLayouts.editGroup(), CallControlIds.editGroupList(), 0,
				StringIds.editGroupScreenTitle(), ListOptions.getDefault());
		contactsHelper = new ContactsHelper(this);

		Intent intent = getIntent();
		groupTitle = intent.getStringExtra("group_title");
		systemGroup = intent.getBooleanExtra("group_system", false);
		groupDisplayName = intent.getStringExtra("group_display");
		originalMembership = new HashMap<Long, Boolean>();
		contactGroupIds = new HashMap<Long, Long>();
		// The same title can exist once per account, so every group row with it is read, each
		// giving its id and owning account name.
		groupCursor = getContentResolver().query(Groups.CONTENT_SUMMARY_URI,
												 new String[]
												 {
														 Groups._ID, Groups.ACCOUNT_NAME
												 },
												 Groups.TITLE + " = ?",
												 new String[]
												 {
														 String.valueOf(groupTitle)
												 }, null);
		if ((null != groupCursor) && (groupCursor.moveToFirst()))
		{
			long group;
			String accountName;
			ArrayList<Long> rawIds = new ArrayList<Long>();
			Cursor groupsCursor;
			Cursor rawContsctsCursor;
			do
			{
				// Collect the contacts that are already members of this group
				groupsCursor = getContentResolver().query(Data.CONTENT_URI,
														  new String[]
														  {
																  Data.CONTACT_ID
														  }, Data.MIMETYPE + " =? AND " + Data.DATA1 + " =?",
														  new String[]
														  {
																  GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(group = groupCursor.getLong(0))
														  }, null);
				if (groupsCursor != null)
				{
					if (groupsCursor.moveToFirst())
					{
						do
						{
							// Only true is ever stored; a contact found in two matched groups just
							// overwrites the same entry.
							originalMembership.put(groupsCursor.getLong(0), true);
						} while (groupsCursor.moveToNext());
					}
					groupsCursor.close();
				}
				accountName = groupCursor.getString(1);
				// Any contact with a raw contact in the group's account is a candidate, whether or
				// not it is already a member. RawContacts.CONTACT_ID is the column read, so rawIds
				// receives contact ids.
				rawContsctsCursor = getContentResolver().query(RawContacts.CONTENT_URI,
															   new String[]
															   {
																	   RawContacts.CONTACT_ID
															   }, ContactsContract.RawContacts.ACCOUNT_NAME
																	  + " = ?",
															   new String[]
															   {
																	   String.valueOf(accountName)
															   }, null);
				if (rawContsctsCursor != null)
				{
					if (rawContsctsCursor.moveToFirst())
					{
						do
						{
							// A contact is added once per raw contact, so rawIds may hold the same
							// id more than once.
							rawIds.add(rawContsctsCursor.getLong(0));
							contactGroupIds.put(rawContsctsCursor.getLong(0), group);
						} while (rawContsctsCursor.moveToNext());
					}
					rawContsctsCursor.close();
				}
			} while (groupCursor.moveToNext());

			// Runs once, after every group has been scanned, with the candidates from all matched
			// accounts.
			contactsCursor = contactsHelper.queryContactsByIds(rawIds);
		}

		if ((null != contactsCursor) && (contactsCursor.moveToFirst()))
		{
			do
			{
				// contactIds fixes which contacts the save loop walks; a contact missing from this
				// cursor is never changed on save.
				contactIds.add(contactsCursor.getLong(contactsCursor.getColumnIndex(Data.CONTACT_ID)));
			} while (contactsCursor.moveToNext());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The search key is consumed so it does nothing here; other keys go to the base class.
		if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onPause()
	{
		super.onPause();
		// The maps are cleared only when the activity is really ending, so a pause keeps the
		// user's pending choices.
		if (isFinishing())
		{
			checkedState.clear();
			originalMembership.clear();
			contactGroupIds.clear();
		}
	}

	public void onResume()
	{
		getServiceHelper().onSubscriberChanged(this, getServiceHelper().getObjectLabel(this));
		super.onResume();
	}

	@Override
	public void onViewInflated(View view)
	{
		adapter = new GroupContactsAdapter(getGroupContacts());
		applyAdapter(adapter);
		checkedState = new HashMap<Long, Boolean>();
		// Copying rather than sharing the map keeps originalMembership as the baseline the save
		// handler compares against.
		checkedState.putAll(originalMembership);
		saveButton = (Button) findViewById(CallControlIds.editGroupSaveButton());
		saveButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// A single ContentValues is reused: first for the title, then cleared and refilled
				// for each membership insert.
				ContentValues values = new ContentValues(3);

				// Strips leading and trailing whitespace, including the full-width space
				// character, so a name made only of spaces counts as empty.
				String title = titleEditText.getText().toString().replaceAll("^[\\s　]*", "").replaceAll("[\\s　]*$", "");
				if ((0 == title.length()) || (title.equals("")))
				{
					Toast.makeText(EditGroupActivity.this, StringIds.groupNameEmpty(), Toast.LENGTH_SHORT).show();
					return;
				}

				// An unchanged name skips both the duplicate check and the rename.
				if (!title.equals(groupDisplayName))
				{
					// Any non-deleted group already using the new name stops the save entirely,
					// and no membership change is written either.
					Cursor groupCur = getContentResolver().query(Groups.CONTENT_SUMMARY_URI, null,
																 "deleted = 0 AND title=?", new String[]
																 {
																		 title
																 }, null);
					if (groupCur != null)
					{
						if (groupCur.moveToFirst())
						{
							Toast.makeText(EditGroupActivity.this, StringIds.groupNameExists(), Toast.LENGTH_SHORT).show();
							groupCur.close();
							return;
						}
						groupCur.close();
					}

					values.put(Groups.TITLE, title);
					// onCreate read groupCursor to its end, so moveToFirst rewinds it. Every group
					// row with the old title then gets the new one, keeping the per-account copies
					// in step.
					if (!((groupCursor == null) || (!groupCursor.moveToFirst())))
					{
						do
						{
							getContentResolver().update(Groups.CONTENT_URI, values, Groups._ID + "=?",
														new String[]
														{
																String.valueOf(groupCursor.getLong(0))
														});
						} while (groupCursor.moveToNext());
					}

				}

				// Add or remove group memberships whose checked state changed
				for (int i = 0; i < contactIds.size(); i++)
				{
					// A contact that started as a member writes only when its state flipped. For
					// example, contact 42 going from true to false deletes one membership row,
					// while 42 staying true writes nothing.
					if (originalMembership.containsKey(contactIds.get(i)))
					{
						boolean bfirst = originalMembership.get(contactIds.get(i));
						boolean bsecond = checkedState.get(contactIds.get(i));
						if (bfirst != bsecond)
						{
							// Only the first raw contact returned for the contact is used for the
							// insert or delete.
							Cursor cursor = getContentResolver().query(
									RawContacts.CONTENT_URI,
									new String[]
											{
													RawContacts._ID
											},
									RawContacts.CONTACT_ID + " = '" + String.valueOf(contactIds.get(i)) + "'",
									null,
									null);
							if (cursor.moveToFirst())
							{
								if (bsecond)
								{
									// Clearing drops the TITLE put earlier, which would otherwise
									// be sent as a column of the Data row.
									values.clear();
									values.put
											(
													GroupMembership.RAW_CONTACT_ID, cursor.getLong(cursor.getColumnIndex(
													RawContacts._ID
											))
											);
									values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
									values.put(GroupMembership.DATA1, contactGroupIds.get(contactIds.get(i)));
									getContentResolver().insert(Data.CONTENT_URI, values);
								}
								else
								{
									Logger.debug("EditGroupActivity", "onchange");
									// Matches on raw contact, membership mimetype and group id, so
									// only this group's membership row for that raw contact is
									// removed.
									getContentResolver().delete
											(
													Data.CONTENT_URI, Data.RAW_CONTACT_ID + "=? AND " +
																			  Data.MIMETYPE + "=? AND " +
																			  Data.DATA1 + "=?",
													new String[]
													{
															String.valueOf(cursor.getLong(
																	cursor.getColumnIndex(RawContacts._ID)
																)),
															GroupMembership.CONTENT_ITEM_TYPE,
															String.valueOf((long) contactGroupIds.get(contactIds.get(i)))
													}
											);
								}
							}
							cursor.close();
						}
					}
					else
					{
						// A contact outside the group at the start is added only if it is now
						// checked; an absent or false entry writes nothing.
						boolean bsecond = false;
						if (checkedState.containsKey(contactIds.get(i)))
						{
							bsecond = checkedState.get(contactIds.get(i));
						}
						if (bsecond)
						{
							Cursor cursor = getContentResolver().query(
									RawContacts.CONTENT_URI,
									new String[]
											{
													RawContacts._ID
											}, RawContacts.CONTACT_ID + " = '" + String.valueOf(contactIds.get(i)) + "'",
									null,
									null);
							if (cursor.moveToFirst())
							{
								values.clear();
								values.put
										(
												GroupMembership.RAW_CONTACT_ID, cursor.getLong(cursor.getColumnIndex(RawContacts._ID
										))
										);
								values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
								values.put(GroupMembership.DATA1, contactGroupIds.get(contactIds.get(i)));
								getContentResolver().insert(Data.CONTENT_URI, values);
							}
							cursor.close();
						}
					}
				}
				// finish runs only after all writes; the early returns above leave the screen open
				// so the name can be corrected.
				finish();

			}
		});
		cancelButton = (Button) findViewById(CallControlIds.editGroupCancelButton());
		cancelButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		titleEditText = (EditText) findViewById(CallControlIds.editGroupTitle());
		titleEditText.setText(groupDisplayName);
		// A system group keeps its name because the field is made non-editable and non-focusable,
		// but its memberships can still be changed.
		if (systemGroup)
		{
			titleEditText.setMovementMethod(null);
			titleEditText.setLinksClickable(false);
			titleEditText.setInputType(InputType.TYPE_NULL);
			titleEditText.setFocusable(false);
			titleEditText.setFocusableInTouchMode(false);
		}

	}

	@Override
	public void onItemClicked(ListView parent, View view, int position, long id)
	{
		Logger.debug("EditGroupActivity", "onListItemClick id:" + id);
		CheckBox check = (CheckBox) view.findViewById(CallControlIds.editGroupCheckBox());
		boolean bchecked = false;
		// The row id is the cursor's _id, which the save loop looks up as a contact id. A missing
		// entry counts as unchecked, so the first click checks the row.
		if (checkedState.containsKey(id))
		{
			bchecked = checkedState.get(id);
		}
		checkedState.put(id, !bchecked);
		// The checkbox is set by hand here because the tap landed on the row, not on the box.
		check.setChecked(!bchecked);
		super.onItemClicked(parent, view, position, id);
	}

	private class GroupContactsAdapter extends CursorAdapter
	{

		public GroupContactsAdapter(Cursor c)
		{
			// FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch the cursor for content
			// changes.
			super(EditGroupActivity.this, c, FLAG_REGISTER_CONTENT_OBSERVER);
		}

		public void bindView(View view, Context context, Cursor cursor)
		{
			long id = cursor.getLong(cursor.getColumnIndex(Data._ID));
			// Rows with _id -1 are section headers; all other rows are contacts.
			if (id != -1)
			{
				ImageView imgView = (ImageView) view.findViewById(CallControlIds.editGroupPhoto());
				int photoId = cursor.getInt(cursor.getColumnIndex("photoid"));
				// A photoid of -1 means there is no photo. Otherwise the photo blob is fetched,
				// and any query or read failure falls back to the default image.
				if (photoId == -1)
				{
					imgView.setImageResource(CallDrawables.defaultContactPhoto());
				}
				else
				{
					Cursor pCursor = null;
					Uri photoUri = ContentUris.withAppendedId(ContactsHelper.PHOTO_URI, photoId);
					try
					{
						pCursor = getContentResolver().
								query(photoUri, new String[]
										{
												ContactsHelper.PHOTO_DATA_COLUMN
										}, null, null, null);
					}
					catch (Exception e)
					{
						Logger.warn("EditGroupActivity", "getPhotoDataQuery:Exception = " + e);
					}
					byte[] data = null;
					if (null != pCursor)
					{
						// If the cursor is empty, getBlob throws, data stays null and the default
						// image is shown.
						pCursor.moveToFirst();
						try
						{
							data = pCursor.getBlob(0);
						}
						catch (Exception e)
						{
							data = null;
						}
						pCursor.close();
					}

					if (null != data)
					{
						imgView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
					}
					else
					{
						imgView.setImageResource(CallDrawables.defaultContactPhoto());
					}
				}

				TextView name = (TextView) view.findViewById(CallControlIds.editGroupName());
				String nameStr = cursor.getString(cursor.getColumnIndex("name"));
				if (null == nameStr || nameStr.length() == 0)
				{
					name.setText(StringIds.unknownName());
				}
				else
				{
					name.setText(nameStr);
				}

				TextView number = (TextView) view.findViewById(CallControlIds.editGroupNumber());
				// Looked up for each bound row; a null or empty number hides the field instead of
				// leaving a blank line.
				String phoneNumber = contactsHelper.getPhoneNumber(id);
				if (null != phoneNumber && phoneNumber.length() != 0)
				{
					number.setText(phoneNumber);
					number.setVisibility(View.VISIBLE);
				}
				else
				{
					number.setVisibility(View.GONE);
				}

				CheckBox check = (CheckBox) view.findViewById(CallControlIds.editGroupCheckBox());
				check.setTag(id);
				// A tap on the box itself toggles the map directly, since the CheckBox already
				// flips its own display. The id comes from the tag because views are recycled.
				check.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						Long id = (Long) v.getTag();
						boolean bchecked = false;
						if (checkedState.containsKey(id))
						{
							bchecked = checkedState.get(id);
						}
						checkedState.put(id, !bchecked);
					}
				});
				// A recycled view must take its checked state from the map, never from the row it
				// showed before.
				boolean bchecked = false;
				if (checkedState.containsKey(id))
				{
					bchecked = checkedState.get(id);
				}
				check.setChecked(bchecked);
				((TextView) view.findViewById(CallControlIds.editGroupHeader())).setVisibility(View.GONE);
				((LinearLayout) view.findViewById(CallControlIds.editGroupContactRow()))
						.setVisibility(View.VISIBLE);
			}
			else
			{
				// Section header row
				TextView nameTxt = (TextView) view.findViewById(CallControlIds.editGroupHeader());
				String nameStr = cursor.getString(cursor.getColumnIndex("name"));
				// These fixed header names from the cursor are replaced with localized strings;
				// any other name is shown unchanged.
				if (nameStr.equals("Number"))
				{
					nameStr = getString(StringIds.numberHeader());
				}
				else if (nameStr.equals("Other"))
				{
					nameStr = getString(StringIds.otherHeader());
				}
				else if (nameStr.equals("Unknown"))
				{
					nameStr = getString(StringIds.unknownName());
				}
				nameTxt.setText(nameStr);
				((TextView) view.findViewById(CallControlIds.editGroupHeader())).setVisibility(View.VISIBLE);
				((LinearLayout) view.findViewById(CallControlIds.editGroupContactRow())).setVisibility(View.GONE);
			}
		}

		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// Each row holds both the header and the contact layout. bindView shows one and hides
			// the other, so both visibilities are set on every bind.
			LinearLayout contactView = new LinearLayout(context);
			((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(CallLayouts.editGroupItem(),
																							  contactView, true);
			return contactView;

		}

	}

}
