/*
 * Abstract host screen for a dialer: a subclass supplies a BaseDialerFragment through
 * setDialerFragment, and this class answers its callbacks by gating and placing calls. canCall
 * consults the CallStateTracker singleton and, under push calling, the last state from a
 * PcallNetworkMonitor started in onResume and stopped in onPause. VoIP calls start CallActivity
 * with name and id extras, while other calls go out as ACTION_CALL. Tracker and monitor events
 * refresh the dialer UI, and several methods use dialerFragment unchecked, so setDialerFragment
 * must run before calls are placed.
 */
package app.dialer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.agc.CallStateTracker;
import app.agc.PhoneNumberFormat;
import app.analytics.VoipUtils;
import app.call.dialog.ImsActions;
import app.call.resolver.CallServiceResolver;
import app.dialer2.BaseDialerFragment;
import app.http.PcallNetworkMonitor;
import app.voip.settings.BaseMenuFragment;

import com.garrebex.voip.android.client.push.call.PushCallHelper;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.client.CallActivity;
import com.altaria.android.ims.call.ImsTypeHolder.CallControlIds;
import com.altaria.android.ims.call.ImsTypeHolder.CallLayouts;

import util.AppUtils;
import util.Logger;

public abstract class CommonDialerFragment extends BaseMenuFragment implements ImsActions, BaseDialerFragment.DialerCallbacks {
    private static final String TAG = "CommonDialerFragment";
    private CallServiceResolver callService;
    private BaseDialerFragment dialerFragment;
    private CallStateTracker callingStateMonitor;
    // Checking network status:
    private PcallNetworkMonitor registrationMonitor;
    /**
     * Null until the monitor first reports, so under push calling canCall returns false until
     * then.
     */
    private PcallNetworkMonitor.ConnectionState registrationState;
    private String number;
    private String name;
    /**
     * A value of -1 means no id; startCallActivity then omits the phone.id extra.
     */
    private long phoneId;

    private boolean isConnected() {
        return registrationState == PcallNetworkMonitor.ConnectionState.CONNECTED;
    }

    @Override
    public boolean canCall() {
        // Under push calling, the checks fail in turn: not registered, then VoIP disabled, then
        // the tracker's push check. Without push calling, only the tracker decides.
        if (PushCallHelper.isPushCallEnabled(getActivity())) {
            if (!isConnected()) // Check on network status early first
                return false;

            if (!VoipUtils.isVoipEnabled(getActivity()))
                return false;

            return callingStateMonitor.canCallWithPush(); // It is now safe to call
        }
        return callingStateMonitor.canCall();
    }

    /**
     * Whether a VoIP call can be placed.
     *
     * @return {@code true} if a VoIP call can be placed.
     */
    @Override
    public boolean canVoip() {
        return callingStateMonitor.canVoip();
    }

    /* Place call from dialpad. */
    @Override
    public void placeVoipCall(String number, String name, long id) {
        // Stored so that startCallActivity, which receives only the intent, can attach the name
        // and id extras.
        this.number = number;
        this.name = name;
        this.phoneId = id;

        Uri uri = Uri.parse("tel:" + number);
        Intent intent = new Intent(ImsActions.CALL_ACTION, uri, getActivity(), CallActivity.class);
        startCallActivity(intent);
        dialerFragment.clearNumber();
    }

    @Override
    public void placeCall(String number) {
        // fromParts encodes the number as the opaque scheme-specific part, so a character such as
        // '#' stays in the number instead of starting a URI fragment.
        Uri uri = Uri.fromParts("tel", number, null);
        Intent intent = new Intent(Intent.ACTION_CALL, uri);
        AppUtils.startActivitySafely(getActivity(), intent);
        dialerFragment.clearNumber();
    }

    @Override
    public void placeCellularCall(String number) {
        // Not used here
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");
        // Fetched here because onResume and call placement both use callService, and both run
        // after onCreate.
        callService = (CallServiceResolver) SpitzApplication.getServiceObject(2);
        PhoneNumberFormat.init(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView");
        // Inflating with a null root means the container's layout params are not applied to the
        // root view; the fragment manager attaches the returned view itself.
        return inflater.inflate(CallLayouts.dialerLayout(), null);
    }

    @Override
    public void onDestroyView() {
        Logger.debug(TAG, "onDestroyView");
        // Balances the addListener call in onViewCreated, so each view lifetime registers the
        // listener once.
        callingStateMonitor.removeListener(callingStateListener);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // When the host is finishing, the listener is already dropped at pause; onDestroyView
        // removes it again.
        if (isHostFinishing()) {
            callingStateMonitor.removeListener(callingStateListener);
        }
        if (PushCallHelper.isPushCallEnabled(getActivity())) {
            // Runs under the same push-calling condition as in onResume, where the monitor is
            // created and started.
            registrationMonitor.stopMonitoring();
        }
    }

    @Override
    public void onResume() {
        // The subscriber change is reported before super.onResume, using the label callService
        // gives this fragment.
        callService.onSubscriberChanged(getActivity(), callService.getObjectLabel(this));
        super.onResume();
        if (PushCallHelper.isPushCallEnabled(getActivity())) {
            // Created once and reused across later resumes. Both callbacks store the state and
            // redraw the dialer so that canCall's new result shows.
            if (registrationMonitor == null) {
                registrationMonitor = new PcallNetworkMonitor(getActivity(), new PcallNetworkMonitor.Listener() {
                    @Override
                    public void onStateChanged(PcallNetworkMonitor.ConnectionState state) {
                        registrationState = state;
                        dialerFragment.updateUi();
                    }

                    @Override
                    public void onStateNotified(PcallNetworkMonitor.ConnectionState state) {
                        registrationState = state;
                        dialerFragment.updateUi();
                    }
                });
            }
            registrationMonitor.startMonitoring();
        }
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        Logger.debug(TAG, "onViewCreated");
        callingStateMonitor = CallStateTracker.getInstance();
        callingStateMonitor.addListener(callingStateListener);
    }

    public BaseDialerFragment getDialerFragment() {
        return dialerFragment;
    }

    protected void setDialerFragment(BaseDialerFragment dialerFragment) {
        Logger.info(TAG, "setDialerFragment");
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // replace swaps out any previous dialer in the container. commit is asynchronous, so the
        // child may not be attached yet when the field is set below.
        transaction.replace(CallControlIds.dialerContainer(), dialerFragment);
        transaction.commit();
        this.dialerFragment = dialerFragment;
    }

    protected void startCallActivity(final Intent intent) {
        // Phone state is broadcast as active before the call activity starts.
        callService.broadcastPhoneState(getActivity(),true);

        if (name != null) intent.putExtra("phone.name", name);

        if (phoneId != -1) intent.putExtra("phone.id", phoneId);

        startActivity(intent);
    }

    /**
     * Created with the fragment, so the same instance is added and later removed. The null checks
     * cover events that arrive before setDialerFragment.
     */
    private final CallStateTracker.CallingStateListener callingStateListener = new CallStateTracker.CallingStateListener() {
        @Override
        public void onChanged(boolean callable) {
            Logger.debug(TAG, "CallingStateMonitor.onChanged. callable=[" + callable + "]");
            if (dialerFragment != null) {
                dialerFragment.updateUi();
            }
        }

        @Override
        public void onCallActiveChanged(boolean active) {
            Logger.debug(TAG, "CallingStateMonitor.onCallActiveChanged. active=[" + active + "]");
            if (dialerFragment != null) {
                dialerFragment.updateUi();
            }
        }

        @Override
        public void onCallingChanged(boolean calling) {
            // not used
        }
    };
}
