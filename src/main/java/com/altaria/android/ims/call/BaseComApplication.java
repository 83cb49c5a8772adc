/*
 * Performs the shared startup of the application and tracks its UI and service state. onCreate
 * loads the privacy-policy version map from assets and sets up analytics, the FaEventLogger,
 * telephony, the security provider and the platform cipher-suite list. Outside the daemon process
 * it also broadcasts registering=false and creates the NetworkMonitor. The activity pause and
 * resume callbacks keep the static activityResumed and visible flags, start or stop network
 * monitoring, queue TriggerRegister work, flush a stored push-call-end notice, and post a delayed
 * foreground check after one second. Static helpers build default ImsSettingsItem objects from
 * string resources and choose the log level from the build type.
 */
package com.altaria.android.ims.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.work.Configuration;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.garrebex.voip.android.net.NetworkMonitor;
import com.garrebex.voip.android.test.CallAutomationService;
import com.altaria.android.ims.call.client.CallActivity;
import com.altaria.android.ims.settings.ImsSettingsItem;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import aka.AkaCredentials;
import aka.PasswordCredentials;

import app.agc.TariffManager;
import app.analytics.FaEventLogger;
import app.analytics.PerfTraceHelper;
import app.call.resolver.CallServiceResolver;
import app.carrier.CarrierProvider;
import app.ims.ServiceActions;
import app.ims.ServiceResolver;
import app.ims.SettingsHandler;
import app.locator.SessionCache;
import app.notification.ServiceLocator;

import bus.CallStateEvent;
import bus.FailureNotice;
import bus.FrameworkApi;
import bus.FrameworkConfig;
import bus.ModeNotice;

import config.ConfigKeys;

import debug.DebugFlags;

import ims.core.CoreConfig;

import recovery.ServiceRecovery;

import util.AlarmUtils;
import util.BuildType;
import util.LogLevel;
import util.Logger;
import util.SecureSettingsUtils;
import util.TelephonyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * アプリケーションの共通初期化を行う基底クラス。
 *
 */
public abstract class BaseComApplication extends SpitzApplication implements Configuration.Provider {
    /** 対応した暗号スイート名が格納される **/
    private static Set<String> supportedCipherSuites = new HashSet<>();

    private static boolean pendingInit = false;

    /** アクティビティが表示状態か否か (開始直後は OFF) */
    private static boolean visible = false;


    /**
     * Assigned in onCreate through initCallManager(null); a subclass may call initCallManager with
     * its own instance to replace it.
     */
    private FaEventLogger callManager;

    /**
     * Read and written only through the synchronized static accessors below, so both sides hold
     * the class lock.
     */
    private static boolean serviceReady;
    /**
     * Set true at the start of onActivityResumed and false at the start of onActivityPaused;
     * updateForegroundState and notifyPushCallEnd read it to decide the foreground state and
     * whether to deliver a push notice now.
     */
    private static boolean activityResumed;
    /**
     * Created in onCreate only outside the daemon process and stays null inside it; the pause and
     * resume handlers skip network monitoring when it is null.
     */
    private NetworkMonitor netClient;
    /**
     * Main-looper handler created at the end of onCreate; the pause and resume handlers post the
     * foreground check on it, so they rely on onCreate having completed.
     */
    private Handler mainHandler;
    /**
     * Holds service object 2 from onCreate; onActivityResumed calls ensureCallActivityStarted on
     * it for each resumed activity.
     */
    protected CallServiceResolver activityTracker;

    /**
     * プッシュ着信処理の終了通知に付けるエラーメッセージの保持先。
     */
    private String pushErrorMessage = null;

    /**
     * プッシュ着信処理の終了通知に付けるタイミング情報の保持先。
     * 通知したら null に戻す。
     */
    private String pushTiming = null;

    /**
     * 前回判定時にフォアグラウンドであったか
     */
    private boolean wasForeground = false;

    private static boolean sessionActive = false;

    /**
     * アプリケーションの状態(フォアグランド、バックグランド)の変化.
     */
    private final Runnable backgroundCheck = this::updateForegroundState;

    /**
     * Agreeしたプライバシーポリシーのバージョンを表すマップ
     */
    private HashMap<String,Object> privacyPolicyVersions = new HashMap<>();

