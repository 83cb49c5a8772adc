/*
 * Keeps one installed ResourceAccessor and the accessors it hands out in static fields, so any
 * code can reach them without passing the factory around. install must run first, because the
 * nested helper classes read clock and scheduler every time they are called and those fields stay
 * null until then. ServiceKey, StringIds and Icon translate the names callers use into ids taken
 * from those accessors. LayoutIds, ViewIds and PrefScreenResources return fixed R ids, and
 * ThemeResources reads from ImsTypeHolder, so those work without install.
 */
package app.notification;

import com.altaria.android.ims.call.ImsTypeHolder;
import com.garrebex.voip.android.sdk050voip.R;

/**
 * {@link ServiceLocator} holds the installed {@link ResourceAccessor} and the
 * accessors it provides.
 */
public class ServiceLocator {

    /**
     * The main ResourceAccessor.
     */
    public static ResourceAccessor factory;

    /**
     * The {@link ResourceAccessor.StringAccessor}.
     */
    public static ResourceAccessor.StringAccessor clock;

    /**
     * The {@link ResourceAccessor.DimenAccessor}.
     */
    public static ResourceAccessor.DimenAccessor scheduler;

    /**
     * The {@link ResourceAccessor.ColorAccessor}.
     */
    public static ResourceAccessor.ColorAccessor dispatcher;

    /**
     * The {@link ResourceAccessor.StyleAccessor}.
     */
    public static ResourceAccessor.StyleAccessor transport;

    /**
     * The {@link ResourceAccessor.IntegerAccessor}
     */
    public static ResourceAccessor.IntegerAccessor monitor;

    /**
     * The {@link ResourceAccessor.DrawableAccessor}
     */
    public static ResourceAccessor.DrawableAccessor storage;

    /**
     * The {@link ResourceAccessor.AttrAccessor}
     */
    public static ResourceAccessor.AttrAccessor reporter;

    /**
     * Setter for the factory {@link ResourceAccessor}, and
     * fill each references.
     *
     * @param factory : the datas
     */
    public static final void install(ResourceAccessor factory) {
        // The factory is stored before its accessors are read from it, and calling install again
        // replaces every static field with the new factory's accessors.
        ServiceLocator.factory = factory;

        //Setup all services
        clock = factory.getStringAccessor();
        // scheduler is filled from getNotificationFactory, and Icon later reads its up and down
        // icons from it.
        scheduler = factory.getNotificationFactory();
        dispatcher = factory.getColorAccessor();
        transport = factory.getStyleAccessor();
        monitor = factory.getIntegerAccessor();
        storage = factory.getDrawableAccessor();
        reporter = factory.getAttrAccessor();
    }

    /**
     * String ids of the service's settings and notification channels under the names callers use,
     * read from the installed {@link #clock}.
     */
    public static final class ServiceKey {
        /**
         * Each method reads clock when it is called, not when the class loads, so it throws
         * NullPointerException if install has not run, and it follows any later install.
         */
        public static int defvalInviteWaitTimer() { return clock.getInviteWaitTimer(); }
        public static int defvalSipIpHeaderTos() { return clock.getSipIpHeaderTos(); }
        public static int getAlertChannelId() { return clock.getImsHighPriorityChannelId(); }
        public static int getAlertChannelName() { return clock.getImsHighPriorityChannel(); }
        public static int getBeagleKey1() { return clock.getStaticFlag(); }
        public static int getBeagleKey2() { return clock.getAccessMode(); }
        public static int getBeagleKey3() { return clock.getSipTimer(); }
        public static int getCallGroupId() { return clock.getGroupId(); }
        public static int getCallGroupName() { return clock.getGroup(); }
        public static int getCoreFlagKey() { return clock.getRegPkg(); }
        public static int getCoreIntervalKey() { return clock.getPathTag(); }
        public static int getCoreRetryKey() { return clock.getPrefTag(); }
        public static int getCoreTimeoutKey() { return clock.getNgnMode(); }
        public static int getDefaultTimeoutKey() { return clock.getAcceptAnyRealm(); }
        /**
         * This method and getIncomingChannelId both return the id from getSoundChannelId, so both
         * names give the same value.
         */
        public static int getIncomingCallChannelId() { return clock.getSoundChannelId(); }
        public static int getIncomingChannelId() { return clock.getSoundChannelId(); }
        public static int getIncomingChannelName() { return clock.getSoundChannel(); }
        public static int getLogLevelKey() { return clock.getLogLevel(); }
        public static int getMissedChannelId() { return clock.getMissedCallChannelId(); }
        public static int getMissedChannelName() { return clock.getMissedCallChannel(); }
        public static int getPcallPortKey() { return clock.getUseAllow(); }
        public static int getPcallServerKey() { return clock.getUseExpires(); }
        public static int getProxyKey() { return clock.getRandomUsrinfo(); }
        public static int getRegistrationExpiryKey() { return clock.getNoBlankAuth(); }
        public static int getRetryIntervalKey() { return clock.getPauthInvOnly(); }
        public static int getServerUrlKey() { return clock.getOptionsReqTimeout(); }
        /**
         * This gives the same id as StringIds.notificationChannelId, since both call
         * getImsChannelId.
         */
        public static int getSilentChannelId() { return clock.getImsChannelId(); }
        public static int getSilentChannelName() { return clock.getImsChannel(); }
        public static int getSipPort1Key() { return clock.getLocalSipPort(); }
        public static int getSipPort2Key() { return clock.getSipMinPort(); }
        public static int getSipPort3Key() { return clock.getSipMaxPort(); }
        public static int getUserAgentKey() { return clock.getGlobalLocation(); }
        public static int regRecoveryGuardTimerDefault() { return clock.getRegRecoveryGuardTimer(); }
        public static int retryInterval() { return clock.getDefaultRetry(); }
    }

    /** Other string ids of the service. */
    public static final class StringIds {
        /**
         * Read from clock on each call, so install must have run before this is used.
         */
        public static int configuredPortId() { return clock.getAlarmType(); }
        public static int notificationChannelId() { return clock.getImsChannelId(); }
    }

    /** The service's status icons, read from the installed {@link #scheduler}. */
    public static final class Icon {
        /**
         * Both icons are read from scheduler on each call, so after a new install they come from
         * the new accessor.
         */
        public static int primary() { return scheduler.getUpIcon(); }
        public static int secondary() { return scheduler.getDownIcon(); }
    }

    /** Layout of the settings index screen. */
    public static final class LayoutIds {
        /**
         * This returns a compiled resource id and does not depend on install.
         */
        public static int settingIndex() { return R.layout.setting_index; }
    }

    /** View ids of the settings index screen. */
    public static final class ViewIds {
        /**
         * This returns a compiled view id and does not depend on install.
         */
        public static int settingList() { return R.id.setting_list; }
    }

    /** Theme of the preference screens. */
    public static final class ThemeResources {
        /**
         * The theme comes from ImsTypeHolder.registrationInfo and not from the installed factory,
         * so it depends on that field being set.
         */
        public static int settingsTheme() { return ImsTypeHolder.registrationInfo.preferenceThemeAppCompat(); }
    }

    /** Preference XMLs of the IMS admin screens. */
    public static final class PrefScreenResources {
        /**
         * Each of these returns a fixed XML resource id for one preference screen and needs no
         * install.
         */
        public static int authPreferences() { return R.xml.ims_auth_preferences; }
        public static int corePreferences() { return R.xml.ims_core_preferences; }
        public static int hgwPreferences() { return R.xml.ims_hgw_preferences; }
    }
}
