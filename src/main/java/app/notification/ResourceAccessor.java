/*
 * Hands out small accessor objects, one kind per getter, whose own getters return fixed int
 * resource ids from constant classes such as StringIds, IconIds, AppIds, ColorIds and DimenIds,
 * with -1 where an id is absent. Every accessor is a non-static inner class, so it exists only
 * through an enclosing ResourceAccessor, and each getter call builds a new one holding no fields
 * of its own. A subclass can override these getters, or return subclasses of the accessors, to
 * supply different ids. The base getNotificationFactory and the DimenAccessor edge getters throw
 * until a subclass replaces them.
 */
package app.notification;

/**
 * Resource accessor base class for nested resource access.
 * Provides accessors for strings, dimensions, integers,
 * attributes, drawables, colors, and styles.
 */
public class ResourceAccessor {

    /**
     * Gets the dimension (and status-icon) accessor. Not available in this class; always throws,
     * so a provider overrides it.
     *
     * @return DimenAccessor instance
     */
    public DimenAccessor getNotificationFactory() {
        // throw null raises a NullPointerException at this point, so a caller reaching the base
        // version gets an unchecked exception instead of a DimenAccessor and has no null result to
        // test for.
        throw null;
    }

    /**
     * Gets the style resource accessor.
     *
     * @return StyleAccessor instance
     */
    public StyleAccessor getStyleAccessor() {
        // Each call allocates a fresh StyleAccessor bound to this instance; because the inner
        // class has no fields, two instances return the same ids and either can be used.
        return new StyleAccessor();
    }

    /**
     * Gets the drawable resource accessor.
     *
     * @return DrawableAccessor instance
     */
    public DrawableAccessor getDrawableAccessor() {
        // The accessor returned here has two getters, one for each IconIds constant, and reads no
        // Context or resources.
        return new DrawableAccessor();
    }

    /**
     * Gets the integer resource accessor.
     *
     * @return IntegerAccessor instance
     */
    public IntegerAccessor getIntegerAccessor() {
        // Its one getter returns AppIds.APP_ICON, so every integer lookup through this base class
        // yields that single id.
        return new IntegerAccessor();
    }

    /**
     * Gets the string resource accessor.
     *
     * @return StringAccessor instance
     */
    public StringAccessor getStringAccessor() {
        // Several string getters return -1, so a caller needs to compare the result with -1 before
        // using it as a resource id; every StringIds constant it can return is positive, so -1
        // never clashes with a real id.
        return new StringAccessor();
    }

    /**
     * Gets the attr resource accessor.
     *
     * @return AttrAccessor instance
     */
    public AttrAccessor getAttrAccessor() {
        // The accessor returned has only getAttrId, which yields -1, so every attr lookup through
        // this base class reports that no id exists.
        return new AttrAccessor();
    }

    /**
     * Gets the color resource accessor.
     *
     * @return ColorAccessor instance
     */
    public ColorAccessor getColorAccessor() {
        // The returned accessor maps getA through getG one-to-one onto ColorIds.COLOR_A through
        // COLOR_G, seven getters in all.
        return new ColorAccessor();
    }

    /**
     * Accessor for dimension resources; none are available, so every getter throws.
     */
    public class DimenAccessor {
        /**
         * Every edge getter in this class raises a NullPointerException through throw null, and
         * none returns a value; a provider overrides them.
         */
        public int getLeftDimen() {
            // The four edges come from four separate getters, so a subclass that overrides only
            // some of them leaves the others still throwing when called.
            throw null;
        }

        /**
         * Top edge, with the same throwing default as the left edge.
         */
        public int getTopDimen() {
            throw null;
        }

        /**
         * Right edge; it throws in the same way until overridden.
         */
        public int getRightDimen() {
            throw null;
        }

        /**
         * Bottom edge, the last of the four throwing getters.
         */
        public int getBottomDimen() {
            throw null;
        }

