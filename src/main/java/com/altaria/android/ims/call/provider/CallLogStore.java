/*
 * Reads and writes call records through the content provider at CallLog2.CALL_LOG_URI, converting
 * between CallRecord objects and provider rows. insertItem writes one row and then trims the log.
 * Type 2 rows are trimmed as one group and all other types together as a second group, and each
 * group keeps its 100 newest rows by date. fromCursor maps one row to a record and is shared by
 * the list queries and the single-item query, and getItemIds is built on the two list queries.
 * Durations are divided by 1000 when written and multiplied by 1000 when read, and the class keeps
 * no state between calls.
 */
package com.altaria.android.ims.call.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import util.Logger;

/**
 * Store operations for call log
 */
public class CallLogStore {
    /**
     * Add a call log record.
     * Keeps at most 100 records for outgoing calls and 100 for the other types.
     * @param context
     * @param item
     * @return ID of inserted record or -1
     */
    public long insertItem(Context context, CallLog2.CallRecord item) {
        Logger.debug("CallLogStore", "adding call record. item=[" + item + "]");
        // Records with type 0 or a null number are rejected before any provider call, with the
        // same -1 that a failed insert returns.
        if(item.getType() == 0 || item.getNumber() == null) {
            return -1;
        }
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("type", item.getType());
        values.put("number", item.getNumber());
        values.put("date", item.getDate());
        // With integer division the remainder is dropped, so a duration of 2500 is stored as 2 and
        // comes back from fromCursor as 2000.
        values.put("duration", item.getDuration() / 1000);
        values.put("new", item.isNew());
        values.put("name", item.getCachedName());
        values.put("numberlabel", item.getCachedNumberLabel());
        values.put("numbertype", item.getCachedNumberType());
        // phone_id is not written here; only updateItem sets that column.
        Uri recordUri = cr.insert(CallLog2.CALL_LOG_URI, values);
        // A null URI means the insert failed, and -1 is returned without any trimming.
        if (recordUri != null) {
            // parseId reads the numeric last path segment of the returned URI, and the record
            // takes that ID so a later updateItem call can find its row.
            long id = ContentUris.parseId(recordUri);
            item.setId(id);
            Cursor cursor = null;
            // Trimming touches only the group the new record belongs to: type 2 rows, or every
            // other type together.
            if (item.getType() == 2) {
                cursor = cr.query(CallLog2.CALL_LOG_URI, null,
                        "type=2", null, "date DESC");
            } else {
                cursor = cr.query(CallLog2.CALL_LOG_URI, null,
                        "type!=2", null, "date DESC");
            }
            if (cursor != null) {
                // Rows are sorted newest first, so positions 0 to 99 are the ones kept and every
                // row from position 100 on is deleted one at a time. For example, 103 rows after
                // the insert means positions 100, 101 and 102 are deleted. A new record dated
                // older than 100 others in its group is deleted this way, yet its ID is still
                // returned.
                if (cursor.getCount() > 100) {
                    cursor.moveToPosition(100);
                    do {
                        long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                        cr.delete(CallLog2.CALL_LOG_URI, "_id=?", new String[] {String.valueOf(rowId)});
                    } while (cursor.moveToNext());
                }
                // The cursor is closed whether or not any rows were deleted.
                cursor.close();
            }
            return id;
        }
        return -1;
    }

    /**
     * Get call history record from database rows.
     * 
     * @param cursor
     * @return CallRecord
     */
    public CallLog2.CallRecord fromCursor(Cursor cursor) {
        // Column indexes are looked up on each call, so any cursor that carries these columns can
        // be passed in, whatever their order.
        int _idIndex = cursor.getColumnIndex("_id");
        int numberIndex = cursor.getColumnIndex("number");
        int typeIndex = cursor.getColumnIndex("type");
        int dateIndex = cursor.getColumnIndex("date");
        int durationIndex = cursor.getColumnIndex("duration");
        int newIndex = cursor.getColumnIndex("new");
        int nameIndex = cursor.getColumnIndex("name");
        int labelIndex = cursor.getColumnIndex("numberlabel");
        int ntypeIndex = cursor.getColumnIndex("numbertype");
        // getColumnIndex gives -1 for a missing column. phone_id is the only column checked this
        // way, and when it is absent the record gets a phone ID of -1.
        int phoneIdIndex = cursor.getColumnIndex("phone_id");
        CallLog2.CallRecord item = new CallLog2.CallRecord(cursor.getLong(_idIndex),
                cursor.getInt(typeIndex), cursor.getString(numberIndex),
                cursor.getLong(dateIndex), cursor.getLong(durationIndex) * 1000,
                cursor.getInt(newIndex) != 0, cursor.getString(nameIndex),
                cursor.getString(labelIndex), cursor.getInt(ntypeIndex),
                (phoneIdIndex == -1) ? -1 : cursor.getLong(phoneIdIndex));
        return item;
    }

