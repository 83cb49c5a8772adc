/*
 * Wraps one parsed JSON response carrying SIP account settings and checks it in two stages. The
 * four protected getters give the base class the code sets it checks against: 34 accepted response
 * codes, 11 of them also marked exceptional, and one response code, E3007, with its own allowed
 * error codes. isValid runs that base check first and then the 13 field rules in fieldSpecs4 over
 * the same response map. The public getters read single fields by key and do no checking of their
 * own, so callers should test isValid before trusting them.
 */
package api.response;

import app.settings.CharTypeLookup;
import app.settings.ResponseValidator;
import app.settings.ValidationRule;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The three ContractFormSource methods map to the tranGwAd, nicNm and payTranGwPNm fields.
 */
public class SipProfile extends BasicOssHttpResponse implements ContractFormSource {

    /**
     * The map is handed straight to the base class; this constructor reads and checks nothing
     * itself.
     */
    public SipProfile(HashMap<String, Object> jsonResponseTree) {
        super(jsonResponseTree);
    }

    @Override
    public String getPrimaryText() {
        return lookup("tranGwAd");
    }

    @Override
    public String getSecondaryText() {
        return lookup("nicNm");
    }

    /**
     * Read through getIntValue; the payTranGwPNm rule allows 1 to 5 HANKAKU_NUM characters, so a
     * response that passed isValid gives at most 99999 here.
     */
    @Override
    public Integer getNumericValue() {
        return getIntValue("payTranGwPNm");
    }


    private static Set<BasicOssHttpResponse.ErrorCode> ruleSet;

    /**
     * Every response code this response may carry, 34 in all; each code in keyRules and
     * optionalKeys is also in this set.
     */
    private static Set<BasicOssHttpResponse.ResponseCode> allKeys = new HashSet<BasicOssHttpResponse.ResponseCode>(34);
    static {
        BasicOssHttpResponse.addAll(allKeys, new BasicOssHttpResponse.ResponseCode[] {
                BasicOssHttpResponse.ResponseCode.N0000,
                BasicOssHttpResponse.ResponseCode.E0001,
                BasicOssHttpResponse.ResponseCode.E0002,
                BasicOssHttpResponse.ResponseCode.E0003,
                BasicOssHttpResponse.ResponseCode.E0011,
                BasicOssHttpResponse.ResponseCode.E0012,
                BasicOssHttpResponse.ResponseCode.E0013,
                BasicOssHttpResponse.ResponseCode.E1012,
                BasicOssHttpResponse.ResponseCode.E1013,
                BasicOssHttpResponse.ResponseCode.E1021,
                BasicOssHttpResponse.ResponseCode.E1022,
                BasicOssHttpResponse.ResponseCode.E1023,
                BasicOssHttpResponse.ResponseCode.E1031,
                BasicOssHttpResponse.ResponseCode.E1032,
                BasicOssHttpResponse.ResponseCode.E1033,
                BasicOssHttpResponse.ResponseCode.E1101,
                BasicOssHttpResponse.ResponseCode.E1102,
                BasicOssHttpResponse.ResponseCode.E2000,
                BasicOssHttpResponse.ResponseCode.E2001,
                BasicOssHttpResponse.ResponseCode.E3007,
                BasicOssHttpResponse.ResponseCode.E5000,
                BasicOssHttpResponse.ResponseCode.E9001,
                BasicOssHttpResponse.ResponseCode.E9002,
                BasicOssHttpResponse.ResponseCode.E9003,
                BasicOssHttpResponse.ResponseCode.E9011,
                BasicOssHttpResponse.ResponseCode.E9012,
                BasicOssHttpResponse.ResponseCode.E9013,
                BasicOssHttpResponse.ResponseCode.E9021,
                BasicOssHttpResponse.ResponseCode.E9022,
                BasicOssHttpResponse.ResponseCode.E9023,
                BasicOssHttpResponse.ResponseCode.E9031,
                BasicOssHttpResponse.ResponseCode.E9032,
                BasicOssHttpResponse.ResponseCode.E9033,
                BasicOssHttpResponse.ResponseCode.E9999,
        });
    }

    /**
     * Only E3007 has an entry, mapping it to the two error codes E0291 and E0292;
     * getAllowedErrorCodes hands this map to the base class.
     */
    private static Map<BasicOssHttpResponse.ResponseCode, Set<BasicOssHttpResponse.ErrorCode>> keyRules;
    static {
        Set<BasicOssHttpResponse.ErrorCode> s1 = new HashSet<>(2);
        BasicOssHttpResponse.addAll(s1, new BasicOssHttpResponse.ErrorCode[] {
                BasicOssHttpResponse.ErrorCode.E0291,
                BasicOssHttpResponse.ErrorCode.E0292
        });
        keyRules = new HashMap<>(1);
        keyRules.put(BasicOssHttpResponse.ResponseCode.E3007, s1);
    }

