/*
 * Builds one call list for a CallLogAdapter from two sources: the app's CallLog2 provider and the
 * Android device call log. queryCursor picks the sources from the callLogSource bitmask and
 * filters by mode. mergeCursors then copies both results into one MatrixCursor in date order,
 * capped at rowLimit, and tags each row with data_base_type so isDeviceLog can tell the sources
 * apart. The inner adapter passes provider rows to the base class and binds device rows itself,
 * caching each built item by row id and queuing contact photos for a background PhotoLoadTask.
 * clearCache empties that cache under the isClearing flag, which the bind and photo code check so
 * they can skip or drop work.
 */
package com.garrebex.voip.android.client;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.agc.CallerNameLookup;
import app.agc.ContactsHelper;
import common.MergeCursorIterator;
import app.agc.PhoneNumberFormat;
import app.agc.Request;

import com.altaria.android.ims.call.client.CallLogAdapter;
import com.altaria.android.ims.call.provider.CallLog2;
import com.altaria.android.ims.call.ImsTypeHolder.CallDrawables;
import com.altaria.android.ims.call.ImsTypeHolder.StringIds;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.carrier.ActivityHost;

import util.ConcurrentUtils;
import util.Logger;

public class DeviceCallLogLoader extends CallLogAdapter {
    private static final String TAG = "CommonCallLogBase";

    /**
     * Bitmask of sources to query: bit 1 is the CallLog2 provider and bit 2 is the device call
     * log, so the default 3 queries both.
     */
    protected int callLogSource = 3;
    /**
     * Built device-row items keyed by call log _id, guarded by synchronizing on the map itself;
     * the photo task reads it from another thread.
     */
    private final HashMap<Long, DeviceCallLogItem> cachedItems = new HashMap<Long, DeviceCallLogItem>();
    /**
     * Pending photo requests, guarded by synchronizing on the list; the head entry stays in the
     * list while it is being decoded.
     */
    private final ArrayList<PhotoRequest> photoQueue2 = new ArrayList<PhotoRequest>();
    /**
     * Set to true only while clearCache is emptying the cache; binding and photo loading check it
     * to skip or discard work.
     */
    private boolean isClearing = false;
    /**
     * Maximum number of merged rows, read once in the constructor.
     */
    private int rowLimit;

    /**
     * isDeviceLog is copied from the row's data_base_type in bindEntry and decides whether the
     * bind overrides do their own work or defer to the base class.
     */
    public class DeviceCallLogItem extends CallLogEntry {
        public boolean isDeviceLog;
    }

    protected class DeviceCallLogAdapter extends CallLogCursorAdapter {
        public DeviceCallLogAdapter(Context context, int i) {
            super(context, i);
        }

        @Override
        protected CallLogEntry newEntry() {
            return new DeviceCallLogItem();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Device rows are skipped entirely while clearCache runs, so the listener is not
            // called for them during that time.
            if (!DeviceCallLogLoader.isDeviceLog(cursor)) {
                super.bindView(view, context, cursor);
            } else if (!DeviceCallLogLoader.this.isClearing) {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                // On a cache hit the stored item is reused unchanged, so edits to a device row
                // only show after clearCache.
                DeviceCallLogItem item = (DeviceCallLogItem) DeviceCallLogLoader.this.getCachedItem(id);
                if (item == null) {
                    item = (DeviceCallLogItem) newEntry();
                    bindEntry(item, cursor, id);
                    DeviceCallLogLoader.this.putCachedItem(id, item);
                    // The photo load is queued only when the item is first built; startPhotoLoad2
                    // ignores photoId 0.
                    startPhotoLoad2(id, item.photoId);
                }
                if (DeviceCallLogLoader.this.listener != null) {
                    DeviceCallLogLoader.this.listener.onItemBound(view, item);
                }
            }
        }

