/*
 * Tests the favourites list in the contacts tab against the app's favourites provider and the
 * contacts provider. The first test stores one favourite pointing to a phone row, opens the list,
 * deletes the entry through FavoritesDeleteActivity and its confirm dialog, and then checks that
 * the provider is empty. The second checks that detaching and attaching the fragment leaves the
 * number of content observers on the favourites URI unchanged.
 */
package callscreens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.altaria.android.ims.call.client.FavoritesDeleteActivity;
import com.altaria.android.ims.call.client.FavoritesFragment;
import com.altaria.android.ims.call.client.MainActivity;
import com.altaria.android.ims.call.provider.AppDataContract;
import com.garrebex.voip.android.sdk050voip.R;

/** Favorites in the contacts tab: the list, and deleting from it. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void listAndDelete() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = ContactsTest.mainWithContacts();
        ContactsTest.contact(app.getContentResolver(), "Taro Yamada", "05011112222");
        // The query's first row is the only phone row, and its _id becomes the favourite's
        // phone_id.
        Cursor phone = app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {"_id"}, null, null, null);
        phone.moveToFirst();
        // AppDataProvider keeps one database helper per process (here: per test run)
        app.getContentResolver().delete(AppDataContract.Favorites.CONTENT_URI, null, null);
        // as ContactItemActivity stores a favourite
        ContentValues v = new ContentValues();
        // A favourite holds both the phone row's id and its number.
        v.put("phone_id", phone.getLong(0));
        v.put("phone_num", "05011112222");
        phone.close();
        app.getContentResolver().insert(AppDataContract.Favorites.CONTENT_URI, v);

        // The favourite is stored before the tab is opened, so the list loads with it on first
        // display.
        main.selectTab("Contacts");
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.contact_favorite).performClick();
        FavoritesFragment favorites = (FavoritesFragment) ContactsTest.child(main, FavoritesFragment.class);
        // One row shows exactly the single favourite stored above.
        assertEquals(1, favorites.getListView().getAdapter().getCount());

        // Menu item 3 starts FavoritesDeleteActivity rather than acting in place.
        favorites.onMenuItemSelected(new RoboMenuItem(3));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FavoritesDeleteActivity.class.getName(), next.getComponent().getClassName());
        FavoritesDeleteActivity delete = Robolectric.buildActivity(FavoritesDeleteActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = delete.getAdminListView();
        // Measuring and laying out the list creates its row views, so getChildAt(0) is not null
        // for the click, which passes the row's adapter id as the clicked id.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        // The delete button only shows a confirmation dialog; the row is removed once its positive
        // button is clicked.
        delete.findViewById(R.id.com0504_btn_delete).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Cursor left = app.getContentResolver().query(AppDataContract.Favorites.CONTENT_URI, null, null, null, null);
        // An empty cursor shows the delete reached the provider, not just the list on screen.
        assertEquals(0, left.getCount());
        left.close();
    }

    /** The list's view made anew (detached and attached again) leaves one controller watching the favourites. */
    @Test
    public void viewMadeAnewReleasesTheControllerBefore() {
        MainActivity main = ContactsTest.mainWithContacts();
        main.selectTab("Contacts");
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.contact_favorite).performClick();
        FavoritesFragment favorites = (FavoritesFragment) ContactsTest.child(main, FavoritesFragment.class);
        ShadowContentResolver resolver = shadowOf(main.getContentResolver());
        // The observer count is taken after the first load, as the baseline.
        int watching = resolver.getContentObservers(AppDataContract.Favorites.CONTENT_URI).size();
        // commitNow runs each transaction at once, so the view is destroyed and made again before
        // the count is read.
        favorites.getParentFragmentManager().beginTransaction().detach(favorites).commitNow();
        favorites.getParentFragmentManager().beginTransaction().attach(favorites).commitNow();
        // An equal count means the first view's controller unregistered its observer; a leaked one
        // would add one per re-attach.
        assertEquals(watching, resolver.getContentObservers(AppDataContract.Favorites.CONTENT_URI).size());
    }
}
