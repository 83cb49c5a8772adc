/*
 * Seeds a persistent settings store with default items built from resource values, then copies
 * stored values into a RecoveryFramework and an AkaAuthenticator, and checks whether changed
 * values need a restart. initSettings runs only while the stored S_DEFVAL_HASH differs from the
 * defaults-hash resource: isInitDone makes that comparison, and setInitDone writes the hash after
 * every item has been saved. reloadSettingsEntry picks the full reload or a shorter one, based on
 * LoggingConfig.isOnTheFlyEnabled. Each reload runs its reads between ImsSettingsUtils.connect and
 * disconnect. isRestartRequired compares the framework's current values with the restart items,
 * key by key. All reload and restart paths read the framework field, so they must not run after
 * clearService.
 */
package com.altaria.android.ims.core.service;

import android.content.Context;
import android.content.pm.PackageInfo;

import aka.AkaAuthenticator;

import app.ims.ServiceActions;
import app.ims.ServiceResolver;
import app.ims.SettingsHandler;
import bus.FrameworkConfig;
import bus.HeaderRequirement;
import bus.KeyedException;
import bus.ModeNotice;
import bus.SpecTable;
import bus.TransportProfile;
import com.altaria.android.ims.settings.ImsSettingsItem;
import com.altaria.android.ims.settings.ImsSettingsUtils;
import com.altaria.android.ims.settings.SettingsContract;
import app.util2.Equality;
import app.util2.LoggingConfig;
import net.dravelix.ConfigurationException;
import ims.core.CoreConfig;
import ims.core.FeatureMode;
import ims.core.MediaType;
import app.locator.SessionCache;
import lombok.SneakyThrows;
import app.network.AccessModes;
import app.network.NetworkMonitor;
import app.ims.recovery.RecoveryFramework;
import resources.DefaultValues;
import sip.uri.SipUri;
import sip.uri.SipUri2;
import util.LogLevel;
import util.Logger;
import util.SdkCompat;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

class ImsSettingsAdapter implements SettingsContract, ServiceActions {
    private static final String TAG = "ImsSettingsAdapter";
    /**
     * Not final because clearService sets it to null. Every reload method and isRestartRequired
     * calls methods on it, so it must be set while they run.
     */
    private RecoveryFramework framework;
    /**
     * reloadIds and reloadBeagleIds write the user id, realm, key and opc here. isRestartRequired
     * later reads the realm, key and opc back to detect changed values.
     */
    private final AkaAuthenticator settingsHolder;
    /**
     * Used as the Android Context for resource and package lookups, as the target of
     * ImsSettingsUtils connect/disconnect and getRestartItems, and to flag a push restart.
     */
    private final ImsService service;
    /**
     * Fallback passed to hexToBytes. Its length of 16 also fixes the accepted hex input at exactly
     * 32 characters. On fallback this same shared array instance is returned, so settingsHolder
     * can end up holding it.
     */
    private static final byte[] EMPTY_BYTES = new byte[16];
    /**
     * Reads default values from resources and reads and writes the stored settings. Every
     * initSettings item and every reload goes through it.
     */
    private final SettingsHandler settingsReader;
    
    ImsSettingsAdapter(
        RecoveryFramework frmwrk,
        AkaAuthenticator settingsHolder,
        ImsService service)
    {
        this.framework = frmwrk;
        this.settingsHolder = settingsHolder;
        this.service = service;
        // Built from the service, so resource defaults and stored settings come from the same
        // Context.
        this.settingsReader = new SettingsHandler(service);
    }

    /**
     * Drops the framework reference only; settingsReader and settingsHolder stay usable. Callers
     * must not run a reload or isRestartRequired afterwards.
     */
    void clearService() {
        this.framework = null;
    }
    
    void initSettings() {
        // When the stored hash matches the resource hash, the defaults have already been written
        // for this set of resources, so the whole seeding pass is skipped.
        if (isInitDone()) {
            Logger.info(TAG, "skip initSettings");
            return;
        }
        Logger.debug(TAG, "initSettings");
        // A single variable is reused for each item. Each item is saved before the variable is
        // reassigned, so nothing is lost by reusing it.
        ImsSettingsItem item = null;
        
        // Items use one of two forms: a builder with explicit setRestart and a typed default, or a
        // constructor taking the same leading arguments plus a boolean and a default. The
        // constructor's type code is 11 for string defaults, 3 for booleans, 1 for ints, 12 for
        // address strings and 31 for S_PUBLIC_UID/HOME_DOMAIN. The builder form also uses type
        // code 2 for the long L_RESTART_TIME.
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
            1245185, "S_APP_ACCESS_MODE", 11)
            .setRestart(false)
            .setDefaultString(settingsReader.getStringResource(DefaultValues.ServiceKey.appAccessMode()))
            .build();
        // reloadLocalAddress reads this value back as a string and converts it with
        // AccessModes.parse.
        settingsReader.saveSetting(item);
        
