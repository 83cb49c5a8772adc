/*
 * Overrides the base call-service resolver's hooks with this app's screens, intents, number rules,
 * caller resolution, call-log writing and in-call control states. Questions about tariffs and
 * number classes go to TariffManager, and questions about contract and subscription go to OssUtil
 * and WhiteLabelUtils. onActivityResume and onActivityPause route into handleMainResume and
 * handleMainPause. These register and unregister one tracked cancellation receiver, so the two
 * calls must stay paired for each top-level activity. saveCallRecord first runs saveCallSession,
 * which fills the record's number and cached name from SIP request headers, and only then writes
 * or updates the record. A static table maps screen classes to command codes that serve as screen
 * labels.
 */
package app.screen;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.garrebex.voip.android.client.CommonCallLogDeleteActivity;
import com.garrebex.voip.android.client.push.call.PushCallHelper;
import com.garrebex.voip.android.com050plus.client.MainActivity;
import com.garrebex.voip.android.com050plus.service.IpphoneService2;
import com.garrebex.voip.android.com050plus.service.IpphoneServiceConstants;
import com.garrebex.voip.android.com050plus.setting.AdministrationMenuActivity;
import com.garrebex.voip.android.com050plus.setting.CallInformationActivity;
import com.garrebex.voip.android.com050plus.setting.CancellationActivity;
import com.garrebex.voip.android.com050plus.setting.CancellationCompletionActivity;
import com.garrebex.voip.android.com050plus.setting.CancellationDialogActivity;
import com.garrebex.voip.android.com050plus.setting.CancellationReasonActivity;
import com.garrebex.voip.android.com050plus.setting.ChangeCardInformationActivity;
import com.garrebex.voip.android.com050plus.setting.ChangeCustomerInformationActivity;
import com.garrebex.voip.android.com050plus.setting.ChangePasswordActivity;
import com.garrebex.voip.android.com050plus.setting.DontChangeCardInformationActivity;
import com.garrebex.voip.android.com050plus.setting.EnterCustomerInformationActivity;
import com.garrebex.voip.android.com050plus.setting.ImportantExplanationActivity;
import com.garrebex.voip.android.com050plus.setting.InitialSettingIPPhoneActivity;
import com.garrebex.voip.android.com050plus.setting.InternationalCallActivity;
import com.garrebex.voip.android.com050plus.setting.NonMemberTestCallActivity;
import com.garrebex.voip.android.com050plus.setting.NotifyInitSettingNoticeActivity;
import com.garrebex.voip.android.com050plus.setting.NotifyNoWarrantyActivity;
import com.garrebex.voip.android.com050plus.setting.Pw1Activity;
import com.garrebex.voip.android.com050plus.setting.Pw3Activity;
import com.garrebex.voip.android.com050plus.setting.RandomPhoneListActivity;
import com.garrebex.voip.android.com050plus.setting.SearchPhoneListActivity;
import com.garrebex.voip.android.com050plus.setting.SelectCarrierActivity;
import com.garrebex.voip.android.com050plus.setting.SelectInheritingPlanActivity;
import com.garrebex.voip.android.com050plus.setting.SelectPhoneActivity;
import com.garrebex.voip.android.com050plus.setting.ServiceUnavailableActivity;
import com.garrebex.voip.android.com050plus.setting.SettingAppliAndCallActivity;
import com.garrebex.voip.android.com050plus.setting.SettingIndexActivity;
import com.garrebex.voip.android.com050plus.setting.SubscribeStepsActivity;
import com.garrebex.voip.android.com050plus.setting.TestCallActivity;
import com.garrebex.voip.android.com050plus.setting.TestCallStarterActivity;
import com.garrebex.voip.android.com050plus.setting.VerifyCustomerInformationActivity;
import com.garrebex.voip.android.com050plus.setting.VersionActivity;
import com.garrebex.voip.android.com050plus.setting.ViewBillingActivity;
import com.garrebex.voip.android.com050plus.setting.WebViewActivity;
import com.garrebex.voip.android.com050plus.setting.WelcomeActivity;
import com.garrebex.voip.android.sdk050voip.client.ConfirmPermissionActivity;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.client.AddGroupActivity;
import com.altaria.android.ims.call.client.AddUnRegGroupActivity;
import com.altaria.android.ims.call.client.CallActivity;
import com.altaria.android.ims.call.client.CallLogDefaultItemActivity;
import com.altaria.android.ims.call.client.CallLogDeleteActivity;
import com.altaria.android.ims.call.client.CallService;
import com.altaria.android.ims.call.client.ContactItemActivity;
import com.altaria.android.ims.call.client.EditGroupActivity;
import com.altaria.android.ims.call.client.FavoritesDeleteActivity;
import com.altaria.android.ims.call.client.GroupButtonColorActivity;
import com.altaria.android.ims.call.client.SearchContactListActivity;
import com.altaria.android.ims.call.provider.CallLog2;
import com.altaria.android.ims.call.provider.CallRecordWriter;
import com.altaria.android.ims.call.setting.PushCallActivity;
import com.altaria.android.ims.call.setting.RingtoneSettingActivity;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import app.agc.ContactsHelper;
import app.agc.NotificationUtil;
import app.agc.NumberResolver;
import app.agc.PhoneNumberFormat;
import app.agc.SettingsUtil;
import app.agc.TariffManager;
import app.analytics.VoipUtils;
import app.call.dialog.CostSavingDialog;
import app.call.state.CallContext;
import app.call.ui.CallServiceHandler;
import app.connectivity.WhiteLabelUtils;
import app.dialer.DialerHostActivity;
import app.dialer2.BaseDialerFragment;
import app.dialer3.CallLogDefaultActivity;
import app.dialer3.ContactTabFragment;
import app.dialer3.DialerFragment;
import app.zaldavan.CallControl;
import app.locator.SessionCache;
import events.BootEvent;
import app.settings.OssUtil;
import app.voip.settings.VoipConfig;

import java.math.BigDecimal;
import java.text.Format;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import sip.Address;
import sip.SipRequest;
import sip.uri.SipUri;
import sip.uri.SipUri2;

import util.CommonDialogFragment;
import util.Logger;
import util.SecureSettingsUtils;

/**
 * Instance state is the lazily built contacts helper and the currently tracked cancellation
 * receiver. Every other answer is computed per call or delegated.
 */
public class CallServiceResolver extends app.call.resolver.CallServiceResolver implements OssSettings {

