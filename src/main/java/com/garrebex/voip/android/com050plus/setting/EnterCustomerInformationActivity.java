/*
 * Collects a new subscriber's name, address, contact, login and card details on one form, then
 * hands them as a string map to VerifyCustomerInformationActivity. A zip-code button sends an
 * address search request, and the callback fills the address field or lets the user pick from
 * several results, keeping the matching address code. The next button validates the fields
 * locally, merges values stored in shared preferences, and starts the confirmation screen. Form
 * values are saved to preferences in onPause and restored once after creation in onResume. A
 * server error code left in preferences is shown against the matching field label on the next
 * resume.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garrebex.voip.android.sdk050voip.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.message.SearchAddrRequest;

import api.request.HttpRequestTask;
import api.request.OssHttpException;
import api.request.RequestCallback;

import api.response.AddressConvResponse;
import api.response.AbstractContractForm.InternationalCallOption;
import api.response.BasicOssHttpResponse.ChargeType;
import api.response.BasicOssHttpResponse.ErrorCode;
import api.response.BasicOssHttpResponse.ListMode;
import api.response.BasicOssHttpResponse.ResponseCode;
import api.response.BasicOssHttpResponse.ResultCode;
import api.response.BasicOssHttpResponse.Scope;

import app.screen.OssSettings.CommandCode;

import app.settings.ErrorDisplay;
import app.settings.ErrorDisplay.ErrorItem;
import app.settings.OssUtil;

import util.CommonDialogFragment;
import util.Logger;

/**
 * Screen for status code COM0207; it relies on BasicOssActivity helpers for shared preferences,
 * button linking, OSS sessions and alerts.
 */
public class EnterCustomerInformationActivity extends BasicOssActivity {

    private static final String LOG_TAG = "EnterCustomerInformationActivity";

    // input field
    private EditText familyNameKanjiEdit;

    private EditText givenNameKanjiEdit;

    private EditText familyNameKanaEdit;

    private EditText givenNameKanaEdit;

    private EditText zipCodeEdit;

    private EditText addressEdit;

    private EditText houseNoEdit;

    private EditText buildingNameEdit;

    private EditText telNoEdit;

    private EditText mailAddrEdit;

    private EditText mailAddrConfirmEdit;

    private EditText passwordEdit; // = 050plus password

    private EditText passwordConfirmEdit; // = 050plus password(confirmation)

    private EditText creditNameEdit; // = cardholder name

    private Button birthMonthButton; // card expiry (month)

    private Button expiryYearButton; // card expiry (year)

    private EditText secureCodeEdit;

    private EditText friendCodeEdit; // optional

    private EditText agentCodeEdit; // optional

    private EditText campaignCodeEdit; // optional

    private Button submitButton;

    private CheckBox internationalCallCheck;

    /**
     * Built once in the static block and shared by every instance. Each row holds an input id, its
     * label id, then message ids for the required, type and size checks; rows marked optional
     * carry 0 in the required column.
     */
    private static int[][] validationRules;

    // labels ==========

    // dropdown label
    private String[] monthLabels = new String[12];

    /**
     * The month and year arrays hold the dialog choices: "01" to "12", and ten years counting from
     * the current year. Their sizes must match the loops in onCreate.
     */
    private String[] yearLabels = new String[10];

    // HTTP related ==========
    private String addressCode = "";

    /**
     * Set in onCreate and read-and-cleared in onResume, so saved values are restored only once
     * after creation. Later resumes keep what the user has typed.
     */
    private boolean restoreFlag = false;

    /**
     * Copies the kanji name fields into the kana fields only when the locale is not Japanese. On a
     * Japanese locale the kana fields keep what the user typed.
     */
    private void copyKanjiToKana() {
        if(OssUtil.isJapaneseLocale()) {
            return;
        }
        familyNameKanaEdit.setText(familyNameKanjiEdit.getText());
        givenNameKanaEdit.setText(givenNameKanjiEdit.getText());
    }
    // input validation ==========

    private boolean validateInputs() {
        // Validation runs in two passes. The rule table is checked first, then the mail and
        // password confirmations. A failure in the first pass returns before the confirmation
        // checks run.
        ErrorDisplay errDisp = new ErrorDisplay(validationRules, this);
        errDisp.setErrorColor(Color.BLACK);
        // Resets the password and mail labels to black so that a mismatch marked red on an earlier
        // attempt does not linger.
        TextView txt = (TextView) findViewById(R.id.com0207_tview12);
        txt.setTextColor(Color.BLACK);
        txt = (TextView) findViewById(R.id.com0207_tview19);
        txt.setTextColor(Color.BLACK);

        // The returned list is reused below: mismatch errors are appended to it, so it must be
        // mutable.
        List<ErrorItem> result = errDisp.validate();
        if(result.size() != 0) {
            errDisp.showErrors(result, R.id.com0207_root, R.id.com0207_mtxt01);
            return false;
        }

        // mail address check
        final String mailAddress = mailAddrEdit.getText().toString();
        final String mailAddressConfirmation = mailAddrConfirmEdit.getText().toString();
        // A confirmation mismatch is reported against its own label: mail uses tview19 and
        // password uses tview12. Both mismatches can be shown together.
        if(!mailAddress.equals(mailAddressConfirmation)) {
            final String msg = getString(R.string.com0207_errmsg_mailaddr_diff);
            result.add(errDisp.new ErrorItem(R.id.com0207_tview19, msg));
        }

        // password check
        final String password = passwordEdit.getText().toString();
        final String passwordConfirmation = passwordConfirmEdit.getText().toString();
        if(!password.equals(passwordConfirmation)) {
            final String msg = getString(R.string.com0207_errmsg_pw_diff);
            result.add(errDisp.new ErrorItem(R.id.com0207_tview12, msg));
        }

        // Reached only when the rule table passed, so this list holds at most the two mismatch
        // items.
        if(result.size() != 0) {
            errDisp.showErrors(result, R.id.com0207_root, R.id.com0207_mtxt01);
            return false;
        }

        // Hides the shared message area and restores the label colours, clearing any error shown
        // on an earlier attempt.
        findViewById(R.id.com0207_mtxt01).setVisibility(View.GONE);
        txt = (TextView) findViewById(R.id.com0207_tview12);
        txt.setTextColor(Color.BLACK);
        txt = (TextView) findViewById(R.id.com0207_tview19);
        txt.setTextColor(Color.BLACK);
        return true;
    }

