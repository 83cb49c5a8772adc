/*
 * Maps each IMS default-setting key to an int resource id through a one-line static getter that
 * forwards to an accessor on the statically imported clock. The accessor is read afresh on every
 * call, and nothing is cached here. The getters share no state and need no call order, so all the
 * logic lives in the accessor each one reads. One key, retransmission2xxTimeout, reads no accessor
 * at all.
 */
package resources;

import static app.notification.ServiceLocator.clock;

/**
 * Resource ids of the IMS service's default settings, under the names ImsSettingsAdapter uses.
 * Each getter reads the string accessor that ServiceLocator.install stored (the app's
 * VoipResourceProvider); -1: the app keeps no resource for it, so the caller's literal default
 * applies.
 */
public final class DefaultValues {

    /**
     * Each getter returns exactly what its clock accessor returns, so a -1 from the accessor
     * passes straight through to the caller. Where a key's name and its accessor's name differ,
     * the note on that line gives the accessor actually read.
     */
    public static final class ServiceKey {
        public static int acceptAnyRealm() { return clock.getAcceptAnyRealm(); }
        public static int appAccessMode() { return clock.getAccessMode(); }
        public static int appDigestPasswd() { return clock.getDigestPasswd(); }
        public static int appDisplay() { return clock.getDisplay(); }
        public static int appLocalAddr() { return clock.getLocalAddr(); }
        public static int appMilenageK() { return clock.getMilenageK(); }
        public static int appMilenageOp() { return clock.getMilenageOp(); }
        public static int appSipTimer() { return clock.getSipTimer(); }
        public static int appStaticFlag() { return clock.getStaticFlag(); }
        public static int authRegOnly() { return clock.getAuthRegOnly(); }
        public static int autoBoot() { return clock.getAutoBoot(); }
        public static int batterySaveMode() { return clock.getBatterySaveMode(); }
        public static int clearReg() { return clock.getClearReg(); }
        public static int daemonRecovery() { return clock.getDaemonRecovery(); }
        /**
         * daemonWait reads getInviteWaitTimer, so a search of the accessors by the key's name will
         * not find its source.
         */
        public static int daemonWait() { return clock.getInviteWaitTimer(); }
        public static int defaultRetry() { return clock.getDefaultRetry(); }
        /**
         * defvalHash reads getHash.
         */
        public static int defvalHash() { return clock.getHash(); }
        public static int delayRetrans200Invite() { return clock.getDelayRetrans200Invite(); }
        public static int enableAuth() { return clock.getEnableAuth(); }
        public static int enableNwprof() { return clock.getEnableNwprof(); }
        public static int enablePushCall() { return clock.getEnablePushCall(); }
        /**
         * enableSipOutbound reads getSipOutbound, while forceSipOutbound below reads
         * getForceOutbound. The two are separate accessors.
         */
        public static int enableSipOutbound() { return clock.getSipOutbound(); }
        /**
         * enableStaleCheck reads getCheckStale.
         */
        public static int enableStaleCheck() { return clock.getCheckStale(); }
        public static int enableUdpPing() { return clock.getEnableUdpPing(); }
        public static int flowRecoverBase() { return clock.getFlowRecoverBase(); }
        public static int flowRecoverMax() { return clock.getFlowRecoverMax(); }
        public static int forceSipOutbound() { return clock.getForceOutbound(); }
        public static int globalLocation() { return clock.getGlobalLocation(); }
        public static int homeDomain() { return clock.getHomeDomain(); }
        /**
         * ipHeaderTos reads getSipIpHeaderTos.
         */
        public static int ipHeaderTos() { return clock.getSipIpHeaderTos(); }
        public static int logLevel() { return clock.getLogLevel(); }
        public static int ngnHgwTelnum() { return clock.getNgnHgwTelnum(); }
        public static int ngnHttpAddr() { return clock.getNgnHttpAddr(); }
        public static int ngnHttpPort() { return clock.getNgnHttpPort(); }
        public static int ngnMode() { return clock.getNgnMode(); }
        public static int ngnTerminalType() { return clock.getNgnTerminalType(); }
        public static int noBlankAuth() { return clock.getNoBlankAuth(); }
        public static int noOutboundTags() { return clock.getNoOutboundTags(); }
        /**
         * Profiles 1 to 8 each take a ping interval and a pong expiry from accessors carrying the
         * same number, so profile n pairs nwprofnPingInterval with nwprofnPongExpires. Adding a
         * profile therefore needs both getters.
         */
        public static int nwprof1PingInterval() { return clock.getNwprof1PingInterval(); }
        public static int nwprof1PongExpires() { return clock.getNwprof1PongExpires(); }
        public static int nwprof2PingInterval() { return clock.getNwprof2PingInterval(); }
        public static int nwprof2PongExpires() { return clock.getNwprof2PongExpires(); }
        public static int nwprof3PingInterval() { return clock.getNwprof3PingInterval(); }
        public static int nwprof3PongExpires() { return clock.getNwprof3PongExpires(); }
        public static int nwprof4PingInterval() { return clock.getNwprof4PingInterval(); }
        public static int nwprof4PongExpires() { return clock.getNwprof4PongExpires(); }
        public static int nwprof5PingInterval() { return clock.getNwprof5PingInterval(); }
        public static int nwprof5PongExpires() { return clock.getNwprof5PongExpires(); }
        public static int nwprof6PingInterval() { return clock.getNwprof6PingInterval(); }
        public static int nwprof6PongExpires() { return clock.getNwprof6PongExpires(); }
        public static int nwprof7PingInterval() { return clock.getNwprof7PingInterval(); }
        public static int nwprof7PongExpires() { return clock.getNwprof7PongExpires(); }
        public static int nwprof8PingInterval() { return clock.getNwprof8PingInterval(); }
        public static int nwprof8PongExpires() { return clock.getNwprof8PongExpires(); }
        public static int optionsReqTimeout() { return clock.getOptionsReqTimeout(); }
        public static int pathTag() { return clock.getPathTag(); }
        public static int pauthInvOnly() { return clock.getPauthInvOnly(); }
        /**
         * pcscfIpv4Addr reads getPcscfAddr and pcscfPort reads getPcscfSipPort.
         */
        public static int pcscfIpv4Addr() { return clock.getPcscfAddr(); }
        public static int pcscfPort() { return clock.getPcscfSipPort(); }
        /**
         * The unnumbered pingInterval and pongExpires read accessors of their own, apart from the
         * eight profile pairs above.
         */
        public static int pingInterval() { return clock.getPingInterval(); }
        public static int pingMode() { return clock.getPingMode(); }
        public static int pongExpires() { return clock.getPongExpires(); }
        public static int prefTag() { return clock.getPrefTag(); }
        public static int privateUid() { return clock.getPrivateUid(); }
        public static int publicUid() { return clock.getPublicUid(); }
        /**
         * quickFlowRecovery reads getQuickFlow, and its timer on the next line reads
         * getResourceAfterQuickFlow.
         */
        public static int quickFlowRecovery() { return clock.getQuickFlow(); }
        public static int quickFlowRecoveryTimer() { return clock.getResourceAfterQuickFlow(); }
        public static int randomUsrinfo() { return clock.getRandomUsrinfo(); }
        public static int regExpires() { return clock.getRegExpires(); }
        public static int regRecoveryGuardTimer() { return clock.getRegRecoveryGuardTimer(); }
        /**
         * reginfoMode reads getRegPkg.
         */
        public static int reginfoMode() { return clock.getRegPkg(); }
        /**
         * Returns -1 on every call without consulting clock, so this key never has an app resource
         * and its literal default is the only value it ever gets.
         */
        public static int retransmission2xxTimeout() { return -1; }
        public static int sharedCredential() { return clock.getSharedCredential(); }
        /**
         * sipLastPort reads getLocalSipPort, while the max and min port keys beside it read
         * accessors matching their own names.
         */
        public static int sipLastPort() { return clock.getLocalSipPort(); }
        public static int sipMaxPort() { return clock.getSipMaxPort(); }
        public static int sipMinPort() { return clock.getSipMinPort(); }
        public static int specMode() { return clock.getSpecMode(); }
        public static int tcpConnectTimeout() { return clock.getTcpConnectTimeout(); }
        public static int tcpThreshold() { return clock.getTcpThreshold(); }
        public static int terminalProduct() { return clock.getTerminalProduct(); }
        public static int tlsCipherSuite() { return clock.getTlsCipherSuite(); }
        public static int tlsConfirmServerCert() { return clock.getTlsConfirmServerCert(); }
        public static int tlsConfirmServerCertCn() { return clock.getTlsConfirmServerCertCn(); }
        public static int tlsTransport3g() { return clock.getTlsTransport3g(); }
        /**
         * tlsTransportMandatory reads getTlsTransportUnknown, unlike its 3g and wifi neighbours,
         * which read accessors with matching names.
         */
        public static int tlsTransportMandatory() { return clock.getTlsTransportUnknown(); }
        public static int tlsTransportWifi() { return clock.getTlsTransportWifi(); }
        public static int udpPingInterval() { return clock.getUdpPingInterval(); }
        public static int useAllow() { return clock.getUseAllow(); }
        public static int useExpires() { return clock.getUseExpires(); }
        public static int useUdp3g() { return clock.getUseUdp3g(); }
        public static int wifiLock() { return clock.getWifiLock(); }
    }
}
