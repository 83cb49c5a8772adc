package com.garrebex.voip.android.com050plus.client;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.fragment.app.FragmentTransaction;

import com.garrebex.voip.android.sdk050voip.R;
import com.garrebex.voip.android.sdk050voip.client.MainActivityStarter;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.SdkResources;
import com.altaria.android.ims.call.SpitzApplication;

import app.prefs.OutgoingCallUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.agc.CallStateTracker;
import app.agc.SettingsUtil;

import util.PermissionUtils;
import util.CommonDialogFragment;
import util.Logger;

import app.carrier.ActivityHost;

public class ConfirmPermissionActivity extends FragmentActivity implements ActivityHost, CommonDialogFragment.CommonDialogFragmentListener {
    private static String logTag = "ConfirmPermissionActivity";
    private static String prefsName = "PrivacyPolicyDataPref";
    private static String replacedDateKey = "replaced_date";
    /**
     * Static lock so that syncPolicyDate, which can be called without an instance, never runs two
     * preference-to-settings updates at once.
     */
    private static final Object prefsLock = new Object();

    /**
     * Codes for requestPermissions arrive through onRequestPermissionsResult; the battery,
     * location-settings and call-redirect codes never reach the framework and are only passed by
     * the launcher callbacks to handleActivityResult.
     */
    private static final int REQ_CODE_CONFIRM_ALL_PERMISSIONS = 1000;
    private static final int REQ_CODE_IGNORE_BATTERY_OPTIMIZATIONS = 1001;
    private static final int REQ_CODE_LOCATION_SOURCE_SETTINGS = 1002;
    private static final int REQ_CODE_CALL_REDIRECT_ROLE = 1003;
    private static final int REQ_CODE_CONFIRM_FG_LOCATION_PERMISSION = 1004;
    private static final int REQ_CODE_CONFIRM_BG_LOCATION_PERMISSION = 1005;
    private static final int REQ_CODE_CONFIRM_NOTIFICATION_PERMISSION = 1006;

    /**
     * Dialog tags decide message, button label and click action inside PermissionDialogFragment;
     * the terminate and exception tags have no branch of their own in the click handler and so end
     * in dismissAndFinish.
     */
    private static final String permissionDialogPrivacyPolicyTag = "PrivacyPolicyTag";
    private static final String permissionDialogExplainPermissionTag = "ExplainPermissionTag";
    private static final String permissionDialogTerminateTag = "TerminateTag";
    private static final String permissionDialogTerminateHookForActNotFoundException = "TerminateExceptionTag";
    private static final String permissionDialogBgLocationTag = "BackgroundPermissionTag";
    private static final String permissionDialogNotificationTag = "NotificationPermissionTag";
    private static final String permissionDialogFullScreenIntentTag = "FullScreenIntentPermissionTag";
    private static final String permissionDialogManageOverlayTag = "ManageOverlayPermissionTag";

    /**
     * Fragment-result keys tie a dialog button in PermissionDialogFragment to the listener that
     * the activity registers just before showing that dialog.
     */
    private static final String fullScreenIntentSettingRequestKey = "FullScreenIntentSettingRequestKey";
    private static final String manageOverlaySettingRequestKey = "ManageOverlaySettingRequestKey";
    private static final String notificationSettingRequestKey = "NotificationSettingRequestKey";

    /**
     * Extra name read from the launching intent and copied unchanged onto the intent for
     * MainActivityStarter.
     */
    private static final String EXTRA_LAUNCH_ACTION = "EXTRA_LAUNCH_ACTION";

    /**
     * Assigned only in loadPolicyPage; the navigation and reload buttons and PolicyWebViewClient
     * all act on this instance.
     */
    private WebView policyWebView;
    private WebView explainWebView;
    private Button backButton;
    private Button forwardButton;
    /**
     * Both are set in onCreate before any policy check runs, and isPolicyAccepted and
     * isPolicyVersionOutdated compare stored values against them.
     */
    private String policyDate;
    private int policyVersion;

    /**
     * Set when the battery-optimization screen cannot be started, so a later battery result does
     * not stack a second terminate dialog on the one already shown.
     */
    private boolean terminateDialogShown = false;
    /**
     * Each recheck flag is set by a result callback and names the step to run next, not the step
     * that just finished; onPostResume clears and runs one flag per pass, in the fixed order of
     * its else-if chain.
     */
    private boolean recheckAllPermissions = false;
    private boolean recheckBgLocation = false;
    private boolean recheckFullScreenIntent = false;
    private boolean recheckNotification = false;
    private boolean recheckFgLocation = false;
    private boolean recheckOverlay = false;
    private boolean recheckProceed = false;

    /**
     * Written by confirmPermissions and used only in the focus-change log line.
     */
    private boolean allGranted = false;
    /**
     * True between onPause and onResume; onBatteryResumed uses it to defer the permission check
     * until the activity is in front again.
     */
    private boolean isInBackground;

