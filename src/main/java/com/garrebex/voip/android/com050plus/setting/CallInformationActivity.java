/*
 * Shows call usage for the current month and the two months before it: call count, duration,
 * charge and the value1 amount. It can also show a region label with a help link. onCreate caches
 * the four TextViews, the MessageFormat patterns and the CallServiceResolver. onResume then loads
 * the current month, builds the region row and wires the three month buttons, in that order,
 * because the button labels and keys read the mMonthPurge and mCurrentYear fields that the load
 * sets. Each load queries the CallValues provider for the row whose unit equals the month and
 * year, copies the first row into shared fields and formats them into the views. The month button
 * that was last loaded is disabled to mark it as selected.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.AppDataContract.CallValues;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import app.settings.OssUtil;
import app.carrier.CarrierType;
import app.call.resolver.CallServiceResolver;
import app.screen.OssSettings.CommandCode;
import util.Logger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 通話利用状況画面クラス
 */
public class CallInformationActivity extends BasicOssActivity {

    //-----------------------------------------------------
    // Static Fields
    //-----------------------------------------------------
    private static final String TAG = "SettingIndexActivity";

    //-----------------------------------------------------
    // Fields
    //-----------------------------------------------------
    private TextView mTxt01;                            //通話回数
    private TextView mTxt02;                            //通話時間
    private TextView mTxt03;                            //利用料金
    /**
     * Shows the value1 column of the selected month, rounded up and formatted through CONTENTS6.
     */
    private TextView mTxt06_value;

    /**
     * MessageFormat patterns read from string resources in onCreate: CONTENTS1 takes the call
     * count, CONTENTS2 three duration parts, CONTENTS3 and CONTENTS6 the rounded amounts, and
     * CONTENTS4 the short month name used on the buttons.
     */
    private String  CONTENTS1;
    private String  CONTENTS2;
    private String  CONTENTS3;
    private String  CONTENTS6;
    private String  CONTENTS4;

    /**
     * Set in setupMonthButtons when the month one or two back falls in the previous year; the
     * button listeners read them at click time to pick both the month and the year of the query
     * key.
     */
    private boolean beforeOneMonth = false;
    private boolean beforeTwoMonth = false;

    // 通話データ用
    private int            mMonthPurge;       // 表示対象とする最新の月
    /**
     * Set together with mMonthPurge by loadCalendarMonth; both stay 0 until the first onResume.
     */
    private int            mCurrentYear = 0;  // 表示対象とする年
    /**
     * Values of the last loaded row, shared by every load path and overwritten on each button
     * press; they are reset to 0 when no row matches.
     */
    private long           callCount = 0;
    private long           callDur   = 0;
    private float          Charge    = 0;
    private float          Charge6   = 0;
    /**
     * Obtained in onCreate and used by setupRegionLabel to fetch the carrier's region entries.
     */
    private CallServiceResolver dataService = null;

    //指定されたカーソルオブジェクトに対して、カーソルを閉じます
    private void closeCursor( Cursor cursor )
    {
        // The null check lets callers pass a query result straight in, since ContentResolver.query
        // may return null.
        if( cursor != null )
        {
            cursor.close();
        }
    }

    //現在の月を読み出します
    private void loadCalendarMonth()
    {
        Calendar cal = Calendar.getInstance();
        // Month and year are read only after OssUtil.toLocalCalendar has converted the instance.
        cal = OssUtil.toLocalCalendar(this, cal);

        // Calendar.MONTH is 0-based, so adding 1 gives 1 for January through 12 for December, the
        // form used in the unit key.
        mMonthPurge = cal.get(Calendar.MONTH) + 1;
        mCurrentYear = cal.get(Calendar.YEAR);
    }

