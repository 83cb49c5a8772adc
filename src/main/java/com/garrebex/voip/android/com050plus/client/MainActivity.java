/*
 * Hosts the client's main tabbed screen and decides, on each resume, which setup or follow-up
 * screen to open over it. A launch URI is split into an initial-setup URI, which opens account
 * setup once, and any other external URI, which forces the dialer and may carry an "initset"
 * request. A one-shot flag, set in onCreate and by ACTION_MAIN in onNewIntent, makes the next
 * onResume run the full startup checks: version code, push confirmation, AGC setup, then the
 * contracted or uncontracted flow. Other resumes only re-show dialogs and the push-call screen.
 * Results of the push screen return through two launchers mapped to request codes 0 and 1, and the
 * selected tab is kept in "sp01" preferences.
 */
package com.garrebex.voip.android.com050plus.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;

import app.call.dialog.ImsActions;
import app.agc.SettingUtils;
import app.agc.Request;
import app.boot.PushRegistration;
import app.carrier.ActivityHost;
import app.carrier.CarrierType;
import app.connectivity.WhiteLabelUtils;
import app.dialer2.BaseDialerFragment;
import app.dialer3.DialerFragment;
import app.flags.VoipSettings;
import app.ims.ServiceResolver;
import app.locator.AppConfig;
import app.locator.SessionCache;
import app.prefs.OutgoingCallUtils;
import app.call.resolver.CallServiceResolver;
import app.screen.OssSettings;
import app.settings.OssUtil;
import util.BuildType;
import util.CommonDialogFragment;
import util.DeviceProfile;
import util.Logger;
import util.SecureSettingsUtils;
import app.analytics.VoipUtils;

import com.garrebex.voip.android.client.push.call.PushCallHelper;
import com.garrebex.voip.android.com050plus.client.push.PushActivity;
import com.garrebex.voip.android.com050plus.setting.InitialSettingIPPhoneActivity;
import com.garrebex.voip.android.com050plus.setting.Pw3Activity;
import com.garrebex.voip.android.com050plus.setting.SelectCarrierActivity;
import com.garrebex.voip.android.com050plus.setting.SettingIndexActivity;
import com.garrebex.voip.android.com050plus.setting.VerifyCustomerInformationActivity;
import com.garrebex.voip.android.com050plus.setting.WelcomeActivity;
import com.garrebex.voip.android.net.NetworkMonitor;
import com.garrebex.voip.android.sdk050voip.R;
import com.garrebex.voip.android.sdk050voip.service.FCMPushCallService;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.CallResources;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.admin.Com9901CActivity;
import com.altaria.android.ims.call.admin.Com9902CActivity;
import com.altaria.android.ims.call.setting.PushCallActivity;

import events.BootEvent;
import push.PushTiming;

import java.util.List;

/**
 * VoIP通話クライアント用のメイン画面です.
 * タブやダイヤラ等、メイン機能の画面を表示します。
 */
public class MainActivity extends com.garrebex.voip.android.client.MainActivity implements ActivityHost {
	/**
	 * An intent with this action makes onNewIntent finish this activity and start a fresh
	 * MainActivity in a new task one second later.
	 */
	public static final String REBOOT_ACTION = AppConfig.ACTION_PREFIX + "REBOOT";

	/**
	 * These fields are static and so shared by every instance; updateActiveInstance keeps them in
	 * step with the most recently created instance.
	 */
	private static Object activeInstance = null;
	public static boolean isAlive = false;

	/**
	 * Resolved from service object slot 2 in onCreate before super.onCreate runs;
	 * onSettingsSelected opens its main class.
	 */
	private CallServiceResolver appEntry = null;

	/**
	 * Any launch URI that is not an initial-setup URI; while it is non-null the Dialer tab is
	 * forced and the phone-state check is skipped, and an "initset" scheme routes to IP-phone
	 * setup.
	 */
	private Uri externalUri = null;
	/**
	 * Read and cleared by consumeStartupFlag, so the full startup check runs on only one resume
	 * per launch or ACTION_MAIN intent.
	 */
	private boolean needsStartupCheck;
	/**
	 * Kept in the saved instance state so that recreating the activity does not open the push-call
	 * screen a second time.
	 */
	private boolean pushCallStarted = false;
	/**
	 * Set from an initial-setup URI and cleared in onResume right after the account setup screen
	 * is started.
	 */
	private Uri initialSettingUri = null;