    static {
        // Fields etxt12 and etxt18, the password and mail confirmations, have no row here; they
        // are checked by equality in validateInputs. etxt06, the address, has only a required
        // check.
        validationRules = new int[][] {
                { R.id.com0207_etxt01, R.id.com0207_tview01, R.string.com_errmsg_required, R.string.com0207_etxt01_errmsg_type, R.string.com0207_etxt01_errmsg_size },
                { R.id.com0207_etxt02, R.id.com0207_tview02, R.string.com_errmsg_required, R.string.com0207_etxt02_errmsg_type, R.string.com0207_etxt02_errmsg_size },
                { R.id.com0207_etxt03, R.id.com0207_tview03, R.string.com_errmsg_required, R.string.com0207_etxt03_errmsg_type, R.string.com0207_etxt03_errmsg_size },
                { R.id.com0207_etxt04, R.id.com0207_tview04, R.string.com_errmsg_required, R.string.com0207_etxt04_errmsg_type, R.string.com0207_etxt04_errmsg_size },
                { R.id.com0207_etxt05, R.id.com0207_tview05, R.string.com_errmsg_required, R.string.com0207_etxt05_errmsg_type, R.string.com0207_etxt05_errmsg_size },
                { R.id.com0207_etxt06, R.id.com0207_tview06, R.string.com_errmsg_required, 0, 0 },
                { R.id.com0207_etxt07, R.id.com0207_tview07, 0, R.string.com0207_etxt07_errmsg_type, R.string.com0207_etxt07_errmsg_size }, // optional
                { R.id.com0207_etxt08, R.id.com0207_tview08, 0, R.string.com0207_etxt08_errmsg_type, R.string.com0207_etxt08_errmsg_size }, // optional
                { R.id.com0207_etxt09, R.id.com0207_tview09, R.string.com_errmsg_required, R.string.com0207_etxt09_errmsg_type, R.string.com0207_etxt09_errmsg_size },
                { R.id.com0207_etxt10, R.id.com0207_tview10, R.string.com_errmsg_required, R.string.com0207_etxt10_errmsg_type, R.string.com0207_etxt10_errmsg_size },
                { R.id.com0207_etxt11, R.id.com0207_tview11, R.string.com_errmsg_required, R.string.com0207_etxt11_errmsg_type, R.string.com0207_etxt11_errmsg_size },
                { R.id.com0207_etxt13, R.id.com0207_tview13, R.string.com_errmsg_required, R.string.com0207_etxt13_errmsg_type, R.string.com0207_etxt13_errmsg_size },
                { R.id.com0207_etxt14, R.id.com0207_tview14, R.string.com_errmsg_required, R.string.com0207_etxt14_errmsg_type, R.string.com0207_etxt14_errmsg_size },
                { R.id.com0207_etxt15, R.id.com0207_tview15, 0, R.string.com0207_etxt15_errmsg_type, R.string.com0207_etxt15_errmsg_size }, // optional
                { R.id.com0207_etxt16, R.id.com0207_tview16, 0, R.string.com0207_etxt16_errmsg_type, R.string.com0207_etxt16_errmsg_size }, // optional
                { R.id.com0207_etxt17, R.id.com0207_tview17, 0, R.string.com0207_etxt17_errmsg_type, R.string.com0207_etxt17_errmsg_size }, // optional
        };
    }