        // reloadLocalAddress reads this flag with isEnabledSetting and uses it to decide whether
        // the static address below is pushed into the framework.
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
            1179649, "B_APP_STATIC_FLAG", 3)
            .setRestart(false)
            .setDefaultBool(settingsReader.getBooleanResource(DefaultValues.ServiceKey.appStaticFlag()))
            .build();
        settingsReader.saveSetting(item);

        // Read back with getAddressSetting. If the stored text cannot be resolved,
        // reloadLocalAddress turns the UnknownHostException into a KeyedException.
        item = new ImsSettingsItem("beagle", 1, 
            1310721, "A_APP_LOCAL_ADDR", 12, false,
            settingsReader.getStringResource(DefaultValues.ServiceKey.appLocalAddr()));
        settingsReader.saveSetting(item);
        
        // The second argument to getIntResourceOrDefault is the value passed in case the resource
        // gives none; here 5060.
        item = new ImsSettingsItem("framework", 2, 
            65552, "I_SIP_LAST_PORT", 1, true,
            settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.sipLastPort(), 5060));
        settingsReader.saveSetting(item);

        // Key 262147 is reloaded as an InetAddress. isRestartRequired compares it with
        // Equality.sameHost rather than as text.
        item = new ImsSettingsItem("framework", 2, 
            262147, "A_PCSCF_IPV4_ADDR", 12, true,
            settingsReader.getStringResource(DefaultValues.ServiceKey.pcscfIpv4Addr()));
        settingsReader.saveSetting(item);
    
        item = new ImsSettingsItem("framework", 2, 
            65555, "I_PCSCF_PORT", 1, true,
            settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.pcscfPort(), 5060));
        settingsReader.saveSetting(item);
    
        item = new ImsSettingsItem("beagle", 1, 
            1245189, "S_APP_DISPLAY", 11, false,
            settingsReader.getStringResource(DefaultValues.ServiceKey.appDisplay()));
        settingsReader.saveSetting(item);
    
        // U_PUBLIC_UID and U_HOME_DOMAIN below share key 327681 and differ only by enabler id.
        // reloadIds reads them as SipUri2 from "framework.core" and "framework" respectively.
        item = new ImsSettingsItem("framework.core", 2, 
            327681, "U_PUBLIC_UID", 31, true,
            settingsReader.getStringResource(DefaultValues.ServiceKey.publicUid()));
        settingsReader.saveSetting(item);
    
        // Key 196615 is copied into the framework and also passed to settingsHolder.setUserId by
        // both id-reload paths.
        item = new ImsSettingsItem("framework", 2, 
            196615, "S_PRIVATE_UID", 11, true,
            settingsReader.getStringResource(DefaultValues.ServiceKey.privateUid()));
        settingsReader.saveSetting(item);
    
        item = new ImsSettingsItem("framework", 2, 
            327681, "U_HOME_DOMAIN", 31, true,
            settingsReader.getStringResource(DefaultValues.ServiceKey.homeDomain()));
        settingsReader.saveSetting(item);

        // The value stored under this key is what reloadIds and reloadBeagleIds hand to
        // settingsHolder.setRealm, and what isRestartRequired compares against getRealm.
        item = new ImsSettingsItem("beagle", 1, 
            1245186, "S_APP_DIGEST_PASSWD", 11, true,
            settingsReader.getStringResource(DefaultValues.ServiceKey.appDigestPasswd()));
        settingsReader.saveSetting(item);
        
        // Stored as hex text. hexToBytes only accepts it when its length halves to 16, so a
        // 32-character string becomes 16 bytes; any other length yields EMPTY_BYTES.
        item = new ImsSettingsItem("beagle", 1,
            1245187, "S_APP_MILENAGE_K", 11, true,
            settingsReader.getStringResource(DefaultValues.ServiceKey.appMilenageK()));
        settingsReader.saveSetting(item);

        // Handled exactly like the key above: converted by hexToBytes and passed to
        // settingsHolder.setOpc. In reloadBeagleIds this is skipped under NcomFmc specs.
        item = new ImsSettingsItem("beagle", 1, 
                1245188, "S_APP_MILENAGE_OP", 11, true,
            settingsReader.getStringResource(DefaultValues.ServiceKey.appMilenageOp()));
        settingsReader.saveSetting(item);

        // Stored as a string. reloadServiceSetting feeds it with the current spec to
        // TransportProfile.of and spreads the resulting profile over framework keys 65539 to
        // 65548.
        item = new ImsSettingsItem("beagle", 1, 
                1245190, "S_APP_SIP_TIMER", 11, false,
                settingsReader.getStringResource(DefaultValues.ServiceKey.appSipTimer()));
        settingsReader.saveSetting(item);

        // Fallback value 1300 is used if the resource supplies none.
        item = new ImsSettingsItem("framework", 2, 
                65549, "I_TCP_THRESHOLD", 1, false,
                settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.tcpThreshold(), 1300));
        settingsReader.saveSetting(item);

        // Keys 131084, 131085, 131089, 131090 and 131100 are compared as booleans in
        // isRestartRequired. isExcludedKey can skip them for some NcomFmcB specs.
        item = new ImsSettingsItem("framework", 2, 
                131084, "B_ENABLE_SIP_OUTBOUND", 3, true,
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.enableSipOutbound()));
        settingsReader.saveSetting(item);
                
        item = new ImsSettingsItem("framework", 2, 
                131085, "B_FORCE_SIP_OUTBOUND", 3, true,
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.forceSipOutbound()));
        settingsReader.saveSetting(item);
                
        item = new ImsSettingsItem("framework", 2, 
                    131087, "B_QUICK_FLOW_RECOVERY", 3, true,
                    settingsReader.getBooleanResource(DefaultValues.ServiceKey.quickFlowRecovery()));
            settingsReader.saveSetting(item);

        // Ping interval fallback 840000 and pong expiry fallback 10000. Both keys are compared as
        // ints in isRestartRequired.
        item = new ImsSettingsItem("framework", 2, 
                65558, "I_PING_INTERVAL", 1, true,
                settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.pingInterval(), 840000));
        settingsReader.saveSetting(item);
                
        item = new ImsSettingsItem("framework", 2, 
                65559, "I_PONG_EXPIRES", 1, true,
                settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.pongExpires(), 10000));
        settingsReader.saveSetting(item);
        
        item = new ImsSettingsItem("framework", 2, 
                131088, "B_USE_UDP_3G", 3, false,
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.useUdp3g()));
        settingsReader.saveSetting(item);

        item = new ImsSettingsItem("framework", 2, 
                131089, "B_TLS_TRANSPORT_3G", 3, true,
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.tlsTransport3g()));
        settingsReader.saveSetting(item);

        item = new ImsSettingsItem("framework", 2, 
                131090, "B_TLS_TRANSPORT_WIFI", 3, true,
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.tlsTransportWifi()));
        settingsReader.saveSetting(item);
        
        item = new ImsSettingsItem("framework", 2, 
                131091, "B_RANDOM_USRINFO", 3, false,
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.randomUsrinfo()));
        settingsReader.saveSetting(item);

        item = new ImsSettingsItem("framework", 2, 
                131092, "B_GLOBAL_LOCATION", 3, false,
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.globalLocation()));
        settingsReader.saveSetting(item);

        // Stored as a string despite the I_ prefix. reloadCoreSetting converts it with
        // FeatureMode.parseMode before setting it as an int; the same applies to I_PREF_TAG,
        // I_PATH_TAG and I_NGN_TERMINAL_TYPE.
        item = new ImsSettingsItem("framework.core", 2, 
                65538, "I_REGINFO_MODE", 11, false,
                settingsReader.getStringResource(DefaultValues.ServiceKey.reginfoMode()));
        settingsReader.saveSetting(item);
        
        // B_CLEAR_REG here and B_ENABLE_AUTH below share key 131073 under different enablers.
        // reloadCoreSetting and reloadFrameworkSetting each route by their own enabler, so the
        // numbers never collide. The same holds for 131075 to 131078.
        item = new ImsSettingsItem("framework.core", 2,
                131073, "B_CLEAR_REG", 3, false,
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.clearReg()));
        settingsReader.saveSetting(item);

        item = new ImsSettingsItem("framework", 2,
                131073, "B_ENABLE_AUTH", 3, false,
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.enableAuth()));
        settingsReader.saveSetting(item);

        item = new ImsSettingsItem("framework", 2,
                131075, "B_ENABLE_STALE_CHECK", 3, false,
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.enableStaleCheck()));
        settingsReader.saveSetting(item);

        item = new ImsSettingsItem("framework", 2,
                131077, "B_AUTH_REG_ONLY", 3, false,
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.authRegOnly()));
        settingsReader.saveSetting(item);

        item = new ImsSettingsItem("framework", 2,
                131078, "B_PAUTH_INV_ONLY", 3, false,
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.pauthInvOnly()));
        settingsReader.saveSetting(item);

        item = new ImsSettingsItem("framework", 2,
                131079, "B_SHARED_CREDENTIAL", 3, false,
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.sharedCredential()));
        settingsReader.saveSetting(item);

        item = new ImsSettingsItem("framework", 2,
                131080, "B_ACCEPT_ANY_REALM", 3, false,
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.acceptAnyRealm()));
        settingsReader.saveSetting(item);

        // Fallback 3600. reloadCoreSetting copies it unchanged as an int.
        item = new ImsSettingsItem("framework.core", 2, 
                65539, "I_REG_EXPIRES", 1, false,
                settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.regExpires(), 3600));
        settingsReader.saveSetting(item);

        // Like I_PATH_TAG below, this is kept as a string and turned into an int with
        // HeaderRequirement.parse on reload.
        item = new ImsSettingsItem("framework.core", 2, 
                65541, "I_PREF_TAG", 11, false,
                settingsReader.getStringResource(DefaultValues.ServiceKey.prefTag()));
        settingsReader.saveSetting(item);

        item = new ImsSettingsItem("framework.core", 2, 
                 65542, "I_PATH_TAG", 11, false,
                 settingsReader.getStringResource(DefaultValues.ServiceKey.pathTag()));
        settingsReader.saveSetting(item);
        
        // reloadCoreSetting logs this value at debug level when applying it. The full reload is
        // the only path that applies it.
        item = new ImsSettingsItem("framework.core", 2, 
                65545, "I_DAEMON_RECOVERY", 1, false,
                settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.daemonRecovery(), 1800));
        settingsReader.saveSetting(item);

        item = new ImsSettingsItem("framework.core", 2, 
                131074, "B_USE_ALLOW", 3, false,
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.useAllow()));
        settingsReader.saveSetting(item);
        
        item = new ImsSettingsItem("framework.core", 2, 
                131075, "B_USE_EXPIRES", 3, false,
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.useExpires()));
        settingsReader.saveSetting(item);
        
        item = new ImsSettingsItem("framework", 2, 
                131086, "B_NO_OUTBOUND_TAGS", 3, false,
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.noOutboundTags()));
        settingsReader.saveSetting(item);

        item = new ImsSettingsItem("framework", 2, 
                131076, "B_NO_BLANK_AUTH", 3, false,
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.noBlankAuth()));
        settingsReader.saveSetting(item);

        // B_AUTO_BOOT, B_WIFI_LOCK and B_NGN_MODE are framework.core booleans reloaded only by the
        // full path.
        item = new ImsSettingsItem("framework.core", 2, 
                131076, "B_AUTO_BOOT", 3, false,
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.autoBoot()));
        settingsReader.saveSetting(item);

        item = new ImsSettingsItem("framework.core", 2, 
                131078, "B_WIFI_LOCK", 3, false,
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.wifiLock()));
        settingsReader.saveSetting(item);
        
        item = new ImsSettingsItem("framework.core", 2,
                        65546, "I_DEFAULT_RETRY", 1, false,                
                settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.defaultRetry(), 300));
        settingsReader.saveSetting(item);        
        
        // May contain the placeholder "$versionName$". The placeholder is stored as-is and
        // replaced only when the value is reloaded or compared, by replaceVersionName.
        item = new ImsSettingsItem("framework", 2, 
                196612, "S_TERMINAL_PRODUCT", 11, true,                
                settingsReader.getStringResource(DefaultValues.ServiceKey.terminalProduct()));
        settingsReader.saveSetting(item);
        
        // Stored as a string and converted with SpecTable.parseSpec. The resulting int steers
        // TransportProfile.of, reloadBeagleIds and isExcludedKey.
        item = new ImsSettingsItem("framework", 2, 
                65537, "I_SPEC_MODE", 11, true,                
                settingsReader.getStringResource(DefaultValues.ServiceKey.specMode()));
        settingsReader.saveSetting(item);
        
        item = new ImsSettingsItem("framework", 2, 
                196619, "S_PING_MODE", 11, false,                
                settingsReader.getStringResource(DefaultValues.ServiceKey.pingMode()));
        settingsReader.saveSetting(item);
        
        // Key 65554 here belongs to "framework". The framework.core item I_DAEMON_WAIT uses the
        // same number under its own enabler.
        item = new ImsSettingsItem("framework", 2, 
                65554, "I_SIP_MAX_PORT", 1, true,                
                settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.sipMaxPort(), 5060));
        settingsReader.saveSetting(item);

        item = new ImsSettingsItem("framework", 2, 
                65553, "I_SIP_MIN_PORT", 1, true,                
                settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.sipMinPort(), 5060));
        settingsReader.saveSetting(item);
        
        // Flow-recovery base and max use fallbacks 30 and 1800. Both are restart-compared ints.
        item = new ImsSettingsItem("framework", 2, 
                65560, "I_FLOW_RECOVER_BASE", 1, true,                
                settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.flowRecoverBase(), 30));
        settingsReader.saveSetting(item);
        
        item = new ImsSettingsItem("framework", 2, 
                65561, "I_FLOW_RECOVER_MAX", 1, true,                
                settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.flowRecoverMax(), 1800));
        settingsReader.saveSetting(item);

        // B_TLS_CONFIRM_SERVER_CERT and its _CN variant are reloaded only by the full path. They
        // are not in the restart switch.
        item = new ImsSettingsItem("framework", 2, 
                131093, "B_TLS_CONFIRM_SERVER_CERT", 3, false,                
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.tlsConfirmServerCert()));
        settingsReader.saveSetting(item);

        item = new ImsSettingsItem("framework", 2, 
                131094, "B_TLS_CONFIRM_SERVER_CERT_CN", 3, false,                
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.tlsConfirmServerCertCn()));
        settingsReader.saveSetting(item);

        // When true after reload, reloadCoreSetting generates a fresh UUID for key 196618.
        item = new ImsSettingsItem("framework.core", 2, 
                131077, "B_NGN_MODE", 3, false,                
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.ngnMode()));
        settingsReader.saveSetting(item);

        // isExcludedKey reads this address from the framework. A value starting with "vpn", in any
        // case, excludes several transport keys from restart checks under later NcomFmcB specs.
        item = new ImsSettingsItem("framework.core", 2, 
                196617, "S_NGN_HTTP_ADDR", 11, true,                
                settingsReader.getStringResource(DefaultValues.ServiceKey.ngnHttpAddr()));
        settingsReader.saveSetting(item);

        item = new ImsSettingsItem("framework.core", 2, 
                65547, "I_NGN_HTTP_PORT", 1, true,                
                settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.ngnHttpPort(), 80));
        settingsReader.saveSetting(item);
        
        // Converted with MediaType.parseMediaType on reload and in isRestartRequired, so both
        // sides compare the parsed int.
        item = new ImsSettingsItem("framework.core", 2, 
                65548, "I_NGN_TERMINAL_TYPE", 11, true,                
                settingsReader.getStringResource(DefaultValues.ServiceKey.ngnTerminalType()));
        settingsReader.saveSetting(item);
        
        item = new ImsSettingsItem("framework.core", 2, 
                196625, "S_NGN_HGW_TELNUM", 11, true,                
                settingsReader.getStringResource(DefaultValues.ServiceKey.ngnHgwTelnum()));
        settingsReader.saveSetting(item);
        
        // Stored as a string and applied with LogLevel.parseLogLevel. Both reload paths apply it
        // first, so later log calls use the new level.
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
                1114113, "I_LOG_LEVEL", 11)
                .setRestart(false)
                .setDefaultString(settingsReader.getStringResource(DefaultValues.ServiceKey.logLevel()))
                .build();        
        settingsReader.saveSetting(item);

        // The default 0L does not come from resources, and this class never reads the key back.
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
            1507329, "L_RESTART_TIME", 2)
                .setRestart(false)
                .setDefaultLong(0L)
                .build();        
        settingsReader.saveSetting(item);

        item = new ImsSettingsItem("framework", 2, 
                131095, "B_DELAY_RETRANS_200INVITE", 3, false,                
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.delayRetrans200Invite()));
        settingsReader.saveSetting(item);

        // The cipher suite is saved and then immediately passed to updateSipTlsCipherSuite, which
        // may overwrite a stored non-empty value.
        item = new ImsSettingsItem("framework", 2, 
                196620, "S_TLS_CIPHER_SUITE", 11, false,                
                settingsReader.getStringResource(DefaultValues.ServiceKey.tlsCipherSuite()));
        settingsReader.saveSetting(item); 
        updateSipTlsCipherSuite(item);
        
        item = new ImsSettingsItem("framework", 2, 
            131096, "B_BATTERY_SAVE_MODE", 3, false,                
            settingsReader.getBooleanResource(DefaultValues.ServiceKey.batterySaveMode()));
    settingsReader.saveSetting(item);

        // B_ENABLE_NWPROF and the I_NWPROF_* and I_REG_RECOVERY_GUARD_TIMER items below are seeded
        // here but never reloaded by this class. Their int fallbacks are -1.
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
            1179650, "B_ENABLE_NWPROF", 3)
                .setRestart(false)
                .setDefaultBool(settingsReader.getBooleanResource(DefaultValues.ServiceKey.enableNwprof()))
                .build();        
        settingsReader.saveSetting(item);

        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
            1114116, "I_NWPROF_1_PING_INTERVAL", 1)
            .setRestart(false).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.nwprof1PingInterval(), -1))
            .build();
        settingsReader.saveSetting(item);
        
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
                1114117, "I_NWPROF_1_PONG_EXPIRES", 1)
                .setRestart(false).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.nwprof1PongExpires(), -1))
                .build();
        settingsReader.saveSetting(item);
            
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
                1114118, "I_NWPROF_2_PING_INTERVAL", 1)
                .setRestart(false).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.nwprof2PingInterval(), -1))
                .build();
        settingsReader.saveSetting(item);
                
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
                1114119, "I_NWPROF_2_PONG_EXPIRES", 1)
                .setRestart(false).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.nwprof2PongExpires(), -1))
                .build();
        settingsReader.saveSetting(item);
            
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
                1114120, "I_NWPROF_3_PING_INTERVAL", 1)
                .setRestart(false).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.nwprof3PingInterval(), -1))
                .build();
        settingsReader.saveSetting(item);
            
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
                1114121, "I_NWPROF_3_PONG_EXPIRES", 1)
                .setRestart(false).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.nwprof3PongExpires(), -1))
                .build();
        settingsReader.saveSetting(item);
            
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
                1114122, "I_NWPROF_4_PING_INTERVAL", 1)
                .setRestart(false).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.nwprof4PingInterval(), -1))
                .build();
        settingsReader.saveSetting(item);
            
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
                1114123, "I_NWPROF_4_PONG_EXPIRES", 1)
                .setRestart(false).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.nwprof4PongExpires(), -1))
                .build();
        settingsReader.saveSetting(item);
            
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
                1114124, "I_NWPROF_5_PING_INTERVAL", 1)
                .setRestart(false).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.nwprof5PingInterval(), -1))
                .build();
        settingsReader.saveSetting(item);
            
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
                1114125, "I_NWPROF_5_PONG_EXPIRES", 1)
                .setRestart(false).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.nwprof5PongExpires(), -1))
                .build();
        settingsReader.saveSetting(item);
            
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
                1114126, "I_NWPROF_6_PING_INTERVAL", 1)
                .setRestart(false).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.nwprof6PingInterval(), -1))
                .build();
        settingsReader.saveSetting(item);
            
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
                1114127, "I_NWPROF_6_PONG_EXPIRES", 1)
                .setRestart(false).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.nwprof6PongExpires(), -1))
                .build();
        settingsReader.saveSetting(item);
            
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
                1114128, "I_NWPROF_7_PING_INTERVAL", 1)
                .setRestart(false).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.nwprof7PingInterval(), -1))
                .build();
        settingsReader.saveSetting(item);
            
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
                1114129, "I_NWPROF_7_PONG_EXPIRES", 1)
                .setRestart(false).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.nwprof7PongExpires(), -1))
                .build();
        settingsReader.saveSetting(item);
            
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
                1114130, "I_NWPROF_8_PING_INTERVAL", 1)
                .setRestart(false).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.nwprof8PingInterval(), -1))
                .build();
        settingsReader.saveSetting(item);
            
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
                1114131, "I_NWPROF_8_PONG_EXPIRES", 1)
                .setRestart(false).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.nwprof8PongExpires(), -1))
                .build();
        settingsReader.saveSetting(item);
            
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
                1114132, "I_REG_RECOVERY_GUARD_TIMER", 1)
                .setRestart(false).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.regRecoveryGuardTimer(), -1))
                .build();
        settingsReader.saveSetting(item);    
        
        item = new ImsSettingsItem("framework", 2,
                131097, "B_ENABLE_UDP_PING", 3, false,
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.enableUdpPing()));
        settingsReader.saveSetting(item);
        
        // Fallback 5060, the same number used for the port items. Compared as an int in
        // isRestartRequired.
        item = new ImsSettingsItem("framework", 2,
                65562, "I_UDP_PING_INTERVAL", 1, true,
                settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.udpPingInterval(), 5060));
        settingsReader.saveSetting(item);

        // Seeded with a null default and not read anywhere in this class.
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
                1245193, "S_LOCAL_IPV4_ADDR", 11)
                .setRestart(false).setDefaultString(null)
                .build();
        settingsReader.saveSetting(item);        

        // Seeded with null. reloadUuid replaces a null stored value with a random UUID and stores
        // it, so the UUID stays stable across later reloads.
        item = new ImsSettingsItem.ImsSettingsItemBuilder("framework", 2, 
                196613, "S_GRUU_UUID", 11)
            .setRestart(false).setDefaultString(null)
            .build();
        settingsReader.saveSetting(item);
            
        // Fallback 25000; a change to it counts as restart-relevant in isRestartRequired.
        item = new ImsSettingsItem.ImsSettingsItemBuilder("framework", 2,
                65563, "I_TCP_CONNECT_TIMEOUT", 1)
            .setRestart(true).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.tcpConnectTimeout(), 
                25000))
            .build();
        settingsReader.saveSetting(item);        
        
        // framework.core key 65554 with fallback 180. Both reload paths apply it through
        // reloadCoreSetting.
        item = new ImsSettingsItem.ImsSettingsItemBuilder("framework.core", 2, 
                65554, "I_DAEMON_WAIT", 1)
            .setRestart(false).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.daemonWait(), 
                180))
            .build();
        settingsReader.saveSetting(item);

        item = new ImsSettingsItem.ImsSettingsItemBuilder("framework", 2,
                65564, "I_QUICK_FLOW_RECOVERY_TIMER", 1)
            .setRestart(true).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.quickFlowRecoveryTimer(), 
                3))
            .build();
        settingsReader.saveSetting(item);        

        // Fallback 0. reloadServiceSetting copies it to framework key 65548 only when positive,
        // otherwise it writes 0.
        item = new ImsSettingsItem.ImsSettingsItemBuilder("framework", 2,
                65565, "I_2XX_RETRANSMISSION_TIMEOUT", 1)
            .setRestart(false).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.retransmission2xxTimeout(), 
                0))
            .build();            
        settingsReader.saveSetting(item);

        // Fallback 9000000; compared as an int in isRestartRequired.
        item = new ImsSettingsItem.ImsSettingsItemBuilder("framework", 2,
                65566, "I_OPTIONS_REQ_TIMEOUT", 1)
            .setRestart(true).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.optionsReqTimeout(), 
                9000000))
            .build();            
        settingsReader.saveSetting(item);

        item = new ImsSettingsItem.ImsSettingsItemBuilder("framework", 2,
                65567, "I_IP_HEADER_TOS", 1)
            .setRestart(true).setDefaultInt(settingsReader.getIntResourceOrDefault(DefaultValues.ServiceKey.ipHeaderTos(), 
                0))
            .build();            
        settingsReader.saveSetting(item);

        // Key 131098 decides in reloadSettingsNew whether the long tail of settings is reloaded.
        // isRestartRequired applies a change to it immediately and marks the service as
        // push-restarting.
        item = new ImsSettingsItem.ImsSettingsItemBuilder("framework", 2,
                131098, "B_ENABLE_PUSH_CALL", 3)
            .setRestart(true).setDefaultBool(settingsReader.getBooleanResource(DefaultValues.ServiceKey.enablePushCall())).build();
        settingsReader.saveSetting(item);

        // The key name comes from FrameworkConfig.specKeyName(131100), the same lookup
        // reloadFrameworkSetting uses when logging unexpected keys.
        item = new ImsSettingsItem("framework", 2,
                131100, FrameworkConfig.specKeyName(
                        131100), 3, true,
                settingsReader.getBooleanResource(DefaultValues.ServiceKey.tlsTransportMandatory()));
        settingsReader.saveSetting(item);
        
        Logger.debug(TAG, "initSettings: done");
        // The hash is written only after every save above has returned. If any step throws first,
        // the hash stays stale and the next call repeats the whole seeding pass.
        setInitDone();
        settingsReader.resetSettings();
    }

    private void updateSipTlsCipherSuite(ImsSettingsItem item) {        
        // Reads the stored cipher suite, which may differ from the default just saved in item.
        String strCipherSuite = settingsReader.getStringSettingValue("framework", 196620);
        // A null or empty stored value leaves the store untouched.
        if(strCipherSuite == null || strCipherSuite.length() == 0) return;
        Logger.info(TAG, "updateSipTlsCipherSuite");
        // Otherwise the stored value is overwritten with the item's default. For example, with a
        // stored suite and a different resource default, the resource default wins.
        settingsReader.setStringSetting("framework", 196620, item.getDefaultStringValue());
    }
    
    private boolean isInitDone()
    {
        try {
            // Compares the defaults-hash resource with the hash stored under key 1245192 by
            // setInitDone.
            String defval = settingsReader.getStringResource(DefaultValues.ServiceKey.defvalHash());
            String settings = settingsReader.getStringSettingValue("beagle", 1245192);
            boolean done = Equality.equalsNullSafe(defval, settings, false);
            Logger.debug(TAG, "isInitDone: done=[" + done + "]");
            Logger.verbose(TAG, "isInitDone: defval.xml=[" +defval + "], settings=[" + settings + "]");
            return done;
        }catch(Exception e) {
            Logger.debug(TAG, "isInitDone got exception: done=[" + false + "]");
            return false;
        }
    }
    
    private void setInitDone() {
        Logger.debug(TAG, "setInitDone");
        ImsSettingsItem item = null;
        // The item's default is the current hash resource, so saving it makes the next isInitDone
        // return true until the resource changes.
        item = new ImsSettingsItem.ImsSettingsItemBuilder("beagle", 1, 
                1245192, "S_DEFVAL_HASH", 11)
            .setRestart(false)
            .setDefaultString(settingsReader.getStringResource(DefaultValues.ServiceKey.defvalHash()))
            .build();
        settingsReader.saveSetting(item);
    }

    /**
     * Returns defValue when the input is null or its length halved differs from defValue.length.
     * With a 16-byte default, 32 hex characters pass the check and 30 do not. A 33-character
     * string also passes, since 33/2 is 16, and its last character is ignored.
     */
    private static byte[] hexToBytes(String hexString, byte[] defValue) {
        if(hexString==null || (hexString.length()/2)!=defValue.length) return defValue;
        try {
            byte[] result = new byte[hexString.length()/2];
            for(int idx=0; idx<result.length; idx++)
                result[idx] = (byte) Integer.parseInt(hexString.substring(idx*2, (idx+1)*2), 16);
            return result;
        } catch(Throwable e) {
            return defValue;
        }
    }

    private boolean useNewSettings() {
        // Both reloadSettingsEntry and reloadIdsOrUuid branch on this flag. reloadUuid also uses
        // it to decide whether the framework is updated.
        return LoggingConfig.isOnTheFlyEnabled();
    }
    
    private void reloadSettings(NetworkMonitor networkMonitor) {
        Logger.verbose(TAG, "reloadSettings");
        try {
            // The disconnect in the finally block pairs with this call even when a reload step
            // throws.
            ImsSettingsUtils.connect(service);
            // The log level is applied first so that the rest of the reload logs at the new level.
            reloadServiceSetting(1114113);
            // If the static local address cannot be resolved, a KeyedException propagates from
            // here and aborts the rest of the reload.
            reloadLocalAddress(networkMonitor);
            // Spec mode is set before the SIP timer at 653, because reloadServiceSetting passes
            // framework.getLocalInt(65537) to TransportProfile.of.
            reloadFrameworkSetting(65537);
            reloadFrameworkSetting(65552);
            reloadFrameworkSetting(65553);
            reloadFrameworkSetting(65554);
            reloadFrameworkSetting(262147);
            reloadFrameworkSetting(65555);
            reloadServiceSetting(1245189);
            reloadFrameworkSetting(65565);
            reloadServiceSetting(1245190);
            reloadFrameworkSetting(65549);
            reloadFrameworkSetting(131084);
            reloadFrameworkSetting(131085);
            reloadFrameworkSetting(131086);
            reloadFrameworkSetting(131087);
            reloadFrameworkSetting(65564);
            reloadFrameworkSetting(196619);
            reloadFrameworkSetting(65558);
            reloadFrameworkSetting(65559);
            reloadFrameworkSetting(65560);
            reloadFrameworkSetting(65561);
            reloadFrameworkSetting(131088);
            reloadFrameworkSetting(131089);
            reloadFrameworkSetting(131090);
            reloadFrameworkSetting(131100);
            reloadFrameworkSetting(196620);
            reloadFrameworkSetting(131091);
            reloadFrameworkSetting(131092);
            reloadFrameworkSetting(131093);
            reloadFrameworkSetting(131094);
            reloadFrameworkSetting(131095);
            reloadFrameworkSetting(131096);
            reloadFrameworkSetting(131073);
            reloadFrameworkSetting(131075);
            reloadFrameworkSetting(131076);
            reloadFrameworkSetting(131077);
            reloadFrameworkSetting(131078);
            reloadFrameworkSetting(131079);
            reloadFrameworkSetting(131080);
            reloadFrameworkSetting(196612);
            // Runs before reloadIdsOrUuid so that a missing GRUU UUID is generated and stored
            // first.
            reloadUuid();    
            reloadFrameworkSetting(131097);
            reloadFrameworkSetting(65562);
            reloadFrameworkSetting(65563);
            reloadFrameworkSetting(65566);
            reloadFrameworkSetting(65567);
            
            reloadCoreSetting(65538);
            reloadCoreSetting(131073);
            reloadCoreSetting(65539);
            reloadCoreSetting(65541);
            reloadCoreSetting(65542);
            reloadCoreSetting(131074);
            reloadCoreSetting(131075);
            reloadCoreSetting(65546);
            
            // Both core blocks apply the first eight keys; the second block also applies the
            // remaining core keys.
            reloadFrameworkSetting(131098);
            
            reloadCoreSetting(65538);
            reloadCoreSetting(131073);
            reloadCoreSetting(65539);
            reloadCoreSetting(65541);            
            reloadCoreSetting(65542);
            reloadCoreSetting(131074);
            reloadCoreSetting(131075);
            reloadCoreSetting(65546);
            reloadCoreSetting(65545);
            reloadCoreSetting(131076);
            reloadCoreSetting(131078);
            // B_NGN_MODE (131077) is reloaded before key 196618, so the UUID decision below sees
            // the current flag.
            reloadCoreSetting(131077);
            reloadCoreSetting(196617);
            reloadCoreSetting(65547);
            reloadCoreSetting(65548);
            reloadCoreSetting(196618);
            reloadCoreSetting(196625);
            reloadCoreSetting(65554);
            
            // Runs last. In the legacy branch, reloadIds may throw a KeyedException after it has
            // applied every value it could read.
            reloadIdsOrUuid();
        } finally {
            ImsSettingsUtils.disconnect(service);
        }
    }
    
    private void reloadSettingsNew(NetworkMonitor networkMonitor) {
        Logger.verbose(TAG, "reloadSettings");
        // The framework is shut down before any value is pushed. Key 65537 is not reloaded on this
        // path, so TransportProfile.of and reloadBeagleIds use whatever spec the framework already
        // holds.
        framework.shutdown();
        
        try {
            ImsSettingsUtils.connect(service);
            reloadServiceSetting(1114113);
            reloadLocalAddress(networkMonitor);
            reloadFrameworkSetting(262147);
            // Push call is reloaded first, so the check at the tail reads the stored value rather
            // than the previous one.
            reloadFrameworkSetting(131098);
            reloadFrameworkSetting(65567);
            reloadCoreSetting(65554);
            reloadServiceSetting(1245190);
            reloadUuid();
            // Under this path reloadIdsOrUuid resolves to reloadBeagleIds, because useNewSettings
            // chose this method.
            reloadIdsOrUuid();
            
            // the remaining settings are only reloaded while push call is disabled
            if(!framework.getBoolean("framework", 131098)) {
                reloadFrameworkSetting(65555);
                reloadFrameworkSetting(65558);
                reloadFrameworkSetting(65559);
                reloadFrameworkSetting(65560);
                reloadFrameworkSetting(65561);
                reloadFrameworkSetting(65562);
                reloadFrameworkSetting(65563);
                reloadFrameworkSetting(65564);
                reloadFrameworkSetting(131084);
                reloadFrameworkSetting(131085);
                reloadFrameworkSetting(131087);
                reloadFrameworkSetting(131089);
                reloadFrameworkSetting(131090);
                reloadFrameworkSetting(131100);
                reloadFrameworkSetting(196612);
                reloadFrameworkSetting(131095);
                reloadCoreSetting(65548);
                reloadCoreSetting(65547);
                reloadCoreSetting(196617);
                reloadCoreSetting(196625);
            }
        } finally {
            ImsSettingsUtils.disconnect(service);
        }
    }

    private void reloadIdsOrUuid() {
        // Picks between the two id-reload paths using the same flag as reloadSettingsEntry.
        if(useNewSettings()) reloadBeagleIds();
        else reloadIds();
    }
    
    /**
     * SneakyThrows lets the checked KeyedException built below escape without a throws clause.
     */
    @SneakyThrows
    private void reloadIds() {
        SipUri2 puid = null, home = null;
        KeyedException ex = null;
        // A parse failure leaves puid null and records the failure. Reading continues, so the
        // other ids are still applied.
        try { puid = settingsReader.getSettingValue("framework.core", 327681); }
        catch(Exception e) { Logger.error(TAG, "Failed to parse PUID", e); ex=new KeyedException("framework.core", 327681); }
        // When both URIs fail to parse, this second assignment replaces ex, so only the home
        // domain key is reported.
        try { home = settingsReader.getSettingValue("framework", 327681); }
        catch(Exception e) { Logger.error(TAG, "Failed to parse home domain network", e); ex=new KeyedException("framework", 327681); }            
        String prid = settingsReader.getStringSettingValue("framework", 196615);
        Logger.debug(TAG, "reloadIDs: puid=[" + puid + "], prid=["+prid+"], home=[" + home + "]");
        
        String realm = settingsReader.getStringSettingValue("beagle", 1245186);
        String strKey = settingsReader.getStringSettingValue("beagle", 1245187);
        String strOpc = settingsReader.getStringSettingValue("beagle", 1245188);

        // Null URIs from failed parses are still written, so the framework never keeps a value
        // from an earlier reload.
        framework.setUri("framework.core", 327681, puid);
        framework.setString("framework", 196615, prid);
        framework.setUri("framework", 327681, home);
        settingsHolder.setUserId(prid);
        settingsHolder.setRealm(realm);
        // Key and opc go through hexToBytes, so a missing or wrongly sized hex string becomes
        // EMPTY_BYTES instead of failing.
        settingsHolder.setKey(hexToBytes(strKey, EMPTY_BYTES));
        settingsHolder.setOpc(hexToBytes(strOpc, EMPTY_BYTES));
        // Thrown only after every value above has been applied.
        if(ex!=null) throw ex;
    }

    /**
     * Unlike reloadIds, this path does not touch the two SipUri2 ids and cannot throw a
     * KeyedException.
     */
    private void reloadBeagleIds() {
        String prid = settingsReader.getStringSettingValue("framework", 196615);
        framework.setString("framework", 196615, prid);
        if(Logger.isVerboseEnabled()) Logger.verbose(TAG, "reloadIDs: prid=["+prid+"]");
        
        String realm = settingsReader.getStringSettingValue("beagle", 1245186);

        settingsHolder.setUserId(prid);
        settingsHolder.setRealm(realm);

        // The spec comes from the framework's local value rather than the store, so it reflects
        // the last reload of key 65537.
        int spec = framework.getLocalInt(65537);
        // Under NcomFmc specs the key and opc in settingsHolder are left as they were.
        // isExcludedKey skips the matching restart checks under those specs.
        if(!SpecTable.isNcomFmc(spec)) {
            String strKey = settingsReader.getStringSettingValue("beagle", 1245187);
            String strOpc = settingsReader.getStringSettingValue("beagle", 1245188);
            settingsHolder.setKey(hexToBytes(strKey, EMPTY_BYTES));
            settingsHolder.setOpc(hexToBytes(strOpc, EMPTY_BYTES));
        }
    }
    
    /**
     * Walks every restart item without stopping early, so each changed value gets logged. The
     * result is true when at least one item differs from what the framework or settingsHolder
     * currently holds.
     */
    boolean isRestartRequired() {
        boolean needRestart = false;
        // The spec is read once and passed to isExcludedKey for each item.
        int spec = framework.getLocalInt(65537);
        
        for(ImsSettingsItem item : ImsSettingsUtils.getRestartItems(service)) {
            String enabler = item.getEnablerId();
            int key = item.getKeyId();
            if(isExcludedKey(spec, enabler, key)) continue;
            if("framework".equals(enabler)) {
                switch(key) {
                case 262147:
                    InetAddress pcscf = framework.getAddress("framework", key);
                    InetAddress newpcscf = null;
                    // An unresolvable stored address becomes null. sameHost then compares it with
                    // the current address, so unresolvable text still counts as a change whenever
                    // the framework holds an address.
                    try { newpcscf = item.getAddrValue(); } catch(UnknownHostException e) {}
                    if(!Equality.sameHost(pcscf, newpcscf)) {
                        needRestart = true;
                        Logger.info(TAG, "isRestartRequired: enablerId=[" + enabler +
                            "], keyName=[" + item.getKeyName() + "] is updated. " +
                            "["+pcscf+"]->["+newpcscf+"]");
                    }
                    break;
                case 327681:
                    SipUri2 uri = framework.getUri("framework", key);
                    SipUri2 nuri = null;
                    // Any parse failure yields a null URI, compared with the current URI as above.
                    try { nuri = item.getImsUriValue(); } catch(Exception e) {}
                    if(!Equality.sameUri(uri, nuri)) {
                        needRestart = true;
                        Logger.info(TAG, "isRestartRequired: enablerId=[" + enabler +
                            "], keyName=[" + item.getKeyName() + "] is updated. " +
                            "["+uri+"]->["+nuri+"]");
                    }
                    break;
                case 196615:
                    String prid = framework.getString("framework", key);
                    String nprid = item.getStringValue();
                    if(!Equality.equalsNullSafe(prid, nprid, true)) {
                        needRestart = true;
                        Logger.info(TAG, "isRestartRequired: enablerId=[" + enabler +
                            "], keyName=[" + item.getKeyName() + "] is updated. " +
                            "["+prid+"]->["+nprid+"]");
                    }
                    break;
                case 65537:
                    int mode = framework.getInt("framework", key);
                    // The stored string is parsed with SpecTable.parseSpec, the same conversion
                    // reloadFrameworkSetting applies. For example, text that parses to the current
                    // int gives no restart.
                    int nm = SpecTable.parseSpec(item.getStringValue());
                    if(mode!=nm) {
                        needRestart = true;
                        Logger.info(TAG, "isRestartRequired: enablerId=[" + enabler +
                            "], keyName=[" + item.getKeyName() + "] is updated. " +
                            "["+mode+"]->["+nm+"]");
                    }
                    break;
                case 65552:
                case 65553:
                case 65554:
                case 65555:
                case 65558:
                case 65559:
                case 65560:
                case 65561:
                case 65562:
                case 65563:
                case 65564:
                case 65566:
                case 65567:
                    // Plain int comparison of the framework value with the item's int value. These
                    // are the framework int keys marked for restart.
                    int num1 = framework.getInt("framework", key);
                    int num2 = item.getIntValue();
                    if(num1!=num2) {
                        needRestart = true;
                        Logger.info(TAG, "isRestartRequired: enablerId=[" + enabler +
                            "], keyName=[" + item.getKeyName() + "] is updated. " +
                            "["+num1+"]->["+num2+"]");
                    }
                    break;
                case 131084:
                case 131085:
                case 131087:
                case 131089:
                case 131090:
                case 131100:
                    boolean valB1 = framework.getBoolean("framework", key);
                    boolean valB2 = item.getBoolValue();
                    if(valB1!=valB2) {
                        needRestart = true;
                        Logger.info(TAG, "isRestartRequired: enablerId=[" + enabler +
                            "], keyName=[" + item.getKeyName() + "] is updated. " +
                            "["+valB1+"]->["+valB2+"]");
                    }
                    break;
                case 196612:
                    String strProd1 = framework.getString("framework", key);
                    // The framework holds the product string after version substitution, so the
                    // new value is substituted the same way before comparing.
                    String strProd2 = replaceVersionName(service, item.getStringValue());
                    if(!Equality.equalsNullSafe(strProd1, strProd2, true)) {
                        needRestart = true;
                        Logger.info(TAG, "isRestartRequired: enablerId=[" + enabler +
                            "], keyName=[" + item.getKeyName() + "] is updated. " +
                            "["+strProd1+"]->["+strProd2+"]");
                    }
                    break;
                case 196613:
                    String strUuid1 = framework.getString("framework", key);
                    String strUuid2 = item.getStringValue();
                    if(!Equality.equalsNullSafe(strUuid1, strUuid2, true)) {
                        needRestart = true;
                        Logger.info(TAG, "isRestartRequired: enablerId=[" + enabler +
                            "], keyName=[" + item.getKeyName() + "] is updated. " +
                            "["+strUuid1+"]->["+strUuid2+"]");
                    }
                    break;
                // This case has side effects: it writes the new value into the framework and sets
                // push-restarting on the service. A second call with unchanged settings therefore
                // finds the values equal and returns false for this key.
                case 131098:
                    boolean valB3 = framework.getBoolean("framework", key);
                    boolean valB4 = item.getBoolValue();
                    if(valB3 != valB4) {
                        Logger.info(TAG, "isRestartRequired: enablerId=[" + enabler +
                            "], keyName=[" + item.getKeyName() + "] is updated. " +
                            "["+valB3+"]->["+valB4+"]");
                        try {
                            framework.setBoolean("framework", key, valB4);
                        }catch(KeyedException e) {
                            Logger.error(TAG, "failed to set B_ENABLE_PUSH_CALL", e);
                        }
                        service.setPushRestarting(true);
                        needRestart = true;
                    }
                    break;
                // Restart items with keys not listed here are only logged and never force a
                // restart.
                default:
                    Logger.warn(TAG, "isRestartRequired: unsupported restart item. " +
                            "enablerId=[" + enabler + "], keyName=[" + item.getKeyName() + "]");
                }

            }else if("framework.core".equals(enabler)) {
                switch(key) {
                case 327681:
                    SipUri2 uri = framework.getUri("framework.core", key);
                    SipUri2 nuri = null;
                    try { nuri = item.getImsUriValue(); } catch(Exception e) {}
                    if(!Equality.sameUri(uri, nuri)) {
                        needRestart = true;
                        Logger.info(TAG, "isRestartRequired: enablerId=[" + enabler +
                            "], keyName=[" + item.getKeyName() + "] is updated. " +
                            "["+uri+"]->["+nuri+"]");
                    }
                    break;
                case 65548:
                    // Both sides are compared after MediaType.parseMediaType, matching how
                    // reloadCoreSetting stores key 65548.
                    int type = framework.getInt("framework.core", key);
                    int ntype = MediaType.parseMediaType(item.getStringValue());
                    if(type!=ntype) {
                        needRestart = true;
                        Logger.info(TAG, "isRestartRequired: enablerId=[" + enabler +
                            "], keyName=[" + item.getKeyName() + "] is updated. " +
                            "["+type+"]->["+ntype+"]");
                    }
                    break;
                case 196625:
                case 196617:
                    String hgw1 = framework.getString("framework.core", key);
                    String hgw2 = item.getStringValue();
                    if(!Equality.equalsNullSafe(hgw1, hgw2, true)) {
                        needRestart = true;
                        Logger.info(TAG, "isRestartRequired: enablerId=[" + enabler +
                            "], keyName=[" + item.getKeyName() + "] is updated. " +
                            "["+hgw1+"]->["+hgw2+"]");
                    }
                    break;
                case 65547:
                    int n1 = framework.getInt("framework.core", key);
                    int n2 = item.getIntValue();
                    if(n1!=n2) {
                        needRestart = true;
                        Logger.info(TAG, "isRestartRequired: enablerId=[" + enabler +
                            "], keyName=[" + item.getKeyName() + "] is updated. " +
                            "["+n1+"]->["+n2+"]");
                    }
                    break;
                default:
                    Logger.warn(TAG, "isRestartRequired: unsupported restart item. " +
                        "enablerId=[" + enabler + "], keyName=[" + item.getKeyName() + "]");
                }
            }else if("beagle".equals(enabler)) {
                switch(key) {
                case 1245186:
                    String realm = settingsHolder.getRealm();
                    String newRealm = item.getStringValue();
                    if(!Equality.equalsNullSafe(realm, newRealm, true)) {
                        Logger.info(TAG, "isRestartRequired: enablerId=[" + enabler +
                            "], keyName=[" + item.getKeyName() + "] is updated.");
                        needRestart = true;
                    }
                    break;
                case 1245187:
                case 1245188:
                    // key2 starts as EMPTY_BYTES so that the hexToBytes fallback is that same
                    // array.
                    byte[] key1, key2 = EMPTY_BYTES;
                    key1 = (key==1245187)?
                        settingsHolder.getKey():settingsHolder.getOpc();
                    // Invalid or wrongly sized hex falls back to EMPTY_BYTES. If settingsHolder
                    // also holds a fallback value, the two compare equal and no restart follows.
                    key2 = hexToBytes(item.getStringValue(), key2);
                    if(!Equality.bytesEqual(key1, key2)) {
                        Logger.info(TAG, "isRestartRequired: enablerId=[" + enabler +
                            "], keyName=[" + item.getKeyName() + "] is updated.");
                        needRestart = true;
                    }
                    break;
                default:
                    Logger.warn(TAG, "isRestartRequired: unsupported restart item. " +
                        "enablerId=[" + enabler + "], keyName=[" + item.getKeyName() + "]");
                }
            }else {
                // Items with any other enabler are handed to the ServiceResolver held in
                // SessionCache entry 1. A true result counts as a needed restart.
                boolean handled = ((ServiceResolver) SessionCache.getEntry(1)).handleSettingChange(key, item, framework);
                if(handled) needRestart = true;
            }
        }
        return needRestart;
    }

    private boolean isExcludedKey(int spec, String enabler, int key) {
        // The first rule applies only to NcomFmcB specs whose index is at least the distance from
        // SPEC_NCOM_FMC_B to SPEC_NCOM_FMC_B_5. It needs a framework HTTP address that starts with
        // "vpn" after lowercasing, so "VPN-gw" qualifies.
        if(SpecTable.isNcomFmcB(spec) && 
            SpecTable.SPEC_NCOM_FMC_B_5 - SpecTable.SPEC_NCOM_FMC_B <= SpecTable.getSpecIndex(spec)) {
            String httpAddr = 
                framework.getLocalString(196617);
            if(httpAddr!=null && httpAddr.toLowerCase().startsWith("vpn")) {
                // This switch ignores the enabler, so any of these key numbers is excluded under
                // whichever enabler carries it.
                switch(key) {
                case 65555:
                case 131084:
                case 131085:
                case 131089:
                case 131090:
                case 131100:
                case 262147:
                    return true;
                }
            }
        }
        // For NcomFmc specs, the key and opc are excluded, matching reloadBeagleIds leaving them
        // unset, along with the four NGN core keys.
        if(SpecTable.isNcomFmc(spec)) {
            if("beagle".equals(enabler)) {
                switch(key) {
                case 1245187:
                case 1245188:
                    return true;
                }
            }else if("framework.core".equals(enabler)) {
                switch(key) {
                case 65547:
                case 65548:
                case 196617:
                case 196625:
                    return true;
                }
            }
        }
        return false;
    }
    
    void reloadSettingsEntry(NetworkMonitor networkMonitor) {
        // Same flag check as reloadIdsOrUuid, so one pass never mixes the two paths.
        if(useNewSettings()) reloadSettingsNew(networkMonitor);
        else reloadSettings(networkMonitor);
    }
    
    private void reloadCoreSetting(int key) {
        switch(key) {
        case 65538:
            String regInfo = settingsReader.getStringSettingValue("framework.core", key);
            // The string is converted with FeatureMode.parseMode because the framework stores this
            // key as an int.
            framework.setInt("framework.core", key, FeatureMode.parseMode(regInfo));
            break;
        case 65539:
        case 65546:
        case 65547:
        case 65554:
            int nipv = settingsReader.getIntSettingValue("framework.core", key);
            framework.setInt("framework.core", key, nipv);
            break;
        case 65541:
        case 65542:
            String tag = settingsReader.getStringSettingValue("framework.core", key);
            // Both tag keys are stored as strings and converted with HeaderRequirement.parse into
            // ints.
            framework.setInt("framework.core", key, HeaderRequirement.parse(tag));
            break;
        case 65545:
            int recovery_duration = settingsReader.getIntSettingValue("framework.core", key);
            framework.setInt("framework.core", key, recovery_duration);
            Logger.debug(TAG, "use recovery timer=["+recovery_duration+"]");
            break;        
        case 65548:
            String nsv = settingsReader.getStringSettingValue("framework.core", key);
            framework.setInt("framework.core", key, MediaType.parseMediaType(nsv));
            break;
        case 131073:
        case 131074:
        case 131075:
        case 131076:
        case 131077:
        case 131078:
            // Booleans are read with isEnabledSetting and copied as they are.
            boolean set = settingsReader.isEnabledSetting("framework.core", key);
            framework.setBoolean("framework.core", key, set);
            break;
        case 196617:
        case 196625:
            String nssv = settingsReader.getStringSettingValue("framework.core", key);
            framework.setString("framework.core", key, nssv);
            break;
        case 196618:
            // A UUID is created only when the NGN flag is already true in the framework. A new
            // random value is generated on every reload and is not written back to the store.
            if(framework.getBoolean("framework.core", 131077)) {
                try {
                    framework.setString("framework.core", key, UUID.randomUUID().toString());
                    Logger.warn(TAG, "reloadCoreSetting: UUID keyId=[" + key + "], keyName=[" + CoreConfig.keyName2(key) + "]");
                }catch(Throwable e) {
                    Logger.error(TAG, "Failed to get UUID for NGN HGW", e);
                    // If generation throws, a fixed twelve-zero string is stored instead, so the
                    // key is never left unset in NGN mode.
                    framework.setString("framework.core", key, "000000000000");
                }
            }
            break;
        default:
            // Unknown keys are logged and otherwise ignored, so a key number that reaches this
            // point changes nothing.
            Logger.warn(TAG, "reloadCoreSetting: unexpected keyId=[" + key + "], keyName=[" + CoreConfig.keyName2(key) + "]");
        }
    }

    private void reloadFrameworkSetting(int key) {
        switch(key) {
        case 65537:
            String sv = settingsReader.getStringSettingValue("framework", key);
            // The framework keeps the spec as the int from SpecTable.parseSpec, which
            // isRestartRequired compares against.
            int spec = SpecTable.parseSpec(sv);
            framework.setInt("framework", key, spec);
            break;
        case 196612:
            String tv = settingsReader.getStringSettingValue("framework", key);
            // The framework stores the substituted string, which isRestartRequired relies on when
            // it compares.
            String nv = replaceVersionName(service, tv);
            framework.setString("framework", key, nv);
            break;
        case 196613:
            String uuid = settingsReader.getStringSettingValue("framework", key);
            framework.setString("framework", key, uuid);
            break;
        case 196619:
        case 196620:
            String other_val = settingsReader.getStringSettingValue("framework", key);
            framework.setString("framework", key, other_val);
            break;
        case 262147:
            InetAddress addr = null;
            try {
                addr = settingsReader.getAddressSetting("framework", key);
            } catch(UnknownHostException e) {
                Logger.error(TAG, "failed to resolve P-CSCF address", e);
                framework.notifyListener(new ModeNotice(1));
            }
            framework.setAddress("framework", key, addr);
            break;
        case 65549:
        case 65552:
        case 65553:
        case 65554:
        case 65555:
        case 65558:
        case 65559:
        case 65560:
        case 65561:
        case 65562:
        case 65563:
        case 65564:
        case 65565:
        case 65566:
        case 65567:
            // Ints are copied with no range check, so a -1 or 0 stored value reaches the framework
            // unchanged.
            int num = settingsReader.getIntSettingValue("framework", key);
            framework.setInt("framework", key, num);
            break;
        case 131073:
        case 131075:
        case 131076:
        case 131077:
        case 131078:
        case 131079:
        case 131080:
        case 131084:
        case 131085:
        case 131086:
        case 131087:
        case 131088:
        case 131089:
        case 131090:
        case 131091:
        case 131092:
        case 131093:
        case 131094:
        case 131095:
        case 131096:
        case 131097:
        case 131098:
        case 131100:
            // Every framework boolean goes through isEnabledSetting, including push call key
            // 131098, which reloadSettingsNew checks afterwards.
            boolean bval = settingsReader.isEnabledSetting("framework", key);
            framework.setBoolean("framework", key, bval);
            break;
        default:
            Logger.warn(TAG, "reloadFrameworkSetting: unexpected keyId=[" + key + "], keyName=[" + FrameworkConfig.specKeyName(key) + "]");
        }
    }

    private void reloadUuid() {
        String uuid = settingsReader.getStringSettingValue("framework", 196613);
        // Only null triggers generation. The new value is written back, so later reloads find it
        // and keep it.
        if(uuid==null) {
            Logger.debug(TAG, "reloadUuid: no uuid, creating...");
            uuid = UUID.randomUUID().toString();
            settingsReader.setStringSetting("framework", 196613, uuid);
        }

        // On the new-settings path the framework's copy of key 196613 is not updated here.
        if(!useNewSettings())
            framework.setString("framework", 196613, uuid);
    }

    private void reloadServiceSetting(int key) {
        switch(key) {
        case 1114113:
            String strLevel = settingsReader.getStringSettingValue("beagle", key);
            // The stored string is parsed by LogLevel.parseLogLevel and applied globally to
            // Logger.
            Logger.setLevel(LogLevel.parseLogLevel(strLevel));
            break;
        case 1245189:
            // Accepted so the full reload can list it, but nothing is applied.
            break;
        case 1245190:
            java.lang.String setValue = settingsReader.getStringSettingValue("beagle", key);
            TransportProfile profile;
            try {                
                // The profile depends on the framework's current spec, so the spec must be loaded
                // before this key for the new spec to take effect.
                profile = TransportProfile.of(setValue, framework.getLocalInt(65537));
                // These "framework" keys 65539 to 65548 are separate from the framework.core keys
                // with the same numbers that reloadCoreSetting writes.
                framework.setInt("framework", 65539, profile.getDelay());
                framework.setInt("framework", 65540, profile.getWindow());
                framework.setInt("framework", 65541, profile.getTimeout());
                framework.setInt("framework", 65542, profile.getReserveA());
                framework.setInt("framework", 65543, profile.getBitrate());
                framework.setInt("framework", 65544, profile.getReserveC());
                framework.setInt("framework", 65545, profile.getReserveD());
                framework.setInt("framework", 65546, profile.getReserveE());
                framework.setInt("framework", 65547, profile.getReserveG());
                
                int sipTime2xx = settingsReader.getIntSettingValue("framework", 65565);
                // A positive 2xx timeout is copied to key 65548; zero or a negative value becomes
                // 0. For example, -5 gives 0 and 32000 gives 32000.
                if(sipTime2xx > 0) {
                    framework.setInt("framework", 65548, sipTime2xx);
                } else {
                    framework.setInt("framework", 65548, 0);
                }
            }catch(Exception e) {
                Logger.warn(TAG, "Unexpected SIP Timer Set value." + " value=[" + setValue + "]");
            }
            break;
        default:
            Logger.warn(TAG, "reloadServiceSetting: unexpected keyId=[" + key + "], keyName=[" + 
                ServiceActions.KeyNames.getKeyName(key) + "]");
            break;
        }
    }

    /**
     * SneakyThrows lets the KeyedException escape, which aborts the calling reload.
     */
    @SneakyThrows
    private void reloadLocalAddress(NetworkMonitor networkMonitor) {
        String numStr = settingsReader.getStringSettingValue("beagle", 
            1245185);
        // Access mode and the override flag are applied to the NetworkMonitor before the address
        // is read, so they take effect even if address resolution then fails.
        networkMonitor.setAccessMode(AccessModes.parse(numStr));                   
        boolean enabled = settingsReader.isEnabledSetting("beagle", 
            1179649);           
        networkMonitor.setOverrideEnabled(enabled);
        
        InetAddress localAddr = null;                 
        try {
            localAddr = settingsReader.getAddressSetting("beagle", 
                1310721);        
        }catch(UnknownHostException e) { 
            throw new KeyedException("beagle", 1310721);
        }
        // A null address counts as blank only when the override is off. With the override on, the
        // debug branch logs the value even if it is null.
        if(localAddr==null && !networkMonitor.isOverrideEnabled()) 
            Logger.info(TAG, "static local addr is blank");
        else
            Logger.debug(TAG, "static local addr=[" + localAddr + "]"); 

        if(networkMonitor.isOverrideEnabled()) {
            Logger.info(TAG, "set static local addr=[" + localAddr + "]"); 
            // Only in override mode does the static address reach framework key 262145, and a null
            // address is passed through as is.
            framework.setAddress("framework", 262145, localAddr);
        }        
    }
    
    static String replaceVersionName(Context context, String src) {
        // src must not be null, because indexOf is called on it directly. A string without the
        // placeholder is returned unchanged.
        if(src.indexOf("$versionName$") >= 0) {
            try {
                PackageInfo info = SdkCompat.getPackageInfo(
                    context.getPackageManager(), context.getPackageName(), 0);
                // String.replace substitutes every occurrence; "Term/$versionName$" becomes
                // "Term/" followed by the package's versionName. If the package lookup fails, src
                // is returned unchanged.
                src = src.replace("$versionName$", info.versionName);
            } catch (Exception e) {
                Logger.error(TAG, "failed to replace version name", e);
            } 
        }
        return src;
    }
}
