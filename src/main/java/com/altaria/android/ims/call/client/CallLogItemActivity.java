/*
 * Shows the detail screen for one call-log record, with a list of numbers the user can pick to act
 * on. onCreate loads the record from the intent's data URI. onViewInflated attaches an empty
 * adapter and starts loader 0, whose background load builds the contact's numbers cursor.
 * onLoadFinished then refreshes the header details and swaps that cursor into the list, or a built
 * placeholder when the cursor is null; while refreshing, cached name, type and label in the call
 * log are rewritten when contacts data differs. Tapping a row either opens the contact editor or
 * logs a call event and finishes, and on dual-SIM devices a content observer on the record's URI
 * reloads the record and restarts the loader.
 */
package com.altaria.android.ims.call.client;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.altaria.android.ims.call.BaseListActivity;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.CallLog2;
import com.altaria.android.ims.call.provider.CallLogStore;

import app.call.dialog.ImsActions;
import app.agc.CallerNameLookup;
import app.agc.ContactsHelper;
import app.agc.PhoneNumberFormat;
import app.agc.SimpleCursorLoader;
import app.agc.Request;
import app.carrier.ActivityHost;
import app.locator.SessionCache;
import app.call.resolver.CallServiceResolver;
import util.AppUtils;
import util.CursorCloser;
import util.Logger;

import java.text.MessageFormat;

/**
 * Subclasses can change the duration value, footer text, contact lookups, record updates, icons
 * and click handling through the protected hooks below.
 */
public class CallLogItemActivity extends BaseListActivity implements ImsActions, LoaderManager.LoaderCallbacks
{
    /**
     * Turns a nonzero numeric number type into its display label; type 0 rows use their own label
     * column instead.
     */
    private ContactsHelper phoneTypeHelper;
    private CursorAdapter adapter;
    /**
     * The call-log record being shown; set in onCreate and again by loadCallItem, and its cached
     * name, type, label and phone id are updated in place by updateDetails.
     */
    protected CallLog2.CallRecord callItem;

    /**
     * Holds whatever cursor the list currently shows: the loader's result from buildNumberCursor,
     * or the one- or two-row placeholder built by updateAdapterCursor when that result is null.
     * Closed in onLoadFinished when replaced and in onDestroy.
     */
    private MatrixCursor placeholderCursor;

    /**
     * True while the list shows the built placeholder rather than contact numbers; bindView and
     * openCallLogItem branch on it to choose labels and the click action.
     */
    private boolean usingPlaceholder;

    /**
     * Static, so the last value read from the CURRENT_TAB extra is shared by every instance; -1
     * when the extra is absent, which picks the non-first-tab title and strings.
     */
    private static int currentTab = -1;
    /**
     * Besides naming tabs, firstTab and secondTab serve as the ids of the two placeholder rows;
     * openCallLogItem treats id 2 as the add-contact row.
     */
    private final int firstTab = 1;
    private final int secondTab = 2;

    /**
     * Set from service object 2 in onCreate and null until then, which is why onDestroy checks it
     * before asking isDualSim.
     */
    private CallServiceResolver callLogService = null;

    public CallLogItemActivity()
    {
    }