    /**
     * Looks up a display name for the saved region of the saved carrier; the region text, note and
     * help button are set up only when a name was found, otherwise the four region views are
     * hidden.
     */
    private void setupRegionLabel() {
        final String carrier = OssUtil.getSettingL2Str(this);
        final String region = OssUtil.getSettingM2(this);
        int regionNameId = -1;
        // For the OTHER carrier no lookup happens, so regionNameId stays -1 and the row is hidden.
        if (!carrier.equals(CarrierType.OTHER.name())) {
            ArrayList<String[]> entries = dataService.getContactEntries(this, carrier);
            // Each entry holds the region key at index 0 and a string resource name at index 1;
            // the loop does not stop at a match, so if several entries share the key the last one
            // wins.
            for (int j = 0; j < entries.size(); j++) {
                String[] element = entries.get(j);
                if (region.equals(element[0])) {
                    // Resolves the resource name to a string id in this package at run time.
                    regionNameId = getResources().getIdentifier(element[1], "string", this.getPackageName());
                }
            }
        }

        if (regionNameId != -1) {
            ((Button)findViewById(R.id.com0603_btn4)).setOnClickListener(createHelpClickListener());
            ((TextView)findViewById(R.id.com0603_txt05)).setText(regionNameId);
            ((TextView)findViewById(R.id.com0603_txt09)).setText(R.string.com0603_txt09_au);
        } else {
            findViewById(R.id.com0603_frame01).setVisibility(View.GONE);
            findViewById(R.id.com0603_txt04).setVisibility(View.GONE);
            findViewById(R.id.com0603_txt09).setVisibility(View.GONE);
            findViewById(R.id.com0603_btn4).setVisibility(View.GONE);
        }
    }

