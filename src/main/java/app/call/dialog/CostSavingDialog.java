/*
 * Shows a cost comparison dialog after a call and adds the call to a running total for its month.
 * The constructor stores the call duration, rate records and start offset, then builds the view at
 * once. populateViews works out the charge under the first rate and, if one is given, under the
 * second. It shows the saving when the first is cheaper, then adds this call to the month's row in
 * the content provider and shows the month's total saving. The OK button and cancelling the
 * hosting fragment both finish the owning activity, and most charge, text and intent work comes
 * from the CallServiceResolver returned by getCallService.
 */
package app.call.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.AppDataContract;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import app.call.resolver.CallServiceResolver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import util.CommonDialogFragment;
import util.Logger;

public class CostSavingDialog extends Dialog{
	private static final String TAG_NAME = "DealsDialog";
	private Activity activity;
	/**
	 * Static, so every instance shares it and it holds the value from the most recently built
	 * dialog; it is in milliseconds, since populateViews divides it by 1000.
	 */
	private static long callDuration = -1;
	/**
	 * Index 0 is the user's own rate and index 1 the alternative rate; an empty map at either
	 * index means that rate is absent.
	 */
	private ArrayList<HashMap<String, Object>> rateRecords;
	/**
	 * Passed unchanged to calculateCharge for both rates.
	 */
	private long startOffset;

