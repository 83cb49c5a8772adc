/*
 * Builds the settings menu screen: onCreate wires each button to its target activity, share intent
 * or dialog and applies the first visibility and enable rules from the white-label and OSS checks,
 * and onResume applies those rules again with the rows that depend on the user profile each time
 * the screen comes back. The test-call button (btn05) follows call readiness through two
 * listeners: a CallStateTracker listener kept for the activity's lifetime, and a
 * PcallNetworkMonitor listener added in onResume and removed in onPause, but only when push
 * calling is on. Dialogs are requested by numeric id through CommonDialogFragment and built in
 * onCreateDialog. The microphone permission flow uses a lock-protected pending flag so that
 * requests do not stack.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.garrebex.voip.android.client.MainActivity;
import com.garrebex.voip.android.client.push.call.PushCallHelper;
import com.garrebex.voip.android.net.ManualMonitoringActivity;
import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.ComApplication;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.admin.Com9902CActivity;
import com.altaria.android.ims.call.client.ConfirmDialog;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import app.agc.CallStateTracker;
import app.connectivity.AddCodeManager;
import app.connectivity.WhiteLabelUtils;
import app.voip.settings.DefaultKeys;
import app.flags.VoipSettings;
import app.carrier.ActivityHost;
import app.http.PcallNetworkMonitor;
import app.settings.OssUtil;
import app.call.dialog.PermissionRationaleDialog;
import app.boot.PushRegistration;
import app.screen.OssSettings;
import app.analytics.VoipUtils;

import util.AppUtils;
import util.CommonDialogFragment;
import util.Logger;

import java.text.MessageFormat;

/**
 * 設定メニュー画面（COM0601）
 */
public class SettingIndexActivity extends BasicOssActivity implements DefaultKeys, ConfirmDialog.ConfirmListener, ActivityHost {

    /**
     * Obtained from the application's service manager in onCreate; isCallable reads it, and the
     * registration listener is added to it in onResume and removed in onPause.
     */
    private PcallNetworkMonitor voipRegistry;
    /**
     * AddCodeManager singleton read by the click handlers and by onResume; its getItemAt2/3/4,
     * getFirstItem and getItemAt8 values decide which rows show.
     */
    AddCodeManager userProfile;
    private CallStateTracker callingStateMonitor;

    /**
     * Copied from the "param_show_dialog" extra; while true, each onResume checks
     * isSettingR0Enabled and shows getSettingN0 as an alert when it is false, since the flag is
     * never cleared.
     */
    private boolean showDialogOnResume = false;
    /**
     * メイン画面へ遷移するかどうか
     */
    private boolean backToMain = false;