        /** Status icons of the service notification; -1: this provider has none. */
        public int getDisconnectedIcon() { return -1; }
        /**
         * Returns the same -1 sentinel as getDisconnectedIcon; a caller has to treat -1 as no icon
         * before passing it to a method such as NotificationCompat.Builder.setSmallIcon, which
         * takes a drawable id.
         */
        public int getDownIcon() { return -1; }
        /**
         * Registered state icon, also -1 in this base class.
         */
        public int getRegIcon() { return -1; }
        /**
         * Up state icon; with all four returning -1, this base class supplies no status icon at
         * all.
         */
        public int getUpIcon() { return -1; }
    }

    /**
     * Holds no state: each getter returns one ColorIds constant and does no resource lookup, so
     * turning the id into an actual color still needs a Context later.
     */
    public class ColorAccessor {
        public int getA() {
            return ColorIds.COLOR_A;
        }

        public int getB() {
            return ColorIds.COLOR_B;
        }

        public int getC() {
            return ColorIds.COLOR_C;
        }

        public int getD() {
            return ColorIds.COLOR_D;
        }

        public int getE() {
            return ColorIds.COLOR_E;
        }

        public int getF() {
            return ColorIds.COLOR_F;
        }

        /**
         * COLOR_G is the last of the seven; a new color needs both a ColorIds constant and a
         * getter here before it can be reached through this accessor.
         */
        public int getG() {
            return ColorIds.COLOR_G;
        }
    }

    /**
     * Accessor for drawable resources.
     * Provides access to all drawable resources.
     */
    public class DrawableAccessor {
        /**
         * getIconId returns IconIds.ICON_SMALL and getIconAltId returns IconIds.ICON_LARGE;
         * nothing else in this class reads IconIds.
         */
        public int getIconId() { return IconIds.ICON_SMALL; }
        public int getIconAltId() { return IconIds.ICON_LARGE; }
    }

    /**
     * Nested style resource accessor.
     * Provides access to all style resources.
     */
    public class StyleAccessor {
        /**
         * Every getter in this style accessor reads a DimenIds constant; the uppercase run
         * getUpperA to getUpperR maps onto DIMEN_UPPER_A to DIMEN_UPPER_R, eighteen getters.
         */
        public int getUpperA() { return DimenIds.DIMEN_UPPER_A; }
        public int getUpperB() { return DimenIds.DIMEN_UPPER_B; }
        public int getUpperC() { return DimenIds.DIMEN_UPPER_C; }
        public int getUpperD() { return DimenIds.DIMEN_UPPER_D; }
        public int getUpperE() { return DimenIds.DIMEN_UPPER_E; }
        public int getUpperF() { return DimenIds.DIMEN_UPPER_F; }
        public int getUpperG() { return DimenIds.DIMEN_UPPER_G; }
        public int getUpperH() { return DimenIds.DIMEN_UPPER_H; }
        public int getUpperI() { return DimenIds.DIMEN_UPPER_I; }
        public int getUpperJ() { return DimenIds.DIMEN_UPPER_J; }
        public int getUpperK() { return DimenIds.DIMEN_UPPER_K; }
        public int getUpperL() { return DimenIds.DIMEN_UPPER_L; }
        public int getUpperM() { return DimenIds.DIMEN_UPPER_M; }
        public int getUpperN() { return DimenIds.DIMEN_UPPER_N; }
        public int getUpperO() { return DimenIds.DIMEN_UPPER_O; }
        public int getUpperP() { return DimenIds.DIMEN_UPPER_P; }
        public int getUpperQ() { return DimenIds.DIMEN_UPPER_Q; }
        public int getUpperR() { return DimenIds.DIMEN_UPPER_R; }
        /**
         * The lowercase run getA to getZ maps onto DIMEN_A to DIMEN_Z, twenty-six getters, for
         * forty-four in the class.
         */
        public int getA() { return DimenIds.DIMEN_A; }
        public int getB() { return DimenIds.DIMEN_B; }
        public int getC() { return DimenIds.DIMEN_C; }
        public int getD() { return DimenIds.DIMEN_D; }
        public int getE() { return DimenIds.DIMEN_E; }
        public int getF() { return DimenIds.DIMEN_F; }
        public int getG() { return DimenIds.DIMEN_G; }
        public int getH() { return DimenIds.DIMEN_H; }
        public int getI() { return DimenIds.DIMEN_I; }
        public int getJ() { return DimenIds.DIMEN_J; }
        public int getK() { return DimenIds.DIMEN_K; }
        public int getL() { return DimenIds.DIMEN_L; }
        public int getM() { return DimenIds.DIMEN_M; }
        public int getN() { return DimenIds.DIMEN_N; }
        public int getO() { return DimenIds.DIMEN_O; }
        public int getP() { return DimenIds.DIMEN_P; }
        public int getQ() { return DimenIds.DIMEN_Q; }
        public int getR() { return DimenIds.DIMEN_R; }
        public int getS() { return DimenIds.DIMEN_S; }
        public int getT() { return DimenIds.DIMEN_T; }
        public int getU() { return DimenIds.DIMEN_U; }
        public int getV() { return DimenIds.DIMEN_V; }
        public int getW() { return DimenIds.DIMEN_W; }
        public int getX() { return DimenIds.DIMEN_X; }
        public int getY() { return DimenIds.DIMEN_Y; }
        public int getZ() { return DimenIds.DIMEN_Z; }
    }

