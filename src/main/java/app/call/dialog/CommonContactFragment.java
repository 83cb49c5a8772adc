/*
 * Hosts a three-tab contact screen (contacts, recent, favorites) whose tab fragments subclasses
 * supply, and answers whether a call may start. A RadioGroup picks the tab, and onCheckedChanged
 * and onResume swap the chosen fragment into one container through showFragment. onCreate takes
 * the CallStateTracker singleton that canStartCall and isInCall query, while onResume and onPause
 * start and stop a PcallNetworkMonitor that keeps connectionState current, only while push calling
 * is enabled. When the contact list is not shown, onResume asks for contact permissions, and the
 * result callback then shows the contacts tab.
 */
package app.call.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.fragment.app.FragmentTransaction;

import app.agc.CallStateTracker;
import app.analytics.VoipUtils;
import app.carrier.ActivityHost;
import app.http.PcallNetworkMonitor;
import app.voip.settings.BaseMenuFragment;

import com.garrebex.voip.android.client.push.call.PushCallHelper;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.client.FavoritesFragment;

import util.Logger;
import util.PermissionUtils;

import java.util.Map;

public abstract class CommonContactFragment extends BaseMenuFragment
        implements RadioGroup.OnCheckedChangeListener, CallStateTracker.CallState, ActivityHost {

    private boolean contactPermissionGranted = false;
    /**
     * Set true by the permission result callback and cleared in onDestroy; while true, onResume
     * does not ask again.
     */
    private boolean permissionRequested = false;
    private CallStateTracker callManager;
    public String searchQuery = "";

    public String searchFilter = "";
    private PcallNetworkMonitor connectionManager;
    /**
     * Stays null until the monitor reports a state, so isConnected is false before the first
     * callback.
     */
    private PcallNetworkMonitor.ConnectionState connectionState;

    private boolean isConnected() {
        return connectionState == PcallNetworkMonitor.ConnectionState.CONNECTED;
    }
    @Override
    public boolean canStartCall() {
        // With push calling on, a call needs a CONNECTED network, VoIP enabled and a push-ready
        // call manager, checked in that order; otherwise only isCallReady decides. For example,
        // push on and connectionState still null returns false without querying callManager.
        if (PushCallHelper.isPushCallEnabled(getActivity())) {
            if (!isConnected()) {
                return false;
            }
            if (!VoipUtils.isVoipEnabled(getActivity())) {

                return false;
            }
            return callManager.isPushCallReady();
        } else {
            return callManager.isCallReady();
        }
    }

    @Override
    public boolean isInCall() {
        return callManager.isCallInProgress();
    }

    protected abstract Fragment getContactsFragment();

    protected abstract Fragment getRecentFragment();

    protected abstract Fragment getFavoritesFragment();

    protected abstract boolean isContactListShown();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered in onAttach, before child fragments attach, so each ContactListFragment and
        // FavoritesFragment added later gets this fragment as its listener or call state.
        getChildFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener() {
            @Override
            public void onAttachFragment(@NonNull FragmentManager fragmentManager,
                    @NonNull Fragment childFragment) {
                if (childFragment instanceof ContactListFragment) {
                    ((ContactListFragment) childFragment).setFeatureListener(
                            CommonContactFragment.this);
                } else if (childFragment instanceof FavoritesFragment) {
                    ((FavoritesFragment) childFragment).setCallState(
                            CommonContactFragment.this);
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A checkedId matching none of the three tab ids, or a subclass returning null, leaves the
        // current fragment in place and only logs.
        Fragment fragment = null;
        if (checkedId == ImsTypeHolder.CallControlIds.contactsTab()) {
            fragment = getContactsFragment();
        } else if (checkedId == ImsTypeHolder.CallControlIds.recentTab()) {
            fragment = getRecentFragment();
        } else if (checkedId == ImsTypeHolder.CallControlIds.favoritesTab()) {
            fragment = getFavoritesFragment();
        }
        if (fragment == null) {
            Logger.info("CommonContactFragment", "onCheckedChanged: fragment is null.");
            return;
        }
        showFragment(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // canStartCall and isInCall dereference callManager, so they rely on onCreate having run.
        callManager = CallStateTracker.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ImsTypeHolder.CallLayouts.contactFragment(), null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the flag that the permission callback sets, so the request guard in onResume
        // starts over.
        permissionRequested = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Same push-call check as onResume, where connectionManager is created; this
        // stopMonitoring pairs with the startMonitoring there.
        if (PushCallHelper.isPushCallEnabled(getActivity())) {
            connectionManager.stopMonitoring();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (PushCallHelper.isPushCallEnabled(getActivity())) {
            // Created once and reused on later resumes; both callbacks only store the state that
            // isConnected reads.
            if (connectionManager == null) {
                connectionManager = new PcallNetworkMonitor(getActivity(), new PcallNetworkMonitor.Listener() {
                    @Override
                    public void onStateChanged(PcallNetworkMonitor.ConnectionState state) {
                        connectionState = state;
                    }

                    @Override
                    public void onStateNotified(PcallNetworkMonitor.ConnectionState state) {
                        connectionState = state;
                    }
                });
            }
            connectionManager.startMonitoring();
        }
        // Skipped when the subclass reports the contact list as shown, or once a permission result
        // has set permissionRequested.
        if (!isContactListShown() && !permissionRequested) {
            checkContactsPermission();
        }
        updateFragment();
    }

    /**
     * The listener is set before the contacts tab is checked, so a change in the checked button
     * reaches onCheckedChanged and shows the contacts fragment.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ((RadioGroup) findView(ImsTypeHolder.CallControlIds.tabGroup()))
                .setOnCheckedChangeListener(this);
        ((RadioButton) findView(ImsTypeHolder.CallControlIds.contactsTab())).setChecked(true);
    }

    private void checkContactsPermission() {
        Logger.debug("CommonContactFragment", "checkPermissionContactsGranted: start");
        contactPermissionGranted = hasContactsPermission(getActivity());
        if (contactPermissionGranted) {
            updateContactList();
        } else {
            // The rationale case is only logged; the request is launched either way.
            if (PermissionUtils.shouldShowPermissionRationale(getActivity(), ActivityHost.CONTACT_PERMISSIONS)) {
                Logger.info("CommonContactFragment", "shouldShowRequestPermissionRationale");
            }
            permissionLauncher.launch(ActivityHost.CONTACT_PERMISSIONS);
        }
    }

    public static boolean hasContactsPermission(Context context) {
        return PermissionUtils.arePermissionsGranted(context, ActivityHost.CONTACT_PERMISSIONS);
    }

    private void updateContactList() {
        Fragment fragment = getContactsFragment();
        if (fragment == null) {
            Logger.info("CommonContactFragment", "updateContactList: fragment is null.");
            return;
        }
        showFragment(fragment);
    }

    private void updateFragment() {
        RadioGroup radioGroup = (RadioGroup) findView(ImsTypeHolder.CallControlIds.tabGroup());
        // getCheckedRadioButtonId gives -1 when no button is checked, which matches no tab id and
        // ends at the null check below.
        int checkedId = radioGroup.getCheckedRadioButtonId();
        Fragment fragment = null;
        if (checkedId == ImsTypeHolder.CallControlIds.contactsTab()) {
            fragment = getContactsFragment();
        }
        if (checkedId == ImsTypeHolder.CallControlIds.recentTab()) {
            fragment = getRecentFragment();
        }
        if (checkedId == ImsTypeHolder.CallControlIds.favoritesTab()) {
            fragment = getFavoritesFragment();
        }
        if (fragment == null) {
            Logger.info("CommonContactFragment", "updateFragment: fragment is null.");
            return;
        }
        // The manager throws IllegalStateException when it cannot run transactions right now, for
        // example after state was saved; the pop is then skipped and the fragment is still shown.
        try {
            // popBackStackImmediate returns true while it popped an entry, so the empty loop body
            // drains the child back stack before the replace.
            while (getChildFragmentManager().popBackStackImmediate()) {
                // Pop until the back stack is empty.
            }
        } catch (IllegalStateException e) {
            // The back stack cannot be popped in the current state; ignored.
        }
        showFragment(fragment);
    }

    protected void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(ImsTypeHolder.CallControlIds.fragmentContainer(), fragment);
        // commitAllowingStateLoss does not throw after the host state is saved, which
        // updateFragment and the permission callback can reach; the replace may then be lost on
        // restore.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    new ActivityResultCallback<Map<String, Boolean>>() {
                        @Override
                        public void onActivityResult(Map<String, Boolean> result) {
                            contactPermissionGranted = PermissionUtils.allPermissionsGranted(result);
                            Logger.info("CommonContactFragment",
                                    "contactPermissionCheckLauncher isGranted: "
                                            + contactPermissionGranted);
                            // Set for any outcome, granted or denied, so onResume does not launch
                            // the request again; the contacts tab is shown either way.
                            permissionRequested = true;
                            updateContactList();
                        }
                    });
}