    /**
     * Maps an error code from the server to the label of the field it concerns and shows its
     * message in the shared message area. Codes not listed in the switch show nothing.
     */
    private void showErrorForCode(ErrorCode result) {
        ErrorDisplay errDisp = new ErrorDisplay(validationRules, this);
        TextView txt = (TextView) findViewById(R.id.com0207_tview18);
        // tview18 is reset here because the E0231–E0234 and E0342/E0343/E0903 cases may mark it;
        // it has no row in validationRules.
        txt.setTextColor(Color.BLACK);
        switch (result) {
            case E0041:
            case E0042:
            case E0043:
            case E0045:
                // Each case passes getString of the code's resource id, so every listed ErrorCode
                // must carry a valid string resource.
                errDisp.showError(errDisp.new ErrorItem(R.id.com0207_tview05, getString(result.getCode())), R.id.com0207_root, R.id.com0207_mtxt01);
                break;
            case E0081:
            case E0082:
                errDisp.showError(errDisp.new ErrorItem(R.id.com0207_tview01, getString(result.getCode())), R.id.com0207_root, R.id.com0207_mtxt01);
                break;

            case E0091:
            case E0092:
                errDisp.showError(errDisp.new ErrorItem(R.id.com0207_tview02, getString(result.getCode())), R.id.com0207_root, R.id.com0207_mtxt01);
                break;
            // Concerns two fields, so the item gets label id 0 and the family and given kanji
            // labels are turned red by hand.
            case E0093:
                errDisp.showError(errDisp.new ErrorItem(0, getString(result.getCode())), R.id.com0207_root, R.id.com0207_mtxt01);
                ((TextView) findViewById(R.id.com0207_tview01)).setTextColor(Color.RED);
                ((TextView) findViewById(R.id.com0207_tview02)).setTextColor(Color.RED);
                break;

            case E0101:
            case E0102:
                errDisp.showError(errDisp.new ErrorItem(R.id.com0207_tview03, getString(result.getCode())), R.id.com0207_root, R.id.com0207_mtxt01);
                break;
            case E0111:
            case E0112:
                errDisp.showError(errDisp.new ErrorItem(R.id.com0207_tview04, getString(result.getCode())), R.id.com0207_root, R.id.com0207_mtxt01);
                break;
            case E0113:
                errDisp.showError(errDisp.new ErrorItem(0, getString(result.getCode())), R.id.com0207_root, R.id.com0207_mtxt01);
                ((TextView) findViewById(R.id.com0207_tview03)).setTextColor(Color.RED);
                ((TextView) findViewById(R.id.com0207_tview04)).setTextColor(Color.RED);
                break;

            case E0124:
            case E0131:
                errDisp.showError(errDisp.new ErrorItem(R.id.com0207_tview06, getString(result.getCode())), R.id.com0207_root, R.id.com0207_mtxt01);
                break;
            case E0141:
            case E0142:
                errDisp.showError(errDisp.new ErrorItem(R.id.com0207_tview07, getString(result.getCode())), R.id.com0207_root, R.id.com0207_mtxt01);
                break;
            case E0151:
            case E0152:
                errDisp.showError(errDisp.new ErrorItem(R.id.com0207_tview08, getString(result.getCode())), R.id.com0207_root, R.id.com0207_mtxt01);
                break;

            case E0161:
            case E0162:
            case E0163:
            case E0164:
            case E0165:
                errDisp.showError(errDisp.new ErrorItem(R.id.com0207_tview09, getString(result.getCode())), R.id.com0207_root, R.id.com0207_mtxt01);
                break;
            case E0171:
            case E0172:
            case E0173:
            case E0175:
                errDisp.showError(errDisp.new ErrorItem(R.id.com0207_tview10, getString(result.getCode())), R.id.com0207_root, R.id.com0207_mtxt01);
                break;
            case E0181:
            case E0182:
            case E0183:
                errDisp.showError(errDisp.new ErrorItem(R.id.com0207_tview11, getString(result.getCode())), R.id.com0207_root, R.id.com0207_mtxt01);
                break;

            case E0211:
            case E0212:
            case E0213:
                errDisp.showError(errDisp.new ErrorItem(R.id.com0207_tview13, getString(result.getCode())), R.id.com0207_root, R.id.com0207_mtxt01);
                break;
            case E0221:
            case E0222:
            case E0223:
                errDisp.showError(errDisp.new ErrorItem(R.id.com0207_tview14, getString(result.getCode())), R.id.com0207_root, R.id.com0207_mtxt01);
                break;
            case E0231:
            case E0232:
            case E0233:
            case E0234:
                errDisp.showError(errDisp.new ErrorItem(R.id.com0207_tview18, getString(result.getCode())), R.id.com0207_root, R.id.com0207_mtxt01);
                break;

            case E0241:
            case E0242:
            case E0243:
                errDisp.showError(errDisp.new ErrorItem(R.id.com0207_tview16, getString(result.getCode())), R.id.com0207_root, R.id.com0207_mtxt01);
                break;
            case E0251:
            case E0252:
            case E0253:
                errDisp.showError(errDisp.new ErrorItem(R.id.com0207_tview15, getString(result.getCode())), R.id.com0207_root, R.id.com0207_mtxt01);
                break;
            // These codes concern the card name, security code and expiry labels together, so all
            // three are turned red.
            case E0342:
            case E0343:
            case E0903:
                errDisp.showError(errDisp.new ErrorItem(0, getString(result.getCode())), R.id.com0207_root, R.id.com0207_mtxt01);
                ((TextView) findViewById(R.id.com0207_tview13)).setTextColor(Color.RED);
                ((TextView) findViewById(R.id.com0207_tview14)).setTextColor(Color.RED);
                ((TextView) findViewById(R.id.com0207_tview18)).setTextColor(Color.RED);
                break;
            case E0491:
                errDisp.showError(errDisp.new ErrorItem(R.id.com0207_tview17, getString(result.getCode())), R.id.com0207_root, R.id.com0207_mtxt01);
                break;

            // Any other code leaves the form as it was, apart from tview18 being reset to black
            // above.
            default:
                break;
        }
        return;
    }

    // HTTP request ==========

    private class AddressConvCallback implements RequestCallback {