    /**
     * Accessor for integer resources.
     */
    public class IntegerAccessor {
        public int getAppIcon() {
            // The fully qualified name resolves to the AppIds class of this same package; the
            // value is a compile-time constant, so it is copied into this method when compiled.
            return app.notification.AppIds.APP_ICON;
        }
    }

    /**
     * Nested string resource accessor.
     * Getters without a string resource return -1.
     */
    public class StringAccessor {
        /**
         * The SDK's own defaults: each named getter returns an SDK string id (StringIds), which the
         * app's provider overrides with its defval_* or notify_* string. The getters still named
         * after letters (getV1 ... getUpperW1) are slots no provider fills.
         */
        public int getTerminalProduct() { return StringIds.STRING_UPPER_A; }
        /**
         * The named getters interleave several runs of StringIds; for example getNgnHttpAddr
         * returns STRING_Z0 and getNgnHttpPort the next value, STRING_UPPER_A0, so related
         * settings sit on adjacent ids.
         */
        public int getNgnHttpAddr() { return StringIds.STRING_Z0; }
        /**
         * getUpperA1, getPrivateUid, getUpperB1, getUpperC1 and getUpperD1 all return -1, so none
         * of them yields a string id here.
         */
        public int getUpperA1() { return -1; }
        public int getPrivateUid() { return -1; }
        public int getNgnHttpPort() { return StringIds.STRING_UPPER_A0; }
        public int getUpperB1() { return -1; }
        public int getPublicUid() { return StringIds.STRING_UPPER_B; }
        public int getNgnMode() { return StringIds.STRING_UPPER_B0; }
        public int getUpperC1() { return -1; }
        public int getRandomUsrinfo() { return StringIds.STRING_UPPER_C; }
        public int getNgnTerminalType() { return StringIds.STRING_UPPER_C0; }
        public int getUpperD1() { return -1; }
        public int getGlobalLocation() { return StringIds.STRING_UPPER_D; }
        public int getPauthInvOnly() { return StringIds.STRING_UPPER_D0; }
        /**
         * From getUpperE1 on, the UpperX1 getters return STRING_R1, STRING_S1 and onward, except
         * getUpperF1 and getUpperO1, which return -1.
         */
        public int getUpperE1() { return StringIds.STRING_R1; }
        public int getSharedCredential() { return StringIds.STRING_UPPER_E; }
        public int getPcscfAddr() { return StringIds.STRING_UPPER_E0; }
        public int getUpperF1() { return -1; }
        public int getAuthRegOnly() { return StringIds.STRING_UPPER_F; }
        public int getPcscfSipPort() { return StringIds.STRING_UPPER_F0; }
        public int getUpperG1() { return StringIds.STRING_S1; }
        public int getEnablePushCall() { return StringIds.STRING_UPPER_G; }
        public int getTlsCipherSuite() { return StringIds.STRING_UPPER_G0; }
        public int getUpperH1() { return StringIds.STRING_T1; }
        public int getPushCallTimeoutOffset() { return StringIds.STRING_UPPER_H; }
        public int getTlsConfirmServerCert() { return StringIds.STRING_UPPER_H0; }
        public int getUpperI1() { return StringIds.STRING_U1; }
        /**
         * Channel getters come in name and id pairs on consecutive constants: getSoundChannel
         * returns STRING_UPPER_I and getSoundChannelId STRING_UPPER_J, and the IMS, missed-call,
         * high-priority IMS and group pairs continue through STRING_UPPER_R.
         */
        public int getSoundChannel() { return StringIds.STRING_UPPER_I; }
        public int getTlsConfirmServerCertCn() { return StringIds.STRING_UPPER_I0; }
        public int getUpperJ1() { return StringIds.STRING_V1; }
        public int getSoundChannelId() { return StringIds.STRING_UPPER_J; }
        public int getTlsTransportWifi() { return StringIds.STRING_UPPER_J0; }
        public int getUpperK1() { return StringIds.STRING_W1; }
        public int getImsChannel() { return StringIds.STRING_UPPER_K; }
        public int getTlsTransport3g() { return StringIds.STRING_UPPER_K0; }
        public int getUpperL1() { return StringIds.STRING_X1; }
        public int getImsChannelId() { return StringIds.STRING_UPPER_L; }
        public int getTlsTransportUnknown() { return StringIds.STRING_UPPER_L0; }
        public int getUpperM1() { return StringIds.STRING_Y1; }
        public int getMissedCallChannel() { return StringIds.STRING_UPPER_M; }
        public int getCheckStale() { return StringIds.STRING_UPPER_M0; }
        public int getUpperN1() { return StringIds.STRING_Z1; }
        public int getMissedCallChannelId() { return StringIds.STRING_UPPER_N; }
        /**
         * Returns -1, so this setting has no string id here, while its neighbour getNoOutboundTags
         * returns STRING_UPPER_N0.
         */
        public int getForceOutbound() { return -1; }
        public int getUpperO1() { return -1; }
        public int getImsHighPriorityChannel() { return StringIds.STRING_UPPER_O; }
        public int getNoOutboundTags() { return StringIds.STRING_UPPER_N0; }
        public int getUpperP1() { return StringIds.STRING_UPPER_A1; }
        public int getImsHighPriorityChannelId() { return StringIds.STRING_UPPER_P; }
        public int getQuickFlow() { return StringIds.STRING_UPPER_O0; }
        public int getUpperQ1() { return StringIds.STRING_UPPER_B1; }
        public int getGroup() { return StringIds.STRING_UPPER_Q; }
        public int getSipIpHeaderTos() { return -1; }
        public int getUpperR1() { return StringIds.STRING_UPPER_C1; }
        public int getGroupId() { return StringIds.STRING_UPPER_R; }
        public int getSipMaxPort() { return StringIds.STRING_UPPER_P0; }
        public int getUpperS1() { return StringIds.STRING_UPPER_D1; }
        public int getPushCallAckTimeout() { return StringIds.STRING_UPPER_S; }
        public int getSipMinPort() { return StringIds.STRING_UPPER_Q0; }
        public int getUpperT1() { return StringIds.STRING_UPPER_E1; }
        public int getBeagleTitle() { return StringIds.STRING_UPPER_T; }
        public int getSipOutbound() { return StringIds.STRING_UPPER_R0; }
        public int getUpperU1() { return StringIds.STRING_UPPER_F1; }
        /**
         * The status text getters run from getTextStarting at STRING_UPPER_U through
         * getTextRecovering at STRING_UPPER_Z, then continue with setting error, network
         * disconnected and network blocked at STRING_A0, STRING_B0 and STRING_C0.
         */
        public int getTextStarting() { return StringIds.STRING_UPPER_U; }
        public int getSipTimer() { return StringIds.STRING_UPPER_S0; }
        public int getUpperV1() { return StringIds.STRING_UPPER_G1; }
        public int getTextStarted() { return StringIds.STRING_UPPER_V; }
        public int getUseAllow() { return StringIds.STRING_UPPER_T0; }
        public int getUpperW1() { return StringIds.STRING_UPPER_H1; }
        public int getTextStopping() { return StringIds.STRING_UPPER_W; }
        public int getUseExpires() { return StringIds.STRING_UPPER_U0; }
        public int getTextStopped() { return StringIds.STRING_UPPER_X; }
        public int getPrefTag() { return StringIds.STRING_UPPER_V0; }
        public int getTextTerminated() { return StringIds.STRING_UPPER_Y; }
        public int getDisplay() { return StringIds.STRING_UPPER_W0; }
        /**
         * getResourceAfterBeagleTitle, getResourceAfterQuickFlow and
         * getResourceAfterTickTerminated take STRING_A, STRING_B and STRING_C, the three lowest
         * single-letter ids.
         */
        public int getResourceAfterBeagleTitle() { return StringIds.STRING_A; }
        public int getTextRecovering() { return StringIds.STRING_UPPER_Z; }
        public int getMilenageK() { return StringIds.STRING_UPPER_X0; }
        public int getResourceAfterQuickFlow() { return StringIds.STRING_B; }
        public int getTextSettingError() { return StringIds.STRING_A0; }
        public int getMilenageOp() { return StringIds.STRING_UPPER_Y0; }
        public int getResourceAfterTickTerminated() { return StringIds.STRING_C; }
        public int getTextNetDisconnected() { return StringIds.STRING_B0; }
        public int getEnableNwprof() { return StringIds.STRING_UPPER_Z0; }
        /**
         * Each of eight network profiles has a ping-interval and a pong-expires getter on
         * consecutive constants: profile 1 takes STRING_D and STRING_E, and profile 8 takes
         * STRING_R and STRING_S.
         */
        public int getNwprof1PingInterval() { return StringIds.STRING_D; }
        public int getTextNetBlocked() { return StringIds.STRING_C0; }
        public int getBatterySaveMode() { return StringIds.STRING_A1; }
        public int getNwprof1PongExpires() { return StringIds.STRING_E; }
        /**
         * The tick getters follow the text getters state by state, nine in all: getTickStarting
         * returns STRING_D0 and getTickNetBlocked STRING_L0.
         */
        public int getTickStarting() { return StringIds.STRING_D0; }
        public int getNoBlankAuth() { return StringIds.STRING_B1; }
        public int getNwprof2PingInterval() { return StringIds.STRING_F; }
        public int getTickStarted() { return StringIds.STRING_E0; }
        public int getWifiLock() { return StringIds.STRING_C1; }
        public int getNwprof2PongExpires() { return StringIds.STRING_G; }
        public int getTickStopping() { return StringIds.STRING_F0; }
        public int getFlowRecoverBase() { return StringIds.STRING_D1; }
        public int getNwprof3PingInterval() { return StringIds.STRING_H; }
        public int getTickStopped() { return StringIds.STRING_G0; }
        public int getFlowRecoverMax() { return StringIds.STRING_E1; }
        public int getNwprof3PongExpires() { return StringIds.STRING_I; }
        public int getTickTerminated() { return StringIds.STRING_H0; }
        public int getRegRecoveryGuardTimer() { return StringIds.STRING_F1; }
        public int getNwprof4PingInterval() { return StringIds.STRING_J; }
        public int getTickRecovering() { return StringIds.STRING_I0; }
        public int getDaemonRecovery() { return StringIds.STRING_G1; }
        public int getNwprof4PongExpires() { return StringIds.STRING_K; }
        public int getTickSettingError() { return StringIds.STRING_J0; }
        public int getAutoBoot() { return StringIds.STRING_H1; }
        public int getNwprof5PingInterval() { return StringIds.STRING_L; }
        public int getTickNetDisconnected() { return StringIds.STRING_K0; }
        public int getLogLevel() { return StringIds.STRING_I1; }
        public int getNwprof5PongExpires() { return StringIds.STRING_M; }
        public int getTickNetBlocked() { return StringIds.STRING_L0; }
        public int getClearReg() { return StringIds.STRING_J1; }
        public int getNwprof6PingInterval() { return StringIds.STRING_N; }
        public int getAlarmType() { return StringIds.STRING_M0; }
        public int getAcceptAnyRealm() { return StringIds.STRING_K1; }
        public int getNwprof6PongExpires() { return StringIds.STRING_O; }
        public int getTcpThreshold() { return StringIds.STRING_N0; }
        public int getPingMode() { return StringIds.STRING_L1; }
        public int getNwprof7PingInterval() { return StringIds.STRING_P; }
        public int getOptionsReqTimeout() { return StringIds.STRING_O0; }
        public int getStaticFlag() { return StringIds.STRING_M1; }
        public int getNwprof7PongExpires() { return StringIds.STRING_Q; }
        public int getInviteWaitTimer() { return StringIds.STRING_P0; }
        public int getAccessMode() { return StringIds.STRING_N1; }
        public int getNwprof8PingInterval() { return StringIds.STRING_R; }
        public int getRegPkg() { return StringIds.STRING_Q0; }
        public int getRegExpires() { return StringIds.STRING_O1; }
        public int getNwprof8PongExpires() { return StringIds.STRING_S; }
        public int getUseUdp3g() { return StringIds.STRING_R0; }
        public int getSpecMode() { return StringIds.STRING_P1; }
        /**
         * getUdpPingInterval, getPongExpires, getPingInterval, getEnableUdpPing, getEnableAuth,
         * getDigestPasswd and getPathTag take STRING_T through STRING_Z in that order.
         */
        public int getUdpPingInterval() { return StringIds.STRING_T; }
        public int getUseUdpOnly() { return StringIds.STRING_S0; }
        public int getHomeDomain() { return StringIds.STRING_Q1; }
        public int getPongExpires() { return StringIds.STRING_U; }
        public int getLocalAddr() { return StringIds.STRING_T0; }
        /**
         * Returns -1, so no string id exists for this setting.
         */
        public int getHash() { return -1; }
        public int getPingInterval() { return StringIds.STRING_V; }
        public int getLocalSipPort() { return StringIds.STRING_U0; }
        /**
         * The letter slots getV1, getW1, getX1, getY1 and getZ1 each return -1, interleaved with
         * the last named settings.
         */
        public int getV1() { return -1; }
        public int getEnableUdpPing() { return StringIds.STRING_W; }
        public int getTcpConnectTimeout() { return StringIds.STRING_V0; }
        public int getW1() { return -1; }
        public int getEnableAuth() { return StringIds.STRING_X; }
        public int getDelayRetrans200Invite() { return StringIds.STRING_W0; }
        public int getX1() { return -1; }
        public int getDigestPasswd() { return StringIds.STRING_Y; }
        public int getDefaultRetry() { return StringIds.STRING_X0; }
        public int getY1() { return -1; }
        public int getPathTag() { return StringIds.STRING_Z; }
        public int getNgnHgwTelnum() { return StringIds.STRING_Y0; }
        public int getZ1() { return -1; }
    }

    /**
     * Accessor for attr resources.
     * No attr resource is available, so -1 is returned.
     */
    public class AttrAccessor {
        public int getAttrId() {
            return -1;
        }
    }
}