    //通話利用状況のボタンが押された時の動作を定義します。
    private void setupMonthButtons() {
        final Context contxet = getApplicationContext();
        //現月(初期表示)
        Button btn1 = (Button)findViewById(R.id.com0603_btn1);
        // The label shows the current month; its listener reloads that month's row.
        btn1.setText(MessageFormat.format(CONTENTS4, OssUtil.getMonthShortString(contxet, mMonthPurge)));
        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabling the pressed button and enabling the other two marks which month is on
                // screen.
                findViewById(R.id.com0603_btn1).setEnabled(false);
                findViewById(R.id.com0603_btn2).setEnabled(true);
                findViewById(R.id.com0603_btn3).setEnabled(true);

                // The key is the month then the year with no zero padding, so March gives 3, a
                // slash and the year; it must match the provider's unit column exactly.
                String searchUnit = mMonthPurge + "/" + mCurrentYear;
                ContentResolver resolver = getContentResolver();
                Cursor cursor = resolver.query(CallValues.CONTENT_URI, null,
                        "unit='" + searchUnit + "'", null,
                        null);
                // Only the first row is read; a null cursor or no matching row shows zeros instead
                // of keeping the previous month's numbers.
                if (cursor != null && cursor.moveToFirst()) {
                    callCount = cursor.getLong(cursor
                            .getColumnIndex("count"));
                    callDur = cursor.getLong(cursor
                            .getColumnIndex("duration"));
                    Charge = cursor.getFloat(cursor
                            .getColumnIndex("charge"));
                    Charge6 = cursor.getFloat(cursor
                            .getColumnIndex("value1"));
                } else {
                    callCount = 0;
                    callDur = 0;
                    Charge = 0;
                    Charge6 = 0;
                }
                closeCursor(cursor);
                mTxt01.setText(MessageFormat.format(CONTENTS1, String.format("%d", callCount)));
                // Duration is split by 3600 and 60 into hours, minutes and seconds: 3725 gives 1,
                // 2 and 5.
                mTxt02.setText(MessageFormat.format(CONTENTS2,
                        String.valueOf((int) (callDur / 3600)),
                        String.valueOf((int) (callDur % 3600 / 60)),
                        String.valueOf((int) (callDur % 60))
                ));
                // Amounts are rounded up to whole units and right-aligned in six characters: 12.1
                // becomes 13, printed as four spaces then 13.
                mTxt03.setText(MessageFormat.format(CONTENTS3, String.format(
                        "%6d", (int) Math.ceil(Charge))));
                mTxt06_value.setText(MessageFormat.format(CONTENTS6,
                        String.format("%6d",
                                (int) Math.ceil(Charge6))));
            }
        });

        // The wrap is decided once here from mMonthPurge; in January 1 - 1 < 1, so the flag is
        // set.
        beforeOneMonth = false;         //1ケ月前フラッグ未設定
        if (mMonthPurge - 1 < 1) {      //1ケ月前が前年の場合
            beforeOneMonth = true;      //1ケ月前フラッグ設定
        }
        //1ケ月前
        Button btn2 = (Button) findViewById(R.id.com0603_btn2);
        // The previous month wraps by adding 11: January (1) shows month 12, otherwise mMonthPurge
        // - 1.
        btn2.setText(MessageFormat.format(CONTENTS4, OssUtil.getMonthShortString(contxet, (mMonthPurge - 1 < 1) ? mMonthPurge + 11 : mMonthPurge - 1)));
        btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                findViewById(R.id.com0603_btn1).setEnabled(true);
                findViewById(R.id.com0603_btn2).setEnabled(false);
                findViewById(R.id.com0603_btn3).setEnabled(true);

                // The flag wraps both parts of the key: in January it looks up month 12 of the
                // previous year.
                String searchUnit = (beforeOneMonth ? mMonthPurge + 11 : mMonthPurge - 1) + "/" + (beforeOneMonth ? mCurrentYear - 1 : mCurrentYear);
                ContentResolver resolver = getContentResolver();
                Cursor cursor = resolver.query(CallValues.CONTENT_URI, null,
                        "unit='" + searchUnit + "'", null,
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    callCount = cursor.getLong(cursor
                            .getColumnIndex("count"));
                    callDur = cursor.getLong(cursor
                            .getColumnIndex("duration"));
                    Charge = cursor.getFloat(cursor
                            .getColumnIndex("charge"));
                    Charge6 = cursor.getFloat(cursor
                            .getColumnIndex("value1"));
                } else {
                    callCount = 0;
                    callDur = 0;
                    Charge = 0;
                    Charge6 = 0;
                }
                closeCursor(cursor);
                mTxt01.setText(MessageFormat.format(CONTENTS1, String.format("%d", callCount)));
                mTxt02.setText(MessageFormat.format(CONTENTS2,
                        String.valueOf((int) (callDur / 3600)),
                        String.valueOf((int) (callDur % 3600 / 60)),
                        String.valueOf((int) (callDur % 60))
                ));
                mTxt03.setText(MessageFormat.format(CONTENTS3, String.format(
                        "%6d", (int) Math.ceil(Charge))));
                mTxt06_value.setText(MessageFormat.format(CONTENTS6,
                        String.format("%6d",
                                (int) Math.ceil(Charge6))));
            }
        });

        // Two months back crosses into the previous year in January and February.
        beforeTwoMonth = false;        //2ケ月前フラッグ未設定
        if (mMonthPurge - 2 < 1) {     //2ケ月前が前年の場合
            beforeTwoMonth = true;     //2ケ月前フラッグ設定
        }
        //2ケ月前
        Button btn3 = (Button) findViewById(R.id.com0603_btn3);
        // The wrap adds 10: January (1) gives 11 and February (2) gives 12; from March on it
        // subtracts 2.
        btn3.setText(MessageFormat.format(CONTENTS4, OssUtil.getMonthShortString(contxet, (mMonthPurge - 2 < 1) ? mMonthPurge + 10 : mMonthPurge - 2)));
        btn3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                findViewById(R.id.com0603_btn1).setEnabled(true);
                findViewById(R.id.com0603_btn2).setEnabled(true);
                findViewById(R.id.com0603_btn3).setEnabled(false);

                // Same wrap as the label, with the year lowered by one when beforeTwoMonth is set,
                // so February looks up month 12 of the previous year.
                String searchUnit = (beforeTwoMonth ? mMonthPurge + 10 : mMonthPurge - 2) + "/" + (beforeTwoMonth ? mCurrentYear - 1 : mCurrentYear);
                ContentResolver resolver = getContentResolver();
                Cursor cursor = resolver.query(CallValues.CONTENT_URI, null,
                        "unit='" + searchUnit + "'", null,
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    callCount = cursor.getLong(cursor
                            .getColumnIndex("count"));
                    callDur = cursor.getLong(cursor
                            .getColumnIndex("duration"));
                    Charge = cursor.getFloat(cursor
                            .getColumnIndex("charge"));
                    Charge6 = cursor.getFloat(cursor
                            .getColumnIndex("value1"));
                } else {
                    callCount = 0;
                    callDur = 0;
                    Charge = 0;
                    Charge6 = 0;
                }
                closeCursor(cursor);
                mTxt01.setText(MessageFormat.format(CONTENTS1, String.format("%d", callCount)));
                mTxt02.setText(MessageFormat.format(CONTENTS2,
                        String.valueOf((int) (callDur / 3600)),
                        String.valueOf((int) (callDur % 3600 / 60)),
                        String.valueOf((int) (callDur % 60))
                ));
                mTxt03.setText(MessageFormat.format(CONTENTS3, String.format(
                        "%6d", (int) Math.ceil(Charge))));
                mTxt06_value.setText(MessageFormat.format(CONTENTS6, String.format("%6d", (int) Math.ceil(Charge6))));
            }
        });
    }

    /**
     * The returned listener opens WebViewActivity with the help URL, passed through
     * ImsSettingsUtils.decryptValue, its title and a method extra of 1.
     */
    private View.OnClickListener createHelpClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(CallInformationActivity.this, WebViewActivity.class);
                i.putExtra("target_url", ImsSettingsUtils.decryptValue(getString(ImsTypeHolder.StringIds.helpUrl())));
                i.putExtra("target_url_title", getString(ImsTypeHolder.StringIds.helpTitle()));
                i.putExtra("method", 1);
                startActivity(i);
            }
        };
    }

    //今月の通話利用状況を表示します。
    private void loadCurrentMonthData() {
        // The current month is the initial selection, so its button starts disabled.
        findViewById(R.id.com0603_btn1).setEnabled(false);

        // Must run before the key is built and before setupMonthButtons, which reads the month and
        // year this sets.
        loadCalendarMonth();    //現在の月を読み出し

        String searchUnit = mMonthPurge + "/" + mCurrentYear;
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(CallValues.CONTENT_URI, null,
                "unit='" + searchUnit + "'", null,
                null);
        // Same query and fallback to zeros as the button listeners.
        if (cursor != null && cursor.moveToFirst()) {
            callCount = cursor.getLong(cursor
                    .getColumnIndex("count"));
            callDur = cursor.getLong(cursor
                    .getColumnIndex("duration"));
            Charge = cursor.getFloat(cursor
                    .getColumnIndex("charge"));
            Charge6 = cursor.getFloat(cursor
                    .getColumnIndex("value1"));
        } else {
            callCount = 0;
            callDur = 0;
            Charge = 0;
            Charge6 = 0;
        }
        closeCursor(cursor);

        mTxt01.setText(MessageFormat.format(CONTENTS1, String.format("%d", callCount)));
        mTxt02.setText(MessageFormat.format(CONTENTS2,
                String.valueOf((int) (callDur / 3600)),
                String.valueOf((int) (callDur % 3600 / 60)),
                String.valueOf((int) (callDur % 60))
        ));
        mTxt03.setText(MessageFormat.format(CONTENTS3, String.format(
                "%6d", (int) Math.ceil(Charge))));
        mTxt06_value.setText(MessageFormat.format(CONTENTS6,
                String.format("%6d", (int) Math.ceil(Charge6))));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com0603);
        allowBackKey();

        // The cast expects a CallServiceResolver at this index; setupRegionLabel depends on it.
        dataService = (CallServiceResolver) SpitzApplication
                .getServiceObject(2);

        mTxt01 = (TextView) findViewById(R.id.com0603_txt01);
        mTxt02 = (TextView) findViewById(R.id.com0603_txt02);
        mTxt03 = (TextView) findViewById(R.id.com0603_txt03);
        mTxt06_value = (TextView) findViewById(R.id.com0603_txt06);
        // Patterns are read once here and reused by every load.
        CONTENTS1 = getString(R.string.com0603_txt10);
        CONTENTS2 = getString(R.string.com0603_txt11);
        CONTENTS3 = getString(R.string.com0603_txt12);
        CONTENTS6 = getString(R.string.com0603_txt13);
        CONTENTS4 = getString(R.string.com0603_txt14);
    }

    @Override
    protected void onStart() {
        Logger.log(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Logger.log(TAG, "onResume");
        super.onResume();

        //今月の通話利用状況を表示します。
        loadCurrentMonthData();

        // The region row and month buttons are rebuilt on every resume, after the load has set the
        // current month.
        setupRegionLabel();
        //通話利用状況のボタンが押された時の動作を定義します。
        setupMonthButtons();
    }

    @Override
    protected void onPause() {
        Logger.log(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Logger.log(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onRestart() {
        Logger.log(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        Logger.log(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected CommandCode getStatusListener() {
        return CommandCode.COM0603;
    }
}
