/*
 * Checks a response map against fixed response-code tables and one field rule, then turns the
 * "status" field into an AuthStatus constant. A static block fills the class-wide tables once,
 * when the class loads. The four protected overrides hand these tables to BasicOssHttpResponse.
 * isValid runs the base check first and only then a ResponseValidator over fieldSpecs2. getStatus
 * reads "status" through lookup and maps it with parseStatus. Every instance shares the same
 * static tables, so only the map given to the constructor differs between responses.
 */
package api.response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import app.settings.CharTypeLookup;
import app.settings.ResponseValidator;
import app.settings.ValidationRule;

public class AuthStatusSpec extends BasicOssHttpResponse {
    /**
     * standard response code set
     */
    private static Set<ResponseCode> baseKeys = new HashSet<>(30);

    /**
     * configuration of valid error codes corresponding to specific response codes
     */
    private static Map<ResponseCode, Set<ErrorCode>> valueMap = null;

    /**
     * set of response codes treated as exceptional
     */
    private static Set<ResponseCode> keySet;

    /**
     * set of error codes treated as exceptional; not set for this response
     */
    private static Set<ErrorCode> valueSet;

    /**
     * spec of response fields
     */
    protected static List<ValidationRule> fieldSpecs2;

    /**
     * Each constant carries a two-character code; INVALID carries an empty code and is what
     * parseStatus returns when no other constant matches.
     */
    public enum AuthStatus {
        NULL("00"),
        WAIT_AUTH("01"),
        REQ_AUTH("02"),
        REQ_AUTH_TIMEOUT("03"),
        AUTH_ERROR("04"),
        FAIL_AUTH("05"),
        FAIL_NO_INPUT_PB("06"),
        FAIL_BUSY("07"),
        FAIL_MISSED("08"),
        FAIL_OTHER("09"),
        AUTHORIZED("10"),
        INVALID("");

        private String code;
        AuthStatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    };

    public AuthStatusSpec(HashMap<String, Object> responseMap) {
        super(responseMap);
    }

    // static initializer
    static {

        // These thirty codes go into baseKeys. baseKeys is created at its declaration, which runs
        // before this block, so addAll has a non-null set to fill.
        ResponseCode[] validResponseCodes = new ResponseCode[] {
                ResponseCode.N0000,
                ResponseCode.E0001,
                ResponseCode.E0002,
                ResponseCode.E0003,
                ResponseCode.E0011,
                ResponseCode.E0012,
                ResponseCode.E0013,
                ResponseCode.E1012,
                ResponseCode.E1013,
                ResponseCode.E1021,
                ResponseCode.E1022,
                ResponseCode.E1023,
                ResponseCode.E1031,
                ResponseCode.E1032,
                ResponseCode.E1033,
                ResponseCode.E1101,
                ResponseCode.E2000,
                ResponseCode.E9001,
                ResponseCode.E9002,
                ResponseCode.E9003,
                ResponseCode.E9011,
                ResponseCode.E9012,
                ResponseCode.E9013,
                ResponseCode.E9021,
                ResponseCode.E9022,
                ResponseCode.E9023,
                ResponseCode.E9031,
                ResponseCode.E9032,
                ResponseCode.E9033,
                ResponseCode.E9999

        };

        addAll(baseKeys, validResponseCodes);

        // valueMap stays null, so getAllowedErrorCodes returns null for this response. valueSet is
        // never assigned in this class and likewise stays null.
        valueMap  = null;

        keySet = new HashSet<>(10);

        // All eight exceptional codes also appear in validResponseCodes, so keySet is a subset of
        // baseKeys.
        ResponseCode[] exceptionalCodes = new ResponseCode[] {
                ResponseCode.E1021,
                ResponseCode.E1022,
                ResponseCode.E1023,
                ResponseCode.E1031,
                ResponseCode.E1032,
                ResponseCode.E1033,
                ResponseCode.E1101,
                ResponseCode.E2000
        };
        addAll(keySet, exceptionalCodes);

        // spec of response fields
        fieldSpecs2 = new ArrayList<>(1);
        // This is the only rule: "status" with numeric arguments 2 and 2 and allowed values "01"
        // through "10". "00" is not in the list, though parseStatus maps it to AuthStatus.NULL.
        fieldSpecs2.add(new ValidationRule("status", true, true, 2, 2, CharTypeLookup.CharType.HANKAKU_NUM,
                new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "10"}));
    }

    @Override
    protected Map<ResponseCode, Set<ErrorCode>> getAllowedErrorCodes() {
        return valueMap;
    }

    @Override
    protected Set<ResponseCode> getExceptionalResponseCodes() {
        return keySet;
    }


    @Override
    protected Set<ResponseCode> getValidResponseCodes() {
        return baseKeys;
    }

    @Override
    protected Set<ErrorCode> getExceptionalErrorCodes() {
        return valueSet;
    }

    /**
     * map the status value to its enum constant
     * @param statusStr input value
     * @return enum type
     */
    private AuthStatus parseStatus(String statusStr) {
        // Compares statusStr with each constant's code in declaration order and returns the first
        // match; for example, "05" fails five checks and returns FAIL_AUTH on the sixth. equals is
        // called on the constant's code, so a null statusStr makes every check false and yields
        // INVALID rather than an exception. An unknown value such as "11" also yields INVALID.
        AuthStatus status;

        status = AuthStatus.NULL;
        if(status.getCode().equals(statusStr)) {
            return status;
        }

        status = AuthStatus.WAIT_AUTH;
        if(status.getCode().equals(statusStr)) {
            return status;
        }

        status = AuthStatus.REQ_AUTH;
        if(status.getCode().equals(statusStr)) {
            return status;
        }

        status = AuthStatus.REQ_AUTH_TIMEOUT;
        if(status.getCode().equals(statusStr)) {
            return status;
        }

        status = AuthStatus.AUTH_ERROR;
        if(status.getCode().equals(statusStr)) {
            return status;
        }
        status = AuthStatus.FAIL_AUTH;
        if(status.getCode().equals(statusStr)) {
            return status;
        }

        status = AuthStatus.FAIL_NO_INPUT_PB;
        if(status.getCode().equals(statusStr)) {
            return status;
        }

        status = AuthStatus.FAIL_BUSY;
        if(status.getCode().equals(statusStr)) {
            return status;
        }

        status = AuthStatus.FAIL_MISSED;
        if(status.getCode().equals(statusStr)) {
            return status;
        }

        status = AuthStatus.FAIL_OTHER;
        if(status.getCode().equals(statusStr)) {
            return status;
        }

        status = AuthStatus.AUTHORIZED;
        if(status.getCode().equals(statusStr)) {
            return status;
        }

        return AuthStatus.INVALID;
    }

    ////////////////////// EXTERNALLY VISIBLE FIELDS :START //////////////////////

    @Override
    public boolean isValid() {
        // The base check runs first and short-circuits, so the field rule is never applied to a
        // response that has already failed it.
        if(!super.isValid()) {
            return false;
        }

        // A new validator is built on each call, over fieldSpecs2 and the current response map.
        ResponseValidator validator = new ResponseValidator(fieldSpecs2,
                this.getResponseMap());
        return validator.validate();
    }

    public AuthStatus getStatus() {
        // Whatever lookup returns, including null, goes straight to parseStatus, which turns
        // anything unmatched into INVALID.
        String status = lookup("status");
        return parseStatus(status);
    }

}
