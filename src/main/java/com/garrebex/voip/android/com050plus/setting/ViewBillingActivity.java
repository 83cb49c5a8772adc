/*
 * Shows one month's bill on the COM0710 screen and lets the user switch between that month and the
 * two before it. onCreate turns the "param" extra into a DemandRecord, works out the base month
 * and fills monthLabels with it and two earlier months. It then routes the initial data through
 * handleBillResponse, the same path later server replies take. Month buttons send a
 * SykiSkyInfRequest through an HttpRequestTask, and its BillRequestCallback hands each reply back
 * to handleBillResponse with the requested month. Depending on the result, the screen swaps
 * between the full bill, an empty bill without the table, a no-item layout or an alert.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import api.message.SykiSkyInfRequest;
import api.request.HttpRequestTask;
import api.request.OssHttpException;
import api.request.RequestCallback;
import api.response.DemandRecord;
import api.response.BasicOssHttpResponse.ErrorCode;
import api.response.BasicOssHttpResponse.ResponseCode;
import api.response.BasicOssHttpResponse.ResultCode;

import app.screen.OssSettings;
import app.screen.OssSettings.CommandCode;
import app.settings.OssUtil;

import com.garrebex.voip.android.sdk050voip.R;

import util.Logger;
import util.SdkCompat;

/**
 * 請求内容表示画面
 * <ul>
 *     <li>COM0710</li>
 * </ul>
 */
public class ViewBillingActivity extends BasicOssActivity {

    /**
     * Taken from the "inquiry_id" extra in onCreate; it is sent with every month request and shown
     * in the header.
     */
    private String inquiryId;
    /**
     * Three year-month labels, newest first; index 0 is the base month. onCreate replaces the
     * array via getBillingMonths before any button is set up.
     */
    private String[] monthLabels = new String[3];
    /**
     * Holds the record from the start intent and is replaced only when a reply has zero items,
     * because showEmptyBill reads its header data from this field.
     */
    private DemandRecord billData;

    private HashMap<String, String> createRequestParams(String billDate, String inquiryId) {
        // Server keys: bundleID carries the inquiry id and inDemdYM the year-month being
        // requested.
        HashMap<String, String> params = new HashMap(2);
        params.put("bundleID", inquiryId);
        params.put("inDemdYM", billDate);
        return params;
    }

    /**
     * Fills the array from the given calendar, stepping it back once per entry with add on field
     * 2. The caller's calendar is changed in place and ends two steps earlier than it came in;
     * months[0] is the starting value.
     */
    private String[] getBillingMonths(Calendar calendar) {
        String[] months = new String[3];
        for(int i = 0; i < 3; ++i) {
            months[i] = OssUtil.formatYearMonth(calendar);
            calendar.add(2, -1);
        }
        return months;
    }

    /**
     * BillRequesterのレスポンスを表示用データに変換
     */
    private void handleBillResponse(Map<String, Object> response, String billDate) {
        Logger.info("ViewBillingActivity","Received BillRequester response.");
        DemandRecord demandRecord = new DemandRecord((HashMap)response);
        // Only NO_ERR goes on to the item checks. Otherwise, E0515 under EXCEPTIONAL_ERR_CD or
        // E4000 under EXCEPTIONAL_RESP_CD shows an alert leading to COMPW1, and E0516 shows the
        // no-item layout for billDate. Any other result returns without this method touching the
        // screen.
        ResultCode code = validateOssResponse(demandRecord);
        if(code != ResultCode.NO_ERR) {
            if(code == ResultCode.EXCEPTIONAL_ERR_CD) {
                if(demandRecord.getErrorCode() == ErrorCode.E0515){
                    showAlertByResIdWithScreen(demandRecord.getErrorCode().getCode(), CommandCode.COMPW1);
                } else if(demandRecord.getErrorCode() == ErrorCode.E0516){
                    showNoItemLayout(billDate);
                }
            } else if(code == ResultCode.EXCEPTIONAL_RESP_CD && demandRecord.getResponseCode() == ResponseCode.E4000) {
                showAlertByResIdWithScreen(demandRecord.getResponseCode().getCode(), CommandCode.COMPW1);
            }
            return;
        }
        // Each per-item list must be as long as the demand count, since createBillDetails reads
        // index i from all four. With a demand count of 3 and a show-order count of 2, the bill is
        // rejected with the bad-response alert leading to COM0601.
        int itemCount = demandRecord.getDemandCount();
        if(itemCount == 0) {
            // Stored first because showEmptyBill reads the header from this field, not from a
            // parameter.
            this.billData = demandRecord;
            showEmptyBill();
        } else if(itemCount != demandRecord.getShowOrderCount()
                || itemCount != demandRecord.getDemandNameCount()
                || itemCount != demandRecord.getTaxNameCount()
                || itemCount != demandRecord.getDemandSumCount()) {
            Logger.error("ViewBillingActivity",
                    "Invalid data. demdCnt=["
                    + itemCount + "],showOrder=["
                    + demandRecord.getShowOrderCount() + "],demdName=["
                    + demandRecord.getDemandNameCount() + "],taxName=["
                    + demandRecord.getTaxNameCount() + "],demdSum=["
                    + demandRecord.getDemandSumCount() + "]");
            showAlertByResIdWithScreen(R.string.oss_app_err_bad_response_9710, CommandCode.COM0601);
        } else {
            showBillDetail(demandRecord);
        }
    }

