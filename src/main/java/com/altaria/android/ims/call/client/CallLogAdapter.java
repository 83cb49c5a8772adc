/*
 * Backs the call log list: it queries the call log provider into a CursorAdapter, filtered by
 * mode. Its bindView builds one CallLogEntry per row _id and caches it in a map, so later binds of
 * the same row reuse it. Building an entry looks up the matching contact and writes a changed
 * name, type or label back to the call log. It also formats the label, subtitle, time, date header
 * and duration. Contact photos are queued, decoded by a background action and announced to the
 * main thread through a handler. A ContentObserver flags changes and, while active, reloads the
 * list; release() tears everything down and should come last.
 */
package com.altaria.android.ims.call.client;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;

import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.CallLog2;
import com.altaria.android.ims.call.ImsTypeHolder.CallDrawables;
import com.altaria.android.ims.call.ImsTypeHolder.StringIds;

import app.call.dialog.CallLogBase;
import app.call.dialog.ImsActions;
import app.agc.CallerNameLookup;
import app.agc.ContactsHelper;
import app.agc.PhoneNumberFormat;
import app.agc.Request;
import app.call.resolver.CallServiceResolver;

import util.ConcurrentUtils;
import util.Logger;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 
 * Holds the CursorAdapter for the Call Log list.<br><br>
 * (1)PhotoLoader<br>
 *     Loading Photo data asynchronously.  Reset the Contact photo to CallLogEntry.<br>
 *      <br>
 * (2)CallLogEntry<br>
 *     Holding CallLog information and Contact Information.<br>
 *      <br>
 * (3)CallLogCursorAdapter<br>
 *     Extends ResourceCursorAdapter.<br>
 *     <br>
 *
 */
public class CallLogAdapter extends CallLogBase implements ImsActions{
    /**
     * Set only through setActive. While false, observer changes just set dataChanged, and
     * notifyDataChanged empties the list instead of querying again.
     */
    private boolean active = false;
  /**
   * Set by the observer. reloadData clears it and only then drops cached entries and date headers,
   * so a reload without a change keeps the cache.
   */
  protected boolean dataChanged = false;
  /**
   * Set by release and never cleared; the photo loader checks it and abandons its queue.
   */
  protected boolean released = false;
  /**
   * Entry cache keyed by call log _id. Every access is wrapped in synchronized(entries) because
   * the photo loader reads it from a background thread.
   */
  private final HashMap<Long, CallLogEntry> entries = new HashMap<Long, CallLogEntry>();
  /**
   * Maps a formatted date string to the _id of the first row with that date in cursor order,
   * newest first. bindDate shows a date header only on that row.
   */
  protected final Map<String, Long> dateHeaders = new HashMap<String, Long>();

  /**
   * True while clearCache empties the cache. bindView returns at once, and the photo loader
   * recycles its bitmap or aborts while it is set.
   */
  private boolean clearing = false;

  /**
   * Pending photo requests, guarded by synchronized(photoQueue). A loader is submitted only when
   * the queue goes from empty to one item, and that loader drains it.
   */
  private final ArrayList<PhotoRequest> photoQueue = new ArrayList<PhotoRequest>();

  private CursorAdapter adapter;
  /**
   * Main-looper handler that postNotify uses to run photo results on the UI thread.
   */
  private Handler handler = null;
  
  protected Context context;
  
  /**
   * Turns a stored number type into its display label in bindEntry.
   */
  protected ContactsHelper numberTypeHelper;
  
  /**
   * Image shown when there is no contact photo.
   */
  protected Bitmap defaultPhoto;
  