	/**
	 * Caller-label text sizes in dip, indexed by label length minus one and used by
	 * bindCallerLabel only for the one model it checks. The table has 35 entries, so it covers
	 * labels of 1 to 35 characters, and the sizes shrink as the label grows.
	 */
	private static final float[] fontSizesModel201K = {
			34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 26, 26, 26, 26, 21, 21, 21, 21, 18, 18, 18, 18,
			16, 16, 16, 16, 14, 14, 14, 14, 13, 13, 13, 13
	};

	/**
	 * Caller-label sizes for all other models, with the same indexing. A 1-character label reads
	 * index 0 and gets 36 dip, and a 12-character label reads index 11 and gets 26.
	 */
	private static final float[] fontSizesDefault = {
			36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 26, 26, 26, 26, 21, 21, 21, 21, 18, 18, 18, 18,
			17, 17, 17, 17, 14, 14, 14, 14, 13, 13, 13, 13
	};

	/**
	 * Status-label sizes for bindStatusLabel, indexed by length minus one. They stay larger for
	 * longer texts than the caller tables do: 15 characters reads index 14 and gets 32 dip.
	 */
	private static final float[] fontSizesShort = {
			34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 32, 32, 32, 26, 26, 26, 22, 22,
			22, 22, 20, 20, 18, 18, 18, 18, 18, 16, 16, 16, 16
	};

	/**
	 * Maps a screen's exact runtime class to its command code, and getObjectLabel returns the
	 * code's name, so an unlisted class gets a null label. Several classes may share one code, as
	 * the two call-log delete screens do.
	 */
	private static HashMap<Class<? extends Object>, OssSettings.CommandCode> screenIdByClass = new HashMap<Class<? extends Object>, OssSettings.CommandCode>();

	static {
		// Lookups compare exact classes, so a subclass of a listed screen needs its own entry to
		// get a label.
		screenIdByClass.put(DialerFragment.class, OssSettings.CommandCode.COM0101);
		screenIdByClass.put(CallActivity.class, OssSettings.CommandCode.COM0102);
		screenIdByClass.put(WelcomeActivity.class, OssSettings.CommandCode.COM0201);
		screenIdByClass.put(WelcomeActivity.class, OssSettings.CommandCode.COM0201);
		screenIdByClass.put(ServiceUnavailableActivity.class, OssSettings.CommandCode.COM0201B);
		screenIdByClass.put(SubscribeStepsActivity.class, OssSettings.CommandCode.COM0202);
		screenIdByClass.put(ImportantExplanationActivity.class, OssSettings.CommandCode.COM0203);
		screenIdByClass.put(SelectPhoneActivity.class, OssSettings.CommandCode.COM0204);
		screenIdByClass.put(RandomPhoneListActivity.class, OssSettings.CommandCode.COM0205);
		screenIdByClass.put(SearchPhoneListActivity.class, OssSettings.CommandCode.COM0206);
		screenIdByClass.put(EnterCustomerInformationActivity.class, OssSettings.CommandCode.COM0207);
		screenIdByClass.put(VerifyCustomerInformationActivity.class, OssSettings.CommandCode.COM0208);
		screenIdByClass.put(SelectCarrierActivity.class, OssSettings.CommandCode.COM0220);
		screenIdByClass.put(SelectInheritingPlanActivity.class, OssSettings.CommandCode.COM0221);
		screenIdByClass.put(CallLogDefaultActivity.class, OssSettings.CommandCode.COM0301);
		screenIdByClass.put(CommonCallLogDeleteActivity.class, OssSettings.CommandCode.COM0303);
		screenIdByClass.put(CallLogDeleteActivity.class, OssSettings.CommandCode.COM0303);
		screenIdByClass.put(CallLogDefaultItemActivity.class, OssSettings.CommandCode.COM0306);
		screenIdByClass.put(ContactItemActivity.class, OssSettings.CommandCode.COM0404);
		screenIdByClass.put(AddGroupActivity.class, OssSettings.CommandCode.COM0407);
		screenIdByClass.put(GroupButtonColorActivity.class, OssSettings.CommandCode.COM0415);
		screenIdByClass.put(EditGroupActivity.class, OssSettings.CommandCode.COM0418);
		screenIdByClass.put(AddUnRegGroupActivity.class, OssSettings.CommandCode.COM0419);
		screenIdByClass.put(FavoritesDeleteActivity.class, OssSettings.CommandCode.COM0504);
		screenIdByClass.put(SettingIndexActivity.class, OssSettings.CommandCode.COM0601);
		screenIdByClass.put(SettingAppliAndCallActivity.class, OssSettings.CommandCode.COM0602);
		screenIdByClass.put(CallInformationActivity.class, OssSettings.CommandCode.COM0603);
		screenIdByClass.put(TestCallStarterActivity.class, OssSettings.CommandCode.COM0604);
		screenIdByClass.put(TestCallActivity.class, OssSettings.CommandCode.COM0604C);
		screenIdByClass.put(NonMemberTestCallActivity.class, OssSettings.CommandCode.COM0604C_FREE);
		screenIdByClass.put(VersionActivity.class, OssSettings.CommandCode.COM0606);
		screenIdByClass.put(InitialSettingIPPhoneActivity.class, OssSettings.CommandCode.COM0607A);
		screenIdByClass.put(NotifyNoWarrantyActivity.class, OssSettings.CommandCode.COM0607C);
		screenIdByClass.put(NotifyInitSettingNoticeActivity.class, OssSettings.CommandCode.COM0607D);
		screenIdByClass.put(AdministrationMenuActivity.class, OssSettings.CommandCode.COM0701);
		screenIdByClass.put(ChangeCustomerInformationActivity.class, OssSettings.CommandCode.COM0702);
		screenIdByClass.put(ChangePasswordActivity.class, OssSettings.CommandCode.COM0703);
		screenIdByClass.put(ChangeCardInformationActivity.class, OssSettings.CommandCode.COM0704A);
		screenIdByClass.put(DontChangeCardInformationActivity.class, OssSettings.CommandCode.COM0704B);
		screenIdByClass.put(CancellationActivity.class, OssSettings.CommandCode.COM0705);
		screenIdByClass.put(CancellationReasonActivity.class, OssSettings.CommandCode.COM0706);
		screenIdByClass.put(CancellationCompletionActivity.class, OssSettings.CommandCode.COM0707);
		screenIdByClass.put(InternationalCallActivity.class, OssSettings.CommandCode.COM0708);
		screenIdByClass.put(ViewBillingActivity.class, OssSettings.CommandCode.COM0710);
		screenIdByClass.put(Pw1Activity.class, OssSettings.CommandCode.COMPW1);
		screenIdByClass.put(Pw3Activity.class, OssSettings.CommandCode.COMPW3);
		screenIdByClass.put(WebViewActivity.class, OssSettings.CommandCode.WEBVIEW);
	}

