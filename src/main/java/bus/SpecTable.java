/*
 * Named protocol profiles (specs) packed into ints: the upper 24 bits pick a base profile and the
 * low 8 bits a variant index. Named constants are read from the table, and variant constants add a
 * small index to a base. The isX tests compare only the base part, so every variant of a base
 * matches. parseSpec and formatSpec convert between the text form name or name_N and the packed
 * value.
 */
package bus;

public class SpecTable {

    /**
     * Every value has a zero low byte, so each entry is itself a base and index 0 of its family;
     * parseSpec takes the first entry that matches in this order.
     */
    private static final SpecEntry[] SPECS = {
        new SpecEntry("none", 0x01000000),
        new SpecEntry("sip", 0x01020000),
        new SpecEntry("ims", 0x01010000),
        new SpecEntry("docomo-volte", 0x01010100),
        new SpecEntry("ntt-ngn-hgw", 0x02030200),
        new SpecEntry("ncom-fmc-c", 0x02020400),
        new SpecEntry("ncom-fmc-b", 0x02020500),
        new SpecEntry("asterisk", 0x02020300),
        new SpecEntry("docomo-pbx", 0x02020600),
        new SpecEntry("saxa-acs-voip", 0x02020700),
        new SpecEntry("saxa-voip", 0x02020800),
        new SpecEntry("access-voip", 0x02020900),
    };

    /**
     * These constants index SPECS by position, so reordering the table changes which value each
     * name gets.
     */
    public static final int SPEC_NONE = SPECS[0].value;
    public static final int SPEC_SIP = SPECS[1].value;
    public static final int SPEC_IMS = SPECS[2].value;
    public static final int SPEC_DOCOMO_VOLTE = SPECS[3].value;
    public static final int SPEC_NTT_NGN_HGW = SPECS[4].value;
    public static final int SPEC_NCOM_FMC_C = SPECS[5].value;
    public static final int SPEC_NCOM_FMC_B = SPECS[6].value;
    public static final int SPEC_ASTERISK = SPECS[7].value;
    public static final int SPEC_DOCOMO_PBX = SPECS[8].value;
    public static final int SPEC_SAXA_ACS_VOIP = SPECS[9].value;
    public static final int SPEC_SAXA_VOIP = SPECS[10].value;
    public static final int SPEC_ACCESS_VOIP = SPECS[11].value;

    /**
     * Variants add to the low byte: SPEC_NCOM_FMC_B_5 = 0x02020500 + 5 = 0x02020505, whose base is
     * still SPEC_NCOM_FMC_B.
     */
    public static final int SPEC_NCOM_FMC_B_1 = SPEC_NCOM_FMC_B + 1;
    public static final int SPEC_NCOM_FMC_B_2 = SPEC_NCOM_FMC_B + 2;
    public static final int SPEC_NCOM_FMC_B_3 = SPEC_NCOM_FMC_B + 3;
    public static final int SPEC_NCOM_FMC_B_4 = SPEC_NCOM_FMC_B + 4;
    public static final int SPEC_NCOM_FMC_B_5 = SPEC_NCOM_FMC_B + 5;
    public static final int SPEC_NCOM_FMC_B_6 = SPEC_NCOM_FMC_B + 6;
    public static final int SPEC_NCOM_FMC_B_7 = SPEC_NCOM_FMC_B + 7;

    public static final int SPEC_NCOM_FMC_C_3 = SPEC_NCOM_FMC_C + 3;
    public static final int SPEC_NCOM_FMC_C_5 = SPEC_NCOM_FMC_C + 5;

    public static final int SPEC_SAXA_ACS_VOIP_1 = SPEC_SAXA_ACS_VOIP + 1;
    public static final int SPEC_SAXA_VOIP_1 = SPEC_SAXA_VOIP + 1;
    public static final int SPEC_DOCOMO_PBX_1 = SPEC_DOCOMO_PBX + 1;

    public static final int SPEC_ACCESS_VOIP_1 = SPEC_ACCESS_VOIP + 1;

    // Other names callers use for the NCOM FMC family.
    public static final int SPEC_FMC_B = SPEC_NCOM_FMC_B;
    public static final int SPEC_FMC_B_5 = SPEC_NCOM_FMC_B_5;
    public static final int SPEC_FMC_B_7 = SPEC_NCOM_FMC_B_7;