    /**
     * 指定のフラグメントの表示を登録処理の契機とするかを返す
     */
    public abstract boolean isFragmentRegistering(Fragment fragment);

    /**
     * Android の対応暗号スイート一覧を取得して保持する。
     */
    private static void loadSupportedCipherSuites() {

        // get SSLContext instance.
        try {
            // Initialising with three nulls makes the context use the default key managers, trust
            // managers and random source, so the listed suites are those of whichever provider
            // supplies TLS.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);

            // get default SSLSocketFactory
            SSLSocketFactory ssf = sslContext.getSocketFactory();

            // get supported cipher-suite
            String[] ciphersuites = ssf.getSupportedCipherSuites();

            // The set is static and only grows, and duplicates collapse, so a repeated call just
            // adds any new names.
            supportedCipherSuites.addAll(Arrays.asList(ciphersuites));

        } catch (Exception e) {
            // On failure the set keeps its earlier contents, which are empty on the first run, so
            // isSupportedCipherSuite then answers false for every suite.
            Logger.error("BaseComApplication", "failed to get a supported ciphersuite set", e);
        }

        if (Logger.isDebugEnabled()) {
            for (String ciphersuite : supportedCipherSuites) {
                Logger.debug("BaseComApplication", "supported suite: " + ciphersuite);
            }
        }
    }

    /**
     * 設定項目のプレースホルダー。
     *
     * @param ctx アプリケーションコンテキスト (非 null)
     * @param settingsType 設定項目の種類
     * @param nameId 設定項目に対応する string resource ID
     * @param def デフォルト値
     * @return 常に null を返す
     */
    protected static ImsSettingsItem createPlaceholderSetting(Context ctx, int settingsType,
        int nameId, String def) {

        return null;
    }

    /**
     * Framework(framework.core)のデフォルト設定値を保持するImsSettingsItemオブジェクトを生成して返す
     *
     * @param ctx アプリケーションコンテキスト (非 null)
     * @param settingsType 設定項目の種類
     * @param nameId 設定項目に対応する string resource ID
     * @param def デフォルト値
     * @return Frameworkのデフォルト設定値を返す。対象外の設定項目の場合は null
     */
    protected static ImsSettingsItem createFrameworkCoreSetting(Context ctx, int settingsType,
        int nameId, String def) {

        int dataType = -1;
        switch (settingsType) {
            // The listed types are read through getSettingValue either as a string (11) or as a
            // normalised boolean (3); any other type returns null before any resource is read.
            case 65538:
            case 65541:
            case 65542:
                dataType = 11;
                break;
            case 131074:
            case 131075:
            case 131077:
                dataType = 3;
                break;
            default:
                return null;
        }

        String value = getSettingValue(ctx, dataType, nameId, def);

        // The key name comes from CoreConfig.keyName2, and the required flag is false for every
        // type here, unlike createFrameworkSetting, which sets it per type.
        return new ImsSettingsItem(-1L, "framework.core",
            2, settingsType,
            CoreConfig.keyName2(settingsType), dataType, false, true, null, value);
    }

    /**
     * Framework(framework)のデフォルト設定値を保持するImsSettingsItemオブジェクトを生成して返す
     *
     * @param ctx アプリケーションコンテキスト (非 null)
     * @param settingsType 設定項目の種類
     * @param nameId 設定項目に対応する string resource ID
     * @param def デフォルト値
     * @return Frameworkのデフォルト設定値を返す。対象外の設定項目の場合は null
     */
    protected static ImsSettingsItem createFrameworkSetting(Context ctx, int settingsType,
        int nameId, String def) {

        int dataType = -1;
        boolean settingsRequired = false;
        // Example: settingsType 65552 gives dataType 1 and required true; a resource value "30" is
        // stored as "30", while "abc" fails to parse and the caller's def is stored instead.
        switch (settingsType) {
            case 65537:
                dataType = 11;
                settingsRequired = true;
                break;
            case 65552:
            case 65553:
            case 65554:
            case 65566:
                dataType = 1;
                settingsRequired = true;
                break;
            case 131076:
            case 131078:
            case 131079:
            case 131080:
            case 131091:
            case 131092:
                dataType = 3;
                settingsRequired = false;
                break;
            default:
                return null; // no more settings definition.
        }

        String value = getSettingValue(ctx, dataType, nameId, def);

        // Same item shape as the framework.core factory but under "framework", with the key name
        // from FrameworkConfig.specKeyName and the per-type required flag.
        return new ImsSettingsItem(-1L, "framework",
            2, settingsType,
            FrameworkConfig.specKeyName(settingsType), dataType, settingsRequired, true, null,
            value);
    }

