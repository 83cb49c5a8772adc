/*
 * Lets the user type four digits, search the server for matching phone numbers, pick one from the
 * result list, and continue to EnterCustomerInformationActivity. The text watcher enables the
 * search button only when exactly four characters are entered. SearchClickListener clears the old
 * results, builds the request parameters from the typed digits, and starts an HttpRequestTask with
 * a TelNoCallback. The callback validates the response and either fills the shared resultAdapter
 * and shows the list, or shows an alert or an inline error chosen by the response or error code.
 * Tapping a row saves the number to shared preferences before the next screen opens.
 */
package com.garrebex.voip.android.com050plus.setting;

import app.adapter.TelNumberListAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.garrebex.voip.android.sdk050voip.R;

import api.message.GetIpDnwBngRequest;

import api.request.HttpRequestTask;
import api.request.OssHttpException;
import api.request.RequestCallback;

import api.response.BasicOssHttpResponse.ErrorCode;
import api.response.BasicOssHttpResponse.ListMode;
import api.response.Tel050Record;

import app.screen.OssSettings;

import app.settings.ErrorDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.Logger;

public class SearchPhoneListActivity extends BasicOssActivity
{
    private static final String LOG_TAG = "SearchPhoneListActivity";

    private Button          searchButton;
    private EditText        phoneEditText;
    private TelNumberListAdapter    resultAdapter;

    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // The argument s holds the whole current text, so the button is enabled only at
            // exactly four characters; for example, three or five characters disable it.
            searchButton.setEnabled(s.length() == 4);
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }

        @Override
        public void afterTextChanged(final Editable s) { }
    };

    @Override
    protected OssSettings.CommandCode getStatusListener()
    {
        return OssSettings.CommandCode.COM0206;
    }

    /**
     * Builds a new one-element list holding the search button on each call; it is used both by
     * linkRelatedButtons in onCreate and by each HttpRequestTask the search creates.
     */
    private List<View> getButtonViews()
    {
        final List<View> views = new ArrayList<View>(1);
        views.add(this.findViewById(R.id.com0206_btn01));
        return views;
    }

    /**
     * Creates request parameters for OSS.
     *
     * @return The request parameters
     */
    private HashMap<String, String> buildRequestParams() {
        // The text is read when search is pressed, and the button is only enabled at four
        // characters, so "underFore" normally carries exactly four characters alongside the LOWER4
        // mode code.
        final HashMap<String, String> params = new HashMap<String, String>(2);
        params.put("getNmKd", ListMode.LOWER4.getCode());
        params.put("underFore", this.phoneEditText.getText().toString());
        return params;
    }

    /**
     * Hides Software Keyboard.
     */
    private void hideKeyboard() {

        // getCurrentFocus returns null when no view has focus; in that case nothing is hidden.
        final View view = getCurrentFocus();
        if (view != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Saves the selected phone number and the phone number pattern.
     *
     * @param phoneNumber The selected phone number
     */
    private void saveSelectedPhone(final String phoneNumber) {

        // Save the selected phone.
        putSharedString("oss_preference_0207", "telno_050", phoneNumber);
        // The number and the search pattern go to two different preference files; both are written
        // before the next screen starts, so it can read either.
        putSharedString("oss_preference", "tel_no_pattern", ListMode.LOWER4.getCode());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Logger.debug(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard closed when the screen first appears, even though an EditText is
        // on it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.setContentView(R.layout.com0206);

        // Keeps the back key available.
        this.allowBackKey();

        // Registers the related buttons.
        this.linkRelatedButtons(this.getButtonViews());

        this.searchButton = (Button) findViewById(R.id.com0206_btn01);
        // The search button starts disabled because the field starts empty; textWatcher enables it
        // once four characters are typed.
        this.searchButton.setEnabled(false);
        this.searchButton.setOnClickListener(new SearchClickListener());

        // Add listener to the Phone EditText.
        this.phoneEditText = (EditText) findViewById(R.id.com0206_etxt01);
        this.phoneEditText.addTextChangedListener(textWatcher);

        // Prepares the result adapter.
        this.resultAdapter = new TelNumberListAdapter(this);
        // The adapter starts with one empty entry, but the list is hidden below and every search
        // clears the adapter before adding results, so this entry is never shown.
        this.resultAdapter.add("");

        // Hides the result text and view.
        findViewById(R.id.com0206_textview).setVisibility(View.GONE);
        final ListView resultListView = (ListView) findViewById(R.id.com0206_listview);
        resultListView.setAdapter(this.resultAdapter);
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    final AdapterView<?> listView, final View listItemView, final int position, final long id) {

                // The adapter holds Strings, here the empty placeholder or numbers from getNo050,
                // so the cast to String matches what was added.
                final String phoneNumber = (String) ((ListView) listView).getItemAtPosition(position);
                Logger.info(LOG_TAG, "[" + phoneNumber + "] is selected.");

                // Saves the selected phone number and shows the next screen (COM-0207).
                saveSelectedPhone(phoneNumber);
                startActivity(new Intent(
                        SearchPhoneListActivity.this, EnterCustomerInformationActivity.class));
            }
        });
        // The list stays hidden until a response passes every count check in TelNoCallback.
        resultListView.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        Logger.debug(LOG_TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Logger.debug(LOG_TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onRestart() {
        Logger.debug(LOG_TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onPause() {
        Logger.debug(LOG_TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Logger.debug(LOG_TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.debug(LOG_TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Handles search event.
     */
    private class SearchClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {

            Logger.info(LOG_TAG, "[Search] is pushed.");

            // Hides the result.
            findViewById(R.id.com0206_textview).setVisibility(View.GONE);
            // Hiding and clearing before the request means a failed or empty search leaves no
            // results from an earlier search on screen.
            findViewById(R.id.com0206_listview).setVisibility(View.GONE);
            resultAdapter.clear();

            // Requesting TelNoList to OSS.
            final HashMap<String, String> params = buildRequestParams();
            // Each press replaces the session with a new task; the callback receives the response,
            // and the search button list is handed to the task as well.
            setOssSession(new HttpRequestTask(SearchPhoneListActivity.this, new TelNoCallback(), getButtonViews()));
            getOssSession().start(new GetIpDnwBngRequest(SearchPhoneListActivity.this,
                    createHttpClient(), "compatibility", params));
        }
    }

    private class TelNoCallback implements RequestCallback {

        @Override
        public void onSuccess(final Map<String, Object> payload) {

            Logger.info(LOG_TAG, "Received TelNoRequester response.");
            final Tel050Record response = new Tel050Record((HashMap<String, Object>) payload);

            // Only NO_ERR, EXCEPTIONAL_RESP_CD and EXCEPTIONAL_ERR_CD are handled here; any other
            // validation result leaves the screen unchanged.
            switch (validateOssResponse(response)) {
                case NO_ERR:
                    final Integer noOf050TelCount = response.getNo050Cnt();

                    // The checks run in order: a missing count is a bad response, a zero count
                    // means no numbers matched, and a count that differs from the list size is
                    // also a bad response. For example, a count of 3 with a size of 3 adds entries
                    // 0, 1 and 2.
                    if (noOf050TelCount == null) {
                        Logger.warn(LOG_TAG, "Invalid data. NumOf050TelCount is nothing.");
                        showAlertByResIdWithScreen(
                                R.string.oss_app_err_bad_response_9710, OssSettings.CommandCode.COM0601);

                    } else if (noOf050TelCount == 0) {
                        Logger.warn(LOG_TAG, "NumOf050TelCount is zero.");
                        showAlertByResId(R.string.oss_err_code_msg_e0036_no_code);

                    } else if (noOf050TelCount != response.getNo050Size()) {

                        Logger.warn(LOG_TAG, "Invalid data. " +
                                "NumOf050TelCount=[" + response.getNo050Cnt()
                                + "], NumOf050Tel=[" + response.getNo050Size() + "]");
                        showAlertByResIdWithScreen(
                                R.string.oss_app_err_bad_response_9710, OssSettings.CommandCode.COM0601);

                    } else {
                        // Shows the result.
                        for (int i = 0; i < noOf050TelCount; i++) {
                            resultAdapter.add(response.getNo050(i));
                        }
                        findViewById(R.id.com0206_textview).setVisibility(View.VISIBLE);
                        findViewById(R.id.com0206_listview).setVisibility(View.VISIBLE);
                    }

                    // Runs for every NO_ERR outcome, including the three alert branches, so the
                    // keyboard never covers the list or an alert.
                    hideKeyboard();
                    break;

                case EXCEPTIONAL_RESP_CD:
                    // E4000 is the only response code acted on here; any other code leaves the
                    // screen as it is.
                    switch (response.getResponseCode()) {
                        case E4000:
                            showAlertByResIdWithScreen(
                                    response.getResponseCode().getCode(), OssSettings.CommandCode.COM0201);
                            break;
                    }
                    break;

                case EXCEPTIONAL_ERR_CD:
                    final ErrorCode errorCode = response.getErrorCode();
                    // Codes E0071, E0072 and E0035 show a formatted alert and move to COM0601.
                    // Codes E0022, E0023 and E0021 show an inline error inside this screen's
                    // layout. E0036 shows a plain alert. Any other error code is ignored.
                    switch (errorCode) {
                        case E0071:
                        case E0072:
                        case E0035:
                            // Shows the error message to the user.
                            showAlertMessageWithScreen(
                                    String.format(getString(
                                            R.string.oss_app_err_default_msg), response.getErrorCodeText())
                                    , OssSettings.CommandCode.COM0601);
                            break;

                        case E0022:
                        case E0023:
                        case E0021:
                            final ErrorDisplay errorDisplay = new ErrorDisplay(SearchPhoneListActivity.this);
                            errorDisplay.showError(
                                    errorDisplay.new ErrorItem(0, getString(errorCode.getCode())),
                                    R.id.com0206_root, R.id.com0206_mtxt01);
                            break;

                        case E0036:
                            showAlertByResId(errorCode.getCode());
                            break;
                    }
                    break;
            }
        }

        @Override
        public void onFailure(final OssHttpException exception) {
            Logger.error(LOG_TAG, "Failed to send TelNoRequester. ", exception);
            // Errors at the transport level skip the response validation and are passed to the OSS
            // API's common error handling.
            createOssApi().handleRequestError(exception);
        }
    }
}
