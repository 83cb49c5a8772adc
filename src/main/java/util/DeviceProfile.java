/*
 * Supplies per-device behavior switches read from an XML asset, along with build and package
 * facts. Each switch getter first calls loadProfile, which parses the asset once per process with
 * a SAX handler bound to the current model, then copies the handler's results into static fields.
 * In the XML, a category element such as early-wifi or proximity sets the handler's current
 * category. A device element inside it whose model attribute equals this device's model turns that
 * category on, sometimes only for SDK levels listed in a targetVersion attribute. Until a load
 * succeeds, every switch keeps its field default.
 */
package util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceProfile
{

    /**
     * When these three are left at null or -1, loadProfile reads the asset DeviceProfile.xml,
     * matches device entries against Build.MODEL, and targetVersion lists are compared with the
     * running SDK level.
     */
    private static String profileAssetName = null;
    private static String model = null;
    private static int sdkVersionOverride = -1;
    /**
     * Set before parsing starts, so a failed load is not retried. The defaults then stay for the
     * life of the process.
     */
    private static boolean loaded = false;
    private static boolean earlyWifi = false;
    private static boolean lazyMobile = false;
    /**
     * Value used when no proximity entry matches this model or the load fails.
     */
    private static float proximityThreshold = 0.1f;
    private static boolean reverse = false;
    private static boolean uncatchableCall = false;
    private static boolean catchableCall = false;
    private static boolean uncatchableNewOutgoingCall = false;
    private static boolean defaultRouteSpeaker = false;
    private static boolean dialogButtonCollapsed = false;
    private static boolean enableSlideEndCallButton = false;
    private static boolean checkNwSuspendEvent = false;
    private static boolean proximityMethodCall = false;

    public static final boolean isCheckNwSuspendEvent(Context context)
    {
        loadProfile(context);
        return checkNwSuspendEvent;
    }

    public static final String getModel()
    {
        return Build.MODEL;
    }

    public static final int getSdkVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * getLongVersionCode exists only from API 28, which the annotation stops lint from flagging.
     * Only the low 32 bits are kept. For example, 0x100000005 becomes 5, and a value with bit 31
     * set comes out negative. Any exception returns -1.
     */
    @SuppressLint("NewApi")
    public static final int getVersionCode(final Context context)
    {
        int versionCode = -1;

        try
        {
            long val = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).getLongVersionCode();
            versionCode = (int)(val & 0xffffffffL);
        }
        catch (Exception ex)
        {
            // 発生しない。
        }

        return versionCode;
    }

    /**
     * The lookup goes through SdkCompat, and any exception gives "unknown".
     */
    public static final String getVersionName(final Context context)
    {
        String versionName = null;

        try
        {
            versionName = SdkCompat.getPackageInfo(context.getPackageManager(), context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        }
        catch (Exception ex)
        {
            versionName = "unknown";
        }

        return versionName;
    }

    public static final boolean isDefaultRouteSpeaker(final Context context)
    {
        loadProfile(context);
        return defaultRouteSpeaker;
    }

    public static final boolean isDialogButtonCollapsed(final Context context)
    {
        loadProfile(context);
        return dialogButtonCollapsed;
    }

    public static final boolean isEarlyWifi(final Context context)
    {
        loadProfile(context);
        return earlyWifi;
    }

    public static final boolean isEnableSlideEndCallButton(final Context context)
    {
        loadProfile(context);
        return enableSlideEndCallButton;
    }

    /**
     * The context is not used. The result depends only on whether the running SDK is Q (29) or
     * later.
     */
    public static final boolean isSdk29OrLater(final Context context)
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static final boolean isLazyMobile(final Context context)
    {
        loadProfile(context);
        return lazyMobile;
    }

    public static final boolean isProximityMethodCall(final Context context)
    {
        loadProfile(context);
        return proximityMethodCall;
    }

    /**
     * Compares Build.MODEL with two fixed model strings. It does not read the XML profile and does
     * not need loadProfile.
     */
    public static final boolean isKnownSpecialModel()
    {
        String model = getModel();

        if ("BizSmartPhone".equals(model) || "Dell Venue".equals(model))
        {
            return true;
        }

        return false;
    }

    public static final boolean isUncatchableNewOutgoingCall(final Context context)
    {
        loadProfile(context);

        return uncatchableNewOutgoingCall;
    }

    /**
     * Synchronized, so concurrent first callers parse only once and later callers return at the
     * loaded check. Results are copied only after parse returns normally, so an error leaves every
     * field at its default rather than a partial mix.
     */
    private synchronized static void loadProfile(final Context context)
    {
        if (loaded)
        {
            return;
        }

        loaded = true;
        String fname = null;

        try
        {
            fname = ((profileAssetName != null) ? profileAssetName : "DeviceProfile.xml");

            AssetManager am = context.getAssets();
            InputStream stream = am.open(fname);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            // Matching is an exact, case-sensitive String.equals on the model attribute, so
            // spelling in the XML must match Build.MODEL exactly.
            String amodel = ((model != null) ? model : getModel());
            DeviceProfileHandler handler = new DeviceProfileHandler(amodel);
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(stream));

            DeviceProfile.earlyWifi = handler.earlyWifi;
            DeviceProfile.lazyMobile = handler.lazyMobile;
            DeviceProfile.proximityThreshold = handler.proximityThreshold;
            DeviceProfile.reverse = handler.reverse;
            DeviceProfile.uncatchableCall = handler.uncatchableCall;
            DeviceProfile.catchableCall = handler.catchableCall;
            DeviceProfile.uncatchableNewOutgoingCall = handler.uncatchableNewOutgoingCall;
            DeviceProfile.defaultRouteSpeaker = handler.defaultRouteSpeaker;
            DeviceProfile.dialogButtonCollapsed = handler.dialogButtonCollapsed;
            DeviceProfile.enableSlideEndCallButton = handler.enableSlideEndCallButton;
            DeviceProfile.checkNwSuspendEvent = handler.checkNwSuspendEvent;
            DeviceProfile.proximityMethodCall = handler.proximityMethodCall;
            Logger.info("DeviceProfile", "load device profile. early-wifi=[" + earlyWifi + "], threashold=[" + proximityThreshold +
                    "], default-route-speaker=[" + defaultRouteSpeaker + "]" +
                    ", reverse=[" + reverse + "], uncatchableCallPrivileged=[" + uncatchableCall + "]" +
                    ", catchableCallPrivileged=[" + catchableCall + "]" +
                    ", uncatchableNewOutgoingCall=[" + uncatchableNewOutgoingCall + "]" +
                    ", dialogButtonCollapsed=[" + dialogButtonCollapsed + "], enableSlideEndCallButton=[" + enableSlideEndCallButton + "], checkNWSuspendEvent=[" + checkNwSuspendEvent + "]");
        }
        catch (Exception ex)
        {
            Logger.error("DeviceProfile", "failed to load device profile. fname=[" + fname + "]", ex);
        }
    }

    /**
     * NONE means no category is active, so a device element seen in that state changes nothing.
     */
    private enum ProfileTag
    {
        NONE,
        EARLY_WIFI,
        LAZY_MOBILE,
        PROXIMITY,
        UNCATCHABLE_CALL,
        CATCHABLE_CALL,
        UNCATCHABLE_NEW_OUTGOING_CALL,
        DEFUALT_ROUTE_SPEAKER,
        DIALOG_BUTTON_COLLAPSED,
        ENABLE_SLIDE_END_CALL_BUTTON,
        CHECK_NW_SUSPEND_EVENT,
        PROXIMITY_METHOD_CALL,
    }

    /**
     * Receives SAX callbacks for one parse. Its fields start at the same defaults as the outer
     * class, and loadProfile reads them once parsing ends. Each switch only ever goes from false
     * to true, so a duplicate or later non-matching device entry never turns a switch off.
     */
    private static class DeviceProfileHandler extends DefaultHandler
    {

        private final String model;
        private boolean earlyWifi = false;
        private boolean lazyMobile = false;
        private boolean reverse = false;
        private float proximityThreshold = 0.1f;
        private ProfileTag currentElement;
        private boolean uncatchableCall = false;
        private boolean catchableCall = false;
        private boolean uncatchableNewOutgoingCall = false;
        private boolean defaultRouteSpeaker = false;
        private boolean dialogButtonCollapsed = false;
        private boolean enableSlideEndCallButton = false;
        private boolean checkNwSuspendEvent = false;
        private boolean proximityMethodCall = false;


        DeviceProfileHandler(final String model)
        {
            this.model = model;
        }

        @Override
        public void endDocument()
        {

        }

        /**
         * Only early-wifi, proximity and early-mobile reset the category to NONE. After any other
         * category element closes, currentElement keeps that category until the next category
         * element opens. A device element placed after such a close is therefore still applied to
         * that category.
         */
        @Override
        public void endElement(String uri, String localName, String qName)
        {
            Logger.verbose("DeviceProfile", "endElement: localName=[" + localName + "]");

            if (localName.equals("early-wifi"))
            {
                this.currentElement = ProfileTag.NONE;
            }
            else if (localName.equals("proximity"))
            {
                this.currentElement = ProfileTag.NONE;
            }
            else if (localName.equals("early-mobile"))
            {
                this.currentElement = ProfileTag.NONE;
            }
        }

        /**
         * Starting at NONE ensures the switch in startElement never receives a null category.
         */
        @Override
        public void startDocument()
        {
            this.currentElement = ProfileTag.NONE;
        }

        /**
         * Known category names only record the current category. A device element applies that
         * category when its model matches, and any other element name is ignored.
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
        {
            if (localName.equals("early-wifi"))
            {
                Logger.verbose("DeviceProfile", "startElement: localName=[" + localName + "]");
                this.currentElement = ProfileTag.EARLY_WIFI;
            }
            else if (localName.equals("lazy-mobile"))
            {
                Logger.verbose("DeviceProfile", "startElement: localName=[" + localName + "]");
                this.currentElement = ProfileTag.LAZY_MOBILE;
            }
            else if (localName.equals("default-route-speaker"))
            {
                Logger.verbose("DeviceProfile", "startElement: localName=[" + localName + "]");
                this.currentElement = ProfileTag.DEFUALT_ROUTE_SPEAKER;
            }
            else if (localName.equals("proximity"))
            {
                Logger.verbose("DeviceProfile", "startElement: localName=[" + localName + "]");
                this.currentElement = ProfileTag.PROXIMITY;
            }
            else if (localName.equals("uncatchable-call-privileged"))
            {
                Logger.verbose("DeviceProfile", "startElement: localName=[" + localName + "]");
                this.currentElement = ProfileTag.UNCATCHABLE_CALL;
            }
            else if (localName.equals("catchable-call-privileged"))
            {
                Logger.verbose("DeviceProfile", "startElement: localName=[" + localName + "]");
                this.currentElement = ProfileTag.CATCHABLE_CALL;
            }
            else if (localName.equals("uncatchable-new-outgoing-call"))
            {
                Logger.verbose("DeviceProfile", "startElement: localName=[" + localName + "]");
                this.currentElement = ProfileTag.UNCATCHABLE_NEW_OUTGOING_CALL;
            }
            else if (localName.equals("dialog-button-collapsed"))
            {
                Logger.verbose("DeviceProfile", "startElement: localName=[" + localName + "]");
                this.currentElement = ProfileTag.DIALOG_BUTTON_COLLAPSED;
            }
            else if (localName.equals("enable-slide-end-call-button"))
            {
                Logger.verbose("DeviceProfile", "startElement: localName=[" + localName + "]");
                this.currentElement = ProfileTag.ENABLE_SLIDE_END_CALL_BUTTON;
            }
            else if (localName.equals("check_nw_suspend_event"))
            {
                Logger.verbose("DeviceProfile", "startElement: localName=[" + localName + "]");
                this.currentElement = ProfileTag.CHECK_NW_SUSPEND_EVENT;
            }
            else if (localName.equals("proximity-method-call"))
            {
                Logger.verbose("DeviceProfile", "startElement: localName=[" + localName + "]");
                this.currentElement = ProfileTag.PROXIMITY_METHOD_CALL;
            }
            else if (localName.equals("device"))
            {
                String amodel = attributes.getValue("model");
                Logger.verbose("DeviceProfile", "startElement: localName=[" + localName + "], amodel=[" + amodel + "], model=[" + model + "]");
                // A device element without a model attribute gives null here, and equals(null) is
                // false, so such an element never matches.
                if (this.model.equals(amodel))
                {
                    switch (this.currentElement)
                    {
                        case EARLY_WIFI:
                            this.earlyWifi = true;
                            break;
                        case DEFUALT_ROUTE_SPEAKER:
                            this.defaultRouteSpeaker = true;
                            Logger.warning("DeviceProfile", "startElement isDefaultRouteSpeaker=[" + this.defaultRouteSpeaker + "]");
                            break;
                        case LAZY_MOBILE:
                            this.lazyMobile = true;
                            break;
                        // The threshold is read from the attribute spelled threashold. A malformed
                        // value is logged and the previous threshold, 0.1 by default, is kept.
                        // Boolean.valueOf gives true only for "true" in any case, so a missing
                        // reverse attribute means false. Example: threashold="0.5" reverse="TRUE"
                        // gives 0.5 and true.
                        case PROXIMITY:
                        {
                            String threshold = attributes.getValue("threashold");
                            try
                            {
                                this.proximityThreshold = Float.valueOf(threshold);
                            }
                            catch (NumberFormatException ex)
                            {
                                Logger.warning("DeviceProfile", "failed to parse threashold for proximity attribute. value=[" + threshold + "]", ex);
                            }

                            this.reverse = Boolean.valueOf(attributes.getValue("reverse"));
                            break;
                        }
                        case UNCATCHABLE_CALL:
                            this.uncatchableCall = true;
                            break;
                        case CATCHABLE_CALL:
                            this.catchableCall = true;
                            break;
                        // A missing or "*" targetVersion enables the switch for every SDK level.
                        // Otherwise the value is a comma list. Example: "29, 31" on SDK 31 splits
                        // into "29" and " 31", and trimming lets 31 match. An entry that does not
                        // parse is logged and skipped.
                        case UNCATCHABLE_NEW_OUTGOING_CALL:
                        {
                            String targetVersions = attributes.getValue("targetVersion");
                            if (targetVersions == null)
                            {
                                // 全バージョン対象として設定を有効化。
                                this.uncatchableNewOutgoingCall = true;
                                break;
                            }
                            if ("*".equals(targetVersions))
                            {
                                // 全バージョン対象として設定を有効化。
                                this.uncatchableNewOutgoingCall = true;
                                break;
                            }

                            int sdkVersion = ((sdkVersionOverride != -1) ? sdkVersionOverride : DeviceProfile.getSdkVersion());

                            for (String targetVersion : targetVersions.split(","))
                            {
                                if (targetVersion != null)
                                {
                                    try
                                    {
                                        int version = Integer.parseInt(targetVersion.trim());
                                        if (sdkVersion == version)
                                        {
                                            // 一致しているので、設定を有効化。
                                            this.uncatchableNewOutgoingCall = true;
                                            // This break leaves only the for loop. The break after
                                            // the loop then leaves the switch.
                                            break;
                                        }
                                    }
                                    catch (NumberFormatException ex)
                                    {
                                        Logger.warning("DeviceProfile", "failed to parse targetVersion for uncatchable-new-outgoing-call attribute. value=[" + targetVersion + "]", ex);
                                    }
                                }
                            }
                            break;
                        }
                        // Uses the same targetVersion rule as uncatchable-new-outgoing-call,
                        // written out inline.
                        case DIALOG_BUTTON_COLLAPSED:
                        {
                            String targetVersions = attributes.getValue("targetVersion");
                            if (targetVersions == null)
                            {
                                // 全バージョン対象として設定を有効化。
                                this.dialogButtonCollapsed = true;
                                break;
                            }
                            if ("*".equals(targetVersions))
                            {
                                // 全バージョン対象として設定を有効化。
                                this.dialogButtonCollapsed = true;
                                break;
                            }

                            int sdkVersion = ((sdkVersionOverride != -1) ? sdkVersionOverride : DeviceProfile.getSdkVersion());

                            for (String targetVersion : targetVersions.split(","))
                            {
                                if (targetVersion != null)
                                {
                                    try
                                    {
                                        int version = Integer.parseInt(targetVersion.trim());
                                        if (sdkVersion == version)
                                        {
                                            // 一致しているので、設定を有効化。
                                            this.dialogButtonCollapsed = true;
                                            break;
                                        }
                                    }
                                    catch (NumberFormatException ex)
                                    {
                                        Logger.warning("DeviceProfile", "failed to parse targetVersion for dialog-button-collapsed attribute. value=[" + targetVersion + "]", ex);
                                    }
                                }
                            }
                            break;
                        }
                        // These two categories apply the same version rule through
                        // matchesTargetVersion.
                        case CHECK_NW_SUSPEND_EVENT:
                        {
                            if (matchesTargetVersion(attributes.getValue("targetVersion")))
                            {
                                this.checkNwSuspendEvent = true;
                            }
                            break;
                        }
                        case ENABLE_SLIDE_END_CALL_BUTTON:
                        {
                            if (matchesTargetVersion(attributes.getValue("targetVersion")))
                            {
                                this.enableSlideEndCallButton = true;
                            }
                            break;
                        }
                        // Has no version filter. As the last case, it needs no break.
                        case PROXIMITY_METHOD_CALL:
                            this.proximityMethodCall = true;
                    }
                }
            }
        }

        /**
         * Returns true for a missing or "*" list, or when any comma-separated entry, after
         * trimming, equals the SDK level (sdkVersionOverride when it is set). Example: "28,30" on
         * SDK 29 returns false. The warning logs the whole list rather than the entry that failed
         * to parse.
         */
        private boolean matchesTargetVersion(String targetVersions)
        {
            if (targetVersions == null)
            {
                // 全バージョン対象。
                return true;
            }
            if ("*".equals(targetVersions))
            {
                // 全バージョン対象。
                return true;
            }

            int sdkVersion = ((sdkVersionOverride != -1) ? sdkVersionOverride : DeviceProfile.getSdkVersion());

            for (String targetVersion : targetVersions.split(","))
            {
                if (targetVersion != null)
                {
                    try
                    {
                        int version = Integer.parseInt(targetVersion.trim());
                        if (sdkVersion == version)
                        {
                            // 一致している。
                            return true;
                        }
                    }
                    catch (NumberFormatException ex)
                    {
                        Logger.warning("DeviceProfile", "failed to parse targetVersion. value=[" + targetVersions + "]", ex);
                    }
                }
            }

            return false;
        }
    }
}