    /**
     * 起動時に確認する実行時パーミッション
     */
    private static final String[] requiredPermissions;
    static {
        // Built once at class load from the running API level, so the same array serves every
        // permission check and request in the process.
        List<String> perms = new ArrayList<String>();
        perms.add(Manifest.permission.READ_CONTACTS);
        perms.add(Manifest.permission.WRITE_CONTACTS);
        perms.add(Manifest.permission.GET_ACCOUNTS);
        perms.add(Manifest.permission.READ_PHONE_STATE);
        perms.add(Manifest.permission.CALL_PHONE);
        perms.add(Manifest.permission.READ_CALL_LOG);
        perms.add(Manifest.permission.WRITE_CALL_LOG);
        // PROCESS_OUTGOING_CALLS is requested only on API 28 and lower.
        if (Build.VERSION.SDK_INT <= 28) {
            perms.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
        }
        // Only the first element of answerCallPermissions is added to the startup set.
        perms.add(ActivityHost.answerCallPermissions[0]);
        perms.add(Manifest.permission.RECORD_AUDIO);
        // BLUETOOTH_CONNECT is a runtime permission from API 31, so it is added only there.
        if (Build.VERSION.SDK_INT >= 31) {
            perms.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        requiredPermissions = perms.toArray(new String[perms.size()]);
    }
    /**
     * パーミッションリクエストの排他用
     */
    private Object permissionLock = new Object();
    /**
     * パーミッションリクエストを実行中か
     */
    private boolean permissionRequestPending = false;

    /**
     * 各設定画面からの戻りを handleActivityResult() に渡す
     */
    private ActivityResultLauncher<Intent> batteryOptLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    handleActivityResult(REQ_CODE_IGNORE_BATTERY_OPTIMIZATIONS, result.getResultCode(), result.getData());
                }
            }
    );

    private ActivityResultLauncher<Intent> locationSettingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    handleActivityResult(REQ_CODE_LOCATION_SOURCE_SETTINGS, result.getResultCode(), result.getData());
                }
            }
    );

    /**
     * All three launchers are created as field initializers, so they are registered during
     * construction, before the activity reaches STARTED, which registerForActivityResult requires.
     */
    private ActivityResultLauncher<Intent> callRedirectLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    handleActivityResult(REQ_CODE_CALL_REDIRECT_ROLE, result.getResultCode(), result.getData());
                }
            }
    );

    @Override
    public void onDialogStart(int id, Dialog dlg, Bundle args, CommonDialogFragment dialogFragment) {
        //現状ここでやることなし
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Registered before super.onCreate because fragments restored from saved state are
        // attached inside super.onCreate; a later registration would leave a restored
        // CommonDialogFragment with no listener for createDialog.
        getSupportFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener() {
            @Override
            public void onAttachFragment(@NonNull FragmentManager fragmentManager,
                                         @NonNull Fragment fragment) {
                if (fragment instanceof CommonDialogFragment) {
                    CommonDialogFragment dialogFragment = (CommonDialogFragment) fragment;
                    dialogFragment.setListener(ConfirmPermissionActivity.this);
                }
            }
        });
        super.onCreate(savedInstanceState);
        Logger.info(logTag, "onCreate");
        // An always-enabled callback consumes the back key, so the user cannot leave the consent
        // and permission screens with back; the chain ends only by launching main or by a
        // finishing dialog.
        getOnBackPressedDispatcher().addCallback(
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        Logger.info(logTag, "Ignore back key");
                    }
                }
        );
        // ヘッズアップ通知表示中または通話画面表示中は権限確認をせずに起動処理へ進む
        if (isHeadsUpShown() || isCallActivityActive()) {
            Logger.info(logTag, "checkHeadsUpNotification (true) || checkCallActivityActive(true)");
            startMainAndFinish();
            return;
        }
        // Fixed policy date string; it is compared to the stored accepted date and used to look up
        // the current policy version.
        policyDate = "20230206";
        // The application maps the date to a version number; isPolicyAccepted treats a version of
        // zero or less as not accepted.
        policyVersion = ((BaseComApplication) getApplicationContext()).getPrivacyPolicyVersionForDate(policyDate);
        // Three outcomes: accepted with location on and battery exemption granted goes straight to
        // the chain; accepted with either missing shows the explanation screen first; not accepted
        // loads the policy page.
        if (isPolicyAccepted()) {
            if (isLocationEnabled() && isBatteryOptimizationIgnored()) {
                checkSettingsChain();
            } else {
                showPermissionExplain(false);
            }
        } else {
            loadPolicyPage("https://www.provider.example/business/services/mobile/ipphone-app/050ip-phone-app/ap_policy.html");
        }
    }

    /**
     * 現在の policyDate に同意済みか否かを返す
     *
     * @return 同意済みの場合は true
     */
    private boolean isPolicyAccepted() {
        // Reads the stored date; with nothing stored the default from loadPolicyDate is returned.
        String savedDate = loadPolicyDate(this);
        // True only when the stored date equals policyDate and the version lookup gave a positive
        // number; on first run the stored value differs from policyDate, so the policy page is
        // shown.
        return policyDate != null && policyDate.equals(savedDate) && policyVersion > 0;
    }

    /**
     * policyDate への同意を保存する
     * 画面上の「同意」ボタンおよびダイアログから呼び出される
     */
    private void acceptPolicy() {
        // apply writes asynchronously but updates the in-memory preferences at once, so the
        // syncPolicyDate call just below already reads the new date.
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(replacedDateKey, policyDate);
        editor.apply();
        ConfirmPermissionActivity.syncPolicyDate(this);
        ((BaseComApplication) getApplicationContext()).getCallManager().setupFirebase();
    }

    /**
     * パーミッション説明画面を表示する
     *
     * @param embedded true の場合は表示中の画面内に説明画面を差し込む
     */
    private void showPermissionExplain(boolean embedded) {
        // Embedded mode swaps the explanation layout into the policy screen's parent layout;
        // otherwise it replaces the whole content view.
        if (embedded) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.privacy_policy_parent);
            layout.removeAllViews();
            getLayoutInflater().inflate(SdkResources.Layout.explainPermission(), layout);
        } else {
            // Pauses the calling thread for 500 ms before inflating; an interruption is logged and
            // the flow continues.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Logger.info(logTag, e.toString());
                e.printStackTrace();
            }
            // If the layout cannot be inflated, the dialog variant is shown instead and its Next
            // button runs onExplainNext rather than this screen's listener.
            try {
                setContentView(SdkResources.Layout.explainPermission());
            } catch (Exception e) {
                Logger.info(logTag, e.toString());
                showExplainPermissionDialog();
                return;
            }
        }
        //説明用 WebView の設定
        explainWebView = (WebView) findViewById(R.id.webBrowser_explain_permission);
        // Only the exact ja_JP locale gets the Japanese page; for example a default locale of
        // plain "ja" with no country, or ja with another region, gets the English page.
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            explainWebView.loadUrl("file:///android_asset/explain_permission_jp.html");
        } else {
            explainWebView.loadUrl("file:///android_asset/explain_permission_en.html");
        }
        // Next restarts the whole chain, so location and battery are checked again before runtime
        // permissions.
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSettingsChain();
            }
        });
    }

    /**
     * Call redirection role が使えないため unhook モードに戻すことを通知する
     */
    private void showForceUnhookDialog() {
        // The label is null when the stored mode is not in the resource arrays; it is passed under
        // the key that createDialog id 1 reads back.
        String modeLabel = findHookModeLabel();
        Bundle args = new Bundle();
        args.putString("selected_call_hook_mode", modeLabel);
        // Id 1 selects the forced-unhook branch of createDialog, whose button launches main and
        // finishes.
        CommonDialogFragment.showFromActivity(this, 1, args);
    }

    private void showPrivacyUpdateDialog() {
        // Id 2 selects the policy-update notice, which needs no arguments.
        CommonDialogFragment.showFromActivity(this, 2, null);
    }

    /**
     * プライバシーポリシーの承諾画面を表示する
     *
     * @param policyUrl プライバシーポリシーのURL
     */
    private void loadPolicyPage(String policyUrl) {
        // Same 500 ms pause as the explanation screen; interruption is only logged.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Logger.info(logTag, e.toString());
            e.printStackTrace();
        }
        // When the policy layout fails to inflate, the startup-failed dialog is shown, and the
        // update notice as well if a newer policy exists; its button runs onPolicyAccept.
        try {
            setContentView(SdkResources.Layout.privacyPolicy());
        } catch (Exception e) {
            Logger.info(logTag, e.toString());
            showStartupFailedDialog();
            if (isPolicyVersionOutdated()) {
                showPrivacyUpdateDialog();
            }
            return;
        }
        // The URL load is started before the clients are attached, then the navigation buttons are
        // wired to this WebView.
        policyWebView = (WebView) findViewById(R.id.webBrowser);
        policyWebView.loadUrl(policyUrl);
        configureWebView(policyWebView);
        setupNavButtons();
        // Agree follows the same decision as onCreate for an accepted policy, but embeds the
        // explanation into this screen instead of replacing the content view.
        findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptPolicy();
                if (isLocationEnabled() && isBatteryOptimizationIgnored()) {
                    checkSettingsChain();
                } else {
                    showPermissionExplain(true);
                }
            }
        });
        // The update notice is added over the loaded page when a previously accepted policy is
        // older than the current one.
        if (isPolicyVersionOutdated()) {
            showPrivacyUpdateDialog();
        }
    }

    /**
     * 同意済みのプライバシーポリシーより新しい版があるか否かを返す
     *
     * @return 同意済みの版が現在の版より古い場合は true
     */
    private boolean isPolicyVersionOutdated() {
        // Looks up the version of the previously accepted date, not of policyDate.
        String savedDate = loadPolicyDate(this);
        int savedVersion = ((BaseComApplication)getApplicationContext()).getPrivacyPolicyVersionForDate(savedDate);
        // Example: a stored date mapping to version 1 with policyVersion 2 gives true; no stored
        // date, or a stored version below 1, gives false, so first-run users see no update notice.
        return !savedDate.isEmpty() && (savedVersion >= 1) && (savedVersion < policyVersion);
    }

    //********************************************************************************************/
    //
    // for fundamental Android SDK callback
    //
    //********************************************************************************************/

    /**
     * 結果を記録し、次の確認は onPostResume() で行う
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Logs the code and both array lengths before any branching, so interrupted requests show
        // up as zero lengths.
        Logger.info(logTag, "onRequestPermissionsResult: requestCode=[" + requestCode + "], permissions.length=[" + permissions.length + "], grantResult.length=[" + grantResults.length + "]");
        // Only the four permission request codes advance the chain; any other code just clears the
        // pending flag.
        if (requestCode == REQ_CODE_CONFIRM_ALL_PERMISSIONS
                || requestCode == REQ_CODE_CONFIRM_FG_LOCATION_PERMISSION
                || requestCode == REQ_CODE_CONFIRM_BG_LOCATION_PERMISSION
                || requestCode == REQ_CODE_CONFIRM_NOTIFICATION_PERMISSION) {
            try {
                // An empty result (an interrupted request) skips all remaining permission steps
                // and goes to proceedNextCheck, that is, to the call-redirect role or straight to
                // main.
                if (grantResults.length <= 0) {
                    Logger.info(logTag, "grantResults.length == 0");
                    proceedNextCheck();
                    return;
                }
                /*
                パーミッションリクエスト完了
                */
                for (int i = 0; i < grantResults.length; i++) {
                    // The loop only logs each outcome; granted or denied, the chain moves on to
                    // the next step and the missing permission is not requested again here.
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            //パーミッション拒否
                            Logger.info(logTag, "onRequestPermissionsResult: " + permissions[i] + " is denied.");
                        } else {
                            //パーミッションは"今後表示しない"で拒否された
                            Logger.info(logTag, "onRequestPermissionsResult: " + permissions[i] + " is PERMANENTLY denied.");
                        }
                    } else {
                        Logger.info(logTag, "onRequestPermissionsResult: " + permissions[i] + " is granted.");
                    }
                }
                // Mapping of finished request to next step: all runtime permissions to the
                // notification request, notification to its settings follow-up, foreground
                // location to background location, background location to full-screen intent.
                if (requestCode == REQ_CODE_CONFIRM_ALL_PERMISSIONS) {
                    recheckAllPermissions = true;
                } else if (requestCode == REQ_CODE_CONFIRM_NOTIFICATION_PERMISSION) {
                    recheckNotification = true;
                } else if (requestCode == REQ_CODE_CONFIRM_FG_LOCATION_PERMISSION) {
                    recheckBgLocation = true;
                } else if (requestCode == REQ_CODE_CONFIRM_BG_LOCATION_PERMISSION) {
                    recheckFullScreenIntent = true;
                }
            } finally {
                // Cleared in finally so that even an exception while logging leaves later confirm
                // methods free to issue their own request.
                synchronized (permissionLock) {
                    permissionRequestPending = false;
                }
            }
        } else {
            synchronized (permissionLock) {
                permissionRequestPending = false;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.info(logTag, "onWindowFocusChanged: hasFocus=[" + hasFocus + "], mIsBackground=[" + isInBackground + "], mIsAllGranted=[" + allGranted + "]");
    }

    @Override
    protected void onResume() {
        // Clears isInBackground first, then runs a permission check deferred by onBatteryResumed
        // while the activity was paused.
        super.onResume();
        Logger.info(logTag, "onResume");
        isInBackground = false;
        if (resumeCheckPending) {
            resumeCheckPending = false;
            confirmPermissions();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.info(logTag, "onPause");
        isInBackground = true;
    }

    @Override
    protected void onPostResume() {
        // Runs at most one pending step per call, after fragments are resumed, so dialogs and
        // permission requests are issued from a fully resumed activity; a second flag set at the
        // same time waits for a later resume.
        super.onPostResume();
        Logger.info(logTag, "onPostResume");
        if (recheckAllPermissions) {
            recheckAllPermissions = false;
            confirmNotificationPermission();
        } else if (recheckNotification) {
            recheckNotification = false;
            checkNotificationPermission();
        } else if (recheckFgLocation) {
            recheckFgLocation = false;
            confirmFgLocationPermission();
        } else if (recheckBgLocation) {
            recheckBgLocation = false;
            confirmBgLocationPermission();
        } else if (recheckFullScreenIntent) {
            recheckFullScreenIntent = false;
            confirmFullScreenIntentPermission();
        } else if (recheckOverlay) {
            recheckOverlay = false;
            confirmManageOverlayPermission();
        } else if (recheckProceed) {
            recheckProceed = false;
            proceedNextCheck();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(logTag, "onDestroy");
        // Drops any deferred check so it cannot run against a destroyed instance.
        resumeCheckPending = false;
    }

    //********************************************************************************************/
    //
    // for stateful Fragment callback
    //
    //********************************************************************************************/

    @Override
    public Dialog createDialog(int id, Bundle args, CommonDialogFragment dialogFragment) {
        // Non-cancelable forced-unhook notice; the message is formatted with the hook-mode label
        // from the arguments, which may be null.
        if (1 == id) {
            dialogFragment.setCancelable(false);

            final String modeLabel = args.getString("selected_call_hook_mode");
            Object[] params = { (Object) modeLabel };

            return new AlertDialog.Builder(ConfirmPermissionActivity.this)
                    .setTitle("")
                    .setMessage(getString(R.string.com0616_msg_force_call_unhook, params))
                    .setPositiveButton(SdkResources.Strings.forceUnhookButton(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Acknowledging the notice is the only way forward and launches main.
                            startMainAndFinish();
                        }})
                    .create();
        } else if (2 == id) {
            // Non-cancelable update notice; the empty positive handler relies on AlertDialog
            // dismissing itself on a button click, leaving the policy page underneath.
            dialogFragment.setCancelable(false);
            return new AlertDialog.Builder(ConfirmPermissionActivity.this)
                    .setTitle("")
                    .setMessage(getString(R.string.privacy_policy_update_dlg_message))
                    .setPositiveButton(SdkResources.Strings.privacyUpdateButton(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
        }
        // Ids other than 1 and 2 produce no dialog.
        return null;
    }

    //********************************************************************************************/
    //
    // for permission chain private methods
    //
    //********************************************************************************************/

    private boolean isLocationEnabled() {
        // Location counts as enabled when either the GPS or the network provider is on.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isWifiEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Logger.info(logTag, "isLocationPermission: gpsEnabled = [" + isGpsEnabled + "], wifiEnabled = [" + isWifiEnabled + "]");
        return (isGpsEnabled || isWifiEnabled);
    }

    private void checkSettingsChain() {
        // Fixed order: location settings first, then battery exemption, and only then runtime
        // permissions; each settings screen returns through handleActivityResult.
        if (!isLocationEnabled()) {
            openLocationSettings();
        } else if (!isBatteryOptimizationIgnored()) {
            requestIgnoreBatteryOptimization();
        } else {
            confirmPermissions();
        }
    }

    private void confirmPermissions() {
        Logger.info(logTag, "confirmPermissions: start");
        boolean isAllGranted = true;
        boolean isAnyDenied = false;

        // Any permission not granted clears isAllGranted; isAnyDenied is set only for those the
        // system would show a rationale for, which is used solely in the log.
        for (String perm : requiredPermissions) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm)) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                    Logger.info(logTag, "confirmPermissions: " + perm + " was denied.");
                    isAnyDenied = true;
                }
                isAllGranted = false;
            }
        }
        allGranted = isAllGranted;
        Logger.info(logTag, "confirmPermissions: allGranted=[" + isAllGranted + "], denied=[" + isAnyDenied + "]");
        if (isAllGranted) {
            // With everything granted, the runtime request is skipped and the chain goes to the
            // notification step.
            confirmNotificationPermission();
        } else {
            synchronized (permissionLock) {
                Logger.info(logTag, "confirmPermissions: mDoing=[" + permissionRequestPending + "]");
                // The whole requiredPermissions array is requested, including already granted
                // entries; if a request is still pending this call does nothing and the pending
                // result drives the chain.
                if (!permissionRequestPending) {
                    ActivityCompat.requestPermissions(ConfirmPermissionActivity.this, requiredPermissions, REQ_CODE_CONFIRM_ALL_PERMISSIONS);
                    permissionRequestPending = true;
                }
            }
        }
    }

    private void confirmNotificationPermission() {
        Logger.info(logTag, "startConfirmNotificationPermission");
        // Below API 33 notifications need no runtime permission, so the step falls straight
        // through to foreground location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!PermissionUtils.arePermissionsGranted(this, ActivityHost.notificationPermissions)) {
                synchronized (permissionLock) {
                    Logger.info(logTag, "startConfirmNotificationPermission: mDoing=[" + permissionRequestPending + "]");
                    if (!permissionRequestPending) {
                        ActivityCompat.requestPermissions(ConfirmPermissionActivity.this, ActivityHost.notificationPermissions, REQ_CODE_CONFIRM_NOTIFICATION_PERMISSION);
                        permissionRequestPending = true;
                    }
                }
                // Returns whether or not a request was issued; the next step then comes from the
                // permission result via recheckNotification.
                return;
            }
        }
        confirmFgLocationPermission();
    }

    /**
     * 通知パーミッションのリクエスト後に、未許可ならアプリ設定画面への案内を表示する
     */
    private void checkNotificationPermission() {
        Logger.trace(logTag, "checkNotificationPermission");
        // On API 33 and later this runs after the notification request; when still not granted,
        // the user is pointed to the app details screen instead of being asked again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            confirmFgLocationPermission();
        } else {
            String permission = ActivityHost.notificationPermissions[0];
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                Logger.info(logTag, "checkNotificationPermission, " + permission + " is already granted");
                confirmFgLocationPermission();
            } else {
                Logger.info(logTag, "checkNotificationPermission, " + permission + " is not granted");
                FragmentManager fragmentManager = getSupportFragmentManager();
                ConfirmPermissionActivity self = this;
                // setFragmentResultListener replaces any earlier listener for the key, and with
                // the activity as owner the result is delivered only while it is at least started.
                fragmentManager.setFragmentResultListener(
                        notificationSettingRequestKey,
                        self,
                        (requestKey, result) -> self.onNotificationSettingResult(notificationSettingRequestKey, requestKey, result));
                // Added without a tag; commitAllowingStateLoss commits even after state has been
                // saved, at the cost that the addition may be lost if the activity is then
                // recreated.
                PermissionDialogFragment fragment = PermissionDialogFragment.newInstance(
                        permissionDialogNotificationTag,
                        R.string.permission_notification_dialog_text);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(fragment, null);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    private void confirmFgLocationPermission() {
        Logger.info(logTag, "startConfirmFgLocationPermission");
        // If every foreground location permission is held, the request is skipped and the
        // background step runs.
        if (PermissionUtils.arePermissionsGranted(this, ActivityHost.foregroundLocationPermissions)) {
            confirmBgLocationPermission();
        } else {
            synchronized (permissionLock) {
                Logger.info(logTag, "startConfirmFgLocationPermission: mDoing=[" + permissionRequestPending + "]");
                if (!permissionRequestPending) {
                    ActivityCompat.requestPermissions(ConfirmPermissionActivity.this, ActivityHost.foregroundLocationPermissions, REQ_CODE_CONFIRM_FG_LOCATION_PERMISSION);
                    permissionRequestPending = true;
                }
            }
        }
    }

    private void confirmBgLocationPermission() {
        Logger.info(logTag, "startConfirmBgLocationPermission");
        // Background location is considered only on API 30 and later and only once the permissions
        // in locationPermissions are granted; otherwise the step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                PermissionUtils.arePermissionsGranted(this, ActivityHost.locationPermissions)) {
            if (!PermissionUtils.arePermissionsGranted(this, ActivityHost.backgroundLocationPermissions)) {
                // The dialog is shown only when a rationale is due; when it is not, as before any
                // request or after a permanent denial, the step moves on without asking.
                boolean isShowMessage =
                        PermissionUtils.shouldShowPermissionRationale(this, ActivityHost.backgroundLocationPermissions);
                if (isShowMessage) {
                    PermissionDialogFragment fragment = PermissionDialogFragment.newInstance(
                            permissionDialogBgLocationTag,
                            R.string.permission_background_location_dialog_text);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(fragment, null);
                    transaction.commitAllowingStateLoss();
                } else {
                    confirmFullScreenIntentPermission();
                }
                return;
            }
        }
        confirmFullScreenIntentPermission();
    }

    private void confirmFullScreenIntentPermission() {
        Logger.info(logTag, "startConfirmFullScreenIntentPermission");
        // The full-screen intent check is skipped below API 34.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            confirmManageOverlayPermission();
            return;
        }
        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // When full-screen intents are already allowed, no dialog is shown; otherwise the dialog's
        // button opens the settings screen and posts a result that sets recheckOverlay.
        if (mgr.canUseFullScreenIntent()) {
            confirmManageOverlayPermission();
        } else {
            ConfirmPermissionActivity self = this;
            getSupportFragmentManager().setFragmentResultListener(
                    fullScreenIntentSettingRequestKey,
                    self,
                    (requestKey, result) -> self.onFullScreenIntentResult(fullScreenIntentSettingRequestKey, requestKey, result));
            PermissionDialogFragment fragment = PermissionDialogFragment.newInstance(
                    permissionDialogFullScreenIntentTag,
                    R.string.permission_full_screen_intent_dialog_text);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(fragment, null);
            transaction.commitAllowingStateLoss();
        }
    }

    private void confirmManageOverlayPermission() {
        Logger.info(logTag, "startConfirmManageOverlayPermission");
        // Overlay checking is skipped below API 29 and the chain goes to proceedNextCheck.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            proceedNextCheck();
            return;
        }
        if (Settings.canDrawOverlays(this)) {
            proceedNextCheck();
        } else {
            ConfirmPermissionActivity self = this;
            // The listener sets recheckProceed, so after returning from the overlay settings
            // screen the chain ends in proceedNextCheck whether or not the user allowed overlays.
            getSupportFragmentManager().setFragmentResultListener(
                    manageOverlaySettingRequestKey,
                    self,
                    (requestKey, result) -> self.onOverlayResult(manageOverlaySettingRequestKey, requestKey, result));
            PermissionDialogFragment fragment = PermissionDialogFragment.newInstance(
                    permissionDialogManageOverlayTag,
                    R.string.permission_manage_overlay_dialog_text);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(fragment, null);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * These result handlers only set the next recheck flag; the step itself runs on the next
     * onPostResume, which follows the user's return from the settings screen.
     */
    private void onNotificationSettingResult(String key, String requestKey, Bundle result) {
        Logger.info(logTag, "onFragmentResult(key=" + key + ") is called");
        recheckFgLocation = true;
    }

    private void onFullScreenIntentResult(String key, String requestKey, Bundle result) {
        Logger.info(logTag, "onFragmentResult(key=" + key + ") is called");
        recheckOverlay = true;
    }

    private void onOverlayResult(String key, String requestKey, Bundle result) {
        Logger.info(logTag, "onFragmentResult(key=" + key + ") is called");
        recheckProceed = true;
    }

    private void proceedNextCheck() {
        Logger.info(logTag, "proceedNextCheck");
        // The call-redirection role is checked only on API 29 and later; older devices go straight
        // to main.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            checkCallRedirectRole();
        } else {
            startMainAndFinish();
        }
    }

    private void startMainAndFinish() {
        Logger.info(logTag, "proceedStarter");
        // Refreshes call state and broadcasts the permission change before starting main, then
        // finishes so this activity does not stay in the back stack.
        CallStateTracker.getInstance().refresh();
        PermissionUtils.sendPermissionChangedBroadcast(this);
        launchMainActivity();
        finish();
    }

    /**
     * 起動元の Intent を引き継いで MainActivityStarter を起動する
     */
    private void launchMainActivity() {
        // Forwards the launching intent's data URI and launch-action extra, and adds the launcher
        // category on an explicit MAIN intent for MainActivityStarter.
        Intent intent = new Intent(Intent.ACTION_MAIN, getIntent().getData(), this, MainActivityStarter.class);
        intent.putExtra(EXTRA_LAUNCH_ACTION, getIntent().getStringExtra(EXTRA_LAUNCH_ACTION));
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(intent);
    }

    private void requestIgnoreBatteryOptimization() {
        Logger.info(logTag, "startIgnoringBatteryOptimizationActivityForResult");
        // Asks the system directly to exempt this package, using a package: URI built from the
        // running package name.
        Intent intent = new Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName()));
        try {
            batteryOptLauncher.launch(intent);
        } catch (ActivityNotFoundException e) {
            Logger.info(logTag, "startIgnoringBatteryOptimizationActivityForResult:[" + e.toString() + "]");
            terminateDialogShown = true;
            showDialog(permissionDialogTerminateHookForActNotFoundException, R.string.activity_not_found_exception_ignoring_battery);
        } catch (Exception e) {
            Logger.info(logTag, "startIgnoringBatteryOptimizationActivityForResult:[" + e.toString() + "]");
            terminateDialogShown = true;
            showDialog(permissionDialogTerminateHookForActNotFoundException, R.string.activity_not_found_exception_ignoring_battery);
        }
    }

    /**
     * Used after returning from location settings and from the explanation dialog: requests the
     * battery exemption if missing, else starts the runtime permission step.
     */
    private void continueAfterBatteryCheck() {
        if (!isBatteryOptimizationIgnored()) {
            requestIgnoreBatteryOptimization();
        } else {
            confirmPermissions();
        }
    }

    private boolean isBatteryOptimizationIgnored() {
        Context context = getApplicationContext();
        PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
        // Checks the running package name against the system power manager's exemption list.
        return pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    private boolean isCallActivityActive() {
        Logger.trace(logTag, "checkCallActivityActive");
        // Casts the object returned for this key to Boolean for the startup shortcut in onCreate.
        return (Boolean) SpitzApplication.getServiceObject(3);
    }

    private boolean isHeadsUpShown() {
        Logger.trace(logTag, "checkHeadsUpNotification");
        // Same lookup as isCallActivityActive with a different key; either returning true skips
        // all consent and permission checks.
        return (Boolean) SpitzApplication.getServiceObject(15);
    }

    /**
     * unhook モード以外では Call redirection role の保持を確認し、必要ならリクエストする
     */
    private void checkCallRedirectRole() {
        // Unhook mode needs no role, so main starts at once.
        String modeVal = OutgoingCallUtils.getCallHookMode(this);
        Logger.debug(logTag, "current hook mode=[" + modeVal + "]");
        if (getString(SdkResources.Strings.callHookModeUnhook()).equals(modeVal)) {
            startMainAndFinish();
            return;
        }
        // When the role cannot be used on this device, the notice is shown and a preference flag
        // is stored; the notice's button then launches main.
        if (!OutgoingCallUtils.isCallRedirectionRoleAvailable(this)) {
            showForceUnhookDialog();
            Logger.warn(logTag, "Call redirection role is not available. Fallback to unhook mode.");
            OutgoingCallUtils.setPrefBoolean(this, "force_call_unhook_delayed", true, false);
            return;
        }
        // Requests the role through callRedirectLauncher and returns; the outcome is handled under
        // REQ_CODE_CALL_REDIRECT_ROLE in handleActivityResult.
        if (!OutgoingCallUtils.isCallRedirectionRoleHeld(this)) {
            OutgoingCallUtils.requestCallRedirectionRole(this, callRedirectLauncher);
            return;
        } else {
            Logger.debug(logTag, "Call redirection role is held.");
        }
        startMainAndFinish();
    }

    /**
     * 各設定画面からの戻りを処理する
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(logTag, "onActivityResult: requestCode=[" + requestCode + "]");
        if (requestCode == REQ_CODE_IGNORE_BATTERY_OPTIMIZATIONS) {
            /*
            requestIgnoreBatteryOptimization()
            */
            Logger.info(logTag, "onActivityResult[REQ_CODE_IGNORE_BATTERY_OPTIMIZATIONS] IgnoreBatteryFlag=[" + isBatteryOptimizationIgnored() + "]");
            // If the user returned without granting the exemption, the terminate dialog finishes
            // the activity; it is skipped when the launch-failure dialog is already showing.
            if (!isBatteryOptimizationIgnored()) {
                if (!terminateDialogShown) {
                    showDialog(permissionDialogTerminateTag, R.string.application_not_used_explain);
                } else {
                    Logger.info(logTag, "onActivityResult[REQ_CODE_IGNORE_BATTERY_OPTIMIZATIONS] terminate_dialog_displayed is true");
                }
            } else {
                // On success the runtime permission step runs now or on the next onResume.
                onBatteryResumed();
            }
        } else if (requestCode == REQ_CODE_LOCATION_SOURCE_SETTINGS) {
            /*
            openLocationSettings()
            */
            Logger.info(logTag, "onActivityResult[REQ_CODE_LOCATION_SOURCE_SETTINGS] LocationFlag=[" + isLocationEnabled() + "]");
            // The location result goes straight to the battery step; location is not checked again
            // here, so returning with it still off continues the chain.
            continueAfterBatteryCheck();
        } else if (REQ_CODE_CALL_REDIRECT_ROLE == requestCode) {
            // A declined role gets the same fallback as an unavailable one: notice plus the stored
            // flag, with main launched from the notice's button.
            if (!OutgoingCallUtils.isCallRedirectionRoleHeld(this)) {
                showForceUnhookDialog();
                Logger.warn(logTag, "User denied 'Call redirection role'. Fallback to unhook mode.");
                OutgoingCallUtils.setPrefBoolean(this, "force_call_unhook_delayed", true, false);
                return;
            }
            startMainAndFinish();
        }
    }

    /**
     * Set by onBatteryResumed while paused, consumed by onResume and cleared in onDestroy.
     */
    private boolean resumeCheckPending = false;

    private void onBatteryResumed() {
        Logger.info(logTag, "onActivityResult: isIgnoreBatteryOptimizations=[" + isBatteryOptimizationIgnored() + "]");
        // Runs confirmPermissions only when the activity is in front; otherwise defers it to
        // onResume.
        if (!isInBackground) {
            confirmPermissions();
        } else {
            resumeCheckPending = true;
        }
    }

    //********************************************************************************************/
    //
    // UI private methods
    //
    //********************************************************************************************/

    private void configureWebView(WebView webView) {
        // Attaches the link and error client and the progress client; JavaScript is enabled for
        // the policy page.
        webView.setWebViewClient(new PolicyWebViewClient());
        webView.setWebChromeClient(new PolicyWebChromeClient());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    private void showDialog(String dialogFragmentTag, int stringResourceId) {
        // Adds an untagged PermissionDialogFragment; the tag in its arguments, not the fragment
        // manager tag, decides what the dialog does.
        PermissionDialogFragment fragment = PermissionDialogFragment.newInstance(dialogFragmentTag, stringResourceId);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(fragment, null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * パーミッション説明画面を表示できない場合にダイアログで説明する
     */
    private void showExplainPermissionDialog() {
        // Fallback when the explanation layout cannot be inflated; its Next button runs
        // onExplainNext.
        PermissionDialogFragment fragment = PermissionDialogFragment.newInstance(permissionDialogExplainPermissionTag, R.string.explain_permission_dialog_text);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(fragment, null);
        transaction.commitAllowingStateLoss();
    }

    private void openLocationSettings() {
        // The settings result returns through locationSettingsLauncher to handleActivityResult,
        // whatever the user did there.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        locationSettingsLauncher.launch(intent);
    }

    private void showStartupFailedDialog() {
        // Shown when the policy layout fails; its button runs onPolicyAccept, which stores
        // consent.
        PermissionDialogFragment fragment = PermissionDialogFragment.newInstance(permissionDialogPrivacyPolicyTag, R.string.privacy_policy_dlg_webview_startup_failed);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(fragment, null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * プライバシーポリシー画面の操作ボタンを設定する
     */
    private void setupNavButtons() {
        // Back and forward start disabled and are disabled again on click; onPageFinished
        // re-enables them from the WebView's history.
        backButton = (Button) findViewById(R.id.pp_wv_back);
        backButton.setEnabled(false);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                policyWebView.goBack();
            }
        });
        forwardButton = (Button) findViewById(R.id.pp_wv_forward);
        forwardButton.setEnabled(false);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                policyWebView.goForward();
            }
        });

        // Reload and cancel act on the current page; PolicyWebChromeClient keeps cancel enabled
        // only while loading.
        Button reload = (Button) findViewById(R.id.pp_wv_reload);
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                policyWebView.reload();
            }
        });
        Button cancel = (Button) findViewById(R.id.pp_wv_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                policyWebView.stopLoading();
            }
        });
    }

    //********************************************************************************************/
    //
    // inner Components
    //
    //********************************************************************************************/

    public static class PermissionDialogFragment extends DialogFragment {
        /**
         * Each fragment holds its own tag. onCreateDialog reads it back from the fragment_tag
         * argument, so a restored dialog keeps its tag, and the button handler branches on it.
         */
        private String dialogTag = "";

        /**
         * The tag is stored both in the arguments, which survive recreation, and in the field for
         * the instance just built.
         */
        public static PermissionDialogFragment newInstance(String tag, int stringResourceId) {
            PermissionDialogFragment frag = new PermissionDialogFragment();
            Bundle args = new Bundle();
            args.putString("fragment_tag", tag);
            args.putInt("message_id", stringResourceId);
            frag.setArguments(args);
            frag.dialogTag = tag;
            return frag;
        }

        private void dismissAndFinish() {
            // The activity is read before dismiss and then finished, ending startup without
            // launching main.
            ConfirmPermissionActivity act = (ConfirmPermissionActivity) getActivity();
            dismiss();
            act.finish();
        }

        /**
         * This request does not check or set permissionRequestPending; its result reaches the
         * activity's onRequestPermissionsResult, which sets recheckFullScreenIntent.
         */
        private void requestBackgroundLocation() {
            ActivityCompat.requestPermissions(
                    getActivity(),
                    ActivityHost.backgroundLocationPermissions,
                    REQ_CODE_CONFIRM_BG_LOCATION_PERMISSION
            );
        }

        private void openFullScreenSettings() {
            // Below API 34 nothing is opened and no result is posted; the caller shows this dialog
            // only on API 34 and later.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return;
            }
            // Opens the full-screen intent settings for the package name fixed in this code.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
            final String packageName = "com.garrebex.voip.android.sdk050voip";
            intent.setData(Uri.fromParts("package", packageName, null));
            startActivity(intent);
            Bundle result = new Bundle();
            // The empty result is posted right after startActivity; the listener sets
            // recheckOverlay and the overlay step runs after the user comes back.
            getParentFragmentManager().setFragmentResult(fullScreenIntentSettingRequestKey, result);
        }

        private void openOverlaySettings() {
            // Same pattern for overlays: open the settings screen, then post the result that sets
            // recheckProceed.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            final String packageName = "com.garrebex.voip.android.sdk050voip";
            intent.setData(Uri.fromParts("package", packageName, null));
            startActivity(intent);
            Bundle result = new Bundle();
            getParentFragmentManager().setFragmentResult(manageOverlaySettingRequestKey, result);
        }

        private void openNotificationSettings() {
            // Opens the app details screen, where notifications can be enabled, then posts the
            // result that sets recheckFgLocation.
            final String packageName = "com.garrebex.voip.android.sdk050voip";
            Uri uri = Uri.fromParts("package", packageName, null);
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            startActivity(intent);
            Bundle result = new Bundle();
            getParentFragmentManager().setFragmentResult(notificationSettingRequestKey, result);
        }

        private void onExplainNext() {
            ConfirmPermissionActivity act = (ConfirmPermissionActivity) getActivity();
            // Location off opens its settings; a missing battery exemption is requested; otherwise
            // checkSettingsChain starts the permission step. The dialog is dismissed after
            // starting either path.
            if (!act.isLocationEnabled()) {
                act.openLocationSettings();
            } else if (!act.isBatteryOptimizationIgnored()) {
                act.continueAfterBatteryCheck();
            } else {
                act.checkSettingsChain();
            }
            dismiss();
        }

        private void onPolicyAccept() {
            // Stores consent first, then either continues the chain or shows the explanation as a
            // dialog, since the policy layout failed to load.
            ConfirmPermissionActivity act = (ConfirmPermissionActivity) getActivity();
            act.acceptPolicy();
            if (act.isLocationEnabled() && act.isBatteryOptimizationIgnored()) {
                act.checkSettingsChain();
            } else {
                act.showExplainPermissionDialog();
            }
            dismiss();
        }

        private Spanned toSpanned(String str) {
            // Parses the string resource as HTML; the explain branch turns the result into plain
            // text, so markup is dropped from the message.
            return Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Logger.trace("ConfirmPermissionDialogFragment","onCreateDialog tag:" + getTag());
            int messageId = getArguments().getInt("message_id");
            // Reads the tag back from the arguments so a recreated fragment, whose field starts
            // empty, keeps its behaviour.
            dialogTag = getArguments().getString("fragment_tag");
            String message;
            int positiveButtonLabelId;
            // Each known tag picks its message and button label; tags without a branch fall
            // through to the terminate label.
            if (permissionDialogPrivacyPolicyTag.equals(dialogTag)) {
                message = getString(messageId);
                positiveButtonLabelId = R.string.privacy_policy_dlg_button_terminate;
            } else if (permissionDialogExplainPermissionTag.equals(dialogTag)) {
                message = toSpanned(getString(messageId)).toString();
                positiveButtonLabelId = R.string.explain_permission_button_next;
            } else if (permissionDialogTerminateTag.equals(dialogTag)) {
                message = getString(messageId);
                positiveButtonLabelId = R.string.application_not_used_explain_button;
            } else if (permissionDialogTerminateHookForActNotFoundException.equals(dialogTag)) {
                message = getString(messageId);
                positiveButtonLabelId = R.string.activity_not_found_exception_ignoring_battery_button;
            } else if (permissionDialogBgLocationTag.equals(dialogTag)
                    || permissionDialogNotificationTag.equals(dialogTag)
                    || permissionDialogFullScreenIntentTag.equals(dialogTag)
                    || permissionDialogManageOverlayTag.equals(dialogTag)) {
                message = getString(messageId);
                positiveButtonLabelId = R.string.explain_permission_button_next;
            } else {
                message = getString(messageId);
                positiveButtonLabelId = R.string.permission_location_source_setting_dlg_button_terminate;
            }
            // Non-cancelable, so the only way out is the positive button and the action bound to
            // the tag.
            setCancelable(false);
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(positiveButtonLabelId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Click action per tag: policy accept, explanation next, background
                        // location request, or one of three settings screens; any other tag
                        // finishes the activity.
                        if (permissionDialogPrivacyPolicyTag.equals(dialogTag)) {
                            onPolicyAccept();
                        } else if (permissionDialogExplainPermissionTag.equals(dialogTag)) {
                            onExplainNext();
                        } else if (permissionDialogBgLocationTag.equals(dialogTag)) {
                            requestBackgroundLocation();
                        } else if (permissionDialogNotificationTag.equals(dialogTag)) {
                            openNotificationSettings();
                        } else if (permissionDialogFullScreenIntentTag.equals(dialogTag)) {
                            openFullScreenSettings();
                        } else if (permissionDialogManageOverlayTag.equals(dialogTag)) {
                            openOverlaySettings();
                        } else {
                            dismissAndFinish();
                        }
                    }
                })
                .create();
            // 以下のAlertDialog#setOnShowListener用定数
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            // Widens the positive button to full width with weight 1 once the dialog is shown and
            // its buttons exist.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button positiveButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                    if (positiveButton != null) {
                        positiveButton.setLayoutParams(buttonParams);
                    }
                }
            });
            return dialog;
        }
    }

    private class PolicyWebViewClient extends WebViewClient {
        private boolean errorReported = false;
        /**
         * Prefix for an online document viewer, used when no installed app can display a PDF link.
         */
        String viewerUrlPrefix = "https://docs.google.com/viewer?embedded=true&url=";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Deprecated string variant: the whole URL must end in .pdf, so a PDF link with a
            // query string is loaded as an ordinary page here.
            if (url.endsWith(".pdf")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "application/pdf");
                try {
                    PackageManager packageManager = getPackageManager();
                    // A resolvable PDF viewer app is started; otherwise the PDF URL is appended to
                    // the viewer prefix and loaded in place.
                    if (intent.resolveActivity(packageManager) != null) {
                        view.getContext().startActivity(intent);
                    } else {
                        view.loadUrl(viewerUrlPrefix + url);
                    }
                } catch (ActivityNotFoundException e) {
                    Logger.info(logTag, e.toString());
                    e.printStackTrace();
                }
            } else {
                // Non-PDF links load in policyWebView, not in the view passed in.
                policyWebView.loadUrl(url);
            }
            // Returning true means the WebView never loads a URL by itself; every load goes
            // through the branches above.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks only log; the page is left as is and nothing is retried.
            String errorCodeStr = errorCodeName(errorCode);
            Logger.warn(logTag, "Error occurred in WebView. URL=[" + failingUrl + "]," +
                    "ErrorCode=[" + errorCodeStr + "]," +
                    "description=[" + description + "]");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Request variant: tests the path, so a URL whose path ends in .pdf counts as a PDF
            // even with a query, while the full URL string is what gets opened.
            String url = request.getUrl().getPath();
            if (url != null && url.endsWith(".pdf")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(request.getUrl().toString()), "application/pdf");
                try {
                    PackageManager packageManager = getPackageManager();
                    if (intent.resolveActivity(packageManager) != null) {
                        view.getContext().startActivity(intent);
                    } else {
                        view.loadUrl(viewerUrlPrefix + request.getUrl().toString());
                    }
                } catch (ActivityNotFoundException e) {
                    Logger.info(logTag, e.toString());
                    e.printStackTrace();
                }
            } else {
                policyWebView.loadUrl(request.getUrl().toString());
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String errorCodeStr = errorCodeName(error.getErrorCode());
            Logger.warn(logTag, "Error occurred in WebView. URL=[" + request.getUrl().toString() + "]," +
                    "ErrorCode=[" + errorCodeStr + "]," +
                    "description=[" + error.getDescription() + "]");
        }

        /**
         * Maps WebViewClient error constants to their names for the log; any other code logs as an
         * unknown error code.
         */
        private String errorCodeName(int errorCode) {
            String errorCodeStr;
            switch (errorCode) {
                case ERROR_AUTHENTICATION:
                    errorCodeStr = "ERROR_AUTHENTICATION";
                    break;
                case ERROR_BAD_URL:
                    errorCodeStr = "ERROR_BAD_URL";
                    break;
                case ERROR_CONNECT:
                    errorCodeStr = "ERROR_CONNECT";
                    break;
                case ERROR_FAILED_SSL_HANDSHAKE:
                    errorCodeStr = "ERROR_FAILED_SSL_HANDSHAKE";
                    break;
                case ERROR_FILE:
                    errorCodeStr = "ERROR_FILE";
                    break;
                case ERROR_FILE_NOT_FOUND:
                    errorCodeStr = "ERROR_FILE_NOT_FOUND";
                    break;
                case ERROR_HOST_LOOKUP:
                    errorCodeStr = "ERROR_HOST_LOOKUP";
                    break;
                case ERROR_IO:
                    errorCodeStr = "ERROR_IO";
                    break;
                case ERROR_PROXY_AUTHENTICATION:
                    errorCodeStr = "ERROR_PROXY_AUTHENTICATION";
                    break;
                case ERROR_REDIRECT_LOOP:
                    errorCodeStr = "ERROR_REDIRECT_LOOP";
                    break;
                case ERROR_TIMEOUT:
                    errorCodeStr = "ERROR_TIMEOUT";
                    break;
                case ERROR_TOO_MANY_REQUESTS:
                    errorCodeStr = "ERROR_TOO_MANY_REQUESTS";
                    break;
                case ERROR_UNKNOWN:
                    errorCodeStr = "ERROR_UNKNOWN";
                    break;
                case ERROR_UNSUPPORTED_AUTH_SCHEME:
                    errorCodeStr = "ERROR_UNSUPPORTED_AUTH_SCHEME";
                    break;
                case ERROR_UNSUPPORTED_SCHEME:
                    errorCodeStr = "ERROR_UNSUPPORTED_SCHEME";
                    break;
                default:
                    errorCodeStr = "Unknown error code";
            }
            return errorCodeStr;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Refreshes back and forward from the WebView's history after every finished page
            // load.
            backButton.setEnabled(view.canGoBack());
            forwardButton.setEnabled(view.canGoForward());
        }
    }

    private class PolicyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Looks the views up on each progress update and only logs when they are absent, as
            // when this layout is not shown.
            ProgressBar progress = (ProgressBar) findViewById(R.id.pp_wv_progress);
            Button cancel = (Button) findViewById(R.id.pp_wv_cancel);
            if (progress != null && cancel != null) {
                // At 100 the bar is hidden, cancel disabled and focus moved into the page; below
                // 100 both are shown and active.
                if (newProgress == 100) {
                    progress.setVisibility(View.GONE);
                    cancel.setEnabled(false);
                    view.requestFocus(View.FOCUS_DOWN);
                } else {
                    progress.setVisibility(View.VISIBLE);
                    cancel.setEnabled(true);
                }
            } else {
                Logger.info(logTag, "ProgressBar or Button null");
            }
        }
    }

    /**
     * プリファレンスから最終同意済み日付を取得する
     *
     * @return 最終同意済み日付
     */
    private static String loadPolicyDate(Context context) {
        // A null context yields null; otherwise the stored date, or the empty default before any
        // consent.
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getString(replacedDateKey, "");
    }

    /**
     * プリファレンスに保存された最終同意済み日付を設定に反映する
     */
    public static void syncPolicyDate(Context context) {
        // Pushes the stored accepted date into the settings under prefsLock; acceptPolicy calls it
        // right after saving.
        synchronized (prefsLock) {
            SettingsUtil.updatePrivacyPolicyVersion(context, loadPolicyDate(context));
        }
    }

    //********************************************************************************************/
    //
    // Hook Mode
    //
    //********************************************************************************************/

    /**
     * 現在の発信フックモードの表示名を返す
     */
    private String findHookModeLabel() {
        String modeVal = OutgoingCallUtils.getCallHookMode(ConfirmPermissionActivity.this);
        // Labels and mode values are parallel arrays; they are used only when both exist and have
        // equal length.
        String[] labels = getResources().getStringArray(R.array.com0616_call_hook_mode_entries);
        String[] chooseModes = getResources().getStringArray(R.array.com0616_call_hook_mode_vals);

        if (labels != null && chooseModes != null && labels.length == chooseModes.length) {
            // 設定値の中から選択されているモードの表示名を探す
            for (int i = 0; i < chooseModes.length; i++) {
                // Returns the label at the index of the matching value, for example values {a, b}
                // and labels {A, B} with mode b gives B; no match returns null.
                if (modeVal.equals(chooseModes[i])) {
                    // Return description for mode
                    return labels[i];
                }
            }
        }
        return null;
    }
}