    /**
     * Beagle(beagle)のデフォルト設定値を保持するImsSettingsItemオブジェクトを生成して返す。
     *
     * @param ctx アプリケーションコンテキスト (非 null)
     * @param settingsType 設定項目の種類
     * @param nameId 設定項目に対応する string resource ID
     * @param def デフォルト値
     * @return Beagleのデフォルト設定値を返す。対象外の設定項目の場合は null
     */
    protected static ImsSettingsItem createBeagleSetting(Context ctx, int settingsType, int nameId,
        String def) {

        int dataType = -1;
        switch (settingsType) {
            case 1179649:
                dataType = 3;
                break;
            case 1245185:
            case 1245190:
                dataType = 11;
                break;
            default:
                return null; // no more settings definition.
        }

        String value = getSettingValue(ctx, dataType, nameId, def);

        // Unlike the two framework factories, this one passes 1 instead of 2 as the third
        // constructor argument and takes the key name from ServiceActions.KeyNames.
        return new ImsSettingsItem(-1L, "beagle",
            1, settingsType,
            ServiceActions.KeyNames.getKeyName(settingsType), dataType, false, true, null, value);
    }

    /**
     * リソースに設定された追加の暗号スイート名(カンマ区切り)を読み出してリストで返す。
     *
     * @param ctx アプリケーションコンテキスト (非 null)
     * @return 追加の暗号スイート名のリスト。設定が空の場合は空のリスト
     */
    public static List<String> getAdditionalCipherSuites(Context ctx) {
        List<String> forcedCiphersuite = new ArrayList<>();

        // The raw resource goes through getStringResource, and so through
        // SecureSettingsUtils.encrypt, before it is split.
        String forcedCiphersuiteValues =
                getStringResource(ctx, ConfigKeys.additionalCipherSuitesId());
        if (forcedCiphersuiteValues.trim().length() == 0) {
            Logger.info("BaseComApplication", "Additional cipher-suites is empty.");
            return forcedCiphersuite;
        }
        // Example: "A, ,B " splits into "A", " " and "B "; the blank entry is skipped and the
        // others are trimmed, giving [A, B].
        String[] values = forcedCiphersuiteValues.split(",");
        if ((values == null) || (values.length == 0)) {
            Logger.info("BaseComApplication", "Array of additional cipher-suites is empty.");
            return forcedCiphersuite;
        }

        for (String ciphersuite: values) {
            if ((ciphersuite == null) || (ciphersuite.trim().length() <= 0)) {
                continue;
            }
            forcedCiphersuite.add(ciphersuite.trim());
        }

        return forcedCiphersuite;
    }

    /**
     * リソースに設定された値を数値として読み出す
     *
     * @return 設定値。数値に変換できない場合は -1
     */
    private int readConfiguredPort() {
        // Reads the configured-port string resource and passes it through
        // SecureSettingsUtils.encrypt before parsing it as a decimal integer.
        String portString = SecureSettingsUtils.encrypt(getString(ServiceLocator.StringIds.configuredPortId()));

        int v = -1;

        try {
            // Catching Throwable means any failure, including a null or non-numeric string, yields
            // -1; onCreate passes that result to AlarmUtils.setupAlarmType.
            v = Integer.parseInt(portString);
        } catch (Throwable t) {
            v = -1;
        }
        return v;
    }

    /**
     * Androidの cipher suite 対応リストに存在しない、非 android 柄の suite名を、android柄の suite名に変換する
     * 
     * @param cipherSuite suite名
     * @return android 柄のsuite名
     */
    public static String mapLegacyCipherSuite(String cipherSuite) {
        String returnValue;

        // Only this one name is rewritten, by an exact case-sensitive match; every other input,
        // null included, is returned unchanged.
        if ("TLS_RSA_WITH_3DES_EDE_CBC_SHA".equals(cipherSuite)) {
            returnValue = "SSL_RSA_WITH_3DES_EDE_CBC_SHA";
        } else {
            returnValue = cipherSuite;
        }

        return returnValue;
    }

