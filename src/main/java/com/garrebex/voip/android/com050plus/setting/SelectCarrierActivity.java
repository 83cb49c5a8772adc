/*
 * Lets the user choose a carrier and a plan for that carrier, then saves both. The carrierManager
 * supplies two lists of String[] entries, each with a code at [0] and a string-resource name at
 * [1]: getCallHistory gives the carriers and getContactEntries gives the plans for a carrier. The
 * fields currentCarrier and currentPlan are shared between the restore methods, the two selection
 * dialogs and updateButtonsEnabled. updateButtonsEnabled enables the confirm button only for a
 * valid pair. restoreCarrier must run before restorePlan, because restorePlan looks up plans for
 * whatever currentCarrier restoreCarrier left. On confirm, intent extras decide whether to open
 * the inherited-plan screen, start the main dialer, or just finish.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.carrier.CarrierType;

import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.SpitzApplication;

import app.call.resolver.CallServiceResolver;

import app.screen.OssSettings;

import app.settings.OssUtil;

import java.util.ArrayList;

import util.CommonDialogFragment;
import util.Logger;

public class SelectCarrierActivity extends BasicOssActivity {
    private static final String LOG_TAG = "SelectCarrierActivity";
    /**
     * Fetched from the application in onCreate, before any restore or click handler uses it; all
     * carrier and plan lists come from it.
     */
    private CallServiceResolver carrierManager = null;
    private String currentCarrier;
    private String currentPlan;
    /**
     * Read from the intent, defaulting to true; the back key is only allowed when this is false.
     */
    private boolean isFirstChoice;
    /**
     * Defaults to false; oldCarrier is set only when this is true and is otherwise left null.
     */
    private boolean isCarryOnOtoku;
    private Context context;
    private CarrierType oldCarrier;

    @Override
    protected OssSettings.CommandCode getStatusListener() {
        return OssSettings.CommandCode.COM0220;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com0220);
        this.context = this;

        // Restore status from internal ones
        // init isFirstChoice
        this.isFirstChoice = getIntent().getBooleanExtra("key_is_first_choice", true);

        if (!this.isFirstChoice) {
            this.allowBackKey();
        }

        // carry-oncheck
        this.isCarryOnOtoku = getIntent().getBooleanExtra("key_is_carry_on_otoku", false);
        if (this.isCarryOnOtoku) {
            // Read in onCreate, before confirm saves the new carrier, so the inherited-plan screen
            // receives the plan type from before this selection.
            this.oldCarrier = OssUtil.getPlanType(this.context);
        }

        // Get CarrierManager
        this.carrierManager = (CallServiceResolver) SpitzApplication.getServiceObject(2);

        // carrier setting
        restoreCarrier(OssUtil.getSettingL2Str(this.context));
        // plan setting
        restorePlan(OssUtil.getSettingM2(this.context));

        // Set button listeners
        ((Button) findViewById(R.id.com0220_btn01)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SelectCarrierActivity context = SelectCarrierActivity.this;

                Logger.info(LOG_TAG, "mCurrentCarrier = " + SelectCarrierActivity.this.currentCarrier
                        + " mCurrentPlan = " + SelectCarrierActivity.this.currentPlan);
                // The carrier is always saved, but the plan only when one is selected, so choosing
                // Others leaves the stored plan unchanged.
                OssUtil.updateCarrierSetting(context, SelectCarrierActivity.this.currentCarrier);
                // plan
                if (SelectCarrierActivity.this.currentPlan != null) {
                    OssUtil.updatePlanSetting(context, SelectCarrierActivity.this.currentPlan);
                }

                Logger.debug(LOG_TAG, "isFirstChoice=[" + SelectCarrierActivity.this.isFirstChoice
                        + "], isCarryOnOtoku=[" + SelectCarrierActivity.this.isCarryOnOtoku + "]");
                // First-time setup goes on to the inherited-plan screen when carry-on is set, or
                // to the main dialer otherwise; when opened from settings, the screen simply
                // closes.
                if (SelectCarrierActivity.this.isFirstChoice) {
                    if (SelectCarrierActivity.this.isCarryOnOtoku) {
                        // carry on
                        Intent intent = new Intent(SelectCarrierActivity.this,
                                SelectInheritingPlanActivity.class);
                        intent.putExtra("key_is_old_carrier", SelectCarrierActivity.this.oldCarrier);
                        startActivity(intent);
                    } else {
                        // Start the Main Screen
                        OssUtil.startMainDialer(context);
                    }
                } else {
                    // from setting
                    finish();
                }
            }
        });

        ((Button) findViewById(R.id.com0220_btn02)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 9 is the dialog id that onCreateDialog maps to createCarrierDialog.
                CommonDialogFragment.showFromActivity(SelectCarrierActivity.this, 9, null);
            }
        });

        ((Button) findViewById(R.id.com0220_btn03)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Lists the plans of the carrier currently selected; if that carrier has no plans,
                // pressing the button does nothing.
                final ArrayList<String[]> contactEntries = SelectCarrierActivity.this.carrierManager
                        .getContactEntries(SelectCarrierActivity.this.context,
                                SelectCarrierActivity.this.currentCarrier);
                if (contactEntries.isEmpty()) {
                    return;
                }
                final String[] selList = new String[contactEntries.size()];
                for (int i = 0; i < contactEntries.size(); ++i) {
                    String[] data = contactEntries.get(i);
                    selList[i] = SelectCarrierActivity.this.getString(SelectCarrierActivity.this
                            .getResources().getIdentifier(data[1], "string",
                                    SelectCarrierActivity.this.getPackageName()));
                }

                AlertDialog dlg = new AlertDialog.Builder(SelectCarrierActivity.this)
                        .setTitle(R.string.com0220_txt04)
                        .setItems(selList, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                Button button = (Button) SelectCarrierActivity.this
                                        .findViewById(R.id.com0220_btn03);
                                button.setText(selList[which]);
                                // selList was built in the same order as contactEntries, so the
                                // same index gives both the shown label and the plan code.
                                SelectCarrierActivity.this.currentPlan = contactEntries.get(which)[0];

                                updateButtonsEnabled();
                            }
                        }).create();
                dlg.show();
            }
        });
    }

    @Override
    protected void onRestart() {
        Logger.debug(LOG_TAG, "onRestart");
        super.onRestart();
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
        // carrier setting
        this.restoreCarrier(OssUtil.getSettingL2Str(this.context));
        // plan setting
        this.restorePlan(OssUtil.getSettingM2(this.context));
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
     * Confirm is allowed for Others without a plan, or for any carrier that has a plan; for
     * example, carrier "A" with no plan leaves it disabled.
     */
    private void updateButtonsEnabled() {
        Button button1 = (Button) findViewById(R.id.com0220_btn01);

        if (CarrierType.OTHER.name().equals(this.currentCarrier)
                || (this.currentCarrier != null && this.currentPlan != null)) {
            button1.setEnabled(true);
        } else {
            button1.setEnabled(false);
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, CommonDialogFragment fragment) {
        // Only id 9 is built here; every other id falls through to the parent.
        switch (id) {
            case 9: {
                return this.createCarrierDialog();
            }
        }
        return super.onCreateDialog(id, args, fragment);
    }

    private Dialog createCarrierDialog() {
        final ArrayList<String[]> callHistory = this.carrierManager.getCallHistory(this.context);
        // One extra slot is kept at the end for Others; for example, three carriers give a list of
        // four with Others at index 3.
        final String[] list = new String[callHistory.size() + 1];
        for (int i = 0; i < callHistory.size(); ++i) {
            String[] data = callHistory.get(i);
            list[i] = this.getString(this.getResources().getIdentifier(data[1], "string",
                    this.getPackageName()));
        }
        list[callHistory.size()] = this.getString(R.string.com0220_radio04);

        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.com0220_txt03)
                .setItems(list,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                Button button1 = (Button) SelectCarrierActivity.this
                                        .findViewById(R.id.com0220_btn02);

                                // set carrier
                                final String name = list[which];
                                button1.setText(name);

                                // clear plan
                                Button button2 = (Button) SelectCarrierActivity.this
                                        .findViewById(R.id.com0220_btn03);
                                // Others is recognised by comparing the label text, not the index;
                                // picking it clears the plan and disables the plan button.
                                if (name.equals(SelectCarrierActivity.this
                                        .getString(R.string.com0220_radio04))) {
                                    // Others
                                    SelectCarrierActivity.this.currentCarrier = CarrierType.OTHER
                                            .name();
                                    SelectCarrierActivity.this.currentPlan = null;
                                    button2.setText("");
                                    button2.setEnabled(false);
                                } else {
                                    // For any index other than the last one, which maps directly
                                    // back to the same carrier entry.
                                    String[] data = callHistory.get(which);
                                    String carrierCode = data[0];
                                    SelectCarrierActivity.this.currentCarrier = carrierCode;

                                    final ArrayList<String[]> planList = SelectCarrierActivity.this.carrierManager
                                            .getContactEntries(SelectCarrierActivity.this.context,
                                                    carrierCode);
                                    // For a carrier with no plans, the plan is cleared, so
                                    // updateButtonsEnabled below leaves confirm disabled.
                                    if (planList.isEmpty()) {
                                        SelectCarrierActivity.this.currentPlan = null;
                                        button2.setText("");
                                        button2.setEnabled(false);
                                    } else {
                                        // Changing the carrier preselects its first plan, so
                                        // confirm becomes enabled right away.
                                        String plancode = planList.get(0)[0];
                                        SelectCarrierActivity.this.currentPlan = plancode;
                                        String plan = SelectCarrierActivity.this.getString(SelectCarrierActivity.this
                                                .getResources().getIdentifier(planList.get(0)[1], "string",
                                                        SelectCarrierActivity.this.getPackageName()));
                                        button2.setText(plan);
                                        button2.setEnabled(true);
                                    }
                                }

                                updateButtonsEnabled();
                            }
                        }).create();
        return dlg;
    }

    private void restoreCarrier(String savedCarrier) {
        Logger.debug(LOG_TAG, "Current selected carrier(from ImsSettings)=[" + savedCarrier + "]");

        final Button selCarrierButt = (Button) findViewById(R.id.com0220_btn02);
        final String carrierCode;
        final int labelId;

        // The saved carrier is used unless it is null, empty or NONE; in those cases the
        // carrierManager's getContactName result is used as the default.
        if (!CarrierType.NONE.name().equals(savedCarrier)
                && savedCarrier != null
                && savedCarrier.length() != 0) {
            carrierCode = savedCarrier;
        } else {
            carrierCode = this.carrierManager.getContactName(this.context);
        }

        // A labelId of 0 means no label was found, either because the code is null or because it
        // is unknown; both cases fall through to selecting Others below.
        if (carrierCode == null) {
            labelId = 0;
        } else if (carrierCode.equals(CarrierType.OTHER.name())) {
            labelId = R.string.com0220_radio04;
            this.currentCarrier = carrierCode;
        } else {
            labelId = this.findCarrierLabelId(carrierCode);
            if (labelId != 0) {
                this.currentCarrier = carrierCode;
            }
        }

        if (labelId == 0) {
            this.currentCarrier = CarrierType.OTHER.name();
            selCarrierButt.setText(R.string.com0220_radio04);
        } else {
            selCarrierButt.setText(labelId);
        }

        updateButtonsEnabled();
    }

    private void restorePlan(String savedPlan) {
        Logger.debug(LOG_TAG, "Current selected plan(from ImsSettings)=[" + savedPlan + "]");

        final Button planButton = (Button) findViewById(R.id.com0220_btn03);
        final String plancode;
        final int labelId;

        // Depends on currentCarrier having been set by restoreCarrier just before; an empty plan
        // list clears the plan and disables the plan button.
        final ArrayList<String[]> planList = this.carrierManager.getContactEntries(this.context,
                this.currentCarrier);
        if (planList.isEmpty()) {
            planButton.setText("");
            planButton.setEnabled(false);
            this.currentPlan = null;
            updateButtonsEnabled();
            return;
        }

        int rid = 0;
        // A saved plan code is looked up in this carrier's plans, and the last match wins. If
        // nothing matches, rid stays 0; if no plan is saved, the first plan is used.
        if (savedPlan != null && savedPlan.length() != 0) {
            plancode = savedPlan;
            for (int i = 0; i < planList.size(); ++i) {
                String[] data = planList.get(i);
                String pcode = data[0];
                if (plancode.equals(pcode)) {
                    rid = this.getResources().getIdentifier(data[1], "string", this.getPackageName());
                }
            }
        } else {
            // Uses the first plan.
            String[] data = planList.get(0);
            plancode = data[0];
            rid = this.getResources().getIdentifier(data[1], "string", this.getPackageName());
        }
        labelId = rid;

        // A saved plan that is unknown for this carrier also resets the carrier to Others, and
        // that alone makes confirm enabled.
        if (labelId != 0) {
            planButton.setText(labelId);
            this.currentPlan = plancode;
            planButton.setEnabled(true);
        } else {
            planButton.setText("");
            this.currentPlan = null;
            planButton.setEnabled(false);
            // Falls back to Others
            this.currentCarrier = CarrierType.OTHER.name();
            Button carrierButton = (Button) findViewById(R.id.com0220_btn02);
            carrierButton.setText(R.string.com0220_radio04);
        }

        updateButtonsEnabled();
    }

    /**
     * Returns the string id for the last entry whose code matches, or 0 if none matches;
     * getIdentifier also yields 0 when the resource name does not exist.
     */
    private int findCarrierLabelId(String carrierCode) {
        final ArrayList<String[]> callHistory = this.carrierManager.getCallHistory(this.context);
        int labelId = 0;
        for (int i = 0; i < callHistory.size(); ++i) {
            String[] data = callHistory.get(i);
            String code = data[0];
            if (carrierCode.equals(code)) {
                labelId = this.getResources().getIdentifier(data[1], "string", this.getPackageName());
            }
        }
        return labelId;
    }
}
