/*
 * Runs ContactsContract queries for the call screens and returns the list-style results as cursors
 * rebuilt row by row. A contact list flows from queryContacts through readContacts into ContactRow
 * objects. withSections then turns those rows into a list cursor, adding header rows chosen by
 * sectionOf. The detail, favorites and number lookups each run their own queries; the favorites
 * list joins the app's Favorites table to phone rows with one query per favorite. Single-contact
 * getters return the provider cursor itself, which the caller must close. Most constants are
 * aliases of a few provider values.
 */
package app.agc;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.altaria.android.ims.call.provider.AppDataContract;

import java.util.ArrayList;
import java.util.List;

import util.CursorCloser;

/**
 * Reads Android's contacts (ContactsContract) for the call screens: the names, URIs and column
 * names they use, contact lists with section header rows, phone numbers and labels, a contact's
 * detail rows and the favorites list.
 *
 * Cursors built here are in memory (MatrixCursor), so callers may keep them without a provider
 * cursor staying open.
 */
public class ContactsHelper {

    // ---- URIs ----

    public static final Uri CONTACTS_URI = Contacts.CONTENT_URI;
    /**
     * Every URI alias in this block points to one of four provider URIs. Changing one alias leaves
     * its duplicates untouched.
     */
    public static final Uri CONTACT_URI = Contacts.CONTENT_URI;
    public static final Uri CONTENT_URI = Contacts.CONTENT_URI;
    public static final Uri LOOKUP_URI = Contacts.CONTENT_LOOKUP_URI;
    public static final Uri RAW_CONTACT_URI = RawContacts.CONTENT_URI;
    public static final Uri PHONES_URI = Phone.CONTENT_URI;
    public static final Uri PHONE_URI = Phone.CONTENT_URI;
    public static final Uri PHONE_CONTENT_URI = Phone.CONTENT_URI;
    public static final Uri NUMBERS_URI = Phone.CONTENT_URI;
    public static final Uri DATA_URI = Data.CONTENT_URI;
    public static final Uri DATA_CONTENT_URI = Data.CONTENT_URI;
    /** A contact's photo_id is the id of its photo row in Data. */
    public static final Uri PHOTO_URI = Data.CONTENT_URI;
    public static final Uri PHOTO_DATA_URI = Data.CONTENT_URI;

    // ---- columns of the contacts tables ----

