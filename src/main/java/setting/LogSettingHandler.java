/*
 * Extends the analytics logger so that remote-config and user-property refreshes also update app
 * state. That state covers the log-recording flag and its alarm, the service-code user property,
 * and a settings validity check. Each override runs the base behaviour first, then its own step.
 */
package setting;

import android.content.Context;
import android.text.TextUtils;

import app.analytics.FaEventLogger;
import app.connectivity.AddCodeManager;
import com.garrebex.voip.android.com050plus.setting.LogEnableReceiver;
import com.garrebex.voip.android.com050plus.setting.OtherSettingActivity;
import com.altaria.android.ims.call.BaseComApplication;

public class LogSettingHandler extends FaEventLogger {
	public LogSettingHandler(Context context) {
		super(context);
	}

	/**
	 * Applies the log setting and starts or cancels its alarm.
	 */
	@Override
	public void onRemoteConfigLogRecordingChanged(Context ctx, boolean enabled) {
		super.onRemoteConfigLogRecordingChanged(ctx, enabled);

		LogEnableReceiver.setLogEnabled(ctx, enabled);
		// Enabling schedules the alarm from the saved timeout; disabling cancels it. In both cases
		// the flag is stored first.
		if (enabled) {
			LogEnableReceiver.setAlarmWithSavedTimeout(ctx);
		} else {
			LogEnableReceiver.cancelAlarm(ctx);
		}
	}

	@Override
	public void refreshUserProperties(Context ctx) {
		super.refreshUserProperties(ctx);
		/*
	     * prop_service_code
	     */
		updateServiceCode(ctx);
	}

	/*
	 * prop_service_code
	 */
	public void updateServiceCode(Context ctx) {
		String code = AddCodeManager.getInstance().getAddCode();
		// A null or empty code is sent as the literal text "null", so the property is always
		// written.
		if (TextUtils.isEmpty(code)) {
			code = "null";
		}

		// The cast requires the application context to be a BaseComApplication; otherwise it
		// throws ClassCastException.
		BaseComApplication bca = ((BaseComApplication)ctx.getApplicationContext());
		bca.getCallManager().setUserProperty("prop_service_code", code);
	}

	@Override
	public void updateUserProperties(Context ctx) {
		super.updateUserProperties(ctx);

		updateServiceCode(ctx);
	}

	@Override
	public void fetchAndApplyRemoteConfig(Context ctx) {
		super.fetchAndApplyRemoteConfig(ctx);

		OtherSettingActivity.checkValidUISettings(ctx);
	}
}