        /**
         * Transport-level failure of the address search; logs it and leaves the reporting to the
         * OSS API's shared error handler.
         */
        @Override
        public void onFailure(OssHttpException ex) {
            Logger.error(LOG_TAG, "Failed to send AddressConvRequester. ", ex);
            // A new API object is created per failure, and no form state is touched.
            createOssApi().handleRequestError(ex);
        }

        /**
         * Handles the address search reply: it checks the response status, then checks that the
         * three counts agree, then fills the address or opens a picker.
         */
        @Override
        public void onSuccess(Map<String, Object> result) {
            Logger.info(LOG_TAG, "Received AddressConvRequester response.");
            AddressConvResponse resp = new AddressConvResponse((HashMap) result);
            // Anything but NO_ERR ends handling in the block below, without touching the address
            // field.
            final ResultCode resultCode = validateOssResponse(resp);
            if (resultCode != ResultCode.NO_ERR) {
                // Of the response codes, only E4000 gets an alert here, one that leads to screen
                // COM0201. Other exceptional response codes are dropped silently.
                if (resultCode == ResultCode.EXCEPTIONAL_RESP_CD) {
                    if (resp.getResponseCode() == ResponseCode.E4000) {
                        showAlertByResIdWithScreen(resp.getResponseCode().getCode(), CommandCode.COM0201);
                    }
                } else if (resultCode == ResultCode.EXCEPTIONAL_ERR_CD) {
                    // Only zip-related error codes E0041–E0043 are shown, against the zip label
                    // tview05. Other error codes are ignored.
                    ErrorCode code = resp.getErrorCode();
                    switch (code) {
                        case E0041:
                        case E0042:
                        case E0043:
                            ErrorDisplay errDisp = new ErrorDisplay(validationRules, EnterCustomerInformationActivity.this);
                            errDisp.showError(errDisp.new ErrorItem(R.id.com0207_tview05, getString(code.getCode())), R.id.com0207_root, R.id.com0207_mtxt01);
                            break;

                        default:
                            break;
                    }
                }
                // Every error path returns here, so addressCode and the address field keep their
                // previous values.
                return;
            }

            // ok
            Integer count = resp.getNumOfAddrCount();
            // A missing count is treated as a malformed reply and shows the bad-response alert for
            // screen COM0601.
            if (count == null) {
                Logger.warn(LOG_TAG, "Invalid data. NumOfAddrCount is nothing.");
                showAlertByResIdWithScreen(R.string.oss_app_err_bad_response_9710, CommandCode.COM0601);
                return;
            }
            // Zero matches is a valid reply and shows a "no code" message instead of the
            // bad-response alert.
            if (count.intValue() == 0) {
                // no data
                Logger.warn(LOG_TAG, "NumOfAddrCount is zero.");
                showAlertByResId(R.string.oss_err_code_msg_e0044_no_code);
                return;
            }

            // The count, the number of addresses and the number of codes must all match before
            // indexing. For example, count 3 with only 2 codes is rejected here, so the loop below
            // cannot index past the reply.
            if (!(count.intValue() == resp.getNumOfAddr() &&
                    count.intValue() == resp.getNumOfAddrCode())) {
                Logger.warn(LOG_TAG, "Invalid data. NumOfAddrCount=[" + count + "], NumOfAddr=[" + resp.getNumOfAddr() + "], NumOfAddrCode=[" + resp.getNumOfAddrCode() + "]");
                showAlertByResIdWithScreen(R.string.oss_app_err_bad_response_9710, CommandCode.COM0601);
                return;
            }

            // copy in array
            String[] addresses = new String[count.intValue()];
            String[] codes = new String[count.intValue()];
            final int addrCount = count.intValue();
            // addresses[i] and codes[i] stay paired by index, which is what lets the picker map
            // the chosen row back to its code.
            for (int i = 0; i < addrCount; i++) {
                addresses[i] = resp.getAddress(i);
                codes[i] = resp.getAddressCode(i);
            }

            // fill in address field and address code field if there is one.
            if (count.intValue() == 1) {
                // A single match is applied directly, with no dialog.
                EditText edit = (EditText) findViewById(R.id.com0207_etxt06);
                edit.setText(addresses[0]);
                addressCode = codes[0].toString();
                return;
            }

            // display alert dialog if there are more than one.
            AlertDialog.Builder dialog = new AlertDialog.Builder(EnterCustomerInformationActivity.this);
            // Two or more matches open a list dialog. The row index the user picks selects both
            // the address and its code through AddressPickerListener.
            dialog.setTitle(R.string.com0207_txt30);
            final AddressPickerListener listener = new AddressPickerListener(addresses, codes);
            dialog.setItems(addresses, listener);
            dialog.show();

        }
    }

    /**
     * Holds the parallel address and code arrays from one search. A choice writes the address into
     * etxt06 and stores its code for the adCd parameter.
     */
    private class AddressPickerListener implements DialogInterface.OnClickListener {
        private CharSequence[] addresses;
        private CharSequence[] addressCodes;

        AddressPickerListener(CharSequence[] addresses, CharSequence[] addressCodes) {
            this.addresses = addresses;
            this.addressCodes = addressCodes;
        }

        /**
         * which is the row index in the dialog, and it indexes both arrays because they were built
         * in the same order.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            EditText edit = (EditText) findViewById(R.id.com0207_etxt06);
            edit.setText(addresses[which]);
            addressCode = addressCodes[which].toString();
        }
    }

    /**
     * Listener for the next button (btn04). It prepares the form, validates it, builds the request
     * map and opens the confirmation screen.
     */
    private class SubmitClickListener implements OnClickListener {