    /**
     * The spec base whose terminals answer challenges with AKA (3GPP IMS).
     */
    public static final int SPEC_BASE_AKA = SPEC_IMS;

    /**
     * Clears the low byte, so 0x02020505 becomes 0x02020500; for -1 it gives 0xffffff00, which
     * matches no entry.
     */
    public static final int getSpecBase(int spec) {
        return spec & 0xffffff00;
    }

    /**
     * Keeps only the low byte, so 0x02020505 gives 5.
     */
    public static final int getSpecIndex(int spec) {
        return spec & 0x000000ff;
    }

    public static final boolean isAccessVoip(int spec) {
        return getSpecBase(spec) == SPEC_ACCESS_VOIP;
    }

    public static final boolean isSaxaAcsVoip(int spec) {
        return getSpecBase(spec) == SPEC_SAXA_ACS_VOIP;
    }

    public static final boolean isDocomoPbx(int spec) {
        return getSpecBase(spec) == SPEC_DOCOMO_PBX;
    }

    public static final boolean isIms(int spec) {
        return getSpecBase(spec) == SPEC_IMS;
    }

    /**
     * True for any variant of either family, such as 0x02020403 (SPEC_NCOM_FMC_C_3) or 0x02020507.
     */
    public static final boolean isNcomFmc(int spec) {
        int base = getSpecBase(spec);
        return base == SPEC_NCOM_FMC_C || base == SPEC_NCOM_FMC_B;
    }

    public static final boolean isNcomFmcB(int spec) {
        int base = getSpecBase(spec);
        return base == SPEC_NCOM_FMC_B;
    }

    public static final boolean isNcomFmcC(int spec) {
        int base = getSpecBase(spec);
        return base == SPEC_NCOM_FMC_C;
    }

    public static final boolean isFmc(int spec) {
        return isNcomFmc(spec);
    }

    public static final boolean isFmcB(int spec) {
        return isNcomFmcB(spec);
    }

    /**
     * The specs whose terminals take calls by push (NCOM FMC).
     */
    public static final boolean isPushSpec(int spec) {
        return isNcomFmc(spec);
    }

    /**
     * The VoIP-service specs (access-voip, saxa-voip, saxa-acs-voip).
     */
    public static final boolean isVoipSpec(int spec) {
        int base = getSpecBase(spec);
        return base == SPEC_ACCESS_VOIP || base == SPEC_SAXA_VOIP || base == SPEC_SAXA_ACS_VOIP;
    }

    public static final boolean isSaxaAcsVoipAlias(int spec) {
        return isSaxaAcsVoip(spec);
    }

    // Accepts "name" or "name_N", where N is added to the base value.
    public static final int parseSpec(String name) {
        // Matching is case-sensitive and a null name throws NullPointerException; an unknown name
        // returns -1.
        int count = SPECS.length;
        for (int index = 0; index < count; ++index) {
            if (name.equals(SPECS[index].name)) {
                return SPECS[index].value;
            }
            if (name.startsWith(SPECS[index].name + "_")) {
                int offset;
                // A suffix that is not an integer counts as 0, so "ims_x" gives 0x01010000; the
                // offset is not range-checked, so a value of 256 or more carries into the base
                // bits.
                try {
                    offset = Integer.parseInt(name.substring(SPECS[index].name.length()+1));
                }
                catch (Exception e) {
                    offset = 0;
                }
                return SPECS[index].value + offset;
            }
        }
        return -1;
    }

    public static final String formatSpec(int spec) {
        int count = SPECS.length;
        for (int index = 0; index < count; ++index) {
            // Finds the entry equal to the value's base and appends the index, so 0x02020505 gives
            // "ncom-fmc-b_5" and 0x01020000 gives "sip_0", always with a suffix.
            if (SPECS[index].value == getSpecBase(spec)) {
                int offset = spec - SPECS[index].value;
                return SPECS[index].name + "_" + offset;
            }
        }
        // A value with no matching base, such as -1, gives "<UnknownSpec(0xffffffff)>".
        return "<UnknownSpec(0x" + Integer.toHexString(spec) + ")>";
    }

    private static final class SpecEntry {
        String name;
        int value;

        SpecEntry(String name, int value) {
            this.name = name;
            this.value = value;
        }
    }
}