    /**
     *
     * アプリケーションモードを元にログレベル値を決定して返す
     *
     * @param ctx アプリケーションコンテキスト (非 null)
     * @return 各種情報から判断したログレベル値
     */
    private static int resolveSettingsMode(Context ctx) {
        BuildType buildType;

        int mode;
        SettingsHandler settingsHandler = new SettingsHandler(ctx);

        // The application-mode string resource decides the branch; a BuildType other than RELEASE,
        // DEVELOP or INTERNAL reaches the default case and throws AssertionError.
        String buildTypeStr = settingsHandler.getStringResource(ConfigKeys.applicationModeId());
        buildType = BuildType.fromString(buildTypeStr);

        switch (buildType) {
            case RELEASE:
                // Release builds use the fixed value 10 and never consult the settings service or
                // the logging-level resource.
                mode = 10;
                break;
            case DEVELOP:
                // no break
            case INTERNAL:
                try {
                    // retrieve logging level from settings service.
                    String levelStr = settingsHandler.getStringSetting("beagle", 1114113);
                    mode = LogLevel.parseLogLevel(levelStr);
                } catch (Exception e) {
                    // retrieve logging level from resources.
                    String levelStr = settingsHandler.getStringResource(ConfigKeys.loggingLevelId());
                    mode = LogLevel.parseLogLevel(levelStr);
                }
                break;
            default:
                // error handling
                throw new AssertionError("Undefined application mode.");
        }

        return mode;

    }

    /**
     * アプリケーションモードを元にログレベル値を決定した上で、ログレベル値の文字列表現を返す
     *
     * @param ctx アプリケーションコンテキスト (非 null)
     * @return ログレベル値を表す文字列
     */
    public static String getSettingsModeName(Context ctx) {
        return LogLevel.getLogLevelName(BaseComApplication.resolveSettingsMode(ctx));
    }

    /**
     * string resource を読み出し、変換した値を返す
     *
     * @param ctx アプリケーションコンテキスト (非 null)
     * @param resourceId 該当string resourceid
     * @return 変換後の値
     */
    public static String getStringResource(Context ctx, int resourceId) {
        // There are two read paths: this one applies SecureSettingsUtils.encrypt to the raw
        // resource, while getSettingString applies ImsSettingsUtils.decryptValue, and the settings
        // factories use the latter.
        return SecureSettingsUtils.encrypt(ctx.getString(resourceId));
    }

    /**
     * 設定値種別に応じて設定値を文字列で返す
     * (1: 数値, 3: 真偽値, 11: 文字列, 2/12/21/31: null)
     *
     * @param ctx アプリケーションコンテキスト (非 null)
     * @param dataType 設定値種別
     * @param nameId 対象となる設定値の string resource ID
     * @param def 数値に変換できない場合に返す値
     * @return 設定値
     */
    public static String getSettingValue(Context ctx, int dataType, int nameId, String def) {
        String value;
        switch (dataType) {
            case 11:
                value = getSettingString(ctx, nameId);
                break;
            case 1:
                try {
                    // Example: "007" parses to 7 and is stored as "7"; "abc" or a null string
                    // throws NumberFormatException and def is returned.
                    int intVal = Integer.valueOf(getSettingString(ctx, nameId));
                    value = Integer.valueOf(intVal).toString();
                } catch (Exception e) {
                    value = def;
                }
                break;
            case 3:
                value = getSettingString(ctx, nameId);
                // Boolean.valueOf is true only for "true", ignoring case, so "TRUE" becomes "true"
                // while "yes", "1" and null all become "false".
                boolean boolVal = Boolean.valueOf(value);
                value = Boolean.valueOf(boolVal).toString();
                break;
            case 2:
            case 12:
            case 21:
            case 31:
                value = null;
                break;
            default:
                // Any type outside the listed ones throws; the settings factories in this class
                // never trigger this, because they only pass 1, 3 or 11.
                throw new IllegalArgumentException("Unexpected datat type");
        }
        return value;
    }