	/**
	 * The flag is cleared before the message is handed on, so each time it is set the notice is
	 * passed on once; onResume calls this only on Android Q or later.
	 */
	private void showUnhookNoticeIfNeeded() {
		final boolean is_delayed = OutgoingCallUtils.getPrefBoolean(this, "force_call_unhook_delayed", false);
		if (is_delayed) {
			OutgoingCallUtils.setPrefBoolean(this, "force_call_unhook_delayed", false, false);
			final String dialogMessage = getString(CallResources.StringIds.unhookDelayedMessage());
			OutgoingCallUtils.setCallHookMode(this, dialogMessage);
		}
	}

	@Override
	public Dialog createDialog(int dialogNo, Bundle params, CommonDialogFragment fragment) {
		// Number 1 is the missing-settings dialog, which onResume shows when account settings are
		// missing and dismisses when an initial-setup URI arrives; number 2 asks for the network
		// mode; other numbers go to the superclass.
		switch (dialogNo) {
			case 1:
				return createSettingsDialog();
			case 2:
				return createNetworkModeDialog();
			default:
				return super.createDialog(dialogNo, params, fragment);
		}
	}

	private Dialog createSettingsDialog() {
		return new AlertDialog.Builder(this).setTitle(R.string.sp01_insuff_settings_title)
				.setMessage(R.string.sp01_insuff_settings_msg).setNeutralButton(R.string.sp01_insuff_settings_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens the same screen that startInitialSettingAccount opens, but without
						// a setup URI as data.
						Intent intent = new Intent(MainActivity.this, Com9902CActivity.class);
						startActivity(intent);
					}
				}).create();
	}

	/**
	 * Classes are compared by name, and only two get extras; for Pw3Activity the carrier screen
	 * picks the next step, e.g. COM0215 gives 2, COM0209 gives 3 and any other value gives 1.
	 */
	private Intent createActivityIntent(Class<? extends Activity> clazz) {
		final Intent intent = new Intent(this, clazz);

		if (VerifyCustomerInformationActivity.class.getName().equals(clazz.getName())) {
			intent.putExtra("param_trigger", 3);
		} else if (Pw3Activity.class.getName().equals(clazz.getName())) {
			final int next;
			switch (OssUtil.getCarrierScreen(this)) {
				case COM0209:
					next = 3;
					break;
				case COM0215:
					next = 2;
					break;
				default:
					next = 1;
					break;
			}
			intent.putExtra("param_next_activity", next);
		}
		return intent;
	}

	/**
	 * Both buttons mark the settings ready, which ends the conditions under which onResume and
	 * onResumeContracted show this dialog; only gain control and network monitoring differ between
	 * them.
	 */
	private Dialog createNetworkModeDialog() {
		return new AlertDialog.Builder(this).setTitle(CallResources.StringIds.networkModeDialogTitle())
				.setMessage(CallResources.StringIds.networkModeDialogMessage())
				.setPositiveButton(CallResources.StringIds.networkModeAutoButton(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 自動最適化に設定する
						VoipSettings.setSettingsReady(getApplication(), true);
						VoipSettings.setAutoGainEnabled(getApplication(), true);
						// NetClientに測定開始を連絡
						final NetworkMonitor netClient = ((BaseComApplication) getApplication()).getNetClient();
						NetworkMonitor.MonitoringType.AUTO.startWithoutListener(netClient);
					}
				}).setNegativeButton(CallResources.StringIds.networkModeManualButton(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 手動に設定する
						VoipSettings.setSettingsReady(getApplication(), true);
						VoipSettings.setAutoGainEnabled(getApplication(), false);
						final NetworkMonitor netClient = ((BaseComApplication) getApplication()).getNetClient();
						NetworkMonitor.MonitoringType.AUTO.stop(netClient);
					}
				}).create();
	}

	/**
	 * Passes the resource string through SecureSettingsUtils.encrypt; its one caller parses the
	 * result as a build type to decide on the debug menu item.
	 */
	private String getLocalizedString(int resId) {
		return SecureSettingsUtils.encrypt(getString(resId));
	}

	/**
	 * Returns -1 when no version code has been saved yet, which onResumeContracted and
	 * onResumeUncontracted treat as the first start after install.
	 */
	private int getLastApVersionCode() {
		return getSharedPreferences("otoku", MODE_PRIVATE).getInt("last_ap_version_code", -1);
	}

	private boolean isAgcConfirmDone() {
		return getSharedPreferences("agc", MODE_PRIVATE).getBoolean("is_agc_confirm_done", false);
	}

	/**
	 * Returns the flag and clears it in one step, so a second resume with no new intent in between
	 * takes the short path in onResume.
	 */
	private boolean consumeStartupFlag() {
		boolean startup = needsStartupCheck;
		needsStartupCheck = false;
		return startup;
	}

	/**
	 * Launched only by startPushActivity with code 0; whatever the push screen returns,
	 * handleActivityResult then opens WelcomeActivity.
	 */
	private final ActivityResultLauncher<Intent> welcomeLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result -> handleActivityResult(0, result.getResultCode(), result.getData())
	);

	/**
	 * Launched only by startPushActivity with code 1; its result leads back to carrier selection.
	 */
	private final ActivityResultLauncher<Intent> selectCarrierLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result -> handleActivityResult(1, result.getResultCode(), result.getData())
	);

	/**
	 * The result code and data are only logged; the request code alone picks the next screen, and
	 * unknown codes do nothing.
	 */
	private void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
		String log = "onActivityResult. requestCode=[" + requestCode + "], resultCode=[" + resultCode + "]";
		Logger.debug("MainActivity", log);

		switch (requestCode) {
			case 0:
				final Intent intent = new Intent(this, WelcomeActivity.class);
				startActivity(intent);
				break;
			case 1:
				startSelectCarrier();
				break;
			default:
				break;
		}
	}

	/**
	 * commit writes synchronously, so the flag is stored before onResume goes on.
	 */
	private void setAgcConfirmDone(Boolean flag) {
		SharedPreferences prefs = getSharedPreferences("agc", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("is_agc_confirm_done", flag);
		editor.commit();
	}

	private void saveApVersionCode(int version) {
		SharedPreferences prefs = getSharedPreferences("otoku", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("last_ap_version_code", version);
		editor.commit();
	}

	/**
	 * Hands the initial-setup URI to the account setup screen as its data; onResume clears the
	 * field only after this call.
	 */
	private void startInitialSettingAccount() {
		Logger.debug("MainActivity", "startInitialSettingAccountActivity");
		startActivity(new Intent(this, Com9902CActivity.class).setData(initialSettingUri));
	}

	/**
	 * Requires a non-null externalUri, which every caller checks first; if "info" appears more
	 * than once the last value wins, e.g. info=a&info=b sends "b".
	 */
	private void startInitialSettingIpPhone() {
		String useInfo = null;
		List infoList = externalUri.getQueryParameters("info");
		Intent intent = createActivityIntent(InitialSettingIPPhoneActivity.class);
		if (infoList != null && infoList.size() != 0) {
			useInfo = (String) infoList.get(infoList.size() - 1);
			intent.putExtra("param_useinfo", useInfo);
		}

		startActivity(intent);
	}

	private void startPushActivityOnFirstBoot(PushTiming pushTiming) {
		startPushActivity(pushTiming, -1);
	}

	/**
	 * A negative code starts the push screen without waiting for a result, 0 and 1 pick the
	 * matching result launcher, and any other positive code starts nothing.
	 */
	private void startPushActivity(PushTiming pushTiming, int activityResultCode) {
		Intent pushActivity = new Intent(this, PushActivity.class);
		pushActivity.putExtra("push_timing", pushTiming.name());

		if (activityResultCode >= 0) {
			if (activityResultCode == 0) {
				welcomeLauncher.launch(pushActivity);
			} else if (activityResultCode == 1) {
				selectCarrierLauncher.launch(pushActivity);
			}
		} else {
			startActivity(pushActivity);
		}
	}

	private void startPushCallOnFirstBoot() {
		// Guarded by pushCallStarted, so each activity instance opens the push-call screen at most
		// once, even when called from several resume paths.
		if (!pushCallStarted) {
			Logger.info("MainActivity", "startPushCallActivityForFirstBoot");
			final Intent intent = new Intent(this, PushCallActivity.class).putExtra("push_call_timing", BootEvent.FIRST_BOOT.name());
			startActivity(intent);
			pushCallStarted = true;
		}
	}

	private void startSelectCarrier() {
		final Intent intent = new Intent(this, SelectCarrierActivity.class);
		intent.putExtra("key_is_carry_on_otoku", true);
		startActivity(intent);
	}

	/**
	 * true registers this instance; false clears isAlive only when this is still the registered
	 * instance, so an older instance being torn down after a newer one was created only logs a
	 * warning.
	 */
	private void updateActiveInstance(boolean sign) {
		if (sign) {
			this.activeInstance = this;
			this.isAlive = true;
		} else if (this.activeInstance == this) {
			this.isAlive = false;
		} else {
			final String log = "MainActivity is alive. new: " + this.activeInstance.hashCode() + " old: " + this.hashCode();
			Logger.warn("MainActivity", log);
		}
	}

	/**
	 * Acts only when no carrier setting is stored. The carrier type gives a carrier id, and
	 * getSettingV1 values 1 to 6 give a plan. For example, SOFTBANK with 2 stores CSCarrier2 and
	 * CSPlan1, while SOFTBANK with 3 finds no plan and stores NONE. OTHER stores only the carrier,
	 * and any type or value outside these cases also ends in NONE.
	 */
	private void updateOtokuDb(CarrierType type) {
		// キャリア設定情報が未設定
		String otoku_carrier = OssUtil.getSettingL2Str(this);
		String otoku_plan = null;
		if (otoku_carrier == null || otoku_carrier.length() == 0) {
			Logger.debug("MainActivity", "updateOtokuDB");
			switch (type) {
				case AU:
					otoku_carrier = "CSCarrier1";
					break;
				case NTT_DOCOMO:
					otoku_carrier = "CSCarrier0";
					break;
				case SOFTBANK:
					otoku_carrier = "CSCarrier2";
					break;
				case OTHER:
					otoku_carrier = CarrierType.OTHER.name();
					break;
				default:
					otoku_carrier = null;
					break;
			}
			if (otoku_carrier != null && !otoku_carrier.equals(CarrierType.OTHER.name())) {
				switch (OssUtil.getSettingV1(this)) {
					case 1:
						if (otoku_carrier.equals("CSCarrier0") || otoku_carrier.equals("CSCarrier1"))
							otoku_plan = "CSPlan1";
						else if (otoku_carrier.equals("CSCarrier2"))
							otoku_plan = "CSPlan0";
						break;
					case 2:
						if (otoku_carrier.equals("CSCarrier0") || otoku_carrier.equals("CSCarrier1"))
							otoku_plan = "CSPlan2";
						else if (otoku_carrier.equals("CSCarrier2"))
							otoku_plan = "CSPlan1";
						break;
					case 3:
						if (otoku_carrier.equals("CSCarrier0"))
							otoku_plan = "CSPlan3";
						else if (otoku_carrier.equals("CSCarrier1"))
							otoku_plan = "CSPlan0";
						break;
					case 4:
						if (otoku_carrier.equals("CSCarrier0"))
							otoku_plan = "CSPlan4";
						else if (otoku_carrier.equals("CSCarrier1"))
							otoku_plan = "CSPlan3";
						break;
					case 5:
						if (otoku_carrier.equals("CSCarrier0"))
							otoku_plan = "CSPlan5";
						else if (otoku_carrier.equals("CSCarrier1"))
							otoku_plan = "CSPlan4";
						break;
					case 6:
						if (otoku_carrier.equals("CSCarrier0"))
							otoku_plan = "CSPlan0";
						else if (otoku_carrier.equals("CSCarrier1"))
							otoku_plan = "CSPlan5";
						break;
				}
			}
			if (CarrierType.OTHER.name().equals(otoku_carrier)) {
				OssUtil.updateCarrierSetting(this, otoku_carrier);
				Logger.debug("MainActivity", "updateOtokuDB:carrierId = " + otoku_carrier);
			} else if (otoku_carrier != null && otoku_plan != null) {
				OssUtil.updateCarrierSetting(this, otoku_carrier);
				OssUtil.updatePlanSetting(this, otoku_plan);
				Logger.debug("MainActivity", "updateOtokuDB:carrierId = " + otoku_carrier + ", planId = " + otoku_plan);
			} else {
				final CarrierType unspecified = CarrierType.NONE;
				OssUtil.updateCarrierSetting(this, unspecified.name());
				Logger.debug("MainActivity", "updateOtokuDB:carrierId = " + unspecified.name());
			}
		}
	}

	/**
	 * Marks the step done first, so it runs once per install; it writes 1 when the stored and
	 * numeric values of the same key agree and 0 when they differ.
	 */
	private void configureAgc() {
		setAgcConfirmDone(true);
		SettingUtils settings = new SettingUtils(this, "spitz.call", 2);
		int useAgc = settings.getInt(65583);
		int sendVal = settings.getNumber(65583);
		if (useAgc != sendVal)
			settings.updateInt(1114129, 0);
		else
			settings.updateInt(1114129, 1);
		Logger.debug("MainActivity", "AGCSetting sendval = " + sendVal + " useagc = " + (useAgc == sendVal));
	}

	/**
	 * isPushCallConfirmDone holds the value read before onResume set the flag, so the push screen
	 * still appears on the pass that set it.
	 */
	protected void onResumeContracted(int apVerCode, boolean isPushCallConfirmDone, OssSettings.CommandCode screenId) {
		CarrierType type = OssUtil.getPlanType(this);
		// On the first start after install with a real carrier plan, the user is sent to carrier
		// selection, after the push screen when push is available, and the stored carrier settings
		// are left unchanged for now.
		if (type != CarrierType.NONE && type != CarrierType.OTHER && apVerCode == -1) {
			// インストール直後の初回起動
			if (PushRegistration.isPushAvailable(this)) {
				// プッシュ画面表示後、再度キャリア選択を行う。
				startPushActivity(PushTiming.FIRST_BOOT, 1);
			} else {
				startSelectCarrier();
			}
			return;
		}

		updateOtokuDb(type);

		if (PushRegistration.isPushAvailable(this) && isPushCallConfirmDone == false) {
			startPushActivityOnFirstBoot(PushTiming.FIRST_BOOT);
			return;
		}

		if (VoipSettings.isRingbackEnabled(this) && !VoipSettings.isSettingsReady(MainActivity.this)) {
			// ダイアログを表示する
			CommonDialogFragment.showFromActivity(MainActivity.this, 2, null);
		}
		// Order of precedence: an "initset" external URI, then the first-boot push-call screen,
		// then the starting screen from the settings.
		if (!(externalUri == null || externalUri.getScheme() == null || !(externalUri.getScheme().equals("initset")))) {
			startInitialSettingIpPhone();
		} else if (!PushCallHelper.isConfirmDone(this)) {
			Logger.info("MainActivity", "startPushCallActivityForFirstBoot: onResumeContracted");
			startPushCallOnFirstBoot();
		} else {
			OssSettings.CommandCode screen = OssUtil.getSettingH2Int(this, screenId);
			Logger.debug("MainActivity", "onResume: getScreenIdWhenStarting(Contracted) returned [" + screen + "]");

			final Class<?> activity = OssUtil.getActivityForScreen(screen);
			// A starting screen that resolves to this activity, or to nothing, opens nothing.
			if (activity != null && !(activity == MainActivity.class)) {
				startActivity(createActivityIntent((Class<? extends Activity>) activity));
			}
		}
	}

	protected void onResumeUncontracted(int apVerCode, boolean isPushCallConfirmDone, OssSettings.CommandCode screenId) {
		// Balance is reset only on the first start after install.
		if (apVerCode == -1) {
			OssUtil.resetBalance(this);
		}

		OssSettings.CommandCode screen = OssUtil.getSettingH2Int(this, screenId);
		Logger.debug("MainActivity", "onResume: getScreenIdWhenStarting returned [" + screen + "]");

		final Class<?> activity = OssUtil.getActivityForScreen(screen);
		if (activity != null && !(activity == MainActivity.class)) {
			// WelcomeActivity is special: an "initset" URI goes to IP-phone setup instead, and any
			// other non-null scheme except "welcome" suppresses the welcome screen; if push is not
			// yet confirmed, the push screen is shown and its result opens WelcomeActivity.
			if (activity == WelcomeActivity.class) {
				if (externalUri != null) {
					String scheme = externalUri.getScheme();
					if (scheme != null && scheme.equals("initset")) {
						startInitialSettingIpPhone();
						return;
					} else if (scheme != null && !scheme.equals("welcome")) {
						return;
					}
				}

				if (PushRegistration.isPushAvailable(this) && isPushCallConfirmDone == false) {
					startPushActivity(PushTiming.FIRST_BOOT, 0);
					return;
				}
			}
			startActivity(createActivityIntent((Class<? extends Activity>) activity));
		} else {
			// With no starting screen, only an "initset" URI or the push-call screen, when VoIP is
			// enabled, can be opened.
			if (!(externalUri == null || externalUri.getScheme() == null || !(externalUri.getScheme().equals("initset")))) {
				startInitialSettingIpPhone();
			} else if (!PushCallHelper.isConfirmDone(this) &&
					VoipUtils.isVoipEnabled(this)) {
				Logger.info("MainActivity", "startPushCallActivityForFirstBoot: onResumeUncontracted");
				startPushCallOnFirstBoot();
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		// finish, onDestroy and onPause while finishing all deregister; repeated calls only clear
		// isAlive again or log a warning.
		updateActiveInstance(false);
	}

	@Override
	protected void handleLaunchIntent() {
		Logger.debug("MainActivity", "initService");

		// Slot 1 must hold a ServiceResolver; the IMS service is started in the foreground only
		// when unavailable, with "boot_only" as cause when push calls are enabled, and nothing
		// starts if no start intent is returned.
		ServiceResolver service = (ServiceResolver) SessionCache.getEntry(1);
		if (!service.isAvailable(this)) {
			// IMSサービスが起動していない場合は起動する
			Logger.debug("MainActivity", "IMS service is stopped. start service.");
			Intent intent = service.createStartIntent(this);
			if (intent != null) {
				if(PushCallHelper.isPushCallEnabled(this)){
					intent.putExtra("cause", "boot_only");
				}
				service.startForegroundServiceCompat(this, intent);
			}
		}
	}

	@Override
	protected void onSettingsSelected() {
		startActivity(new Intent(this, appEntry.getMainClass()));
	}

    @Override
    public void onTabChanged(String tabTag)
    {
        super.onTabChanged(tabTag);

        // The dialer fragment is looked up by its tag and told of every tab change when present.
        DialerFragment fragment = (DialerFragment) getSupportFragmentManager().findFragmentByTag("Dialer");

        if( fragment != null )
        {
            fragment.onTabChanged(tabTag);
        }
    }

    @Override
	protected void selectDefaultTab() {
		// An external URI always opens the Dialer; otherwise the tab saved in onPause, "Dialer" by
		// default, is selected only when it differs from the current one, with skipNextTabChange
		// set beforehand.
		if (externalUri != null) {
			// 外部からURIをもとにした起動時はダイアラ展開
			selectTab("Dialer");
		} else {
			String last_select_tab = getCurrentTabId();
			final String savecValue = getSharedPreferences("sp01", MODE_PRIVATE).getString("last_selected_tab_tag", "Dialer");

			if (last_select_tab != null && !last_select_tab.equals(savecValue)) {
				skipNextTabChange = true;
				selectTab(savecValue);
			}
		}

		// 電話状態の権限チェックを行う
		checkReadPhoneStatePermission();
	}

	@Override
	protected boolean shouldCheckPhoneState() {
		// Launches carrying any URI skip the phone-state check that the superclass would otherwise
		// run.
		return super.shouldCheckPhoneState() && externalUri == null && initialSettingUri == null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug("MainActivity", "onCreate");
		updateActiveInstance(true);

		// An initial-setup URI is removed from the launch intent so that later code reading
		// getIntent().getData() does not see it again; any other URI, or null, becomes
		// externalUri.
		Uri data = getIntent().getData();
		if (MainActivityFromUri.isInitSetupUri(data)) {
			this.initialSettingUri = data;
			getIntent().setData(null);
		} else {
			this.externalUri = data;
		}
		appEntry = (CallServiceResolver) SpitzApplication.getServiceObject(2);
		super.onCreate(savedInstanceState);

		DialerFragment dialerFragment = (DialerFragment) getSupportFragmentManager().findFragmentByTag("Dialer");
		if (dialerFragment != null) {
			// Only a dialer fragment that already exists, as after recreation, gets the external
			// URI as its pending URI.
			DialerFragment.setPendingUri(externalUri);
		}

		// Makes the next onResume run the full startup check.
		needsStartupCheck = true;
		FCMPushCallService.enqueueCallTiming(this, BootEvent.ON_BOOT.name());

		// プッシュ着信Activityの起動済みフラグの取得
		if (savedInstanceState != null) {
			pushCallStarted = savedInstanceState.getBoolean("restore_push_call_activity_started");
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// The current fragment must implement MenuProvider; the debug item with id 100 is added
		// only when the build mode parsed from the resource string is debuggable.
		Fragment fragment = getCurrentFragment();
		if (fragment != null) {
			((MenuProvider) fragment).onCreateMenu(menu, getMenuInflater());
		}

		if (BuildType.fromString(getLocalizedString(R.string.defval_app_mode)).isDebuggable()) {
			menu.add(Menu.NONE, 100, Menu.NONE, R.string.com9901_label).setIcon(android.R.drawable.ic_menu_manage);
		}

		return super.onCreateOptionsMenu(menu);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		updateActiveInstance(false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Logger.info("MainActivity", "onNewIntent: " + intent.toUri(0).toString());

		String action = intent.getAction();
		// The relaunch is posted to the main looper before finish, so it still runs after this
		// activity has finished.
		if (REBOOT_ACTION.equals(action)) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					final Intent i = new Intent(Intent.ACTION_MAIN, null, MainActivity.this, MainActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
			}, 1000L);
			finish();
			return;
		}

		// Dial and call-log intents are cloned into service slots 5 and 6 before the matching tab
		// is selected.
		if (BaseDialerFragment.ACTION_DIAL.equals(action)) {
			SpitzApplication.setServiceObject(5, intent.clone());
			selectTab("Dialer");
		} else if (ImsActions.LOG_ACTION.equals(action)) {
			SpitzApplication.setServiceObject(6, intent.clone());
			selectTab("Calllog");
		} else if (Intent.ACTION_MAIN.equals(action)) {
			Uri data = intent.getData();
			// An initial-setup URI is only stored for the next onResume; any other URI also
			// becomes a dial request for the Dialer tab.
			if (MainActivityFromUri.isInitSetupUri(data)) {
				this.initialSettingUri = data;
			} else if (data != null) {
				this.externalUri = data;
				Logger.info("MainActivity", "External number: " + data.toString());
				// The URI, passed through Request.stripTelScheme, becomes EXTRA_NUMBER of a
				// dial intent handed over in slot 5.
				String number = Request.stripTelScheme(data.toString());
				Intent intent2 = new Intent(BaseDialerFragment.ACTION_DIAL);
				intent2.putExtra("EXTRA_NUMBER", number);
				SpitzApplication.setServiceObject(5, intent2);
				selectTab("Dialer");
			}
			// Every ACTION_MAIN intent, with or without data, re-arms the full startup check.
			needsStartupCheck = true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Fragment fragment = getCurrentFragment();
		// The current fragment handles the item first; id 12 opens the settings index and id 100,
		// the debug item added in onCreateOptionsMenu, opens the admin screen.
		if (fragment != null && ((MenuProvider) fragment).onMenuItemSelected(item)) {
			return true;
		}

		int itemId = item.getItemId();
		switch (itemId) {
			case 12:
				startActivity(new Intent(this, SettingIndexActivity.class));
				return true;
			case 100:
				startActivity(new Intent(this, Com9901CActivity.class));
				return true;
			default:
				// NOP
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		Logger.debug("MainActivity", "onPause");

		super.onPause();

		// 直近のタブを保持する
		SharedPreferences.Editor tabPreference = getSharedPreferences("sp01", MODE_PRIVATE).edit();
		// Saves the current tab for selectDefaultTab; commit writes it before the pause completes.
		tabPreference.putString("last_selected_tab_tag", getCurrentTabId());
		tabPreference.commit();

		if (isFinishing()) {
			updateActiveInstance(false);
		}
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final Fragment fragment = getCurrentFragment();
        if (fragment != null)
        {
            ((MenuProvider)fragment).onPrepareMenu(menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public void onResume() {
		Logger.debug("MainActivity", "onResume");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) showUnhookNoticeIfNeeded();

		OssSettings.CommandCode screenId = OssUtil.getLastScreen(this);

		Intent localIntent = getIntent();
		String intentAction = localIntent.getAction();
		// Call-log launches are handed to slot 6 and their tab selected before super.onResume.
		if (ImsActions.LOG_ACTION.equals(intentAction)) {
			SpitzApplication.setServiceObject(6, localIntent.clone());
			selectTab("Calllog");
		}

		super.onResume();

		// 初期設定系のintent uri確認
		if (this.initialSettingUri != null) {
			// 設定不足ダイアログが表示されている場合は閉じる
			CommonDialogFragment.dismissByActivity(this, 1);

			Logger.info("MainActivity", "intent uri: " + this.initialSettingUri.toString() + " scheme: " + this.initialSettingUri.getScheme()
					+ " host: " + this.initialSettingUri.getHost());
			startInitialSettingAccount();
			this.initialSettingUri = null;
			return;
		}

		// アカウント設定が不足している場合は設定画面へ誘導するダイアログを表示する
		if (!WhiteLabelUtils.hasAccountSettings(MainActivity.this)) {
            CommonDialogFragment.showFromActivity(this, 1, null);
        }

		// Short path for resumes without the startup flag: only the network-mode dialog, for
		// contracted-only users, and the one-time push-call screen.
		if (!consumeStartupFlag()) {
			if (VoipSettings.isRingbackEnabled(this) && OssUtil.isContractedOnly(this)
					&& !VoipSettings.isSettingsReady(MainActivity.this)) {
				// ダイアログを表示する
				CommonDialogFragment.showFromActivity(MainActivity.this, 2, null);
			}

			if (!pushCallStarted && !PushCallHelper.isConfirmDone(this) &&
					VoipUtils.isVoipEnabled(this)) {
				Logger.info("MainActivity", "startPushCallActivityForFirstBoot: isExStarting == false");
				startPushCallOnFirstBoot();
			}
			return;
		}

		// The previous code is read before the current one is saved, e.g. an update from 41 to 42
		// gives 41, and a fresh install gives -1.
		final int apVerCode = getLastApVersionCode();
		final int nextApVerCode = DeviceProfile.getVersionCode(this);
		saveApVersionCode(nextApVerCode);
		// Captured before the flag is set to true below, so the contracted and uncontracted flows
		// still see the old value.
		final boolean isPushCallConfirmDone = PushRegistration.isPushConfirmDone(this);
		final boolean isAgcInstalled = isAgcConfirmDone();
		String log = "Check AP version code. prev=[" + apVerCode + "],cur=[" + nextApVerCode + "],isPushCallConfirmDone=["
				+ PushCallHelper.isConfirmDone(this) + "],isAgcInstalled[" + isAgcInstalled + "]";
		Logger.warn("MainActivity", log);

		// プッシュが利用可能で確認未完了の場合はフラグを更新する
		if (PushRegistration.isPushAvailable(MainActivity.this)) {
			if (isPushCallConfirmDone == false) {
				// フラグ更新
				PushRegistration.setPushConfirmDone(MainActivity.this, true);
			}
		}

		// AGC setup runs at most once, because configureAgc marks itself done.
		if (isAgcInstalled == false) {
			configureAgc();
		}

		if (OssUtil.isContractedOnly(MainActivity.this)) {
			onResumeContracted(apVerCode, isPushCallConfirmDone, screenId);
		} else {
			onResumeUncontracted(apVerCode, isPushCallConfirmDone, screenId);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// プッシュ着信Activity起動済みフラグの保持
		outState.putBoolean("restore_push_call_activity_started", pushCallStarted);
		// Restored in onCreate so the one-time push-call guard survives recreation.
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Records the content view's size while either stored dimension is 0; since the view may
		// still measure 0, this is retried on later focus changes until both are non-zero.
		if (OssUtil.getSettingH2(MainActivity.this) == 0 || OssUtil.getSettingI2(MainActivity.this) == 0) {
			View view = findViewById(android.R.id.content);
			OssUtil.setSettingH2Int(MainActivity.this, view.getWidth());
			OssUtil.setSettingI2Int(MainActivity.this, view.getHeight());
			boolean setSize = OssUtil.getSettingH2(MainActivity.this) != 0 && OssUtil.getSettingI2(MainActivity.this) != 0;
			Logger.info("MainActivity", "onWindowFocusChanged hasFocus: " + hasFocus + " setSize: " + setSize);
		}

		super.onWindowFocusChanged(hasFocus);
	}
}
