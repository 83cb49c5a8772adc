/*
 * Plain keypad screen that inflates its layout and gives the base classes its number field, key
 * buttons, and call, tel, delete and add-contact views. It also sets those buttons' enabled state
 * and text colors. onViewCreated binds every view before passing control up. updateUi recomputes
 * each button from the number held in the dial field's tag.
 */
package app.dialer.keypad;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.connectivity.WhiteLabelUtils;
import com.garrebex.voip.android.sdk050voip.R;

public class DialPadFragment extends BaseDialFragment {

    private TextView dialField;
    private TextView contactNameView;

    private TextView telTextView;
    private TextView callLabel;

    private ImageButton telButton;
    private ImageButton callButton;
    private ImageButton deleteButton;
    private ImageButton plusButton;

    @Override
    protected TextView getNumberView() {
        return dialField;
    }

    @Override
    protected View getToggleView() {
        // Looked up from the fragment's view on each call, so it works only while that view
        // exists.
        return getView().findViewById(R.id.sp21_linear_number);
    }

    @Override
    protected TextView getSecondaryTextView() {
        return contactNameView;
    }

    @Override
    protected View getKeyView(char key) {
        // Maps a keypad character to its button id; any other character falls to -1, which matches
        // none of the ids in this mapping.
        int id;

        switch (key) {
            case '0':
                id = R.id.sp21_btn_num_0;
                break;
            case '1':
                id = R.id.sp21_btn_num_1;
                break;
            case '2':
                id = R.id.sp21_btn_num_2;
                break;
            case '3':
                id = R.id.sp21_btn_num_3;
                break;
            case '4':
                id = R.id.sp21_btn_num_4;
                break;
            case '5':
                id = R.id.sp21_btn_num_5;
                break;
            case '6':
                id = R.id.sp21_btn_num_6;
                break;
            case '7':
                id = R.id.sp21_btn_num_7;
                break;
            case '8':
                id = R.id.sp21_btn_num_8;
                break;
            case '9':
                id = R.id.sp21_btn_num_9;
                break;
            case '*':
                id = R.id.sp21_btn_num_star;
                break;
            case '#':
                id = R.id.sp21_btn_num_pound;
                break;
            default:
                id = -1;
        }
        return getView().findViewById(id);
    }

    @Override
    protected View getAddContactView() {
        return plusButton;
    }

    @Override
    protected View getVoipButtonView() {
        return callButton;
    }

    @Override
    public void updateUi() {
        // The current number is read from the dial field's tag, not its text, and is cast to
        // String; an empty or null tag counts as no number.
        String number1 = (String) dialField.getTag();

        // Adding a contact needs a number.
        if (TextUtils.isEmpty(number1)) {
            plusButton.setEnabled(false);
        } else {
            plusButton.setEnabled(true);
        }

        // The tel button is enabled only when a call is pending, a number exists and VoIP is not
        // enabled. For example, a pending call with "0312" and VoIP on leaves it disabled. Its
        // label is white when enabled and gray when not.
        if (getDialerHelper().isCallPending(getActivity())) {
            if (TextUtils.isEmpty(number1)) {
                telButton.setEnabled(false);
                telTextView.setTextColor(Color.GRAY);
            } else if (isVoipEnabled()) {
                telButton.setEnabled(false);
                telTextView.setTextColor(Color.GRAY);
            } else {
                telButton.setEnabled(true);
                telTextView.setTextColor(Color.WHITE);
            }
        } else {
            telButton.setEnabled(false);
            telTextView.setTextColor(Color.GRAY);
        }

        if (TextUtils.isEmpty(number1)) {
            callButton.setEnabled(false);
            callLabel.setTextColor(Color.GRAY);
        } else if (WhiteLabelUtils.isOssDisabled(getActivity()) || !getDialerHelper().isCallPermitted(getActivity())) {
            if (isCallEnabled() || getDialerHelper().isValidNumber(number1)) {
                callButton.setEnabled(true);
                callLabel.setTextColor(Color.WHITE);
            } else {
                callButton.setEnabled(false);
                callLabel.setTextColor(Color.GRAY);
            }
        } else {
            callButton.setEnabled(true);
            callLabel.setTextColor(Color.WHITE);
        }

        // The call button's accessibility description follows the text of the label that
        // getToggleLabel returns.
        CharSequence label = getToggleLabel().getText();
        callButton.setContentDescription(label.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment's view is added to the container
        // separately.
        return inflater.inflate(R.layout.act_sp21, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Every view is bound before super.onViewCreated, because the base reads getVoipButtonView
        // there.
        dialField = (TextView) view.findViewById(R.id.sp21_dial_field);
        contactNameView = (TextView) view.findViewById(R.id.sp21_contactname);

        telButton = (ImageButton) view.findViewById(R.id.sp21_btn_tel);
        callButton = (ImageButton) view.findViewById(R.id.sp21_btn_call);

        deleteButton = (ImageButton) view.findViewById(R.id.sp21_btn_delete);

        plusButton = (ImageButton) view.findViewById(R.id.sp21_btn_plus);
        // Starts disabled until updateUi sees a non-empty number.
        plusButton.setEnabled(false);

        callLabel = (TextView) view.findViewById(R.id.sp21_text_call);
        telTextView = (TextView) view.findViewById(R.id.sp21_text_tel);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected TextView getToggleLabel() {
        // The call label doubles as the toggle label whose text updateUi copies into the call
        // button's description.
        return callLabel;
    }

    @Override
    protected View getVoipButton() {
        // The tel button is what the base treats as the VoIP button, while getVoipButtonView
        // returns the call button.
        return telButton;
    }

    @Override
    protected View getBackspaceView() {
        return deleteButton;
    }
}
