/*
 * Skinnable keypad screen that builds its twelve key buttons from decrypted font-size and shadow
 * settings, applies the skin's font color, opacity and background image from app files, and sets
 * button enabled state from the current number. onCreateView marks the skin as changed, so the
 * first onResume after a view is built runs applySkinColors. applySkinColors needs the views bound
 * in onViewCreated. Later resumes repaint only when the flag has been set again. onDestroyView
 * releases the background and empties the key list, so a rebuilt view starts from a clean list.
 */
package app.dialer.keypad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.connectivity.WhiteLabelUtils;
import app.dialer2.BaseDialerFragment;
import app.settings.OssUtil;
import com.garrebex.voip.android.com050plus.client.fragment.SkinButton;
import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SkinDialPadFragment extends BaseDialFragment {

    /**
     * Sub-labels for each key, indexed in the same order as KEY_IDS: row by row 1 to 9, then star,
     * 0 and pound; the entries for 1 and pound are empty.
     */
    private static final String[] KEY_LETTERS = {
            "",     "ABC",  "DEF",
            "GHI",  "JKL",  "MNO",
            "PQRS", "TUV",  "WXYZ",
            "+",    "+",    ""
    };

    /**
     * Button ids in keypad reading order; these positions fix the indexes used by KEY_LETTERS,
     * keyButtons and getKeyView.
     */
    private static final int[] KEY_IDS = {
            R.id.sp21_btn_num_1,  R.id.sp21_btn_num_2,  R.id.sp21_btn_num_3,
            R.id.sp21_btn_num_4,  R.id.sp21_btn_num_5,  R.id.sp21_btn_num_6,
            R.id.sp21_btn_num_7,  R.id.sp21_btn_num_8,  R.id.sp21_btn_num_9,
            R.id.sp21_btn_num_star, R.id.sp21_btn_num_0, R.id.sp21_btn_num_pound
    };

    private ImageView backgroundView;
    private TextView dialField;
    private TextView contactNameView;
    private ImageButton plusButton;
    private ImageView voipIcon;
    private ImageView deleteIcon;
    private TextView callLabel;
    private SkinButton telButton;
    private SkinButton callButton;
    private SkinButton deleteButton;
    /**
     * Filled in onViewCreated in KEY_IDS order, so keyButtons.get(i) is the button for KEY_IDS[i];
     * cleared in onDestroyView.
     */
    private List<SkinButton> keyButtons = new ArrayList(12);

    /**
     * Decodes without density scaling so the bitmap keeps the file's pixel size; BitmapFactory
     * yields null when the file is missing or unreadable, which then leaves the view with no
     * image.
     */
    private Bitmap loadBitmap(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    private void dimButton(ImageButton button) {
        // 128 of 255 draws the image at about half opacity.
        button.setImageAlpha(128);
    }

    private void loadBackground() {
        // Background type 1 picks the short image and any other value picks the long one; both
        // come from the app's private files directory.
        if (OssUtil.getSkinBackgroundType(getActivity()) != 1) {
            File file = new File(getActivity().getFilesDir(), "backgournd_long.jpg");
            backgroundView.setImageBitmap(loadBitmap(file));
        } else {
            File file2 = new File(getActivity().getFilesDir(), "background_short.jpg");
            backgroundView.setImageBitmap(loadBitmap(file2));
        }
    }

    private void clearBackground() {
        // Removes the gray color set in onViewCreated.
        backgroundView.setBackground(null);
    }

    private void setKeyHeight(int height) {
        // Finds each key again through the fragment's view rather than through keyButtons, so the
        // view must exist.
        for (int index = 0; index < KEY_IDS.length; index++) {
            SkinButton button = (SkinButton) getView().findViewById(KEY_IDS[index]);
            button.setHeight(height);
        }
    }

    /**
     * Reads the skin font color and opacity once and applies them to all twelve keys, the tel,
     * call and delete buttons, and the call label. The call button gets only opacity, and its
     * label gets the color. Icons are tinted by multiplying with the font color, so white areas
     * take that color and black stays black.
     */
    private void applySkinColors() {
        int fontColor = OssUtil.getSkinFontColor(getActivity());
        int opacity = OssUtil.getSkinOpacity(getActivity());

        for (SkinButton button : keyButtons) {
            button.setTextColor(fontColor);
            button.setAlpha(opacity);
        }

        telButton.setTextColor(fontColor);
        telButton.setAlpha(opacity);
        callButton.setAlpha(opacity);

        callLabel.setTextColor(fontColor);
        voipIcon.setColorFilter(fontColor, PorterDuff.Mode.MULTIPLY);

        deleteButton.setAlpha(opacity);
        deleteIcon.setColorFilter(fontColor, PorterDuff.Mode.MULTIPLY);

        // The background is reloaded on every repaint, so a changed background type or file is
        // picked up as well.
        loadBackground();
    }

    @Override
    protected TextView getNumberView() {
        return dialField;
    }

    @Override
    protected View getToggleView() {
        return getView().findViewById(R.id.sp21_linear_number);
    }

    @Override
    protected TextView getSecondaryTextView() {
        return contactNameView;
    }

    @Override
    protected View getKeyView(char key) {
        // Index into keyButtons, which follows the order of KEY_IDS
        int keyId;

        switch (key) {
            case '0':
                keyId = 10;
                break;
            case '1':
                keyId = 0;
                break;
            case '2':
                keyId = 1;
                break;
            case '3':
                keyId = 2;
                break;
            case '4':
                keyId = 3;
                break;
            case '5':
                keyId = 4;
                break;
            case '6':
                keyId = 5;
                break;
            case '7':
                keyId = 6;
                break;
            case '8':
                keyId = 7;
                break;
            case '9':
                keyId = 8;
                break;
            case '*':
                keyId = 9;
                break;
            case '#':
                keyId = 11;
                break;
            default:
                return null;
        }

        return keyButtons.get(keyId);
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
        // Same rules as the plain keypad, but only enabled state changes here; these buttons get
        // no text colors or content description.
        String number = (String) dialField.getTag();

        if (TextUtils.isEmpty(number)) {
            plusButton.setEnabled(false);
        } else {
            plusButton.setEnabled(true);
        }

        // Tel needs a pending call, a number and VoIP off.
        if (getDialerHelper().isCallPending(getActivity())) {
            if (TextUtils.isEmpty(number)) {
                telButton.setEnabled(false);
            } else if (isVoipEnabled()) {
                telButton.setEnabled(false);
            } else {
                telButton.setEnabled(true);
            }
        } else {
            telButton.setEnabled(false);
        }

        if (TextUtils.isEmpty(number)) {
            callButton.setEnabled(false);
        } else if (WhiteLabelUtils.isOssDisabled(getActivity()) || !getDialerHelper().isCallPermitted(getActivity())) {
            if (isCallEnabled() || getDialerHelper().isValidNumber(number)) {
                callButton.setEnabled(true);
            } else {
                callButton.setEnabled(false);
            }
        } else {
            callButton.setEnabled(true);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Raising the flag here makes the next onResume paint the newly built view.
        OssUtil.setSkinChanged(getActivity(), true);
        return inflater.inflate(R.layout.act_sp21_skin, container, false);
    }

    @Override
    public void onDestroyView() {
        // Drops the bitmap and background before the views go. keyButtons is emptied so the next
        // onViewCreated does not append a second set of twelve after the old ones, which
        // getKeyView's fixed indexes would still return.
        backgroundView.setImageDrawable(null);
        clearBackground();
        keyButtons.clear();

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared only after painting, so a flag raised while this screen is paused is
        // applied on the next resume.
        if (OssUtil.isSkinChanged(getActivity())) {
            applySkinColors();
            OssUtil.setSkinChanged(getActivity(), false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        // Defaults are stored as encrypted string resources, decrypted and parsed here; text that
        // does not parse as a number throws NumberFormatException.
        float numberFontSize = Float.valueOf(ImsSettingsUtils.decryptValue(getString(R.string.defval_skin_number_font_size))).floatValue();
        float alphabetFontSize = Float.valueOf(ImsSettingsUtils.decryptValue(getString(R.string.defval_skin_alphabet_font_size))).floatValue();
        int shadowColor = Integer.valueOf(ImsSettingsUtils.decryptValue(getString(R.string.defval_skin_shadow_color))).intValue();
        float shadowX = Float.valueOf(ImsSettingsUtils.decryptValue(getString(R.string.defval_skin_shadow_x))).floatValue();
        float shadowY = Float.valueOf(ImsSettingsUtils.decryptValue(getString(R.string.defval_skin_shadow_y))).floatValue();
        float shadowRadius = Float.valueOf(ImsSettingsUtils.decryptValue(getString(R.string.defval_skin_shadow_radius))).floatValue();

        backgroundView = (ImageView) view.findViewById(R.id.sp21_background);
        // Gray shows until applySkinColors loads the image; clearBackground removes it on
        // teardown.
        backgroundView.setBackgroundColor(Color.GRAY);

        dialField = (TextView) view.findViewById(R.id.sp21_dial_field);
        contactNameView = (TextView) view.findViewById(R.id.sp21_contactname);

        plusButton = (ImageButton) view.findViewById(R.id.sp21_btn_plus);
        // Both the icon and the button's background drawable are drawn at half opacity.
        dimButton(plusButton);
        plusButton.getBackground().setAlpha(128);

        telButton = (SkinButton) view.findViewById(R.id.sp21_btn_tel);
        telButton.setText(getString(R.string.sp21_tel));
        telButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        callButton = (SkinButton) view.findViewById(R.id.sp21_btn_call);
        callLabel = (TextView) view.findViewById(R.id.sp21_text_call);
        voipIcon = (ImageView) view.findViewById(R.id.sp21_icon_voip);
        deleteButton = (SkinButton) view.findViewById(R.id.sp21_btn_delete);
        deleteIcon = (ImageView) view.findViewById(R.id.sp21_icon_delete);

        // Tracks the tallest key so all twelve can be given one height.
        int maxHeight = 0;

        for (int index = 0; index < KEY_IDS.length; index++) {
            SkinButton button = (SkinButton) view.findViewById(KEY_IDS[index]);
            // DIAL_KEYS is read by the same index, so it must list keys in KEY_IDS order for the
            // labels to match the buttons.
            char[][] keypadMap = BaseDialerFragment.DIAL_KEYS;
            char key = keypadMap[index][0];

            button.setMainText(String.valueOf(key));
            // Whichever key's first character is '*' takes its sub text from a string resource
            // chosen through ImsTypeHolder; the others use KEY_LETTERS at the same index.
            if (keypadMap[index][0] == '*') {
                button.setSubText(getString(ImsTypeHolder.StringIds.getStarKeySubTextResId()));
            } else {
                button.setSubText(KEY_LETTERS[index]);
            }

            button.setTextSizes(TypedValue.COMPLEX_UNIT_DIP, numberFontSize, alphabetFontSize);
            button.setShadowLayer(shadowRadius, shadowX, shadowY, shadowColor);

            // All keys get the height of the tallest one
            if (button.getHeight() > maxHeight) {
                maxHeight = button.getHeight();
            }

            // Added in loop order, which getKeyView's index mapping relies on.
            keyButtons.add(button);
        }

        setKeyHeight(maxHeight);

        // Called last so the base sees the bound call button when it reads getVoipButtonView.
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    protected TextView getToggleLabel() {
        return callLabel;
    }

    @Override
    protected View getVoipButton() {
        // As in the plain keypad, the tel button serves as the base's VoIP button, while the call
        // button is the long-press target.
        return telButton;
    }

    @Override
    protected View getBackspaceView() {
        return deleteButton;
    }
}