        @Override
        public void onClick(final View v) {

            // copy Kanji input into Kana if applicable
            copyKanjiToKana();

            // validation check
            if (!validateInputs()) {
                // On validation failure the linked buttons are re-enabled through the pressed
                // OssButton, and the search button is set again from the zip length so it is not
                // wrongly enabled.
                OssButton btn = (OssButton) v;
                btn.enableRelatedButtons();
                updateSubmitEnabled();
                return;
            }

            // adjust input
            HashMap<String, String> param = new HashMap<String, String>();
            // from preference information
            addServicePreferences(param);

            // Keys are the parameter names the confirmation screen receives; values are the raw
            // field texts, taken after copyKanjiToKana may have filled the kana fields.
            param.put("kanjSei", familyNameKanjiEdit.getText().toString());
            param.put("kanjMei", givenNameKanjiEdit.getText().toString());
            param.put("kanaSei", familyNameKanaEdit.getText().toString());
            param.put("kanaMei", givenNameKanaEdit.getText().toString());
            param.put("postNm", zipCodeEdit.getText().toString());
            // addressCode comes from the last address search, a picker choice or the restored
            // preference. It is "" if none of these has set it.
            param.put("adCd", addressCode);
            param.put("address", addressEdit.getText().toString());
            param.put("banchi", houseNoEdit.getText().toString());
            param.put("tatenm", buildingNameEdit.getText().toString()); // building name
            param.put("contactNm", telNoEdit.getText().toString());
            param.put("mailAd", mailAddrEdit.getText().toString());
            param.put("pw050", passwordEdit.getText().toString());
            // Both values are fixed constants sent unchanged with every submission.
            param.put("reqNoticeMail", "2");
            param.put("payMeans", "03");
            param.put("creditNm", creditNameEdit.getText().toString());
            // Joins the first four characters of the year button with the first two of the month
            // button. For example, a year label's four digits plus "07" from the month button
            // yields those four digits followed by 07. This relies on each button's text starting
            // with its label.
            param.put("creditEx", "" + expiryYearButton.getText().subSequence(0, 4) + birthMonthButton.getText().subSequence(0, 2));
            param.put("secuCd", secureCodeEdit.getText().toString());

            String code;
            code = friendCodeEdit.getText().toString();
            // Optional codes are added only when non-empty, so an empty code leaves its key out of
            // the map entirely.
            if (code != null && code.length() != 0) {
                param.put("frdCd", code);
            }

            code = agentCodeEdit.getText().toString();
            if (code != null && code.length() != 0) {
                param.put("agentCd", code);
            }

            code = campaignCodeEdit.getText().toString();
            if (code != null && code.length() != 0) {
                param.put("campCd", code);
            }

            //enabled international call
            if (internationalCallCheck.isChecked()) {
                // A checked box sends disableInternationalCall as "true", and an unchecked box
                // sends "false"; the key is always present.
                param.put("disableInternationalCall", "true");
            } else {
                param.put("disableInternationalCall", "false");
            }

            // The whole map goes as the "param" extra, together with param_trigger 1. The form's
            // own saved state stays with this screen.
            Intent intent = new Intent(EnterCustomerInformationActivity.this, VerifyCustomerInformationActivity.class);
            intent.putExtra("param", param);
            intent.putExtra("param_trigger", 1);
            startActivity(intent);

        }

    }

    // miscellaneous methods ==========

    private void addServicePreferences(HashMap<String, String> params) {
        // Copies service settings from "oss_preference" into the request map, using the given
        // defaults when a key is absent. It also copies the saved 050 number from
        // "oss_preference_0207".
        String tmp;

        // The casts are no-ops on the String that getSharedString returns, as the unchecked calls
        // elsewhere in this screen show.
        tmp = (String) getSharedString("oss_preference", "customer_type", Scope.INDIVISUAL.getCode());
        params.put("userDv", tmp);

        tmp = (String) getSharedString("oss_preference", "plan_cd", ChargeType.CHARGED.getCode());
        params.put("chargPlan", tmp);

        tmp = (String) getSharedString("oss_preference", "num_of_optional_service", "0");
        params.put("optServNm", tmp);

        // The stored count drives how many numbered codes are read. For example, "2" adds
        // optServCd1 and optServCd2 from optional_service_cd1 and optional_service_cd2. A
        // non-numeric value makes Integer.parseInt throw.
        int count = Integer.parseInt(tmp);
        for (int i = 1; i <= count; i++) {
            String key = "optional_service_cd" + i;
            tmp = (String) getSharedString("oss_preference", key, "");
            params.put("optServCd" + i, tmp);
        }

        // The defaults come from the code values of the library's enums, so an absent preference
        // still yields a defined parameter.
        tmp = (String) getSharedString("oss_preference", "tel_no_pattern", ListMode.NONE.getCode());
        params.put("selectNmKd", tmp);

        // Read from the per-screen preference file rather than "oss_preference". A missing value
        // is sent as "".
        tmp = (String) getSharedString("oss_preference_0207", "telno_050", "");
        params.put("no050", tmp);
    }

    /**
     * The address search sends only the zip code. updateSubmitEnabled allows the search only when
     * it is 7 characters long.
     */
    private HashMap<String, String> buildZipCodeParams() {
        HashMap<String, String> params = new HashMap<String, String>(1);

        params.put("postNm", zipCodeEdit.getText().toString());

        return params;
    }

