/*
 * Shared keypad logic that forwards digit entry and long presses on the dial button to an external
 * DialActionListener, and decides after each number update whether that button answers long
 * presses. The long-press target comes from getVoipButtonView in onViewCreated, the setting reader
 * is built in onCreate, and updateToggle depends on both. onResume reruns updateToggle, and
 * onDetach drops the listener.
 */
package app.dialer.keypad;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.agc.SettingUtils;
import app.agc.Request;
import app.dialer2.BaseDialerFragment;

public abstract class BaseDialFragment extends BaseDialerFragment implements View.OnLongClickListener {

    /**
     * Setting reader built in onCreate; updateToggle reads it, so updateToggle must not run before
     * onCreate.
     */
    private SettingUtils dialHelper;

    /**
     * View whose long presses are routed to handleLongClick; null until onViewCreated, so every
     * use checks it first.
     */
    private View longClickTarget;

    /**
     * Optional receiver of digit and long-press events, so each callback checks for null; cleared
     * again in onDetach.
     */
    private DialActionListener listener3;

    @Override
    protected void appendDigit(char digit) {
        super.appendDigit(digit);

        // The listener is told only after the base class has processed the digit, and it receives
        // the whole current number rather than the single digit.
        if (listener3 != null) {
            listener3.onDigitEntered(getCurrentNumber());
        }
    }

    @Override
    protected String extractNumber(String number) {
        // Raw numbers go through Request.stripTelScheme before the base class uses them.
        return Request.stripTelScheme(number);
    }

    @Override
    protected void updateToggle(String number) {
        super.updateToggle(number);

        // No number or a "184" prefix never offers the long-press action
        if (number == null || number.startsWith("184")) {
            if (longClickTarget != null) {
                longClickTarget.setOnLongClickListener(null);
            }
            return;
        }

        // Past the first check, a 186 prefix always enables long press; any other number enables
        // it only when setting 131073 reads false. For example, "1860312" gets the listener,
        // "1840312" loses it, and "0312" depends on the setting.
        if (number.startsWith("186") || !dialHelper.getBoolean(131073)) {
            if (longClickTarget != null) {
                longClickTarget.setOnLongClickListener(this);
            }
        } else if (longClickTarget != null) {
            longClickTarget.setOnLongClickListener(null);
        }
    }

    /**
     * Collects number, contact name and contact id at the moment of the press; returns true even
     * with no listener, so the press is consumed either way.
     */
    protected boolean handleLongClick() {
        if (listener3 != null) {
            String number = getCurrentNumber();
            String contactName = getContactNameValue();
            long contactId = getContactId();
            listener3.onNumberLongPressed(number, contactName, contactId);
        }
        return true;
    }

    public void setListener(DialActionListener listener) {
        this.listener3 = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here rather than in onViewCreated so it exists before onResume calls updateToggle.
        dialHelper = new SettingUtils(getActivity(), "spitz.call", 1);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the host's listener so callbacks stop once the fragment leaves its activity;
        // setListener must be called again after reattaching.
        listener3 = null;
    }

    @Override
    public boolean onLongClick(View v) {
        // Only presses on the stored target count; any other view is left unhandled by returning
        // false.
        if (v.equals(longClickTarget)) {
            return handleLongClick();
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the long-press listener on each resume so it matches the setting as read now.
        updateToggle(getCurrentNumber());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Subclasses must assign their call button before calling super.onViewCreated, or the
        // target would be null here.
        longClickTarget = (getVoipButtonView());

    }

    /**
     * Callbacks that the hosting code registers through setListener.
     */
    public interface DialActionListener {
        void onDigitEntered(String number);

        void onNumberLongPressed(String number, String contactName, long contactId);
    }

}
