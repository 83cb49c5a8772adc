/*
 * Runs a settings screen where a user edits a VoIP account's phone number, SIP id, password and
 * additional code, which are persisted only when the save button is pressed. When launched with a
 * setup URI, a worker thread decodes and decrypts the account= query and validates its six fields.
 * It reports one outcome id through setFinish, which shows the matching dialog on the UI thread or
 * defers it until onResume. The key phrase and apply dialogs then copy the parsed values into the
 * preferences and open MainActivity. Through isNotBusy, the fields isBusy, startingFromUri and
 * adminIntent decide whether preference callbacks only refresh summaries or persist values.
 */
package com.altaria.android.ims.call.admin;

import app.connectivity.WhiteLabelUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceManager;

import app.connectivity.AddCodeManager;

import com.garrebex.voip.android.client.push.call.PushCallHelper;
import com.garrebex.voip.android.com050plus.client.MainActivity;
import com.garrebex.voip.android.com050plus.client.MainActivityFromUri;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.client.TextCheckBox;
import com.altaria.android.ims.call.ImsTypeHolder.CallControlIds;
import com.altaria.android.ims.call.ImsTypeHolder.CallLayouts;
import com.altaria.android.ims.call.ImsTypeHolder.MenuIds;
import com.altaria.android.ims.call.ImsTypeHolder.StringIds;
import com.altaria.android.ims.call.util.SipPasswordPreference;
import com.altaria.android.util.SecureEditTextPreference;

import app.voip.settings.VoipConfig;
import app.voip.settings.DefaultKeys;

import sip.uri.SipUri;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import common.AsciiInputFilter;
import app.agc.PhoneNumberFormat;
import app.agc.SettingsUtil;
import app.agc.SipPasswordPreferenceDialog;

import util.SecureSettingsUtils;
import util.CommonDialogFragment;
import util.Logger;

import setting.LogSettingHandler;

import intents.CallIntents;

/**
 * Builds on Com9902Activity by overriding its sync hooks, so ordinary edits only refresh summaries
 * and the save button, while storage is written in onClick or while isNotBusy is false.
 */
public class Com9902CActivity extends Com9902Activity implements View.OnClickListener {
    /**
     * additionalCode, keyPhrase, sipId, sipPassword and telno are assigned by the URI-parsing
     * worker thread and read later on the UI thread by the key phrase and apply dialogs.
     */
    private String additionalCode;
    /**
     * Read from the launching intent in onViewInflated; when true the save button gets no listener
     * and isNotBusy stays false for the activity's life.
     */
    private boolean adminIntent;
    /**
     * Id of the last dialog built by createDialog, or -1; saved in onSaveInstanceState so onCreate
     * can tell which initset dialog was up. Dismissing a dialog does not reset it.
     */
    private int currentDialogId;
    private String keyPhrase;
    private BroadcastReceiver phoneStateReceiver;
    private Button positiveButton;
    private String sipId;
    private String sipPassword;
    /**
     * True from onCreate until the URI flow ends with an error outcome or in applyInitsetValues;
     * while true, isNotBusy is false.
     */
    private boolean startingFromUri;
    private String telno;
    /**
     * Set during view inflation and preference resets so syncPreference takes its persisting
     * branches; syncAllPreferences clears it.
     */
    private boolean isBusy;
    private boolean isResumed;
    /**
     * Holds one dialog id requested while paused, or -1 for none; a later request overwrites an
     * earlier one.
     */
    private int pendingDialogId;
    /**
     * Attached to the additional-code preference by updateAdditionalCode so invalid codes are
     * vetoed before they are stored.
     */
    protected final PreferenceChangeListener preferenceChangeListener;


    /**
     * Asks for the key phrase carried in the setup URI and compares it with what the user types; a
     * match opens the apply dialog (id 11), anything else goes through setFinish(14).
     */
    private class InitsetKeyPhraseDialog extends AlertDialog{
        private final String logTag;
        private EditText keyPhraseInput;
        private InputMethodManager imm;