    public static final String ID = Contacts._ID;
    /**
     * The column aliases below repeat a few provider column names under several spellings, all
     * with equal values.
     */
    public static final String COLUMN_ID = Contacts._ID;
    public static final String ID_COLUMN = Contacts._ID;
    public static final String PHONE_ID = Phone._ID;
    public static final String CONTACT_ID = Phone.CONTACT_ID;
    public static final String COLUMN_CONTACT_ID = Data.CONTACT_ID;
    public static final String CONTACT_ID_COLUMN = Data.CONTACT_ID;
    public static final String DATA_CONTACT_ID = Data.CONTACT_ID;
    public static final String DISPLAY_NAME = Contacts.DISPLAY_NAME;
    public static final String DISPLAY_NAME_COLUMN = Contacts.DISPLAY_NAME;
    public static final String COLUMN_NAME = Contacts.DISPLAY_NAME;
    public static final String NAME_COLUMN = Contacts.DISPLAY_NAME;
    public static final String ALT_NAME_COLUMN = Contacts.DISPLAY_NAME_ALTERNATIVE;
    public static final String NUMBER = Phone.NUMBER;
    public static final String NUMBER_COLUMN = Phone.NUMBER;
    public static final String COLUMN_PHONE_NUMBER = Phone.NUMBER;
    public static final String TYPE = Phone.TYPE;
    public static final String NUMBER_TYPE = Phone.TYPE;
    public static final String LABEL_TYPE_COLUMN = Phone.TYPE;
    public static final String LABEL = Phone.LABEL;
    public static final String NUMBER_LABEL = Phone.LABEL;
    public static final String LABEL_COLUMN = Phone.LABEL;
    public static final String PHOTO_ID = Contacts.PHOTO_ID;
    public static final String PHOTO_ID_COLUMN = Contacts.PHOTO_ID;
    public static final String PHOTO = ContactsContract.CommonDataKinds.Photo.PHOTO;
    public static final String PHOTO_DATA = ContactsContract.CommonDataKinds.Photo.PHOTO;
    public static final String PHOTO_COLUMN = ContactsContract.CommonDataKinds.Photo.PHOTO;
    public static final String PHOTO_BLOB_COLUMN = ContactsContract.CommonDataKinds.Photo.PHOTO;
    public static final String PHOTO_DATA_COLUMN = ContactsContract.CommonDataKinds.Photo.PHOTO;
    public static final String LOOKUP_KEY = Contacts.LOOKUP_KEY;
    public static final String SORT_KEY = Contacts.SORT_KEY_PRIMARY;
    public static final String SORT_COLUMN = Contacts.SORT_KEY_PRIMARY;
    /**
     * queryContacts sorts by this, and withSections depends on that order to emit each header only
     * once.
     */
    public static final String SORT_ORDER = Contacts.SORT_KEY_PRIMARY + " ASC";
    public static final String STARRED = Contacts.STARRED;
    public static final String CUSTOM_RINGTONE = Contacts.CUSTOM_RINGTONE;
    public static final String DATA_COLUMN = Data.DATA1;
    public static final String COLUMN_DATA = Data.DATA1;
    public static final String GIVEN_NAME_COLUMN = StructuredName.GIVEN_NAME;
    public static final String SUFFIX_COLUMN = StructuredName.SUFFIX;
    public static final String PHONETIC_GIVEN_COLUMN = StructuredName.PHONETIC_GIVEN_NAME;
    public static final String PHONETIC_FAMILY_COLUMN = StructuredName.PHONETIC_FAMILY_NAME;
    public static final String COLUMN_LABEL = Contacts.SORT_KEY_PRIMARY;
    public static final String COLUMN_TYPE = Contacts.LOOKUP_KEY;
    public static final String COLUMN_STATUS = Contacts.CONTACT_STATUS;

    // ---- columns of the detail cursor (getDetailCursor) ----

    /** Value of a detail row: the number, the mail address (DATA_COLUMN holds the row's label). */
    public static final String FALLBACK_NAME_COLUMN = Contacts.DISPLAY_NAME;
    /**
     * Set to 1 when the number's phone row id appears in the app's Favorites table. Only number
     * rows can have 1.
     */
    public static final String IS_FAVORITE_COLUMN = "is_favorite";
    /**
     * On address rows this holds the postal code.
     */
    public static final String SUBTITLE_COLUMN = "subtitle";
    public static final String STREET_COLUMN = "street";
    /**
     * On address rows this holds the PO box.
     */
    public static final String STREET_EXTRA_COLUMN = "street_extra";
    /**
     * On address rows this holds the city; other row types leave it null.
     */
    public static final String CITY_COLUMN = "city";

    // ---- columns of the favorites cursor (queryCursor) ----

    /** Photo row id of a favorite's contact (its PHOTO_ID_COLUMN holds the contact id, -1 when gone). */
    public static final String TYPE_COLUMN = "photo_row_id";

    /** Columns of a contact's number list (_id, number, type, label). */
    public static final String[] NUMBER_COLUMNS = { "_id", "number", "type", "label" };

    // ---- intents ----

    public static final String CONTACT_TYPE = Contacts.CONTENT_ITEM_TYPE;
    public static final String CONTACT_ITEM_TYPE = Contacts.CONTENT_ITEM_TYPE;
    public static final String CONTACT_MIME_TYPE = Contacts.CONTENT_ITEM_TYPE;
    public static final String PHONE_EXTRA = ContactsContract.Intents.Insert.PHONE;
    public static final String PHONE_EXTRA_KEY = ContactsContract.Intents.Insert.PHONE;
    public static final String EXTRA_NUMBER = ContactsContract.Intents.Insert.PHONE;
    /**
     * These are the deprecated search-suggestion actions of ContactsContract.Intents, hence the
     * suppressions.
     */
    @SuppressWarnings("deprecation")
    public static final String ACTION_SHOW_CONTACT = ContactsContract.Intents.SEARCH_SUGGESTION_CLICKED;
    @SuppressWarnings("deprecation")
    public static final String ACTION_INSERT_OR_EDIT = ContactsContract.Intents.SEARCH_SUGGESTION_CREATE_CONTACT_CLICKED;
    @SuppressWarnings("deprecation")
    public static final String ACTION_CALL = ContactsContract.Intents.SEARCH_SUGGESTION_DIAL_NUMBER_CLICKED;

