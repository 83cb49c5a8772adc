/*
 * Holds the fixed int ids that the string accessor returns, one public static final field each;
 * every value is positive and differs from every other. Being compile-time constants, they are
 * copied into each class that reads them, so a new value here only takes effect once those classes
 * are recompiled.
 */
package app.notification;

/**
 * Constants for string resource IDs.
 */
public final class StringIds {
    
    /**
     * Returned by getTerminalProduct; it is declared apart from the uppercase run that starts at
     * STRING_UPPER_B further down.
     */
    public static final int STRING_UPPER_A = 2131886354;
    /**
     * STRING_A to STRING_C back the three getResourceAfter getters, and STRING_D to STRING_S back
     * the eight profile ping and pong pairs, so the values rise with the profile number.
     */
    public static final int STRING_A = 2131886134;
    public static final int STRING_B = 2131886139;
    public static final int STRING_C = 2131886143;
    public static final int STRING_D = 2131886144;
    public static final int STRING_E = 2131886145;
    public static final int STRING_F = 2131886148;
    public static final int STRING_G = 2131886149;
    public static final int STRING_H = 2131886151;
    public static final int STRING_I = 2131886152;
    public static final int STRING_J = 2131886153;
    public static final int STRING_K = 2131886158;
    public static final int STRING_L = 2131886171;
    public static final int STRING_M = 2131886172;
    public static final int STRING_N = 2131886190;
    public static final int STRING_O = 2131886191;
    public static final int STRING_P = 2131886192;
    public static final int STRING_Q = 2131886198;
    public static final int STRING_R = 2131886199;
    public static final int STRING_S = 2131886221;
    public static final int STRING_T = 2131886222;
    /**
     * STRING_T to STRING_Z back the UDP ping interval, pong expiry, ping interval, UDP ping flag,
     * auth flag, digest password and path tag getters, in that order.
     */
    public static final int STRING_U = 2131886230;
    public static final int STRING_V = 2131886237;
    public static final int STRING_W = 2131886238;
    public static final int STRING_X = 2131886239;
    public static final int STRING_Y = 2131886257;
    public static final int STRING_Z = 2131886258;
    /**
     * A0 to C0 are the setting-error, disconnected and blocked texts, and D0 to L0 the nine tick
     * states; these values lie far above the single-letter run.
     */
    public static final int STRING_A0 = 2131887651;
    public static final int STRING_B0 = 2131887652;
    public static final int STRING_C0 = 2131887656;
    public static final int STRING_D0 = 2131887677;
    public static final int STRING_E0 = 2131887678;
    public static final int STRING_F0 = 2131887691;
    public static final int STRING_G0 = 2131887692;
    public static final int STRING_H0 = 2131887693;
    public static final int STRING_I0 = 2131887694;
    public static final int STRING_J0 = 2131887695;
    public static final int STRING_K0 = 2131887697;
    public static final int STRING_L0 = 2131887698;
    public static final int STRING_M0 = 2131887699;
    /**
     * N0 to Z0 back settings from the TCP threshold and options timeout through the registration
     * package and local ports, ending at Z0 for the NGN HTTP address.
     */
    public static final int STRING_N0 = 2131887700;
    public static final int STRING_O0 = 2131887701;
    public static final int STRING_P0 = 2131887702;
    public static final int STRING_Q0 = 2131887703;
    public static final int STRING_R0 = 2131887704;
    public static final int STRING_S0 = 2131887705;
    public static final int STRING_T0 = 2131887706;
    public static final int STRING_U0 = 2131887707;
    public static final int STRING_V0 = 2131887708;
    public static final int STRING_W0 = 2131887709;
    public static final int STRING_X0 = 2131887710;
    public static final int STRING_Y0 = 2131887711;
    public static final int STRING_Z0 = 2131887712;
    /**
     * UPPER_A0 to UPPER_Z0 run from the NGN HTTP port to the network profile enable flag, and
     * their values keep rising in declaration order.
     */
    public static final int STRING_UPPER_A0 = 2131887713;
    public static final int STRING_UPPER_B0 = 2131887714;
    public static final int STRING_UPPER_C0 = 2131887715;
    public static final int STRING_UPPER_D0 = 2131887724;
    public static final int STRING_UPPER_E0 = 2131887725;
    public static final int STRING_UPPER_F0 = 2131887726;
    public static final int STRING_UPPER_G0 = 2131887727;
    public static final int STRING_UPPER_H0 = 2131887728;
    public static final int STRING_UPPER_I0 = 2131887729;
    public static final int STRING_UPPER_J0 = 2131887732;
    public static final int STRING_UPPER_K0 = 2131887734;
    public static final int STRING_UPPER_L0 = 2131887738;
    public static final int STRING_UPPER_M0 = 2131887739;
    public static final int STRING_UPPER_N0 = 2131887751;
    public static final int STRING_UPPER_O0 = 2131887758;
    public static final int STRING_UPPER_P0 = 2131887759;
    public static final int STRING_UPPER_Q0 = 2131887763;
    public static final int STRING_UPPER_R0 = 2131887764;
    public static final int STRING_UPPER_S0 = 2131887765;
    public static final int STRING_UPPER_T0 = 2131887791;
    public static final int STRING_UPPER_U0 = 2131887862;
    public static final int STRING_UPPER_V0 = 2131887864;
    public static final int STRING_UPPER_W0 = 2131887865;
    public static final int STRING_UPPER_X0 = 2131887866;
    public static final int STRING_UPPER_Y0 = 2131887867;
    public static final int STRING_UPPER_Z0 = 2131887868;
    /**
     * Declared after the UPPER_*0 block although the values are lower; field order in Java does
     * not change any value, so only reading order is affected.
     */
    public static final int STRING_UPPER_B = 2131887468;
    public static final int STRING_UPPER_C = 2131887469;
    public static final int STRING_UPPER_D = 2131887472;
    public static final int STRING_UPPER_E = 2131887491;
    public static final int STRING_UPPER_F = 2131887492;
    public static final int STRING_UPPER_G = 2131887494;
    public static final int STRING_UPPER_H = 2131887513;
    public static final int STRING_UPPER_I = 2131887514;
    public static final int STRING_UPPER_J = 2131887536;
    public static final int STRING_UPPER_K = 2131887537;
    public static final int STRING_UPPER_L = 2131887538;
    public static final int STRING_UPPER_M = 2131887539;
    public static final int STRING_UPPER_N = 2131887542;
    public static final int STRING_UPPER_O = 2131887547;
    public static final int STRING_UPPER_P = 2131887557;
    public static final int STRING_UPPER_Q = 2131887558;
    public static final int STRING_UPPER_R = 2131887561;
    public static final int STRING_UPPER_S = 2131887563;
    public static final int STRING_UPPER_T = 2131887583;
    public static final int STRING_UPPER_U = 2131887584;
    public static final int STRING_UPPER_V = 2131887587;
    public static final int STRING_UPPER_W = 2131887606;
    public static final int STRING_UPPER_X = 2131887618;
    public static final int STRING_UPPER_Y = 2131887622;
    public static final int STRING_UPPER_Z = 2131887627;
    /**
     * UPPER_A1 to UPPER_H1 back getUpperP1 through getUpperW1; UPPER_H1 is the largest value in
     * the class, well above UPPER_G1.
     */
    public static final int STRING_UPPER_A1 = 2131888222;
    public static final int STRING_UPPER_B1 = 2131888231;
    public static final int STRING_UPPER_C1 = 2131888233;
    public static final int STRING_UPPER_D1 = 2131888234;
    public static final int STRING_UPPER_E1 = 2131888235;
    public static final int STRING_UPPER_F1 = 2131888236;
    public static final int STRING_UPPER_G1 = 2131888237;
    public static final int STRING_UPPER_H1 = 2131888773;
    
