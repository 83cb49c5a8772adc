/*
 * Reads phone rows and call log rows through the ContentResolver and shapes them into the
 * serializable lists the extension service returns. All contact lookups go through queryContacts,
 * which groups phone rows by contact id; the public methods differ only in their selection. The
 * column indices read from each cursor follow the order of the projection passed with it.
 */
package contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.call.dialog.ImsActions;
import app.call.extension.CallLogEntry;
import app.call.extension.Contact;

import util.Logger;

/**
 * Contacts, favourites and call log for the extension service (IExtensionService), read from
 * Android's Contacts and CallLog providers, and the outgoing call it asks for. Each list goes back
 * in a Bundle under "list" as an ArrayList of app.call.extension.Contact or CallLogEntry; one
 * contact goes back under "contact". A missing provider (no cursor) gives an empty list.
 */
public final class ContactProvider {
    private static final String TAG = "ContactProvider";

    /**
     * The column order is fixed, because queryContacts reads these columns by index 0 to 7;
     * inserting or moving a column shifts every read.
     */
    private static final String[] PHONE_PROJECTION = {
            Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL,
            Phone.PHOTO_ID, Phone.SORT_KEY_PRIMARY };

    private ContactProvider() {
    }

    /**
     * Starts an outgoing call the way the app's dialer does: the call screen with the IMS call
     * action, a tel: URI and the contact's name and phone id.
     */
    public static void startCall(Context context, String number, String name, long phoneId) {
        Logger.info(TAG, "startCall number: " + number);
        Intent intent = new Intent(ImsActions.CALL_ACTION, Uri.parse("tel:" + number));
        intent.setClassName(context, "com.altaria.android.ims.call.client.CallActivity");
        // Needed because the context may be a service or application context, and startActivity
        // from such a context without a new task throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (name != null) intent.putExtra("phone.name", name);
        // -1 means no phone id. A null name is also left out, so the call screen gets only the
        // extras that are known.
        if (phoneId != -1) intent.putExtra("phone.id", phoneId);
        context.startActivity(intent);
    }

    public static Bundle getContactList(Context context) {
        return listBundle(queryContacts(context, null, null));
    }

    public static Bundle getFavoriteList(Context context) {
        // Same grouping as the full list, limited to the phone rows of starred contacts.
        return listBundle(queryContacts(context, Phone.STARRED + "=1", null));
    }

    /**
     * The contact that holds the call log entry's phone id, or else its number; a null entry or
     * no match gives a Bundle without "contact".
     */
    public static Bundle getContactInfo(Context context, CallLogEntry entry) {
        Bundle bundle = new Bundle();
        if (entry == null) {
            return bundle;
        }
        // A positive phone id wins. Otherwise the number must equal the stored NUMBER text
        // exactly, so a differently formatted number finds nothing. Only the first grouped contact
        // is returned.
        ArrayList<Contact> found = entry.getPhoneId() > 0
                ? queryContacts(context, Phone._ID + "=?", new String[] { String.valueOf(entry.getPhoneId()) })
                : queryContacts(context, Phone.NUMBER + "=?", new String[] { entry.getNumber() });
        if (!found.isEmpty()) {
            bundle.putSerializable("contact", found.get(0));
        }
        return bundle;
    }

    public static Bundle getCallLogList(Context context) {
        ArrayList<CallLogEntry> list = new ArrayList<>();
        // Dates become text in the form yyyy/MM/dd HH:mm:ss, in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
        // Try-with-resources skips closing when query returns null, and the loop condition then
        // gives an empty list.
        try (Cursor c = query(context.getContentResolver(), CallLog.Calls.CONTENT_URI,
                new String[] { CallLog.Calls._ID, CallLog.Calls.TYPE, CallLog.Calls.NUMBER,
                        CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME },
                null, null, CallLog.Calls.DEFAULT_SORT_ORDER)) {
            while (c != null && c.moveToNext()) {
                CallLogEntry entry = new CallLogEntry();
                entry.setId(c.getLong(0));
                entry.setType(c.getInt(1));
                entry.setNumber(c.getString(2));
                entry.setDate(format.format(new Date(c.getLong(3))));
                entry.setName(c.getString(4));
                list.add(entry);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("list", list);
        return bundle;
    }

    private static Bundle listBundle(ArrayList<Contact> contacts) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("list", contacts);
        return bundle;
    }

    /** Phone rows grouped into one Contact per contact id, in the contacts' sort order. */
    private static ArrayList<Contact> queryContacts(Context context, String selection, String[] args) {
        // LinkedHashMap keeps each contact at the place of its first phone row, so the result
        // follows SORT_KEY_PRIMARY.
        Map<Long, Contact> contacts = new LinkedHashMap<>();
        try (Cursor c = query(context.getContentResolver(), Phone.CONTENT_URI, PHONE_PROJECTION,
                selection, args, Phone.SORT_KEY_PRIMARY)) {
            while (c != null && c.moveToNext()) {
                long contactId = c.getLong(1);
                Contact contact = contacts.get(contactId);
                // Name, photo and sort key come from a contact's first row only; later rows add
                // just their phone data.
                if (contact == null) {
                    contact = new Contact();
                    contact.setContactId(contactId);
                    contact.setName(c.getString(2));
                    // A contact without a photo gets photo id 0.
                    contact.setPhotoId(c.isNull(6) ? 0 : c.getLong(6));
                    contact.setSortKey(c.getString(7));
                    contacts.put(contactId, contact);
                }
                // For every row, the phone id, number and label are added together in row order.
                contact.addPhoneId(c.getLong(0));
                contact.addNumber(c.getString(3));
                // getTypeLabel returns the custom LABEL text for a custom type and the standard
                // localized label otherwise.
                contact.addLabel(String.valueOf(Phone.getTypeLabel(context.getResources(), c.getInt(4), c.getString(5))));
            }
        }
        return new ArrayList<>(contacts.values());
    }

    private static Cursor query(ContentResolver resolver, Uri uri, String[] projection, String selection,
            String[] args, String sortOrder) {
        return resolver.query(uri, projection, selection, args, sortOrder);
    }
}
