/*
 * Checks the call log tab against calls written straight through the app's record writer. Each
 * test clears the shared call log provider, saves its calls, switches the main screen to the
 * "Calllog" tab and waits with ContactsTest.until for the background load to fill the list. Rows
 * are only created once the list is measured and laid out, so laidOut runs before any child is
 * clicked or read. texts then turns the visible row views into a '|'-joined string that the
 * assertions search. Deletion goes through the delete activity and its confirmation dialog, after
 * which the rows left in the provider are counted.
 */
package callscreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.locator.SessionCache;
import com.altaria.android.ims.call.client.CallLogDefaultItemActivity;
import com.altaria.android.ims.call.client.MainActivity;
import com.altaria.android.ims.call.provider.CallLog2;
import com.altaria.android.ims.call.provider.CallRecordWriter;
import com.garrebex.voip.android.client.CommonCallLogDeleteActivity;
import com.garrebex.voip.android.client.CommonCallLogFragment;
import com.garrebex.voip.android.sdk050voip.R;

/** Calls the app records (CallRecordWriter, session slot 8) in the call log tab: list, detail, delete one and all; received and dialed tabs. */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

    /**
     * Walks the view tree depth first and appends the text of every shown TextView followed by
     * '|', so neighbouring views can be matched as one string such as "|05055556666|Unknown|".
     */
    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView && v.isShown()) {
            out.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static ListView laidOut(ListView list) {
        // Zero measure specs leave the size unconstrained; the layout then gives the list a 1080
        // by 4000 area, so the ListView creates child views for the rows that fit and getChildAt
        // stops returning null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static int left(Application app) {
        // Counts every row left in the call log provider, with no filter, and closes the cursor
        // before returning.
        Cursor c = app.getContentResolver().query(CallLog2.CALL_LOG_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static void deleteConfirmed(CommonCallLogDeleteActivity delete) {
        // Idling after the delete button lets the confirmation dialog show, so getLatestDialog
        // finds it; idling after the positive button lets the deletion run before the caller
        // counts rows.
        delete.findViewById(R.id.com0303_btn_delete).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listDetailDelete() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = ContactsTest.mainWithContacts();
        app.getContentResolver().delete(CallLog2.CALL_LOG_URI, null, null); // one database helper per process
        for (String number : new String[] {"05011112222", "05033334444"}) { // newest (shown first) last
            CallLog2.CallRecord call = new CallLog2.CallRecord(CallLog2.CallType.INCOMING_TYPE);
            call.setNumber(number);
            // The number ending in 2 is dated one minute (60000 ms) earlier, so 05033334444 is the
            // newest call and is expected in row 0.
            call.setDate(System.currentTimeMillis() - (number.endsWith("2") ? 60000 : 0));
            call.setDuration(65);
            ((CallRecordWriter) SessionCache.getEntry(8)).save(app, call);
        }

        main.selectTab("Calllog");
        ShadowLooper.idleMainLooper();
        CommonCallLogFragment log = (CommonCallLogFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CommonCallLogFragment).findFirst().get();
        // Two rows are expected because the provider was cleared before the two saves; reading the
        // list earlier could see a missing or partial adapter.
        ContactsTest.until(() -> log.getListAdapter() != null && log.getListAdapter().getCount() == 2);
        ListView list = laidOut(log.getListView());
        // Row 0 holds the newest call, so the detail screen below should show 05033334444.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CallLogDefaultItemActivity.class.getName(), next.getComponent().getClassName());
        CallLogDefaultItemActivity detail = Robolectric.buildActivity(CallLogDefaultItemActivity.class, next).setup().get();
        StringBuilder shown = new StringBuilder();
        ContactsTest.until(() -> { // the detail loads in the background
            shown.setLength(0);
            texts(detail.getWindow().getDecorView(), shown);
            // Hyphens are removed before matching, so the number is found whether or not the
            // screen shows it grouped.
            return shown.toString().replace("-", "").contains("05033334444");
        });

        // A menu item with id 2 is expected to start the delete screen.
        log.onMenuItemSelected(new RoboMenuItem(2));
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(CommonCallLogDeleteActivity.class.getName(), next.getComponent().getClassName());
        CommonCallLogDeleteActivity delete = Robolectric.buildActivity(CommonCallLogDeleteActivity.class, next).setup().get();
        ContactsTest.until(() -> delete.getAdminListView().getAdapter().getCount() == 2);
        list = laidOut(delete.getAdminListView());
        // Selecting row 0 marks one of the two calls, so one record remains after confirming.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        deleteConfirmed(delete);
        assertEquals(1, left(app));

        ((CheckBox) delete.findViewById(R.id.com0303_checkall)).setChecked(true);
        // With the select-all box ticked, the same confirm sequence deletes the call that is left,
        // so the provider ends empty.
        deleteConfirmed(delete);
        assertEquals(0, left(app));
        ContactsTest.until(() -> log.getListAdapter().getCount() == 0); // the call log tab follows
    }

    private static String shownRows(ListView list) {
        // Lays the list out before reading, since rows exist only after layout, and strips hyphens
        // so plain digit strings match.
        laidOut(list);
        StringBuilder shown = new StringBuilder();
        texts(list, shown);
        return shown.toString().replace("-", "");
    }

    /** Received and dialed calls each under the tab labelled for them; a number without a contact labelled as such. */
    @Test
    public void eachTabListsTheCallsItsLabelNames() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = ContactsTest.mainWithContacts();
        app.getContentResolver().delete(CallLog2.CALL_LOG_URI, null, null);
        // One incoming and one outgoing call, each with its own number, so every tab can be
        // checked both for its number and for the absence of the other.
        for (int type : new int[] {CallLog2.CallType.INCOMING_TYPE, CallLog2.CallType.OUTGOING_TYPE}) {
            CallLog2.CallRecord call = new CallLog2.CallRecord(type);
            call.setNumber(type == CallLog2.CallType.OUTGOING_TYPE ? "05055556666" : "05077778888");
            call.setDate(System.currentTimeMillis());
            call.setDuration(30);
            ((CallRecordWriter) SessionCache.getEntry(8)).save(app, call);
        }

        main.selectTab("Calllog");
        ShadowLooper.idleMainLooper();
        CommonCallLogFragment log = (CommonCallLogFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CommonCallLogFragment).findFirst().get();
        RadioGroup tabs = log.getView().findViewById(R.id.contact_radio_group);
        // Each entry holds a tab label, the number that tab must show and the number it must not
        // show.
        for (String[] tab : new String[][] {{"Dialed", "05055556666", "05077778888"}, {"Received", "05077778888", "05055556666"}}) {
            RadioButton button = null;
            for (int i = 0; i < tabs.getChildCount(); i++) {
                // The tab button is found by its label text rather than by position, so a
                // reordered radio group still passes.
                if (tab[0].equals(((RadioButton) tabs.getChildAt(i)).getText().toString())) {
                    button = (RadioButton) tabs.getChildAt(i);
                }
            }
            assertNotNull("a tab labelled " + tab[0], button);
            button.performClick();
            // Waits for exactly one row showing the expected number; the next line then checks
            // that the other call type's number is absent.
            ContactsTest.until(() -> log.getListAdapter() != null && log.getListAdapter().getCount() == 1
                    && shownRows(log.getListView()).contains(tab[1]));
            assertFalse(tab[0], shownRows(log.getListView()).contains(tab[2]));
            if (tab[0].equals("Dialed")) { // a dialed number without a contact is labelled as such
                // The whole row string is the assertion message, so a failure shows what the row
                // held.
                assertTrue(shownRows(log.getListView()), shownRows(log.getListView()).contains("|05055556666|Unknown|"));
            }
        }
    }
}
