/*
 * Shows the account administration menu and wires its buttons to screens for customer data,
 * password, card data, web call and option settings, cancellation, international calls and
 * billing. The contract data arrives as a HashMap in the intent extra param and is kept in params.
 * Most child screens receive that map as is, and other code reads values from it through
 * FullContractForm when needed. The billing button is the only one that sends a request first:
 * loadBillingData sends a SykiSkyInfRequest for the bill month through an HttpRequestTask session,
 * and BillCallback opens ViewBillingActivity only for accepted results. Pressing back leads to
 * SettingIndexActivity.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.activity.OnBackPressedCallback;

import com.garrebex.voip.android.sdk050voip.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.message.SykiSkyInfRequest;
import api.request.HttpRequestTask;
import api.request.OssHttpException;
import api.request.RequestCallback;
import api.response.AbstractContractForm;
import api.response.BasicOssHttpResponse;
import api.response.DemandRecord;
import api.response.FullContractForm;

import app.screen.OssSettings;
import app.settings.OssUtil;

import util.Logger;
import util.SdkCompat;

public class AdministrationMenuActivity extends BasicOssActivity {
    /**
     * Year-month string of the last billing request; loadBillingData sets it and openBilling
     * forwards it as base_month.
     */
    private String baseMonth;
    /**
     * Contract data from the launching intent; every FullContractForm in this activity wraps this
     * same map.
     */
    private HashMap<String, Object> params;

    /**
     * Receives the result of the billing request started by loadBillingData.
     */
    private class BillCallback implements RequestCallback {
        @Override
        public void onFailure(OssHttpException ossHttpException) {
            Logger.warn("AdministrationMenuActivity", "Failed to send BillRequester. ", ossHttpException);
            // Transport and request failures go to the shared OSS error handling, and no billing
            // screen opens.
            createOssApi().handleRequestError(ossHttpException);
        }

        @Override
        public void onSuccess(Map<String, Object> responseMap) {
            Logger.debug("AdministrationMenuActivity", "Received BillRequester response.");
            DemandRecord demandRecord = new DemandRecord((HashMap<String, Object>) responseMap);
            // The billing screen opens for NO_ERR, for EXCEPTIONAL_ERR_CD with error code E0515 or
            // E0516, and for EXCEPTIONAL_RESP_CD with response code E4000. For example,
            // EXCEPTIONAL_ERR_CD with any other error code ends at the early return without
            // opening anything.
            BasicOssHttpResponse.ResultCode result = validateOssResponse(demandRecord);
            if (result != BasicOssHttpResponse.ResultCode.NO_ERR) {
                if (result != BasicOssHttpResponse.ResultCode.EXCEPTIONAL_ERR_CD) {
                    if (result == BasicOssHttpResponse.ResultCode.EXCEPTIONAL_RESP_CD
                            && demandRecord.getResponseCode() == BasicOssHttpResponse.ResponseCode.E4000) {
                        openBilling(demandRecord);
                        return;
                    }
                    return;
                } else if (demandRecord.getErrorCode() != BasicOssHttpResponse.ErrorCode.E0516
                        && demandRecord.getErrorCode() != BasicOssHttpResponse.ErrorCode.E0515) {
                    return;
                }
            }
            openBilling(demandRecord);
        }
    }

    private HashMap<String, String> buildRequestParams(String month, String referId) {
        // Capacity 2 matches the two entries: referId goes under bundleID and the month under
        // inDemdYM.
        HashMap<String, String> requestParams = new HashMap<>(2);
        requestParams.put("bundleID", referId);
        requestParams.put("inDemdYM", month);
        return requestParams;
    }

    private List<View> getMenuButtons() {
        // The list follows the layout ids btn01 to btn08; the same full list goes to
        // linkRelatedButtons, each HttpRequestTask and enableButtonsDelayed.
        List<View> buttons = new ArrayList<>(8);
        buttons.add(findViewById(R.id.com0701_btn01));
        buttons.add(findViewById(R.id.com0701_btn02));
        buttons.add(findViewById(R.id.com0701_btn03));
        buttons.add(findViewById(R.id.com0701_btn04));
        buttons.add(findViewById(R.id.com0701_btn05));
        buttons.add(findViewById(R.id.com0701_btn06));
        buttons.add(findViewById(R.id.com0701_btn07));
        buttons.add(findViewById(R.id.com0701_btn08));
        return buttons;
    }

    private void loadBillingData() {
        FullContractForm contractForm = new FullContractForm(params);
        Calendar calendar;
        try {
            // Falls back to the current month when the contract has no bill base month or reading
            // it throws; for example, a null base month requests this month's bill.
            Calendar base = contractForm.getBillBaseMonth();
            calendar = base != null ? base : Calendar.getInstance();
        } catch (OssHttpException e) {
            calendar = Calendar.getInstance();
        }
        String yearMonth = OssUtil.formatYearMonth(calendar);
        // Saved so that openBilling can pass on which month was requested.
        baseMonth = yearMonth;
        HashMap<String, String> requestParams = buildRequestParams(yearMonth, contractForm.getChargeReferId());
        // Each click creates a new session, which is registered before start and given the menu
        // buttons; the result arrives in BillCallback.
        setOssSession(new HttpRequestTask(this, new BillCallback(), getMenuButtons()));
        getOssSession().start(new SykiSkyInfRequest(this, createHttpClient(), "compatibility", requestParams));
    }

    private void openBilling(DemandRecord record) {
        Intent intent = new Intent(this, ViewBillingActivity.class);
        // Passes on the whole response map together with the month and the charge reference id,
        // which is read again from params.
        intent.putExtra("param", record.getResponseMap());
        intent.putExtra("base_month", baseMonth);
        intent.putExtra("inquiry_id", new FullContractForm(params).getChargeReferId());
        startActivity(intent);
    }

    @Override
    protected OssSettings.CommandCode getStatusListener() {
        // Identifies this screen to the base activity as COM0701.
        return OssSettings.CommandCode.COM0701;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info("AdministrationMenuActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com0701);

        // Back presses open SettingIndexActivity with CLEAR_TOP and no animation.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Intent intent = new Intent(AdministrationMenuActivity.this, SettingIndexActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
        allowBackKey();
        // Must be read before any listener or FullContractForm uses params; the cast expects the
        // extra to be a map from strings to objects.
        params = (HashMap<String, Object>) SdkCompat.getSerializableExtra(getIntent(), "param", HashMap.class);
        linkRelatedButtons(getMenuButtons());
        // The first two buttons are cast to OssButton, so the layout must supply that type for
        // these ids.
        OssButton btnCustomerInfo = (OssButton) findViewById(R.id.com0701_btn01);
        View.OnClickListener customerInfoListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(AdministrationMenuActivity.this, ChangeCustomerInformationActivity.class);
                        intent.putExtra("param", params);
                        startActivity(intent);
                    }
                };
        btnCustomerInfo.setOnClickListener(customerInfoListener);
        OssButton btnChangePassword = (OssButton) findViewById(R.id.com0701_btn02);
        View.OnClickListener changePasswordListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(AdministrationMenuActivity.this, ChangePasswordActivity.class);
                        intent.putExtra("param", params);
                        startActivity(intent);
                    }
                };
        btnChangePassword.setOnClickListener(changePasswordListener);
        Button btnCardInfo = findViewById(R.id.com0701_btn03);
        View.OnClickListener cardInfoListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The payment means is read from params at click time.
                        AbstractContractForm contractForm = new FullContractForm(params);
                        Intent intent;
                        // Card information can only be changed for payment means "03" and "02".
                        if ("03".equals(contractForm.getPayMeans())
                                || "02".equals(contractForm.getPayMeans())) {
                            intent = new Intent(AdministrationMenuActivity.this, ChangeCardInformationActivity.class);
                        } else {
                            intent = new Intent(AdministrationMenuActivity.this, DontChangeCardInformationActivity.class);
                        }
                        intent.putExtra("param", params);
                        startActivity(intent);
                    }
                };
        btnCardInfo.setOnClickListener(cardInfoListener);
        Button btnViewBilling = findViewById(R.id.com0701_btn07);
        View.OnClickListener viewBillingListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadBillingData();
                    }
                };
        btnViewBilling.setOnClickListener(viewBillingListener);
        // Hides the billing button when the contract has no bill base month.
        FullContractForm contractForm = new FullContractForm(params);
        try {
            if (contractForm.getBillBaseMonth() == null) {
                btnViewBilling.setVisibility(View.GONE);
            }
        } catch (OssHttpException ossHttpException) {
            // On a bad response, shows the alert for COM0601 and returns, so buttons 04, 05, 08
            // and 06 below get no listeners.
            showAlertByResIdWithScreen(R.string.oss_app_err_bad_response_9710, OssSettings.CommandCode.COM0601);
            return;
        }
        // Both web buttons use this one URL; they differ only in title and req_screen_id, which is
        // 002 for the call settings and 001 for the options.
        final String targetUrl = OssUtil.getD0Setting(AdministrationMenuActivity.this);
        Button btnBasicOptions = findViewById(R.id.com0701_btn04);
        View.OnClickListener basicOptionsListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AdministrationMenuActivity.this, WebViewActivity.class);
                intent.putExtra("target_url", targetUrl);
                intent.putExtra("target_url_title", getString(R.string.web_call_title));
                intent.putExtra("method", 2);
                // The current session id goes with the request, and is_come_from_admin_menu marks
                // this menu as the origin.
                intent.putExtra("unique_id", getSessionId());
                intent.putExtra("req_screen_id", "002");
                intent.putExtra("is_come_from_admin_menu", true);
                startActivity(intent);
            }
        };
        btnBasicOptions.setOnClickListener(basicOptionsListener);
        Button btnAdvancedOptions = findViewById(R.id.com0701_btn05);
        View.OnClickListener advancedOptionsListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AdministrationMenuActivity.this, WebViewActivity.class);
                intent.putExtra("target_url", targetUrl);
                intent.putExtra("target_url_title", getString(R.string.web_option_title));
                intent.putExtra("method", 2);
                intent.putExtra("unique_id", getSessionId());
                intent.putExtra("req_screen_id", "001");
                intent.putExtra("is_come_from_admin_menu", true);
                startActivity(intent);
            }
        };
        btnAdvancedOptions.setOnClickListener(advancedOptionsListener);
        Button btnInternationalCall = findViewById(R.id.com0701_btn08);
        View.OnClickListener internationalCallListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AdministrationMenuActivity.this, InternationalCallActivity.class);
                // Like the other child screens, this one receives the full contract map together
                // with the admin-menu origin flag.
                intent.putExtra("param", params);
                intent.putExtra("is_come_from_admin_menu", true);
                startActivity(intent);
            }
        };
        btnInternationalCall.setOnClickListener(internationalCallListener);
        Button btnCancellation = findViewById(R.id.com0701_btn06);
        View.OnClickListener cancellationListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AdministrationMenuActivity.this, CancellationActivity.class);
                intent.putExtra("param", params);
                startActivity(intent);
            }
        };
        btnCancellation.setOnClickListener(cancellationListener);
    }

    /**
     * This and the remaining lifecycle overrides only log and call super, except onPause.
     */
    @Override
    protected void onDestroy() {
        Logger.info("AdministrationMenuActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.info("AdministrationMenuActivity", "onPause");
        super.onPause();
        // After pausing, schedules the same full button list to be enabled again after a delay.
        enableButtonsDelayed(getMenuButtons());
    }

    @Override
    protected void onRestart() {
        Logger.info("AdministrationMenuActivity", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Logger.info("AdministrationMenuActivity", "onResume");
        super.onResume();
    }

    @Override
    protected void onStart() {
        Logger.info("AdministrationMenuActivity", "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.info("AdministrationMenuActivity", "onStop");
        super.onStop();
    }
}