	/**
	 * Built on the first getDisplayNumber call with that call's context, then reused for type
	 * labels.
	 */
	private ContactsHelper callerInfoHelper;

	/**
	 * Only the most recently registered receiver is tracked. registerCancellationReceiver
	 * overwrites this field and unregisterCancellationReceiver clears it.
	 */
	private BroadcastReceiver cancellationReceiver;
	/**
	 * Opens the cancellation dialog when the cancellation broadcast arrives. It starts the dialog
	 * from the context it was created with, not from the one passed to onReceive.
	 */
	private class CancellationReceiver extends BroadcastReceiver {

		private Context context;

		CancellationReceiver(Context context) {
			this.context = context;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug("CallServiceResolver", "Received Cancellation intetnt.");
			String action = intent.getAction();
			// Intents with a missing or different action are ignored, so only the cancellation
			// action opens the dialog.
			if( action == null || !CANCELLATION_ACTION.equals(action) ) return;
			this.context.startActivity(new Intent(this.context, CancellationDialogActivity.class));
		}
	}

	/**
	 * Registered as not exported, so broadcasts from other apps cannot reach it. handleMainResume
	 * calls this only while a contract is reported.
	 */
	private void registerCancellationReceiver( Context context ) {
		cancellationReceiver = new CancellationReceiver(context);
		context.registerReceiver(cancellationReceiver, new IntentFilter(CANCELLATION_ACTION), Context.RECEIVER_NOT_EXPORTED);
	}

	private OssSettings.CommandCode findScreenId( Class<? extends Object> x ) {
		return screenIdByClass.get(x);
	}

	/**
	 * Does nothing when no receiver is held. If unregistering throws, for instance because the
	 * receiver was not registered on this context, the failure is logged and the field is still
	 * cleared.
	 */
	private void unregisterCancellationReceiver( Context context ) {
		if( cancellationReceiver != null ) {
			try {
				context.unregisterReceiver(cancellationReceiver);
			} catch( Exception x ) {
				Logger.error("CallServiceResolver", context.getClass().getSimpleName() + " unregister faild.", x);
			}
			cancellationReceiver = null;
		}
	}

	@Override
	public Dialog createDialog(Activity owner, CallLog2.CallRecord record, CommonDialogFragment listener) {
		// Fetches the tariffs for the record's number, passing null as the second argument. The
		// dialog then receives those tariffs together with the call's duration and date.
		ArrayList<HashMap<String, Object>> tariffs = TariffManager.getInstance(owner).getTariffs(record.getNumber(), null);
		return new CostSavingDialog(owner, record.getDuration(), tariffs, record.getDate(), listener);
	}

	@Override
	public boolean canHandleNumber(Context context, String number) {
		return TariffManager.getInstance(context).isFreeCallNumber(number);
	}

	@Override
	public ArrayList<Long> getCallIdsFromCursor(Context context, Cursor cursor) {
		return TariffManager.getInstance(context).getFreeCallNumbers(cursor);
	}

	@Override
	public void onCallStateUpdate(Context context, boolean enabled) {
		// The cast assumes the application's service registry returns an ImsServiceResolver here;
		// that resolver supplies the intent used to bind.
		ImsServiceResolver resolver = (ImsServiceResolver)SpitzApplication.getServiceObject(1);
		// This is a one-shot binding. BIND_AUTO_CREATE starts the service if needed, and the
		// connection unbinds itself after passing on the call state, so each call of this method
		// binds anew.
		context.bindService(resolver.createServiceIntent(context), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Logger.info("CallServiceResolver", "onServiceConnected(setOnCalling).");
				IpphoneService2 ipphoneService2 = IpphoneService2.IpphoneServiceStub.asInterface(service);
				try {
					// A remote failure is only logged, and the unbind below still runs.
					ipphoneService2.setOnCalling(enabled);
				} catch( RemoteException x ) {
					Logger.error("CallServiceResolver", "Failed to setOnCalling. ", x);
				}
				context.unbindService(this);
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Logger.info("CallServiceResolver", "onServiceDisconnected(setOnCalling).");
				// It also unbinds on disconnect, so the connection does not stay registered.
				context.unbindService(this);
			}
		}, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onNetworkStateChanged(Context context, boolean enabled) {
		Intent intent = new Intent(TestCallActivity.TEST_CALL_ACTIVE_ACTION);
		intent.putExtra(TestCallActivity.TEST_CALL_ACTIVE_EXTRA, enabled);
		// Limits delivery to this app's own receivers, which are the ones listening for the
		// test-call active state.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	@Override
	public int getMaxLength(String number) {
		// A 184 or 186 prefix allows 3 extra characters. "1840312345678" may be up to 35
		// characters long, while "0312345678" is limited to 32.
		if( !number.startsWith("184") && !number.startsWith("186") ) {
			return 32;
		}
		return 35;
	}

	@Override
	public void onCallRecordUpdated(CallLog2.CallRecord record, long registPhoneId, long unregisterPhoneId) {
		// -1 means there is no registered phone id, so the unregistered id is used instead. If
		// both ids are -1, the record gets -1.
		if( registPhoneId != -1 ) record.setPhoneId(registPhoneId);
		else record.setPhoneId(unregisterPhoneId);
	}

	@Override
	public void onSubscriberChanged(Context context, String subscriberNumber) {
		OssUtil.setScreenKey(context, subscriberNumber);
	}

	@Override
	public Intent getCallIntent(Context context) {
		Intent intent = new Intent(context, WebViewActivity.class);
		// The target URL is kept encrypted in resources and decrypted here. The title string is
		// passed as it is, and method is set to 1 for WebViewActivity.
		String url = ImsSettingsUtils.decryptValue(context.getString(ImsTypeHolder.StringIds.targetUrlId()));
		intent.putExtra("target_url", url);
		intent.putExtra("target_url_title", context.getString(ImsTypeHolder.StringIds.targetUrlTitleId()));
		intent.putExtra("method", 1);
		return intent;
	}

	@Override
	public ArrayList<String[]> getContactEntries(Context context, String num) {
		return TariffManager.getInstance(context).getCarrierPlanList(num);
	}

	@Override
	public void logCallEvent(Context context, String title, String number, String action, long id) {
		// CLEAR_TOP reuses an existing MainActivity and drops any activities stacked above it
		// before the dial action is delivered.
		Intent intent = new Intent(BaseDialerFragment.ACTION_DIAL, null, context, MainActivity.class);
		intent.putExtra("EXTRA_NUMBER", title);
		intent.putExtra("EXTRA_NAME", number);
		intent.putExtra("EXTRA_LABEL", action);
		intent.putExtra("EXTRA_PHONEID", id);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	@Override
	public Class<?> getCallReceiverClass() {
		return PushCallActivity.class;
	}

	@Override
	public String getCallerId(Context context) {
		// Returns the encrypted form of the caller-id resource string, not the plain value.
		return SecureSettingsUtils.encrypt(context.getString(ImsTypeHolder.StringIds.callerIdStringId()));
	}

	@Override
	public String getCallTitle(Activity activity, long time) {
		// Integer division splits the milliseconds, and hours are never wrapped at 24. 3,725,000
		// ms gives "01:02:05" and 90,000,000 ms gives "25:00:00"; the activity argument plays no
		// part.
		int seconds = (int) ((time / 1000) % 60);
		int minutes = (int) (((time / 1000) / 60) % 60);
		int hours = (int) (((time / 1000) / 60) / 60);
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	@Override
	public String getObjectLabel(Object obj) {
		String label = null;
		// Null input returns null. Otherwise the exact class is looked up, so a DialerFragment
		// instance yields "COM0101" and an unlisted class yields null.
		if( obj == null ) return label;
		Class<? extends Object> x = obj.getClass();
		CommandCode id = findScreenId(x);
		if( id != null ) label = id.name();
		return label;
	}

	@Override
	public Uri getCallLogUri(Context context, CallLog2.CallRecord record) {
		// The URI returned is the ringtone URI from RingtoneSettingActivity; the record is not
		// read.
		return RingtoneSettingActivity.getRingtoneUri(context);
	}

	@Override
	public void bindCallerLabel(TextView view, String info) {
		// Null or empty text leaves the size unchanged. Otherwise the entry at length minus one is
		// used: "0312345678" (10 characters) gets 36 dip on most models, and a 20-character label
		// gets 18.
		if( info != null && info.length() > 0 ) {
			// The checked model differs only in two places. Its first tier is 34 dip instead of
			// 36, and labels of 24 to 27 characters get 16 instead of 17.
			if( !Build.MODEL.equals("201K") ) {
				view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizesDefault[info.length() - 1]);
			} else {
				view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizesModel201K[info.length() - 1]);
			}
		}
	}

	@Override
	public Class<?> getHomeClass() {
		return DialerHostActivity.class;
	}

	@Override
	public Class<?> getMainClass() {
		return SettingIndexActivity.class;
	}

	/**
	 * No per-activity setup is done on create; receiver handling happens on resume and pause.
	 */
	@Override
	public void onActivityCreate(Activity activity) {
	}

	@Override
	public void bindStatusLabel(TextView view, String info) {
		if( info != null && info.length() > 0 ) {
			// Uses the same length-minus-one lookup into fontSizesShort. 20 characters reads index
			// 19 and gets 26 dip.
			view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizesShort[info.length() - 1]);
		}
	}