    /**
     * The four action buttons (search, month, year, next). The same list is linked in onCreate,
     * handed to each search task, and re-enabled after pauses and dialogs.
     */
    private List<View> getActionButtons() {
        List<View> buttons = new ArrayList<View>(5);
        buttons.add(findViewById(R.id.com0207_btn01));
        buttons.add(findViewById(R.id.com0207_btn02));
        buttons.add(findViewById(R.id.com0207_btn03));
        buttons.add(findViewById(R.id.com0207_btn04));
        return buttons;
    }

    /**
     * Read-and-clear: it returns true at most once per setRestoreFlag(true).
     */
    private boolean consumeRestoreFlag() {
        boolean result = restoreFlag;
        restoreFlag = false;
        return result;
    }

    /**
     * Keys must match saveFormToPrefs exactly, including their spelling. Password, card name,
     * security code and expiry are neither saved nor restored.
     */
    private void restoreFormFromPrefs() {
        String strVal;

        strVal = getSharedString("oss_preference_0207", "amily_name_kanji", "");
        familyNameKanjiEdit.setText(strVal);

        strVal = getSharedString("oss_preference_0207", "last_name_kanji", "");
        givenNameKanjiEdit.setText(strVal);

        strVal = getSharedString("oss_preference_0207", "family_name_kana", "");
        familyNameKanaEdit.setText(strVal);

        strVal = getSharedString("oss_preference_0207", "last_name_kana", "");
        givenNameKanaEdit.setText(strVal);

        // The zip is restored before the address on purpose: setting the zip fires the text
        // watcher, which clears the address when the length is not 7. Restoring the address
        // afterwards keeps the saved value.
        strVal = getSharedString("oss_preference_0207", "zip_code", "");
        zipCodeEdit.setText(strVal);

        strVal = getSharedString("oss_preference_0207", "address", "");
        addressEdit.setText(strVal);

        strVal = getSharedString("oss_preference_0207", "address_code", "");
        addressCode = strVal;

        strVal = getSharedString("oss_preference_0207", "house_no", "");
        houseNoEdit.setText(strVal);

        strVal = getSharedString("oss_preference_0207", "building_name", "");
        buildingNameEdit.setText(strVal);

        strVal = getSharedString("oss_preference_0207", "tel_no", "");
        telNoEdit.setText(strVal);

        strVal = getSharedString("oss_preference_0207", "mail_addr", "");
        mailAddrEdit.setText(strVal);

        strVal = getSharedString("oss_preference_0207", "mail_addr2", "");
        mailAddrConfirmEdit.setText(strVal);

        strVal = getSharedString("oss_preference_0207", "frined_introduce_code", "");
        friendCodeEdit.setText(strVal);

        strVal = getSharedString("oss_preference_0207", "agent_code", "");
        agentCodeEdit.setText(strVal);

        strVal = getSharedString("oss_preference_0207", "campaign_code", "");
        campaignCodeEdit.setText(strVal);

        boolean enabledInternationalCall = false;
        enabledInternationalCall = getSharedBoolean("oss_preference_0207", "enabled_international_call",enabledInternationalCall);
        internationalCallCheck.setChecked(enabledInternationalCall);
    }

    /**
     * Writes the form to "oss_preference_0207" under the keys restoreFormFromPrefs reads. It is
     * called from onPause, so leaving the screen keeps the entries.
     */
    private void saveFormToPrefs() {
        String strVal;

        strVal = familyNameKanjiEdit.getText().toString();
        putSharedString("oss_preference_0207", "amily_name_kanji", strVal);

        strVal = givenNameKanjiEdit.getText().toString();
        putSharedString("oss_preference_0207", "last_name_kanji", strVal);

        strVal = familyNameKanaEdit.getText().toString();
        putSharedString("oss_preference_0207", "family_name_kana", strVal);

        strVal = givenNameKanaEdit.getText().toString();
        putSharedString("oss_preference_0207", "last_name_kana", strVal);

        strVal = zipCodeEdit.getText().toString();
        putSharedString("oss_preference_0207", "zip_code", strVal);

        strVal = addressEdit.getText().toString();
        putSharedString("oss_preference_0207", "address", strVal);

        strVal = addressCode;
        putSharedString("oss_preference_0207", "address_code", strVal);

        strVal = houseNoEdit.getText().toString();
        putSharedString("oss_preference_0207", "house_no", strVal);

        strVal = buildingNameEdit.getText().toString();
        putSharedString("oss_preference_0207", "building_name", strVal);

        strVal = telNoEdit.getText().toString();
        putSharedString("oss_preference_0207", "tel_no", strVal);

        strVal = mailAddrEdit.getText().toString();
        putSharedString("oss_preference_0207", "mail_addr", strVal);

        strVal = mailAddrConfirmEdit.getText().toString();
        putSharedString("oss_preference_0207", "mail_addr2", strVal);

        strVal = friendCodeEdit.getText().toString();
        putSharedString("oss_preference_0207", "frined_introduce_code", strVal);

        strVal = agentCodeEdit.getText().toString();
        putSharedString("oss_preference_0207", "agent_code", strVal);

        strVal = campaignCodeEdit.getText().toString();
        putSharedString("oss_preference_0207", "campaign_code", strVal);

        // The checkbox state is stored as a boolean, so restore must use getSharedBoolean with the
        // same key.
        boolean enabledInternationalCall = internationalCallCheck.isChecked();
        putSharedBoolean("oss_preference_0207","enabled_international_call",enabledInternationalCall);
    }