	public CostSavingDialog(Activity activity, long callDuration,
			ArrayList<HashMap<String, Object>> rateRecords, long startOffset,CommonDialogFragment dialogFragment) {
		super(activity, android.R.style.Theme_Dialog);
		this.activity = activity;
		CostSavingDialog.callDuration = callDuration;
		this.rateRecords = rateRecords;
		this.startOffset = startOffset;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The view is built inside the constructor, so every field must be set before this call,
		// because populateViews reads them.
		populateViews(dialogFragment);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent kv) {
		// The search key is consumed and does nothing while the dialog shows; every other key goes
		// to the default Dialog handling.
		if (kv.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return super.onKeyDown(keyCode, kv);
	}
	
	public void populateViews(CommonDialogFragment dialogFragment ) {
		// set ui
		super.setContentView(ImsTypeHolder.CallLayouts.costSavingLayout());
		// With null records only the layout is inflated: no text is filled in and no OK or cancel
		// listener is attached.
		if (rateRecords != null) {
			StringBuilder sb = new StringBuilder();
			// Whole seconds, truncated: 125400 ms gives 125. This value drives both the charge
			// calculation and the stored duration.
			long duration = callDuration / 1000;
			TextView timeText = (TextView)findViewById(ImsTypeHolder.CallControlIds.timeTextId());
			TextView myRateCharge = (TextView)findViewById(ImsTypeHolder.CallControlIds.chargeTextId());
			TextView myPlanName = (TextView)findViewById(ImsTypeHolder.CallControlIds.planNameTextId());
			TextView otherRateCharge = (TextView)findViewById(ImsTypeHolder.CallControlIds.altChargeTextId());
			TextView sabttText = (TextView)findViewById(ImsTypeHolder.CallControlIds.savingTextId());
			TextView unitText = (TextView)findViewById(ImsTypeHolder.CallControlIds.rateTextId());
			TextView totalTextView = (TextView)findViewById(ImsTypeHolder.CallControlIds.totalTextId());
			TextView linkText = (TextView)findViewById(ImsTypeHolder.CallControlIds.linkTextId());
			TextView noteText = (TextView)findViewById(ImsTypeHolder.CallControlIds.noteTextId());
			TextView noDealLinkText = (TextView)findViewById(ImsTypeHolder.CallControlIds.noDealLinkTextId());
			Button okButton = (Button)findViewById(ImsTypeHolder.CallControlIds.dismissButtonId());
			LinearLayout planLayout = (LinearLayout)findViewById(ImsTypeHolder.CallControlIds.planLayoutId());
			ScrollView contentScroll = (ScrollView)findViewById(ImsTypeHolder.CallControlIds.contentScrollId());
			LinearLayout emptyLayout = (LinearLayout)findViewById(ImsTypeHolder.CallControlIds.emptyLayoutId());
			
			timeText.setText(getCallService().getCallTimeText(activity,callDuration));
			String chargeFormat = activity.getText(ImsTypeHolder.StringIds.chargeFormatId()).toString();
			String savingFormat = activity.getText(ImsTypeHolder.StringIds.savingFormatId()).toString();
			String totalFormat = activity.getText(ImsTypeHolder.StringIds.totalFormatId()).toString();
			String planFormat = activity.getText(ImsTypeHolder.StringIds.planFormatId()).toString();
			// A non-empty list must hold at least two entries, because index 1 is read below with
			// no size check.
			if (!rateRecords.isEmpty()) {
				BigDecimal myCharge = null;
				HashMap<String, Object> rate = rateRecords.get(0);
				//(0) Rate = My Rate
				if (rate.isEmpty()) {
					// An empty own-rate map counts as a zero charge, so the comparison and the
					// stored charge still have a value.
					myCharge = new BigDecimal(0);
				} else {
					myCharge = getCallService().calculateCharge(activity, rate, duration, startOffset);
				}
				// The charge is rounded up to one decimal before display: 12.34 shows as 12.4,
				// while 12.30 stays 12.3.
				myRateCharge.setText(MessageFormat.format(chargeFormat, 
					String.format("%.1f", myCharge.setScale(1, RoundingMode.UP))).toString());
				
				//(1) Rate = OtherRate
				BigDecimal otherCharge = null;
				BigDecimal differentValue = null;
				rate = rateRecords.get(1);
				if (rate.isEmpty()) {
					// Without an alternative rate the plan section is hidden and differentValue
					// stays null, so no saving is added to the month total.
					planLayout.setVisibility(View.INVISIBLE);
					otherCharge = new BigDecimal(0);
				} else {
					otherCharge = getCallService().calculateCharge(activity, rate, duration, startOffset);
					otherRateCharge.setText(MessageFormat.format(chargeFormat, 
							String.format("%.1f", otherCharge.setScale(1, RoundingMode.UP))).toString()) ;
					
					// show the difference between the two bills
					if (myCharge.compareTo(otherCharge) < 0) {
						differentValue = otherCharge.subtract(myCharge);
						sabttText.setText(MessageFormat.format(savingFormat, 
							String.format("%.1f", differentValue.setScale(1, RoundingMode.UP))).toString());
					} else {
						sabttText.setVisibility(View.GONE);
					}
					HashMap<String, Object> callParams = getCallService().getCallParams(
							activity, getCallService().getCallChannel(activity), getCallService().getCallCategory(activity));
					// The plan name is looked up at runtime: the CSPlanName entry of the call
					// parameters is used as the name of a string resource in this package.
					myPlanName.setText(MessageFormat.format(planFormat,activity.getString(activity.getResources()
							.getIdentifier((String)callParams.get("CSPlanName"), "string", activity.getPackageName()))));
					noteText.setText(ImsTypeHolder.StringIds.noteTextStringId());
					planLayout.setVisibility(View.VISIBLE);
				} 
				//add listener to show cost saving web page
				String url = ImsSettingsUtils.decryptValue(
						activity.getString(ImsTypeHolder.StringIds.costSavingUrlStringId()));
				Logger.debug(TAG_NAME,"About Cost-saving rate display function link url=\""+url+"\"");
				// The link shows only when the URL string comes back from decryptValue non-empty;
				// a click starts the intent the service builds, not the URL itself.
				if (!TextUtils.isEmpty(url)) {					
					linkText.setVisibility(View.VISIBLE);
					linkText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = getCallService().getCallIntent(activity);							
							activity.startActivity(intent);
						}
					});
				}
				//save the data to db
				Calendar cal = getCallService().getCallSchedule(activity, Calendar.getInstance());
				// Calendar.MONTH counts from zero, so the third month reads 2 and becomes 3, and
				// the row key becomes 3/ followed by the year.
				int month = cal.get(Calendar.MONTH) + 1;
				int year = cal.get(Calendar.YEAR);
				String dbUnit = sb.append(month).append("/").append(year).toString();
				ContentResolver cr = activity.getContentResolver();
				Uri uri = AppDataContract.CallValues.CONTENT_URI;
				Cursor cursor = cr.query(uri, null, "unit='" + dbUnit + "'", null, null);
				long dbCount = 0;
				long dbDuration = 0;
				float dbChage = 0;
				float dbValue1 = 0;
				// When no row exists for this month, every counter starts from zero and this call
				// becomes the month's first entry.
				if (null != cursor && cursor.moveToFirst()) {
					dbCount = cursor.getLong(cursor.getColumnIndex("count"));
					dbDuration = cursor.getLong(cursor.getColumnIndex("duration"));
					dbChage = cursor.getFloat(cursor.getColumnIndex("charge"));
					dbValue1 = cursor.getFloat(cursor.getColumnIndex("value1"));
				}
				dbCount += 1;
				dbDuration += duration;
				// Running sums: count grows by one, duration by this call's seconds, charge by the
				// own-rate charge, and value1 by the saving only when one was computed.
				dbChage = myCharge.add(new BigDecimal(dbChage)).floatValue();
				if (null != differentValue) {
					dbValue1 = differentValue.add(new BigDecimal(dbValue1)).floatValue();
				}
				BigDecimal total = new BigDecimal(dbValue1);
				// The displayed total is the month's saving so far, this call included, rounded up
				// to a whole number: 7.2 shows as 8.
				totalTextView.setText(MessageFormat.format(totalFormat, String.format("%.0f",total.setScale(0, RoundingMode.UP))).toString());
				
				ContentValues values = new ContentValues();
				values.put("unit", dbUnit);
				values.put("count", dbCount);
				values.put("duration", dbDuration);
				values.put("charge", dbChage);
				values.put("value1", dbValue1);
				// The same cursor decides between update and insert, so an existing month row is
				// rewritten in place rather than added a second time.
				if (null != cursor && cursor.moveToFirst()) {
					activity.getContentResolver()
							.update(uri, values, "unit=?", new String[]{dbUnit});
				} else {
					activity.getContentResolver().insert(uri, values);
				}
				Logger.info("db", "dbUnit = " + dbUnit
						+ "dbCount = " + dbCount
						+ "dbDuration = " + dbDuration
						+ "dbChage = "+ dbChage
						+"dbValue1 = "+dbValue1);
				// The cursor is closed only after the update-or-insert choice, which still reads
				// it.
				if (null != cursor) {
					cursor.close();
				}
				contentScroll.setVisibility(View.VISIBLE);
				emptyLayout.setVisibility(View.GONE);
			} else {
				//(2)Rate = no data
				String url = ImsSettingsUtils.decryptValue(
						activity.getString(ImsTypeHolder.StringIds.costSavingUrlStringId()));
				Logger.debug(TAG_NAME,"About Cost-saving rate display function link url=\""+url+"\"");
				if (!TextUtils.isEmpty(url)) {
					noDealLinkText.setVisibility(View.VISIBLE);
					noDealLinkText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = getCallService().getCallIntent(activity);							
							activity.startActivity(intent);
						}
					});
				}
				// With an empty list the comparison is hidden and only the empty layout and its
				// link show; nothing is written to the provider.
				contentScroll.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
			}
			//dismiss the dialog and  finish incallactivity
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CostSavingDialog.this.dismiss();
					activity.finish();
				}
			});
			// Cancelling the hosting fragment also finishes the activity, so both ways out of the
			// dialog close it.
			dialogFragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					activity.finish();
				}
			});
		}
	}
	
	private CallServiceResolver getCallService() {
		// The service is fetched from the application on each call rather than stored in a field.
		return (CallServiceResolver) SpitzApplication.getServiceObject(2);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// After the default attach step, the tag and this dialog's window are passed to the
		// service's clearShowOnLockScreen.
		getCallService().clearShowOnLockScreen(TAG_NAME, getWindow(), activity);
	}
}