        InitsetKeyPhraseDialog(Context context) {
            super(context);
            logTag = "Com9902Activity#InitsetKeyPhraseDialog";
            imm = (InputMethodManager) Com9902CActivity.this.getSystemService(INPUT_METHOD_SERVICE);
            View view = View.inflate(context, CallLayouts.keyPhraseDialog(), null);
            setView(view);
            setIcon(0);
            setTitle(StringIds.initsetTitle());
            ((TextView) view.findViewById(CallControlIds.keyPhraseMessageView())).setText(
                    Com9902CActivity.this.getString(StringIds.keyPhrasePrompt(), PhoneNumberFormat.normalizeNumber(telno, null)));
            keyPhraseInput = (EditText) view.findViewById(CallControlIds.keyPhraseInput());
            // Limits typed characters with AsciiInputFilter; the OK handler still enforces the 4
            // to 16 letters-or-digits rule.
            keyPhraseInput.setFilters(new InputFilter[]{new AsciiInputFilter()});
            ((TextCheckBox) view.findViewById(CallControlIds.keyPhraseCheckbox()))
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
                            // The listener is only attached to the key phrase checkbox, so
                            // otherView is false here and the input type toggle runs.
                            boolean otherView = checkbox.getId() != CallControlIds.keyPhraseCheckbox();
                            Logger.info("Com9902Activity#InitsetKeyPhraseDialog", "onCheckedChanged: keyphrase_checkbox=[" + otherView + "], isChecked=[" + isChecked + "]");
                            if (!otherView) {
                                // The cursor position is saved so it can be put back after the
                                // input type changes.
                                int selectPos = keyPhraseInput.getSelectionEnd();
                                // Show the key phrase in clear text while the box is checked
                                int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                                if (isChecked) {
                                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                                }
                                keyPhraseInput.setInputType(inputType);
                                keyPhraseInput.setSelection(selectPos);

                            }
                        }
                    });
            // The keyboard is hidden before the next dialog appears. A typed phrase passes only if
            // it is 4 to 16 letters or digits and equals keyPhrase exactly, case included; e.g.
            // keyPhrase abcd and input ABCD leads to id 14.
            setButton(-1, context.getString(StringIds.okLabel()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    imm.hideSoftInputFromWindow(keyPhraseInput.getWindowToken(), 0);
                    String inputStr = "";
                    if (keyPhraseInput.getText() != null) {
                        inputStr = keyPhraseInput.getText().toString();
                    }
                    if (!inputStr.matches("^[a-zA-Z0-9]{4,16}$") || !inputStr.equals(keyPhrase)) {
                        Logger.debug("Com9902Activity#InitsetKeyPhraseDialog", "No match keyphrase.");
                        setFinish(14);
                    } else {
                        Logger.info("Com9902Activity#InitsetKeyPhraseDialog", "Keyphrase is matched.");
                        CommonDialogFragment.showFromActivity(Com9902CActivity.this, 11, null);
                    }
                }
            });
            setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Logger.info("Com9902Activity#InitsetKeyPhraseDialog", "onShow");
                    // Requests the keyboard once the dialog is showing so the input field can take
                    // it.
                    imm.showSoftInput(keyPhraseInput, 0);
                }
            });
        }
    }

    private Dialog createKeyPhraseDialog() {
        return new InitsetKeyPhraseDialog(this);
    }

    /**
     * Dialog 2, shown whenever isValidAdditionalCode rejects a code.
     */
    private Dialog createMessageDialog() {
        return new AlertDialog.Builder(this).setMessage(StringIds.invalidAddCodeMessage())
                .setPositiveButton(StringIds.dismissLabel(), null)
                .create();
    }

    /**
     * Runs from the reset confirmation: applies white-label defaults, has the call manager reload
     * user properties, then re-reads every preference. isBusy is set first so syncPreference takes
     * its persisting branches during syncAllPreferences, which clears it at the end.
     */
    private void applyInitsetScheme() {
        WhiteLabelUtils.applyDefaults(this);
        (
                (LogSettingHandler) ((BaseComApplication) this.getApplicationContext()).getCallManager())
                .refreshUserProperties(this);
        isBusy = true;
        syncAllPreferences();
    }



    /**
     * True only when additional code, telno, SIP id and password are all non-empty. The
     * non-short-circuit & evaluates every lookup even after one fails; the result is the same as
     * with &&.
     */
    private boolean isInputComplete() {
        boolean complete = (!TextUtils.isEmpty(((EditTextPreference) findPref("pref_additional_code")).getText()) & (!TextUtils.isEmpty(((EditTextPreference) findPref("pref_telno")).getText()))) & (!TextUtils.isEmpty(((EditTextPreference) findPref("pref_sipid")).getText()));
        return complete & (!TextUtils.isEmpty(((SipPasswordPreference) findPref("pref_passwd")).getText()));
    }


    /**
     * False while the screen is opened as admin, is processing a setup URI, or is mid-sync;
     * syncPreference, setFinish, isDefaultValues and applyInitsetValues use it to pick their
     * branch.
     */
    private boolean isNotBusy() {
        return !adminIntent && !startingFromUri && !isBusy;
    }

    /**
     * Tells the back handler whether it may leave without asking. When busy it answers true.
     * Otherwise each of the four fields must equal its stored value, with null matching only null;
     * e.g. a telno pref differing by one digit from the stored telno makes it false and the back
     * press shows dialog 15.
     */
    private boolean isDefaultValues() {
        if (isNotBusy()) {
            boolean complete;
            String currentValue = ((EditTextPreference) findPref("pref_telno")).getText();
            String defaultValue = prefStore.getStringSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.S_TELNO);
            if (currentValue != null) {
                complete = currentValue.equals(defaultValue);
            } else {
                complete = defaultValue == null ? true : false;
            }
            currentValue = ((EditTextPreference) findPref("pref_sipid")).getText();
            defaultValue = prefStore.getStringSettingValue("framework", 196615);
            if (currentValue != null) {
                complete &= currentValue.equals(defaultValue);
            } else {
                complete &= defaultValue == null;
            }
            currentValue = ((SipPasswordPreference) findPref("pref_passwd")).getText();
            // The password is compared with the same stored key pair that syncPasswordPref reads
            // and writes.
            defaultValue = prefStore.getStringSettingValue("beagle", 1245186);
            if (currentValue != null) {
                complete &= currentValue.equals(defaultValue);
            } else {
                complete &= defaultValue == null;
            }
            currentValue = ((EditTextPreference) findPref("pref_additional_code")).getText();
            // The additional code is compared with AddCodeManager's saved code, not with a
            // preference store value.
            defaultValue = AddCodeManager.getInstance().getAddCode();
            if (currentValue != null) {
                return currentValue.equals(defaultValue) & complete;
            }
            return (defaultValue == null) & complete;
        }
        return true;
    }

    /**
     * newValue false loads the saved code into the preference and attaches the validating
     * listener; newValue true saves the preference text back to AddCodeManager and asks the call
     * manager to update its service code. In both cases the other three fields are enabled only
     * when a code is present.
     */
    private void updateAdditionalCode(SharedPreferences sp, boolean newValue) {
        EditTextPreference pref = (EditTextPreference) findPref("pref_additional_code");
        if (!newValue) {
            pref.setText(AddCodeManager.getInstance().getAddCode());
            pref.setOnPreferenceChangeListener(preferenceChangeListener);
        }
        String summaryText = pref.getText();
        pref.setSummary(summaryText);
        if (newValue) {
            AddCodeManager.getInstance().saveAddCode(summaryText);
            ((LogSettingHandler) ((BaseComApplication) getApplicationContext()).getCallManager()).updateServiceCode(this);
        }
        boolean updateState = !TextUtils.isEmpty(summaryText);
        findPref("pref_telno").setEnabled(updateState);
        findPref("pref_sipid").setEnabled(updateState);
        findPref("pref_passwd").setEnabled(updateState);
    }

    /**
     * Refreshes one summary after a user edit without saving anything. The telno is shown
     * normalized, the password as one asterisk per character (8 characters give ********), and the
     * additional code also enables or disables the other three fields. Other keys only log.
     */
    private void updatePreferenceSummary(String key) {
        boolean updateState;
        String texts = "";
        Preference pref = findPref(key);
        if ("pref_telno".equals(key)) {
            pref.setSummary(PhoneNumberFormat.normalizeNumber(((EditTextPreference)pref).getText(), null));
        } else if("pref_sipid".equals(key)) {
            pref.setSummary(((EditTextPreference)pref).getText());
        } else if ("pref_passwd".equals(key)) {
            texts = ((SipPasswordPreference)pref).getText();
            String asterisk = "";

            for(int i = 0; i < texts.length(); ++i) {
                asterisk = asterisk + "*";
            }
            pref.setSummary(asterisk);
        } else if ("pref_additional_code".equals(key)) {
            texts = ((EditTextPreference)pref).getText();
            pref.setSummary(texts);
            updateState = !TextUtils.isEmpty(texts);
            findPref("pref_telno").setEnabled(updateState);
            findPref("pref_sipid").setEnabled(updateState);
            findPref("pref_passwd").setEnabled(updateState);
        }
        Logger.info("Com9902Activity", "user changed value of " + key);
    }

    /**
     * Called when the activity finishes. Only with a saved additional code and non-empty telno,
     * SIP id and password does it copy the AddCodeManager item into the framework setting and have
     * the call manager set the SIP server.
     */
    private void saveSipAddress() {
        if (!(TextUtils.isEmpty(AddCodeManager.getInstance().getAddCode()) || TextUtils.isEmpty(((EditTextPreference) findPref("pref_telno")).getText()) || TextUtils.isEmpty(((EditTextPreference) findPref("pref_sipid")).getText()) || TextUtils.isEmpty(((SipPasswordPreference) findPref("pref_passwd")).getText()))) {
            Logger.info("Com9902Activity", "saveSIPAddress");
            String puid = AddCodeManager.getInstance().getItemAt6();
            prefStore.setStringSetting("framework", 262147, puid);
            (
                    (LogSettingHandler) ((BaseComApplication) getApplicationContext()).getCallManager())
                    .setUserPropSipServer(this);
        }
    }

    /**
     * Shows the dialog now when resumed, otherwise records it for onResume to replay.
     * pendingDialogId is cleared only when it matches the id just shown, so a different pending id
     * stays.
     */
    private void showDialogOrDefer(int id) {
        if (isResumed) {
            CommonDialogFragment.showFromActivity(this, id, null);
            if (id == pendingDialogId) {
                pendingDialogId = -1;
            }
            return;
        }
        pendingDialogId = id;
        Logger.trace("Com9902Activity", "App is in background. Pending showDialog id: " + pendingDialogId);
    }

    /**
     * Posts to the UI thread because startInitsetScheme calls it from a worker thread. Ids 12, 13
     * and 14 are failure outcomes: they end URI mode so the form becomes editable and the save
     * button reflects the current input; 10 and 11 keep URI mode until applyInitsetValues runs.
     */
    private void setFinish(final int resultCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialogOrDefer(resultCode);
                if (12 == resultCode || 13 == resultCode || 14 == resultCode) {
                    startingFromUri = false;
                    if (isNotBusy()) {
                        positiveButton.setEnabled(isInputComplete());
                    }
                }
            }
        });
    }

    /**
     * Parses the setup URI off the UI thread and reports exactly one outcome through setFinish: 10
     * to ask for the key phrase, 11 to apply directly, 13 when expired, 12 for any other failure.
     * On success paths the six parsed values stay in the fields for the dialogs.
     */
    private void startInitsetScheme(final Uri data) {
        Logger.info("Com9902Activity", "startInitsetScheme");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String query = data.getQuery();
                Logger.info("Com9902Activity", "initsetpfb: query: " + query);
                // The query must begin with account= in any letter case, e.g. ACCOUNT=xyz passes;
                // a null, shorter or different query gives 12.
                if (query == null || query.length() < 8 || query.substring(0, 8).compareToIgnoreCase("account=") != 0) {
                    Logger.debug("Com9902Activity", "query null or not startsWith(account=).");
                    setFinish(12);
                } else {
                    String encodedAccount = query.substring(8);
                    if (TextUtils.isEmpty(encodedAccount)) {
                        Logger.debug("Com9902Activity", "encoded account string is empty.");
                        setFinish(12);
                        return;
                    }
                    // Keeps only the text before the first character with code 38, dropping what
                    // the log calls the 2nd to end query parameters.
                    int ampPos = encodedAccount.indexOf(38);
                    if (ampPos > -1) {
                        Logger.debug("Com9902Activity", "Truncate 2nd ~ end query.");
                        encodedAccount = encodedAccount.substring(0, ampPos);
                    }
                    Logger.info("Com9902Activity", "encodedAccount length: " + encodedAccount.length());
                    byte[] decodedData;
                    try {
                        // Malformed Base64 throws IllegalArgumentException, which becomes outcome
                        // 12.
                        decodedData = Base64.decode(encodedAccount, 0);
                    } catch (IllegalArgumentException e) {
                        Logger.warn("Com9902Activity", "Failed to Base64.decode account.", e);
                        setFinish(12);
                        return;
                    }
                    Logger.info("Com9902Activity", "Base64Decoded");
                    // The decryption key comes from a string resource passed through
                    // SecureSettingsUtils.encrypt; an empty or null result counts as failure.
                    String account = SettingsUtil.decryptAes(SecureSettingsUtils.encrypt(getString(StringIds.initsetKeyResource())),
                            "AES/CBC/PKCS7Padding",
                            decodedData);
                    if (TextUtils.isEmpty(account)) {
                        Logger.warn("Com9902Activity", "Failed to AES-decode account.");
                        setFinish(12);
                        return;
                    }
                    Logger.info("Com9902Activity", "AESDecoded");
                    // Decrypted account: telno%sipId%password%additionalCode%expireDate%keyPhrase
                    if (account.startsWith("%")) {
                        Logger.debug("Com9902Activity", "Invalid parameters: startsWith '%'");
                        setFinish(12);
                        return;
                    } else if (account.split("%").length > 6) {
                        Logger.debug("Com9902Activity", "Invalid parameters > 6.");
                        setFinish(12);
                        return;
                    } else {
                        String[] parameters = account.split("%", 6);
                        if (parameters.length < 6) {
                            Logger.debug("Com9902Activity", "Invalid parameters < 6.");
                            setFinish(12);
                            return;
                        } else if (parameters[5].endsWith("%")) {
                            Logger.debug("Com9902Activity", "Invalid parameters: endsWith '%'");
                            setFinish(12);
                            return;
                        } else {
                            // Fields are assigned before validation, so a later failure leaves
                            // partly parsed values in them.
                            telno = parameters[0];
                            sipId = parameters[1];
                            sipPassword = parameters[2];
                            additionalCode = parameters[3];
                            String expirationDate = parameters[4];
                            keyPhrase = parameters[5];
                            // Format rules: telno 11 digits, SIP id and password 8 letters or
                            // digits each, additional code 1 to 8 letters or digits that
                            // checkAddCode must also answer with 0.
                            if (!telno.matches("^[0-9]{11}$")) {
                                Logger.debug("Com9902Activity", "Invalid parameter. 050-number is incorrect: " + telno);
                                setFinish(12);
                                return;
                            } else if (!sipId.matches("^[a-zA-Z0-9]{8}$")) {
                                Logger.debug("Com9902Activity", "Invalid parameter. User id is incorrect: " + sipId);
                                setFinish(12);
                                return;
                            } else if (!sipPassword.matches("^[a-zA-Z0-9]{8}$")) {
                                Logger.debug("Com9902Activity", "Invalid parameter. App password is incorrect.");
                                setFinish(12);
                                return;
                            } else if (!additionalCode.matches("^[a-zA-Z0-9]{1,8}$")) {
                                Logger.debug("Com9902Activity", "Invalid parameter. Additional code is incorrect:" + additionalCode);
                                setFinish(12);
                                return;
                            } else {
                                int resultcode = AddCodeManager.getInstance().checkAddCode(additionalCode);
                                if (resultcode != 0) {
                                    Logger.debug("Com9902Activity", "Invalid parameter. Additional code is incorrect:" + additionalCode + " AddCodeStatus:" + resultcode);
                                    setFinish(12);
                                    return;
                                } else if (expirationDate.matches("^[0-9]{8}$")) {
                                    // An empty key phrase means no phrase prompt; any other phrase
                                    // must be 4 to 16 letters or digits.
                                    if (!"".equals(keyPhrase) && !keyPhrase.matches("^[a-zA-Z0-9]{4,16}$")) {
                                        Logger.debug("Com9902Activity", "Invalid parameter. Initset key-phrase is incorrect.");
                                        setFinish(12);
                                        return;
                                    }
                                    Date date;
                                    try {
                                        // Non-lenient parsing rejects days that do not exist
                                        // instead of rolling them into the next month.
                                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                                        formatter.setLenient(false);
                                        date = formatter.parse(expirationDate);
                                    } catch (ParseException e2) {
                                        Logger.debug("Com9902Activity", "Invalid parameter. Expiration date does not exist: " + expirationDate);
                                        setFinish(12);
                                        return;
                                    }
                                    Date today = new Date();
                                    DateFormat df = DateFormat.getDateTimeInstance();
                                    Logger.info("Com9902Activity", "today: " + df.format(today) + " expiredate: " + df.format(date));
                                    // The parsed date is midnight at the start of the expiry day,
                                    // so today.before(date) is already false during that day;
                                    // isToday keeps the whole expiry day valid.
                                    if (DateUtils.isToday(date.getTime()) || today.before(date)) {
                                        if ("".equals(keyPhrase)) {
                                            Logger.info("Com9902Activity", "No keyphrase. Skip check.");
                                            setFinish(11);
                                        } else {
                                            setFinish(10);
                                        }
                                        return;
                                    }
                                    Logger.warn("Com9902Activity", "Initset URI is expired.");
                                    setFinish(13);
                                    return;
                                } else {
                                    Logger.debug("Com9902Activity", "Invalid parameter. Expire date is incorrect: " + expirationDate);
                                    setFinish(12);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * finish, onPause and onDestroy can all call this; nulling the field makes later calls do
     * nothing instead of unregistering twice.
     */
    private void unregisterPhoneReceiver() {
        if (phoneStateReceiver != null) {
            unregisterReceiver(phoneStateReceiver);
            phoneStateReceiver = null;
        }
    }

    /**
     * Runs when the user confirms the apply dialog and does nothing if the activity is already
     * finishing, as after a phone-state broadcast. It saves the additional code unconditionally,
     * writes SIP id, password and telno each only if validateSipId, validatePassword or
     * validateTelno accepts it, and opens MainActivity only when all three pass. URI mode ends
     * either way.
     */
    private void applyInitsetValues() {
        boolean errorOccured = false;
        String telNum = telno;
        if (isFinishing()) {
            Logger.warn("Com9902Activity", "Abort update on initset scheme. Got incoming call.");
            return;
        }
        AddCodeManager.getInstance().saveAddCode(additionalCode);
        if (!validateSipId(sipId)) {
            Logger.debug("Com9902Activity", "Error. User id is incorrect: " + sipId);
            errorOccured = true;
        } else {
            ((EditTextPreference) findPref("pref_sipid")).setText(sipId);
        }
        if (!validatePassword(sipPassword)) {
            Logger.debug("Com9902Activity", "Error. Password is incorrect.");
            errorOccured = true;
        } else {
            ((SipPasswordPreference) findPref("pref_passwd")).setText(sipPassword);
        }
        if (!validateTelno(telNum)) {
            Logger.debug("Com9902Activity", "Error. 050-number is incorrect: " + telNum);
            errorOccured = true;
        } else {
            ((EditTextPreference) findPref("pref_telno")).setText(telNum);
        }
        if (!errorOccured) {
            Logger.info("Com9902Activity", "startMainActivity");
            startActivity(new Intent(this, MainActivity.class).addFlags(67108864).setAction(CallIntents.INITSET_URI).putExtra("EXTRA_TAB_TAG", "Dialer"));
        }
        startingFromUri = false;
        if (isNotBusy()) {
            positiveButton.setEnabled(isInputComplete());
        }
    }

    /**
     * Dialog 1 from the reset menu item; OK restores defaults through applyInitsetScheme.
     */
    private Dialog createConfirmDialog() {
        return new AlertDialog.Builder(this).setTitle(StringIds.resetConfirmTitle()).setMessage(StringIds.resetConfirmMessage()).setPositiveButton(StringIds.okLabel(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                applyInitsetScheme();
            }
        }).setNegativeButton(StringIds.cancelLabel(), null).create();
    }

    /**
     * Dialog 15, shown by the back handler when fields differ from the stored values; OK finishes
     * the activity.
     */
    private Dialog createExitDialog() {
        return new AlertDialog.Builder(this).setMessage(StringIds.discardChangesMessage()).setPositiveButton(StringIds.okLabel(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setNegativeButton(StringIds.cancelLabel(), null).create();
    }

    /**
     * Dialog 11 is non-cancelable and has only an OK button, so the user cannot decline the URI
     * values once it appears.
     */
    private Dialog createApplyDialog() {
        return new AlertDialog.Builder(this).setTitle(StringIds.initsetTitle()).setMessage(StringIds.initsetApplyMessage()).setPositiveButton(StringIds.okLabel(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                applyInitsetValues();
            }
        }).create();
    }

    /**
     * Dialog 13, shown for an expired URI with the expired message.
     */
    private Dialog createInvalidParamDialog() {
        return new AlertDialog.Builder(this).setTitle(StringIds.initsetErrorTitle()).setMessage(StringIds.initsetExpiredMessage()).setPositiveButton(StringIds.okLabel(), null).create();
    }

    /**
     * Dialog 14, shown after a wrong key phrase with the mismatch message.
     */
    private Dialog createInvalidAddressDialog() {
        return new AlertDialog.Builder(this).setTitle(StringIds.initsetErrorTitle()).setMessage(StringIds.keyPhraseMismatchMessage()).setPositiveButton(StringIds.okLabel(), null).create();
    }

    /**
     * Dialog 12, shown for every other URI failure.
     */
    private Dialog createInvalidInitsetDialog() {
        return new AlertDialog.Builder(this).setTitle(StringIds.initsetErrorTitle()).setMessage(StringIds.initsetInvalidMessage()).setPositiveButton(StringIds.okLabel(), null).create();
    }

    /**
     * -1 marks no current or pending dialog; the listener is built here so updateAdditionalCode
     * can attach it later.
     */
    public Com9902CActivity() {
        super();
        currentDialogId = -1;
        startingFromUri = false;
        isBusy = false;
        isResumed = false;
        pendingDialogId = -1;
        preferenceChangeListener = new PreferenceChangeListener();
    }

    /**
     * Shows dialog 2 for an empty code, one that is not 1 to 8 letters or digits, or one
     * checkAddCode answers with -1, -2 or -3. Only result 0 is accepted; any other nonzero result
     * is rejected without a dialog. checkAddCode runs before the empty test, so it also sees null
     * or empty input.
     */
    public boolean isValidAdditionalCode(String newAdditionalCode) {
        boolean isOkParam = false;
        int resultcode = AddCodeManager.getInstance().checkAddCode(newAdditionalCode);
        if (TextUtils.isEmpty(newAdditionalCode) || !newAdditionalCode.matches("^[a-zA-Z0-9]{1,8}$") || -1 == resultcode) {
            showDialogOrDefer(2);
        } else {
            if (-2 == resultcode) {
                showDialogOrDefer(2);
            } else if (-3 == resultcode) {
                showDialogOrDefer(2);
            } else if (resultcode == 0) {
                isOkParam = true;
            }
       }
        return isOkParam;
    }

    @Override
    protected void onTelnoUpdated(String telno) {
        // Builds the SIP nickname by prefixing fmc to the telno after its first three characters,
        // e.g. 09012345678 gives fmc12345678, stores a SIP URI made from that nickname and the
        // default SIP domain, then has the call manager refresh the public user id.
        if( telno != null && telno.length() != 0 ){
            String domain = prefStore.getStringSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.S_SIP_DOMAIN );
            String nickname = "fmc"+telno.substring(3);
            SipUri puid = new SipUri(1, nickname, domain, -1);
            Logger.debug("Com9902Activity",
                    "onTelnoUpdate: telno=[" + telno + "], nickname=[" + nickname + "], puid=[" + puid + "]");
            prefStore.setStringSetting("framework.core", 327681, puid.toString());
            prefStore.setStringSetting(DefaultKeys.DEFAULT_KEY, VoipConfig.S_NICKNAME, nickname);
            ((LogSettingHandler) ((BaseComApplication) this.getApplicationContext()).getCallManager()).setUserPropPublicUid(this);
        }
    }

    /**
     * While not busy, a user edit only refreshes summaries and the save button; values reach
     * storage later through onClick. Otherwise the additional code goes through
     * updateAdditionalCode and other keys to the parent.
     */
    @Override
    protected void syncPreference(SharedPreferences sp, String key, boolean newValue) {
        if (isNotBusy()) {
            updatePreferenceSummary(key);
            positiveButton.setEnabled(isInputComplete());
        } else if ("pref_additional_code".equals(key)) {
            updateAdditionalCode(sp, newValue);

        } else {
            super.syncPreference(sp, key, newValue);
        }
    }

    /**
     * isBusy is cleared only after every sync, so all of them run on the persisting branch; the
     * button is then refreshed unless admin or URI mode still applies.
     */
    @Override
    protected void syncAllPreferences() {
        super.syncAllPreferences();
        syncPreference(PreferenceManager.getDefaultSharedPreferences(this), "pref_additional_code", false);
        isBusy = false;
        if (isNotBusy()) {
            positiveButton.setEnabled(isInputComplete());
        }
    }

    @Override
    protected void syncPasswordPref(boolean newValue) {
        SipPasswordPreference preference = (SipPasswordPreference) findPref("pref_passwd");
        if (!newValue) {
            preference.setText(prefStore.getStringSettingValue("beagle", 1245186));
            preference.setOnPreferenceChangeListener(validator);
        }
        String password = preference.getText();
        String masked = "";
        for (int i = 0; i < password.length(); i++) {
            masked = masked + "*";
        }
        preference.setSummary(masked);
        if (newValue) {
            prefStore.setStringSetting("beagle", 1245186, password);
        }
    }

    /**
     * Restricts typed SIP id and additional code to what AsciiInputFilter allows.
     */
    @Override
    public void onPreferencesReady() {
        ((SecureEditTextPreference) findPref("pref_sipid")).applyInputFilters(new InputFilter[]{new AsciiInputFilter()});
        ((SecureEditTextPreference) findPref("pref_additional_code")).applyInputFilters(new InputFilter[]{new AsciiInputFilter()});
    }

    @Override
    public void finish() {
        Logger.debug("Com9902Activity", "finish called");
        unregisterPhoneReceiver();
        super.finish();
    }

    @Override
    public PreferenceDialogFragmentCompat createPreferenceDialog(Preference preference) {
        if (preference instanceof SipPasswordPreference) {
            return SipPasswordPreferenceDialog.newInstance(preference.getKey());
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        updateAdditionalCode(null, true);
        super.syncPreference(null, "pref_telno", true);
        super.syncPreference(null, "pref_sipid", true);
        super.syncPreference(null, "pref_passwd", true);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When nothing differs from stored values, the callback disables itself and re-dispatches
        // so the default back action runs; otherwise dialog 15 asks first.
        getOnBackPressedDispatcher().addCallback(
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (isDefaultValues()) {
                            setEnabled(false);
                            Com9902CActivity.this.getOnBackPressedDispatcher().onBackPressed();
                        } else {
                            CommonDialogFragment.showFromActivity(Com9902CActivity.this, 15, null);
                        }
                    }
                }
        );

        // Paired with PushCallHelper.completeCall in onPause when the activity finishes.
        PushCallHelper.prepareCall(this);

        Uri data = getIntent().getData();
        // Only a setup URI starts the initset flow; a non-exported receiver then watches phone
        // state so a true phone.state extra finishes the screen.
        startingFromUri = MainActivityFromUri.isInitSetupUri(data);
        if (startingFromUri) {
            phoneStateReceiver = new PhoneStateReceiver();
            registerReceiver(
                    phoneStateReceiver,
                    new IntentFilter(CallIntents.PHONE_STATE_CHANGED),
                    Context.RECEIVER_NOT_EXPORTED
            );

            // After recreation the parsed fields are empty, so if dialog 10 or 11 was up its
            // restored copy is dismissed and the URI parsed again; with no dialog (-1) parsing
            // also restarts; any other saved id returns without re-parsing.
            if (savedInstanceState != null) {
                currentDialogId = savedInstanceState.getInt("restore_error_dialog_id");
                switch (currentDialogId) {
                    case 10:
                    case 11:
                        CommonDialogFragment.dismissByActivity(this, currentDialogId);
                        break;
                    case -1:
                        break;
                    default:
                        return;
                }
            }
            startInitsetScheme(data);
        }
    }
    /**
     * Finishing here makes applyInitsetValues skip its writes if the apply dialog is still
     * confirmed.
     */
    private class PhoneStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (CallIntents.PHONE_STATE_CHANGED.equals(action)) {
                boolean phoneActive = intent.getBooleanExtra("phone.state", false);
                Logger.debug("Com9902Activity", "onReceive action: " + action + " extra_state: " + phoneActive);
                if (phoneActive) {
                    finish();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(MenuIds.settingsMenu(), menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        unregisterPhoneReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != CallControlIds.resetMenuItem()) {
            return false;
        }
        CommonDialogFragment.showFromActivity(this, 1, null);
        return true;
    }

    @Override
    public void onPause() {
        isResumed = false;
        super.onPause();
        if (isFinishing()) {
            unregisterPhoneReceiver();
            PushCallHelper.completeCall(this);
            saveSipAddress();
        }
    }

    @Override
    public void onResume() {
        isResumed = true;
        super.onResume();
        if (-1 != pendingDialogId) {
            showDialogOrDefer(pendingDialogId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("restore_error_dialog_id", currentDialogId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewInflated(View view) {
        isBusy = true;
        adminIntent = getIntent().getBooleanExtra("extra_admin_intent", false);
        positiveButton = (Button) findViewById(android.R.id.button1);
        if (adminIntent) {
            positiveButton.setVisibility(4);
            return;
        }
        positiveButton.setText(StringIds.saveLabel());
        positiveButton.setEnabled(false);
        positiveButton.setOnClickListener(this);
    }

    @Override
    public Dialog createDialog(int id, Bundle args, CommonDialogFragment fragment) {
        currentDialogId = id;
        switch (id) {
            case 1:
                return createConfirmDialog();
            case 2:
                return createMessageDialog();
            case 10:
                fragment.setCancelable(false);
                return createKeyPhraseDialog();
            case 11:
                fragment.setCancelable(false);
                return createApplyDialog();
            case 12:
                return createInvalidInitsetDialog();
            case 13:
                return createInvalidParamDialog();
            case 14:
                return createInvalidAddressDialog();
            case 15:
                return createExitDialog();
            default:
                return super.createDialog(id, args, fragment);
        }
     }


    /**
     * Returning false rejects the new value, so an invalid additional code never reaches the
     * preference; other keys are accepted unchanged.
     */
    private class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            String val = (String)newValue;
            Logger.debug("Com9902Activity", "onPreferenceChange Key:"+key+" newValue:"+val);

            if( "pref_additional_code".equals(key) ) {
               if (!isValidAdditionalCode(val)) {
                   return false;
                }
            }
            return true;
        }
    }
}