	/**
	 * In the bound state, panel A has mute and speaker enabled while hold and record stay
	 * disabled, and the status icon shows the on-hold image. Each cast assumes the id resolves to
	 * a view of that type in the current layout.
	 */
	@Override
	public void onServiceBound(CallContext ctx) {
		Activity activity = ctx.getScreen().getActivity();
		View panel = (LinearLayout) activity.findViewById(ImsTypeHolder.CallControlIds.panelAId());

		ImageButton imageButton = (ImageButton) panel.findViewById(ImsTypeHolder.CallControlIds.muteButtonId());
		imageButton.setEnabled(true);

		ToggleButton toggleButton = (ToggleButton) panel.findViewById(ImsTypeHolder.CallControlIds.speakerToggleId());
		toggleButton.setEnabled(true);

		toggleButton = (ToggleButton) panel.findViewById(ImsTypeHolder.CallControlIds.holdToggleId());
		toggleButton.setEnabled(false);

		toggleButton = (ToggleButton) panel.findViewById(ImsTypeHolder.CallControlIds.recordToggleId());
		toggleButton.setEnabled(false);

		ImageView iconView = (ImageView) activity.findViewById(ImsTypeHolder.CallControlIds.statusIconId());
		iconView.setImageResource(ImsTypeHolder.CallDrawables.onHoldIconId());
		activity.findViewById(ImsTypeHolder.CallControlIds.statusRowId()).setVisibility(View.VISIBLE);
	}

	/**
	 * Switches the status icon to the off-hold image and keeps the status row visible. The control
	 * buttons are left as they were.
	 */
	@Override
	public void onServiceUnbound(CallContext ctx) {
		Activity activity = ctx.getScreen().getActivity();
		ImageView iconView = (ImageView) activity.findViewById(ImsTypeHolder.CallControlIds.statusIconId());
		iconView.setImageResource(ImsTypeHolder.CallDrawables.offHoldIconId());
		activity.findViewById(ImsTypeHolder.CallControlIds.statusRowId()).setVisibility(View.VISIBLE);
	}

	@Override
	public boolean isCallPermitted(Context context) {
		// Three cases decide. If WhiteLabelUtils reports OSS disabled, the VoIP setting decides.
		// If OSS is not in use, calls are always allowed. Otherwise only a CONTRACTED status
		// permits a call.
		if( WhiteLabelUtils.isOssDisabled(context) ) {
			return VoipUtils.isVoipEnabled(context);
		}
		if( !OssUtil.isUseOss(context) ) return true;
		IpphoneServiceConstants.ContractStatus status = OssUtil.getContractState(context);
		return (status == IpphoneServiceConstants.ContractStatus.CONTRACTED);
	}

	/**
	 * The ready state uses panel B and enables all four controls. It also hides the status text
	 * and resets the status icon to its default image.
	 */
	@Override
	public void onServiceReady(CallContext ctx) {
		Activity activity = ctx.getScreen().getActivity();
		View panel = (LinearLayout) activity.findViewById(ImsTypeHolder.CallControlIds.panelBId());

		ImageButton imageButton = (ImageButton) panel.findViewById(ImsTypeHolder.CallControlIds.muteButtonId());
		imageButton.setEnabled(true);

		ToggleButton toggleButton = (ToggleButton) panel.findViewById(ImsTypeHolder.CallControlIds.speakerToggleId());
		toggleButton.setEnabled(true);

		toggleButton = (ToggleButton) panel.findViewById(ImsTypeHolder.CallControlIds.holdToggleId());
		toggleButton.setEnabled(true);

		toggleButton = (ToggleButton) panel.findViewById(ImsTypeHolder.CallControlIds.recordToggleId());
		toggleButton.setEnabled(true);

		TextView view = (TextView) activity.findViewById(ImsTypeHolder.CallControlIds.statusTextId());
		view.setVisibility(View.GONE);

		ImageView iconView = (ImageView) activity.findViewById(ImsTypeHolder.CallControlIds.statusIconId());
		iconView.setImageResource(ImsTypeHolder.CallDrawables.defaultIconId());
	}