    /**
     * BillRequesterを実行
     * 返信したら、handleBillResponse()を呼ばれる。
     */
    private void requestBillData(String billDate, String inquiryId) {
        HashMap<String, String> params = createRequestParams(billDate, inquiryId);
        // A new session per request; the task gets the three month buttons and a callback that
        // remembers which month was asked for.
        setOssSession(new HttpRequestTask(this, new BillRequestCallback(billDate), getRelatedButtons()));
        getOssSession().start(new SykiSkyInfRequest(this, createHttpClient(), "compatibility", params));
    }

    private List<View> getRelatedButtons() {
        // Looked up from the current layout on each call, so it only works after a layout holding
        // all three buttons has been set.
        List views = new ArrayList(3);
        views.add(findViewById(R.id.com0710_btn1));
        views.add(findViewById(R.id.com0710_btn2));
        views.add(findViewById(R.id.com0710_btn3));
        return views;
    }

    private String getInquiryId() {
        return this.inquiryId;
    }

    private List<BillDetail> createBillDetails(DemandRecord demandRecord) {
        List details = new ArrayList();
        int count = demandRecord.getDemandCount();
        for(int i = 0; i < count; ++i) {
            BillDetail detail = new BillDetail(demandRecord.getShowOrder(i),
                    demandRecord.getDemandName(i),
                    demandRecord.getTaxName(i),
                    demandRecord.getDemandSum(i));
            details.add(detail);
        }
        // Sorted by show order; Collections.sort is stable, so items with equal order keep the
        // server's order.
        Collections.sort(details);
        return details;
    }

    private void setupMonthButtons(String baseMonth) {
        Context context = getApplicationContext();
        OssButton buttonMonth1 = (OssButton)findViewById(R.id.com0710_btn1);
        // Parses the characters after the fourth as the month number for the button text; a label
        // with no digits there makes the parse throw.
        buttonMonth1.setText(OssUtil.getMonthShortString(context, Integer.parseInt(this.monthLabels[0].substring(4)))
                + getString(R.string.com0710_txt12));
        // The button for the month on screen is disabled instead of given a listener, so that
        // month cannot be requested again from here.
        if(this.monthLabels[0].equals(baseMonth)) {
            buttonMonth1.setEnabled(false);
        } else {
            buttonMonth1.setOnClickListener(new BillMonthClickListener(this.monthLabels[0]));
        }
        // Every month button gets the same list of all three buttons.
        buttonMonth1.setRelatedButtons(getRelatedButtons());

        OssButton buttonMonth2 = (OssButton)findViewById(R.id.com0710_btn2);
        buttonMonth2.setText(OssUtil.getMonthShortString(context, Integer.parseInt(this.monthLabels[1].substring(4)))
                + getString(R.string.com0710_txt12));
        if(this.monthLabels[1].equals(baseMonth)) {
            buttonMonth2.setEnabled(false);
        } else {
            buttonMonth2.setOnClickListener(new BillMonthClickListener(this.monthLabels[1]));
        }
        buttonMonth2.setRelatedButtons(getRelatedButtons());

        OssButton buttonMonth3 = (OssButton)findViewById(R.id.com0710_btn3);
        buttonMonth3.setText(OssUtil.getMonthShortString(context, Integer.parseInt(this.monthLabels[2].substring(4)))
                + getString(R.string.com0710_txt12));
        if(this.monthLabels[2].equals(baseMonth)) {
            buttonMonth3.setEnabled(false);
        } else {
            buttonMonth3.setOnClickListener(new BillMonthClickListener(this.monthLabels[2]));
        }
        buttonMonth3.setRelatedButtons(getRelatedButtons());
    }

