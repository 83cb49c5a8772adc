/*
 * Tests the contacts tab and supplies the setup and waiting helpers that the other call screen
 * tests reuse. The main activity is opened with a Contacts provider registered and contact
 * permissions granted, and contacts are inserted as raw contacts with name and phone data rows.
 * The lists load their cursors in the background, so every check waits through until, which
 * alternates idling the main looper with short sleeps. Nested fragments are looked up one level
 * below the main screen's tabs, and list rows are read only after the list has been laid out.
 */
package callscreens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import app.call.dialog.ContactListFragment;
import app.carrier.ActivityHost;
import com.altaria.android.ims.call.client.ContactItemActivity;
import com.altaria.android.ims.call.client.MainActivity;
import com.altaria.android.ims.call.provider.AppDataContract;
import com.garrebex.voip.android.sdk050voip.R;

/** Contacts tab: list, search, detail; from the detail a call and a favourite. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    static long contact(ContentResolver cr, String name, String number) {
        // Inserts an empty raw contact, then a name data row and a mobile phone data row linked to
        // it by raw_contact_id; data1 carries the name or number and data2 the phone type. The
        // returned raw id is what the detail-intent check below expects as the contact id.
        long raw = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues v = new ContentValues();
        v.put("raw_contact_id", raw);
        v.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        v.put("data1", name);
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
        v = new ContentValues();
        v.put("raw_contact_id", raw);
        v.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        v.put("data1", number);
        v.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
        return raw;
    }

    /** The contacts tab of the main screen, with the stand-in Contacts provider and its permission. */
    static MainActivity mainWithContacts() {
        Application app = RuntimeEnvironment.getApplication();
        // The provider is registered and the permission granted before the activity is built, so
        // both are in place when it starts.
        host.HostContactsProvider.register();
        shadowOf(app).grantPermissions(ActivityHost.CONTACT_PERMISSIONS);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until done holds: the lists load their cursors in the background. */
    static void until(BooleanSupplier done) {
        // Up to 250 rounds with a 20 ms sleep each, about five seconds of waiting on top of the
        // looper work; the condition is tested after each idle, so one that already holds returns
        // after a single round.
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    static Fragment child(MainActivity main, Class<?> type) {
        // Waits until the fragment exists, then looks it up again, since the supplier's result is
        // not kept.
        until(() -> find(main, type) != null);
        return find(main, type);
    }

    private static Fragment find(MainActivity main, Class<?> type) {
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            // Only the child fragments of each top-level fragment are searched, one level deep,
            // and the first instance of the type is returned.
            for (Fragment f : tab.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f)) {
                    return f;
                }
            }
        }
        return null;
    }

    @Test
    public void listSearchDetail() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = mainWithContacts();
        long taro = contact(app.getContentResolver(), "Taro Yamada", "05011112222");
        contact(app.getContentResolver(), "Hanako Suzuki", "05033334444");
        main.selectTab("Contacts");
        ContactListFragment contacts = (ContactListFragment) child(main, ContactListFragment.class);
        // The wait ends once both contacts are loaded; counting rows before that could read a
        // missing or partial adapter.
        until(() -> contacts.getListAdapter() != null && contacts.getListAdapter().getCount() == 4);
        ListView list = contacts.getListView();
        assertEquals(4, list.getAdapter().getCount()); // two section headers, two contacts

        SearchView search = contacts.getView().findViewById(R.id.sp11_search_view);
        // Passing false sets the query without submitting it, so the list is expected to filter on
        // the text alone.
        search.setQuery("Taro", false);
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getCount());
        // After filtering, the last row is the matching contact and the row before it is its
        // section header.
        int row = list.getAdapter().getCount() - 1;
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactItemActivity.class.getName(), next.getComponent().getClassName());
        // The detail is started with the Contacts URI for the id returned when the contact was
        // inserted.
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, taro), next.getData());

        ContactItemActivity detail = Robolectric.buildActivity(ContactItemActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        View phoneRow = row(detail.getAdminListView(), R.id.com0404_number);
        // The stored digits 05011112222 are expected to be shown grouped as 050-1111-2222.
        assertEquals("050-1111-2222", ((TextView) phoneRow.findViewById(R.id.com0404_number)).getText().toString());
        app.getContentResolver().delete(AppDataContract.Favorites.CONTENT_URI, null, null); // one helper per process
        // Starring the number is expected to add exactly one row to the favourites table cleared
        // just above.
        phoneRow.findViewById(R.id.com0404_star).performClick();
        Cursor favorites = app.getContentResolver().query(AppDataContract.Favorites.CONTENT_URI, null, null, null, null);
        assertEquals(1, favorites.getCount());
        favorites.close();

        phoneRow.findViewById(R.id.com0404_callto).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        // The call intent carries the number in EXTRA_NUMBER; hyphens are removed because it may
        // come grouped as on screen.
        assertEquals("05011112222", call.getStringExtra("EXTRA_NUMBER").replace("-", ""));
    }

    /** The first row of the list that shows the view with the given id. */
    static View row(ListView list, int id) {
        // Rows exist only after layout, so the list is measured and laid out first; null is
        // returned when no laid-out row shows the view.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null && v.isShown()) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
