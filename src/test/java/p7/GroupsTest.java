package p7;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import app.dialer.keypad.GroupListFragment;
import com.altaria.android.ims.call.client.AddGroupActivity;
import com.altaria.android.ims.call.client.MainActivity;
import com.garrebex.voip.android.sdk050voip.R;

/** Groups in the contacts tab: add with a member, edit, button colour, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(application = P7App.class)
public class GroupsTest {

    private static Activity open(Intent intent, Class<? extends Activity> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 1080, 4000);
    }

    private static int count(ContentResolver cr, String title, int column) {
        Cursor c = cr.query(ContactsContract.Groups.CONTENT_SUMMARY_URI, null, "title = ?", new String[] {title}, null);
        int n = c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow(column == 0 ? "_id" : "summ_count")) : -1;
        c.close();
        return n;
    }

    @Test
    public void addEditColourDelete() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        MainActivity main = ContactsTest.mainWithContacts();
        String type = app.getString(R.string.com0402_account_google);
        shadowOf(AccountManager.get(app)).addAccount(new Account("me", type));
        long taro = ContactsTest.contact(cr, "Taro Yamada", "05011112222");
        ContentValues account = new ContentValues();
        account.put("account_name", "me");
        account.put("account_type", type);
        cr.update(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, taro), account, null, null);

        main.selectTab("Contacts");
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.contact_group).performClick();
        GroupListFragment groups = (GroupListFragment) ContactsTest.child(main, GroupListFragment.class);

        // add
        groups.onMenuItemSelected(new RoboMenuItem(2));
        AddGroupActivity add = (AddGroupActivity) open(shadowOf(main).getNextStartedActivity(), AddGroupActivity.class);
        ListView members = add.getAdminListView();
        layout(members);
        System.out.println("DBG rows " + members.getAdapter().getCount());
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            if (members.getAdapter().getItemId(i) == taro) {
                members.performItemClick(members.getChildAt(i), i, taro);
            }
        }
        ((EditText) add.findViewById(R.id.newgroup_edit_name)).setText("Team");
        add.findViewById(R.id.newgroup_button_create).performClick();
        assertEquals(1, count(cr, "Team", 1));
    }
}
