/*
 * Binds the generic service resolver to IpphoneService and supplies its notices, keep-alive timing
 * and running-state checks. Each intent factory takes the intent the superclass builds and only
 * retargets it at IpphoneService, so whatever action or extras the superclass sets are kept.
 * onRegistrationChanged sorts the current network into a profile with resolveNetworkProfile, reads
 * that profile's ping and pong pair, and writes it both to the stored settings and to the live
 * FrameworkCore. Request, initial and error notices are built from string resources, and those
 * that carry an intent open ConfirmPermissionActivity through getDefaultIntent, while isAllowed
 * decides which notice getRequest shows.
 */
package app.screen;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.garrebex.voip.android.com050plus.service.IpphoneService;
import com.garrebex.voip.android.com050plus.service.IpphoneServiceConstants;
import com.garrebex.voip.android.sdk050voip.client.ConfirmPermissionActivity;
import com.garrebex.voip.android.sdk050voip.service.FCMPushCallService;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.util.RegisterConnectionReceiver;
import com.altaria.android.ims.core.service.ImsService;
import com.altaria.android.ims.settings.ImsSettingsItem;

import app.agc.SettingsUtil;
import app.analytics.VoipUtils;
import app.carrier.ActivityHost;
import app.connectivity.WhiteLabelUtils;
import app.ims.Notice;
import app.ims.ServiceResolver;
import app.ims.SettingsHandler;
import app.ims.SimpleBridge;
import app.network.CellularNetworkState;
import app.network.NetworkInfoBase;
import app.settings.OssUtil;
import app.voip.settings.VoipConfig;
import app.voip.settings.DefaultKeys;
import bus.ConfigManager;
import bus.CallStateEvent;
import bus.ErrorInfo;
import bus.FrameworkCore;
import bus.KeyedException;
import bus.Setting;
import events.BootEvent;
import resources.ResourceIds;
import sip.SipResponse;
import util.Logger;

import java.text.MessageFormat;
import java.util.List;

public class ImsServiceResolver extends ServiceResolver {

    /**
     * Context given at construction; resource lookups, SettingsHandler instances and
     * getDefaultIntent all use it, while the intent factories and isAvailable use the context
     * passed to them.
     */
    private final Context context2;

    public ImsServiceResolver(Context baseContext) {
        // The same context goes to the superclass and is kept here for this class's own lookups.
        super(baseContext);
        context2 = baseContext;
    }


    /**
     * Profile ids returned by resolveNetworkProfile and switched on in onRegistrationChanged; each
     * id selects its own pair of ping and pong setting keys, and any other value falls to the
     * default pair.
     */
    static private final int NW_PROFILE_DEFAULT = 1;
    static private final int NW_PROFILE_WIFI = 2;
    static private final int NW_PROFILE_SP = 3;
    static private final int NW_PROFILE_MVNO = 4;
    static private final int NW_PROFILE_SOFTBANK = 5;
    static private final int NW_PROFILE_AU = 6;
    static private final int NW_PROFILE_EMOBILE = 7;
    static private final int NW_PROFILE_WIMAX = 8;