        @Override
        protected void bindEntry(CallLogEntry callLogEntry, Cursor cursor, long id) {
            DeviceCallLogItem item = (DeviceCallLogItem) callLogEntry;
            item.isDeviceLog = DeviceCallLogLoader.isDeviceLog(cursor);
            if (!item.isDeviceLog) {
                super.bindEntry(callLogEntry, cursor, id);
                return;
            }
            Logger.debug(DeviceCallLogLoader.TAG, "setCacheParams: id=[" + id + "]");
            // Defaults are reset first because the contact lookup below may only fill some of
            // them.
            String emptyNumber = "";
            bindId(item, cursor, id);
            bindTypeIcon(item, cursor);
            item.photo = DeviceCallLogLoader.this.defaultPhoto;
            item.formattedNumber = emptyNumber;
            item.hasContact = false;
            item.photoId = 0;
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String number = cursor.getString(cursor.getColumnIndex("number"));
            int numberType = cursor.getInt(cursor.getColumnIndex("numbertype"));
            String numberLabel = cursor.getString(cursor.getColumnIndex("numberlabel"));
            int presentation = cursor.getInt(cursor.getColumnIndex("presentation"));
            int callType = cursor.getInt(cursor.getColumnIndex("type"));
            // 8 is View.GONE; the name line stays hidden unless a name is found below.
            item.nameVisibility = 8;
            item.callable = false;
            item.callType = callType;
            // Presentation codes follow CallLog.Calls: 3 unknown, 2 restricted, 4 payphone; the
            // matching number strings select the same branch, and these rows stay not callable.
            if (3 == presentation || "-1".equals(number)) {
                item.displayName = DeviceCallLogLoader.this.context.getString(StringIds.unknownNumber());
            } else if (2 == presentation || "-2".equals(number)) {
                item.displayName = DeviceCallLogLoader.this.context.getString(StringIds.privateNumber());
            } else if (4 == presentation || "-3".equals(number)) {
                item.displayName = DeviceCallLogLoader.this.context.getString(StringIds.payphone());
            } else {
                if (!TextUtils.isEmpty(number)) {
                    item.callable = true;
                    // The contact is looked up by digits only; on a hit, the contact's name,
                    // number type and label replace the row's own values.
                    Cursor contactCursor = queryContactByNumber(PhoneNumberFormat.digitsOnly(number));
                    if (contactCursor != null && contactCursor.moveToFirst()) {
                        ContactInfo persistContactDetailsFromCursor = readContact(contactCursor);
                        item.photoId = contactCursor.getInt(contactCursor.getColumnIndex(ContactsHelper.PHOTO_ID_COLUMN));
                        item.hasContact = true;
                        item.phoneId = persistContactDetailsFromCursor.phoneId;
                        name = persistContactDetailsFromCursor.name;
                        numberType = persistContactDetailsFromCursor.numberType;
                        numberLabel = persistContactDetailsFromCursor.numberLabel;
                    }
                    // Runs whether the lookup returned null, an empty cursor or a hit.
                    DeviceCallLogLoader.this.closeCursor(contactCursor);
                    // Example: no row name and no contact gives displayName = normalized number,
                    // formattedNumber stays empty, nameVisibility 8 and the no-name label.
                    if (name == null || name.trim().length() <= 0) {
                        item.displayName = Request.normalizeNumber(number);
                    } else {
                        item.displayName = name;
                        item.formattedNumber = Request.normalizeNumber(number);
                        item.nameVisibility = 0;
                    }
                } else {
                    item.displayName = DeviceCallLogLoader.this.context.getString(StringIds.unknownNumber());
                    Logger.info(DeviceCallLogLoader.TAG, "Unknown call log. name: " + name + " number: " + number + " presentation: " + presentation + " numberType: " + numberType + " numberLabel: " + numberLabel + " type:" + callType);
                }
            }
            if (item.nameVisibility == 0) {
                // Number type 0 is the custom type, so the stored label is used, or the default
                // custom label when it is empty.
                if (numberType == 0) {
                    item.label = numberLabel;
                    if (numberLabel == null || numberLabel.length() == 0) {
                        item.label = DeviceCallLogLoader.this.context.getString(StringIds.defaultCustomLabel());
                    }
                } else {
                    item.label = DeviceCallLogLoader.this.numberTypeHelper.getTypeLabel(numberType);
                }
            } else {
                item.label = DeviceCallLogLoader.this.context.getString(StringIds.noNameLabel());
            }
            bindDate(item, cursor);
            bindDuration(item, cursor);
        }

