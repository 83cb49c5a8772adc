/*
 * Drives the main tab screen under Robolectric. One test builds MainActivity directly and moves
 * between its four tabs, first by selecting a tab and then by tag. The other two start the app
 * from a tel: link through start.AppStart and open the options menu: once while the start-up
 * dialog is still showing, and once on the settings tab after that dialog is dismissed. The helper
 * shown reports which fragment class the pager is displaying, so each test checks the selected tab
 * and the page content together.
 */
package callscreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.dialer.DialerHostActivity;
import app.dialer3.ContactTabFragment;
import com.altaria.android.ims.call.client.MainActivity;
import com.garrebex.voip.android.com050plus.setting.SettingIndexActivity;
import com.garrebex.voip.android.sdk050voip.R;

/** The main tab screen shows its tabs and switches between them; its menu. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    /**
     * Finds the pager's current fragment by the "f" plus position tag that ViewPager2's
     * FragmentStateAdapter gives its fragments when item ids equal positions. Idling the main
     * looper first lets pending fragment transactions commit, so the fragment is attached before
     * the lookup.
     */
    private static Class<?> shown(MainActivity main) {
        ShadowLooper.idleMainLooper();
        ViewPager2 pager = main.findViewById(R.id.tab_content_pager);
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("f" + pager.getCurrentItem());
        return f.getClass();
    }

    @Test
    public void tabsSwitch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Dialer", tabs.getTabAt(tabs.getSelectedTabPosition()).getTag());

        // Selecting tab index 2 must also move the pager, which the assertion on the fragment
        // class checks.
        tabs.getTabAt(2).select();
        assertEquals("Contacts", tabs.getTabAt(tabs.getSelectedTabPosition()).getTag());
        assertEquals(ContactTabFragment.class, shown(main));

        // selectTab works by tag; the page shown afterwards and the selected index 3 show that
        // "Setting" is the fourth tab.
        main.selectTab("Setting");
        assertEquals(DialerHostActivity.class, shown(main));
        assertTrue(tabs.getTabAt(3).isSelected());
    }

    /** The product's main screen (a tel: link opens it) takes the menu key while its start-up dialog is up: Settings opens the settings. */
    @Test
    public void menuKeyWithTheStartupDialogUp() throws Exception {
        Activity top = start.AppStart.launch("tel:05012345678");
        assertTrue("start-up dialog", ShadowDialog.getLatestDialog().isShowing());
        top.openOptionsMenu(); // what the window does for the menu key
        // Idling lets the activity build its menu before its items are read; 12 is the item id
        // under which the menu offers Settings.
        ShadowLooper.idleMainLooper();
        assertEquals("Settings", String.valueOf(shadowOf(top).getOptionsMenu().findItem(12).getTitle()));
        // clickMenuItem returns true only when the activity handled the item, and handling it must
        // start SettingIndexActivity.
        assertTrue(shadowOf(top).clickMenuItem(12));
        assertEquals(SettingIndexActivity.class.getName(),
                shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    /** On the product's Settings tab (a tap beside its label shows the tab's page) the menu key gives the menu. */
    @Test
    public void menuKeyOnTheSettingsTab() throws Exception {
        Activity top = start.AppStart.launch("tel:05012345678");
        ShadowDialog.getLatestDialog().onBackPressed(); // the start-up dialog, closed with the back key
        TabLayout tabs = top.findViewById(R.id.tab_layout);
        tabs.getTabAt(3).view.performClick(); // the label itself opens the settings screen instead
        // The cast requires the launched top activity to be MainActivity; the page reached is the
        // same one that selectTab("Setting") shows.
        assertEquals(DialerHostActivity.class, shown((MainActivity) top));
        top.openOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertEquals("Settings", String.valueOf(shadowOf(top).getOptionsMenu().findItem(12).getTitle()));
    }
}