    /**
     * Called from the zip text watcher, after a failed submit, from onPause and after each picker
     * dialog closes. The zip-length rule therefore still holds after buttons are re-enabled.
     */
    private void updateSubmitEnabled() {
        // the address search button is enabled only when the zip code has 7 digits; otherwise the address is cleared.

        if (zipCodeEdit.getText().length() == 7) {
            // Here submitButton is btn01, the address search button, not the next button.
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
            addressEdit.setText("");
        }
    }

    /**
     * Only onCreate sets the flag, so a restore is scheduled for each new instance.
     */
    private void setRestoreFlag(boolean flag) {
        restoreFlag = flag;
    }

    // OSS standard implementations ==========


    @Override
    protected CommandCode getStatusListener() {
        // Identifies this screen as COM0207 to the base activity.
        return CommandCode.COM0207;
    }

    // Life cycle methods of activity ==========

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen. It wires the search, month, year, checkbox and next buttons, binds
        // the input fields, and decides which optional sections are shown. Saved values are
        // restored later in onResume.
        Logger.debug("EnterCustomerInformationActivity", "onCreate");
        super.onCreate(savedInstanceState);

        // hide soft keyboard by default
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The layout must be set before any findViewById below; every lookup depends on it.
        setContentView(R.layout.com0207);
        allowBackKey();
        // Schedules a one-time restore of saved values for the first onResume.
        setRestoreFlag(true);

        // Links the four action buttons through the base class; the same list is passed to each
        // search task below.
        List<View> buttons = getActionButtons();
        linkRelatedButtons(buttons);