	/**
	 * The stopped state hides the icon and the secondary text and shows the status text. It
	 * unchecks the speaker toggle in panel A but does not disable it.
	 */
	@Override
	public void onServiceStopped(CallContext ctx) {
		Activity activity = ctx.getScreen().getActivity();

		ImageView iconView = (ImageView) activity.findViewById(ImsTypeHolder.CallControlIds.statusIconId());
		iconView.setVisibility(View.GONE);

		TextView view = (TextView) activity.findViewById(ImsTypeHolder.CallControlIds.secondaryTextId());
		view.setVisibility(View.GONE);

		view = (TextView) activity.findViewById(ImsTypeHolder.CallControlIds.statusTextId());
		view.setVisibility(View.VISIBLE);

		View panel = (LinearLayout) activity.findViewById(ImsTypeHolder.CallControlIds.panelAId());
		ToggleButton button = (ToggleButton) panel.findViewById(ImsTypeHolder.CallControlIds.speakerToggleId());
		button.setChecked(false);
	}

	@Override
	public boolean isBlockedNumber(Context context, String number) {
		// A number is treated as blocked when TariffManager classes it as a detour number.
		return TariffManager.getInstance(context).isDetourNumber(number);
	}

	public boolean isRegisteredNumber(Context context, String number) {
		return TariffManager.getInstance(context).isFreeNaviNumber(number);
	}

	@Override
	public boolean shouldSkipCallRecord(Context context, CallLog2.CallRecord record) {
		// Only outgoing calls to numbers that TariffManager does not list as free-navi numbers are
		// skipped. Incoming calls are always kept.
		return record.isOutgoing() && !isRegisteredNumber(context, record.getNumber());
	}

	/**
	 * Disables all four controls in panel C; the status argument is not read.
	 */
	@Override
	public void onServiceStateChanged(CallContext ctx, int status) {
		Activity activity = ctx.getScreen().getActivity();
		View panel = (LinearLayout) activity.findViewById(ImsTypeHolder.CallControlIds.panelCId());

		ImageButton imageButton = (ImageButton) panel.findViewById(ImsTypeHolder.CallControlIds.muteButtonId());
		imageButton.setEnabled(false);

		ToggleButton button = (ToggleButton) panel.findViewById(ImsTypeHolder.CallControlIds.speakerToggleId());
		button.setEnabled(false);

		button = (ToggleButton) panel.findViewById(ImsTypeHolder.CallControlIds.holdToggleId());
		button.setEnabled(false);

		button = (ToggleButton) panel.findViewById(ImsTypeHolder.CallControlIds.recordToggleId());
		button.setEnabled(false);
	}

	@Override
	public void onActivityPause(final Activity activity) {
		try {
			handleMainPause(activity);
		} catch( Throwable t ) {
			// Errors here must not reach the caller.
		}
	}

	@Override
	public boolean isCallPending(Context context) {
		try {
			// Reads the phone-call-button setting with its default. If reading throws, true is
			// returned.
			return SettingsUtil.getDefaultBooleanSetting(context, VoipConfig.B_ENABLE_PHONE_CALL_BUTTON);
		} catch( Exception x ) {
			return true;
		}
	}

	/**
	 * Child activities (those with a parent) and the customer-verification screen are skipped,
	 * matching handleMainResume. This way only top-level screens that could have registered the
	 * receiver unregister it.
	 */
	public void handleMainPause(Activity activity) {
		Logger.debug("CallServiceResolver", "onPauseMainActivity");

		if( activity.getParent() != null ) {
			Logger.debug("CallServiceResolver", activity.getClass().getSimpleName() + " is not parent.");
			return;
		} else if( activity instanceof VerifyCustomerInformationActivity ) {
			Logger.debug("CallServiceResolver", "VerifyCustomerInformationActivity is do nothing.");
			return;
		}
		unregisterCancellationReceiver(activity);
	}

	@Override
	public boolean isCallActivityRunning(Context context) {
		// When WhiteLabelUtils reports this feature disabled, the answer is false whatever the OSS
		// setting says.
		if( WhiteLabelUtils.isOtokuDisabled(context) ) return false;

		return OssUtil.isSettingV0Enabled(context);
	}

	@Override
	public CallServiceHandler getServiceBinder(Service service) {
		return new CallServiceHandler(service);
	}
	
	@Override
	public boolean shouldShowIncomingCall(Context context, CallLog2.CallRecord record) {
		// The call is shown whenever a tariff list comes back for the number, even an empty one.
		// Only a null result hides it.
		ArrayList<HashMap<String, Object>> tariffs = TariffManager.getInstance(context).getTariffs(record.getNumber(), null);
		return tariffs != null; 
	}	

	/**
	 * Called with restarted set to false from onActivityResume. For top-level screens other than
	 * customer verification, while OSS is in use, it either handles a pending cancellation or
	 * registers the cancellation receiver.
	 */
	public void handleMainResume(Activity activity, boolean restarted) {
		Logger.debug("CallServiceResolver", "onResumeMainActivity");

		if( activity.getParent() != null ) {
			Logger.debug("CallServiceResolver", activity.getClass().getSimpleName() + " is not parent.");
			return;
		} else if( activity instanceof VerifyCustomerInformationActivity ) {
			Logger.debug("CallServiceResolver", "VerifyCustomerInformationActivity is do nothing.");
			return;
		}

		if( WhiteLabelUtils.isOssDisabled(activity) || !OssUtil.isUseOss(activity) ) {
			Logger.debug("CallServiceResolver", "onResumeMainActivity. Do nothing. isDisableOss is ON or UseOss is OFF.");
			return;
		}

		// When the cancellation flag is set, OSS preferences are cleared through
		// OssUtil.clearAllPrefs and the cancellation dialog opens directly. No receiver is
		// registered in that case.
		boolean newCancel = OssUtil.isSettingR0Enabled(activity);
		Logger.debug("CallServiceResolver", "hasNewCancellation:" + newCancel);
		if( newCancel ) {
			OssUtil.clearAllPrefs(activity);

			Intent intent = new Intent(activity, CancellationDialogActivity.class);
			activity.startActivity(intent);
		} else {
			// For both values of restarted, the receiver is registered only while OssUtil reports
			// a contract. Each registration replaces the tracked receiver.
			if( restarted ) {
				if( OssUtil.isContracted(activity) ) {
					registerCancellationReceiver(activity);
				}
			} else {
				if( OssUtil.isContracted(activity) ) {
					registerCancellationReceiver(activity);
				}
			}
		}
	}