    /**
     * A null state gives NW_PROFILE_DEFAULT, and Wi-Fi is tested before cellular. A cellular
     * network is matched against APN strings read from resources, and one that matches none of
     * them also ends at NW_PROFILE_DEFAULT. Any other network type gives NW_PROFILE_DEFAULT unless
     * it is WiMAX.
     */
    private int resolveNetworkProfile(final NetworkInfoBase nstat) {

        if (nstat == null) {
            Logger.info("ImsServiceResolver", "resolveNetworkProfile: nstat is null");
            return NW_PROFILE_DEFAULT;

        } else if (nstat.isWifi()) {
            Logger.info("ImsServiceResolver", "resolveNetworkProfile: found WiFi[" + NW_PROFILE_WIFI + "]");
            return NW_PROFILE_WIFI;

        } else if (nstat.isCellular()) {
            // A new handler is built on each call, so the APN strings are read from resources
            // every time.
            SettingsHandler config = new SettingsHandler(context2);
            // The cast assumes every state whose isCellular() is true is a CellularNetworkState.
            CellularNetworkState cstat = (CellularNetworkState) nstat;

            // order is important
            
            if (cstat.matchesApn(config.getStringResource(ImsTypeHolder.StringIds.apnSpMode()))) {
                Logger.info("ImsServiceResolver", "resolveNetworkProfile: found sp-mode[" + NW_PROFILE_SP + "] (apn=[" + cstat.getApn() + "])");
                return NW_PROFILE_SP;
            }
            if (cstat.matchesApn(config.getStringResource(ImsTypeHolder.StringIds.apnMoperaU()))) {
                Logger.info("ImsServiceResolver", "resolveNetworkProfile: found mopera-U[" + NW_PROFILE_MVNO + "] (apn=[" + cstat.getApn() + "])");
                return NW_PROFILE_MVNO;
            }
            if (cstat.matchesApn(config.getStringResource(ImsTypeHolder.StringIds.apnMvnoCom()))) {
                Logger.info("ImsServiceResolver", "resolveNetworkProfile: found MVNO/COM[" + NW_PROFILE_MVNO + "] (apn=[" + cstat.getApn() + "])");
                return NW_PROFILE_MVNO;
            }
            if (cstat.matchesApn(config.getStringResource(ImsTypeHolder.StringIds.apnSoftBank()))) {
                Logger.info("ImsServiceResolver", "resolveNetworkProfile: found SoftBank[" + NW_PROFILE_SOFTBANK + "] (apn=[" + cstat.getApn() + "])");
                return NW_PROFILE_SOFTBANK;
            }
            // This test uses isAu() instead of an APN resource, and it comes after the first four
            // APN checks, so any of those matches takes priority over it.
            if (cstat.isAu()) {
                Logger.info("ImsServiceResolver", "resolveNetworkProfile: found au[" + NW_PROFILE_AU + "] (apn=[" + cstat.getApn() + "])");
                return NW_PROFILE_AU;
            }
            if (cstat.matchesApn(config.getStringResource(ImsTypeHolder.StringIds.apnEmobile()))) {
                Logger.info("ImsServiceResolver", "resolveNetworkProfile: found E-MOBILE[" + NW_PROFILE_EMOBILE + "] (apn=[" + cstat.getApn() + "])");
                return NW_PROFILE_EMOBILE;
            }
        } else if (nstat.getType() == ConnectivityManager.TYPE_WIMAX) {
            Logger.info("ImsServiceResolver", "resolveNetworkProfile: found WiMAX[" + NW_PROFILE_WIMAX + "]");
            return NW_PROFILE_WIMAX;
        }
        Logger.info("ImsServiceResolver", "resolveNetworkProfile: use default profile[" + NW_PROFILE_DEFAULT + "]");
        return NW_PROFILE_DEFAULT;
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#createShutdownIntent(android.content.Context)
     */
    @Override
    public Intent createShutdownIntent(Context context) {
        // setClass makes the superclass-built intent explicit, so it is delivered to
        // IpphoneService.
        Intent intent = super.createShutdownIntent(context);
        intent.setClass(context, IpphoneService.class);
        return intent;
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#createStartIntent(android.content.Context)
     */
    @Override
    public Intent createStartIntent(Context context) {
        Intent intent = super.createStartIntent(context);
        intent.setClass(context, IpphoneService.class);
        // Of the intents this class starts from the superclass, only this one adds a cause extra
        // itself.
        intent.putExtra("cause", "user");
        return intent;
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#createBootStartIntent(android.content.Context)
     */
    @Override
    public Intent createBootStartIntent(Context context) {
        Intent intent = super.createBootStartIntent(context);
        intent.setClass(context, IpphoneService.class);
        return intent;
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#createStartIntentAuto(android.content.Context)
     */
    @Override
    public Intent createStartIntentAuto(Context context) {
        Intent intent = super.createStartIntentAuto(context);
        intent.setClass(context, IpphoneService.class);
        return intent;
    }
    
    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#createStopIntent(android.content.Context)
     */
    @Override
    public Intent createStopIntent(Context context) {
        Intent intent = super.createStopIntent(context);
        intent.setClass(context, IpphoneService.class);
        return intent;
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#createUserInterfaceIntent(android.content.Context)
     */
    @Override
    public Intent createUserInterfaceIntent(Context context) {
        Intent intent = super.createUserInterfaceIntent(context);
        intent.setClass(context, IpphoneService.class);
        return intent;
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#startForegroundServiceCompat(android.content.Context, android.content.Intent)
     */
    @Override
    public void startForegroundServiceCompat(final Context context,
                                                final Intent intent) {
        // On API 34 and above the choice depends on the foreground permission: granted uses
        // startForegroundService, otherwise a plain startService. Below 34 the superclass decides.
        // Example: SDK_INT 34 with the permission missing gives startService.
        boolean isForegroundPermissionGranted = isForegroundPermissionGranted(context);
        int apiLevel = Build.VERSION.SDK_INT;
        Logger.debug("ImsServiceResolver", "startForegroundServiceCompat isForegroundPermissionGranted: " +
                isForegroundPermissionGranted + " APILevel=[" + apiLevel + "]");
        if ( apiLevel >= 34 ) {
            if(isForegroundPermissionGranted){
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } else {
            super.startForegroundServiceCompat(context,intent);
        }
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#onRegistrationChanged(app.network.NetworkInfoBase, bus.FrameworkCore)
     */
    @Override
    public void onRegistrationChanged(NetworkInfoBase nstat, FrameworkCore core) {
        // Derives keep-alive timing for the current network and pushes it to the framework. With
        // the beagle switch 1179650 off, every network uses the default pair. Example: on Wi-Fi
        // with the switch on, prof is 2, so beagle keys 1114118 and 1114119 are read and written
        // as framework keys 65558 and 65559.
        SettingsHandler config = new SettingsHandler(context2);

        int prof;
        if (config.isEnabledSetting("beagle", 1179650)) {
            prof = resolveNetworkProfile(nstat);
            Logger.info("ImsServiceResolver", "updateNetworkProfile: prof=[" + prof + "]");

        } else {
            prof = NW_PROFILE_DEFAULT;
            Logger.info("ImsServiceResolver", "updateNetworkProfile: prof=[" + prof + "] (disabled)");
        }

        int pingSec;
        int pongSec;
        // NW_PROFILE_DEFAULT shares the default branch, so the null-state case and the unmatched
        // cellular case both read 1114116 and 1114117.
        switch (prof) {
            case NW_PROFILE_SP:
                pingSec = config.getIntSettingValue("beagle", 1114120);
                pongSec = config.getIntSettingValue("beagle", 1114121);
                break;
            case NW_PROFILE_MVNO:
                pingSec = config.getIntSettingValue("beagle", 1114122);
                pongSec = config.getIntSettingValue("beagle", 1114123);
                break;
            case NW_PROFILE_SOFTBANK:
                pingSec = config.getIntSettingValue("beagle", 1114124);
                pongSec = config.getIntSettingValue("beagle", 1114125);
                break;
            case NW_PROFILE_AU:
                pingSec = config.getIntSettingValue("beagle", 1114126);
                pongSec = config.getIntSettingValue("beagle", 1114127);
                break;
            case NW_PROFILE_EMOBILE:
                pingSec = config.getIntSettingValue("beagle", 1114128);
                pongSec = config.getIntSettingValue("beagle", 1114129);
                break;
            case NW_PROFILE_WIFI:
                pingSec = config.getIntSettingValue("beagle", 1114118);
                pongSec = config.getIntSettingValue("beagle", 1114119);
                break;
            case NW_PROFILE_WIMAX:
                pingSec = config.getIntSettingValue("beagle", 1114130);
                pongSec = config.getIntSettingValue("beagle", 1114131);
                break;
            case NW_PROFILE_DEFAULT:
            default:
                pingSec = config.getIntSettingValue("beagle", 1114116);
                pongSec = config.getIntSettingValue("beagle", 1114117);
                break;
        }
        // Stored settings are written first, then the running core; if the core rejects a key, the
        // stored values are already updated and only a warning is logged.
        config.setIntSetting("framework", 65558, pingSec);
        config.setIntSetting("framework", 65559, pongSec);

        try {
            // If the first setInt throws, the pong value is not sent to the core either.
            core.setInt("framework", 65558, pingSec);
            core.setInt("framework", 65559, pongSec);
        } catch (KeyedException e) {
            Logger.warn("ImsServiceResolver", "illegal config", e);
        }
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#createRequest()
     */
    @Override
    public Notice createRequest() {
        // Returns no notice once VoIP is enabled; otherwise a request notice with the alert icon
        // whose intent opens ConfirmPermissionActivity.
        if (VoipUtils.isVoipEnabled(context2)) {
            return null;

        } else {

            Notice notice = new Notice(
                    ImsTypeHolder.CallDrawables.alertIcon(),
                    context2.getText(ImsTypeHolder.StringIds.requestTicker()),
                    context2.getText(ImsTypeHolder.StringIds.requestText()),
                    getDefaultIntent());
            return notice;
        }
    }

    /**
     * isAvailable compares running services against this class's canonical name.
     */
    public Class<? extends ImsService> getServiceClass() {
        return IpphoneService.class;
    }

    /**
     * Unlike the other factories, this one builds a fresh intent whose action is the service
     * descriptor instead of starting from a superclass intent.
     */
    public Intent createServiceIntent(Context context) {
        Intent intent = new Intent(IpphoneServiceConstants.SERVICE_DESCRIPTOR);
        intent.setClass(context, IpphoneService.class);
        return intent;
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#createLauncher()
     */
    @Override
    public ConfigManager createLauncher() {
        return new SimpleBridge(context2);
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#getServiceFeatures()
     */
    @Override
    public Setting[] getServiceFeatures() {
        // Callers get null here, not an empty array.
        return null;
    }

    @Override
    public int getMinApiLevel() {
        return -1;
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#createRequestHandler(android.content.Context, bus.CallStateEvent)
     */
    @Override
    public Notice createRequestHandler(Context context, CallStateEvent event) {
        return null;
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#createConfig()
     */
    @Override
    public Notice createConfig() {
        // Same content as the not-allowed branch of getRequest: service icon, initial ticker and
        // text, and no intent to open.
        Notice conf = new Notice(
                ImsTypeHolder.CallDrawables.serviceIcon(),
                context2.getString(ImsTypeHolder.StringIds.initialTicker()),
                context2.getString(ImsTypeHolder.StringIds.initialText()),
                null);
        return conf;
    }

    @Override
    public int getServiceType() {
        return -1;
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#getServiceKey(bus.ErrorInfo)
     */
    @Override
    public String getServiceKey(final ErrorInfo einfo) {
        // Maps an error code to its ticker string with "SIP-IF/Core: " in front; a code without a
        // case, including any positive code, gives null. Example: code -4 returns the prefix
        // followed by errorTicker4. einfo must not be null, since getCode is called on it at once.
        String fmt = null;
        final int code = einfo.getCode();
        switch (code) {
            case -2:
                fmt = context2.getString(ImsTypeHolder.StringIds.errorTicker2());
                break;
            case -4:
                fmt = context2.getString(ImsTypeHolder.StringIds.errorTicker4());
                break;
            case -5:
                fmt = context2.getString(ImsTypeHolder.StringIds.errorTicker5());
                break;
            case -6:
                fmt = context2.getString(ImsTypeHolder.StringIds.errorTicker6());
                break;
            case -7:
                fmt = context2.getString(ImsTypeHolder.StringIds.errorTicker7());
                break;
            case -99:
                fmt = context2.getString(ImsTypeHolder.StringIds.errorTicker99());
                break;
            case -9:
                fmt = context2.getString(ImsTypeHolder.StringIds.errorTicker9());
                break;
            case -8:
                fmt = context2.getString(ImsTypeHolder.StringIds.errorTicker8());
                break;
            default:
                fmt = null;
                break;
        }
        if (fmt != null) {
            fmt = "SIP-IF/Core: " + fmt;
        }
        return fmt;
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#getServiceHandler(bus.ErrorInfo)
     */
    @Override
    public Notice getServiceHandler(final ErrorInfo einfo) {
        // A null ErrorInfo gives no notice. Codes -2, -4, -7, -99 and -8 get fixed ticker and text
        // pairs; every other code, including -5, -6 and -9, which getServiceKey does map, takes
        // the default branch built from the SIP response.
        if (einfo == null) {
            return null;
        }

        String tick;
        String text;
        final int code = einfo.getCode();

        int respCode;
        // respCode stays -1 when no SIP response is attached, which sends the default branch to
        // the error-name texts.
        final SipResponse resp = einfo.getCause();
        if (resp != null) {
            respCode = resp.getStatusCode();
        } else {
            respCode = -1;
        }

        switch (code) {
            case -2:
                tick = context2.getString(ImsTypeHolder.StringIds.errorTicker2());
                text = context2.getString(ImsTypeHolder.StringIds.errorText2());
                break;
            case -4:
                tick = context2.getString(ImsTypeHolder.StringIds.errorTicker4());
                text = context2.getString(ImsTypeHolder.StringIds.errorText4());
                break;
            case -7:
                tick = context2.getString(ImsTypeHolder.StringIds.errorTicker7());
                text = context2.getString(ImsTypeHolder.StringIds.errorText7());
                break;
            case -99:
                tick = context2.getString(ImsTypeHolder.StringIds.errorTicker99());
                text = context2.getString(ImsTypeHolder.StringIds.errorText99());
                break;
            case -8:
                tick = context2.getString(ImsTypeHolder.StringIds.errorTicker8());
                text = context2.getString(ImsTypeHolder.StringIds.errorText8());
                break;
            default:
                // Example for a code outside the listed cases: a 401 response fills the 401
                // strings with 401; a 486 response fills the generic response strings with 486;
                // with no response both strings get ErrorInfo.errorName of the code.
                if (respCode == 401) {
                    tick = MessageFormat.format(
                            context2.getString(ImsTypeHolder.StringIds.errorTicker401()),
                            respCode);
                    text = MessageFormat.format(
                            context2.getString(ImsTypeHolder.StringIds.errorText401()),
                            respCode);

                } else if (respCode > 0) {
                    tick = MessageFormat.format(
                            context2.getString(ImsTypeHolder.StringIds.errorTickerResponse()),
                            respCode);
                    text = MessageFormat.format(
                            context2.getString(ImsTypeHolder.StringIds.errorTextResponse()),
                            respCode);

                } else {
                    tick = MessageFormat.format(
                            context2.getString(ImsTypeHolder.StringIds.errorTickerOther()),
                            "" + ErrorInfo.errorName(einfo.getCode()));
                    text = MessageFormat.format(
                            context2.getString(ImsTypeHolder.StringIds.errorTextOther()),
                            "" + ErrorInfo.errorName(einfo.getCode()));
                }
                break;
        }

        // Every error notice opens ConfirmPermissionActivity, whichever branch built the text.
        Intent intent = getDefaultIntent();


        Notice ntc = new Notice(
                ImsTypeHolder.CallDrawables.alertIcon(),
                tick,
                text,
                intent);
        return ntc;
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#getPermissions()
     */
    @Override
    public String[] getPermissions() {
        return ActivityHost.PERMISSIONS;
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#getRequest()
     */
    @Override
    public Notice getRequest() {
        // Allowed users get the default app notice that opens ConfirmPermissionActivity; others
        // get the initial service notice with no intent.
        if (isAllowed()) {
            Logger.info("ImsServiceResolver", "getInitialNotification: show default notification");
            return new Notice(
                    ResourceIds.DrawableIds.defaultIcon(),
                    context2.getText(ResourceIds.StringIds.defaultTicker()),
                    context2.getText(ResourceIds.StringIds.defaultText()),
                    getDefaultIntent());
        } else {
            String tick = context2.getString(ImsTypeHolder.StringIds.initialTicker());
            String text = context2.getString(ImsTypeHolder.StringIds.initialText());
            Logger.info("ImsServiceResolver", "getInitialNotification: show notification." + " tick=[" + tick + "], text=[" + text + "]");
            return new Notice(ImsTypeHolder.CallDrawables.serviceIcon(), tick, text, null);
        }
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#getDefaultIntent()
     */
    @Override
    public Intent getDefaultIntent() {
        // The application context is used, and FLAG_ACTIVITY_NEW_TASK lets the activity start from
        // a non-activity context such as a service; RESET_TASK_IF_NEEDED lets an existing task be
        // reset as a launcher start would.
        Intent intent = new Intent(Intent.ACTION_MAIN, null, context2.getApplicationContext(), ConfirmPermissionActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        );
        return intent;
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#getRetryCount()
     */
    @Override
    public int getRetryCount() {
        return -1;
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#getMaxRetries()
     */
    @Override
    public int getMaxRetries() {
        return -1;
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#getReceiverClass()
     */
    @Override
    public Class<? extends BroadcastReceiver> getReceiverClass() {
        return RegisterConnectionReceiver.class;
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#isSupported()
     */
    @Override
    public boolean isSupported() {
        return false;
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#handleSettingChange(int, com.altaria.android.ims.settings.ImsSettingsItem, bus.FrameworkCore)
     */
    @Override
    public boolean handleSettingChange(int dispatchId, ImsSettingsItem item, FrameworkCore core) {

        // Returns true only when a default-enabler change to the phone number or SIP domain
        // differs from what the core already holds. TextUtils.equals treats two nulls as equal, so
        // clearing an already empty value needs no restart. Other default-enabler keys are logged
        // as unsupported, and other enablers return false without logging.
        String enablerId = item.getEnablerId();
        String keyName = item.getKeyName();

        if (DefaultKeys.DEFAULT_KEY.equals(enablerId)) {

            if (VoipConfig.S_TELNO != dispatchId && VoipConfig.S_SIP_DOMAIN != dispatchId) {
                Logger.warn("ImsServiceResolver", "isRestartRequired: unsupported restart item. enablerId=[" + enablerId + "], keyName=[" + keyName + "]");
            } else {
                // If similar change request has already applied, ignore the request.
                String ao = core.getString(DefaultKeys.DEFAULT_KEY, dispatchId);
                String an = item.getStringValue();
                if (!TextUtils.equals(ao, an)) {
                    Logger.info("ImsServiceResolver", "isRestartRequired: enablerId=[" + enablerId + "], keyName=[" + keyName + "] is updated. [" + ao + "]->[" + an + "]");
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isAllowed() {

        // Three ways to allow, checked in order: OSS disabled for this build, OSS use turned off
        // in the default settings, or a CONTRACTED status; any other contract status denies.
        if (WhiteLabelUtils.isOssDisabled(context2)) {
            return true;
        }

        if (!SettingsUtil.getDefaultBooleanSetting(context2, VoipConfig.B_USE_OSS)) {
            Logger.info("ImsServiceResolver", "isServiceEnabled: useOss=[false]");
            // Enable Service without OSS registration
            return true;
        }

        IpphoneServiceConstants.ContractStatus status = OssUtil.getContractStatus(context2);
        if (status == IpphoneServiceConstants.ContractStatus.CONTRACTED) {
            Logger.info("ImsServiceResolver", "isServiceEnabled: cstat=[" + status.name() + "]");
            return true;
        }

        return false;
    }

    // check with the service's classname

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#isAvailable(android.content.Context)
     */
    @Override
    public boolean isAvailable(Context context) {
        // Scans running services for one in this app's package whose class name equals
        // getServiceClass's canonical name; Integer.MAX_VALUE asks for every entry the platform
        // returns.
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
        final String pkg = context.getApplicationInfo().packageName;
        for (ActivityManager.RunningServiceInfo info : list) {
            if (pkg.equals(info.service.getPackageName())) {
                Logger.verbose("ImsServiceResolver", "isServiceRunning name: " + info.service.getClassName());
                // The package check runs first, so services of other apps never reach the
                // class-name comparison.
                String fullClassName = getServiceClass().getCanonicalName();
                if (fullClassName.equals(info.service.getClassName())) {
                    return true;
                }
            }
        }

        return false;
    }
    /* (non-Javadoc)
    * @see app.ims.ServiceResolver#onPrepare(android.content.Context)
    */
    @Override
    public void onPrepare(Context context) {
        // Queues the application-update timing with the push call service, passing the enum
        // constant's name as a string.
        FCMPushCallService.enqueueCallTiming(context, BootEvent.APPLICATION_UPDATE.name());
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#createBeagleIntent(android.content.Context)
     */
    @Override
    public Intent createBeagleIntent(Context context) {
        Intent intent = super.createBeagleIntent(context);
        intent.setClass(context, IpphoneService.class);
        return intent;
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#createQuickDownIntent(android.content.Context)
     */
    @Override
    public Intent createQuickDownIntent(Context context) {
        Intent intent = super.createQuickDownIntent(context);
        intent.setClass(context, IpphoneService.class);
        return intent;
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#createQuickStartIntent(android.content.Context)
     */
    @Override
    public Intent createQuickStartIntent(Context context) {
        Intent intent = super.createQuickStartIntent(context);
        intent.setClass(context, IpphoneService.class);
        return intent;
    }

    /* (non-Javadoc)
     * @see app.ims.ServiceResolver#createRestartIntent(android.content.Context)
     */
    @Override
    public Intent createRestartIntent(Context context) {
        // As with the other factories, only the target class is replaced; the superclass decides
        // the action and extras.
        Intent intent = super.createRestartIntent(context);
        intent.setClass(context, IpphoneService.class);
        return intent;
    }
}