    /**
     * string resource を読み出し、復号した値を返す
     *
     * @param ctx アプリケーションコンテキスト (非 null)
     * @param nameId 対象となる設定値の string resource ID
     * @return 復号した設定値
     */
    public static String getSettingString(Context ctx, int nameId) {
        String value = ctx.getString(nameId);
        return ImsSettingsUtils.decryptValue(value);
    }

    /**
     * 端末にTLS通信に係るセキュリティ Providerをインストールする
     *
     *
     * @return インストールできた場合 true、Google Play Services が利用できない、またはインストールに失敗した場合 false
     */
    private boolean installSecurityProvider() {
        Logger.info("BaseComApplication", "installing security provider");
        // 端末のGoogle play services の導入を検査する
        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (errorCode != ConnectionResult.SUCCESS) {
            Logger.warn("BaseComApplication", "GooglePlayServces is not available. error code is "
                + errorCode + ".");
            return false;
        }

        try {
            // Google play サービスに対応したバージョンのセキュリティプロバイダをインストールする
            ProviderInstaller.installIfNeeded(this);
            return true;
        } catch (GooglePlayServicesRepairableException e) {
            // Google Play Services not available, but can be resolved by the user.
            Logger.error("BaseComApplication", "Failed to install security provider. ", e);
        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play Services not available, and can't be resolved.
            Logger.error("BaseComApplication", "Failed to install security provider. ", e);
        }
        // Both exception kinds end here; onCreate does not look at the result and goes on to read
        // the cipher-suite list either way.
        return false;
    }



    private boolean isFeatureEnabled() {
        // Service object 3 is taken as a Boolean; when it is true, the pause and resume handlers
        // leave network monitoring alone.
        return (Boolean) getServiceObject(3);
    }



    /**
     * サービスの待受け状態 状態遷移が有るため同期を取るようにする
     * 
     * @return サービスの待受け状態 true サービス待受け状態 false サービスではない
     */
    public synchronized static boolean isServiceReady() {
        return serviceReady;
    }

    /** アクティビティが表示状態の場合 true */
    public static boolean isVisible() {
        // This is a plain static field, read and written without the class lock, unlike
        // serviceReady and sessionActive.
        return visible;
    }

    /**
     * サービスのセッションが有効 状態遷移が有るため同期を取るようにする
     * 
     * @return サービスセッションの状態 true 確立中 false 確立中ではない
     */
    public synchronized static boolean isSessionActive() {
        return sessionActive;
    }

    /**
     * 対応する Cipher suite かどうかを返す
     * 
     * @param cipherSuite 判定対象の cipher suite
     * @return 判定結果 (true = 対応, false = 非対応)
     */
    public static boolean isSupportedCipherSuite(String cipherSuite) {
        // Exact, case-sensitive lookup in the set filled by loadSupportedCipherSuites; until that
        // has run, every suite is reported as unsupported.
        return supportedCipherSuites.contains(cipherSuite);
    }


    /**
     * アプリのフォアグラウンド/バックグランドの状態参照
     */
    private void updateForegroundState() {
        // Compares the state seen at the previous check with the current one and stores the
        // current one before returning, so each hook fires once per change. Example: wasForeground
        // false and activityResumed true calls onAppForeground, and a second check with both true
        // does nothing.
        boolean isForeground = wasForeground;
        boolean isActivityResumed = activityResumed;
        wasForeground = isActivityResumed;
        if (isForeground == isActivityResumed) {
            return;
        }
        if (isActivityResumed) {
            Logger.debug("BaseComApplication", "AppTask: Foreground");
            onAppForeground();
        } else {
            Logger.debug("BaseComApplication", "AppTask: Background");
            onAppBackground();
        }
    }

    /**
     * アプリがフォアグランド状態の時に呼び出される
     */
    protected void onAppForeground() {
        // 継承して利用する
    }

    /**
     * アプリがバックグランド状態の時に呼び出される
     */
    protected void onAppBackground() {
        //継承して利用する
    }

    /** サービスの待受け状態設定 */
    public static synchronized void setServiceReady(boolean isReady) {
        serviceReady = isReady;
    }

    /** アクティビティが表示状態であれば true を設定する */
    public static void setVisible(boolean enable) {
        visible = enable;
    }