    /**
     * Get incoming or missed call records.
     * @param context
     * @return List of CallRecord
     */
    public List<CallLog2.CallRecord> getNonOutgoingItems(Context context) {
        List<CallLog2.CallRecord> records = new ArrayList<CallLog2.CallRecord>();
        ContentResolver cr = context.getContentResolver();
        // The selection matches every type except 2, newest first. It is the same group that
        // insertItem trims together.
        Cursor cursor = cr.query(CallLog2.CALL_LOG_URI, null,
                "type!=2", null, "date DESC");
        // A null cursor gives an empty list, never null.
        if (cursor == null) {
            return records;
        }
        // moveToFirst fails on an empty cursor, so the do-while never reads from an empty result.
        if (cursor.moveToFirst()) {
            do {
                records.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return records;
    }

    /**
     * Get outgoing call records.
     * @param context
     * @return List of CallRecord
     */
    public List<CallLog2.CallRecord> getOutgoingItems(Context context) {
        List<CallLog2.CallRecord> records = new ArrayList<CallLog2.CallRecord>();
        ContentResolver cr = context.getContentResolver();
        // Only type 2 rows, newest first, the same group insertItem trims on its outgoing branch.
        Cursor cursor = cr.query(CallLog2.CALL_LOG_URI, null,
                "type=2", null, "date DESC");
        if (cursor == null) {
            return records;
        }
        if (cursor.moveToFirst()) {
            do {
                records.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return records;
    }

    /**
     * Get ID list of non-outgoing records or outgoing records.
     * 
     * @param context
     * @param type 1 for non-outgoing records, 2 for outgoing records
     * @return List of ID 
     */
    public List<Long> getItemIds(Context context, int type) {
        List<Long> ids = new ArrayList<Long>();
        // The list starts empty, so a type other than 1 or 2 falls through the switch and returns
        // an empty ID list without any query.
        List<CallLog2.CallRecord> records = new ArrayList<CallLog2.CallRecord>();
        switch (type) {
        case 1:
            records = getNonOutgoingItems(context);
            break;
        case 2:
            records = getOutgoingItems(context);
            break;
        default:
            break;
        }
        ListIterator<CallLog2.CallRecord> iterator = records.listIterator();
        while (iterator.hasNext()) {
            // IDs come out in the date-descending order of the underlying query.
            ids.add(Long.valueOf(iterator.next().getId()));
        }
        return ids;
    }

    /**
     * Get call history data for individual record.
     * @param context
     * @param id
     * @return CallRecord
     */
    public CallLog2.CallRecord getItem(Context context, long id) {
        // The row URI is the call log URI with the ID appended as its last path segment.
        Uri uri = ContentUris.withAppendedId(CallLog2.CALL_LOG_URI, id);
        return queryItem(context, uri);
    }

    /**
     * Get individual call history by AuthorityURI.
     * @param context
     * @param uri
     * @return CallRecord
     */
    public CallLog2.CallRecord queryItem(Context context, Uri uri) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, null, null, null, null);
        if (cursor == null) {
            return null;
        }
        CallLog2.CallRecord item = null;
        // A record comes back only when exactly one row matches. Zero rows, several rows or a null
        // cursor all give null.
        if (cursor.getCount() == 1) {
            if (cursor.moveToFirst()) {
                item = fromCursor(cursor);
            }
        }
        cursor.close();
        return item;
    }

    /**
     * Update statuses in database.
     * @param context
     * @param item
     * @return number of update count
     */
    public int updateItem(Context context, CallLog2.CallRecord item) {
        int count = 0;
        // A negative ID is refused with -1, which callers can tell apart from a count of 0 when no
        // row matched.
        if (item.getId() < 0) {
            Logger.warn("CallLogStore", "updateItem; Incorrect ID. Updates invalid");
            return -1;
        }
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        // number and date are left unchanged. phone_id is written here, although insertItem never
        // sets it.
        values.put("type", item.getType());
        values.put("duration", item.getDuration() / 1000);
        values.put("new", item.isNew());
        values.put("name", item.getCachedName());
        values.put("numberlabel", item.getCachedNumberLabel());
        values.put("numbertype", item.getCachedNumberType());
        values.put("phone_id", item.getPhoneId());
        Logger.verbose("CallLogStore", "updateItem; id=[" + item.getId() + "]");
        // The row is chosen by the ID in the URI with no extra selection, and the provider's count
        // of changed rows is returned.
        count = cr.update(ContentUris.withAppendedId(CallLog2.CALL_LOG_URI, item.getId()), values, null, null);
        return count;
    }
}
