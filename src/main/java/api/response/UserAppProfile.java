/*
 * Wraps one parsed JSON response that reports a user's application state along with the rNo050 and
 * rDistingId fields. It is validated in the same two stages as SipProfile: first base-class code
 * checks against the sets below, then three field rules. It accepts 32 response codes, 10 of them
 * marked exceptional, and supplies no per-code error-code map. getUserAppState turns the numeric
 * userAppState field into an AppState through toAppState.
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

public class UserAppProfile extends BasicOssHttpResponse {

    /**
     * Each constant carries the number that toAppState matches on. INVALID stands for every number
     * outside 0 to 3, its own -1 included.
     */
    public enum AppState {
        AUTHENTICATED(0),
        PRE_REG(1),
        TEMP_PW_AUTHENTICATED(2),
        TEMP_PW_PRE_REG(3),
        INVALID(-1);

        private int code;
        private AppState(int val) { code = val; }

        public int getCode() { return code; }
    }

    private static Set<BasicOssHttpResponse.ErrorCode> ruleSet;

    public UserAppProfile(HashMap<String, Object> jsonResponseTree) {
        super(jsonResponseTree);
    }

    /**
     * Compared with SipProfile's accepted codes, this set adds W0000 and leaves out E1102, E3007
     * and E5000, giving 32 codes.
     */
    private static Set<BasicOssHttpResponse.ResponseCode> allKeys = new HashSet<BasicOssHttpResponse.ResponseCode>(32);
    static {
        BasicOssHttpResponse.addAll(allKeys, new BasicOssHttpResponse.ResponseCode[] {
                BasicOssHttpResponse.ResponseCode.N0000
                ,BasicOssHttpResponse.ResponseCode.W0000
                ,BasicOssHttpResponse.ResponseCode.E0001
                ,BasicOssHttpResponse.ResponseCode.E0002
                ,BasicOssHttpResponse.ResponseCode.E0003
                ,BasicOssHttpResponse.ResponseCode.E0011
                ,BasicOssHttpResponse.ResponseCode.E0012
                ,BasicOssHttpResponse.ResponseCode.E0013
                ,BasicOssHttpResponse.ResponseCode.E1012
                ,BasicOssHttpResponse.ResponseCode.E1013
                ,BasicOssHttpResponse.ResponseCode.E1021
                ,BasicOssHttpResponse.ResponseCode.E1022
                ,BasicOssHttpResponse.ResponseCode.E1023
                ,BasicOssHttpResponse.ResponseCode.E1031
                ,BasicOssHttpResponse.ResponseCode.E1032
                ,BasicOssHttpResponse.ResponseCode.E1033
                ,BasicOssHttpResponse.ResponseCode.E1101
                ,BasicOssHttpResponse.ResponseCode.E2000
                ,BasicOssHttpResponse.ResponseCode.E2001
                ,BasicOssHttpResponse.ResponseCode.E9001
                ,BasicOssHttpResponse.ResponseCode.E9002
                ,BasicOssHttpResponse.ResponseCode.E9003
                ,BasicOssHttpResponse.ResponseCode.E9011
                ,BasicOssHttpResponse.ResponseCode.E9012
                ,BasicOssHttpResponse.ResponseCode.E9013
                ,BasicOssHttpResponse.ResponseCode.E9021
                ,BasicOssHttpResponse.ResponseCode.E9022
                ,BasicOssHttpResponse.ResponseCode.E9023
                ,BasicOssHttpResponse.ResponseCode.E9031
                ,BasicOssHttpResponse.ResponseCode.E9032
                ,BasicOssHttpResponse.ResponseCode.E9033
                ,BasicOssHttpResponse.ResponseCode.E9999
        });
    }

    private static Map<BasicOssHttpResponse.ResponseCode, Set<BasicOssHttpResponse.ErrorCode>> keyRules;
    static {
        // Left null, so getAllowedErrorCodes returns null rather than an empty map.
        keyRules = null;
    }

    private static Set<BasicOssHttpResponse.ResponseCode> optionalKeys;
    static {
        // Ten codes, all also in allKeys. W0000 is written without the BasicOssHttpResponse prefix
        // but names the same nested type.
        optionalKeys = new HashSet<>(10);
        BasicOssHttpResponse.addAll(optionalKeys, new BasicOssHttpResponse.ResponseCode[] {
                ResponseCode.W0000
                ,BasicOssHttpResponse.ResponseCode.E1021
                ,BasicOssHttpResponse.ResponseCode.E1022
                ,BasicOssHttpResponse.ResponseCode.E1023
                ,BasicOssHttpResponse.ResponseCode.E1031
                ,BasicOssHttpResponse.ResponseCode.E1032
                ,BasicOssHttpResponse.ResponseCode.E1033
                ,BasicOssHttpResponse.ResponseCode.E1101
                ,BasicOssHttpResponse.ResponseCode.E2001
                ,BasicOssHttpResponse.ResponseCode.E1013
        });
    }


    /**
     * userAppState must be a single digit from "0" to "3", exactly the four non-INVALID AppState
     * codes. rNo050 and rDistingId use the same lengths and types as in SipProfile.
     */
    protected static List<ValidationRule> fieldSpecs5;
    static {
        (fieldSpecs5 = new ArrayList<>(3)).add(new ValidationRule("userAppState", true, false, 1, 1, CharTypeLookup.CharType.HANKAKU_NUM, new String[] { "0", "1", "2", "3" }));
        fieldSpecs5.add(new ValidationRule("rNo050", true, false, 11, 11, CharTypeLookup.CharType.TEL_NO_050));
        fieldSpecs5.add(new ValidationRule("rDistingId", true, false, 9, 9, CharTypeLookup.CharType.HANKAKU_NUM));
    }

    @Override
    public boolean isValid() {
        // The field rules run only after the base-class code check passes.
        if(!super.isValid()) {
            return false;
        }
        return new ResponseValidator(fieldSpecs5, getResponseMap()).validate();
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
     * Gives INVALID instead of failing when the stored number is outside 0 to 3, so a caller that
     * skipped isValid still gets a value.
     */
    public AppState getUserAppState()
    {
        return toAppState(getIntValue("userAppState"));
    }

    /**
     * A plain switch over the codes: 2 gives TEMP_PW_AUTHENTICATED, while 4 or -1 fall to default
     * and give INVALID.
     */
    private AppState toAppState(int x)
    {
          switch(x)
          {
              case 0:
                  return AppState.AUTHENTICATED;
                  
              case 1:
                  return AppState.PRE_REG;
                  
              case 2:
                  return AppState.TEMP_PW_AUTHENTICATED;
                  
              case 3:
                  return AppState.TEMP_PW_PRE_REG;
                  
              default:
                  return AppState.INVALID;
          }
    }

    /**
     * Returns the raw stored string; its length and type are enforced only by isValid.
     */
    public String getRNo050()
    {
        return lookup("rNo050");
    }

    /**
     * Returns the raw stored string; the 9-digit rule is checked only in isValid.
     */
    public String getRDistingId()
    {
        return lookup("rDistingId");
    }
}