    /** サービスのセッション管理 */
    public static synchronized void setSessionActive(boolean active) {
        sessionActive = active;
    }


    /**
     * プライバシーポリシーバージョンを保持するマップを生成する
     *
     */
    private void loadPrivacyPolicyVersionMap()
    {
        InputStream inputStream = null;
        try {
            // If the asset cannot be opened, the error is logged and the map keeps its previous
            // contents, which start as the empty HashMap from the field.
            inputStream = getAssets().open("PrivacyPolicyAgreementVersionMap.xml");
        } catch (IOException e) {
            Logger.error("BaseComApplication", "failed to load " + "PrivacyPolicyAgreementVersionMap.xml", e);
        }


        if (inputStream != null) {
            privacyPolicyVersions = TariffManager.parsePlist(this, inputStream);
        }
        Logger.verbose("BaseComApplication", "setupPrivacyPolicyAgreementVersionMap");
    }

    /**
     * メイン処理の停止
     */
    @Override
    public void stopImsService() {
        // The recovery alarm is cancelled and the automation service stopped before
        // super.stopImsService runs the rest of the shutdown.
        ServiceRecovery.cancelAlarm(this);
        stopService(new Intent(this,CallAutomationService.class));
        super.stopImsService();
    }

    /**
     * 状態を初期化し、ServiceLocatorの初期化を行う。
     */
    @Override
    protected void resetStates() {
        super.resetStates();
        // The CarrierProvider is installed after super.resetStates, so it is in place once the
        // base reset has finished.
        ServiceLocator.install(new CarrierProvider());
    }

    protected abstract NetworkMonitor createNetClient(Context context);

    public FaEventLogger getCallManager() {
        return callManager;
    }

    /**
     * 本メソッドは、ベースアプリケーションでは null を返す。必要に応じて継承する。
     *
     * @return 電話番号。未設定の場合、nullを返す。
     */
    public String getDefaultPhoneNumber() {
        return null;
    }

    public NetworkMonitor getNetClient() {
        return netClient;
    }

    /**
     * 日付に対応するプライバシーポリシーのバージョン番号をマップから取得する
     * @return プライバシーポリシーのバージョン番号 見つからない、または数値でない場合-1を返す
     */
    public int getPrivacyPolicyVersionForDate(String date)
    {
        // Stays -1 when the date is empty or null, the map is null, no nested map holds the date,
        // or the stored value is not an integer.
        int version = -1;
        if (!TextUtils.isEmpty(date) && privacyPolicyVersions != null)
        {
            for (String key: privacyPolicyVersions.keySet())
            {
                Object value = privacyPolicyVersions.get(key);
                // Only nested HashMap values are searched, with the date as key. HashMap iteration
                // order is unspecified, so if several nested maps hold the date, which one wins is
                // not fixed. Example: {"A": {"20200101": "3"}} with date "20200101" gives 3.
                if (value instanceof HashMap)
                {
                    String tmpVersion = (String) ((HashMap<?, ?>) value).get(date);
                    if (tmpVersion != null && !tmpVersion.isEmpty())
                    {
                        try
                        {
                            version = Integer.parseInt(tmpVersion);
                            break;
                        }
                        catch (NumberFormatException e)
                        {
                            Logger.warn("BaseComApplication", "Failed to parse privacy policy version: " + tmpVersion);
                            // A non-numeric version also ends the search, leaving -1 instead of
                            // trying the remaining nested maps.
                            break;
                        }
                    }
                }
            }
        }
        Logger.info("BaseComApplication", "getPrivacyPolicyAgreementVersionFromReplacedDate: " + date + " version: " + version);

        return version;
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Builds a configuration with no custom options, so WorkManager uses its defaults when it
        // initialises from this provider.
        return new Configuration.Builder()
                .build();
    }