    @Override
    protected OssSettings.CommandCode getStatusListener() {
        // Reports the COM0601 command code to BasicOssActivity.
        return OssSettings.CommandCode.COM0601;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Logger.debug("SettingIndexActivity","onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com0601);
        // When backToMain is set, back goes to the main activity and this screen stays in the
        // stack; otherwise the callback disables itself before dispatching again, because while it
        // is enabled the dispatcher would call straight back into it.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if(backToMain) {
                    OssUtil.startMainActivity(SettingIndexActivity.this);
                } else {
                    // 既定の戻る動作に任せる
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(callback);
        allowMenuKey();
        allowBackKey();

        // The listener added here is removed in onPause when finishing, and again in onDestroy.
        callingStateMonitor = CallStateTracker.getInstance();
        callingStateMonitor.addListener(callableListener);
        voipRegistry = ((ComApplication) getApplication()).getServiceManager();
        userProfile = AddCodeManager.getInstance();

        Intent intent = getIntent();
        showDialogOnResume = intent.getBooleanExtra("param_show_dialog", false);
        backToMain = intent.getBooleanExtra("param_is_back_to_main", false);

        // These three flags drive the first layout; onResume recomputes them and applies the same
        // rules on every return.
        boolean wlDisableOSS = WhiteLabelUtils.isOssDisabled(this);
        boolean hasOssSettings = OssUtil.isUseOss(this);
        boolean isContracted = OssUtil.isContractedOnly(this);

        {
            Button button = (Button) findViewById(R.id.com0601_btn01);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingIndexActivity.this, WelcomeActivity.class);
                    startActivity(intent);
                }
            });
            // Example: hasOssSettings true and isContracted false leaves btn01 shown; turn
            // isContracted to true, or hasOssSettings to false, and it is hidden.
            if (wlDisableOSS || !hasOssSettings || isContracted) {
                findViewById(R.id.com0601_txt01).setVisibility(View.GONE);
                button.setVisibility(View.GONE);
            }
        }

        {
            Button button = (Button) findViewById(R.id.com0601_btn02);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingIndexActivity.this, Pw1Activity.class);
                    startActivity(intent);
                }
            });
            // When not white-label disabled, btn02 is enabled only when hasOssSettings and
            // isContracted are both true. For a user with OSS, this is the opposite of btn01:
            // exactly one of btn01 (shown) and btn02 (enabled) is active.
            if (wlDisableOSS) {
                findViewById(R.id.com0601_txt02).setVisibility(View.GONE);
                button.setVisibility(View.GONE);
            } else if (!hasOssSettings || !isContracted) {
                button.setEnabled(false);
            }

        }
        {
            Button button = (Button) findViewById(R.id.com0601_btn03);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingIndexActivity.this, SettingAppliAndCallActivity.class);
                    startActivity(intent);
                }
            });
        }
        {
            Button button = (Button) findViewById(R.id.com0601_btn04);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingIndexActivity.this, CallInformationActivity.class);
                    startActivity(intent);
                }
            });
            if (WhiteLabelUtils.isOtokuDisabled(this)) {
                button.setVisibility(View.GONE);
            }
        }
        {
            Button button = (Button) findViewById(R.id.com0601_btn05);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Goes through the microphone permission check first; the test-call screen
                    // opens only once the permission is granted.
                    onMicrophoneButtonClick();
                }
            });
        }
        {
            Button button = (Button) findViewById(R.id.com0601_btn06);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With no getSettingZ0 value, there is nothing to offer as an address, so the
                    // plain share text is sent at once; otherwise dialog 10 lets the user choose
                    // text with or without it.
                    String z0 = OssUtil.getSettingZ0(SettingIndexActivity.this);
                    if (z0 == null || z0.length() <= 0) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.com0605_txt01));
                        intent.putExtra(Intent.EXTRA_TEXT, buildShareText(false));
                        intent.setType("text/plain");
                        AppUtils.startActivitySafely(SettingIndexActivity.this, intent);
                    } else {
                        CommonDialogFragment.showFromActivity(SettingIndexActivity.this, 10, null);
                    }
                }
            });
            if (WhiteLabelUtils.isIntroduceDisabled(this)) {
                button.setVisibility(View.GONE);
            }
        }
        {
            Button button = (Button) findViewById(R.id.com0601_btn11);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // EXTRA_EMAIL takes an array of recipients, here the single getItemAt4 value;
                    // onResume hides this button while that value is empty.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                        userProfile.getItemAt4()
                    });
                    intent.setType("text/plain");
                    AppUtils.startActivitySafely(SettingIndexActivity.this, intent);
                }
            });
        }
        {
            Button button = (Button) findViewById(R.id.com0601_btn07);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // openWebBrowser returning false means nothing could open the URL, so the user
                    // gets an alert instead of a silent no-op.
                    if (!OssUtil.openWebBrowser(SettingIndexActivity.this, userProfile.getFirstItem())) {
                        showAlertMessage(getString(R.string.com0601_btn17_no_valid_browser));
                    }
                }
            });
        }
        {
            Button button = (Button) findViewById(R.id.com0601_btn08);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingIndexActivity.this, InitialSettingIPPhoneActivity.class);
                    startActivity(intent);
                }
            });
            // btn08 is hidden under the white-label switch and only disabled, not hidden, when OSS
            // is not in use.
            if (wlDisableOSS) {
                button.setVisibility(View.GONE);
            } else if (!hasOssSettings) {
                button.setEnabled(false);
            }
        }
        {
            Button button = (Button) findViewById(R.id.com0601_btn15);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingIndexActivity.this, Com9902CActivity.class);
                    startActivity(intent);

                }
            });
        }
        {
            Button button = (Button) findViewById(R.id.com0601_btn10);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingIndexActivity.this, VersionActivity.class);
                    startActivity(intent);
                }
            });
        }
        {
        	Button button = (Button) findViewById(R.id.com0601_btn12);
        	button.setOnClickListener(new View.OnClickListener() {

        		@Override
        		public void onClick(View v) {
        			openSendLog();
        		}
        	});
            // Visibility is decided only here and in logEnableReceiver; onResume does not touch
            // btn12, so once hidden it stays hidden for this instance.
            if (!LogEnableReceiver.isLogEnabled(this)) {
            	button.setVisibility(View.GONE);
            }
        }

        {
        	Button button = (Button) findViewById(R.id.com0601_btn13);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
            if (!PushRegistration.isPushAvailable(this)) {
                button.setVisibility(View.GONE);
            }
        }

        {
        	Button button = (Button) findViewById(R.id.com0601_btn14);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingIndexActivity.this, ManualMonitoringActivity.class);
                    startActivity(intent);
                }
            });
            // Looks the view up again by id rather than using button; it is the same view.
            if (!VoipSettings.isRingbackEnabled(this)) {
                findViewById(R.id.com0601_btn14).setVisibility(View.GONE);
            }
        }

        {
            Button button = (Button) findViewById(R.id.com0601_btn16);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens dialog 11, a ConfirmDialog whose confirm answer arrives in onConfirm.
                    showNoticeDialog();
                }
            });
        }

        {
            Button button = (Button) findViewById(R.id.com0601_btn17);
            // Its enabled and visible state is set in onResume from VoipUtils and getItemAt8.
            button.setOnClickListener(this::openWebSite);
		}
        // Registered as not exported, so other apps cannot deliver this broadcast; the unregister
        // in onDestroy pairs with this call.
        this.registerReceiver(logEnableReceiver, new IntentFilter(LogEnableReceiver.ACTION_ENABLE_TIMEOUT), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
    	Logger.debug("SettingIndexActivity","onDestroy");
    	// Undoes the two registrations made in onCreate: the receiver and the call-state listener.
    	unregisterReceiver(logEnableReceiver);
        callingStateMonitor.removeListener(callableListener);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
    	Logger.debug("SettingIndexActivity","onPause");
        super.onPause();
        // When finishing, call-state callbacks are cut off here already, before onDestroy runs.
        if (this.isFinishing()) {
            callingStateMonitor.removeListener(callableListener);
        }
        // This must mirror the registration in onResume. Both are guarded by the same
        // PushCallHelper.isPushCallEnabled check so that each register has a matching unregister.
        if (PushCallHelper.isPushCallEnabled(this)) {
            voipRegistry.unregisterListener(registrationListener);
        }
    }

    @Override
    protected void onRestart() {
    	Logger.debug("SettingIndexActivity","onRestart");
        super.onRestart();

    }

    @Override
    protected void onResume() {
    	Logger.debug("SettingIndexActivity","onResume");
        // isSettingR0Enabled is read before super.onResume, and the alert is shown after it.
        if (showDialogOnResume) {
            boolean isConnOK = OssUtil.isSettingR0Enabled(this);
            super.onResume(); // ダイアログ表示させる必要がない場合があるので移動。
            if (!isConnOK) {
                showAlertMessage(OssUtil.getSettingN0(this));
            }
        } else {
            super.onResume();
        }

        boolean wlDisableOSS = WhiteLabelUtils.isOssDisabled(this);
        boolean hasOssSettings = OssUtil.isUseOss(this);
        boolean isContracted = OssUtil.isContractedOnly(this);

        // These branches only hide or disable views; nothing here makes them visible or enabled
        // again, so a state applied earlier stays.
        if (wlDisableOSS) {
            findViewById(R.id.com0601_txt01).setVisibility(View.GONE);
            findViewById(R.id.com0601_btn01).setVisibility(View.GONE);
            findViewById(R.id.com0601_btn02).setVisibility(View.GONE);
            findViewById(R.id.com0601_btn08).setVisibility(View.GONE);
        } else {
            if (!hasOssSettings || isContracted) {
                findViewById(R.id.com0601_txt01).setVisibility(View.GONE);
                findViewById(R.id.com0601_btn01).setVisibility(View.GONE);
            }
            if (!hasOssSettings || !isContracted) {
                findViewById(R.id.com0601_btn02).setEnabled(false);
            }
            if (!hasOssSettings) {
                findViewById(R.id.com0601_btn08).setEnabled(false);
            }
        }

        // Paired with the unregister in onPause through the same isPushCallEnabled check.
        if (PushCallHelper.isPushCallEnabled(this)) {
            voipRegistry.registerListener(registrationListener);
        }

        // ユーザ情報
        TextView userInfo = (TextView) findViewById(R.id.com0601_txt03);
        // All three values must be non-empty for the row to show, although only getItemAt2 and
        // getItemAt3 are formatted into the com0601_txt03 text.
        if (TextUtils.isEmpty(userProfile.getItemAt2()) ||
                TextUtils.isEmpty(userProfile.getItemAt3()) ||
                TextUtils.isEmpty(userProfile.getItemAt4())) {
            userInfo.setVisibility(View.GONE);
        } else {
        	userInfo.setVisibility(View.VISIBLE);
            userInfo.setText(String.format(getString(R.string.com0601_txt03),
                    userProfile.getItemAt2(), userProfile.getItemAt3()));
        }
        // メールボタン
        findViewById(R.id.com0601_btn11)
                .setVisibility(TextUtils.isEmpty(userProfile.getItemAt4()) ? View.GONE : View.VISIBLE);
        // WebボタンもURLが無ければ隠す
        findViewById(R.id.com0601_btn07)
                .setVisibility(TextUtils.isEmpty(userProfile.getFirstItem()) ? View.GONE : View.VISIBLE);
        // OSS連動電話番号の表示
        String z0 = OssUtil.getSettingZ0(this);
        ((TextView) findViewById(R.id.com0601_txt_number)).setText(TextUtils.isEmpty(z0) ? null : OssUtil.formatPhone(z0));

        // Web案内サイト
        String itemAt8 = AddCodeManager.getInstance().getItemAt8();
		Button btn17 = (Button) findViewById(R.id.com0601_btn17);
        // Three cases: with VoIP disabled, the button is shown but disabled whatever getItemAt8
        // holds; with VoIP enabled and getItemAt8 empty, it is hidden; otherwise it is shown and
        // enabled.
        if (!VoipUtils.isVoipEnabled(this)) {
			btn17.setEnabled(false);
			btn17.setVisibility(View.VISIBLE);
        } else if (TextUtils.isEmpty(itemAt8)) {
			btn17.setEnabled(true);
			btn17.setVisibility(View.GONE);
		} else {
			btn17.setEnabled(true);
			btn17.setVisibility(View.VISIBLE);
		}
    }

    @Override
    protected void onStart() {
    	Logger.debug("SettingIndexActivity","onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
    	Logger.debug("SettingIndexActivity","onStop");
        super.onStop();
    }

    private Dialog createBlankDialog() {
        // A translucent, title-less dialog with no content, shown as dialog 9 during onConfirm's
        // delay to cover the screen.
        return new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
    }

    /**
     * Only onCallableChanged acts, and only when push calling is off; with push on,
     * registrationListener sets btn05 through isCallable instead.
     */
    private CallStateTracker.CallingStateListener callableListener = new CallStateTracker.CallingStateListener() {

        @Override
        public void onCallStateChanged(boolean callable) {
            // ignored
        }

        @Override
        public void onCallableChanged(boolean callable) {
        	Logger.info("SettingIndexActivity","CallingStateMonitor.onCallableChanged. callable=[" + callable + "]");
            if (!PushCallHelper.isPushCallEnabled(SettingIndexActivity.this)) {
                ((Button) findViewById(R.id.com0601_btn05)).setEnabled(callable);
            }
        }

        @Override
        public void onCallEnded(boolean callable) {
        }
    };

    /**
     * Both callbacks ignore the state passed in and recompute readiness through isCallable.
     */
    private PcallNetworkMonitor.Listener registrationListener = new PcallNetworkMonitor.Listener() {

        @Override
        public void onStateChanged(PcallNetworkMonitor.ConnectionState state) {
            findViewById(R.id.com0601_btn05).setEnabled(isCallable());
        }

        @Override
        public void onStateNotified(PcallNetworkMonitor.ConnectionState state) {
            findViewById(R.id.com0601_btn05).setEnabled(isCallable());
        }
    };

    /**
     * For a contracted user with includesAddress true and isSettingI0Enabled true, the result is
     * txt02, a blank line, website, a blank line, txt03 followed by the formatted getSettingZ0, a
     * blank line, txt04, then two trailing newlines. For a user without a contract, txt06 is
     * followed directly by website with no separator, then one newline, and includesAddress has no
     * effect.
     */
    private String buildShareText(boolean includesAddress) {
        StringBuilder textBuilder = new StringBuilder();
        // The market URL is kept in a string resource and decrypted through ImsSettingsUtils
        // before use.
        String website = ImsSettingsUtils.decryptValue(getString(R.string.defval_web_market));
        if (OssUtil.isContractedOnly(this)) {
            // OSS契約ユーザの「紹介」文言

            textBuilder.append(getString(R.string.com0605_txt02));
            textBuilder.append("\n\n");
            textBuilder.append(website);
            if (includesAddress) {
                textBuilder.append("\n\n");
                textBuilder.append(getString(R.string.com0605_txt03));
                textBuilder.append(OssUtil.formatPhone(OssUtil.getSettingZ0(this)));
            }
            if (OssUtil.isSettingI0Enabled(this)) {
                String y0 = OssUtil.getSettingH0(this);
                // MessageFormat substitutes the getSettingH0 value as argument 0 of the resource
                // pattern.
                String txt04 = MessageFormat.format(getString(R.string.com0605_txt04), y0);
                textBuilder.append("\n\n").append(txt04).append("\n");
            }
        } else {
            // OSS未契約ユーザの「紹介」文言

            textBuilder.append(getString(R.string.com0605_txt06));
            textBuilder.append(website);
        }
        textBuilder.append("\n");
        return textBuilder.toString();
    }

    /**
     * The positive button shares without the address and the negative button shares with it; both
     * use the same subject.
     */
    private Dialog createShareDialog() {
        return new AlertDialog.Builder(SettingIndexActivity.this)
                .setMessage(R.string.com0605_txt10)
                .setPositiveButton(R.string.com0605_btn01, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.com0605_txt01));
                        intent.putExtra(Intent.EXTRA_TEXT, buildShareText(false));
                        intent.setType("text/plain");
                        AppUtils.startActivitySafely(SettingIndexActivity.this, intent);
                    }
                }).setNegativeButton(R.string.com0605_btn02, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.com0605_txt01));
                        intent.putExtra(Intent.EXTRA_TEXT, buildShareText(true));
                        intent.setType("text/plain");
                        AppUtils.startActivitySafely(SettingIndexActivity.this, intent);
                    }
                }).create();
    }

    private BroadcastReceiver logEnableReceiver = new BroadcastReceiver() {

    	@Override
    	public void onReceive (Context context, Intent intent) {
    		String action = intent.getAction();
    		// The action is checked again here even though the filter registered in onCreate lists
    		// only this action.
    		if (LogEnableReceiver.ACTION_ENABLE_TIMEOUT.equals(action)) {
    			findViewById(R.id.com0601_btn12).setVisibility(View.GONE);
    		}
    	}
    };

    /**
     * With push calling on, the result is true only if the registry is null or connected to its
     * monitored network, VoIP is enabled, and isCallableWithPush is true. For example, connected
     * with VoIP disabled gives false. With push off, isCallableWithoutPush alone decides.
     */
    private boolean isCallable() {
        if (PushCallHelper.isPushCallEnabled(this)) {
            if (voipRegistry == null || voipRegistry.isConnectedToMonitoredNetwork()) {
                if (VoipUtils.isVoipEnabled(this)) {
                    return callingStateMonitor.isCallableWithPush();
                }
            }
            return false;
        } else {
            return callingStateMonitor.isCallableWithoutPush();
        }
    }

	@Override
	public void onCancel2() {
		// キャンセル操作時は何もしない
	}

    @Override
    public void onConfirm() {
        ((ComApplication) getApplication()).stopImsService();
        CommonDialogFragment.showFromActivity(this, 9, null);
        // 少し待ってからメイン画面を終了させる
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.ACTION_FINISH, null, SettingIndexActivity.this,
                        com.garrebex.voip.android.com050plus.client.MainActivity.class);
                // CLEAR_TOP removes the activities above an existing MainActivity instance in the
                // task and delivers the intent to that instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }, 2500);
    }

    protected void showNoticeDialog() {
        CommonDialogFragment.showFromActivity(this, 11, null);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, CommonDialogFragment f) {
        // Handles ids 9, 10 and 11; any other id falls through to the base class. Id 9 also makes
        // the hosting fragment non-cancelable, so the user cannot dismiss it.
        switch (id) {
        case 9:
        	f.setCancelable(false);
            return createBlankDialog();

        case 11:
            return new ConfirmDialog().createDialog(this, f);
        case 10:
            return createShareDialog();
        }
        return super.onCreateDialog(id, args, f);
    }

    /**
     * Guards permissionRequestPending, which is true from the moment a request is issued until its
     * result arrives, so repeated taps do not stack permission requests.
     */
    private Object permissionLock = new Object();
    private boolean permissionRequestPending = false;

    protected void checkMicrophonePermission() {
        Logger.debug("SettingIndexActivity", "checkPermissionMicrophone: start");
        String[] permissions = ActivityHost.microphonePermissions;

        // Only the first entry of microphonePermissions is checked, but the whole array is
        // requested.
        boolean needRequest = ContextCompat.checkSelfPermission(this, permissions[0])
                == PackageManager.PERMISSION_GRANTED ? false : true;
        if (needRequest) {
            synchronized (permissionLock) {
                Logger.debug("SettingIndexActivity", "checkPermissionMicrophone: mDoing=[" + permissionRequestPending + "]");
                // While a request is pending, further taps do nothing.
                if (!permissionRequestPending) {
                    ActivityCompat.requestPermissions(this, permissions,
                            3000);
                    permissionRequestPending = true;
                }
            }
        } else {
            openTestCall();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            @NonNull final String[] permissions,
            @NonNull final int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        Logger.debug("SettingIndexActivity", "onRequestPermissionsResult: requestCode=[" + requestCode
                + "], permissions.length=[" + permissions.length
                + "], grantResult.length=[" + grantResult.length + "]");
        switch (requestCode) {

        case 3000:
            try {
                boolean granted = true;
                // An empty grantResult array skips the loop and leaves granted true.
                if (grantResult.length > 0) {
                    for (int i = 0; i < grantResult.length; i++) {
                        if (grantResult[i] == PackageManager.PERMISSION_DENIED) {
                            granted = false;
                            // The rationale check only changes the log text; any denial leads to
                            // the same rationale dialog.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                                Logger.debug("SettingIndexActivity", "onRequestPermissionsResult: " + permissions[i] + " is denied.");
                            } else {
                                Logger.debug("SettingIndexActivity", "onRequestPermissionsResult: " + permissions[i] + " is PERMANENTLY denied.");
                            }
                        } else {
                            Logger.debug("SettingIndexActivity", "onRequestPermissionsResult: " + permissions[i] + " is granted.");
                        }
                    }
                }
                onMicrophonePermissionResult(granted);
            } finally {
                synchronized (permissionLock) {
                    permissionRequestPending = false;
                }
            }
            break;

        default:
            // Results for other request codes also clear the flag.
            synchronized (permissionLock) {
                permissionRequestPending = false;
            }
            break;
        }
    }

    private void onMicrophonePermissionResult(boolean granted) {
        if (granted) {
            openTestCall();
        } else {
            PermissionRationaleDialog dialog = PermissionRationaleDialog
                    .newInstance("MicrophonePermission", ImsTypeHolder.StringIds.getMicrophonePermissionMessage());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(dialog, null);
            // commitAllowingStateLoss lets the dialog be added even after the activity state has
            // been saved, where commit would throw.
            transaction.commitAllowingStateLoss();
        }
    }

    private void onMicrophoneButtonClick() {
        checkMicrophonePermission();
    }

    private void openTestCall() {
        Intent i = new Intent(this, TestCallStarterActivity.class);
        startActivity(i);
    }

	private void openSendLog() {
        Intent i = new Intent(this, SendLogActivity.class);
        startActivity(i);
    }

    private void openWebSite( View v ) {
        // Reads getItemAt8 again at click time; an empty URL makes the click do nothing, and a
        // failed open shows an alert.
        AddCodeManager userProfile = AddCodeManager.getInstance();
        String url = userProfile.getItemAt8();
        Logger.info("SettingIndexActivity", "startActivity, url=[" + url + "]");
        if(!TextUtils.isEmpty(url) && !OssUtil.openWebBrowser(SettingIndexActivity.this, url)) {
            showAlertMessage(getString(R.string.com0601_btn17_no_valid_browser));
        }
	}
}