    /**
     * A1 to Q1 back settings from battery save mode through the wifi lock, recovery timers, log
     * level and ping mode to the home domain.
     */
    public static final int STRING_A1 = 2131887883;
    public static final int STRING_B1 = 2131887888;
    public static final int STRING_C1 = 2131887896;
    public static final int STRING_D1 = 2131887900;
    public static final int STRING_E1 = 2131887903;
    public static final int STRING_F1 = 2131887906;
    public static final int STRING_G1 = 2131887907;
    public static final int STRING_H1 = 2131887908;
    public static final int STRING_I1 = 2131887910;
    public static final int STRING_J1 = 2131887911;
    public static final int STRING_K1 = 2131887912;
    public static final int STRING_L1 = 2131887913;
    public static final int STRING_M1 = 2131887916;
    public static final int STRING_N1 = 2131887919;
    public static final int STRING_O1 = 2131887928;
    public static final int STRING_P1 = 2131887929;
    public static final int STRING_Q1 = 2131887950;
    /**
     * R1 to Z1 back getUpperE1 through getUpperN1, skipping getUpperF1, which returns -1 instead
     * of a constant.
     */
    public static final int STRING_R1 = 2131888188;
    public static final int STRING_S1 = 2131888194;
    public static final int STRING_T1 = 2131888203;
    public static final int STRING_U1 = 2131888205;
    public static final int STRING_V1 = 2131888206;
    public static final int STRING_W1 = 2131888207;
    public static final int STRING_X1 = 2131888208;
    public static final int STRING_Y1 = 2131888209;
    /**
     * The last field; a new string id needs both a field here and a getter in the string accessor
     * before callers can reach it.
     */
    public static final int STRING_Z1 = 2131888216;
}