    /**
     * A subset of allKeys, 11 codes, handed out by getExceptionalResponseCodes.
     */
    private static Set<BasicOssHttpResponse.ResponseCode> optionalKeys;
    static {
        optionalKeys = new HashSet<>(11);
        BasicOssHttpResponse.addAll(optionalKeys, new BasicOssHttpResponse.ResponseCode[] {
                BasicOssHttpResponse.ResponseCode.E1021,
                BasicOssHttpResponse.ResponseCode.E1022,
                BasicOssHttpResponse.ResponseCode.E1023,
                BasicOssHttpResponse.ResponseCode.E1031,
                BasicOssHttpResponse.ResponseCode.E1032,
                BasicOssHttpResponse.ResponseCode.E1033,
                BasicOssHttpResponse.ResponseCode.E1101,
                BasicOssHttpResponse.ResponseCode.E1102,
                BasicOssHttpResponse.ResponseCode.E2000,
                BasicOssHttpResponse.ResponseCode.E2001,
                BasicOssHttpResponse.ResponseCode.E5000
        });
    }

    /**
     * Thirteen rules, one per field, each with a length range and a character type. For example,
     * sipID and sipPwd must be exactly 8 characters, and tranGwAd may be 1 to 128 of any type.
     * chargPlan must also be one of "01" or "02". ticketEx is the only rule whose third argument
     * is true. The list is static and protected, so any change here affects every instance and
     * subclass.
     */
    protected static List<ValidationRule> fieldSpecs4;
    static {
        (fieldSpecs4 = new ArrayList<>(13)).add(new ValidationRule("sipID", true, false, 8, 8, CharTypeLookup.CharType.HANKAKU_ALPHA_NUM));
        fieldSpecs4.add(new ValidationRule("sipPwd", true, false, 8, 8, CharTypeLookup.CharType.HANKAKU_ALPHA_NUM));
        fieldSpecs4.add(new ValidationRule("tranGwAd", true, false, 1, 128, CharTypeLookup.CharType.ANY));
        fieldSpecs4.add(new ValidationRule("payTranGwPNm", true, false, 1, 5, CharTypeLookup.CharType.HANKAKU_NUM));
        fieldSpecs4.add(new ValidationRule("freeTranGwPNm", true, false, 1, 5, CharTypeLookup.CharType.HANKAKU_NUM));
        fieldSpecs4.add(new ValidationRule("nicNm", true, false, 11, 11, CharTypeLookup.CharType.HANKAKU_ALPHA_NUM));
        fieldSpecs4.add(new ValidationRule("pingTm", true, false, 1, 6, CharTypeLookup.CharType.HANKAKU_NUM));
        fieldSpecs4.add(new ValidationRule("pongTm", true, false, 1, 6, CharTypeLookup.CharType.HANKAKU_NUM));
        fieldSpecs4.add(new ValidationRule("ticketEx", true, true, 8, 8, CharTypeLookup.CharType.HANKAKU_NUM));
        fieldSpecs4.add(new ValidationRule("frdCd", true, false, 8, 8, CharTypeLookup.CharType.HANKAKU_ALPHA_NUM));
        fieldSpecs4.add(new ValidationRule("chargPlan", true, false, 2, 2, CharTypeLookup.CharType.HANKAKU_NUM, new String[] { "01", "02" }));
        fieldSpecs4.add(new ValidationRule("rNo050", true, false, 11, 11, CharTypeLookup.CharType.TEL_NO_050));
        fieldSpecs4.add(new ValidationRule("rDistingId", true, false, 9, 9, CharTypeLookup.CharType.HANKAKU_NUM));
    }

    @Override
    public boolean isValid() {
        // The base-class code check comes first, and the field rules run only when it passes, so a
        // response with a disallowed code is rejected without its fields being examined.
        if(!super.isValid()) {
            return false;
        }
        // A new validator is built on each call over the current response map, so nothing from an
        // earlier check is reused.
        return new ResponseValidator(fieldSpecs4, getResponseMap()).validate();
    }

    @Override
    protected Map<BasicOssHttpResponse.ResponseCode, Set<BasicOssHttpResponse.ErrorCode>> getAllowedErrorCodes() {
        return keyRules;
    }

    @Override
    protected Set<BasicOssHttpResponse.ErrorCode> getExceptionalErrorCodes() {
        return  ruleSet;
    }

    @Override
    protected Set<BasicOssHttpResponse.ResponseCode> getExceptionalResponseCodes() {
        return  optionalKeys;
    }

    @Override
    protected Set<BasicOssHttpResponse.ResponseCode> getValidResponseCodes() {
        return  allKeys;
    }

    /**
     * Returns the raw stored string; its 11-character TEL_NO_050 form is enforced only by isValid.
     */
    public String getRNo050() {
        return lookup("rNo050");
    }

    public String getFrdCd() {
        return lookup("frdCd");
    }

    /**
     * The key is spelled sipID with a capital D, matching the rule in fieldSpecs4.
     */
    public String getSipId() {
        return lookup("sipID");
    }

    public String getSipPwd() {
        return lookup("sipPwd");
    }

}
