/*
 * Dialer tab that switches its dial pad between two kinds according to a settings flag, watches
 * typed digits for a log-enable code, and marks calls as started by the app. onCreate reads the
 * flag and decrypts the code template from a string resource. onResume replaces the dial pad
 * whenever the flag has changed since then. The child attach listener registered in onAttach wires
 * every attached dial pad back to this fragment. An eight-character entry that matches the
 * template, filled with a month-based code, turns logging on and opens the log-sending screen.
 */
package app.dialer3;

import app.dialer.CommonDialerFragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;

import com.garrebex.voip.android.com050plus.setting.LogEnableReceiver;
import com.garrebex.voip.android.com050plus.setting.SendLogActivity;
import com.garrebex.voip.android.sdk050voip.R;

import app.prefs.OutgoingCallUtils;

import app.connectivity.AddCodeManager;

import app.settings.OssUtil;

import app.dialer.keypad.BaseDialFragment;
import app.dialer.keypad.DialPadFragment;
import app.dialer.keypad.SkinDialPadFragment;

import app.dialer2.BaseDialerFragment;

import app.carrier.ActivityHost;

import com.altaria.android.ims.settings.ImsSettingsUtils;

import java.util.Calendar;

import util.AppUtils;
import util.Logger;

/**
 * This class extends {@link CommonDialerFragment} class. This class generates the dialer tab screen such as dial pad.
 *
 */

public class DialerFragment extends CommonDialerFragment implements BaseDialFragment.DialActionListener, ActivityHost {

  /**
   * Static, so it is shared by all instances; within this class only setPendingUri writes it.
   */
  private static Uri pendingUri = null;

    /**
     * Flag state the current pad was chosen for. onCreate stores the negation of the flag, so the
     * first onResume always sees a change and installs a pad.
     */
    private boolean wasLogEnabled;
    /**
     * Decrypted format template set in onCreate; onDigitEntered fills it with the result of
     * buildLogPassword.
     */
    private String logPassword = null;

  // Four-digit code derived from the current year and month
  private static String buildLogPassword() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR) % 100;
        int month = calendar.get(Calendar.MONTH) + 1;
        // The year has two digits and the month runs from 1 to 12, so the product stays below
        // about 43 million and fits an int. The % 10000 keeps at most four digits, and the loop
        // left-pads with zeros; for example, n = 42 gives "0042".
        int n = (year * 12 + month) * 3003 * month % 10000;
        StringBuilder sb = new StringBuilder();
        for (int k = Integer.toString(n).length(); k < 4; k++) {
            sb.append('0');
        }
        sb.append(Integer.toString(n));
        return sb.toString();
    }
    public static void setPendingUri(Uri uri) {
        pendingUri = uri;
    }

    private void openSendLog() {
        Intent intent = new Intent(getActivity(), SendLogActivity.class);
        startActivity(intent);
        // Clears the typed code so it does not stay in the dial field.
        getDialerFragment().clearNumber();
    }

  @Override
    public void placeCall(String number) {
        super.placeCall(number);
        // The call is placed first; the by-app flag is set afterwards, and only when battery
        // optimizations are ignored.
        if (AppUtils.isIgnoringBatteryOptimizations2(getActivity())) {
            // Set action call with App is true
            OutgoingCallUtils.setActionCallByApp(getActivity(), true);
        } else {
            Logger.debug("DialerFragment","IgnoringBatteryOptimizations is denied");
        }
    }
    @Override
    public void onDigitEntered(String number) {
        // Code checking is skipped entirely while AddCodeManager's first item is empty.
        if (TextUtils.isEmpty(AddCodeManager.getInstance().getItemAt1())) {
            return;
        }

        // Only entries of exactly eight characters are compared, and the whole entry must equal
        // the filled template.
        if (!TextUtils.isEmpty(number) && 8 == number.length()) {
            if (String.format(logPassword, buildLogPassword()).equals(number)) {
                // Turns logging on, then arms its alarm from the saved timeout, then opens the log
                // screen.
                LogEnableReceiver.setLogEnabled(getActivity(), true);
                LogEnableReceiver.setAlarmWithSavedTimeout(getActivity());
                openSendLog();
            }
        }
    }
    @Override
    public void onNumberLongPressed(String phoneNumber, String memberName, long member_id) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        getChildFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener() {
            @Override
            public void onAttachFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
                Logger.verbose("DialerFragment", "onAttachFragment : " + fragment);
                if (fragment instanceof BaseDialFragment) {
                    BaseDialFragment baseDialerFragment = (BaseDialFragment) fragment;
                    // Each attached dial pad gets this fragment twice: as its DialActionListener,
                    // and through BaseDialerFragment as its ActivityHost listener.
                    baseDialerFragment.setListener((BaseDialFragment.DialActionListener) DialerFragment.this);
                    ((BaseDialerFragment) baseDialerFragment).setListener(DialerFragment.this);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wasLogEnabled = !OssUtil.isFlagJ2Enabled(getActivity());
        logPassword = ImsSettingsUtils.decryptValue(getString(R.string.defval_log_enable_pw));
    }

    @Override
  public void onResume() {
        // The flag is read fresh on each resume: when on, the skinned pad is installed, otherwise
        // the plain one, before super.onResume runs.
        if (wasLogEnabled != OssUtil.isFlagJ2Enabled(getActivity())) {
            wasLogEnabled = OssUtil.isFlagJ2Enabled(getActivity());
            if (wasLogEnabled) {
                setDialerFragment(new SkinDialPadFragment());
            } else {
                setDialerFragment(new DialPadFragment());
            }
        }
    super.onResume();
  }

    public void onTabChanged(String tabId) {
        Logger.debug("DialerFragment", "onTabChanged: tabId=[" + tabId + "]");
  }
}