        @Override
        protected void bindTypeIcon(CallLogEntry callLogEntry, Cursor cursor) {
            DeviceCallLogItem item = (DeviceCallLogItem) callLogEntry;
            if (!item.isDeviceLog) {
                super.bindTypeIcon(callLogEntry, cursor);
                return;
            }
            // Types follow CallLog.Calls: 1 incoming, 2 outgoing, 3 missed; any other type falls
            // back to the incoming icon. The icon is hidden (8) in every case; -1 is opaque white
            // and -65536 (0xFFFF0000) is opaque red for missed calls.
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            if (type != 1) {
                if (type == 2) {
                    item.typeIconRes = CallDrawables.outgoingCall();
                    item.typeIconVisibility = 8;
                    item.typeIconColor = -1;
                } else if (type != 3) {
                    item.typeIconRes = CallDrawables.incomingCall();
                    item.typeIconVisibility = 8;
                    item.typeIconColor = -1;
                } else {
                    item.typeIconRes = CallDrawables.missedCall();
                    item.typeIconVisibility = 8;
                    item.typeIconColor = -65536;
                }
            } else {
                item.typeIconRes = CallDrawables.incomingCall();
                item.typeIconVisibility = 8;
                item.typeIconColor = -1;
            }
        }

        @Override
        protected void bindDate(CallLogEntry callLogEntry, Cursor cursor) {
            DeviceCallLogItem item = (DeviceCallLogItem) callLogEntry;
            long date = cursor.getLong(cursor.getColumnIndex("date"));
            // Formats with the default locale and time zone; a formatting failure leaves an empty
            // time text.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            try {
                callLogEntry.timeText = simpleDateFormat.format(Long.valueOf(date));
            } catch (Exception e) {
                callLogEntry.timeText = "";
            }
            callLogEntry.dateText = formatDate(date);
            // Hidden by default; only the row whose id was recorded for this date label in
            // buildDateHeaders shows the header. Example: device row 42 is stored as -42, and -42
            // * -1 == 42, so it becomes visible.
            callLogEntry.dateVisibility = 8;
            Long headerId = (Long) DeviceCallLogLoader.this.dateHeaders.get(callLogEntry.dateText);
            if (callLogEntry.dateText != null && headerId != null) {
                long longValue = headerId.longValue();
                // device log ids are stored negated in the date headers
                if ((item.isDeviceLog ? longValue * -1 : longValue) == callLogEntry.id) {
                    callLogEntry.dateVisibility = 0;
                }
            }
        }

        @Override
        protected void bindDuration(CallLogEntry callLogEntry, Cursor cursor) {
            DeviceCallLogItem item = (DeviceCallLogItem) callLogEntry;
            // Converts seconds to milliseconds. Example: a provider row with duration -1 gives
            // -1000 and shows the unknown-duration text, while device rows are always formatted.
            long duration = cursor.getLong(cursor.getColumnIndex("duration")) * 1000;
            if (item.isDeviceLog || -1000 != duration) {
                callLogEntry.durationText = CallerNameLookup.formatDuration(DeviceCallLogLoader.this.context, duration);
            } else {
                callLogEntry.durationText = DeviceCallLogLoader.this.context.getString(StringIds.durationUnknown());
            }
        }

