/*
 * Resource ids for the IMS status screen and the user and TLS preference screens, split into
 * nested classes by kind: layout, preference XML, preference strings, status labels and defaults,
 * and status view ids. Every method is a static one-liner. The ones that read clock fetch the id
 * on each call, so they follow whatever ServiceLocator holds at that moment and need it set first.
 * The rest return fixed R constants. Nothing here resolves text; callers pass the returned int on
 * to the resource system.
 */
package res;

import static app.notification.ServiceLocator.clock;

import com.garrebex.voip.android.sdk050voip.R;

/**
 * Ids of the IMS status and user/TLS admin screens. Default values are read from the string
 * accessor that ServiceLocator.install stored (the app's VoipResourceProvider); labels, views and
 * screens are the app's own resources.
 */
public final class ResourceIds {

    /**
     * The only layout id, a fixed R constant, unlike the clock-backed defaults.
     */
    public static final class LayoutIds {
        public static int imsStatus() { return R.layout.ims_status; }
    }

    /**
     * Two preference XML ids live in separate classes: tlsPrefs here for TLS settings, and
     * prefScreen in Xmls for user settings.
     */
    public static final class PrefScreenResources {
        public static int tlsPrefs() { return R.xml.ims_tls_preferences; }
    }

    public static final class Xmls {
        public static int prefScreen() { return R.xml.ims_user_preferences; }
    }

    /**
     * Strings for the user preference screen. Only the home domain, private uid and public uid
     * defaults come from clock; the IMSI and SIM mode defaults, the message and the SIM mode
     * summaries are fixed app strings.
     */
    public static final class Strings {
        /**
         * Returns the same id as StringIds.defaultHomeDomain, since both read clock.getHomeDomain.
         * defaultPrivateUid and defaultPublicUid are duplicated there in the same way, so changing
         * one copy alone lets the two screens disagree.
         */
        public static int defaultHomeDomain() { return clock.getHomeDomain(); }
        public static int defaultImsi() { return R.string.ims_user_default_imsi; }
        public static int defaultPrivateUid() { return clock.getPrivateUid(); }
        public static int defaultPublicUid() { return clock.getPublicUid(); }
        public static int defaultSimMode() { return R.string.ims_user_default_sim_mode; }
        public static int msgSimautoNotallowed() { return R.string.ims_user_msg_simauto_notallowed; }
        /**
         * There are three SIM mode summaries: ISIM manual, USIM auto and USIM manual.
         */
        public static int prefSimmodeSummIsimmanual() { return R.string.ims_user_pref_simmode_summ_isimmanual; }
        public static int prefSimmodeSummUsimauto() { return R.string.ims_user_pref_simmode_summ_usimauto; }
        public static int prefSimmodeSummUsimmanual() { return R.string.ims_user_pref_simmode_summ_usimmanual; }
    }

    /**
     * Labels and defaults for the status screen. Every default method reads a clock getter, mostly
     * of the matching name, and every Label method returns a fixed R.string id.
     */
    public static final class StringIds {
        public static int accessModeDefaultLabel() { return R.string.ims_status_access_mode_default_label; }
        public static int accessModeImsLabel() { return R.string.ims_status_access_mode_ims_label; }
        public static int accessModeTestLabel() { return R.string.ims_status_access_mode_test_label; }
        public static int defaultAccessMode() { return clock.getAccessMode(); }
        public static int defaultCheckStale() { return clock.getCheckStale(); }
        public static int defaultClearReg() { return clock.getClearReg(); }
        /**
         * Like every default here, this returns only a resource id, never the text behind it.
         */
        public static int defaultDigestPasswd() { return clock.getDigestPasswd(); }
        public static int defaultDisplay() { return clock.getDisplay(); }
        public static int defaultEnableAuth() { return clock.getEnableAuth(); }
        public static int defaultForceOutbound() { return clock.getForceOutbound(); }
        public static int defaultGlobalLocation() { return clock.getGlobalLocation(); }
        public static int defaultHomeDomain() { return clock.getHomeDomain(); }
        public static int defaultLocalSipPort() { return clock.getLocalSipPort(); }
        public static int defaultMilenageK() { return clock.getMilenageK(); }
        public static int defaultMilenageOp() { return clock.getMilenageOp(); }
        public static int defaultNoBlankAuth() { return clock.getNoBlankAuth(); }
        public static int defaultNoOutboundTags() { return clock.getNoOutboundTags(); }
        public static int defaultPathTag() { return clock.getPathTag(); }
        public static int defaultPcscfAddr() { return clock.getPcscfAddr(); }
        /**
         * The one default whose getter name differs: the port default comes from getPcscfSipPort.
         */
        public static int defaultPcscfPort() { return clock.getPcscfSipPort(); }
        public static int defaultPingInterval() { return clock.getPingInterval(); }
        public static int defaultPingMode() { return clock.getPingMode(); }
        public static int defaultPongExpires() { return clock.getPongExpires(); }
        public static int defaultPrefTag() { return clock.getPrefTag(); }
        public static int defaultPrivateUid() { return clock.getPrivateUid(); }
        public static int defaultPublicUid() { return clock.getPublicUid(); }
        public static int defaultQuickFlow() { return clock.getQuickFlow(); }
        public static int defaultRandomUsrinfo() { return clock.getRandomUsrinfo(); }
        public static int defaultRegExpires() { return clock.getRegExpires(); }
        public static int defaultRegPkg() { return clock.getRegPkg(); }
        public static int defaultSipOutbound() { return clock.getSipOutbound(); }
        public static int defaultSipTimer() { return clock.getSipTimer(); }
        public static int defaultStaticFlag() { return clock.getStaticFlag(); }
        public static int defaultTcpThreshold() { return clock.getTcpThreshold(); }
        public static int defaultTlsTransport3g() { return clock.getTlsTransport3g(); }
        public static int defaultTlsTransportWifi() { return clock.getTlsTransportWifi(); }
        public static int defaultUseAllow() { return clock.getUseAllow(); }
        public static int defaultUseExpires() { return clock.getUseExpires(); }
        public static int defaultUseUdp3g() { return clock.getUseUdp3g(); }
        public static int defaultUseUdpOnly() { return clock.getUseUdpOnly(); }
        /**
         * The label ids from here on are all fixed R.string constants, so unlike the defaults
         * above they do not depend on ServiceLocator.
         */
        public static int falseLabel() { return R.string.ims_status_false_label; }
        public static int noLocalAddrLabel() { return R.string.ims_status_no_local_addr_label; }
        /**
         * Ping mode has two labels, extended and RFC 5626, beside defaultPingMode above.
         */
        public static int pingModeExtendedLabel() { return R.string.ims_status_ping_mode_extended_label; }
        public static int pingModeRfc5626Label() { return R.string.ims_status_ping_mode_rfc5626_label; }
        /**
         * The SIP timer has three labels: 3GPP, other and RFC 3261.
         */
        public static int sipTimer3gppLabel() { return R.string.ims_status_sip_timer3gpp_label; }
        public static int sipTimerOtherLabel() { return R.string.ims_status_sip_timer_other_label; }
        public static int sipTimerRfc3261Label() { return R.string.ims_status_sip_timer_rfc3261_label; }
        public static int staticFlagOffLabel() { return R.string.ims_status_static_flag_off_label; }
        public static int staticFlagOnLabel() { return R.string.ims_status_static_flag_on_label; }
        public static int trueLabel() { return R.string.ims_status_true_label; }
    }