    /** Matches a phone row by its number as stored or with separators stripped. */
    private static final String NUMBER_SELECTION = Phone.NUMBER + "=? OR REPLACE(REPLACE(REPLACE(REPLACE("
            + Phone.NUMBER + ",'-',''),' ',''),'(',''),')','')=?";

    /**
     * queryContacts reads these columns by index 0 to 5, so reordering them means changing its
     * addRow as well.
     */
    private static final String[] CONTACT_PROJECTION = {
            Contacts._ID, Contacts.DISPLAY_NAME, Contacts.SORT_KEY_PRIMARY, Contacts.PHOTO_ID,
            Contacts.STARRED, Contacts.LOOKUP_KEY };

    /** Columns of a contact list (queryContacts). */
    private static final String[] CONTACT_LIST_COLUMNS = {
            "_id", Data.CONTACT_ID, Contacts.DISPLAY_NAME, Contacts.SORT_KEY_PRIMARY, Contacts.PHOTO_ID,
            Contacts.STARRED, Contacts.LOOKUP_KEY };

    /** Columns of a list with section rows: a header row has _id -1 and the section in "name". */
    private static final String[] SECTION_COLUMNS = {
            "_id", Data.CONTACT_ID, "name", "photoid", "starred", "lookup" };

    /** First kana of each row of the Japanese syllabary, and where its row starts in Hiragana. */
    private static final String KANA_ROWS = "あかさたなはまやらわ";
    /**
     * Each character is the lowest Hiragana code point of the row at the same index in KANA_ROWS.
     * Small kana come first in Unicode, so ぁ, ゃ and ゎ begin their rows. Both strings must stay the
     * same length and in ascending order for sectionOf's backward scan.
     */
    private static final String KANA_ROW_STARTS = "ぁかさたなはまゃらゎ";

    /** One contact of a list. */
    public static class ContactRow {
        public long id;
        public String name;
        public String sortKey;
        /**
         * -1 when the contact has no photo, that is, when the column is missing, null or 0.
         */
        public long photoId;
        /**
         * 0 when the cursor has no starred column.
         */
        public int starred;
        public String lookup;
    }

    private final Context context;

    public ContactsHelper(Context context) {
        this.context = context;
    }

    // ---- labels ----

    public String getTypeLabel(int type) {
        // No stored label is passed, so the text depends on the type alone.
        return Phone.getTypeLabel(context.getResources(), type, "").toString();
    }

    public String numberTypeLabel(int type) {
        return getTypeLabel(type);
    }

    public String labelForType(int type) {
        return getTypeLabel(type);
    }

    // ---- numbers ----