    /**
     * Returns every phone number of the contact that owns the call's number on the call's phone
     * id, with rows for the call's own number first. Returns null when contacts permission is
     * missing, the query fails or no contact row matches. The first query only finds the owning
     * contact id; the second fetches all that contact's phone rows, which are walked twice so the
     * ordering does not depend on the provider. Runs on the loader's background thread.
     */
    private MatrixCursor buildNumberCursor(Context ctx)
    {
        Cursor contactsCursor = null;

        if (hasContactsPermission())
        {
            // Matches the number as stored or with separators stripped
            contactsCursor = ctx.getContentResolver().query(
                    ContactsHelper.PHONES_URI,
                    null,
                    "(" + ContactsHelper.NUMBER + "=? OR REPLACE(REPLACE(REPLACE(REPLACE("
                            + ContactsHelper.NUMBER + ",'-',''),' ',''),'(',''),')','')=?) AND " + ContactsHelper.PHONE_ID + "='" + callItem.getPhoneId()+"'",
                    new String[] { PhoneNumberFormat.formatForDisplay(this, callItem.getNumber()), callItem.getNumber() }, null);
        }

        // Null here means no permission or a failed query; the loader then delivers null and
        // updateAdapterCursor builds the placeholder.
        if (null == contactsCursor)
        {
            return null;
        }

        MatrixCursor matrixCursor = null;

        // With no matching row matrixCursor stays null, so an unknown number also falls back to
        // the placeholder list.
        if (contactsCursor.moveToFirst())
        {
            matrixCursor = new MatrixCursor(ContactsHelper.NUMBER_COLUMNS);
            // Only the first match is used; if several contacts hold the number, the others are
            // ignored.
            long contactId = contactsCursor
                    .getLong(contactsCursor.getColumnIndex(ContactsHelper.CONTACT_ID));
            Cursor cursor = ctx.getContentResolver().query(
                    ContactsHelper.PHONES_URI,
                    null,
                    ContactsHelper.CONTACT_ID + "=?",
                    new String[] { String.valueOf(contactId)}, null);

            if (null != cursor)
            {
                if (cursor.moveToFirst())
                {
                    // The call's own number first, then the contact's other numbers
                    do
                    {
                        String number = cursor.getString(cursor.getColumnIndex(ContactsHelper.NUMBER));
                        // Matches either the raw call number or its display-formatted form, the
                        // same two forms the first query binds.
                        if (number.equals(callItem.getNumber()) || number.equals(PhoneNumberFormat.formatForDisplay(this, callItem.getNumber())))
                        {
                        	// Dashes are removed before normalizing, so a stored "012-345" is
                        	// handed to normalizeNumber as "012345".
                        	number = Request.normalizeNumber(number.replace("-", ""));
                            int numberType = cursor.getInt(cursor.getColumnIndex(ContactsHelper.TYPE));
                            String label = cursor.getString(cursor.getColumnIndex(ContactsHelper.LABEL));

                            // An empty or missing custom label falls back to the default number
                            // label string, so the row always has text for bindView.
                            if (label == null || label.length() == 0)
                            {
                                label = getString(ImsTypeHolder.StringIds.defaultNumberLabel());
                            }

                            // The first column carries the call's phone id on every row, not the
                            // contact's row id.
                            matrixCursor.addRow(new Object[] { callItem.getPhoneId(),
                            		number, numberType, label });

                            Logger.info("CallLogItemActivity", "id:"+callItem.getPhoneId()+" num:"+number+" typenum:"+numberType+" label:"+label);
                        }
                    } while (cursor.moveToNext());

                    // Rewinds for the second pass, since the loop above ended past the last row.
                    cursor.moveToFirst();
                    do
                    {
                        String number = cursor.getString(cursor.getColumnIndex(ContactsHelper.NUMBER));
                        // Exact negation of the first-pass test, so each phone row lands in
                        // exactly one of the two passes.
                        if (!number.equals(callItem.getNumber()) && !number.equals(PhoneNumberFormat.formatForDisplay(this, callItem.getNumber())))
                        {
                        	number = Request.normalizeNumber(number.replace("-", ""));
                            int numberType = cursor.getInt(cursor.getColumnIndex(ContactsHelper.TYPE));
                            String label = cursor.getString(cursor.getColumnIndex(ContactsHelper.LABEL));

                            if (label == null || label.length() == 0)
                            {
                                label = getString(ImsTypeHolder.StringIds.defaultNumberLabel());
                            }

                            matrixCursor.addRow(new Object[] { callItem.getPhoneId(),
                            		number, numberType,  label });

                            Logger.info("CallLogItemActivity", "id:"+callItem.getPhoneId()+" num:"+number+" typenum:"+numberType+" label:"+label);
                        }
                    } while (cursor.moveToNext());
                }

                // contactsCursor is closed below on both the match and the no-match paths.
                cursor.close();
            }
        }

        contactsCursor.close();
        return matrixCursor;
    }

    /**
     * Finds phone rows that match the number and also carry the given phone id; returns null
     * without contacts permission. The number matches either its display-formatted form or, for a
     * stored value such as "(012) 345-6789", the form with dashes, spaces and parentheses
     * stripped, "0123456789", compared with the raw number.
     */
    private Cursor queryContactByIdAndNumber(long phoneId, String phoneNumber)
    {
        if (hasContactsPermission())
        {
            return this.getContentResolver().query(ContactsHelper.PHONES_URI,
                    new String[]
                            {
                                    ContactsHelper.NUMBER,
                                    ContactsHelper.TYPE,
                                    ContactsHelper.LABEL,
                                    ContactsHelper.DISPLAY_NAME,
                                    ContactsHelper.PHOTO_ID,
                                    ContactsHelper.PHONE_ID,
                            },
                    "(" + ContactsHelper.NUMBER + "=? OR REPLACE(REPLACE(REPLACE(REPLACE("
                            + ContactsHelper.NUMBER + ",'-',''),' ',''),'(',''),')','')=?) AND "+ContactsHelper.PHONE_ID+"=?",
                    new String[]
                            {
                                    PhoneNumberFormat.formatForDisplay(this, phoneNumber),
                                    String.valueOf(phoneNumber),
                                    String.valueOf(phoneId),
                            },
                    null
            );
        }

        return null;
    }