    /**
     * Status view ids: one per setting that has a default in StringIds, plus enablerStateView,
     * frameworkStateView and localAddrView, which have no matching default.
     */
    public static final class ViewIds {
        public static int accessModeView() { return R.id.ims_status_access_mode_view; }
        public static int checkStaleView() { return R.id.ims_status_check_stale_view; }
        public static int clearRegView() { return R.id.ims_status_clear_reg_view; }
        public static int digestPasswdView() { return R.id.ims_status_digest_passwd_view; }
        public static int displayView() { return R.id.ims_status_display_view; }
        public static int enableAuthView() { return R.id.ims_status_enable_auth_view; }
        public static int enablerStateView() { return R.id.ims_status_enabler_state_view; }
        public static int forceOutboundView() { return R.id.ims_status_force_outbound_view; }
        public static int frameworkStateView() { return R.id.ims_status_framework_state_view; }
        public static int globalLocationView() { return R.id.ims_status_global_location_view; }
        public static int homeDomainView() { return R.id.ims_status_home_domain_view; }
        public static int localAddrView() { return R.id.ims_status_local_addr_view; }
        public static int localSipPortView() { return R.id.ims_status_local_sip_port_view; }
        /**
         * The resource name here is ims_status_milenage_kview, with no underscore before view; a
         * resource rename must match this exact name.
         */
        public static int milenageKView() { return R.id.ims_status_milenage_kview; }
        public static int milenageOpView() { return R.id.ims_status_milenage_op_view; }
        public static int noBlankAuthView() { return R.id.ims_status_no_blank_auth_view; }
        public static int noOutboundTagsView() { return R.id.ims_status_no_outbound_tags_view; }
        public static int pathTagView() { return R.id.ims_status_path_tag_view; }
        /**
         * The P-CSCF address and port views pair with defaultPcscfAddr and defaultPcscfPort.
         */
        public static int pcscfAddrView() { return R.id.ims_status_pcscf_addr_view; }
        public static int pcscfPortView() { return R.id.ims_status_pcscf_port_view; }
        public static int pingIntervalView() { return R.id.ims_status_ping_interval_view; }
        public static int pingModeView() { return R.id.ims_status_ping_mode_view; }
        public static int pongExpiresView() { return R.id.ims_status_pong_expires_view; }
        public static int prefTagView() { return R.id.ims_status_pref_tag_view; }
        public static int privateUidView() { return R.id.ims_status_private_uid_view; }
        public static int publicUidView() { return R.id.ims_status_public_uid_view; }
        public static int quickFlowView() { return R.id.ims_status_quick_flow_view; }
        public static int randomUsrinfoView() { return R.id.ims_status_random_usrinfo_view; }
        public static int regExpiresView() { return R.id.ims_status_reg_expires_view; }
        public static int regPkgView() { return R.id.ims_status_reg_pkg_view; }
        public static int sipOutboundView() { return R.id.ims_status_sip_outbound_view; }
        public static int sipTimerView() { return R.id.ims_status_sip_timer_view; }
        public static int staticFlagView() { return R.id.ims_status_static_flag_view; }
        public static int tcpThresholdView() { return R.id.ims_status_tcp_threshold_view; }
        /**
         * TLS transport has separate 3G and Wi-Fi views, matching the two TLS transport defaults.
         */
        public static int tlsTransport3gView() { return R.id.ims_status_tls_transport3g_view; }
        public static int tlsTransportWifiView() { return R.id.ims_status_tls_transport_wifi_view; }
        public static int useAllowView() { return R.id.ims_status_use_allow_view; }
        public static int useExpiresView() { return R.id.ims_status_use_expires_view; }
        /**
         * The UDP views follow the same pairing: useUdp3g and useUdpOnly each have a default in
         * StringIds.
         */
        public static int useUdp3gView() { return R.id.ims_status_use_udp3g_view; }
        public static int useUdpOnlyView() { return R.id.ims_status_use_udp_only_view; }
    }
}
