/*
 * Displays whether international calling is barred, based on a contract form passed in the "param"
 * extra, and offers a button that opens a web page about the option. onCreate parses the form,
 * checks that its parallel lists agree in size, and stores the result of
 * isInternationalCallDisabled in a field. onResume reads that field each time to set the legend
 * text.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

import api.response.AbstractContractForm.InternationalCallOption;
import api.response.FullContractForm;
import app.screen.OssSettings;
import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.settings.ImsSettingsUtils;
import util.Logger;
import util.SdkCompat;

public class InternationalCallActivity extends BasicOssActivity
{
    private Button optionButton;
    /**
     * Set once in onCreate and read on every onResume. It stays false if onCreate returns early on
     * bad data.
     */
    private boolean internationalCallDisabled;

    private boolean isInternationalCallDisabled(FullContractForm response) {
        int size = response.getOptServCdCount();
        int i;

        // Searches for the first option entry whose type is the disable-international-call option.
        for (i = 0; i < size; ++i) {
            if (response.getOptionServiceType(i) == InternationalCallOption.DISABLE_INTERNATIONAL_CALL) {
                break;
            }
        }

        // If no entry matches, i ends equal to size and the result is false. Otherwise the
        // contract flag at the same index decides. For example, types [X, DISABLE] with flags [0,
        // 1] give i = 1, which returns true.
        return i != size && response.getContractUm(i) == 1;
    }

    @Override
    protected OssSettings.CommandCode getStatusListener() {
        return OssSettings.CommandCode.COM0708;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("InternationalCallActivity", "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com0708);
        allowBackKey();

        @SuppressWarnings("unchecked")
        FullContractForm response = new FullContractForm(SdkCompat.getSerializableExtra(getIntent(), "param", HashMap.class));
        int numOfOptSerivce = response.getOptServCdCount();

        // A nonzero option count whose parallel lists disagree in size shows the bad-response
        // alert. It returns before the flag and the button listener are set.
        if ((numOfOptSerivce != 0) && ((numOfOptSerivce != response.getOptServCdCount()) || (numOfOptSerivce != response.getContractUmCount())) ) {
            Logger.error("InternationalCallActivity", "Invalid data. NumOfOptSerivce=[" + numOfOptSerivce + "]"
                     + ", NumOfOptServiceCode=[" + response.getOptServCdCount() + "]"
                     + ", NumOfWhetherContracted=[" + response.getContractUmCount() + "]");
            showAlertByResIdWithScreen(R.string.oss_app_err_bad_response_9710, OssSettings.CommandCode.COM0601);
            return;
        }

        int numOfCampaign = response.getCampCdName();

        // Applies the same consistency rule to the campaign lists before the form is used further.
        if ((numOfCampaign != 0) && ((numOfCampaign != response.getCampCdCount()) || (numOfCampaign != response.getCampNmCount())) ) {
            Logger.error("InternationalCallActivity", "Invalid data. NumOfCampaign=[" + numOfCampaign + "]"
                     + ", NumOfOptCampaignCode=[" + response.getCampCdCount() + "]"
                     + ", NumOfWhetherContracted=[" + response.getCampNmCount() + "]");
            showAlertByResIdWithScreen(R.string.oss_app_err_bad_response_9710, OssSettings.CommandCode.COM0601);
            return;
        }

        internationalCallDisabled = isInternationalCallDisabled(response);

        optionButton = (Button) findViewById(R.id.com0708_btn01);
        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InternationalCallActivity.this, WebViewActivity.class);
                intent.putExtra("target_url",
                                ImsSettingsUtils.decryptValue(getString(R.string.defval_web_intlcall)));
                intent.putExtra("target_url_title",
                                getString(R.string.web_intlcall_title));
                intent.putExtra("method", 1);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        Logger.debug("InternationalCallActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.debug("InternationalCallActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Logger.debug("InternationalCallActivity", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Logger.debug("InternationalCallActivity", "onResume");
        super.onResume();

        int legendRes;

        // The legend is refreshed on every resume from the stored flag, so it shows txt04 when
        // calling is barred and txt05 otherwise.
        if ( internationalCallDisabled ) {
            legendRes = R.string.com0708_txt04;
        } else {
            legendRes = R.string.com0708_txt05;
        }

        ((EditText) findViewById(R.id.com0708_etxt01)).setText(legendRes);
    }

    @Override
    protected void onStart() {
        Logger.debug("InternationalCallActivity", "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.debug("InternationalCallActivity", "onStop");
        super.onStop();
    }
}