    /**
     * Checks only the first entry of ActivityHost.CONTACT_PERMISSIONS; every contacts query in
     * this class is gated on it, returning null or skipping work when it is denied.
     */
    private boolean hasContactsPermission()
    {
        boolean hasContactsPermission;

        hasContactsPermission = ContextCompat.checkSelfPermission(this,
                ActivityHost.CONTACT_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED;

        Logger.debug("CallLogItemActivity", "hasPermissionReadContacts: granted=[" + hasContactsPermission + "]");

        return hasContactsPermission;
    }

    /**
     * Called from the content observer; re-reads the record first so updateDetails, run after the
     * restarted loader finishes, sees fresh data.
     */
    private void reloadCallLog()
    {
        loadCallItem();

        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    /**
     * Unlike onCreate, tolerates a missing intent or URI and leaves callItem null in that case.
     */
    private void loadCallItem()
    {
        Intent intent = getIntent();

        Uri uri = null != intent ? intent.getData() : null;

        Logger.info("CallLogItemActivity", "uri=[" + uri + "]");

        callItem = null != uri ? ((CallLogStore) SessionCache.getEntry(9)).queryItem(this, uri) : null;

        Logger.info("CallLogItemActivity", "item=[" + callItem + "]");
    }

    /**
     * Called after each load. A null placeholderCursor means buildNumberCursor found nothing, so a
     * row with id 1 for the call's number is built, plus a row with id 2 for adding a contact
     * unless service object 3 is true. Both rows reuse the record's cached type and label.
     * changeCursor then swaps the cursor into the adapter.
     */
    private void updateAdapterCursor()
    {
        if (null == placeholderCursor)
        {
            placeholderCursor = new MatrixCursor(ContactsHelper.NUMBER_COLUMNS);

            placeholderCursor.addRow(new Object[]
                    {
                            Integer.valueOf(firstTab),
                            Request.normalizeNumber(callItem.getNumber()),
                            callItem.getCachedNumberType(),
                            callItem.getCachedNumberLabel(),
                    });

            // Unboxing cast, so service object 3 must be a non-null Boolean or this line throws.
            if (!(boolean) SpitzApplication.getServiceObject(3))
            {
                placeholderCursor.addRow(new Object[]
                        {
                                Integer.valueOf(secondTab),
                                Request.normalizeNumber(callItem.getNumber()),
                                callItem.getCachedNumberType(),
                                callItem.getCachedNumberLabel(),
                        });
            }

            usingPlaceholder = true;
        }
        else
        {
            usingPlaceholder = false;
        }
        adapter.changeCursor(placeholderCursor);
    }

    /**
     * Writes name, type, label and phone id onto the one call-log row selected by _id. Only disk
     * I/O, full-disk and corrupt-database SQLite errors are logged and swallowed; any other
     * exception reaches the caller.
     */
    private void updateCallRecord(long recordId, ContactInfo info)
    {
        ContentValues values = new ContentValues(4);

        values.put("name", info.name);
        values.put("numbertype", Integer.valueOf(info.numberType));
        values.put("numberlabel", info.label);
        values.put("phone_id", Long.valueOf(info.phoneId));

        try
        {
            this.getContentResolver().update(
                    CallLog2.CALL_LOG_URI,
                    values,
                    "_id=?", new String[]
                            {
                                    String.valueOf(recordId)
                            }
            );
        }
        catch (SQLiteDiskIOException e)
        {
            Logger.warn("CallLogItemActivity", "Exception while updating call info", e);
        }
        catch (SQLiteFullException e)
        {
            Logger.warn("CallLogItemActivity", "Exception while updating call info", e);
        }
        catch (SQLiteDatabaseCorruptException e)
        {
            Logger.warn("CallLogItemActivity", "Exception while updating call info", e);
        }
    }

    /**
     * Hook so subclasses can supply another adapter; onViewInflated calls it with a null cursor.
     */
    protected CursorAdapter createAdapter(Cursor cursor)
    {
        return new CallLogAdapter(cursor);
    }

    protected ViewHolder createViewHolder()
    {
        return new ViewHolder();
    }

    /**
     * Reads service object 2 on each call, the same lookup onCreate stores in callLogService.
     */
    protected CallServiceResolver getCallLogService()
    {
        return (CallServiceResolver) SpitzApplication.getServiceObject(2);
    }
    
    /**
     * With a cursor, reads the current row's name, type, label and phone id, so the caller must
     * already have moved to a valid row. A null cursor yields an empty record with type 0 and
     * phone id -1, which updateDetails uses to clear cached contact data when no contact matches.
     */
    protected ContactInfo readContactInfo(Cursor cursor)
    {
    	ContactInfo info = new ContactInfo();
    	
    	if (cursor != null)
        {
            info.name = cursor.getString(cursor.getColumnIndex(ContactsHelper.DISPLAY_NAME));
            info.numberType = cursor.getInt(cursor.getColumnIndex(ContactsHelper.TYPE));
            info.label = cursor.getString(cursor.getColumnIndex(ContactsHelper.LABEL));
            info.phoneId = cursor.getLong(cursor.getColumnIndex(ContactsHelper.PHONE_ID));
        }
        else
        {
            info.name = null;
            info.numberType = 0;
            info.label = null;
            info.phoneId = -1;
        }

    	return info;
    }
    
    /**
     * Returns the record's duration; updateDetails shows this value, with -1000 meaning unknown.
     */
    protected long getRecordId()
    {
    	return callItem.getDuration();
    }
    
    /**
     * Same number matching as queryContactByIdAndNumber but across all phone ids; updateDetails
     * falls back to it when the id-and-number lookup finds nothing.
     */
    protected Cursor queryContactsByNumber(String phoneNumber)
    {
    	if (hasContactsPermission())
        {
            return this.getContentResolver().query(ContactsHelper.PHONES_URI,
                    new String[]
                            {
                                    ContactsHelper.NUMBER,
                                    ContactsHelper.TYPE,
                                    ContactsHelper.LABEL,
                                    ContactsHelper.DISPLAY_NAME,
                                    ContactsHelper.PHOTO_ID,
                                    ContactsHelper.PHONE_ID,
                            },
                    ContactsHelper.NUMBER + "=? OR REPLACE(REPLACE(REPLACE(REPLACE("
                            + ContactsHelper.NUMBER + ",'-',''),' ',''),'(',''),')','')=?",
                    new String[]
                            {
                                    PhoneNumberFormat.formatForDisplay(this, phoneNumber),
                                    String.valueOf(phoneNumber),
                            },
                    null
            );
        }

        return null;
    }
    
    /**
     * Null here, which leaves the footer view empty; subclasses can return text.
     */
    protected String getFooterText()
    {
    	return null;
    }

    /**
     * Handles a tapped list row. The add-contact placeholder row, id 2, opens the system
     * insert-or-edit contact screen prefilled with the call's number and keeps this screen open.
     * Any other row hands the row's number, the cached name and the record's phone id to the call
     * service's logCallEvent and closes the screen.
     */
    protected void openCallLogItem(Cursor cursor, long id)
    {
        if (usingPlaceholder && id == 2)
        {
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsHelper.CONTACT_ITEM_TYPE);
            intent.putExtra(ContactsHelper.PHONE_EXTRA, callItem.getNumber());
            AppUtils.startActivitySafely(this, intent);
        }
        else
        {
            String number = cursor.getString(cursor.getColumnIndex("number"));
            int numberType = cursor.getInt(cursor.getColumnIndex("type"));
            String numberLabel = "";
            String name = callItem.getCachedName() != null ? callItem.getCachedName() : "";
            long phoneId = callItem.getPhoneId() == -1 ? -1 : callItem.getPhoneId();

            // Placeholder rows carry only the cached label, so the label sent with the event stays
            // empty for them.
            if (!usingPlaceholder)
            {
                numberLabel = numberType == 0
                        ? cursor.getString(cursor.getColumnIndex("label")) : phoneTypeHelper.getTypeLabel(numberType);
            }
            // A type 3 record for the chosen number is changed to type 4
            if (callItem.getType() == 3 && PhoneNumberFormat.isSameNumber(callItem.getNumber(), number))
            {
                ContentValues values = new ContentValues(1);
                values.put("type", Integer.valueOf(4));
                // Matched by the record's own id, so only this call-log row changes.
                this.getContentResolver().update(CallLog2.CALL_LOG_URI, values,
                        "_id=?", new String[] { String.valueOf(callItem.getId()) });
            }

            // finish runs after logging, on every path except the add-contact row.
            callLogService.logCallEvent(this, number, name, numberLabel, phoneId);
            finish();
        }
    }

    /**
     * Types 1 to 3 show both icons; type 4 shows only the type icon and hides the group; any other
     * type leaves the views as they were.
     */
    protected void updateIcons()
    {
        ImageView primaryIcon = (ImageView) findViewById(ImsTypeHolder.CallControlIds.callTypeIcon());
        ImageView secondaryIcon = (ImageView) findViewById(ImsTypeHolder.CallControlIds.callActionIcon());
        LinearLayout iconsGroup = (LinearLayout) findViewById(ImsTypeHolder.CallControlIds.callIconGroup());

        int callType = callItem.getType();

        switch (callType)
        {
            case 1:
            {
                primaryIcon.setImageResource(ImsTypeHolder.CallDrawables.typeOneIcon());
                secondaryIcon.setImageResource(ImsTypeHolder.CallDrawables.actionIcon());
                iconsGroup.setVisibility(View.VISIBLE);
                break;
            }
            case 2:
            {
                primaryIcon.setImageResource(ImsTypeHolder.CallDrawables.typeTwoIcon());
                secondaryIcon.setImageResource(ImsTypeHolder.CallDrawables.actionIcon());
                iconsGroup.setVisibility(View.VISIBLE);
                break;
            }
            case 3:
            {
                primaryIcon.setImageResource(ImsTypeHolder.CallDrawables.typeThreeIcon());
                secondaryIcon.setImageResource(ImsTypeHolder.CallDrawables.typeThreeActionIcon());
                iconsGroup.setVisibility(View.VISIBLE);
                break;
            }
            case 4:
            {
                primaryIcon.setImageResource(ImsTypeHolder.CallDrawables.typeFourIcon());
                iconsGroup.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Fills the header from callItem and refreshes its cached contact data. The contact is first
     * looked up by phone id and number; if a row is found and name, type or label differ, every
     * call-log row with that phone id is updated. Otherwise a number-only lookup, or an empty
     * record when none matches, is compared including phone id and written to this record alone.
     * That write happens only with contacts permission, so a denied permission never wipes cached
     * data. The in-memory record is updated to match whatever was written.
     */
    protected void updateDetails()
    {
        updateIcons();

        TextView dateText = (TextView) findViewById(ImsTypeHolder.CallControlIds.callDate());
        dateText.setText(CallerNameLookup.formatDate(this, callItem.getDate()));

        TextView durationText = (TextView) findViewById(ImsTypeHolder.CallControlIds.callDuration());
        long duration = getRecordId();
        // Example: a stored duration of -1000 shows the unknown-duration string instead of a
        // formatted time.
        durationText.setText(-1000 == duration ? getString(ImsTypeHolder.StringIds.unknownDuration())
                : CallerNameLookup.formatDuration(this,
                duration));
        
        TextView footerText = (TextView) findViewById(ImsTypeHolder.CallControlIds.callFooter());
        // The footer view is optional in the layout, hence the null check.
        if(footerText != null)
        	footerText.setText(getFooterText());

        ContactInfo contactInfo;
        Cursor cursor = queryContactByIdAndNumber(callItem.getPhoneId(),
                callItem.getNumber());
        if (cursor != null && cursor.moveToFirst())
        {
            contactInfo = readContactInfo(cursor);
            // Closed right after reading, before the database update below.
            CursorCloser.closeQuietly(cursor);
            if (!TextUtils.equals(contactInfo.name, callItem.getCachedName())
                    || contactInfo.numberType != callItem.getCachedNumberType()
                    || !TextUtils.equals(contactInfo.label, callItem.getCachedNumberLabel()))
            {
                updateContactByPhoneId(contactInfo);
                callItem.setCachedName(contactInfo.name);
                callItem.setCachedNumberType(contactInfo.numberType);
                callItem.setCachedNumberLabel(contactInfo.label);
            }
        }
        else
        {
            // The cursor may be non-null but empty here, so it is closed before the variable is
            // reused for the second query.
            CursorCloser.closeQuietly(cursor);
            cursor = queryContactsByNumber(callItem.getNumber());
            if (cursor != null && cursor.moveToFirst())
            {
                contactInfo = readContactInfo(cursor);
            }
            else
            {
                contactInfo = readContactInfo(null);
            }
            CursorCloser.closeQuietly(cursor);
            // Unlike the first branch, this also compares the phone id, since the fallback may
            // find the number under another phone id, or none at all with -1.
            if (hasContactsPermission() && (!TextUtils.equals(contactInfo.name, callItem.getCachedName()) ||
                    contactInfo.numberType != callItem.getCachedNumberType() ||
                    !TextUtils.equals(contactInfo.label, callItem.getCachedNumberLabel()) ||
                    contactInfo.phoneId != callItem.getPhoneId()))
            {
                updateContactRecord(callItem, contactInfo);
                callItem.setCachedName(contactInfo.name);
                callItem.setCachedNumberType(contactInfo.numberType);
                callItem.setCachedNumberLabel(contactInfo.label);
                callItem.setPhoneId(contactInfo.phoneId);
            }
        }

        TextView nameText = (TextView) findViewById(ImsTypeHolder.CallControlIds.callerName());
        String name;
        // A non-blank cached name is shown; a null name shows the normalized number; a blank but
        // non-null name shows nothing after the caller-name prefix.
        if (callItem.getCachedName() != null && callItem.getCachedName().trim().length() > 0)
        {
            name = callItem.getCachedName();
        }
        else if (callItem.getCachedName() == null)
        {
            name = Request.normalizeNumber(callItem.getNumber());
        }
        else
        {
            name = "";
        }
        // The call service supplies a prefix for the incoming call type, placed directly before
        // the name.
        nameText.setText(getCallLogService().getCallerName(this, callItem.getIncomingCallType()) + name);

        TextView numberTypeText = (TextView) findViewById(ImsTypeHolder.CallControlIds.numberType());
        TextView numberText = (TextView) findViewById(ImsTypeHolder.CallControlIds.number());
        LinearLayout contactLinearLayout = (LinearLayout) findViewById(ImsTypeHolder.CallControlIds.contactGroup());

        // The number and type block is shown only when a real name is displayed; otherwise the
        // number already fills the name line.
        if (callItem.getCachedName() != null && callItem.getCachedName().trim().length() > 0)
        {
            int numberType = callItem.getCachedNumberType();
            String numberLabel = callItem.getCachedNumberLabel();

            if (numberLabel == null || numberLabel.length() == 0)
            {
                numberLabel = getString(ImsTypeHolder.StringIds.defaultNumberLabel());
            }

            // Type 0 means a custom type, so its label is shown; any other type is turned into
            // text by phoneTypeHelper.
            numberTypeText.setText(numberType == 0 ? numberLabel : phoneTypeHelper.getTypeLabel(numberType));
            numberText.setText(Request.normalizeNumber(callItem.getNumber()));
            contactLinearLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            contactLinearLayout.setVisibility(View.GONE);
        }

        ImageView contactPhoto = (ImageView) findViewById(ImsTypeHolder.CallControlIds.contactPhoto());
        Cursor phoneCursor = null;
        
        // Without contacts permission phoneCursor stays null and the default photo is shown.
        if (hasContactsPermission()) {
            phoneCursor = getContentResolver().query(ContactsHelper.PHONES_URI,
                    new String[] 
                            {
                    		ContactsHelper.PHOTO_ID
                    },  
                    ContactsHelper.PHONE_ID + "=" + callItem.getPhoneId(), 
                    null, 
                    null);
        }
        
        if(phoneCursor != null)
        {
        	 if(phoneCursor.moveToFirst()) 
             {
        		 long photoid = phoneCursor.getLong(phoneCursor.getColumnIndex(ContactsHelper.PHOTO_ID));
        		 Logger.info("CallLogItemActivity", "photoid:"+photoid);
                 // A photo id of 0 means no photo, and the default image is used.
                 if (photoid != 0) 
                 {
                     Uri numberUri = ContentUris.withAppendedId(ContactsHelper.DATA_URI, photoid);
                     Cursor photocursor = null;
                     byte[] data = null;
                     try
                     {
                         // Errors from this query are logged and leave photocursor null, which
                         // falls through to the default photo.
                         photocursor = getContentResolver().query(numberUri,
                                 new String[]
                                         {
                                                 ContactsHelper.PHOTO,
                                         },
                                 null,
                                 null,
                                 null
                         );

                     }
                     catch (Exception e)
                     {
                    	 Logger.error("CallLogItemActivity", "getPhotoDataQuery:Exception = "+e);
                     }

                     if (photocursor != null)
                     {
                         // If the photo cursor is empty, getBlob throws; the catch below leaves
                         // data null so the default photo is used.
                         photocursor.moveToFirst();
                         try
                         {
                             data = photocursor.getBlob(0);
                         }
                         catch (Exception e)
                         {
                        	 
                         }
                         photocursor.close();
                     }

                     if (data != null)
                     {
                    	 contactPhoto.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                     }
                     else
                     {
                         contactPhoto.setImageResource(ImsTypeHolder.CallDrawables.defaultPhoto());
                     }
                 }
                 else
                 {
                	 contactPhoto.setImageResource(ImsTypeHolder.CallDrawables.defaultPhoto());
                 }
             }
        	 else
        	 {
    			 contactPhoto.setImageResource(ImsTypeHolder.CallDrawables.defaultPhoto());
    		 }
        	 phoneCursor.close();
        }
        else
        {
       	   contactPhoto.setImageResource(ImsTypeHolder.CallDrawables.defaultPhoto());
        }
    }

    /**
     * Loads the record, sets the title from the tab extra and, on dual-SIM devices, starts
     * observing the record's URI.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.info("CallLogItemActivity", "onCreate");

        // Stops here if the activity is already finishing, so no record is loaded and no observer
        // is registered.
        if (isFinishing())
        {
            return;
        }

        callLogService = (CallServiceResolver) SpitzApplication.getServiceObject(2);

        phoneTypeHelper = new ContactsHelper(this);

        PhoneNumberFormat.init(this);

        setupListLayoutWithDivider(
                ImsTypeHolder.CallLayouts.callLogItemScreen(),
                ImsTypeHolder.CallControlIds.list(),
                ImsTypeHolder.CallDrawables.listDivider()
        );

        Intent intent = getIntent();
        Uri uri = intent.getData();

        Logger.info("CallLogItemActivity", "onCreate: uri=[" + uri + "]");

        // Here the intent and its URI are used without a null check, unlike in loadCallItem.
        callItem = ((CallLogStore) SessionCache.getEntry(9)).queryItem(this, uri);

        Logger.info("CallLogItemActivity", "onCreate: item=[" + callItem + "]");

        // Only the first tab gets its own title; -1 or any other value gets the other-tab title.
        currentTab = intent.getIntExtra("CURRENT_TAB", -1);
        if (currentTab == firstTab)
        {
            setTitle(ImsTypeHolder.StringIds.titleFirstTab());
        }
        else
        {
            setTitle(ImsTypeHolder.StringIds.titleOtherTab());
        }
        // Only dual-SIM devices observe the record's URI, and onDestroy unregisters under the same
        // condition, so the two checks must stay in step. Changes to descendant URIs also trigger
        // the reload.
        if (callLogService.isDualSim())
        {
            getContentResolver().registerContentObserver(uri, true, contentObserver);
        }
    }

    /**
     * The id and bundle are ignored; the loader runs buildNumberCursor off the main thread, and
     * its result, possibly null, arrives in onLoadFinished.
     */
    @Override
    @NonNull
    public Loader onCreateLoader(int id, @Nullable Bundle bundle)
    {
        Logger.info("CallLogItemActivity", "onCreateLoader");
        return new SimpleCursorLoader(this)
        {
            public Cursor loadInBackground()
            {
                Logger.info("CallLogItemActivity", "loadInBackground");
                return buildNumberCursor(CallLogItemActivity.this);
            }
        };
    }

    /**
     * Mirrors onCreate: unregisters the observer, closes whichever cursor placeholderCursor holds,
     * and destroys loader 0.
     */
    @Override
    protected void onDestroy()
    {
        Logger.info("CallLogItemActivity", "onDestroy");
        if (callLogService != null && callLogService.isDualSim())
        {
            getContentResolver().unregisterContentObserver(contentObserver);
        }

        CursorCloser.closeQuietly(placeholderCursor);
        placeholderCursor = null;

        LoaderManager.getInstance(this).destroyLoader(0);
        
        super.onDestroy();
    }

    /**
     * The search key is consumed and does nothing; every other key goes to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (event.getKeyCode())
        {
            case KeyEvent.KEYCODE_SEARCH:
            {

                break;
            }
            default:
            {
                return super.onKeyDown(keyCode, event);
            }
        }

        return true;
    }

    /**
     * The item id comes from the row's _id column, which openCallLogItem uses to tell the
     * add-contact placeholder row apart.
     */
    @Override
    public void onItemClicked(ListView l, View v, int position, long itemId)
    {
        super.onItemClicked(l, v, position, itemId);
        Cursor cursor = (Cursor) l.getItemAtPosition(position);
        openCallLogItem(cursor, itemId);
    }

    /**
     * The old cursor is closed unless the loader handed back the same object. updateDetails runs
     * before updateAdapterCursor so the placeholder rows copy the cached type and label it may
     * have just refreshed.
     */
    @Override
    public void onLoadFinished(@NonNull Loader loader, Object object)
    {
        Logger.info("CallLogItemActivity", "onLoadFinished");
        if (null == object || !object.equals(placeholderCursor))
        {
            CursorCloser.closeQuietly(placeholderCursor);
        }

        placeholderCursor = (MatrixCursor) object;

        updateDetails();
        updateAdapterCursor();
    }

    @Override
    public void onLoaderReset(@NonNull Loader loader)
    {
        Logger.info("CallLogItemActivity", "onLoaderReset");
    }

    @Override
    protected void onPause()
    {
        Logger.info("CallLogItemActivity", "onPause");
        super.onPause();
    }

    /**
     * Tells the call service the current subscriber label each time the screen comes back to the
     * foreground.
     */
    @Override
    protected void onResume()
    {
        Logger.info("CallLogItemActivity", "onResume");
        getCallLogService().onSubscriberChanged(this, getCallLogService().getObjectLabel(this));
        super.onResume();
    }

    /**
     * The adapter starts with no cursor; initLoader reuses loader 0 if it already exists,
     * otherwise it creates it.
     */
    @Override
    public void onViewInflated(View view)
    {
        adapter = createAdapter(null);
        applyAdapter(adapter);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }
    
    /**
     * Hook for the fallback path in updateDetails; writes only this record's row, by its id.
     */
    protected void updateContactRecord(CallLog2.CallRecord callItem, ContactInfo info)
    {
    	updateCallRecord(callItem.getId(), info);
    }
    
    /**
     * Updates name, type and label on every call-log row with the given phone id, leaving phone
     * ids as they are; swallows the same three SQLite errors as updateCallRecord.
     */
    protected void updateContactByPhoneId(ContactInfo info)
    {
        ContentValues values = new ContentValues(3);

        values.put("name", info.name);
        values.put("numbertype", info.numberType);
        values.put("numberlabel", info.label);

        try
        {
            this.getContentResolver().update(CallLog2.CALL_LOG_URI, values,
                    "phone_id=?", new String[] {String.valueOf(info.phoneId)});
        }
        catch (SQLiteDiskIOException e)
        {
        	Logger.warn("CallLogItemActivity", "Exception while updating call info", e);
        }
        catch (SQLiteFullException e)
        {
        	Logger.warn("CallLogItemActivity", "Exception while updating call info", e);
        }
        catch (SQLiteDatabaseCorruptException e)
        {
        	Logger.warn("CallLogItemActivity", "Exception while updating call info", e);
        }
    }

    /**
     * Plain holder for the contact fields that updateDetails compares with, and writes to, the
     * call log.
     */
    protected class ContactInfo
    {
        public String name;
        public int numberType;
        public String label;
        public long phoneId;
    }
    
    /**
     * The handler on the main looper makes onChange run on the main thread, so reloadCallLog may
     * touch views and the loader manager.
     */
    protected final ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper()))
    {
        public void onChange(boolean selfChange)
        {
        	Logger.debug("CallLogItemActivity", "onChange");
        	reloadCallLog();
        }
    };

    /**
     * Row views looked up once in newView and reused through the view's tag.
     */
    protected class ViewHolder
    {
        TextView numberText;
        TextView labelText;
        ImageView primaryIcon;
        ImageView secondaryIcon;
    }

    /**
     * Binds either contact-number rows or placeholder rows, chosen by usingPlaceholder.
     * FLAG_REGISTER_CONTENT_OBSERVER has the adapter watch its cursor for content changes.
     */
    protected class CallLogAdapter extends CursorAdapter
    {
        public CallLogAdapter(Cursor c)
        {
            super(CallLogItemActivity.this, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            ViewHolder holder = (ViewHolder) view.getTag();

            String number = cursor.getString(cursor.getColumnIndex("number"));

            holder.numberText.setText(number);

            int numberType = cursor.getInt(cursor.getColumnIndex("type"));
            Logger.info("CallLogItemActivity", "type:"+numberType);
            if (!usingPlaceholder)
            {
                String numberLabel = numberType == 0
                        ? cursor.getString(cursor.getColumnIndex("label")) : phoneTypeHelper.getTypeLabel(numberType);

                String template;

                // The row holding the call's own number gets a tab-dependent template, and every
                // other number gets the other-number template; MessageFormat then fills the label
                // into the template.
                if (PhoneNumberFormat.isSameNumber(callItem.getNumber(), number))
                {
                    if (currentTab == firstTab)
                    {
                        template = getString(ImsTypeHolder.StringIds.sameNumberFirstTab());
                    }
                    else
                    {
                        template = getString(ImsTypeHolder.StringIds.sameNumberOtherTab());
                    }
                }
                else
                {
                    template = getString(ImsTypeHolder.StringIds.otherNumber());
                }

                holder.labelText.setText(MessageFormat.format(template, numberLabel));
                holder.primaryIcon.setVisibility(View.VISIBLE);
                holder.secondaryIcon.setVisibility(View.GONE);
            }
            else
            {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                // Placeholder row 1 is the call's number; any other id, meaning row 2, is the
                // add-contact row, shown with the icons swapped.
                if (id == 1)
                {
                    if (currentTab == firstTab)
                    {
                        holder.labelText.setText(ImsTypeHolder.StringIds.placeholderFirstTab());
                    }
                    else
                    {
                        holder.labelText.setText(ImsTypeHolder.StringIds.placeholderOtherTab());
                    }
                    holder.primaryIcon.setVisibility(View.VISIBLE);
                    holder.secondaryIcon.setVisibility(View.GONE);
                }
                else
                {
                    holder.labelText.setText(ImsTypeHolder.StringIds.addToContacts());
                    holder.primaryIcon.setVisibility(View.GONE);
                    holder.secondaryIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * The row layout is inflated into a fresh LinearLayout, and the holder stored as its tag
         * is what bindView reads back.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            LinearLayout view = new LinearLayout(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            inflater.inflate(ImsTypeHolder.CallLayouts.callLogNumberRow(), view, true);

            ViewHolder holder = createViewHolder();
            holder.numberText = (TextView) view.findViewById(ImsTypeHolder.CallControlIds.rowNumber());
            holder.labelText = (TextView) view.findViewById(ImsTypeHolder.CallControlIds.rowLabel());
            holder.primaryIcon = (ImageView) view.findViewById(ImsTypeHolder.CallControlIds.rowPrimaryIcon());
            holder.secondaryIcon = (ImageView) view.findViewById(ImsTypeHolder.CallControlIds.rowSecondaryIcon());
            view.setTag(holder);
           
            return view;
        }
    }

}