	public String lookupContactName(Context context, String number) {
		return ContactsHelper.findContactName(context, number);
	}

	@Override
	public void onCallServiceCreate(Context context) {
		// Every service creation opens WelcomeActivity from the given context.
		context.startActivity(new Intent(context, WelcomeActivity.class));
	}

	@Override
	public void onCallServiceDestroy(Context context) {
		// With OSS disabled or unused, nothing is sent. Otherwise the pending settings broadcast
		// is sent only while the cancellation flag is off. The pending flag is cleared before
		// sending, so a later destroy does not resend it.
		if( WhiteLabelUtils.isOssDisabled(context) || !OssUtil.isUseOss(context) ) {
			Logger.debug("CallServiceResolver", "onDestroyCallActivity. Do nothing. isDisableOss is ON or UseOss is OFF.");
			return;
		}
		if( !OssUtil.isSettingR0Enabled(context) && OssUtil.isFlagT0Enabled(context) ) {
			Logger.info("CallServiceResolver", "Send pendinged Timing-A.");

			OssUtil.setFlagT0Bool(context, false);
			OssUtil.sendSettingsBroadcast(context);
		}
	}

	@Override
	public String normalizeNumber(String number) {
		// Each of four separator forms cuts the number at its first occurrence, and base
		// normalization then runs on what remains. "0312345678,123" and "0312345678%2C123" both
		// become "0312345678".
		int index = number.indexOf(",");
		if( index != -1 ) {
			number = number.substring(0, index);
		}
		index = number.indexOf("%2C");
		if( index != -1 ) {
			number = number.substring(0, index);
		}
		index = number.indexOf("%EF%BC%8C");
		if( index != -1 ) {
			number = number.substring(0, index);
		}
		index = number.indexOf("，");
		if( index != -1 ) {
			number = number.substring(0, index);
		}
		return super.normalizeNumber(number);
	}

	@Override
	public void onActivityResume(final Activity activity) {
		try {
			// The lifecycle hook always passes restarted as false.
			handleMainResume(activity, false);
		} catch( Throwable t ) {
			// Errors here must not reach the caller.
		}
	}

	@Override
	public void saveCallRecord(Context context, CallControl call, Address address, SipRequest request) {
		// saveCallSession must run first, because the push-call lookup below searches by the
		// number it sets.
		CallLog2.CallRecord record = new CallLog2.CallRecord( 3 );
		record.setDate(System.currentTimeMillis());
		saveCallSession( context, call, address, record, request );

		CallLog2.CallRecord notif = null;
		// With push calls on, an existing record for the number gets the new cached name instead
		// of a new record being added. The push-call setting service is then told the call ended;
		// a missing record only logs a warning.
		if( PushCallHelper.isPushCallEnabled(context) ) {
			final String number = record.getNumber();
			notif = PushCallHelper.findCallRecord(context, number);
			if( notif != null ) {
				notif.setCachedName(record.getCachedName());
				((CallRecordWriter) SessionCache.getEntry(8)).update(context, notif);
			} else {
				Logger.warn("CallServiceResolver", "Failed to update push call record: Cannot find " + number + " in DB.");
			}
			PushCallHelper.startSendPushCallSettingService(context, BootEvent.CALL_ENDED.name());
		}
		// A new record is saved when push calls are off or no push record matched. So each call
		// either updates one record or saves one.
		if( notif == null ) {
			((CallRecordWriter) SessionCache.getEntry(8)).save(context, record);
		}
		// Each call saved here raises the missed-call notification. It also counts an incoming
		// call for the subscriber number taken from the call's property store.
		NotificationUtil.onMissedCall(context);
		BaseComApplication application = (BaseComApplication) context.getApplicationContext();
		application.getCallManager().logIncomingCountDefault(false, getSubscriberNumber(call.getPropertyStore()));
	}

	@Override
	public BigDecimal calculateCharge(Context context, HashMap<String, Object> tariff, long startTime, long endTime) {
		return TariffManager.getInstance(context).calculateCharge(tariff, startTime, endTime);
	}

	@Override
	public SipUri createCallSession(String number, SipUri source, SipUri destination) {
		// The destination is cloned and the clone's user part is set to the number; the source
		// argument is not read.
		SipUri contactNumber = (SipUri) destination.clone();
		contactNumber.setUser(number);
		return contactNumber;
	}

	@Override
	public String getCallTimeText(Context context, long time) {
		// Calls of an hour or more use the hours pattern: 3,725,000 ms passes "01", "02", "05".
		// Shorter calls pass "0" as the first argument, so 65,000 ms passes "0", "01", "05" to the
		// short pattern.
		int seconds = (int) ((time / 1000) % 60);
		int minutes = (int) (((time / 1000) / 60) % 60);
		int hours = (int) (((time / 1000) / 60) / 60);
		if( hours > 0 ) {
			return MessageFormat.format(
				context.getText(ImsTypeHolder.StringIds.callTimeHoursFormatId()).toString(),
				String.format("%02d", hours), String.format("%02d", minutes), String.format("%02d", seconds));
		} else {
			return MessageFormat.format(
				context.getText(ImsTypeHolder.StringIds.callTimeFormatId()).toString(),
				"0", String.format("%02d", minutes), String.format("%02d", seconds));
		}
	}

	@Override
	public boolean isValidNumber(Context context, String num) {
		// Every number passes this context-aware check.
		return true;
	}

	@Override
	public boolean isValidNumber(String number) {
		// Only the first fixed string returns true; the second string and every other input return
		// false.
		if( "#628*688266#".equals(number) ) {
			return true;
		} else if( "#628*33284#".equals(number) ) {
			return false;
		}
		return false;
	}

	@Override
	public String getCallStatusText(Context context, long time) {
		// The date pattern comes from a string resource. If formatting fails, the method returns
		// null instead of throwing.
		Format formatter = new SimpleDateFormat(context.getString(ImsTypeHolder.StringIds.datePatternId()));
		String text = null;
		try {
			text = formatter.format(Long.valueOf(time));
		} catch( Exception x ) {

		}
		return text;
	}