    private void showEmptyBill() {
        // Uses the full layout but hides the table, leaving the header and month buttons.
        setContentView(R.layout.com0710);
        showBillHeader(this.billData);
        findViewById(R.id.com0710_billTable).setVisibility(View.GONE);
    }

    private void showNoItemLayout(String baseMonth) {
        // This layout has no header; only the month buttons are set up, and baseMonth decides
        // which one is disabled.
        setContentView(R.layout.com0710_noitem);
        setupMonthButtons(baseMonth);
    }

    private void showBillDetail(DemandRecord demandRecord) {
        setContentView(R.layout.com0710);
        showBillHeader(demandRecord);
        addDetailRows(demandRecord);
    }

    private void setDefaultCellStyle(TextView view) {
        setCellStyle(view, -1.0F);
    }

    private void setCellStyle(TextView view, float weight) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
        view.setTextColor(Color.BLACK);
        view.setShadowLayer(3.0F, 0.0F, 0.0F, Color.WHITE);
        view.setBackgroundColor(Color.WHITE);
        // Each cell gets fresh TableRow params with one-pixel margins, leaving thin gaps between
        // the white cells.
        TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // a negative weight keeps the default weight
        if(weight >= 0.0F) {
            params.weight = weight;
        }
        params.setMargins(1, 1, 1, 1);
        view.setLayoutParams(params);
        view.setPadding(6, 6, 6, 6);
        view.setGravity(Gravity.CENTER_VERTICAL);
    }

    private void addDetailRows(DemandRecord demandRecord) {
        TableLayout tableLayout = (TableLayout)findViewById(R.id.com0710_billTable);
        // Column 2, the amount column added last in each row, stretches to fill spare width.
        tableLayout.setColumnStretchable(2,true);
        List billDetails = createBillDetails(demandRecord);
        Logger.debug("ViewBillingActivity","Number of detail item=[" + billDetails.size() + "]");
        Iterator iterator = billDetails.iterator();
        while(iterator.hasNext()) {
            ViewBillingActivity.BillDetail billDetail = (ViewBillingActivity.BillDetail)iterator.next();
            TableRow tableRow = new TableRow(this);
            TextView itemNameView = new TextView(this);
            setDefaultCellStyle(itemNameView);
            itemNameView.setText(billDetail.getItemName());
            // Wrap widths are 9 for names, 4 for tax class and 10 for amounts.
            wrapText(itemNameView, 9);
            tableRow.addView(itemNameView);

            TextView taxClassView = new TextView(this);
            setDefaultCellStyle(taxClassView);
            taxClassView.setText(billDetail.getTaxClass());
            wrapText(taxClassView, 4);
            tableRow.addView(taxClassView);

            TextView amountView = new TextView(this);
            setDefaultCellStyle(amountView);
            amountView.setText(billDetail.getAmount());
            wrapText(amountView, 10);
            tableRow.addView(amountView);
            tableLayout.addView(tableRow);
        }

    }

    private void showBillHeader(DemandRecord demandRecord) {
        String demandYearMonth = demandRecord.getDemandYearMonth();
        // The displayed month decides which month button is disabled.
        setupMonthButtons(demandYearMonth);
        StringBuilder phone = new StringBuilder();
        phone.append(OssUtil.formatPhone(OssUtil.getSettingZ0(this)));
        phone.append(this.getString(R.string.com0710_txt01));
        ((TextView)this.findViewById(R.id.com0710_txt01)).setText(phone);
        ((TextView)this.findViewById(R.id.com0710_tview02)).setText(demandRecord.getDemandNo());
        ((TextView)this.findViewById(R.id.com0710_tview03)).setText(getInquiryId());

        TextView monthView = (TextView)this.findViewById(R.id.com0710_tview04);
        StringBuilder month = new StringBuilder(demandYearMonth);
        // For a six-character year-month, the txt11 string goes after the fourth character and
        // txt12 is appended at the end.
        month.insert(4, this.getString(R.string.com0710_txt11)).append(this.getString(R.string.com0710_txt12));
        monthView.setText(month);

        TextView totalView = findViewById(R.id.com0710_tview05);
        totalView.setText((new StringBuilder(demandRecord.getDemandTotal())).append(this.getString(R.string.com0710_txt09)).append(this.getString(R.string.com0710_txt10)));
    }

    private void wrapText(TextView view, int lineLength) {
        StringBuilder builder = new StringBuilder();
        String text = view.getText().toString();
        builder.append(text);

        // Loops text.length()/(lineLength+1) times, each time inserting a newline lineLength
        // characters after the previous one. With lineLength 9, 20 characters loop twice,
        // inserting at 9 and 19 for lines of 9, 9 and 2. 19 characters loop once, giving lines of
        // 9 and 10, and 9 characters stay whole.
        for(int line = 0; line < text.length() / (lineLength + 1); ++line) {
            builder.insert((lineLength + 1) * (line + 1) - 1, '\n');
        }

        view.setText(builder.toString());
    }

    @Override
    protected CommandCode getStatusListener() {
        return OssSettings.CommandCode.COM0710;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("ViewBillingActivity","onCreate");
        super.onCreate(savedInstanceState);
        allowBackKey();

        HashMap rawData = SdkCompat.getSerializableExtra(this.getIntent(), "param", HashMap.class);
        this.billData = new DemandRecord(rawData);

        Calendar baseCal;
        try {
            // When the response code text is not N0000, the month comes from the "base_month"
            // extra in yyyyMM form; otherwise it comes from the record's own demand month.
            if (!ResponseCode.N0000.name().equals(this.billData.getResponseCodeText())) {
                String baseMonth = this.getIntent().getStringExtra("base_month");
                Logger.debug("ViewBillingActivity","baseMonth=[" + baseMonth + "]");
                Date baseDate = (new SimpleDateFormat("yyyyMM")).parse(baseMonth);

                baseCal = new GregorianCalendar();
                baseCal.clear();
                baseCal.setTime(baseDate);
            } else {
                baseCal = this.billData.getDemandMonth();
            }

            this.inquiryId = this.getIntent().getStringExtra("inquiry_id");
        } catch (ParseException exception) {
            Logger.warnException("ViewBillingActivity","Failed to getBillingMonth.", exception);
            // A base month that fails to parse falls back to the current time.
            baseCal = Calendar.getInstance();
        }

        // Labels are derived before handleBillResponse so setupMonthButtons can use them; the base
        // month serves as the date for the no-item case.
        this.monthLabels = getBillingMonths(baseCal);
        handleBillResponse(rawData, this.monthLabels[0]);
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        Logger.debug("ViewBillingActivity","onDestroy");
        super.onDestroy();
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        Logger.debug("ViewBillingActivity","onPause");
        super.onPause();
    }

    /**
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        Logger.debug("ViewBillingActivity","onRestart");
        super.onRestart();
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        Logger.debug("ViewBillingActivity","onResume");
        super.onResume();
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        Logger.debug("ViewBillingActivity","onStart");
        super.onStart();
    }

    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        Logger.debug("ViewBillingActivity","onStop");
        super.onStop();
    }

    private class BillDetail implements Comparable<ViewBillingActivity.BillDetail> {
        private int order;
        private String itemName;
        private String taxClass;
        private String amount;

        public BillDetail(int order, String itemName, String taxClass, String amount) {
            this.order = order;
            this.itemName = itemName;
            this.taxClass = taxClass;
            this.amount = amount;
        }

        public String getAmount() {
            return this.amount;
        }

        public String getItemName() {
            return this.itemName;
        }

        public int getOrder() {
            return this.order;
        }

        public String getTaxClass() {
            return this.taxClass;
        }

        @Override
        public String toString() {
            return "BillDetail=[order=["
                    + this.getOrder() + "],itemName=["
                    + this.getItemName() + "],taxClass=["
                    + this.getTaxClass() + "],amount=["
                    + this.getAmount() + "]]";
        }

        @Override
        public int compareTo(ViewBillingActivity.BillDetail another) {
            // Ascending by show order; equal orders compare as 0.
            if(this.getOrder() < another.getOrder()) {
                return -1;
            } else {
                return (this.getOrder() == another.getOrder()) ? 0 : 1;
            }
        }
    }

    private class BillMonthClickListener implements View.OnClickListener {
        private String month;

        public BillMonthClickListener(String month) {
            this.month = month;
        }

        @Override
        public void onClick(View v) {
            // Reads the inquiry id at click time, not when the listener is created.
            ViewBillingActivity.this.requestBillData(this.month, ViewBillingActivity.this.getInquiryId());
        }
    }

    private class BillRequestCallback implements RequestCallback {
        private String month;

        public BillRequestCallback(String month) {
            this.month = month;
        }

        @Override
        public void onFailure(OssHttpException exception) {
            Logger.errorException("ViewBillingActivity","Failed to send BillRequester. ", exception);
            // Failures go to the API helper's error handling instead of handleBillResponse.
            ViewBillingActivity.this.createOssApi().handleRequestError(exception);
        }

        @Override
        public void onSuccess(Map<String, Object> response) {
            // Replies go through the same handling as the data the screen started with, using the
            // month this callback was created for.
            ViewBillingActivity.this.handleBillResponse(response, this.month);
        }
    }
}