        @Override
        protected void buildDateHeaders(Cursor cursor) {
            // Rows arrive newest first, so the first row seen for each date label becomes its
            // header; labels already in dateHeaders keep their id.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    boolean isDeviceLog = DeviceCallLogLoader.isDeviceLog(cursor);
                    String formatDate = formatDate(cursor.getLong(cursor.getColumnIndex("date")));
                    if (!(formatDate == null || DeviceCallLogLoader.this.dateHeaders.get(formatDate) != null)) {
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        // The id is negated so a device row and a provider row with the same _id
                        // map to different header ids; bindDate undoes the sign.
                        if (isDeviceLog) {
                            id *= -1;
                        }
                        DeviceCallLogLoader.this.dateHeaders.put(formatDate, id);
                    }
                } while (cursor.moveToNext());
            }
        }

        protected void startPhotoLoad2(long id, long photoId) {
            Logger.debug(DeviceCallLogLoader.TAG, "startPhotoLoadForDeviceLog: photoId=[" + photoId + "], id=[" + id + "]");
            // photoId 0 means there is no photo, so nothing is queued.
            if (photoId != 0) {
                synchronized (DeviceCallLogLoader.this.photoQueue2) {
                    Iterator it = DeviceCallLogLoader.this.photoQueue2.iterator();
                    while (true) {
                        if (it.hasNext()) {
                            PhotoRequest photoRequest = (PhotoRequest) it.next();
                            // A request with the same row id and photoId already in the queue is
                            // not added again.
                            if (photoRequest.contactId == id && photoRequest.photoId == photoId) {
                                break;
                            }
                        } else {
                            PhotoRequest newRequest = DeviceCallLogLoader.this.new PhotoRequest();
                            newRequest.contactId = id;
                            newRequest.photoId = photoId;
                            // A task is submitted only when the queue goes from empty to one
                            // entry; a running task keeps removing the head and looping until the
                            // list is empty, so it also handles requests added meanwhile.
                            if (DeviceCallLogLoader.this.photoQueue2.size() == 0) {
                                DeviceCallLogLoader.this.photoQueue2.add(newRequest);
                                ConcurrentUtils.submit(new PhotoLoadTask());
                            } else {
                                DeviceCallLogLoader.this.photoQueue2.add(newRequest);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    protected class PhotoLoadTask extends PhotoLoader {
        protected PhotoLoadTask() {
            super();
        }

        @Override
        public void perform() {
            Bitmap decodePhoto;
            while (DeviceCallLogLoader.this.photoQueue2.size() > 0) {
                PhotoRequest photoRequest;
                synchronized (DeviceCallLogLoader.this.photoQueue2) {
                    // Checked on every pass under the lock: after release or during clearCache,
                    // all pending requests are dropped and postNotify(false) is sent instead of
                    // the normal notification.
                    if (DeviceCallLogLoader.this.released || DeviceCallLogLoader.this.isClearing) {
                        Logger.debug(DeviceCallLogLoader.TAG, "Photo load abort.");
                        DeviceCallLogLoader.this.photoQueue2.clear();
                        postNotify(false);
                        return;
                    }
                    // The head is read but not removed, so the queue stays non-empty and no second
                    // task is submitted while this one decodes.
                    photoRequest = (PhotoRequest) DeviceCallLogLoader.this.photoQueue2.get(0);
                }
                try {
                    // Decoding runs outside the lock so the adapter can keep queuing requests.
                    decodePhoto = decodePhoto(photoRequest.contactId, photoRequest.photoId);
                    Logger.debug(DeviceCallLogLoader.TAG, "PhotoLoadTaskForDeviceLog: id=[" + photoRequest.contactId + "] Photo=[" + decodePhoto + "]");
                    if (decodePhoto != null) {
                        CallLogEntry item = DeviceCallLogLoader.this.getCachedItem(photoRequest.contactId);
                        // If the cache is being cleared or the item is gone, the bitmap is
                        // recycled instead of attached, so nothing keeps it.
                        if (DeviceCallLogLoader.this.isClearing || item == null) {
                            decodePhoto.recycle();
                        } else {
                            item.photo = decodePhoto;
                        }
                    }
                } catch (Exception e) {
                    // A failed decode is logged and the request is still removed below, so one bad
                    // photo does not stall the queue.
                    Logger.warn(DeviceCallLogLoader.TAG, "Photo load failed.", e);
                }
                synchronized (DeviceCallLogLoader.this.photoQueue2) {
                    DeviceCallLogLoader.this.photoQueue2.remove(0);
                    if (DeviceCallLogLoader.this.photoQueue2.isEmpty()) {
                        break;
                    }
                }
            }
            // Sent once the queue has been drained.
            postNotify(true);
        }
    }

    public DeviceCallLogLoader(Context context, int i, int i2) {
        super(context, i, i2);
        // The observer is registered only if the permission is held at construction time.
        if (hasCallLogPermission()) {
            registerCallLogObserver();
        }
        // Throws NumberFormatException if the decrypted setting is not an integer. Because the
        // limit is checked with ==, 0 yields no rows and a negative value never matches, so rows
        // are uncapped.
        rowLimit = Integer.parseInt(ImsSettingsUtils.decryptValue(context.getString(StringIds.callLogMaxCountKey())));
    }

    /**
     * Returns null when both inputs are null, and otherwise closes every non-null input after
     * copying its rows.
     */
    private MatrixCursor mergeCursors(Cursor providerCursor, Cursor deviceCursor) {
        MatrixCursor matrixCursor;
        int[] columnIndexes;
        Cursor source = providerCursor;
        if (source != null || deviceCursor != null) {
            matrixCursor = new MatrixCursor(new String[]{"_id", "type", "number", "date", "duration", "new", "name", "numberlabel", "numbertype", "phone_id", "presentation", "data_base_type"});
            if (source == null || deviceCursor == null) {
                // data_base_type: 1 for the app's own provider, 0 for the device call log
                int dataBaseType = 0;
                // With a single source, its rows are copied in order until rowLimit is reached.
                if (source == null) {
                    columnIndexes = getDeviceColumnIndexes(deviceCursor);
                    source = deviceCursor;
                } else {
                    columnIndexes = getProviderColumnIndexes(source);
                    dataBaseType = 1;
                }
                if (source.moveToFirst()) {
                    do {
                        if (matrixCursor.getCount() == rowLimit) {
                            break;
                        }
                        addRow(matrixCursor, source, columnIndexes, dataBaseType);
                    } while (source.moveToNext());
                }
                source.close();
            } else {
                String[] leftKeys = {"date"};
                String[] rightKeys = {"date"};
                // Both cursors are compared on their date column; addRow reads whichever row each
                // cursor is on as the iterator advances.
                MergeCursorIterator mergeCursorIterator = new MergeCursorIterator(source, leftKeys, deviceCursor, rightKeys);
                mergeCursorIterator.prepare();
                int[] providerColumnIndexes = getProviderColumnIndexes(source);
                int[] deviceColumnIndexes = getDeviceColumnIndexes(deviceCursor);
                // Each step reports the side holding the next row: LEFT adds a provider row and
                // RIGHT adds a device row. BOTH adds the provider row and then the device row,
                // checking the limit in between. Example: with rowLimit 3, two rows stored and a
                // BOTH step, only the provider row is added.
                for (MergeCursorIterator.Side side : mergeCursorIterator) {
                    if (matrixCursor.getCount() == rowLimit) {
                        break;
                    }
                    if (MergeCursorIterator.Side.LEFT != side) {
                        if (MergeCursorIterator.Side.RIGHT != side) {
                            if (MergeCursorIterator.Side.BOTH == side) {
                                addRow(matrixCursor, source, providerColumnIndexes, 1);
                                if (matrixCursor.getCount() == rowLimit) {
                                    break;
                                }
                                addRow(matrixCursor, deviceCursor, deviceColumnIndexes, 0);
                            }
                        } else {
                            addRow(matrixCursor, deviceCursor, deviceColumnIndexes, 0);
                        }
                    } else {
                        addRow(matrixCursor, source, providerColumnIndexes, 1);
                    }
                }
                source.close();
                deviceCursor.close();
            }
        } else {
            return null;
        }
        Logger.info(TAG, "cursor count: " + matrixCursor.getCount());
        return matrixCursor;
    }

    private int[] getProviderColumnIndexes(Cursor cursor) {
        // The slot order is shared with addRow: slot 9 is phone_id and slot 10 is presentation,
        // which the provider does not supply (-1).
        return new int[]{cursor.getColumnIndex("_id"), cursor.getColumnIndex("type"), cursor.getColumnIndex("number"), cursor.getColumnIndex("name"), cursor.getColumnIndex("numbertype"), cursor.getColumnIndex("numberlabel"), cursor.getColumnIndex("date"), cursor.getColumnIndex("duration"), cursor.getColumnIndex("new"), cursor.getColumnIndex("phone_id"), -1};
    }

    private int[] getDeviceColumnIndexes(Cursor cursor) {
        // Device rows have no phone_id (slot 9 is -1); addRow never reads it for data_base_type 0.
        return new int[]{cursor.getColumnIndex("_id"), cursor.getColumnIndex("type"), cursor.getColumnIndex("number"), cursor.getColumnIndex("name"), cursor.getColumnIndex("numbertype"), cursor.getColumnIndex("numberlabel"), cursor.getColumnIndex("date"), cursor.getColumnIndex("duration"), cursor.getColumnIndex("new"), -1, cursor.getColumnIndex("presentation")};
    }

    /**
     * Reorders the source columns into the MatrixCursor layout. Device rows get phone_id -1, and a
     * missing presentation column gives presentation 0.
     */
    private void addRow(MatrixCursor matrixCursor, Cursor cursor, int[] columnIndexes, int dataBaseType) {
        long id = cursor.getLong(columnIndexes[0]);
        int type = cursor.getInt(columnIndexes[1]);
        String number = cursor.getString(columnIndexes[2]);
        String name = cursor.getString(columnIndexes[3]);
        int numberType = cursor.getInt(columnIndexes[4]);
        String numberLabel = cursor.getString(columnIndexes[5]);
        long date = cursor.getLong(columnIndexes[6]);
        long duration = cursor.getLong(columnIndexes[7]);
        int isNew = cursor.getInt(columnIndexes[8]);
        long phoneId = 1 == dataBaseType ? cursor.getLong(columnIndexes[9]) : -1;
        int presentationIndex = columnIndexes[10];
        matrixCursor.addRow(new Object[]{Long.valueOf(id), Integer.valueOf(type), number, Long.valueOf(date), Long.valueOf(duration), Integer.valueOf(isNew), name, numberLabel, Integer.valueOf(numberType), Long.valueOf(phoneId), Integer.valueOf(presentationIndex > -1 ? cursor.getInt(presentationIndex) : 0), Integer.valueOf(dataBaseType)});
    }

    /**
     * Only valid on cursors built by mergeCursors, because only they carry the data_base_type
     * column.
     */
    public static boolean isDeviceLog(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex("data_base_type")) == 0;
    }

    protected void useAllSources() {
        // Both bits set: the provider and the device log.
        callLogSource = 3;
    }

    protected void useProviderSource() {
        // Bit 1 only: the provider.
        callLogSource = 1;
    }

    protected void useDeviceSource() {
        // Bit 2 only: the device call log.
        callLogSource = 2;
    }

    /**
     * Device rows are deleted from CallLog.Calls by _id; on SDK 30 and later the observer is also
     * notified directly, with a null uri.
     */
    public void deleteCallLog(long id, boolean deviceLog) {
        if (!deviceLog) {
            super.deleteCallLog(id);
            return;
        }
        this.context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, "_id=?", new String[]{String.valueOf(id)});
        if (Build.VERSION.SDK_INT >= 30) {
            this.observer.dispatchChange(true, null);
        }
    }

    public DeviceCallLogItem getCachedItem(long id) {
        DeviceCallLogItem deviceCallLogItem;
        // Locked because the photo task reads the cache from another thread.
        synchronized (this.cachedItems) {
            deviceCallLogItem = this.cachedItems.get(Long.valueOf(id));
        }
        return deviceCallLogItem;
    }

    public Cursor getCursor() {
        // Runs a new query and merge on every call; the caller gets a fresh cursor each time.
        return queryCursor();
    }

    public void putCachedItem(long id, DeviceCallLogItem deviceCallLogItem) {
        synchronized (this.cachedItems) {
            this.cachedItems.put(Long.valueOf(id), deviceCallLogItem);
        }
    }

    public void registerCallLogObserver() {
        // Also watches descendant URIs of CallLog.Calls, so any change to the device log triggers
        // the shared observer.
        this.context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, this.observer);
    }

    @Override
    protected void clearCache() {
        // Photos are released and bitmaps recycled before the map is emptied; the flag is set only
        // while the lock is held, so a running photo task either aborts or recycles what it
        // decodes.
        super.clearCache();
        synchronized (this.cachedItems) {
            this.isClearing = true;
            Iterator it = this.cachedItems.values().iterator();
            while (it.hasNext()) {
                DeviceCallLogItem deviceCallLogItem = (DeviceCallLogItem) it.next();
                clearPhoto(deviceCallLogItem);
                recycleBitmap(deviceCallLogItem.photo);
            }
            this.cachedItems.clear();
            this.isClearing = false;
        }
    }

    /**
     * Accepts any int; only bits 1 and 2 are tested in queryCursor.
     */
    protected void setCallLogSource(int source) {
        this.callLogSource = source;
    }

    @Override
    protected CallLogCursorAdapter createAdapter(Context context, int i) {
        return new DeviceCallLogAdapter(context, i);
    }

    @Override
    protected Cursor queryCursor() {
        Cursor providerCursor;
        String selection;
        Cursor deviceCursor;
        // Mode 1 selects every call except type 2 (outgoing); any other mode selects only type 2.
        if (this.mode == 1) {
            selection = "type!=2";
        } else {
            selection = "type=2";
        }
        if ((this.callLogSource & 1) > 0) {
            providerCursor = this.context.getContentResolver().query(CallLog2.CONTENT_URI, (String[]) null, selection, (String[]) null, "date DESC");
        } else {
            providerCursor = null;
        }
        // The device log is skipped without the call log permissions, so only provider rows are
        // merged.
        if ((this.callLogSource & 2) <= 0 || !hasCallLogPermission()) {
            deviceCursor = null;
        } else {
            deviceCursor = this.context.getContentResolver().query(CallLog.Calls.CONTENT_URI, (String[]) null, selection, (String[]) null, "date DESC");
        }
        return mergeCursors(providerCursor, deviceCursor);
    }

    private boolean hasCallLogPermission() {
        // Both entries of CALL_LOG_PERMISSIONS must be granted; 0 is
        // PackageManager.PERMISSION_GRANTED.
        boolean granted = ContextCompat.checkSelfPermission(this.context, ActivityHost.CALL_LOG_PERMISSIONS[0]) == 0 && ContextCompat.checkSelfPermission(this.context, ActivityHost.CALL_LOG_PERMISSIONS[1]) == 0;
        Logger.debug(TAG, "hasPermissionReadCallLog: granted=[" + granted + "]");
        return granted;
    }

    @Override
    public boolean canReadContacts(Context context) {
        // Same rule for the two contacts permissions, checked against the passed context rather
        // than the stored one.
        boolean granted = ContextCompat.checkSelfPermission(context, ActivityHost.CONTACTS_PERMISSIONS[0]) == 0 && ContextCompat.checkSelfPermission(context, ActivityHost.CONTACTS_PERMISSIONS[1]) == 0;
        Logger.debug(TAG, "hasPermissionReadContacts: granted=[" + granted + "]");
        return granted;
    }
}
