/*
 * Lets the user tick favorite entries and delete them in one step. checkedMap is keyed by phone id
 * and seeded with every favorite as unchecked. Row clicks toggle it, it survives activity
 * recreation as a text string in the saved state, and updateDeleteButton reads it to enable the
 * delete button. The delete button opens dialog 0, whose confirm removes every checked favorite
 * and then rebuilds the map from what remains.
 */
package com.altaria.android.ims.call.client;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.altaria.android.ims.call.BaseListActivity;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.AppDataContract;
import com.altaria.android.ims.call.ImsTypeHolder.CallControlIds;
import com.altaria.android.ims.call.ImsTypeHolder.CallDrawables;
import com.altaria.android.ims.call.ImsTypeHolder.CallLayouts;
import com.altaria.android.ims.call.resources.ListOptions;
import com.altaria.android.ims.call.ImsTypeHolder.StringIds;

import app.agc.PhoneNumberFormat;
import app.call.resolver.CallServiceResolver;
import util.CommonDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FavoritesDeleteActivity extends BaseListActivity
{
	/**
	 * Fills one row from a FavoriteItem. A favorite the map has not seen yet is added as
	 * unchecked, so setChecked never unboxes a null.
	 */
	private final FavoritesPhotoController.ItemBoundListener itemBinder =
			new FavoritesPhotoController.ItemBoundListener()
			{
				public void onItemBound(View v, FavoritesPhotoController.FavoriteItem item)
				{
					TextView name = (TextView) v.findViewById(CallControlIds.favoritesDeleteName());
					TextView number = (TextView) v.findViewById(CallControlIds.favoritesDeleteLabel());
					TextView label = (TextView) v.findViewById(CallControlIds.favoritesDeleteNumber());
					ImageView icon = (ImageView) v.findViewById(CallControlIds.favoritesDeletePhoto());
					CheckBox checkBox = (CheckBox) v.findViewById(CallControlIds.favoritesDeleteCheckBox());
					name.setText(item.name);
					number.setText(item.label);
					label.setText(item.number);
					// The visibility of the number view follows item.photoVisibility.
					label.setVisibility(item.photoVisibility);
					icon.setImageBitmap(item.photo);
					if (checkedMap.get(item.contactId) == null)
					{
						checkedMap.put(item.contactId, false);
					}
					checkBox.setChecked(checkedMap.get(item.contactId));
				}
			};
	private FavoritesPhotoController listAdapter;
	protected final Map<Long, Boolean> checkedMap = (Map<Long, Boolean>) (Map) new HashMap();

	private Dialog createDeleteDialog()
	{
		return new android.app.AlertDialog.Builder(this)
				.setTitle(StringIds.deleteDialogTitle())
				.setMessage(StringIds.deleteDialogMessage())
				.setPositiveButton(StringIds.deleteDialogConfirm(), new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which)
					{
						// The order matters. Rows are deleted first, then the map is rebuilt from
						// the remaining favorites so the deleted ids drop out, and only then is
						// the button recomputed, which leaves it disabled.
						deleteCheckedPhones(checkedMap.entrySet().iterator());
						listAdapter.getAdapter().notifyDataSetChanged();
						resetCheckedMap();
						updateDeleteButton();
					}
				}).setNeutralButton(StringIds.deleteDialogCancel(), null).create();
	}

	private List<Long> queryPhoneIds()
	{
		List<Long> groups = new ArrayList();
		// Reads phone_id for every favorite in _id order; duplicate ids collapse once they are put
		// into checkedMap.
		Cursor groupCursor = getContentResolver().query(AppDataContract.Favorites.CONTENT_URI, new String[] {
				"_id", "phone_id"
		}, null, null, "_id ASC");
		if (groupCursor != null)
		{
			if (groupCursor.moveToFirst())
			{
				do
				{
					groups.add(Long.valueOf(groupCursor.getLong(groupCursor.getColumnIndex("phone_id"))));
				} while (groupCursor.moveToNext());
			}
			groupCursor.close();
		}
		return groups;
	}

	private void resetCheckedMap()
	{
		List<Long> groups = queryPhoneIds();
		checkedMap.clear();
		Long group;
		// The put runs as the loop's update step after each next(), so every remaining favorite
		// ends unchecked.
		for (Iterator i$ = groups.iterator(); i$.hasNext(); checkedMap.put(group, Boolean.valueOf(false)))
		{
			group = (Long) i$.next();
		}

	}

	private void restoreCheckedState(Bundle savedInstanceState)
	{
		if (savedInstanceState == null)
		{
			return;
		}
		// The saved format is id:bool pairs joined by commas with a trailing comma. For example,
		// "12:true,7:false," restores {12=true, 7=false}, and split drops the empty tail.
		String stringState = savedInstanceState.getString("save_state_key_check_map_values");
		if (stringState == null)
		{
			return;
		}
		String values[] = stringState.split(",");
		if (values == null)
		{
			return;
		}
		long phoneId;
		String as[];
		int j = (as = values).length;
		for (int i = 0; i < j; i++)
		{
			String s = as[i];
			if (s == null)
			{
				continue;
			}
			String vaules[] = s.split(":");
			// An id that cannot be parsed stays -1 and the entry is skipped; a missing or bad flag
			// leaves the entry unchecked.
			phoneId = -1L;
			try
			{
				phoneId = Long.parseLong(vaules[0]);
			}
			catch (Exception exception1)
			{
			}
			boolean isChecked = false;
			try
			{
				isChecked = Boolean.parseBoolean(vaules[1]);
			}
			catch (Exception exception2)
			{
			}
			if (phoneId != -1L)
			{
				// Restored entries are written over the current map rather than replacing it.
				checkedMap.put(Long.valueOf(phoneId), Boolean.valueOf(isChecked));
			}
		}

	}

	private void saveCheckedState(Bundle state)
	{
		if (state == null)
		{
			return;
		}
		StringBuilder saveText = new StringBuilder();
		for (java.util.Map.Entry item : checkedMap.entrySet())
		{
			saveText.append(item.getKey()).append(":").append(item.getValue()).append(",");
		}

		state.putString("save_state_key_check_map_values", saveText.toString());
	}

	private void updateDeleteButton()
	{
		View deleteButton = findViewById(CallControlIds.favoritesDeleteButton());
		boolean visible = false;
		Iterator i$ = checkedMap.values().iterator();
		// The button is enabled as soon as one true value is found; an empty map leaves it
		// disabled.
		do
		{
			if (!i$.hasNext())
			{
				break;
			}
			boolean value = ((Boolean) i$.next()).booleanValue();
			if (value)
			{
				visible = true;
				break;
			}
		} while (true);
		deleteButton.setEnabled(visible);
	}

	protected CallServiceResolver getServiceHelper()
	{
		return (CallServiceResolver) SpitzApplication.getServiceObject(2);
	}

	protected int deleteCheckedPhones(java.util.Iterator<java.util.Map.Entry<Long, Boolean>> iterator)
	{
		StringBuilder sb = new StringBuilder();
		List args = new ArrayList();
		boolean firstCheck = true;
		// Builds one OR clause with a placeholder per checked id. For example, {3=true, 5=false,
		// 9=true} gives "phone_id=? OR phone_id=?" with 3 and 9, in map iteration order.
		do
		{
			if (!iterator.hasNext())
			{
				break;
			}
			java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
			if (((Boolean) entry.getValue()).booleanValue())
			{
				if (firstCheck)
				{
					firstCheck = false;
				}
				else
				{
					sb.append(" OR ");
				}
				sb.append("phone_id=?");
				args.add(String.valueOf(entry.getKey()));
			}
		} while (true);
		// With nothing checked, no delete is sent to the provider and 0 is returned.
		if (args.size() == 0)
		{
			return 0;
		}
		String argArray[] = new String[args.size()];
		int i = 0;
		String s;
		for (Iterator arg$ = args.iterator(); arg$.hasNext(); argArray[i++] = s)
		{
			s = (String) arg$.next();
		}

		// Returns the provider's count of deleted rows.
		return getContentResolver()
				.delete(AppDataContract.Favorites.CONTENT_URI, sb.toString(), argArray);
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setupAdminListLayout(CallLayouts.favoritesDelete(), CallControlIds.favoritesDeleteList(),
				CallDrawables.favoritesDeleteIcon(), StringIds.favoritesDeleteScreenTitle(),
				ListOptions.getDefault());
		listAdapter = new FavoritesPhotoController(this, CallLayouts.favoritesDeleteItem());
		listAdapter.setItemBoundListener(itemBinder);
		PhoneNumberFormat.init(this);
	}

	protected void onDestroy()
	{
		super.onDestroy();
		listAdapter.release();
	}

	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{
		// Key code 84 is consumed so this screen ignores it; every other key goes to the base
		// class.
		if (keyEvent.getKeyCode() == 84)
		{
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, keyEvent);
		}
	}

	protected void onPause()
	{
		super.onPause();
		// The controller is active only while the screen is resumed.
		listAdapter.setActive(false);
	}

	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Reapplies the saved ticks, then recomputes the button that onViewInflated disabled.
		restoreCheckedState(savedInstanceState);
		updateDeleteButton();
	}

	protected void onResume()
	{
		getServiceHelper().onSubscriberChanged(this, getServiceHelper().getObjectLabel(this));
		super.onResume();
		listAdapter.setActive(true);
		// Reloads the controller's items each time the screen resumes.
		listAdapter.refresh();
	}

	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		saveCheckedState(outState);
	}

	public void onViewInflated(View view)
	{
		View deleteButton = findViewById(CallControlIds.favoritesDeleteButton());
		deleteButton.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View arg0)
			{
				CommonDialogFragment.showFromActivity(FavoritesDeleteActivity.this, 0, null);
			}
		});
		// The button starts disabled; updateDeleteButton enables it once any row is checked.
		deleteButton.setEnabled(false);
		Button cancelButton = (Button) findViewById(CallControlIds.favoritesDeleteCancelButton());
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View arg0)
			{
				finish();
			}
		});
		// The map is seeded before the adapter is attached, so every bound row finds an entry.
		resetCheckedMap();
		applyAdapter(listAdapter.getAdapter());
	}

	public void onItemClicked(ListView listView, View v, int position, long contactId)
	{
		super.onItemClicked(listView, v, position, contactId);
		CheckBox checkBox = (CheckBox) v.findViewById(CallControlIds.favoritesDeleteCheckBox());
		checkBox.toggle();
		// The row id becomes the key that deleteCheckedPhones matches against phone_id, and the
		// stored value is the checkbox's state after toggle.
		checkedMap.put(Long.valueOf(contactId), Boolean.valueOf(checkBox.isChecked()));
		updateDeleteButton();
	}

	public Dialog createDialog(int id, Bundle extras, CommonDialogFragment dlg)
	{
		switch (id)
		{
			// Id 0 matches the showFromActivity call on the delete button; other ids go to the
			// base class.
			case 0:
				return createDeleteDialog();
		}
		return super.createDialog(id, extras, dlg);
	}
}