        // Starts disabled; it is enabled only once the zip field reaches 7 characters.
        submitButton = (Button) findViewById(R.id.com0207_btn01);
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each press creates a new HttpRequestTask, stored as the current OSS session,
                // with AddressConvCallback handling the reply and the action buttons handed to the
                // task.
                HashMap<String, String> params = buildZipCodeParams();
                setOssSession(new HttpRequestTask(EnterCustomerInformationActivity.this,
                        new AddressConvCallback(), getActionButtons()));
                getOssSession().start(new SearchAddrRequest(EnterCustomerInformationActivity.this, createHttpClient(), "compatibility", params));
            }
        });

        // set up button
        Button button = (Button) findViewById(R.id.com0207_btn02);
        birthMonthButton = button;
        String format = "%02d";
        // i is incremented before use, so it runs 1 to 12 while writing indices 0 to 11. For
        // example, the first pass stores "01" at monthLabels[0].
        for (int i = 0; i < 12;) {
            ++i;
            monthLabels[i - 1] = String.format(format, i);
        }
        Calendar date = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so +1 gives 1–12 for the default label. In March it gives
        // 3, shown as "03".
        int defaultMonth = date.get(Calendar.MONTH) + 1;
        button.setText(String.format(format, defaultMonth) + getString(R.string.com0207_btn02));
        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                CommonDialogFragment.showFromActivity(EnterCustomerInformationActivity.this, 10, null);
            }
        });

        // set up button
        button = (Button) findViewById(R.id.com0207_btn03);
        expiryYearButton = button;
        Calendar newCalendar = Calendar.getInstance();
        // Year choices span the current year and the nine after it. The first, the current year,
        // is the default.
        int baseYear = newCalendar.get(Calendar.YEAR);
        for (int i = 0; i < 10; i++) {
            yearLabels[i] = String.valueOf(baseYear + i);
        }
        // The button text is the label plus a suffix string. The submit code depends on the first
        // four characters being the year.
        button.setText(yearLabels[0] + getString(R.string.com0207_btn03));
        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                CommonDialogFragment.showFromActivity(EnterCustomerInformationActivity.this, 11, null);
            }
        });

        // to turn check box on/off when whole button is clicked.
        Button btn = (Button) findViewById(R.id.com0207_btn05);
        // Makes the whole row toggle the international-call checkbox.
        btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox chkBox = (CheckBox) findViewById(R.id.com0207_checkbox01);
                chkBox.toggle();
            }
        });

        // next button
        button = (Button) findViewById(R.id.com0207_btn04);
        // The next button carries the validation and submission flow.
        button.setOnClickListener(new SubmitClickListener());

        //input field
        familyNameKanjiEdit = (EditText) findViewById(R.id.com0207_etxt01);
        givenNameKanjiEdit = (EditText) findViewById(R.id.com0207_etxt02);
        familyNameKanaEdit = (EditText) findViewById(R.id.com0207_etxt03);
        givenNameKanaEdit = (EditText) findViewById(R.id.com0207_etxt04);
        zipCodeEdit = (EditText) findViewById(R.id.com0207_etxt05);
        // The watcher field is already set here, because instance field initializers run before
        // onCreate.
        zipCodeEdit.addTextChangedListener(addressTextWatcher);
        addressEdit = (EditText) findViewById(R.id.com0207_etxt06);
        houseNoEdit = (EditText) findViewById(R.id.com0207_etxt07);
        buildingNameEdit = (EditText) findViewById(R.id.com0207_etxt08);
        telNoEdit = (EditText) findViewById(R.id.com0207_etxt09);

        //initial tel_no
        String initialNumberStr = getClientInfo();
        // Pre-fills the telephone field from client info when that value is non-empty.
        if (initialNumberStr != null && initialNumberStr.length() != 0) {
            telNoEdit.setText(initialNumberStr);
        }
        mailAddrEdit = (EditText) findViewById(R.id.com0207_etxt10);
        mailAddrConfirmEdit = (EditText) findViewById(R.id.com0207_etxt18);
        passwordEdit = (EditText) findViewById(R.id.com0207_etxt11);
        passwordConfirmEdit = (EditText) findViewById(R.id.com0207_etxt12);
        creditNameEdit = (EditText) findViewById(R.id.com0207_etxt13);
        secureCodeEdit = (EditText) findViewById(R.id.com0207_etxt14);
        friendCodeEdit = (EditText) findViewById(R.id.com0207_etxt15);
        // The friend-code section is shown only when this setting check passes; otherwise it keeps
        // the layout's visibility.
        if(OssUtil.isSettingI0Enabled(this)) {
            findViewById(R.id.com0207_friend).setVisibility(View.VISIBLE);
        }
        agentCodeEdit = (EditText) findViewById(R.id.com0207_etxt16);
        campaignCodeEdit = (EditText) findViewById(R.id.com0207_etxt17);
        internationalCallCheck = (CheckBox) findViewById(R.id.com0207_checkbox01);

        // The international-call row is shown if any stored optional service code equals the
        // disable-international-call option code.
        int num = Integer.parseInt(getSharedString("oss_preference", "num_of_optional_service", "0"));
        if(num > 0) {
            for (int i = 0 ; i < num  ; i++){
                // Missing codes default to "-1", which is compared with the option's code; a
                // non-numeric stored value makes parseInt throw.
                int ch = Integer.parseInt(getSharedString("oss_preference", "optional_service_cd" + (i+1), "-1"));
                if(ch == InternationalCallOption.DISABLE_INTERNATIONAL_CALL.getCode()){
                    findViewById(R.id.com0207_internationalcall).setVisibility(View.VISIBLE);
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Logs and delegates to the base class, as do onRestart, onStart and onStop.
        Logger.debug("EnterCustomerInformationActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saves the form first, then re-enables the action buttons and applies the zip rule.
        // updateSubmitEnabled may clear the address field, so saving must come first to keep the
        // typed address.
        Logger.debug("EnterCustomerInformationActivity", "onPause");
        super.onPause();

        //input data
        saveFormToPrefs();

        enableButtonsDelayed(getActionButtons());
        updateSubmitEnabled();

    }

    @Override
    protected void onRestart() {
        Logger.debug("EnterCustomerInformationActivity", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // A pending server error takes priority over restoring saved values.
        Logger.debug("EnterCustomerInformationActivity", "onResume");
        super.onResume();
        // The error code is handed over through preferences under "pre_reg_input_error_code", and
        // removed before display so it is shown only once.
        String succErr = getSharedString("oss_preference", "pre_reg_input_error_code", "");
        if (succErr != null && succErr.length() != 0) {
            removeSharedPreference("oss_preference", "pre_reg_input_error_code");
            // The stored text must be an ErrorCode constant name, or valueOf throws
            // IllegalArgumentException.
            ErrorCode result = ErrorCode.valueOf(succErr);
            showErrorForCode(result);
            return;
        }
        // On the error path this is skipped and the flag stays set, so the saved values are
        // restored on a later resume instead.
        if (consumeRestoreFlag()) {
            restoreFormFromPrefs();
        }
    }

    @Override
    protected void onStart() {
        Logger.debug("EnterCustomerInformationActivity", "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.debug("EnterCustomerInformationActivity", "onStop");
        super.onStop();
    }

    /**
     * Builds the month (id 10) and year (id 11) picker dialogs requested by the buttons in
     * onCreate. Other ids go to the base class.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args, final CommonDialogFragment me) {
        Dialog dialog;
        switch (id) {
            case 10:
                // The dismiss listener re-enables the action buttons and reapplies the zip rule
                // whether or not a value was picked.
                me.setOnDismissListener(new OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // re-enable buttons
                        enableButtonsDelayed(getActionButtons());
                        updateSubmitEnabled();
                    }
                });
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.com0207_txt34))
                        .setItems(monthLabels, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sets the button text to label plus suffix, keeping the prefix
                                // format that the expiry value in the submit code slices.
                                birthMonthButton.setText(monthLabels[which] + getString(R.string.com0207_btn02));
                            }
                        }).create();
                break;

            case 11:
                me.setOnDismissListener(new OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // re-enable buttons
                        enableButtonsDelayed(getActionButtons());
                        updateSubmitEnabled();
                    }
                });
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.com0207_txt35))
                        .setItems(yearLabels, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                expiryYearButton.setText(yearLabels[which] + getString(R.string.com0207_btn03));
                            }
                        }).create();
                break;

            default:
                // Unknown ids are left to the base class, which the shown code does not limit.
                dialog = super.onCreateDialog(id, args, me);
        }
        return dialog;
    }

    /**
     * Only onTextChanged acts, and it reapplies the zip-length rule on every edit of the zip
     * field.
     */
    private final TextWatcher addressTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This also fires when restoreFormFromPrefs sets the zip text.
            updateSubmitEnabled();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nop
        }

        @Override
        public void afterTextChanged(Editable s) {
            // nop
        }

    };
}
