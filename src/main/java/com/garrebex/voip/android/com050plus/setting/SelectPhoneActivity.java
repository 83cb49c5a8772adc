/*
 * Offers up to two ways of picking a phone number, depending on what a charge record passed in the
 * launching Intent allows, and for the list option fetches candidate numbers from the OSS server.
 * onCreate builds a ChargeRecord from the "param" map and, only for a CHARGED code, reveals and
 * wires the LIST and LOWER4 buttons. The list handler starts an HttpRequestTask whose
 * TelNoRequestListener checks the reply. It then either opens RandomPhoneListActivity with the
 * reply map or shows an alert tied to a command code. The lower-four-digit button opens
 * SearchPhoneListActivity directly, with no request.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.garrebex.voip.android.sdk050voip.R;
import api.message.GetIpDnwBngRequest;
import api.request.HttpRequestTask;
import api.request.OssHttpException;
import api.request.RequestCallback;
import api.response.ChargeRecord;
import api.response.BasicOssHttpResponse.ErrorCode;
import api.response.BasicOssHttpResponse.ListMode;
import api.response.BasicOssHttpResponse.ResponseCode;
import api.response.BasicOssHttpResponse.ResultCode;
import api.response.Tel050Record;
import app.screen.OssSettings.CommandCode;
import util.Logger;
import util.SdkCompat;

public class SelectPhoneActivity extends BasicOssActivity {

    /**
     * Sends the list request: the task is stored as the OSS session before start is called on it,
     * and it gets the two plan buttons along with the callback.
     */
    private class ListClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Logger.info("SelectPhoneActivity", "[Select from list] is pushed.");
            SelectPhoneActivity context = SelectPhoneActivity.this;
            HashMap<String, String> request = buildRequestParams();
            setOssSession(
                new HttpRequestTask(context, new TelNoRequestListener(),
                        getPlanButtons()));
            getOssSession().start(
                new GetIpDnwBngRequest(context, createHttpClient(),
                    "compatibility", request));
        }
    }


    private class Low4ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Logger.info("SelectPhoneActivity", "[Low 4-digit] is pushed.");
            Intent intent = new Intent(SelectPhoneActivity.this,
                    SearchPhoneListActivity.class);
            startActivity(intent);
            // Hides the com0204_mtxt01 text once another screen is started, the same as after a
            // successful list fetch.
            findViewById(R.id.com0204_mtxt01).setVisibility(View.GONE);
        }
    }

    private class TelNoRequestListener implements RequestCallback {

        @SuppressWarnings("unchecked")
        @Override
        public void onSuccess(Map<String, Object> response) {
            Logger.info("SelectPhoneActivity", "Received TelNoRequester response.");
            // Cast to HashMap so the same object can later be put into the Intent as a
            // Serializable extra.
            HashMap<String, Object> rspMap = (HashMap<String, Object>)response;
            Tel050Record record = new Tel050Record(rspMap);

            // select destination screen by result/response/error code.
            ResultCode result = validateOssResponse(record);
            switch(result) {
            case NO_ERR:
                Integer countS = record.getNo050Cnt();
                // Three checks come before moving on: a missing count is a bad response, a zero
                // count gets the e0035 no-number message without a screen change, and a count that
                // differs from the entry count, e.g. count 3 with 2 entries, is also a bad
                // response.
                if (countS == null) {
                    Logger.error("SelectPhoneActivity", "Invalid data. NumOf050TelCount is nothing.");
                    showAlertByResIdWithScreen(
                            R.string.oss_app_err_bad_response_9710
                            , CommandCode.COM0601);
                } else if (countS == 0) {
                    Logger.error("SelectPhoneActivity", "Number of 050 TEL no count is zero.");
                    showAlertByResId(
                        R.string.oss_err_code_msg_e0035_no_code);
                } else if (countS != record.getNo050Size()) {
                    Logger.error("SelectPhoneActivity", "Invalid data. NumOf050TelCount=["
                            + record.getNo050Cnt() + "], NumOf050Tel=["
                            + record.getNo050Size() + "]");
                    showAlertByResIdWithScreen(
                            R.string.oss_app_err_bad_response_9710
                            , CommandCode.COM0601);
                } else {
                    Intent intent =
                        new Intent(SelectPhoneActivity.this, RandomPhoneListActivity.class);
                    // Passes the whole response map on, so the next screen reads the numbers from
                    // it.
                    intent.putExtra("param", rspMap);
                    startActivity(intent);
                    findViewById(R.id.com0204_mtxt01).setVisibility(View.GONE);
                }
                break;
            case EXCEPTIONAL_RESP_CD:
                ResponseCode code2 = record.getResponseCode();
                // Only E4000 shows an alert, using the response code's own resource tied to
                // COM0201; any other response code does nothing.
                switch (code2) {
                case E4000:
                    showAlertByResIdWithScreen(record.getResponseCode().getCode(), CommandCode.COM0201);
                    break;
                default:
                    break;
                }
                break;
            case EXCEPTIONAL_ERR_CD:
                ErrorCode code = record.getErrorCode();
                // E0021, E0022, E0023 and E0036 format the server's error text into a generic
                // message; E0071 and E0072 use the code's own resource; both groups are tied to
                // COM0601. E0035 shows its message with no screen attached, like the zero-count
                // case above.
                switch (code) {
                case E0021:
                case E0022:
                case E0023:
                case E0036:
                    showAlertMessageWithScreen(
                        String.format(getString(R.string.oss_app_err_default_msg),record.getErrorCodeText()),
                        CommandCode.COM0601);
                    break;
                case E0071:
                case E0072:
                    showAlertByResIdWithScreen(
                        code.getCode(), CommandCode.COM0601);
                    break;
                case E0035:
                    showAlertByResId(
                        code.getCode());
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
        }

        @Override
        public void onFailure(OssHttpException cause) {
            Logger.exception("SelectPhoneActivity", "Failed to send TelNoRequester. ", cause);
            // Transport failures go to the shared OSS API error handler instead of being sorted by
            // code here.
            createOssApi().handleRequestError(cause);
        }
    }

    /**
     * The only parameter is getNmKd set to the LIST mode code; each call returns a new map.
     */
    private HashMap<String, String> buildRequestParams() {
        HashMap<String, String> request = new HashMap<String, String>();
        request.put("getNmKd", ListMode.LIST.getCode());
        return request;
    }

    /**
     * Builds a new list from the layout on each call, btn01 (list) first and btn02 (lower four
     * digits) second; the same pair goes to linkRelatedButtons, HttpRequestTask and
     * enableButtonsDelayed.
     */
    private List<View> getPlanButtons() {
        List<View> list = new ArrayList<View>();
        list.add(findViewById(R.id.com0204_btn01));
        list.add(findViewById(R.id.com0204_btn02));
        return list;
    }

    /**
     * Walks each selectable pattern in the charge record; a button keeps its layout visibility
     * unless its pattern appears, and a repeated pattern just sets the same kind of listener
     * again.
     */
    private void showPlanOptions(ChargeRecord charge) {
        int count = charge.getSelectNmPtNmCount();
        for(int index = 0; index < count; index++) {
            switch(charge.getSelectNmPt(index)) {
            case LOWER4:
                // Show "Up to 4 digits from the random number" button.
                Button low4Btn = (Button)findViewById(R.id.com0204_btn02);
                low4Btn.setVisibility(View.VISIBLE);
                low4Btn.setOnClickListener(new Low4ClickListener());
                break;
            case LIST:
                // Show "Select from the list" button.
                Button listBtn = (Button)findViewById(R.id.com0204_btn01);
                listBtn.setVisibility(View.VISIBLE);
                listBtn.setOnClickListener(new ListClickListener());
                break;
            }
        }
    }


    @Override
    protected CommandCode getStatusListener() {
        return CommandCode.COM0204;
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Logger.debug("SelectPhoneActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com0204);
        allowBackKey();
        // Done before any button is revealed, on the same two views that showPlanOptions may show.
        linkRelatedButtons(getPlanButtons());

        // Unchecked: the extra is read as a raw HashMap and handed to ChargeRecord.
        HashMap<String, Object> response = SdkCompat.getSerializableExtra(getIntent(), "param", HashMap.class);
        ChargeRecord charge = new ChargeRecord(response);

        // Any code other than CHARGED only logs, leaving both buttons as the layout defines them.
        switch(charge.getChargeCode()) {
        case CHARGED:
            showPlanOptions(charge);
            break;
        default:
            Logger.error("SelectPhoneActivity", "Invalid plan code.");
            break;
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug("SelectPhoneActivity", "onDestroy");
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        Logger.debug("SelectPhoneActivity", "onPause");
        super.onPause();
        // Called after the superclass pause, with the same two buttons used elsewhere in this
        // class.
        enableButtonsDelayed(getPlanButtons());
    }
    @Override
    protected void onRestart() {
        Logger.debug("SelectPhoneActivity", "onRestart");
        super.onRestart();
    }
    @Override
    protected void onResume() {
        Logger.debug("SelectPhoneActivity", "onResume");
        super.onResume();
    }
    @Override
    protected void onStart() {
        Logger.debug("SelectPhoneActivity", "onStart");
        super.onStart();
    }
    @Override
    protected void onStop() {
        Logger.debug("SelectPhoneActivity", "onStop");
        super.onStop();
    }
}
