/*
 * Contact tab host that picks the child fragment for each tab and passes menu calls on to it. Each
 * of the three fragment getters stores the fragment it returns in menuFragment. Menu creation,
 * selection and preparation therefore go to whichever child was built last, before the base class
 * handles them. Without contacts permission, tab changes are logged and not passed on, and the
 * favorites and recent getters fall back to a contact list. Child lists get this host as their
 * call-state or feature listener.
 */
package app.dialer3;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;

import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.client.FavoritesFragment;

import app.call.dialog.CommonContactFragment;
import app.call.dialog.ContactListFragment;

import app.dialer.keypad.GroupListFragment;

import util.Logger;

/**
 * This class extends {@link CommonContactFragment} class.
 *
 */
public class ContactTabFragment extends CommonContactFragment {
    /**
     * Last tab id given to onCheckedChanged, stored even when the change is ignored for lack of
     * permission; onPrepareMenu compares against it. Defaults to 0.
     */
    private int checkedTabId;
    /**
     * Child fragment returned most recently by a getter; the menu methods cast it to MenuProvider.
     * Null until a getter has run, in which case only the base class handles menus.
     */
    private Fragment menuFragment;

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int tabId) {
        checkedTabId = tabId;
        if (hasContactsPermission(getActivity())) {
            super.onCheckedChanged(radioGroup, tabId);
        } else {
            Logger.debug("ContactFragment", "onCheckedChanged ignore: no contact permissions");
        }
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        if (menuFragment != null) {
            ((MenuProvider) menuFragment).onCreateMenu(menu, menuInflater);
        }
        super.onCreateMenu(menu, menuInflater);
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        // The child sees the item first; the base class gets it only when the child does not
        // consume it.
        if (menuFragment != null && ((MenuProvider) menuFragment).onMenuItemSelected(item)) {
            return true;
        }
        return super.onMenuItemSelected(item);
    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        // Both child and base preparation happen only while the recorded tab equals
        // ImsTypeHolder.CallControlIds.getTabId(); on any other tab the menu is left untouched.
        if (checkedTabId == ImsTypeHolder.CallControlIds.getTabId()) {
            if (menuFragment != null) {
                ((MenuProvider) menuFragment).onPrepareMenu(menu);
            }
            super.onPrepareMenu(menu);
        }
    }

    @Override
    protected Fragment getFavoritesFragment() {
        if (hasContactsPermission(getActivity())) {
            FavoritesFragment favorites = new FavoritesFragment();
            // The list asks this tab host whether a call can be placed.
            favorites.setCallState(this);
            menuFragment = favorites;
        } else {
            // Without permission the favorites slot shows a plain contact list instead.
            menuFragment = newContactList();
        }
        return menuFragment;
    }

    @Override
    protected Fragment getContactsFragment() {
        menuFragment = newContactList();
        return menuFragment;
    }

    /** A contact list that asks this tab host whether a call can be placed. */
    private ContactListFragment newContactList() {
        ContactListFragment contacts = new ContactListFragment();
        contacts.setFeatureListener(this);
        return contacts;
    }

    @Override
    protected Fragment getRecentFragment() {
        if (hasContactsPermission(getActivity())) {
            // With permission the recent slot shows a GroupListFragment, which gets no listener
            // from this host.
            menuFragment = new GroupListFragment();
        } else {
            menuFragment = newContactList();
        }
        return menuFragment;
    }

    @Override
    protected boolean isContactListShown() {
        return false;
    }
}