	@Override
	public String getCallDetail(Context context, long time) {
		// Same split as getCallTimeText, but formatted with the detail patterns, so 65,000 ms
		// passes "0", "01", "05".
		int seconds = (int) ((time / 1000) % 60);
		int minutes = (int) (((time / 1000) / 60) % 60);
		int hours = (int) (((time / 1000) / 60) / 60);
		if( hours > 0 ) {
			return MessageFormat.format(
				context.getText(ImsTypeHolder.StringIds.callDetailHoursFormatId()).toString(),
				String.format("%02d", hours), String.format("%02d", minutes), String.format("%02d", seconds));
		} else {
			return MessageFormat.format(
				context.getText(ImsTypeHolder.StringIds.callDetailFormatId()).toString(),
				"0", String.format("%02d", minutes), String.format("%02d", seconds));
		}
	}

	@Override
	public void saveCallSession(Context context, CallControl call, Address address, CallLog2.CallRecord record, SipRequest inres) {
		// Three headers are read by numeric key. The privacy flag passed to NumberResolver is true
		// only when the trimmed privacy value is "id".
		String n = inres.getHeaderValueOrNull(201719847);
		String remoteParty = inres.getHeaderValueOrNull(50724889);
		String privacy = inres.getHeaderValueOrNull(262196);
		String remoteName = NumberResolver.resolveRemoteName(n, remoteParty, (privacy != null && "id".equals(privacy.trim())));
		Logger.verbose("CallServiceResolver", "resolving caller,pai=[" + n + "],from=[" + remoteParty + "],privacy=[" + privacy + "],display=[" + remoteName + "]");

		String displayName = null;
		String number = null;
		// Marker prefixes become localized names with sentinel numbers: anonymous is -2, coin line
		// is -3, and interaction and unavailable are both -1. A dialable name becomes the number,
		// with a contact name when one is found. A null remote name leaves both number and name
		// null.
		if( remoteName != null ) {
			if (remoteName.startsWith("RESOLVE_ANONYMOUS")) {
				displayName = context.getText(ImsTypeHolder.StringIds.anonymousId()).toString();
				number = "-2";
			} else if (remoteName.startsWith("RESOLVE_COINLINE")) {
				displayName = context.getText(ImsTypeHolder.StringIds.coinlineId()).toString();
				number = "-3";
			} else if (remoteName.startsWith("RESOLVE_INTERACTION")) {
				displayName = context.getText(ImsTypeHolder.StringIds.interactionId()).toString();
				number = "-1";
			} else if (remoteName.startsWith("RESOLVE_UNAVAILABLE")) {
				displayName = context.getText(ImsTypeHolder.StringIds.unavailableId()).toString();
				number = "-1";
			} else if (PhoneNumberFormat.isDialable(remoteName)) {
				number = remoteName;
				String contactName = lookupContactName(context, remoteName);
				if (contactName != null) {
					displayName = contactName;
				}
			} else {
				// The cast assumes the address URI is a SipUri. In this fallback only the number
				// is set, and the cached name stays null.
				SipUri url = (SipUri) address.getURI();
				number = url.getUser();
			}
		}
		record.setNumber(number);
		record.setCachedName(displayName);
		Logger.verbose("CallServiceResolver", "resolving caller,number=[" + number + "],display=[" + displayName + "]");
	}

	@Override
	public String getCallCategory(final Context context) {
		return OssUtil.getSettingM2(context);
	}

	@Override
	public String buildCallDescription(Context context, boolean incoming, int cause, String reason) {
		Logger.debug("CallServiceResolver", "resolveCauseText: cause=[" + cause + "], resaon=[" + reason + "]");

		// 487 reads as cancelled only for the two listed reasons. Any other 487 falls through to
		// the request-terminated text below.
		if( cause == 487 && ("normalCancelDone".equals(reason) || "PendingCancelDone".equals(reason)) ) {
			return context.getString(ImsTypeHolder.StringIds.cancelledId());
		}

		// An outgoing 480 reads as cancelled, while an incoming 480 reaches the
		// temporarily-unavailable text.
		if( !incoming && cause == 480 ) {
			return context.getString(ImsTypeHolder.StringIds.cancelledId());
		}

		// Positive causes are SIP status codes. An unlisted one, such as 503, goes through the
		// unknown-cause pattern with the code as its argument.
		if( cause > 0 ) {
			String causeText;
			switch( cause ) {
			case 404:
				causeText = context.getString(ImsTypeHolder.StringIds.notFoundId());
				break;
			case 410:
				causeText = context.getString(ImsTypeHolder.StringIds.goneId());
				break;
			case 480:
				causeText = context.getString(ImsTypeHolder.StringIds.temporarilyUnavailableId());
				break;
			case 486:
				causeText = context.getString(ImsTypeHolder.StringIds.busyHereId());
				break;
			case 487:
				causeText = context.getString(ImsTypeHolder.StringIds.requestTerminatedId());
				break;
			case 500:
				causeText = context.getString(ImsTypeHolder.StringIds.serverErrorId());
				break;
			case 600:
				causeText = context.getString(ImsTypeHolder.StringIds.busyEverywhereId());
				break;
			case 603:
				causeText = context.getString(ImsTypeHolder.StringIds.declinedId());
				break;
			default:
				causeText = MessageFormat.format(context.getString(ImsTypeHolder.StringIds.unknownCauseFormatId()), cause);
				break;
			}
			return causeText;
		}

		// Zero and negative causes are local outcomes. 0 returns the no-answer text at once
		// without the log line. -5 and -2 share the network-error text, and -4 and -99 share the
		// connection-error text.
		String errorText = null;
		switch( cause ) {
		case -6:
			errorText = context.getString(ImsTypeHolder.StringIds.internalErrorId()); 
			break;
		case -5:
			errorText = context.getString(ImsTypeHolder.StringIds.networkErrorId()); 
			break;
		case -4:
			errorText = context.getString(ImsTypeHolder.StringIds.connectionErrorId()); 
			break;
		case -3:
			errorText = context.getString(ImsTypeHolder.StringIds.sipErrorId());
			break;
		case -2:
			errorText = context.getString(ImsTypeHolder.StringIds.networkErrorId());
			break;
		case -1:
			errorText = context.getString(ImsTypeHolder.StringIds.unknownErrorId());
			break;
		case 0:
			return context.getString(ImsTypeHolder.StringIds.noAnswerId());
		case -99:
			errorText = context.getString(ImsTypeHolder.StringIds.connectionErrorId());
			break;
		default:
			errorText = context.getString(ImsTypeHolder.StringIds.unknownErrorId());
			break;
		}
		Logger.debug("CallServiceResolver", "SIP-IF/Call: " + errorText);
		return errorText;
	}