  /**
   * Marks the data as changed and reloads the list while active.
   */
  protected final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
    public void onChange(boolean selfChange) {
      Logger.debug("CallLogBase", "onChange");
      dataChanged = true;
      // Runs on the main looper because the observer was built with a main-looper handler, so
      // reloadData touches the adapter on the UI thread.
      if (active) reloadData();
    }
  };
  
  /**
   * Called when a row is bound.
   */
  public static interface ItemBoundListener {
    /**
     * @param view The CallLogRow view
     * @param entry The entry for the row being bound.
     */
    public void onItemBound(View view, CallLogEntry entry);
  };

  /**
   * Which calls are listed; 1 lists all calls whose type is not 2.
   */
  protected final int mode;
  /**
   * Called on every bind, cache hits included, since bindView itself never fills the row view.
   */
  protected ItemBoundListener listener = null;
  /**
   * Records whether the contacts URI was registered, so release knows to unregister a second time.
   */
  private boolean contactsObserved = false;
  /**
   * Default number from the call settings, compared with each row's responder column.
   * notifyDataSetChanged refreshes it.
   */
  private String currentResponder;

  /**
   * The adapter is created first through the overridable createAdapter, before mode and context
   * are assigned. As shown, canReadContacts returns false, so only the call log URI gets the
   * observer.
   */
  public CallLogAdapter(Context context, int layout, int mode) {
    this.adapter = createAdapter(context, layout);
    this.mode = mode;
    this.context = context;
    this.numberTypeHelper = new ContactsHelper(context);
    defaultPhoto = BitmapFactory.decodeResource(context.getResources(), CallDrawables.defaultPhotoId());
    this.context.getContentResolver().registerContentObserver(CallLog2.CALL_LOG_URI, true, observer);    
    if(canReadContacts(this.context)) {
    this.contactsObserved = true;
    this.context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
    }
    this.handler = new Handler(Looper.getMainLooper());
    currentResponder = getSettings().getDefaultNumber(this.context);
  }

  /**
   * Clear photo setting.
   */
  protected void clearCache() {
    // The lock is held for the whole loop, so the loader's getCacheEntry sees either the full
    // cache or an empty one. Each view is reset to the default photo before its bitmap is
    // recycled. recycleBitmap skips the shared defaultPhoto.
    synchronized (entries) {
      clearing = true;
      for (CallLogEntry entry : entries.values()) {
        clearPhoto(entry);
        recycleBitmap(entry.photo);
      }
      entries.clear();
      clearing = false;
    }
  }

  protected void closeCursor(Cursor cursor) {
    if (cursor != null) cursor.close();
  }

  protected CallLogCursorAdapter createAdapter(Context context, int layout) {
    return new CallLogCursorAdapter(context, layout);
  }

  /**
   * Reset the CallLog list data.
   */
  protected void reloadData() {
    // Only a flagged change drops the cache and headers. Otherwise rows keep their cached entries,
    // and headers from the old rows stay because buildDateHeaders never overwrites a key.
    if (dataChanged) {
      dataChanged = false;
      clearCache();
      dateHeaders.clear();
    }
    // changeCursor is overridden below, so this also rebuilds the date headers; a null cursor from
    // the query just empties the list.
    adapter.changeCursor(queryCursor());
  }

  protected void deleteCallLog(long id) {
    // Deletes the one row with this _id; its cached entry stays until the cache is next cleared.
    context.getContentResolver().delete(CallLog2.CALL_LOG_URI, "_id=?", new String[] {
      String.valueOf(id)
    });
  }
  
  /**
   * Release data.
   */
  public void release() {
    // released is set first so a running photo loader aborts. changeCursor(null) makes
    // CursorAdapter close the previous cursor. defaultPhoto is recycled, so nothing may bind rows
    // after this.
    released = true;
    clearCache();
    dateHeaders.clear();
    adapter.changeCursor(null);
    if (!defaultPhoto.isRecycled()) {
      defaultPhoto.recycle();
    }
    context.getContentResolver().unregisterContentObserver(observer);
    if (contactsObserved)
      context.getContentResolver().unregisterContentObserver(observer);
  }

  public CallLogEntry getCacheEntry(long id) {
    synchronized (entries) {
      // Returns null for a row that has not been bound since the last clear.
      return entries.get(id);
    }
  }

  public ContentObserver getObserver() {
    return observer;
  }

  /**
   * Query for CallLog list data.
   * 
   * @return result cursor, sorted by date in descending order.
   */
  protected Cursor queryCursor() {
    // Any mode other than 1 selects only type 2 rows. buildDateHeaders relies on the newest-first
    // order to record the newest row per date.
    if (mode == 1) {
      return context.getContentResolver().query(CallLog2.CALL_LOG_URI, null, "type!=2", null, "date DESC");
    } else {
      return context.getContentResolver().query(CallLog2.CALL_LOG_URI, null, "type=2", null, "date DESC");
    }
  }

  protected CallServiceResolver getSettings() {
    // Fetches service object 2 from the application and casts it, with a fresh lookup on every
    // call.
    return (CallServiceResolver) SpitzApplication.getServiceObject(2);
  }

  public CursorAdapter getAdapter() {
    return adapter;
  }

  /**
   * As shown this returns false for any context. So both contact queries and loadPhotoBytes return
   * null, and the contacts observer is never registered.
   */
  public boolean canReadContacts(Context context)
  {
      return false;
  }
  
  /**
   * Whether the number is one of the special numbers "-1", "-2" or "-3".
   * 
   * @param number number
   */
  protected boolean isSpecialNumber(String number) {
    // Null or any other string gives false; bindEntry uses this to mark these rows as not
    // callable.
    return "-2".equals(number) || "-3".equals(number) || "-1".equals(number);
  }

  protected void recycleBitmap(Bitmap bitmap) {
    // defaultPhoto is skipped because every entry without a contact photo shares it; release
    // recycles it separately.
    if (bitmap != null && bitmap != defaultPhoto && !bitmap.isRecycled()) {
      bitmap.recycle();
    }
  }

  /**
   * Replaces any entry already stored under the same id.
   */
  public void putCacheEntry(Long id, CallLogEntry entry) {
    synchronized (entries) {
      entries.put(id, entry);
    }
  }

  
  protected void clearPhoto(CallLogEntry entry) {
    // A null entry or an entry without a view is ignored.
    if (entry != null && entry.photoView != null) {
      entry.photoView.setImageBitmap(defaultPhoto);
    }
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void setListener(ItemBoundListener listener) {
    this.listener = listener;
  }

  public void notifyDataChanged() {
    // When active, the list is queried again. When inactive, the cursor is dropped and the list
    // invalidated; setActive does not reload, so rows return only with a later notifyDataChanged
    // or observer change.
    if (active) {
      reloadData();
    } else {
      adapter.changeCursor(null);
      adapter.notifyDataSetInvalidated();
    }
  }

  /**
   * Starts with no cursor and autoRequery off, so all data arrives through changeCursor.
   */
  public class CallLogCursorAdapter extends ResourceCursorAdapter {

    public CallLogCursorAdapter(Context context, int layout) {
      super(context, layout, null, false);
    }

    protected CallLogEntry newEntry() {
      return new CallLogEntry();
    }

    protected PhotoLoader newPhotoLoader() {
      return new PhotoLoader();
    }

    public void bindView(View view, Context context, Cursor cursor) {
      // While the cache is being cleared the row is left as it was, and the listener is not
      // called.
      if (clearing) return;
      long id = cursor.getLong(cursor.getColumnIndex("_id"));
      CallLogEntry entry = getCacheEntry(id);
      // A cache hit skips the contact lookups and provider writes, so a row is built once per id
      // until the cache is cleared.
      if (entry == null) {
        entry = newEntry();
        bindEntry(entry, cursor, id);
        putCacheEntry(id, entry);
        // Started after putCacheEntry so the loader finds the entry; otherwise it would recycle
        // the decoded photo as orphaned.
        startPhotoLoad(id, entry.photoId);
      }
      if (listener != null) {
        listener.onItemBound(view, entry);
      }
    }

    protected String formatDate(long date) {
      // Day strings are formatted in Locale.US and the default time zone, and compared with
      // today's string and the string for 86400000 ms (24 hours) earlier. Only those two days get
      // the today or yesterday pattern. Any exception yields null, which the callers check.
      SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
      long sysStamp = System.currentTimeMillis();
      long yesterdayStamp = sysStamp - 86400000L;

      try {
              String strcd = sf.format(date);
              String curd = sf.format(sysStamp);
              String yesterday = sf.format(yesterdayStamp);
              if (strcd.equals(curd)) {
                      return MessageFormat.format(CallLogAdapter.this.context.getString(StringIds.todayPattern()), strcd);
              } else if (strcd.equals(yesterday)) {
                      return MessageFormat.format(CallLogAdapter.this.context.getString(StringIds.yesterdayPattern()), strcd);
              } else {
                      return strcd;
              }
      } catch (Exception e) {
              return null;
      }
    }
    
    public void changeCursor(Cursor cursor) {
      // super runs first so the new cursor is in place. buildDateHeaders then walks every row, and
      // CursorAdapter moves to each row's position before bindView, so the walk does not disturb
      // binding.
      super.changeCursor(cursor);
      buildDateHeaders(cursor);
    }

    /**
     * Holding Contact information.
     */
    public class ContactInfo {
      public String name;
      public int numberType;
      public String numberLabel;
      public long phoneId;
    }

    /**
     * Read Contact name, number type, label, Phone ID from Cursor.
     */
    public ContactInfo readContact(Cursor cursor) {
      ContactInfo contactInfo = new ContactInfo();
      if (cursor != null) {
        contactInfo.name = cursor.getString(cursor.getColumnIndex(ContactsHelper.DISPLAY_NAME));
        contactInfo.numberType = cursor.getInt(cursor.getColumnIndex(ContactsHelper.NUMBER_TYPE));
        contactInfo.numberLabel = cursor.getString(cursor.getColumnIndex(ContactsHelper.NUMBER_LABEL));
        contactInfo.phoneId = cursor.getLong(cursor.getColumnIndex(ContactsHelper.PHONE_ID));
      } else {
        contactInfo.name = null;
        contactInfo.numberType = 0;
        contactInfo.numberLabel = null;
        contactInfo.phoneId = -1;
      }
      return contactInfo;
    }

    protected Cursor queryContactByNumberAndId(long id, String number) {
        // Returns null without querying when contacts are unreadable.
        if(!canReadContacts(CallLogAdapter.this.context))
            return null;
      // Matches rows for this phone id whose stored number equals the display-formatted number. A
      // row also matches if its number, stripped of '-', ' ', '(' and ')', equals the raw number.
      // For example, a stored "12-34 (5)" strips to "12345".
      return CallLogAdapter.this.context.getContentResolver().query(ContactsHelper.PHONE_URI, new String[] {
        ContactsHelper.NUMBER,
        ContactsHelper.NUMBER_TYPE,
        ContactsHelper.NUMBER_LABEL,
        ContactsHelper.DISPLAY_NAME,
        ContactsHelper.PHOTO_ID,
        ContactsHelper.PHONE_ID
      }, "(" + ContactsHelper.NUMBER + "=? OR REPLACE(REPLACE(REPLACE(REPLACE(" + ContactsHelper.NUMBER + ",'-',''),' ',''),'(',''),')','')=?) AND " + ContactsHelper.PHONE_ID + "=?", new String[] {
        PhoneNumberFormat.formatForDisplay(CallLogAdapter.this.context, number),
        String.valueOf(number),
        String.valueOf(id)
      }, null);
    }

    /**
     * Same number match without the phone id, so several contacts may match; callers read only the
     * first row.
     */
    public Cursor queryContactByNumber(String number) {
        if(!canReadContacts(CallLogAdapter.this.context))
            return null;
      return CallLogAdapter.this.context.getContentResolver().query(ContactsHelper.PHONE_URI, new String[] {
        ContactsHelper.NUMBER,
        ContactsHelper.NUMBER_TYPE,
        ContactsHelper.NUMBER_LABEL,
        ContactsHelper.DISPLAY_NAME,
        ContactsHelper.PHOTO_ID,
        ContactsHelper.PHONE_ID
      }, ContactsHelper.NUMBER + "=? OR REPLACE(REPLACE(REPLACE(REPLACE(" + ContactsHelper.NUMBER + ",'-',''),' ',''),'(',''),')','')=?", new String[] {
        PhoneNumberFormat.formatForDisplay(CallLogAdapter.this.context, number),
        String.valueOf(number)
      }, null);
    }

    /**
     * Fill the entry from the call log row and the matching contact.<br>
     * Called from {@link #bindView(View, Context, Cursor)}.<br>
     * 
     * @param entry Data Holder
     * @param cursor Call Log data SQLite record
     * @param id Row ID
     */
    protected void bindEntry(CallLogEntry entry, Cursor cursor, long id) {
      Logger.debug("CallLogBase", "setCacheParams: id=[" + id + "]");

      // bindId runs first so entry.phoneId is set before the contact lookup below uses it.
      bindId(entry, cursor, id);
      bindTypeIcon(entry, cursor);
      // Defaults before any lookup. photoId 0 is the value startPhotoLoad treats as no photo.
      entry.photo = defaultPhoto;
      entry.formattedNumber = "";
      entry.hasContact = false;
      entry.photoId = 0;
      final String callName = cursor.getString(cursor.getColumnIndex("name"));
      final String callNum = cursor.getString(cursor.getColumnIndex("number"));
      final int callNumType = cursor.getInt(cursor.getColumnIndex("numbertype"));
      final String callNumLabel = cursor.getString(cursor.getColumnIndex("numberlabel"));
      final int callType = cursor.getInt(cursor.getColumnIndex("type"));
      
      // Optional columns: getColumnIndex gives -1 when a column is absent, and the value falls
      // back to null or -1.
      int incCol = cursor.getColumnIndex("incoming_call_type");
      String type = incCol > -1 ? cursor.getString(incCol) : null;
      final boolean isBackup = "01".equals(type);
      
      int resCol = cursor.getColumnIndex("responder_resolved");
      int resolved = resCol > -1 ? cursor.getInt(resCol) : -1;
      
      resCol = cursor.getColumnIndex("responder");
      final String responder = resCol > -1 ? cursor.getString(resCol) : null;   
      
      // False whenever either the current default number or the row's responder is null.
      final boolean onMySim = currentResponder != null && currentResponder.equals(responder);

      entry.callType = callType;
      // The three special numbers get fixed strings, skip the contact lookup and hide the name.
      if ("-1".equals(callNum)) {
        entry.displayName = CallLogAdapter.this.context.getString(StringIds.unknownNumber());
        entry.nameVisibility = View.GONE;
      } else if ("-2".equals(callNum)) {
        entry.displayName = CallLogAdapter.this.context.getString(StringIds.privateNumber());
        entry.nameVisibility = View.GONE;
      } else if ("-3".equals(callNum)) {
        entry.displayName = CallLogAdapter.this.context.getString(StringIds.publicPhoneNumber());
        entry.nameVisibility = View.GONE;
      } else {
        if (callNum != null) {
          // First tries to match within the stored phone id. On a hit with a differing name, type
          // or label, every row sharing that contact's phone id is rewritten.
          Cursor c = queryContactByNumberAndId(entry.phoneId, callNum);
          if (c != null && c.moveToFirst()) {
            ContactInfo info = readContact(c);
            entry.photoId = c.getInt(c.getColumnIndex(ContactsHelper.PHOTO_ID));
            entry.hasContact = true;
            if (!TextUtils.equals(info.name, callName) || info.numberType != callNumType || !TextUtils.equals(info.numberLabel, callNumLabel)) {
              updateCallInfoByPhoneId(entry.id, info);
            }
          } else {
            // Falls back to matching by number alone. With no contact, readContact(null) gives
            // empty info, so a row that stored a name is rewritten with name null, type 0 and
            // phone_id -1.
            closeCursor(c);
            c = queryContactByNumber(callNum);
            ContactInfo info;
            if (c != null && c.moveToFirst()) {
              info = readContact(c);
              entry.photoId = c.getInt(c.getColumnIndex(ContactsHelper.PHOTO_ID));
              entry.hasContact = true;
            } else {
              info = readContact(null);
            }
            if (!TextUtils.equals(info.name, callName) || info.numberType != callNumType || !TextUtils.equals(info.numberLabel, callNumLabel)) {
              // Rewrites only this row, including its phone_id.
              updateCallInfo(entry, info);
            }
          }
          // closeCursor ignores null, so this is safe after either branch, including when the
          // fallback query returned null.
          closeCursor(c);
        }

        // Uses the name read from the call log row before any update above, not the contact name
        // just looked up. A rewritten name therefore appears only after a reload rebuilds the
        // entry. A blank or whitespace-only name shows the normalized number instead.
        if (callName != null && callName.trim().length() > 0) {
          entry.displayName = callName;
          entry.formattedNumber = Request.normalizeNumber(callNum);
          entry.nameVisibility = View.VISIBLE;
        } else {
          entry.displayName = Request.normalizeNumber(callNum);
          entry.nameVisibility = View.GONE;
        }
      }

      // The subtitle is set only in dual-SIM mode and stays null otherwise. The caller-name prefix
      // is chosen from the row's incoming_call_type value.
      if (getSettings().isDualSim()) {
        entry.displayName = getSettings().getCallerName(CallLogAdapter.this.context, type) + entry.displayName;
        
        // A responder subtitle appears only when incoming_call_type is "01", responder_resolved is
        // 0 and the responder differs from the current default number. Every other case gets a
        // single space.
        if(isBackup && resolved == 0 && !onMySim) {
            if("non-response".equals(responder) || "hangup".equals(responder)) {
                entry.subtitle = CallLogAdapter.this.context.getString(StringIds.responderCanceledText());
            } else if("failure".equals(responder) || TextUtils.isEmpty(responder)) {
                entry.subtitle = " ";
            } else {
                // Any other responder is treated as a number. Its contact name is used when found,
                // otherwise the normalized number, formatted into the responder string.
                Cursor c = queryContactByNumber(responder);
                final ContactInfo info;
                if (c != null && c.moveToFirst()) {
                    info = readContact(c);
                } else {
                    info = readContact(null);
                }
                closeCursor(c);
                
                final String name;
                if(!TextUtils.isEmpty(info.name)) {
                    name = info.name;
                } else {
                    name = Request.normalizeNumber(responder);
                }
                
                entry.subtitle = CallLogAdapter.this.context.getString(StringIds.responderFormat(), name);
            }
        } else {
            entry.subtitle = " ";
        }
      }

      entry.callable = !isSpecialNumber(callNum);

      // A visible name gets the number-type label. TYPE_CUSTOM uses the stored label, or the
      // default label when it is null or empty. Rows with a hidden name, such as special numbers
      // or rows without a stored name, get the hidden-name label.
      if(entry.nameVisibility == View.VISIBLE) {
        if (callNumType==ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
            entry.label = callNumLabel;
            if (callNumLabel == null || callNumLabel.length() == 0) {
                entry.label = CallLogAdapter.this.context.getString(StringIds.defaultLabel());
            }
        }
        else
        {
            entry.label = numberTypeHelper.numberTypeLabel(callNumType);
        }
      } else {
          entry.label = CallLogAdapter.this.context.getString(StringIds.nameHiddenLabel());
      }

      // bindDate needs entry.id, set by bindId, to decide whether this row carries the date
      // header.
      bindDate(entry, cursor);
      bindDuration(entry, cursor);
    }

    /**
     * Set the graphic according to the communication kind into CallLogEntry.
     */
    protected void bindTypeIcon(CallLogEntry entry, Cursor cursor) {
      // Only types 1 to 4 set the icon fields. Any other type leaves them at 0, which for
      // visibility equals View.VISIBLE. Missed calls (3) are the only case set visible, and are
      // drawn red.
      int type = cursor.getInt(cursor.getColumnIndex("type"));
      switch (type) {
        case 1:
          entry.typeIconRes = CallDrawables.typeIncomingIcon();
          entry.typeIconVisibility = View.GONE;
          entry.typeIconColor = Color.WHITE;
          break;
        case 2:
          entry.typeIconRes = CallDrawables.typeOutgoingIcon();
          entry.typeIconVisibility = View.GONE;
          entry.typeIconColor = Color.WHITE;
          break;
        case 3:
          entry.typeIconRes = CallDrawables.typeMissedIcon();
          entry.typeIconVisibility = View.VISIBLE;
          entry.typeIconColor = Color.RED;
          break;
        case 4:
          entry.typeIconRes = CallDrawables.typeRejectedIcon();
          entry.typeIconVisibility = View.GONE;
          entry.typeIconColor = Color.WHITE;
          break;
      }
    }

    /**
     * Read the date and time setting.
     */
    protected void bindDate(CallLogEntry entry, Cursor cursor) {
      long date = cursor.getLong(cursor.getColumnIndex("date"));

      // HH:mm uses the default locale and time zone; a formatting failure leaves an empty time.
      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

      try {
        entry.timeText = sdf.format(date);
      } catch (Exception e) {
        entry.timeText = "";
      }

      entry.dateText = formatDate(date);
      entry.dateVisibility = View.GONE;
      // For example, rows 9 and 7 from the same day arrive newest first, so the header maps that
      // day to 9. Row 9 shows the date and row 7 does not.
      if (entry.dateText != null && dateHeaders.get(entry.dateText) != null && entry.id == dateHeaders.get(entry.dateText)) {
        entry.dateVisibility = View.VISIBLE;
      }
    }

    /**
     * Reading call duration
     * Unit: sec-> msec
     */
    protected void bindDuration(CallLogEntry entry, Cursor cursor) {
      long duration = cursor.getLong(cursor.getColumnIndex("duration"));

      duration = duration * 1000;

      // A stored -1 seconds becomes -1000 here and shows the unknown-duration text. For example,
      // 65 becomes 65000 ms for formatDuration.
      if (-1000 == duration) {
        entry.durationText = CallLogAdapter.this.context.getString(StringIds.unknownDurationText());
      } else {
        entry.durationText = CallerNameLookup.formatDuration(CallLogAdapter.this.context, duration);
      }
    }

    /**
     * Row ID Setting
     */
    protected void bindId(CallLogEntry entry, Cursor cursor, long id) {
      entry.id = id;
      // phone_id links the row to a contact phone and scopes the first lookup in bindEntry.
      entry.phoneId = cursor.getLong(cursor.getColumnIndex("phone_id"));
    }

    /**
     * Remember the first row id of each formatted date, used to show the date header.
     */
    protected void buildDateHeaders(Cursor cursor) {
      // A null cursor adds nothing. Existing keys are never overwritten, so callers clear
      // dateHeaders before a different row set; reloadData does this when data changed.
      if (cursor != null) {
        int idCol = cursor.getColumnIndex("_id");
        int dateCol = cursor.getColumnIndex("date");
        if (cursor.moveToFirst()) {
          do {
            String datestr = formatDate(cursor.getLong(dateCol));
            if (datestr != null && dateHeaders.get(datestr) == null) {
              dateHeaders.put(datestr, cursor.getLong(idCol));
            }
          } while (cursor.moveToNext());
        }
      }
    }

    protected void startPhotoLoad(long id, long photoId) {
      Logger.debug("CallLogBase", "startPhotoLoad: photoId=[" + photoId + "], id=[" + id + "]");

      // 0 means no contact photo, so nothing is queued.
      if (photoId == 0) return;

      synchronized (photoQueue) {
        for (PhotoRequest r : photoQueue) {
          // A pending request for the same row and photo is dropped. The head stays queued while
          // it is being decoded, so the request in progress counts as pending.
          if (r.contactId == id && r.photoId == photoId) {
            return;
          }
        }

        PhotoRequest req = new PhotoRequest();
        req.contactId = id;
        req.photoId = photoId;
        // A running loader keeps looping until the queue is empty, so a new loader is submitted
        // only for the first request.
        if (photoQueue.size() == 0) {
          photoQueue.add(req);
          ConcurrentUtils.submit(newPhotoLoader());
        } else {
          photoQueue.add(req);
        }
      }
    }

    protected void updateCallInfoById(long id, ContactInfo info) {
      // Writes all four contact fields to the one row. Disk I/O, full-database and corruption
      // errors are logged and swallowed, so binding continues; other exceptions propagate.
      ContentValues callInfo = new ContentValues(4);
      callInfo.put("name", info.name);
      callInfo.put("numbertype", info.numberType);
      callInfo.put("numberlabel", info.numberLabel);
      callInfo.put("phone_id", info.phoneId);
      try {
        CallLogAdapter.this.context.getContentResolver().update(CallLog2.CALL_LOG_URI, callInfo, "_id=?", new String[] {
          String.valueOf(id)
        });
      } catch (SQLiteDiskIOException sdioe) {
        Logger.error("CallLogBase", "Exception while updating call info", sdioe);
      } catch (SQLiteFullException sfe) {
        Logger.error("CallLogBase", "Exception while updating call info", sfe);
      } catch (SQLiteDatabaseCorruptException sdce) {
        Logger.error("CallLogBase", "Exception while updating call info", sdce);
      }
    }

    public void notifyDataSetChanged() {
        // Refreshes the default number before redrawing. Cached entries keep the subtitle computed
        // with the old value until the cache is cleared and they are rebuilt.
        currentResponder = getSettings().getDefaultNumber(CallLogAdapter.this.context);
      Logger.debug("CallLogBase", "notifyDataSetChanged flagDataSetChanged: " + dataChanged + " flagActive: " + active);
      super.notifyDataSetChanged();
    }

    protected void updateCallInfo(CallLogEntry entry, ContactInfo info) {
      // Targets only this entry's row by _id.
      updateCallInfoById(entry.id, info);
    }
    
    protected void updateCallInfoByPhoneId(long id, ContactInfo info) {
      // Matches on info.phoneId, updating every call log row of that contact, and leaves phone_id
      // itself unchanged.
      ContentValues callInfo = new ContentValues(3);
      callInfo.put("name", info.name);
      callInfo.put("numbertype", info.numberType);
      callInfo.put("numberlabel", info.numberLabel);
      try {
        
        CallLogAdapter.this.context.getContentResolver().update(CallLog2.CALL_LOG_URI, callInfo, "phone_id=?", new String[] {String.valueOf(info.phoneId)});
      } catch (SQLiteDiskIOException sdioe) {
        Logger.error("CallLogBase", "Exception while updating call info", sdioe);
      } catch (SQLiteFullException sfe) {
        Logger.error("CallLogBase", "Exception while updating call info", sfe);
      } catch (SQLiteDatabaseCorruptException sdce) {
        Logger.error("CallLogBase", "Exception while updating call info", sdce);
      }
    }
  }

  /**
   * contactId holds the call log row _id passed from bindView, used to find the cached entry;
   * photoId is the contacts data row to read.
   */
  public class PhotoRequest {
    public long contactId;
    public long photoId;
  }

  /**
   * Loads the contact photos of the queued requests in the background.
   */
   public class PhotoLoader implements ConcurrentUtils.Action {

    protected PhotoLoader() {}

    private byte[] loadPhotoBytes(long photoId) {
        // Returns null without querying when contacts are unreadable.
        if(!canReadContacts(CallLogAdapter.this.context))
            return null;
      Logger.debug("CallLogBase", "getPhotoData: photoId=[" + photoId + "]");
      // Reads the photo blob from the contacts data row with this id. The result is null when the
      // query throws, returns null, has no rows or fails to read; the cursor is closed in the
      // finally block.
      final Uri contactUri = ContentUris.withAppendedId(ContactsHelper.DATA_URI, photoId);
      Cursor cursor = null;
      try {
        cursor = context.getContentResolver().query(contactUri, new String[] {ContactsHelper.PHOTO_COLUMN}, null, null, null);
      } catch (Exception e) {
        Logger.warning("CallLogBase", "getPhotoDataQuery:Exception = " + e);
        return null;
      }
      if (cursor == null) {
        return null;
      }
      try {
        if (!cursor.moveToFirst()) {
          Logger.info("CallLogBase", "Index 0 requested, with a size of 0");
          return null; 
        }
        return cursor.getBlob(0);
      } catch (Exception e) {
        Logger.error("CallLogBase", "Photo load failed.", e);
      } finally {
        cursor.close();
      }
      return null;
    }

    @Override
    public void perform() {
      // The head is read under the lock but removed only after decoding. This keeps the queue
      // non-empty while working, so startPhotoLoad adds to it rather than submitting a second
      // loader.
      while (photoQueue.size() > 0) {
        PhotoRequest req;
        synchronized (photoQueue) {
          // Release or a cache clear abandons all pending requests. The notify posted with false
          // does not refresh the list.
          if (released || clearing) {
              Logger.debug("CallLogBase", "Photo load abort.");
              photoQueue.clear();
              postNotify(false);
              return;
          }
          req = photoQueue.get(0);
        }
        Bitmap photo = null;
        try {
          photo = decodePhoto(req.contactId, req.photoId);
          Logger.debug("CallLogBase", "PhotoLoadTask: id=[" + req.contactId + "] Photo=[" + photo + "]");
          if (photo != null) {
            CallLogEntry entry = getCacheEntry(req.contactId);
            // A cache cleared or an entry dropped meanwhile means nothing references the bitmap,
            // so it is recycled at once.
            if (clearing || entry == null) {
              photo.recycle();
            } else {
              entry.photo = photo;
            }
          }
        } catch (Exception e) {
          // Any failure only skips this request; the loop still removes it and moves on.
          Logger.error("CallLogBase", "Photo load failed.", e);
        }
        synchronized (photoQueue) {
          photoQueue.remove(0);
        }
      }

      // One refresh after the whole queue is drained. Rows then rebind from the cache, and the
      // listener sees entries whose photo is now set.
      postNotify(true);
    }

    protected Bitmap decodePhoto(long id, long photoId) {
      byte[] data = loadPhotoBytes(photoId);
      return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    protected void onPhotoLoaded(final Boolean isLoaded) {
        // Runs on the main thread via postNotify. Only a completed drain calls
        // notifyDataSetChanged, which also refreshes the default number.
        if (adapter != null
                && isLoaded) {
              adapter.notifyDataSetChanged();
            }
    }

    protected void postNotify(final boolean isLoaded) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          onPhotoLoaded(isLoaded); 
        }
      });
    }

  }

  /**
   * Per-row data filled by bindEntry and handed to the listener. photo starts as the shared
   * defaultPhoto and may be replaced from the loader thread. clearPhoto resets photoView only when
   * it is set.
   */
  public class CallLogEntry {
    public long id;
    public long phoneId;
    public int typeIconVisibility;
    public int typeIconRes;
    public int typeIconColor;
    public ImageView photoView;
    public Bitmap photo;
    public int photoId;
    public String label;
    public String formattedNumber;
    public String displayName;
    public int nameVisibility;
    public String subtitle;
    public String timeText;
    public int dateVisibility;
    public String dateText;
    public String durationText;
    public boolean callable;
    public int callType;
    public boolean hasContact;
  }
}