    @Override
    public void onFragmentResumed(Fragment fragment) {
        super.onFragmentResumed(fragment);
        // super runs first, and then the subclass decides whether showing this fragment should
        // start registration.
        boolean registering = isFragmentRegistering(fragment);
        Logger.debug("BaseComApplication", fragment.getClass().getSimpleName() + " is registering " +
                (registering ? "ON" : "OFF"));
        if (registering) {
            Logger.debug("BaseComApplication", "TriggerRegister: run=[" + TriggerRegister.registering + "]");
            // The static TriggerRegister.registering flag keeps a second worker from being queued
            // while one is marked as running.
            if (!TriggerRegister.registering) {
                TriggerRegister.enqueueWorker(this, TriggerRegister.class);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The flags are cleared before anything else, so anything that reads them during
        // super.onActivityPaused or the delayed check already sees the app as not resumed.
        activityResumed = false;
        setVisible(false);

        // Monitoring is stopped only when a NetworkMonitor exists and service object 3 is false;
        // the monitoring type comes from the activity.
        if (netClient != null && !isFeatureEnabled()) {
            NetworkMonitor.getMonitoringType(activity).stop(netClient);
        }

        super.onActivityPaused(activity);

        // Removing before posting keeps at most one check pending, and removeCallbacks only
        // matches because the same backgroundCheck Runnable is reused. With the 1000 ms delay, a
        // pause quickly followed by another activity's resume cancels this check, so switching
        // activities does not look like going to the background.
        mainHandler.removeCallbacks(backgroundCheck);
        mainHandler.postDelayed(backgroundCheck, 1000);
    }

    /**
     * アクティビティがアクティブ状態
     *
     * @param activity アクティブ状態になったアクティビティ
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // Set before super and before the pending push check below, so notifyPushCallEnd sees the
        // app as resumed and delivers at once.
        activityResumed = true;
        setVisible(true);

        super.onActivityResumed(activity);
        activityTracker.ensureCallActivityStarted(activity);

        boolean registering = TriggerRegister.isTriggerRegisterEnabled(activity);
        Logger.debug("BaseComApplication", activity.getClass().getSimpleName() + " is registring " +
                (registering ? "ON" : "OFF"));
        if (registering) {
            Logger.debug("BaseComApplication", "TriggerRegister: run=[" + TriggerRegister.registering + "]");
            if (!TriggerRegister.registering) {
                TriggerRegister.enqueueWorker(this, TriggerRegister.class);
            }
        }

        if (netClient != null && !isFeatureEnabled()) {
            // The activity is passed as the state listener only if it implements
            // NetworkMonitor.StateListener; otherwise monitoring starts with a null listener.
            NetworkMonitor.StateListener stateListener = (activity instanceof NetworkMonitor.StateListener) ?
                    ((NetworkMonitor.StateListener)activity) : null;
            NetworkMonitor.getMonitoringType(activity).start(netClient, stateListener);
        }

        if (pushTiming != null) {
            //保持していたプッシュ着信処理の終了通知を送る
            String simpleName = activity.getClass().getSimpleName();
            // Delivered on an activity named exactly MainActivity, or on one that is neither a
            // CallActivity nor named with the MainActivity prefix. For example, a CallActivity
            // with another name, or an activity named "MainActivityTablet", keeps the notice
            // pending for a later resume.
            if ("MainActivity".equals(simpleName)
                    || !(activity instanceof CallActivity) && !simpleName.startsWith("MainActivity")) {
                notifyPushCallEnd(pushTiming, pushErrorMessage);
            }
        }
        // Re-posting the check here cancels any check queued by a preceding pause, so only the
        // state one second after the last transition counts.
        mainHandler.removeCallbacks(backgroundCheck);
        mainHandler.postDelayed(backgroundCheck, 1000);
    }

    /**
     * アプリケーション起動
     */
    @Override
    public void onCreate() {
        super.onCreate();

        loadPrivacyPolicyVersionMap();

        // Analytics初期化
        FaEventLogger.initializeSdk(this);

        // Initialize event manager.
        initCallManager(null);

        //セッションにPerfTraceHelperを保持する。
        SessionCache.putEntry(17, new PerfTraceHelper());

        TelephonyUtils.init(this);
        
        // The security provider is installed before the cipher suites are read, so the TLS context
        // queried next can come from the provider this step installed.
        installSecurityProvider();
        // Androidの暗号スイート一覧を取得
        loadSupportedCipherSuites();

        // The broadcast and the NetworkMonitor are set up only outside the daemon process; inside
        // it, netClient stays null.
        if (!isDaemonProcess()) {
            Logger.info("BaseComApplication", "sending broadcast. registering=["+false+"]");
            Intent i = new Intent(ServiceActions.UPDATE_REGISTERING_ACTION);
            i.putExtra("registering", false);
            // setPackage limits delivery of the registering=false broadcast to receivers in this
            // application's package.
            i.setPackage(getPackageName());
            ((ServiceResolver) getServiceObject(1)).sendBroadcastCompat(this, i);
            netClient = createNetClient(this);
        }
        // An alarm type that is not numeric reaches setupAlarmType as -1.
        AlarmUtils.setupAlarmType(readConfiguredPort());
        // activityTracker and mainHandler are assigned last, so the lifecycle callbacks that use
        // them depend on onCreate having finished.
        activityTracker = (CallServiceResolver) getServiceObject(2);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * プッシュ着信処理が終了したことを通知する
     * アクティビティが表示状態でない場合は内容を保持し、次回表示時に通知する
     *
     * @param timing 着信タイミング
     * @param errorMessage 着信失敗時に画面に表示するエラーメッセージ
     */
    public void notifyPushCallEnd(String timing, String errorMessage) {
        // Delivers now only while an activity is resumed; otherwise the timing and message are
        // kept, and onActivityResumed calls this method again later.
        if (activityResumed) {
            Logger.verbose("BaseComApplication", "notifyPushCallInterfaceEnd timing: " + timing + " errorMessage: " + errorMessage);
            CallServiceResolver callServiceResolver = (CallServiceResolver) SessionCache.getEntry(2);
            // The receiver class comes from session cache entry 2, and NEW_TASK is set because the
            // intent is started from the application context rather than from an activity.
            startActivity(new Intent(this, callServiceResolver.getCallReceiverClass())
                    .putExtra("push_call_timing", timing)
                    .putExtra("push_call_if_end", true)
                    .putExtra("push_call_error_message", errorMessage)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            // Clearing the local copies makes the assignments below reset the stored notice after
            // delivery; on the other path the same assignments save the notice instead.
            timing = null;
            errorMessage = null;
        } else {
            Logger.debug("BaseComApplication", "storePushCallInterfaceEndNotify timing: " + timing + " errorMessage: " + errorMessage);
        }
        pushTiming = timing;
        pushErrorMessage = errorMessage;
    }
    
    
    public void onEventHook() {
        // 必要に応じて継承してください
    }

	
    /**
     * FaEventLogger 初期化関数
     *
     * @param callManager 使用するインスタンス。null の場合は新規に生成する
     */
    protected void initCallManager(FaEventLogger callManager) {
        // A null argument creates a new FaEventLogger bound to this application; otherwise the
        // given instance replaces the current one.
        if (callManager == null) {
            this.callManager = new FaEventLogger(this);
        } else {
            this.callManager = callManager;
        }
    }

    /**
     * 何もしない FrameworkApi の実装。設定値の取得のみ DebugFlags に委ねる。
     */
    protected static class StubProviderCallbacks implements FrameworkApi {

        private Context context = null;

        public StubProviderCallbacks(Context ctx) {
            this.context = ctx;
        }

        @Override
        public PasswordCredentials register(String impi, String impu, String password, boolean forceReAuth) {
            return null;
        }

        @Override
        public AkaCredentials computeKey(byte[] nonce, byte[] version) {
            return null;
        }

        @Override
        public boolean isEnabled(String service) {
            return false;
        }

        @Override
        public boolean isReachable(String service) {
            return false;
        }

        @Override
        public boolean isBlocked(String service) {
            return false;
        }

        @Override
        public boolean hasFlag(String flag, int emptyFlags) {
            return false;
        }

        @Override
        public Object getValue(String key, int outType) {
            return DebugFlags.getValue(context, key, outType);
        }


        @Override
        public String getHomeDomain(String impu) {
            return impu;
        }

        @Override
        public void onEvent(CallStateEvent event) {
            // NOP
        }

        @Override
        public void onFailure(FailureNotice failure) {
            // NOP
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delayMillis, TimeUnit timeUnit) {
            // Runs nothing and returns null rather than a future, so callers get no handle to
            // cancel.
            return null;
        }

        @Override
        public void onModeNotice(ModeNotice modeNotice) {
            // NOP
        }
    }
}
