package p7;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.agc.ContactsHelper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScratchProviderTest {
    @Test
    public void contacts() {
        host.HostContactsProvider.register();
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        long raw = ContentUris_parse(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, raw); v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE); v.put(StructuredName.DISPLAY_NAME, "Taro Yamada");
        cr.insert(Data.CONTENT_URI, v);
        v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, raw); v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE); v.put(Phone.NUMBER, "050-1234-5678"); v.put(Phone.TYPE, Phone.TYPE_MOBILE);
        cr.insert(Data.CONTENT_URI, v);
        Cursor dbg = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        System.out.println("contacts=" + dbg.getCount() + " cols=" + java.util.Arrays.toString(dbg.getColumnNames()));
        while (dbg.moveToNext()) System.out.println(" row " + dbg.getString(0) + " " + dbg.getString(1));
        Cursor dr = cr.query(RawContacts.CONTENT_URI, null, null, null, null);
        System.out.println("raw=" + dr.getCount());
        Cursor dd = cr.query(Data.CONTENT_URI, null, null, null, null);
        System.out.println("data=" + dd.getCount());
        ContactsHelper h = new ContactsHelper(RuntimeEnvironment.getApplication());
        Cursor c = h.queryContacts(null, "Taro");
        assertEquals(1, c.getCount());
        Cursor s = h.withSections(ContactsHelper.readContacts(c), true);
        assertEquals(2, s.getCount());
        s.moveToFirst(); assertEquals("T", s.getString(2));
        assertEquals("Taro Yamada", ContactsHelper.findContactName(RuntimeEnvironment.getApplication(), "05012345678"));
        assertEquals("050-1234-5678", h.getNumber(raw));
        Cursor d = h.getDetailCursor(raw);
        assertEquals(1, d.getCount());
        d.moveToFirst();
        System.out.println("detail: " + d.getString(3) + " / " + d.getString(4));
        Cursor n = cr.query(Phone.CONTENT_URI, null, Phone.NUMBER + "=? OR REPLACE(REPLACE(REPLACE(REPLACE(" + Phone.NUMBER + ",'-',''),' ',''),'(',''),')','')=?", new String[]{"x","05012345678"}, null);
        assertEquals(1, n.getCount());
        Cursor g = cr.query(ContactsContract.Groups.CONTENT_SUMMARY_URI, null, ContactsContract.Groups.DELETED + " = 0", null, null);
        assertEquals(0, g.getCount());
    }
    private static long ContentUris_parse(Uri u) { return android.content.ContentUris.parseId(u); }
}
