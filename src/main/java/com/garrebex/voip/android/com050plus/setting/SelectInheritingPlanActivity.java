/*
 * Lets the user pick one of three radio options and, on Next, rewrites the value1 column of the
 * call-values provider rows for the current month and the two months before it, then opens the
 * main dialer. onCreate reads a CarrierType from the launching Intent and relabels the first two
 * radios with that carrier's plan names. The click handler builds three month/year unit keys and
 * calls applyPlanToUnit for each. applyPlanToUnit reads the checked radio through
 * getSelectedPlanId on every call.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Calendar;

import app.carrier.CarrierType;
import app.settings.OssUtil;
import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.provider.AppDataContract.CallValues;
import app.screen.OssSettings.CommandCode;
import util.Logger;
import util.SdkCompat;

public class SelectInheritingPlanActivity extends BasicOssActivity {

    /**
     * Maps the checked radio to 1 or 2; any other id, including -1 when nothing is checked, falls
     * through to 3.
     */
    private int getSelectedPlanId() {
        RadioGroup group = (RadioGroup)findViewById(R.id.com0221_radioGroup01);
        switch(group.getCheckedRadioButtonId()) {
            case R.id.com0221_radio01:
                return 1;
            case R.id.com0221_radio02:
                return 2;
            default:
                return 3;
        }
    }


    @Override
    protected CommandCode getStatusListener() {
        return CommandCode.COM0221;
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Logger.debug("SelectInheritingPlanActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com0221);
        allowBackKey();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Read from the extras bundle as a CarrierType; it selects which string array labels the
        // radios in showPlanNames.
        CarrierType carrierType = SdkCompat.getSerializableExtraBundle(bundle, "key_is_old_carrier", CarrierType.class);

        showPlanNames(carrierType);

        final Button nextBtn = (Button)findViewById(R.id.com0221_btn01);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.MONTH is zero-based, so currentMonth is 0 for January; each unit is
                // written as a 1-based month, a slash and the year.
                Calendar cal = OssUtil.toLocalCalendar(SelectInheritingPlanActivity.this, Calendar.getInstance());
                int currentMonth = cal.get(Calendar.MONTH);
                int currentYear = cal.get(Calendar.YEAR);
                StringBuilder strBuilder = new StringBuilder();
                // This month
                strBuilder.append(currentMonth+1).append("/").append(currentYear);
                applyPlanToUnit(strBuilder.toString());
                // Last month
                int newYear = (currentMonth < 1) ? 1 : 0;
                strBuilder.setLength(0);
                strBuilder.append((newYear != 0) ? (currentMonth+12) : currentMonth ).append("/").append((newYear != 0) ? (currentYear-1) : currentYear);
                applyPlanToUnit(strBuilder.toString());
                // two months ago
                newYear = (currentMonth-1 < 1) ? 1 : 0;
                strBuilder.setLength(0);
                strBuilder.append((newYear != 0) ? (currentMonth+11) : (currentMonth-1) ).append("/").append((newYear != 0) ? (currentYear-1) : currentYear);
                applyPlanToUnit(strBuilder.toString());
                // Reached only after all three units are written, since each applyPlanToUnit call
                // runs its query and update synchronously on this thread.
                OssUtil.startMainDialer(SelectInheritingPlanActivity.this);
            }
        });
    }

    /**
     * Looks up rows whose unit matches and, only if at least one exists, updates every matching
     * row; the selection embeds the unit text directly between quotes.
     */
    private void applyPlanToUnit(String unit) {
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(CallValues.CONTENT_URI, null, "unit='" + unit + "'", null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                float fReturn = 0;
                // Option 1 leaves values empty so nothing is written; option 2 copies value2 from
                // the first matching row into value1; option 3 sets value1 to zero.
                switch(getSelectedPlanId()) {
                    case 1:
                        break;
                    case 2:
                    {
                        int amountIndex = cursor.getColumnIndex("value2");
                        fReturn = cursor.getFloat(amountIndex);
                        values.put("value1", fReturn);
                    }
                        break;
                    case 3:
                    {
                        values.put("value1", 0.0F);
                    }
                        break;
                    default:
                        break;
                }
                // Skips the update for option 1, where no column was put.
                if(values.size() != 0) {
                    getContentResolver().update(CallValues.CONTENT_URI, values, "unit='" + unit + "'", null);
                }
            }
            // Closed whenever the query returned a cursor, including when it had no rows.
            cursor.close();
        }
    }

    /**
     * Only AU, SOFTBANK and NTT_DOCOMO pick an array; for any other carrier resId stays 0 and the
     * radios keep their layout text. The chosen array needs at least two entries, for the first
     * and second radio; the third radio is not relabelled here.
     */
    private void showPlanNames(CarrierType carrierType) {
        int resId = 0;
        switch(carrierType) {
            case AU:
                resId = R.array.com0220_au_plan;
                break;
            case SOFTBANK:
                resId =  R.array.com0220_softbank_plan;
                break;
            case NTT_DOCOMO:
                resId =  R.array.com0220_docomo_plan;
                break;
        }
        if (resId != 0) {
            String[] plans = getResources().getStringArray(resId);
            RadioButton radioBtn = (RadioButton)findViewById(R.id.com0221_radio01);
            radioBtn.setText(plans[0]);
            radioBtn = (RadioButton)findViewById(R.id.com0221_radio02);
            radioBtn.setText(plans[1]);
        }
    }

    /**
     * The lifecycle overrides from here on only log the callback name and delegate to the
     * superclass.
     */
    @Override
    protected void onDestroy() {
        Logger.debug("SelectInheritingPlanActivity", "onDestroy");
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        Logger.debug("SelectInheritingPlanActivity", "onPause");
        super.onPause();
    }
    @Override
    protected void onRestart() {
        Logger.debug("SelectInheritingPlanActivity", "onRestart");
        super.onRestart();
    }
    @Override
    protected void onResume() {
        Logger.debug("SelectInheritingPlanActivity", "onResume");
        super.onResume();
    }
    @Override
    protected void onStart() {
        Logger.debug("SelectInheritingPlanActivity", "onStart");
        super.onStart();
    }
    @Override
    protected void onStop() {
        Logger.debug("SelectInheritingPlanActivity", "onStop");
        super.onStop();
    }
}
