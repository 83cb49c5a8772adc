/*
 * Tests contact groups in the contacts tab: creating a group with a member, choosing its bar
 * button's colour, renaming and emptying it, deleting it, and listing contacts in no group. Group
 * rows and member counts are read directly from the contacts provider's group summary, and the
 * colour from the app's ContactGroups table, so each screen's result is checked in the store
 * itself. Screens are reached through menu items on GroupListFragment and built by open from the
 * intent they start. The group bar reloads in the background, so layout with ContactsTest.until
 * polls for its buttons before any click.
 */
package callscreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.dialer.keypad.GroupListFragment;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.client.AddGroupActivity;
import com.altaria.android.ims.call.client.EditGroupActivity;
import com.altaria.android.ims.call.client.GroupButtonColorActivity;
import com.altaria.android.ims.call.provider.AppDataContract;
import com.altaria.android.ims.call.client.MainActivity;
import com.garrebex.voip.android.sdk050voip.R;

/** Groups in the contacts tab: add with a member, edit, button colour, delete. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * Fails first if the started intent names a different screen, then builds the screen and idles
     * so its lists are filled.
     */
    private static Activity open(Intent intent, Class<? extends Activity> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * The view is measured at exactly 1080 wide and at most 4000 tall, then laid out at that size,
     * so list and bar children exist for getChildAt and findViews.
     */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 1080, 4000);
    }

    /** The group bar's button with the text, once the bar (reloaded in the background) shows it. */
    private static View barButton(View bar, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Each pass lays the bar out again, because its buttons change as the background reload
        // finishes.
        ContactsTest.until(() -> {
            layout(bar);
            bar.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        // The first view whose text matches is taken.
        return found.get(0);
    }

    /** The button colour index stored for the group. */
    private static int colour(ContentResolver cr, long group) {
        // Reads the colour of the first row for that group_id; a group with no colour row would
        // fail at getInt.
        Cursor c = cr.query(AppDataContract.ContactGroups.CONTENT_URI, new String[] {"color"}, "group_id = ?",
                new String[] {String.valueOf(group)}, null);
        c.moveToFirst();
        int colour = c.getInt(0);
        c.close();
        return colour;
    }

    private static int count(ContentResolver cr, String title, int column) {
        Cursor c = cr.query(ContactsContract.Groups.CONTENT_SUMMARY_URI, null, "deleted = 0 AND title = ?", new String[] {title}, null);
        // Column 0 selects the group's _id and any other value selects its member count; -1 means
        // no undeleted group has that title, as after the delete below.
        int n = c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow(column == 0 ? "_id" : "summ_count")) : -1;
        c.close();
        return n;
    }

    @Test
    public void addEditColourDelete() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        MainActivity main = ContactsTest.mainWithContacts();
        String type = "com.google"; // the phone's Google account, whose groups the app lists and adds to
        shadowOf(AccountManager.get(app)).addAccount(new Account("me", type));
        long taro = ContactsTest.contact(cr, "Taro Yamada", "05011112222");
        ContentValues account = new ContentValues();
        account.put("account_name", "me");
        account.put("account_type", type);
        // Moving the contact's raw row into the added account makes it a candidate member for that
        // account's groups.
        cr.update(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, taro), account, null, null);

        main.selectTab("Contacts");
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.contact_group).performClick();
        GroupListFragment groups = (GroupListFragment) ContactsTest.child(main, GroupListFragment.class);

        // add
        groups.onMenuItemSelected(new RoboMenuItem(2));
        AddGroupActivity add = (AddGroupActivity) open(shadowOf(main).getNextStartedActivity(), AddGroupActivity.class);
        // The list is laid out so that getChildAt(i) exists, and the row is found by matching its
        // adapter id to the contact's id.
        ListView members = add.getAdminListView();
        layout(members);
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            if (members.getAdapter().getItemId(i) == taro) {
                members.performItemClick(members.getChildAt(i), i, taro);
            }
        }
        ((EditText) add.findViewById(R.id.newgroup_edit_name)).setText("Team");
        add.findViewById(R.id.newgroup_button_create).performClick();
        // A member count of 1 shows the checked contact was added; count with column 0 then
        // returns the new group's _id.
        assertEquals(1, count(cr, "Team", 1));
        long team = count(cr, "Team", 0);

        // select it in the group bar (reloaded in the background)
        View bar = main.findViewById(R.id.group_list);
        // Bar buttons are tagged with their group id as a string, so the tag locates the new
        // group's button once the reload shows it.
        ContactsTest.until(() -> {
            layout(bar);
            return bar.findViewWithTag(String.valueOf(team)) != null;
        });
        bar.findViewWithTag(String.valueOf(team)).performClick();
        ShadowLooper.idleMainLooper();

        // button colour
        groups.onMenuItemSelected(new RoboMenuItem(5));
        Activity colour = open(shadowOf(main).getNextStartedActivity(), GroupButtonColorActivity.class);
        GridView grid = colour.findViewById(R.id.groupcolor_colorGridView);
        // Grid position 3 is stored as colour index 3.
        grid.performItemClick(null, 3, 0);
        colour.findViewById(R.id.groupcolor_button_update).performClick();
        assertEquals(3, colour(cr, team));

        // edit: rename, take the member out
        groups.onMenuItemSelected(new RoboMenuItem(3));
        Activity edit = open(shadowOf(main).getNextStartedActivity(), EditGroupActivity.class);
        ListView list = ((EditGroupActivity) edit).getAdminListView();
        layout(list);
        // Clicking the already checked member again clears it, so after the update the group has 0
        // members.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == taro) {
                list.performItemClick(list.getChildAt(i), i, taro);
            }
        }
        ((EditText) edit.findViewById(R.id.editgroup_edit_name)).setText("Crew");
        edit.findViewById(R.id.editgroup_button_update).performClick();
        // The member count is looked up under the new title, which shows the rename and the
        // removal together.
        assertEquals(0, count(cr, "Crew", 1));
        ContactsTest.until(() -> { // the group bar reloads in the background
            layout(bar);
            // Only the start of the label is compared, so any text after the title does not
            // matter.
            return ((TextView) bar.findViewWithTag(String.valueOf(team))).getText().toString().startsWith("Crew");
        });

        // delete
        groups.onMenuItemSelected(new RoboMenuItem(4));
        // Menu item 4 shows a confirmation dialog, and the group is deleted only after its
        // positive button is clicked.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // -1 means no undeleted group titled "Crew" remains.
        assertEquals(-1, count(cr, "Crew", 0));
    }

    /** A group whose button colour is stored, opened and applied with no swatch tapped, keeps that colour. */
    @Test
    public void applyWithoutATapKeepsTheStoredColour() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        MainActivity main = ContactsTest.mainWithContacts();
        main.selectTab("Contacts");
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.contact_group).performClick();
        GroupListFragment groups = (GroupListFragment) ContactsTest.child(main, GroupListFragment.class);
        View bar = main.findViewById(R.id.group_list);
        // the All contacts button (group -1), whose colour row the bar stores
        barButton(bar, main.getString(ImsTypeHolder.StringIds.allContactsTitle())).performClick();
        // Clicking All contacts first makes the bar store its colour row, and the update below
        // then changes that row to 5.
        ShadowLooper.idleMainLooper();
        ContentValues five = new ContentValues();
        five.put("color", 5);
        cr.update(AppDataContract.ContactGroups.CONTENT_URI, five, "group_id = -1", null);

        groups.onMenuItemSelected(new RoboMenuItem(5));
        Activity colour = open(shadowOf(main).getNextStartedActivity(), GroupButtonColorActivity.class);
        // Applying with no swatch tapped must write back the stored index 5, not a default.
        colour.findViewById(R.id.groupcolor_button_update).performClick();
        assertEquals(5, colour(cr, -1));
    }

    private static List<Long> ids(ListView list) {
        List<Long> ids = new ArrayList<>();
        // A list with no adapter yields an empty list of ids.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            ids.add(list.getAdapter().getItemId(i));
        }
        return ids;
    }

    @Test
    public void unregisteredListsTheContactsInNoGroup() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        MainActivity main = ContactsTest.mainWithContacts();
        List<Long> people = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            // Numbers run from 09011111001 to 09011111010, so each contact is distinct.
            people.add(ContactsTest.contact(cr, "Person " + i, "0901111" + (1000 + i)));
        }
        // Index 9 holds the tenth contact; removing it leaves the nine contacts expected on the
        // list.
        long tenth = people.remove(9);
        // contact ids 1 to 10, one and two digits; the tenth is a member of a group
        ContentValues group = new ContentValues();
        group.put("title", "Team");
        long team = ContentUris.parseId(cr.insert(ContactsContract.Groups.CONTENT_URI, group));
        ContentValues member = new ContentValues();
        member.put("raw_contact_id", tenth);
        member.put("mimetype", ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        // data1 of a group-membership row holds the group's id.
        member.put("data1", team);
        cr.insert(ContactsContract.Data.CONTENT_URI, member);

        main.selectTab("Contacts");
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.contact_group).performClick();
        ContactsTest.child(main, GroupListFragment.class);
        View bar = main.findViewById(R.id.group_list);
        // the last button of the group bar
        barButton(bar, app.getString(ImsTypeHolder.StringIds.unregisteredTitle())).performClick();
        ShadowLooper.idleMainLooper();
        List<Long> shown = ids(main.findViewById(ImsTypeHolder.CallControlIds.contactList()));
        assertTrue(shown.containsAll(people));
        // Every non-member must appear, and the one member must not.
        assertFalse(shown.contains(tenth));
    }
}