    /**
     * The numbers of a contact, columns _id (phone row), number and typestring.
     */
    public Cursor queryNumbers(String contactId) {
        // Primary numbers sort first, so the first row is the contact's primary number when one is
        // marked.
        Cursor c = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[] { Phone._ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL },
                Phone.CONTACT_ID + "=?", new String[] { contactId }, Phone.IS_PRIMARY + " DESC");
        // A null provider cursor gives null here, whereas queryContacts gives an empty cursor.
        if (c == null) {
            return null;
        }
        MatrixCursor result = new MatrixCursor(new String[] { "_id", "number", "typestring" });
        try {
            while (c.moveToNext()) {
                // Type and label are merged into one text: the stored label for a custom type,
                // otherwise the localized type name.
                result.addRow(new Object[] { c.getLong(0), c.getString(1),
                        Phone.getTypeLabel(context.getResources(), c.getInt(2), c.getString(3)).toString() });
            }
        } finally {
            c.close();
        }
        return result;
    }

    /** The first number of the contact, or null. */
    public String getNumber(long contactId) {
        Cursor c = queryNumbers(String.valueOf(contactId));
        try {
            // Null both when the query failed and when the contact has no number.
            return (c != null && c.moveToFirst()) ? c.getString(1) : null;
        } finally {
            CursorCloser.close(c);
        }
    }

    public String getPhoneNumber(long contactId) {
        return getNumber(contactId);
    }

    // ---- contact lists ----

    /**
     * Contacts with the given ids (all when ids is null), whose name contains the search text
     * (any when empty), ordered by sort key.
     */
    public Cursor queryContacts(List<Long> ids, String searchText) {
        // Example: ids [3, 7] and search "ab" give the selection "_id IN (?,?) AND display_name
        // LIKE ?" with args "3", "7" and "%ab%". The ids travel only as arguments, never inside
        // the SQL text.
        StringBuilder where = new StringBuilder();
        ArrayList<String> args = new ArrayList<String>();
        if (ids != null) {
            where.append(Contacts._ID).append(" IN (");
            for (int i = 0; i < ids.size(); i++) {
                where.append(i == 0 ? "?" : ",?");
                args.add(String.valueOf(ids.get(i)));
            }
            where.append(")");
        }
        if (!TextUtils.isEmpty(searchText)) {
            // " AND " is added only when the id filter came first, so a search alone gives a
            // selection with no leading operator.
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append(Contacts.DISPLAY_NAME).append(" LIKE ?");
            args.add("%" + searchText + "%");
        }
        Cursor c = context.getContentResolver().query(Contacts.CONTENT_URI, CONTACT_PROJECTION,
                where.length() > 0 ? where.toString() : null, args.toArray(new String[0]), SORT_ORDER);
        MatrixCursor result = new MatrixCursor(CONTACT_LIST_COLUMNS);
        // A null provider cursor gives an empty list cursor, not null.
        if (c == null) {
            return result;
        }
        try {
            while (c.moveToNext()) {
                // The contact id fills both _id and contact_id. readContacts finds contact_id
                // first, and list views that need _id still have one.
                result.addRow(new Object[] { c.getLong(0), c.getLong(0), c.getString(1), c.getString(2),
                        c.getLong(3), c.getInt(4), c.getString(5) });
            }
        } finally {
            c.close();
        }
        return result;
    }

    public Cursor queryContacts(List<Long> ids) {
        return queryContacts(ids, null);
    }

    public Cursor queryContactsUnfiltered(List<Long> ids) {
        return queryContacts(ids, null);
    }

    public Cursor searchContacts(List<Long> ids, String searchText) {
        return queryContacts(ids, searchText);
    }

    public Cursor queryByContactIds(List<Long> ids) {
        return queryContacts(ids, null);
    }

    public Cursor queryContactsByIds(List<Long> ids) {
        return queryContacts(ids, null);
    }

    /** The contacts with the given ids as a list with section rows. */
    public Cursor queryContacts(List<Long> ids, boolean sections) {
        // With sections false this is the same list without headers. Either way the result is null
        // when no contact matched.
        return withSections(readContacts(queryContacts(ids, null)), sections);
    }

    /**
     * Sort order for cursors that a CursorJoiner joins on an id column: the joiner compares the ids
     * as text, so both cursors are sorted as text too ("10" before "2").
     */
    public static String joinOrder(String idColumn) {
        // Example: joinOrder("_id") orders ids 1, 10, 2, which matches the joiner's text
        // comparison.
        return "CAST(" + idColumn + " AS TEXT) ASC";
    }

    /** The contact ids of a contact cursor (its contact_id column, else _id). */
    public static ArrayList<Long> buildSelection(Cursor cursor) {
        ArrayList<Long> ids = new ArrayList<Long>();
        // Goes through readContacts, so the cursor keeps its position and contact_id is used in
        // preference to _id.
        for (ContactRow row : readContacts(cursor)) {
            ids.add(row.id);
        }
        return ids;
    }

    /** Reads the rows of a contact cursor; the cursor stays open. */
    public static List<ContactRow> readContacts(Cursor cursor) {
        ArrayList<ContactRow> rows = new ArrayList<ContactRow>();
        // A null or closed cursor yields an empty list instead of an exception.
        if (cursor == null || cursor.isClosed()) {
            return rows;
        }
        // contact_id is preferred because on phone or data cursors _id is a row id, not a contact
        // id.
        int idIndex = cursor.getColumnIndex(Data.CONTACT_ID);
        if (idIndex < 0) {
            idIndex = cursor.getColumnIndex(Contacts._ID);
        }
        int nameIndex = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
        int sortIndex = cursor.getColumnIndex(Contacts.SORT_KEY_PRIMARY);
        int photoIndex = cursor.getColumnIndex(Contacts.PHOTO_ID);
        int starredIndex = cursor.getColumnIndex(Contacts.STARRED);
        int lookupIndex = cursor.getColumnIndex(Contacts.LOOKUP_KEY);
        // The caller's position is saved here and restored at the end, so reading a cursor that an
        // adapter is showing leaves it where it was.
        int position = cursor.getPosition();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            ContactRow row = new ContactRow();
            row.id = cursor.getLong(idIndex);
            row.name = nameIndex < 0 ? null : cursor.getString(nameIndex);
            // Without a sort-key column the name is used instead, so withSections can still pick a
            // section.
            row.sortKey = sortIndex < 0 ? row.name : cursor.getString(sortIndex);
            // Example: a photo_id of 0 or null becomes -1, and 42 stays 42.
            row.photoId = (photoIndex < 0 || cursor.isNull(photoIndex) || cursor.getLong(photoIndex) == 0)
                    ? -1 : cursor.getLong(photoIndex);
            row.starred = starredIndex < 0 ? 0 : cursor.getInt(starredIndex);
            row.lookup = lookupIndex < 0 ? null : cursor.getString(lookupIndex);
            rows.add(row);
        }
        cursor.moveToPosition(position);
        return rows;
    }

    public static List<ContactRow> wrap(Cursor cursor) {
        return readContacts(cursor);
    }

    public static List<ContactRow> collectRows(Cursor cursor) {
        return readContacts(cursor);
    }

    /**
     * A list cursor (_id, contact_id, name, photoid, starred, lookup) of the rows, with a header
     * row (_id -1, the section in name) before each section when sections is true. Sections are
     * the first letter, the kana row, "Number", "Other" or "Unknown". Null when there is no row.
     */
    public Cursor withSections(List<ContactRow> rows, boolean sections) {
        // No rows gives null rather than an empty cursor, so callers must check for null.
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        MatrixCursor result = new MatrixCursor(SECTION_COLUMNS);
        String current = null;
        for (ContactRow row : rows) {
            if (sections) {
                // Falls back to the name when the sort key is null or empty.
                String section = sectionOf(TextUtils.isEmpty(row.sortKey) ? row.name : row.sortKey);
                // A header is added only when the section changes, which needs rows sorted by sort
                // key. Unsorted rows would repeat a header.
                if (!section.equals(current)) {
                    current = section;
                    // In a header row, photoid is -1, starred is 0 and lookup is null, so
                    // renderers can read it like a contact row.
                    result.addRow(new Object[] { -1L, -1L, section, -1L, 0, null });
                }
            }
            result.addRow(new Object[] { row.id, row.id, row.name, row.photoId, row.starred, row.lookup });
        }
        return result;
    }

    public Cursor buildSectionedCursor(List<ContactRow> rows, boolean sections) {
        return withSections(rows, sections);
    }

    public Cursor buildListCursor(List<ContactRow> rows, boolean sections) {
        return withSections(rows, sections);
    }

    public Cursor buildSectionCursor(Cursor contacts, boolean sections) {
        return withSections(readContacts(contacts), sections);
    }

    /**
     * Examples: "bob" gives "B", "7eleven" gives "Number", "" gives "Unknown", and a kanji first
     * character gives "Other".
     */
    static String sectionOf(String key) {
        if (TextUtils.isEmpty(key)) {
            return "Unknown";
        }
        char c = key.charAt(0);
        if (c >= '0' && c <= '9') {
            return "Number";
        }
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
            return String.valueOf(Character.toUpperCase(c));
        }
        // Katakana is shifted 0x60 down to the matching Hiragana. Example: "ガ" becomes "が", which
        // then falls in the か row.
        if (c >= 'ァ' && c <= 'ヶ') {
            c = (char) (c - 0x60);
        }
        if (c >= 'ぁ' && c <= 'ゖ') {
            // Scans the row starts from the last one down and stops at the first start not above
            // c. Example: "き" is below "さ" but not below "か", so it gives "か". "ん" lies past "ゎ",
            // so it gives "わ".
            for (int i = KANA_ROW_STARTS.length() - 1; i >= 0; i--) {
                if (c >= KANA_ROW_STARTS.charAt(i)) {
                    return String.valueOf(KANA_ROWS.charAt(i));
                }
            }
        }
        return "Other";
    }

    // ---- groups ----

    /** Titles of the groups the contact belongs to, joined by ", ", or null. */
    public String getGroupNames(long contactId) {
        // Membership rows hold only group ids; titles come from a second query per row.
        Cursor members = context.getContentResolver().query(Data.CONTENT_URI,
                new String[] { GroupMembership.GROUP_ROW_ID },
                Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] { String.valueOf(contactId), GroupMembership.CONTENT_ITEM_TYPE }, null);
        if (members == null) {
            return null;
        }
        StringBuilder names = new StringBuilder();
        try {
            while (members.moveToNext()) {
                // Groups marked deleted are skipped through the DELETED=0 condition.
                Cursor group = context.getContentResolver().query(Groups.CONTENT_URI,
                        new String[] { Groups.TITLE }, Groups._ID + "=? AND " + Groups.DELETED + "=0",
                        new String[] { String.valueOf(members.getLong(0)) }, null);
                if (group != null) {
                    // Groups with an empty title add nothing and no separator.
                    if (group.moveToFirst() && !TextUtils.isEmpty(group.getString(0))) {
                        if (names.length() > 0) {
                            names.append(", ");
                        }
                        names.append(group.getString(0));
                    }
                    group.close();
                }
            }
        } finally {
            members.close();
        }
        return names.length() == 0 ? null : names.toString();
    }

    public String getSubText(long contactId) {
        return getGroupNames(contactId);
    }

    // ---- one contact ----

    /** The contact row (_id, photo_id, ...) behind a contact URI. */
    public Cursor getContactCursor(Uri contactUri) {
        if (contactUri == null) {
            return null;
        }
        // Returns the provider cursor with all its columns; the caller must close it.
        return context.getContentResolver().query(contactUri, null, null, null, null);
    }

    public Cursor getDisplayNameCursor(long contactId) {
        // Returns the provider cursor itself; the caller closes it.
        return context.getContentResolver().query(
                Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(contactId)),
                new String[] { Contacts.DISPLAY_NAME, Contacts.DISPLAY_NAME_ALTERNATIVE }, null, null, null);
    }

    public Cursor getStructuredNameCursor(long contactId) {
        // Returns all columns of the contact's structured-name rows, as a provider cursor the
        // caller closes.
        return context.getContentResolver().query(Data.CONTENT_URI, null,
                Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] { String.valueOf(contactId), StructuredName.CONTENT_ITEM_TYPE }, null);
    }

    public Cursor getAccountCursor(long contactId) {
        // Returns one row per raw contact, so a contact merged from several accounts gives several
        // rows.
        return context.getContentResolver().query(RawContacts.CONTENT_URI,
                new String[] { RawContacts._ID, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME },
                RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);
    }

    /**
     * The detail rows of a contact: its numbers (item_type 1), mail addresses (2) and postal
     * addresses (3). DATA_COLUMN holds the row's label, FALLBACK_NAME_COLUMN the number or
     * address, phone_id the phone row, IS_FAVORITE_COLUMN 1 for a favorite number.
     */
    public Cursor getDetailCursor(long contactId) {
        MatrixCursor result = new MatrixCursor(new String[] { "_id", "item_type", "phone_id", DATA_COLUMN,
                FALLBACK_NAME_COLUMN, IS_FAVORITE_COLUMN, SUBTITLE_COLUMN, STREET_COLUMN, STREET_EXTRA_COLUMN,
                CITY_COLUMN });
        // The argument array is reused. Only the MIME type in slot 1 changes before each of the
        // three queries.
        String[] args = new String[] { String.valueOf(contactId), null };
        String where = Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?";

        args[1] = Phone.CONTENT_ITEM_TYPE;
        Cursor c = context.getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data._ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL }, where, args, null);
        if (c != null) {
            while (c.moveToNext()) {
                long phoneId = c.getLong(0);
                // _id and phone_id both take the Data row id, which is the same id isFavorite
                // looks up in Favorites.PHONE_ID.
                result.addRow(new Object[] { phoneId, 1, phoneId,
                        Phone.getTypeLabel(context.getResources(), c.getInt(2), c.getString(3)).toString(),
                        c.getString(1), isFavorite(phoneId) ? 1 : 0, null, null, null, null });
            }
            c.close();
        }

        args[1] = Email.CONTENT_ITEM_TYPE;
        c = context.getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data._ID, Email.ADDRESS, Email.TYPE, Email.LABEL }, where, args, null);
        if (c != null) {
            while (c.moveToNext()) {
                // Mail rows have phone_id -1 and are never favorites.
                result.addRow(new Object[] { c.getLong(0), 2, -1L,
                        Email.getTypeLabel(context.getResources(), c.getInt(2), c.getString(3)).toString(),
                        c.getString(1), 0, null, null, null, null });
            }
            c.close();
        }

        args[1] = StructuredPostal.CONTENT_ITEM_TYPE;
        c = context.getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data._ID, StructuredPostal.TYPE, StructuredPostal.LABEL, StructuredPostal.POSTCODE,
                        StructuredPostal.STREET, StructuredPostal.POBOX, StructuredPostal.CITY }, where, args, null);
        if (c != null) {
            while (c.moveToNext()) {
                // In an address row FALLBACK_NAME_COLUMN is null. The postcode, street, PO box and
                // city fill the four address columns in that order.
                result.addRow(new Object[] { c.getLong(0), 3, -1L,
                        StructuredPostal.getTypeLabel(context.getResources(), c.getInt(1), c.getString(2)).toString(),
                        null, 0, c.getString(3), c.getString(4), c.getString(5), c.getString(6) });
            }
            c.close();
        }
        // Rows come in a fixed order: numbers, then mail addresses, then postal addresses.
        return result;
    }

    /**
     * One query per number, so a contact with many numbers costs as many queries.
     */
    private boolean isFavorite(long phoneId) {
        Cursor c = context.getContentResolver().query(AppDataContract.Favorites.CONTENT_URI,
                new String[] { AppDataContract.Favorites._ID }, AppDataContract.Favorites.PHONE_ID + "=?",
                new String[] { String.valueOf(phoneId) }, null);
        try {
            return c != null && c.moveToFirst();
        } finally {
            CursorCloser.close(c);
        }
    }

    // ---- favorites ----

    /**
     * The favorite numbers (app table Favorites) joined with their phone rows: ID_COLUMN the
     * phone id, PHOTO_ID_COLUMN the contact id (-1 when the number is no longer in the contacts),
     * TYPE_COLUMN the contact's photo row (0 for none), NAME_COLUMN, NUMBER_COLUMN,
     * LABEL_TYPE_COLUMN and LABEL_COLUMN.
     */
    public Cursor queryCursor() {
        MatrixCursor result = new MatrixCursor(new String[] { ID_COLUMN, PHOTO_ID_COLUMN, TYPE_COLUMN, NAME_COLUMN,
                NUMBER_COLUMN, LABEL_TYPE_COLUMN, LABEL_COLUMN });
        // Favorites come in the order of their _id in the app table.
        Cursor favorites = context.getContentResolver().query(AppDataContract.Favorites.CONTENT_URI,
                new String[] { AppDataContract.Favorites.PHONE_ID, AppDataContract.Favorites.PHONE_NUM }, null, null,
                AppDataContract.Favorites._ID + " ASC");
        if (favorites == null) {
            return result;
        }
        try {
            while (favorites.moveToNext()) {
                long phoneId = favorites.getLong(0);
                Cursor phone = null;
                try {
                    // One phone query per favorite. The try lets a refused query fall through to
                    // the stored-number row.
                    phone = context.getContentResolver().query(Phone.CONTENT_URI,
                            new String[] { Phone.CONTACT_ID, Phone.PHOTO_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE,
                                    Phone.LABEL }, Phone._ID + "=?", new String[] { String.valueOf(phoneId) }, null);
                } catch (RuntimeException e) {
                    // without contacts permission the favorite shows its stored number only
                }
                if (phone != null && phone.moveToFirst()) {
                    // The phone row's PHOTO_ID goes into TYPE_COLUMN and its contact id into
                    // PHOTO_ID_COLUMN.
                    result.addRow(new Object[] { phoneId, phone.getLong(0), phone.getLong(1), phone.getString(2),
                            phone.getString(3), phone.getInt(4), phone.getString(5) });
                } else {
                    // A number that is gone, or could not be read, keeps its stored number with
                    // contact id -1, no photo and type 0.
                    result.addRow(new Object[] { phoneId, -1L, 0L, null, favorites.getString(1), 0, null });
                }
                CursorCloser.close(phone);
            }
        } finally {
            favorites.close();
        }
        return result;
    }

    // ---- lookups by number ----

    private static Cursor queryPhonesByNumber(Context context, String number) {
        // A null or empty number gives null, so each lookup below returns its empty result.
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        try {
            // The first argument matches the number as stored. The second is compared with the
            // stored number stripped of "-", " ", "(" and ")". So a stored "03-1234 5678" matches
            // when the second argument is "0312345678".
            return context.getContentResolver().query(Phone.CONTENT_URI,
                    new String[] { Phone.DISPLAY_NAME, Phone.CONTACT_ID, Phone.TYPE, Phone.LABEL }, NUMBER_SELECTION,
                    new String[] { number, PhoneNumberFormat.digitsOnly(number) }, null);
        } catch (RuntimeException e) {
            // Any runtime failure of the query, a SecurityException included, is treated as no
            // match.
            return null;
        }
    }

    /** The name of the contact with this number, or null. */
    public static String findContactName(Context context, String number) {
        Cursor c = queryPhonesByNumber(context, number);
        try {
            // When several contacts share the number, the first row returned wins.
            return (c != null && c.moveToFirst()) ? c.getString(0) : null;
        } finally {
            CursorCloser.close(c);
        }
    }

    /** [name, contact id (Long)] of the contact with this number, or an empty list. */
    public static List<Object> findContact(Context context, String number) {
        ArrayList<Object> result = new ArrayList<Object>();
        Cursor c = queryPhonesByNumber(context, number);
        try {
            if (c != null && c.moveToFirst()) {
                result.add(c.getString(0));
                // The contact id is stored boxed as a Long, so readers must cast to Long.
                result.add(Long.valueOf(c.getLong(1)));
            }
        } finally {
            CursorCloser.close(c);
        }
        return result;
    }

    /**
     * [name, number type, label, count of matching numbers] for a number; the name is null when
     * no contact has it.
     */
    public static Object[] getContactInfo(Context context, String number) {
        // Defaults returned on no match: null name, type 0, empty label and count 0.
        Object[] info = new Object[] { null, 0, "", 0 };
        Cursor c = queryPhonesByNumber(context, number);
        try {
            if (c != null && c.moveToFirst()) {
                info[0] = c.getString(0);
                info[1] = c.getInt(2);
                // A null label becomes "", so slot 2 is never null.
                info[2] = c.getString(3) == null ? "" : c.getString(3);
                // Counts every matching phone row, so the same number saved twice counts as 2.
                info[3] = c.getCount();
            }
        } finally {
            CursorCloser.close(c);
        }
        return info;
    }

    /** What the dialer shows for a number: the contact's name, or null. */
    public static String formatNumber(Context context, String number) {
        return findContactName(context, number);
    }
}