	@Override
	public String getCallChannel(final Context context) {
		return OssUtil.getSettingL2Str(context);
	}

	@Override
	public Class<?> getCallActivityClass() {
		return CallActivity.class;
	}

	@Override
	public Intent getBindIntent(Context context) {
		Intent intent = super.getBindIntent(context);
		intent.setClass(context, CallService.class);
		return intent;
	}

	@Override
	public Class<?> getBootReceiverClass() {
		return CallLogDefaultActivity.class;
	}

	@Override
	public Intent getOutgoingIntent(final Context context) {
		// NEW_TASK is required because this intent may be started from a context that is not an
		// activity.
		Intent intent = new Intent(context, SearchContactListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	public String getContactName(Context context) {
		// Returns null when there is no telephony service. Otherwise TariffManager maps the SIM
		// operator code to a carrier id.
		final TelephonyManager systemService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
		if(systemService == null) { 
			return null; 
		} 

		TariffManager tariff = TariffManager.getInstance(context); 
		String operatorCode = systemService.getSimOperator();
		return tariff.getCarrierIdFromSim(operatorCode);
	}

	@Override
	public Intent getNotificationIntent(final Context context) {
		// Builds a launcher-style intent on the application context. RESET_TASK_IF_NEEDED returns
		// an existing task to its launch state.
		Intent intent = new Intent(Intent.ACTION_MAIN, null, context.getApplicationContext(), ConfirmPermissionActivity.class);        
		intent.addCategory(Intent.CATEGORY_LAUNCHER);        
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		return intent;
	}

	@Override
	public ArrayList<String[]> getCallHistory(Context context) {
		return TariffManager.getInstance(context).getCarrierList();
	}

	@Override
	public HashMap<String, Object> getCallParams(Context context, String number, String carrierCode) {
		return TariffManager.getInstance(context).getCarrierPlan(number, carrierCode);
	}

	/**
	 * This keeps the base intent and retargets it to CallService, the same as getBindIntent.
	 */
	@Override
	public Intent createIntent(Context context) {
		Intent intent = super.createIntent(context);
		intent.setClass(context, CallService.class);
		return intent;
	}

	@Override
	public Class<?> getServiceClass() {
		return ConfirmPermissionActivity.class;
	}

	@Override
	public String resolveDisplayName(String uri) {
		// Numbers longer than getMaxLength are rejected. A 33-character number without a 184 or
		// 186 prefix returns null, while one with the prefix may be up to 35 characters.
		int length = uri.length();
		if( length > getMaxLength(uri) ) {
			Logger.warn("CallServiceResolver", "Phone number is too long.");
			return null;
		}

		String number = uri;
		String prefix = null;
		// +81 becomes a leading 0, so "+81312345678" becomes "0312345678". Any other + becomes
		// 010, so "+4420..." becomes "0104420...".
		if( number.startsWith("+81") ) {
			number = "0" + number.substring(3);
		} else if( number.startsWith("+") ) {
			number = "010" + number.substring(1);
		} else if( number.startsWith("184") || number.startsWith("186") ) {
			// A second 184 or 186 right after the first one is rejected, so "184186..." returns
			// null. A single prefix is split off and reattached below, leaving that number as
			// given.
			if( number.startsWith("184", 3) || number.startsWith("186", 3) ) {
				Logger.warn("CallServiceResolver", "Phone number 184 and 186 to twice or more. [" + number + "]");
				return null;
			}
			prefix = number.substring(0, 3);
			number = number.substring(3);
		}
		if( prefix != null ) number = prefix + number;
		return number;
	}

	@Override
	public Class<?> getReceiverClass() {
		return ContactTabFragment.class;
	}

	@Override
	public boolean isCallHandled(SipUri2 sipUri, boolean feature) {
		// Only users longer than 3 characters are checked. A leading 184 is stripped and the
		// method returns true; a leading 186 is stripped and it returns false. "1840312345678"
		// becomes "0312345678" and returns true, and other users return feature unchanged.
		String number = ((SipUri) sipUri).getUser();
		if( number != null && number.length() > 3 ) {
			if( number.startsWith("184") ) {
				((SipUri) sipUri).setUser(number.substring(3));
				feature = true;
			} else if( number.startsWith("186") ) {
				((SipUri) sipUri).setUser(number.substring(3));
				feature = false;
			}
		}
		return feature;
	}

	@Override
	public Calendar getCallSchedule(Context context, Calendar calendar) {
		return OssUtil.toLocalCalendar(context, calendar);
	}

	@Override
	public Uri buildContentUri(String number, Context context) {
		// The tel: URI keeps only the number's digits; the context is not read.
		return Uri.parse("tel:" + PhoneNumberFormat.digitsOnly(number));
	}

	@Override
	public Class<?> getNotificationClass() {
		return app.dialer3.DialerFragment.class;
	}

	@Override
	public String getDisplayNumber(Context context, String contactId) {
		String displayNumber = null;
		if( callerInfoHelper == null ) {
			callerInfoHelper = new ContactsHelper(context);
		}
		// The info array is read as name in slot 0, numeric type in slot 1, custom label in slot 2
		// and number count in slot 3. A null or empty name makes the method return null.
		Object[] info = ContactsHelper.getContactInfo(context, contactId);
		String displayName = (String) info[0];
		if( displayName != null && displayName.length() != 0 ) {
			int count = Integer.parseInt(info[3].toString());
			// With a single number, the type label follows three spaces, and the custom label is
			// used when the type is 0. With several numbers, the count minus one goes into the
			// count pattern, so a count of 3 passes 2.
			if( count == 1 ) {
				int type = Integer.parseInt(info[1].toString());
				String typeName;
				if( type != 0 ) {
					typeName = callerInfoHelper.getTypeLabel(type);
				} else {
					typeName = info[2].toString();
				}
				displayNumber = displayName + "   " + typeName;
			} else {
				displayNumber = MessageFormat.format(context.getString(ImsTypeHolder.StringIds.callCountFormatId()), displayName, Integer.valueOf(count - 1));
			}
		}
		return displayNumber;
	}

	@Override
	public boolean hasCallRecords(Context context, Cursor cursor) {
		return TariffManager.getInstance(context).hasFreeCall(cursor);
	}
}
