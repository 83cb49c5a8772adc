/*
 * Maps shared-information keys to names for log text. Any key not listed gets a label containing
 * its raw number.
 */
package bus;

public final class InfoTypeNames {
    public static String nameOf(int type) {
        // Keys group by value divided by 65536, with one name prefix per group: 1 for I_, 2 for
        // B_, 3 for S_, 4 for A_, 5 for U_ and 6 for O_. The remainder numbers a key within its
        // group. For example, 65541 = 65536 + 5 is I_COVERAGE_STATE, the key
        // FrameworkCore.isCoverageEnabled reads. Cases are not in numeric order, so scan the whole
        // switch before adding a key, because a duplicate case value does not compile.
        switch (type) {
            case 393217:
                return "O_PUBLIC_IDS";
            case 65537:
                return "I_SPEC_MODE";
            case 65538:
                return "I_SIP_PORT";
            case 65539:
                return "I_TERMINAL_STATE";
            case 65540:
                return "I_CONNECTION_STATE";
            case 65541:
                return "I_COVERAGE_STATE";
            case 65542:
                return "I_NETWORK_TYPE";
            case 65544:
                return "I_PREV_NETWORK_TYPE";
            case 65543:
                return "I_PCSCF_PORT";
            case 131073:
                return "B_REGISTERING";
            case 131077:
                return "B_RECOVERING";
            case 131075:
                return "B_USING_SIP_OUTBOUND";
            case 131076:
                return "B_DOCOMO_PBX";
            case 131078:
                return "B_SMART_PBX";
            case 131074:
                return "B_RANDOM_USRINFO";
            case 196610:
                return "S_USER_AGENT";
            case 196614:
                return "S_PCSCF_IPV4_ADDR";
            case 196615:
                return "S_PCSCF_IPV6_ADDR";
            case 196612:
                return "S_LOCAL_IPV4_ADDR";
            case 196613:
                return "S_LOCAL_IPV6_ADDR";
            case 196611:
                return "S_FEATURE_TAGS";
            case 196616:
                return "S_RANDOM_USRINFO";
            case 196609:
                return "S_METHOD_LIST";
            case 196617:
                return "S_NETWORK_INFO";
            case 196618:
                return "S_PREV_NETWORK_INFO";
            case 327681:
                return "U_DEFAULT_PUBLIC_ID";
            case 327682:
                return "U_HOME_DOMAIN";
            case 327683:
                return "U_RANDOM_CONTACT";
            case 262147:
                return "A_PCSCF_IPV4_ADDR";
            case 262148:
                return "A_PCSCF_IPV6_ADDR";
            case 262145:
                return "A_LOCAL_IPV4_ADDR";
            case 262146:
                return "A_LOCAL_IPV6_ADDR";
            default:
                return "<UNKNOWN_SHARED_INFO(" + type + ")>";
        }
    }
}
