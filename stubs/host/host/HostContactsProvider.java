/*
 * Each URI is routed through MATCHER to a table or view, plus a filter on the id in the URI, and
 * the SQL runs against one SQLite file. The views build the contact-level columns from data rows.
 * Every write notifies either all the contacts URIs or the call-log URI.
 */
package host;

/*
 * Stand-in for Android's own Contacts provider (authority com.android.contacts) and CallLog
 * provider (authority call_log), which Robolectric does not have. A plain SQLite store with the
 * tables and columns the app reads: contacts, raw_contacts, data (phones, names, photos, mail and
 * postal addresses, group memberships), groups (with groups_summary) and calls. Each raw contact
 * is its own contact (contact_id = raw contact _id). Registered by register(), which the start
 * command (start.AppStart) and the tests call.
 */

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

public class HostContactsProvider extends ContentProvider {

    private static final String CONTACTS = ContactsContract.AUTHORITY;
    private static final String CALLS = CallLog.AUTHORITY;

    private static final int CONTACTS_ALL = 1, CONTACTS_ID = 2, CONTACTS_LOOKUP = 3, RAW = 4, RAW_ID = 5,
            DATA = 6, DATA_ID = 7, PHONES = 8, PHONES_ID = 9, GROUPS = 10, GROUPS_ID = 11, GROUPS_SUMMARY = 12,
            CALLS_ALL = 13, CALLS_ID = 14;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CONTACTS, "contacts", CONTACTS_ALL);
        MATCHER.addURI(CONTACTS, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(CONTACTS, "contacts/lookup/*", CONTACTS_LOOKUP);
        MATCHER.addURI(CONTACTS, "contacts/lookup/*/#", CONTACTS_LOOKUP);
        MATCHER.addURI(CONTACTS, "raw_contacts", RAW);
        MATCHER.addURI(CONTACTS, "raw_contacts/#", RAW_ID);
        MATCHER.addURI(CONTACTS, "data", DATA);
        MATCHER.addURI(CONTACTS, "data/#", DATA_ID);
        MATCHER.addURI(CONTACTS, "data/phones", PHONES);
        MATCHER.addURI(CONTACTS, "data/phones/#", PHONES_ID);
        MATCHER.addURI(CONTACTS, "groups", GROUPS);
        MATCHER.addURI(CONTACTS, "groups/#", GROUPS_ID);
        MATCHER.addURI(CONTACTS, "groups_summary", GROUPS_SUMMARY);
        MATCHER.addURI(CALLS, "calls", CALLS_ALL);
        MATCHER.addURI(CALLS, "calls/#", CALLS_ID);
    }

    private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private static final String PHOTO = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
    private static final String MEMBER = ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE;

    /** Registers the stand-in under both authorities (once per test). */
    public static void register() {
        Robolectric.setupContentProvider(HostContactsProvider.class, CONTACTS);
        Robolectric.setupContentProvider(HostContactsProvider.class, CALLS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "host_contacts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0,"
                        + " custom_ringtone TEXT)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0,"
                        + " is_super_primary INTEGER DEFAULT 0");
                for (int i = 1; i <= 14; i++) {
                    data.append(", data").append(i).append(" TEXT");
                }
                db.execSQL(data.append(", data15 BLOB)").toString());
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_name TEXT,"
                        + " account_type TEXT, deleted INTEGER DEFAULT 0, system_id TEXT, group_visible INTEGER DEFAULT 1,"
                        + " notes TEXT)");
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                        + " duration INTEGER, type INTEGER, new INTEGER DEFAULT 1, name TEXT, numbertype INTEGER,"
                        + " numberlabel TEXT, presentation INTEGER DEFAULT 1, is_read INTEGER DEFAULT 0)");
                // display_name comes only from the data1 of a structured-name row, while the real
                // provider falls back to nickname, organization, phone or email. lookup is just
                // the id as text rather than the real provider's opaque key. photo_uri is always
                // null, contact_status is always null, and in_visible_group is always 1.
                db.execSQL("CREATE VIEW v_contacts AS SELECT rc._id AS _id,"
                        + " (SELECT data1 FROM data WHERE raw_contact_id = rc._id AND mimetype = '" + NAME + "') AS display_name,"
                        + " (SELECT COALESCE(data3 || ' ' || data2, data1) FROM data WHERE raw_contact_id = rc._id"
                        + "   AND mimetype = '" + NAME + "') AS display_name_alt,"
                        + " (SELECT COALESCE(data9 || data7, data1) FROM data WHERE raw_contact_id = rc._id"
                        + "   AND mimetype = '" + NAME + "') AS sort_key,"
                        + " (SELECT _id FROM data WHERE raw_contact_id = rc._id AND mimetype = '" + PHOTO + "') AS photo_id,"
                        + " NULL AS photo_uri, rc.starred AS starred, rc.custom_ringtone AS custom_ringtone,"
                        + " CAST(rc._id AS TEXT) AS lookup, NULL AS contact_status, 1 AS in_visible_group,"
                        + " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = rc._id AND mimetype = '" + PHONE + "')"
                        + "   AS has_phone_number"
                        + " FROM raw_contacts rc WHERE rc.deleted = 0");
                db.execSQL("CREATE VIEW v_raw_contacts AS SELECT rc.*, c.display_name AS display_name,"
                        + " c.sort_key AS sort_key FROM raw_contacts rc LEFT JOIN v_contacts c ON c._id = rc.contact_id");
                db.execSQL("CREATE VIEW v_data AS SELECT d.*, rc.contact_id AS contact_id, rc.account_name AS account_name,"
                        + " rc.account_type AS account_type, c.display_name AS display_name,"
                        + " c.display_name_alt AS display_name_alt, c.sort_key AS sort_key, c.photo_id AS photo_id,"
                        + " c.photo_uri AS photo_uri, c.starred AS starred, c.custom_ringtone AS custom_ringtone,"
                        + " c.lookup AS lookup, c.in_visible_group AS in_visible_group"
                        + " FROM data d JOIN raw_contacts rc ON rc._id = d.raw_contact_id AND rc.deleted = 0"
                        + " JOIN v_contacts c ON c._id = rc.contact_id");
                db.execSQL("CREATE VIEW v_groups_summary AS SELECT g.*, (SELECT COUNT(DISTINCT contact_id) FROM v_data"
                        + " WHERE mimetype = '" + MEMBER + "' AND data1 = g._id) AS summ_count,"
                        + " (SELECT COUNT(DISTINCT m.contact_id) FROM v_data m WHERE m.mimetype = '" + MEMBER + "'"
                        + "   AND m.data1 = g._id AND EXISTS (SELECT 1 FROM v_data p WHERE p.contact_id = m.contact_id"
                        + "   AND p.mimetype = '" + PHONE + "')) AS summ_phones FROM groups g");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The view or table, the selection on the id in the URI, and the query-parameter filters. */
    private String[] target(Uri uri, String selection) {
        String table;
        String where = null;
        int match = MATCHER.match(uri);
        switch (match) {
            case CONTACTS_ALL: table = "v_contacts"; break;
            case CONTACTS_ID: table = "v_contacts"; where = "_id = " + ContentUris.parseId(uri); break;
            case CONTACTS_LOOKUP: table = "v_contacts"; where = "lookup = " + sqlText(uri.getPathSegments().get(2)); break;
            case RAW: table = "v_raw_contacts"; break;
            case RAW_ID: table = "v_raw_contacts"; where = "_id = " + ContentUris.parseId(uri); break;
            case DATA: table = "v_data"; break;
            case DATA_ID: table = "v_data"; where = "_id = " + ContentUris.parseId(uri); break;
            case PHONES: table = "v_data"; where = "mimetype = '" + PHONE + "'"; break;
            case PHONES_ID: table = "v_data"; where = "mimetype = '" + PHONE + "' AND _id = " + ContentUris.parseId(uri); break;
            case GROUPS: table = "groups"; break;
            case GROUPS_ID: table = "groups"; where = "_id = " + ContentUris.parseId(uri); break;
            case GROUPS_SUMMARY: table = "v_groups_summary"; break;
            case CALLS_ALL: table = "calls"; break;
            case CALLS_ID: table = "calls"; where = "_id = " + ContentUris.parseId(uri); break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        for (String account : new String[] { "account_name", "account_type" }) {
            String value = uri.getQueryParameter(account);
            if (value != null && (match == RAW || match == GROUPS || match == GROUPS_SUMMARY)) {
                where = and(where, account + " = " + sqlText(value));
            }
        }
        return new String[] { table, and(where, selection) };
    }

    private static String sqlText(String value) {
        return android.database.DatabaseUtils.sqlEscapeString(value);
    }

    private static String and(String a, String b) {
        if (a == null || a.isEmpty()) return b;
        if (b == null || b.isEmpty()) return a;
        return "(" + a + ") AND (" + b + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri, selection);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(t[0]);
        Cursor c = builder.query(helper.getReadableDatabase(), projection, t[1], selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = new ContentValues(values);
        long id;
        switch (MATCHER.match(uri)) {
            case RAW:
                for (String account : new String[] { "account_name", "account_type" }) {
                    if (!v.containsKey(account) && uri.getQueryParameter(account) != null) {
                        v.put(account, uri.getQueryParameter(account));
                    }
                }
                id = db.insert("raw_contacts", "account_name", v);
                ContentValues contact = new ContentValues();
                contact.put("contact_id", id);
                db.update("raw_contacts", contact, "_id = ?", new String[] { String.valueOf(id) });
                break;
            case DATA:
            case PHONES:
                if (MATCHER.match(uri) == PHONES) {
                    v.put("mimetype", PHONE);
                }
                id = db.insert("data", "data1", v);
                break;
            case GROUPS:
                id = db.insert("groups", "title", v);
                break;
            case CALLS_ALL:
                id = db.insert("calls", "number", v);
                break;
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case CONTACTS_ALL:
            case CONTACTS_ID:
                // starred, custom_ringtone: kept on the raw contacts of the contact
                String contacts = "SELECT _id FROM v_contacts WHERE " + nonNull(target(uri, selection)[1]);
                count = db.update("raw_contacts", values, "contact_id IN (" + contacts + ")", selectionArgs);
                break;
            case RAW:
            case RAW_ID:
                count = db.update("raw_contacts", values, target(uri, selection)[1], selectionArgs);
                break;
            case DATA:
            case DATA_ID:
            case PHONES:
            case PHONES_ID:
                count = db.update("data", values, "_id IN (SELECT _id FROM v_data WHERE "
                        + nonNull(target(uri, selection)[1]) + ")", selectionArgs);
                break;
            case GROUPS:
            case GROUPS_ID:
                count = db.update("groups", values, target(uri, selection)[1], selectionArgs);
                break;
            case CALLS_ALL:
            case CALLS_ID:
                count = db.update("calls", values, target(uri, selection)[1], selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Cannot update " + uri);
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case CONTACTS_ALL:
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
            case RAW:
            // Contacts and raw contacts are removed at once, together with their data rows. The
            // real provider instead sets deleted to 1 on raw contacts that belong to an account,
            // and a sync adapter removes them later.
            case RAW_ID: {
                String where = target(uri, selection)[1];
                String table = MATCHER.match(uri) == RAW || MATCHER.match(uri) == RAW_ID ? "v_raw_contacts" : "v_contacts";
                String ids = "SELECT _id FROM " + table + " WHERE " + nonNull(where);
                String raws = table.equals("v_contacts") ? "SELECT _id FROM raw_contacts WHERE contact_id IN (" + ids + ")" : ids;
                String[] rawIds = ids(db, raws, selectionArgs);
                count = 0;
                for (String raw : rawIds) {
                    db.delete("data", "raw_contact_id = ?", new String[] { raw });
                    count += db.delete("raw_contacts", "_id = ?", new String[] { raw });
                }
                break;
            }
            case DATA:
            case DATA_ID:
            case PHONES:
            case PHONES_ID:
                count = db.delete("data", "_id IN (SELECT _id FROM v_data WHERE "
                        + nonNull(target(uri, selection)[1]) + ")", selectionArgs);
                break;
            case GROUPS:
            case GROUPS_ID: {
                // the real provider marks the group deleted and drops its memberships
                String[] groupIds = ids(db, "SELECT _id FROM groups WHERE " + nonNull(target(uri, selection)[1]),
                        selectionArgs);
                ContentValues deleted = new ContentValues();
                deleted.put("deleted", 1);
                count = 0;
                for (String group : groupIds) {
                    db.delete("data", "mimetype = ? AND data1 = ?", new String[] { MEMBER, group });
                    count += db.update("groups", deleted, "_id = ?", new String[] { group });
                }
                break;
            }
            case CALLS_ALL:
            case CALLS_ID:
                count = db.delete("calls", target(uri, selection)[1], selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Cannot delete " + uri);
        }
        notifyChange(uri);
        return count;
    }

    private static String nonNull(String where) {
        return where == null ? "1" : where;
    }

    private static String[] ids(SQLiteDatabase db, String sql, String[] args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            String[] ids = new String[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                ids[i] = c.getString(0);
            }
            return ids;
        } finally {
            c.close();
        }
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        if (CALLS.equals(uri.getAuthority())) {
            context.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
            return;
        }
        for (Uri changed : new Uri[] { ContactsContract.Contacts.CONTENT_URI, ContactsContract.RawContacts.CONTENT_URI,
                ContactsContract.Data.CONTENT_URI, ContactsContract.Groups.CONTENT_URI, ContactsContract.Groups.CONTENT_SUMMARY_URI,
                ContactsContract.AUTHORITY_URI }) {
            context.getContentResolver().notifyChange(changed, null);
        }
    }

    /**
     * Returns null for every URI, whereas the real contacts and call-log providers return a MIME
     * type for each URI they serve.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
